/*
 * Places a viewpoint relative to a car and builds the view transform from it. updateState changes
 * a small state machine from an event and the car's bounce flag. It then smooths speed and a sway
 * term (bob) and sets an eye point and a target whose x and y act as the pitch and heading of the
 * chosen view. updateViewMatrix turns target into a look direction of length about 100 and passes
 * eye and look point to lookAt, so it must run after updateState each frame. Inputs come from the
 * shared car object and static Car fields; results stay in eye, target and viewMatrix.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

final class Camera
{
  /**
   * Starts in chase state 0 with no smoothing history, and with pitch 90, the top of the 70 to 90
   * range that the steering ease keeps.
   */
  public Camera(Road track, Car car)
  {
    this.track = track;
    this.car   = car;

    state      = STATE_CHASE;
    bob        = 0;
    speedSmooth= 0;
    pitch = 90;
  }

  /**
   * Run once per frame before updateViewMatrix. The event picks the state change, then
   * speedSmooth, bob, up, eye and target are all recomputed from the car.
   */
  final void updateState(int event)
  {
    // STATE_CHASE and STATE_RESET are both 0 and STATE_LIMIT is 3, so stepping cycles 0, 1, 2 and
    // back to 0. It never reaches FALL, RISE, BOOST or LAST.
    if (event == Camera.EVENT_STEP)
    {
      state = state + 1;
      if (state >= STATE_LIMIT)
      {
        state = STATE_RESET;
      }
    }
    else if (event == Camera.EVENT_RESET)
    {
      state = STATE_RESET;
    }
    else if (event == Camera.EVENT_BACK)
    {
      state = STATE_BOOST;
    }
    else if (event == Camera.EVENT_JUMP)
    {
      state = STATE_LAST;
    }
    else if (event != Camera.EVENT_HOLD && (car.stateFlags & Car.FLAG_BOUNCE) == 0)
    {
      if ((car.stateFlags & Car.FLAG_BOUNCE) == 0)
      {
        // Any other event with the bounce flag clear returns a transient state to its base view:
        // FALL (3) back to CHASE, RISE (4) back to BACK (2).
        if (state    == STATE_FALL)
        {
          state = STATE_CHASE;
        }
        if (state    == STATE_RISE)
        {
          state = STATE_BACK;
        }
      }
    }
    else
    {
      // Reached on EVENT_HOLD or while the bounce flag is set. CHASE and SIDE both drop into FALL
      // and BACK goes to RISE; FALL, RISE, BOOST and LAST stay as they are.
      if (state == STATE_CHASE || state == STATE_SIDE)
      {
        state = STATE_FALL;
      }
      if (state == STATE_BACK)
      {
        state = STATE_RISE;
      }
    }

    // Average with weight 1/16: from 0, a steady speed of 160 gives 10, then 19, and so on.
    // Integer division truncates, so at 159 the value stays at 159 and never closes the last unit.
    speedSmooth = (speedSmooth * 15 + car.speed) / 16;

    if (Car.steerValue != 0)
    {
      // With steering input, bob heads toward minus the sway product over 512 at rate 1/16.
      // Otherwise it keeps 25/28 per frame and heads toward minus the product over 900, so it
      // settles faster and smaller. With a product of 9000 the targets are -17 and -10.
      bob = (bob * 15 - car.dragForce * Car.lateralForce / 512) / 16;
    }
    else
    {
      bob = (bob * 25 - car.dragForce * Car.lateralForce / 300) / 28;
    }

    // Rotate a unit backwards vector by the car's heading to get the camera's up/back axis
    if (state == STATE_FALL)
    {
      // FALL turns by heading minus bob, while every other state adds bob; apart from that, all
      // four branches build the same up vector.
      Vector3D angles = new Vector3D(0, Car.carAngle.y - bob, 0);

      Matrix34 rot = new Matrix34();

      rot.setRotationX(angles.x);
      rot.rotateY(angles.y);
      rot.rotateZ(angles.z);

      Vector3D offset = new Vector3D(-FIXED_ONE, 0, 0);

      rot.rotateVector(offset, up);
    }
    else if (state == STATE_CHASE)
    {
      Vector3D angles = new Vector3D(0, Car.carAngle.y + bob, 0);

      Matrix34 rot = new Matrix34();

      rot.setRotationX(angles.x);
      rot.rotateY(angles.y);
      rot.rotateZ(angles.z);

      Vector3D offset = new Vector3D(-FIXED_ONE, 0, 0);

      rot.rotateVector(offset, up);
    }
    else if (state == STATE_SIDE)
    {
      Vector3D angles = new Vector3D(0, Car.carAngle.y + bob, 0);

      Matrix34 rot = new Matrix34();

      rot.setRotationX(angles.x);
      rot.rotateY(angles.y);
      rot.rotateZ(angles.z);

      Vector3D offset = new Vector3D(-FIXED_ONE, 0, 0);

      rot.rotateVector(offset, up);
    }
    else
    {
      Vector3D angles = new Vector3D(0, Car.carAngle.y + bob, 0);

      Matrix34 rot = new Matrix34();

      rot.setRotationX(angles.x);
      rot.rotateY(angles.y);
      rot.rotateZ(angles.z);

      Vector3D offset = new Vector3D(-FIXED_ONE, 0, 0);

      rot.rotateVector(offset, up);
    }


    // BACK uses the partsMin triple. [0] lifts the eye, [1] is the distance back along up, and [2]
    // offsets the target pitch. The eye is also nudged ahead by car.forward/64.
    if (state == STATE_BACK)
    {
      cameraOffset.x= 0;
      cameraOffset.y= car.partsMin[0];
      cameraOffset.z= 0;
      lookOffset.x  = car.partsMin[2];
      lookOffset.y  = -1540;
      lookOffset.z  = 0;

      eye.x = (car.position.x + cameraOffset.x) - up.x * car.partsMin[1] / FIXED_ONE + car.forward.x / 64;
      eye.y = (car.position.y + cameraOffset.y) - up.y * car.partsMin[1] / FIXED_ONE + car.forward.y / 64;
      eye.z = (car.position.z + cameraOffset.z) - up.z * car.partsMin[1] / FIXED_ONE + car.forward.z / 64;

      // target.x and target.y are the look pitch and heading in the half-scale units that
      // updateViewMatrix doubles. They start from the car's angles plus lookOffset; the terms
      // after this add shakes and sways from steering, crashes, spin and kerbs.
      target.x = Car.carAngle.x + lookOffset.x;
      target.y = Car.carAngle.y + lookOffset.y;
      target.z = Car.carAngle.z + lookOffset.z;
      target.x = target.x + (car.pitchOffset * car.tireSpin[0]) / FIXED_ONE;
      target.z = target.z - (car.dragForce * Car.lateralForce) / (4 * FIXED_ONE);
      target.z = target.z - (Car.steerValue * car.tireSpin[1]) / FIXED_ONE;
      target.z = target.z + car.spinSpeed * 4;

      // Extra sway applies only at full steering lock, oscillating with frameTime times speed.
      if (Math.abs(Car.steerValue) == car.maxSteer)
      {
        target.z = target.z + (16 * FixedMath.cos(car.frameTime * car.speed * 8)) / 32768;
      }

      target.y = target.y - bob;
      target.y = target.y + Car.steerValue / 2;

      if (car.crashState != 0)
      {
        target.y = target.y + car.crashOffset;
      }

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + 16;
      }

      if (car.surfaceDrag != 0 && car.surfaceKind == Car.KIND_KERB)
      {
        target.x = target.x + (car.collisionForce * FixedMath.cos(car.frameTime * car.speed * 8)) / 32768;
        target.z = target.z + (car.collisionKind * car.collisionForce * 3) / 2;
      }

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + (8 * (2048 + FixedMath.cos(car.frameTime * car.speed * 8))) / 32768;
      }

      if (car.spinSpeed != 0)
      {
        target.y = target.y + (8 * (2048 + FixedMath.cos(car.frameTime * 1024))) / 32768;
      }

      // Pitch eases by 5 per frame: with the steering flag set it goes 90, 85, 80, 75, 70 and
      // stops, and without it it climbs back the same way to 90.
      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        if (pitch > 70)
        {
          pitch = pitch - 5;
        }
      }
      else if (pitch < 90)
      {
        pitch = pitch + 5;
      }
    }
    else if (state == STATE_RISE)
    {
      // RISE keeps the partsMin offsets but puts the eye just off the car, up/64 along up. It adds
      // 1024 to the heading, half of the 2048 turn the wrap uses, so the view faces the other way,
      // and it fixes pitch at 90.
      cameraOffset.x = 0;
      cameraOffset.y = car.partsMin[0];
      cameraOffset.z = 0;
      lookOffset.x   = car.partsMin[2];
      lookOffset.y   = -1540;
      lookOffset.z   = 0;

      eye.x = (car.position.x + cameraOffset.x) + (up.x * 2) / 128;
      eye.y = (car.position.y + cameraOffset.y) + (up.y * 2) / 128;
      eye.z = (car.position.z + cameraOffset.z) + (up.z * 2) / 128;

      target.x =  Car.carAngle.x + lookOffset.x;
      target.y =  Car.carAngle.y + lookOffset.y;
      target.z =  Car.carAngle.z + lookOffset.z;
      target.x =  target.x + (car.pitchOffset * car.tireSpin[0]) / FIXED_ONE;
      target.z =  target.z - (car.dragForce * Car.lateralForce) / (4 * FIXED_ONE);
      target.y =  target.y - bob;
      target.y =  target.y + 1024;

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + 16;
      }

      if (car.surfaceDrag != 0 && car.surfaceKind == Car.KIND_KERB)
      {
        target.x = target.x + (car.collisionForce * FixedMath.cos(car.frameTime * car.speed * 8)) / 32768;
        target.z = target.z + (car.collisionKind * car.collisionForce * 3) / 2;
      }

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + (8 * (2048 + FixedMath.cos(car.frameTime * car.speed * 8))) / 32768;
      }

      pitch = 90;
    }
    else if (state == STATE_CHASE)
    {
      cameraOffset.x = 0;
      cameraOffset.y = car.partsMid[0];
      cameraOffset.z = 0;
      lookOffset.x   = car.partsMid[2];
      lookOffset.y   = -1540;
      lookOffset.z   = 0;

      int dist;

      // Pull-back grows with smoothed speed up to 60, and a negative pitchOffset shortens it twice
      // over. speedSmooth 100 gives 50, and pitchOffset -5 then brings it to 40.
      if ((dist = speedSmooth / 2) > 60)
      {
        dist = 60;
      }
      if (car.pitchOffset     < 0)
      {
        dist = dist + 2 * car.pitchOffset;
      }

      // The eye sits partsMid[1] plus dist along -up, each scaled down by FIXED_ONE, and is then
      // shifted by cameraOffset.
      eye.x = ((car.position.x - (up.x * car.partsMid[1]) / FIXED_ONE) + cameraOffset.x) - (up.x * dist) / FIXED_ONE;
      eye.y = ((car.position.y - (up.y * car.partsMid[1]) / FIXED_ONE) + cameraOffset.y) - (up.y * dist) / FIXED_ONE;
      eye.z = ((car.position.z - (up.z * car.partsMid[1]) / FIXED_ONE) + cameraOffset.z) - (up.z * dist) / FIXED_ONE;

      target.x =  Car.carAngle.x + lookOffset.x;
      target.z =  Car.carAngle.z + lookOffset.z;
      target.y =  Car.carAngle.y + lookOffset.y;
      target.y =  target.y + bob;
      // A quarter of speedSmooth is taken off the pitch, so faster driving tilts the look
      // direction down.
      target.x =  target.x - speedSmooth / 4;

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + (8 * (2048 + FixedMath.cos(car.frameTime * car.speed * 8))) / 32768;
      }

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        if (pitch    > 70)
        {
          pitch    = pitch - 5;
        }
      }
      else if (pitch     < 90)
      {
        pitch     = pitch + 5;
      }
    }
    else if (state == STATE_SIDE)
    {
      cameraOffset.x = 0;
      cameraOffset.y = car.partsMax[0];
      cameraOffset.z = 0;
      lookOffset.x   = car.partsMax[2];
      lookOffset.y   = -1540;
      lookOffset.z   = 0;

      int dist;

      // Quarter speed capped at 40, one pitchOffset, then 15 less. speedSmooth 100 gives 25 and
      // then 10, while 0 gives -15, and a negative dist moves the eye the opposite way along up.
      if ((dist = speedSmooth / 4) > 40)
      {
        dist = 40;
      }
      if (car.pitchOffset < 0)
      {
        dist = dist + car.pitchOffset;
      }

      dist    = dist - 15;

      eye.x = ((car.position.x - (up.x * car.partsMax[1]) / FIXED_ONE) + cameraOffset.x) - (up.x * dist) / FIXED_ONE;
      eye.y = ((car.position.y - (up.y * car.partsMax[1]) / FIXED_ONE) + cameraOffset.y) - (up.y * dist) / FIXED_ONE;
      eye.z = ((car.position.z - (up.z * car.partsMax[1]) / FIXED_ONE) + cameraOffset.z) - (up.z * dist) / FIXED_ONE;

      // The eye rises 1 unit per 32 of speedSmooth.
      eye.y =  eye.y + speedSmooth / 32;
      target .x =  Car.carAngle.x + lookOffset.x;
      target .y =  Car.carAngle.y + lookOffset.y;
      target .z =  Car.carAngle.z + lookOffset.z;
      target .y =  target.y + bob;
      target .x =  target.x - speedSmooth / 4;

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        target.x = target.x + (8 * (2048 + FixedMath.cos(car.frameTime * car.speed * 8))) / 32768;
      }

      if ((car.stateFlags & Car.FLAG_STEERING) != 0)
      {
        if (pitch    > 70)
        {
          pitch    = pitch    - 5;
        }
      }
      else if (pitch     < 90)
      {
        pitch     = pitch     + 5;
      }
    }
    else if (state == STATE_FALL)
    {
      // FALL adds partsMid[1] along up instead of subtracting it. With up built from heading minus
      // bob, it looks along the heading turned by 1024 (half a turn), with pitch fixed at 90.
      cameraOffset.x= 0;
      cameraOffset.y= car.partsMid[0];
      cameraOffset.z= 0;
      lookOffset.x  = car.partsMid[2];
      lookOffset.y  = -1540;
      lookOffset.z  = 0;

      eye.x = (car.position.x + (up.x * car.partsMid[1]) / FIXED_ONE) + cameraOffset.x;
      eye.y = (car.position.y + (up.y * car.partsMid[1]) / FIXED_ONE) + cameraOffset.y;
      eye.z = (car.position.z + (up.z * car.partsMid[1]) / FIXED_ONE) + cameraOffset.z;

      target.x = Car.carAngle.x + lookOffset.x;
      target.y = Car.carAngle.y + lookOffset.y;
      target.z = Car.carAngle.z + lookOffset.z;
      target.y = target.y + (-bob + 1024);

      pitch    = 90;
    }

    // Keep the heading angle within one turn
    if (target.y < 0)
    {
      // Each bound is corrected only once: -100 becomes 1948 and 2100 becomes 52. A value more
      // than one turn out of range stays out, and exactly 2048 is kept.
      target.y = target.y + 2048;
    }
    if (target.y > 2048)
    {
      target.y = target.y - 2048;
    }
  }

  /**
   * Reads the eye and target left by updateState. The pitch parameter, not the pitch field, raises
   * the look point's y, so the eased field only takes effect when passed in.
   */
  public final void updateViewMatrix(int pitch)
  {
    Vector3D lookDir = new Vector3D();

    // Util3D angles use 4096 per turn and scale results by 4096, so doubling maps the
    // 2048-per-turn target angles. An upward component is taken only for positive pitch.
    if (target.x >  0)
    {
      lookDir.y = Util3D.sin(target.x * 2) * 100;
    }
    else
    {
      lookDir.y = 0;
    }

    // The shift removes the 4096 scale and leaves a component of at most 100.
    lookDir.y >>= 12;

    int horizontal = 100 * Util3D.cos(-target.x * 2);

    horizontal = horizontal / 4096;

    // Adding HALF_TURN negates sine and cosine, so the look direction points opposite the heading.
    // With target.x and target.y both 0, horizontal is 100, lookDir.x is 0 and lookDir.z is -100.
    lookDir.x = horizontal * Util3D.sin(HALF_TURN + target.y * 2);
    lookDir.x >>= 12;
    lookDir.z = horizontal * Util3D.cos(HALF_TURN + target.y * 2);
    lookDir.z >>= 12;

    // The look point is eye plus lookDir, raised further by pitch: with pitch 90 and level target,
    // forward gets a y part of 90 against a horizontal part of 100.
    viewMatrix = lookAt(eye.x, eye.y, eye.z, eye.x + lookDir.x, pitch + eye.y + lookDir.y, eye.z + lookDir.z, 0, 1, 0);
  }

  // Builds a view transform looking from the eye point toward the target point
  public static final AffineTrans lookAt(int eyeX, int eyeY, int eyeZ, int targetX, int targetY, int targetZ, int upX, int upY, int upZ)
  {
    // Eye and target must differ, or forward has no direction for unit() to scale.
    Vector3D forward = new Vector3D(targetX - eyeX, targetY - eyeY, targetZ - eyeZ);
    forward.unit();

    Vector3D upHint = new Vector3D(upX, upY, upZ);
    Vector3D right;
    Vector3D down;

    // forward × upHint gives the right axis and right × forward the camera's vertical axis.
    // forward must not be parallel to the up hint, or both cross products are zero.
    right = Vector3D.outerProduct(forward, upHint);
    right.unit();

    down= Vector3D.outerProduct(right, forward);
    down.unit();

    AffineTrans rot = new AffineTrans();

    rot.setIdentity();
    // The rows are right, the vertical axis and -forward, so rot turns world directions into
    // camera axes.
    rot.m00 = right.x;
    rot.m01 = right.y;
    rot.m02 = right.z;
    rot.m03 = 0;
    rot.m10 = down.x;
    rot.m11 = down.y;
    rot.m12 = down.z;
    rot.m13 = 0;
    rot.m20 = -forward.x;
    rot.m21 = -forward.y;
    rot.m22 = -forward.z;
    rot.m23 = 0;

    AffineTrans trans = new AffineTrans();

    trans.setIdentity();
    trans.m03 = -eyeX;
    trans.m13 = -eyeY;
    trans.m23 = -eyeZ;
    // rot.mul(trans) applies the -eye translation first, so a world point p maps to rot applied to
    // (p - eye).
    rot.mul(trans);

    // Mirror the Y and Z axes
    AffineTrans flip = new AffineTrans();

    flip.setIdentity();
    // flip.mul(rot) applies the mirror last, negating the second and third rows of the combined
    // transform, translation included.
    flip.m11  = -flip.m11;
    flip.m22  = -flip.m22;
    flip.mul(rot);

    return flip;
  }

  public static int FIXED_ONE = 4096;
  /**
   * Some states share numbers: RESET and CHASE are 0, LIMIT and FALL are 3. BOOST (5) and LAST (6)
   * match no placement branch, so eye and target keep their previous values apart from the heading
   * wrap.
   */
  public static int STATE_RESET = 0;
  public static int STATE_CHASE = 0;
  public static int STATE_SIDE = 1;
  public static int STATE_BACK = 2;
  public static int STATE_LIMIT = 3;
  public static int STATE_FALL = 3;
  public static int STATE_RISE = 4;
  public static int STATE_BOOST = 5;
  public static int STATE_LAST = 6;
  /**
   * Events not handled as STEP, RESET, BACK or JUMP go to the bounce and hold handling, where HOLD
   * always takes the hold path.
   */
  public static int EVENT_STEP = 1;
  public static int EVENT_HOLD = 2;
  public static int EVENT_RESET = 3;
  public static int EVENT_BACK = 4;
  public static int EVENT_JUMP = 5;

  /**
   * Half of the 4096-per-turn Util3D circle.
   */
  private static int HALF_TURN = 2048;
  Road track;
  Car car;
  /**
   * Each placement branch overwrites cameraOffset and lookOffset before reading them.
   */
  Vector3D cameraOffset = new Vector3D(0, 130, 0);
  Vector3D lookOffset = new Vector3D(0, -1540, 0);
  Vector3D eye = new Vector3D(0, 0, 0);
  Vector3D target = new Vector3D(0, 0, 0);
  /**
   * updateState only assigns values 0 to 6 here.
   */
  int state;
  int pitch;
  /**
   * Signed sway from drag and lateral force, added to or taken from the heading.
   */
  int bob;

  /**
   * Rebuilt by every updateState before any placement branch reads it.
   */
  Vector3D up = new Vector3D();

  /**
   * Running average of car.speed that drives pull-back distance and the pitch offset.
   */
  int speedSmooth;
  /**
   * Replaced by each updateViewMatrix call.
   */
  AffineTrans viewMatrix = new AffineTrans();

}
