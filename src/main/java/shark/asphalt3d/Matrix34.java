/*
 * Fixed-point 3x4 affine transform with 16384 as 1.0: the 3x3 block is rotation and m03, m13, m23
 * are translation. The setRotation methods overwrite the whole matrix. rotateX/Y/Z and translate
 * right-multiply, so each step acts in the frame already built. rotateVector and transformPoint
 * then apply the result to vectors, and rotateVector ignores translation. Products are shifted
 * right by 14, so int overflow bounds the magnitudes.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

final class Matrix34
{
  public Matrix34()
  {
    setIdentity();
  }

  final void copyFrom(Matrix34 src)
  {
    this.m00 = src.m00;
    this.m01 = src.m01;
    this.m02 = src.m02;
    this.m03 = src.m03;
    this.m10= src.m10;
    this.m11= src.m11;
    this.m12= src.m12;
    this.m13= src.m13;
    this.m20= src.m20;
    this.m21= src.m21;
    this.m22= src.m22;
    this.m23= src.m23;
  }

  final void setIdentity()
  {
    this.m00 = ONE;
    this.m01 = 0;
    this.m02 = 0;
    this.m03 = 0;
    this.m10= 0;
    this.m11= ONE;
    this.m12= 0;
    this.m13= 0;
    this.m20= 0;
    this.m21= 0;
    this.m22= ONE;
    this.m23= 0;
  }

  /**
   * Sets this to this × other. Each row is saved in t0..t2 before it is rewritten, and the
   * translation becomes this translation plus this rotation applied to other's translation. other
   * is read after rows of this change, so it must be a different object.
   */
  final void mul(Matrix34 other)
  {
    int t0 = this.m00;
    int t1 = this.m01;
    int t2 = this.m02;

    // The shift rescales a product of two 16384-based values and rounds toward negative infinity,
    // so -24576, which is -1.5 units, becomes -2.
    this.m00 = (t0 * other.m00 + t1 * other.m10 + t2 * other.m20) >> SHIFT;
    this.m01 = (t0 * other.m01 + t1 * other.m11 + t2 * other.m21) >> SHIFT;
    this.m02 = (t0 * other.m02 + t1 * other.m12 + t2 * other.m22) >> SHIFT;
    this.m03 = ((t0 * other.m03 + t1 * other.m13 + t2 * other.m23) >> SHIFT) + this.m03;

    t0 = this.m10;
    t1 = this.m11;
    t2 = this.m12;

    this.m10= (t0 * other.m00 + t1 * other.m10 + t2 * other.m20) >> SHIFT;
    this.m11= (t0 * other.m01 + t1 * other.m11 + t2 * other.m21) >> SHIFT;
    this.m12= (t0 * other.m02 + t1 * other.m12 + t2 * other.m22) >> SHIFT;
    this.m13= ((t0 * other.m03 + t1 * other.m13 + t2 * other.m23) >> SHIFT) + this.m13;

    t0 = this.m20;
    t1 = this.m21;
    t2 = this.m22;

    this.m20= (t0 * other.m00 + t1 * other.m10 + t2 * other.m20) >> SHIFT;
    this.m21= (t0 * other.m01 + t1 * other.m11 + t2 * other.m21) >> SHIFT;
    this.m22= (t0 * other.m02 + t1 * other.m12 + t2 * other.m22) >> SHIFT;
    this.m23= ((t0 * other.m03 + t1 * other.m13 + t2 * other.m23) >> SHIFT) + this.m23;
  }

  /**
   * Right-handed rotation about x, using FixedMath results directly as entries; the translation is
   * cleared.
   */
  public final void setRotationX(int angle)
  {
    int sinA = FixedMath.sin(angle);
    int cosA = FixedMath.cos(angle);

    m00 = ONE;
    m01 = 0;
    m02 = 0;
    m10= 0;
    m11= cosA;
    m12= -sinA;
    m20= 0;
    m21= sinA;
    m22= cosA;
    m03 = 0;
    m13= 0;
    m23= 0;
  }

  public final void setRotationY(int angle)
  {
    int sinA = FixedMath.sin(angle);
    int cosA = FixedMath.cos(angle);

    m00 = cosA;
    m01 = 0;
    m02 = sinA;
    m10= 0;
    m11= ONE;
    m12= 0;
    m20= -sinA;
    m21= 0;
    m22= cosA;
    m03 = 0;
    m13= 0;
    m23= 0;
  }

  public final void setRotationZ(int angle)
  {
    int sinA = FixedMath.sin(angle);
    int cosA = FixedMath.cos(angle);

    m00 = cosA;
    m01 = -sinA;
    m02 = 0;
    m10= sinA;
    m11= cosA;
    m12= 0;
    m20= 0;
    m21= 0;
    m22= ONE;
    m03 = 0;
    m13= 0;
    m23= 0;
  }

  /**
   * Right-multiplies, so the turn happens in the local frame. The translation is kept because the
   * rotation's own translation is zero.
   */
  public final void rotateX(int angle)
  {
    Matrix34 rot = new Matrix34();

    rot.setRotationX(angle);

    rot.m03 = 0;
    rot.m13= 0;
    rot.m23= 0;

    mul(rot);
  }

  public final void rotateY(int angle)
  {
    Matrix34 rot = new Matrix34();

    rot.setRotationY(angle);

    rot.m03 = 0;
    rot.m13= 0;
    rot.m23= 0;

    mul(rot);
  }

  public final void rotateZ(int angle)
  {
    Matrix34 rot = new Matrix34();

    rot.setRotationZ(angle);

    rot.m03 = 0;
    rot.m13= 0;
    rot.m23= 0;

    mul(rot);
  }

  /**
   * Applies only the 3x3 block. src is read into locals first, so src and dst may be the same
   * vector. Each component times 16384 must fit an int: on an identity row, a magnitude of 131072
   * already overflows.
   */
  public final void rotateVector(Vector3D src, Vector3D dst)
  {
    int x = src.x;
    int y = src.y;
    int z = src.z;

    dst.x = (x * m00 + y * m01 + z * m02) >> SHIFT;
    dst.y = (x * m10 + y * m11 + z * m12) >> SHIFT;
    dst.z = (x * m20 + y * m21 + z * m22) >> SHIFT;
  }

  /**
   * Moves in the local frame: the offset is rotated by the 3x3 block before being added, so on
   * identity translate(10, 0, 0) adds exactly 10 to m03.
   */
  public final void translate(int tx, int ty, int tz)
  {
    int a = m00;
    int b = m01;
    int c = m02;

    m03 = m03 + ((a * tx + b * ty + c * tz) >> SHIFT);

    a = m10;
    b = m11;
    c = m12;

    m13= m13+ ((a * tx + b * ty + c * tz) >> SHIFT);

    a = m20;
    b = m21;
    c = m22;

    m23= m23+ ((a * tx + b * ty + c * tz) >> SHIFT);
  }

  /**
   * Copies the entries unchanged, keeping the 16384 scale.
   */
  public final void toAffineTrans(AffineTrans trans)
  {
    trans.m00 = m00;
    trans.m01 = m01;
    trans.m02 = m02;
    trans.m03 = m03;
    trans.m10= m10;
    trans.m11= m11;
    trans.m12= m12;
    trans.m13= m13;
    trans.m20= m20;
    trans.m21= m21;
    trans.m22= m22;
    trans.m23= m23;
  }

  /**
   * Full affine transform with rounding added before the shift. It reads src after writing dst
   * fields, so src and dst must be different objects.
   */
  public final void transformPoint(Vector3D src, Vector3D dst)
  {
    dst.x =  ((src.x * m00 + src.y * m01 + src.z * m02 + FixedMath.ROUNDING) >> SHIFT) + m03;
    dst.y =  ((src.x * m10 + src.y * m11 + src.z * m12 + FixedMath.ROUNDING) >> SHIFT) + m13;
    dst.z =  ((src.x * m20 + src.y * m21 + src.z * m22 + FixedMath.ROUNDING) >> SHIFT) + m23;
  }

  /**
   * SHIFT and ONE must agree: 1 << 14 is 16384.
   */
  private static int SHIFT = 14;
  private static int ONE = 16384;

  int m00;
  int m01;
  int m02;
  int m03;
  int m10;
  int m11;
  int m12;
  int m13;
  int m20;
  int m21;
  int m22;
  int m23;
}
