/*
 * Plain stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves and which is
 * not rebuilt here: it keeps what it is given, reads no file and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public Figure(String name) {
    }

    public final void setTexture(Texture texture) {
    }
}
