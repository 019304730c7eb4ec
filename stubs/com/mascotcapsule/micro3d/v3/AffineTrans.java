/*
 * Stand-in for the MascotCapsule micro3d v3 API, which no registry serves: a small replacement
 * written from this project's callers, with real integer arithmetic.
 */
package com.mascotcapsule.micro3d.v3;

/** A 3x4 transform with 4096 for 1.0; angles use 4096 units per turn. */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
                       int m20, int m21, int m22, int m23) {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
    }

    public AffineTrans(AffineTrans t) {
        set(t);
    }

    public final void set(AffineTrans t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
    }

    public final void setIdentity() {
        set(new AffineTrans(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0));
    }

    /** this = this × t: t acts on a vector first. */
    public final void mul(AffineTrans t) {
        set(new AffineTrans(
                (m00 * t.m00 + m01 * t.m10 + m02 * t.m20) >> 12,
                (m00 * t.m01 + m01 * t.m11 + m02 * t.m21) >> 12,
                (m00 * t.m02 + m01 * t.m12 + m02 * t.m22) >> 12,
                ((m00 * t.m03 + m01 * t.m13 + m02 * t.m23) >> 12) + m03,
                (m10 * t.m00 + m11 * t.m10 + m12 * t.m20) >> 12,
                (m10 * t.m01 + m11 * t.m11 + m12 * t.m21) >> 12,
                (m10 * t.m02 + m11 * t.m12 + m12 * t.m22) >> 12,
                ((m10 * t.m03 + m11 * t.m13 + m12 * t.m23) >> 12) + m13,
                (m20 * t.m00 + m21 * t.m10 + m22 * t.m20) >> 12,
                (m20 * t.m01 + m21 * t.m11 + m22 * t.m21) >> 12,
                (m20 * t.m02 + m21 * t.m12 + m22 * t.m22) >> 12,
                ((m20 * t.m03 + m21 * t.m13 + m22 * t.m23) >> 12) + m23));
    }

    public final void rotationX(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(new AffineTrans(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0));
    }

    public final void rotationY(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(new AffineTrans(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0));
    }

    public final void rotationZ(int angle) {
        int s = Util3D.sin(angle);
        int c = Util3D.cos(angle);
        set(new AffineTrans(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0));
    }

    public final Vector3D transform(Vector3D v) {
        return new Vector3D(((m00 * v.x + m01 * v.y + m02 * v.z) >> 12) + m03,
                ((m10 * v.x + m11 * v.y + m12 * v.z) >> 12) + m13,
                ((m20 * v.x + m21 * v.y + m22 * v.z) >> 12) + m23);
    }
}
