/*
 * Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a small replacement
 * written from this project's callers, with real integer arithmetic.
 */
package com.mascotcapsule.micro3d.v3;

/** An integer vector; unit() scales it to length 4096 (1.0). */
public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    public final void unit() {
        long length = (long) Math.sqrt((long) x * x + (long) y * y + (long) z * z);
        if (length != 0) {
            set((int) (x * 4096L / length), (int) (y * 4096L / length), (int) (z * 4096L / length));
        }
    }

    public static final int innerProduct(Vector3D a, Vector3D b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /** The cross product a × b. */
    public static final Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
