package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Fixed-point helpers. Angles use ANGLE_RANGE (2048) units per full turn, and sin and cos return
 * 16384 for 1.0, the ONE of Matrix34. A heading h points along (-cos h, 0, sin h), the way
 * Car.initCar turns its forward vector (-4096, 0, 0).
 */
final class FixedMath
{
  private static final int SHIFT = 14;

  /** Half of 1.0, added before a >> SHIFT to round. */
  static final int ROUNDING = 1 << (SHIFT - 1);

  /** Half of 1.0: sin and cos divided by SCALE * 2 lie in -1..1. */
  static final int SCALE = 1 << (SHIFT - 1);

  static final int ANGLE_RANGE = 2048;

  /** Sines of the first quarter turn, both ends included. */
  private static final int[] SINES = new int[ANGLE_RANGE / 4 + 1];

  static
  {
    for (int i = 0; i <= ANGLE_RANGE / 4; i++)
    {
      SINES[i] = (int) Math.floor(Math.sin(i * 2 * Math.PI / ANGLE_RANGE) * (1 << SHIFT) + 0.5);
    }
  }

  static int sin(int angle)
  {
    int quarter = ANGLE_RANGE / 4;
    angle &= ANGLE_RANGE - 1;
    if (angle <= quarter)
    {
      return SINES[angle];
    }
    if (angle <= 2 * quarter)
    {
      return SINES[2 * quarter - angle];
    }
    if (angle <= 3 * quarter)
    {
      return -SINES[angle - 2 * quarter];
    }
    return -SINES[ANGLE_RANGE - angle];
  }

  static int cos(int angle)
  {
    return sin(angle + ANGLE_RANGE / 4);
  }

  /** The wobble of a value over a turn: the same wave as cos. */
  static int wave(int angle)
  {
    return cos(angle);
  }

  static int clamp(int value, int min, int max)
  {
    return value < min ? min : (value > max ? max : value);
  }

  static Vector3D subtract(Vector3D a, Vector3D b)
  {
    return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
  }

  static long distanceSquared(Vector3D a, Vector3D b)
  {
    long dx = a.x - b.x;
    long dy = a.y - b.y;
    long dz = a.z - b.z;
    return dx * dx + dy * dy + dz * dz;
  }

  /** Distance in the x-z plane from p to the segment a-b. */
  static long distanceToSegment(Vector3D a, Vector3D b, Vector3D p)
  {
    long ex = b.x - a.x;
    long ez = b.z - a.z;
    long px = p.x - a.x;
    long pz = p.z - a.z;
    long lengthSquared = ex * ex + ez * ez;
    long along = ex * px + ez * pz;
    if (lengthSquared > 0 && along > 0)
    {
      if (along >= lengthSquared)
      {
        px -= ex;
        pz -= ez;
      }
      else
      {
        // Offset from the foot of the perpendicular.
        px -= ex * along / lengthSquared;
        pz -= ez * along / lengthSquared;
      }
    }
    return (long) Math.sqrt(px * px + pz * pz);
  }

  /** Heading of the direction from a to b in the x-z plane. */
  static int headingOf(Vector3D a, Vector3D b)
  {
    return atan2(b.z - a.z, a.x - b.x);
  }

  /** Pitch of the direction from a to b, positive when b lies higher. */
  static int pitchOf(Vector3D a, Vector3D b)
  {
    long dx = b.x - a.x;
    long dz = b.z - a.z;
    return atan2(b.y - a.y, (int) Math.sqrt(dx * dx + dz * dz));
  }

  /** Whether the segment start-end crosses the triangle a, b, c. */
  static boolean segmentHitsTriangle(Vector3D a, Vector3D b, Vector3D c, Vector3D start, Vector3D end)
  {
    long startSide = volume(a, b, c, start);
    long endSide = volume(a, b, c, end);
    if (startSide == 0 || endSide == 0 || (startSide < 0) == (endSide < 0))
    {
      return false;
    }
    long ab = volume(start, end, a, b);
    long bc = volume(start, end, b, c);
    long ca = volume(start, end, c, a);
    return (ab >= 0 && bc >= 0 && ca >= 0) || (ab <= 0 && bc <= 0 && ca <= 0);
  }

  /** Six times the signed volume of the tetrahedron p, q, r, s. */
  private static long volume(Vector3D p, Vector3D q, Vector3D r, Vector3D s)
  {
    long ux = q.x - p.x, uy = q.y - p.y, uz = q.z - p.z;
    long vx = r.x - p.x, vy = r.y - p.y, vz = r.z - p.z;
    long wx = s.x - p.x, wy = s.y - p.y, wz = s.z - p.z;
    return ux * (vy * wz - vz * wy) + uy * (vz * wx - vx * wz) + uz * (vx * wy - vy * wx);
  }

  /** Angle of (cos-side x, sin-side y) in ANGLE_RANGE units, 0 for a zero vector. */
  private static int atan2(int y, int x)
  {
    int quarter = ANGLE_RANGE / 4;
    long ay = Math.abs((long) y);
    long ax = Math.abs((long) x);
    // Largest angle in the first quarter whose tangent does not pass ay / ax.
    int low = 0;
    int high = quarter;
    while (low < high)
    {
      int mid = (low + high + 1) / 2;
      if (SINES[mid] * ax <= SINES[quarter - mid] * ay)
      {
        low = mid;
      }
      else
      {
        high = mid - 1;
      }
    }
    if (ay == 0)
    {
      low = 0;
    }
    int angle = x < 0 ? 2 * quarter - low : low;
    return y < 0 ? -angle : angle;
  }
}
