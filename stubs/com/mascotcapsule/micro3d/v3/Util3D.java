/*
 * Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a small replacement
 * written from this project's callers, with real integer arithmetic.
 */
package com.mascotcapsule.micro3d.v3;

/** Trigonometry with 4096 units per turn and 4096 for 1.0, and an integer square root. */
public class Util3D {
    public static final int sin(int angle) {
        return (int) Math.floor(Math.sin((angle & 4095) * Math.PI / 2048) * 4096 + 0.5);
    }

    public static final int cos(int angle) {
        return sin(angle + 1024);
    }

    public static final int sqrt(int value) {
        return value <= 0 ? 0 : (int) Math.sqrt(value);
    }
}
