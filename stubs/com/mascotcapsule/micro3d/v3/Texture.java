/*
 * Plain stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves and which is
 * not rebuilt here: it keeps what it is given, reads no file and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public Texture(String name, boolean isModel) {
    }
}
