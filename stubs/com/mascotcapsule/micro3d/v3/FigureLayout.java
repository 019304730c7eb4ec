/*
 * Plain stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves and which is
 * not rebuilt here: it keeps what it is given, reads no file and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int near;
    private int far;
    private int angle;
    private int centerX;
    private int centerY;

    public FigureLayout(AffineTrans trans, int scaleX, int scaleY, int centerX, int centerY) {
        this.trans = trans == null ? new AffineTrans() : trans;
        setCenter(centerX, centerY);
    }

    public final AffineTrans getAffineTrans() {
        return trans;
    }

    public final void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public final void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public final void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }
}
