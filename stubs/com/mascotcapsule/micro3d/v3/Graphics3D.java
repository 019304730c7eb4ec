/*
 * Plain stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves and which is
 * not rebuilt here: it keeps what it is given, reads no file and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    public final void bind(Object target) {
    }

    public final void release(Object target) {
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                       int command, int count, int[] vertices, int[] normals,
                                       int[] textureCoords, int[] colors) {
    }

    public final void flush() {
    }
}
