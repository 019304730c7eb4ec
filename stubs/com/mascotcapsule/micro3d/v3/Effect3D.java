/*
 * Plain stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves and which is
 * not rebuilt here: it keeps what it is given, reads no file and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency;

    public Effect3D(Object light, int shading, boolean transparency, Texture sphereMap) {
        this.transparency = transparency;
    }

    public final void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
