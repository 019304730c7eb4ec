/*
 * Drives one car along the course. update adds the drift that computeOffset derives from heading
 * and speed, snaps the car to its nearest segment, follows the road's height, re-aims at a lane
 * point and counts laps. placeOnTrack seats the car and aims it along the road, getTransform turns
 * heading and position into a model matrix, and updateSpeed eases speed toward a target set by the
 * lap gap to the player. The scratch vectors tmpE to tmpJ are static, so their contents last only
 * until the next call on any controller.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Moves one car along the road's segments and sets its speed relative to the player car. Each
 * segment occupies 72 ints in course2.vertices. init must run before placing or updating, since
 * the shared scratch vectors start null.
 */
final class CarController {

  public final void attach(CarModel model) {
    this.model = model;
    this.startX = model.collisionSize[0];
    this.startY = model.collisionSize[1];
    this.startZ = model.collisionSize[2];
  }

  /**
   * With segmentCount 50 and rawSegment 120 the car sits on segment 20, and with flag 0x10 it
   * starts at lapCount 2 and lapPos 120.
   */
  public final void placeOnTrack(int index, int rawSegment, int laneIn, int speedIn, int cruiseSpeedIn, int flagsIn) {
    this.segment = rawSegment % segmentCount;
    this.lane = laneIn;
    this.speed = speedIn;
    this.timer = 0;
    this.cruiseSpeed = cruiseSpeedIn;
    this.place = index;
    this.flags = flagsIn;
    // Flag 1 runs lanes 0 and 1 forward along the segments and lanes 2 and 3 backward; flag 2
    // follows the race direction; with neither, sign keeps its earlier value.
    if ((flags & 1) != 0) {
      this.sign = lane <= 1 ? 1 : -1;
    } else if ((flags & 2) != 0) {
      this.sign = dirSign;
    }
    if ((flagsIn & 0x10) != 0) {
      this.lapCount = rawSegment / segmentCount;
      this.lapPos = rawSegment;
    }
    // moveAlong(0) fills targetPos and direction.y; the x and z of direction are then replaced by
    // the segment's edge from int 0 to int 9, flipped when the car travels backward.
    moveAlong(0);
    int base = segment * 72;
    this.direction.x = course2.vertices[base] - course2.vertices[base + 9];
    this.direction.z = (course2.vertices[base + 2] - course2.vertices[base + 9 + 2]);
    if (this.sign < 0) {
      this.direction.x = -this.direction.x;
      this.direction.z = -this.direction.z;
    }
    this.position.set(this.targetPos);
    this.heading.set(this.direction);
    checkContact();
  }

  /**
   * unit() scales heading to length 4096 and the 12-bit shift removes that scale, so a heading
   * along +z at speed 30 gives a drift z of 30.
   */
  public final void computeOffset() {
    tmpH.set(heading);
    tmpH.unit();
    tmpH.x *= this.speed;
    tmpH.z *= this.speed;
    tmpH.x >>= 12;
    tmpH.z >>= 12;
    this.drift.set(tmpH.x, 0, tmpH.z);
  }

  /**
   * position must move before snapToSegment picks the segment, since height and steering read that
   * segment. A changed segment or a positive timer makes steer aim one segment ahead.
   */
  public final void update() {
    int previousSegment = this.segment;
    this.position.x += this.drift.x;
    this.position.z += this.drift.z;
    snapToSegment();
    updateHeight();
    steer(this.timer > 0 || previousSegment != this.segment);
    checkContact();
    if ((this.flags & 16) == 0 || previousSegment == this.segment) {
      return;
    }
    // The step times dirSign equals 1 - segmentCount only on a wrap in the race direction: with 50
    // segments, 49 to 0 forward gives -49, and 0 to 49 reversed gives 49 * -1 = -49. finishTime is
    // taken at any such wrap once lapCount reaches maxLaps.
    previousSegment = (this.segment - previousSegment) * dirSign;
    if (previousSegment == 1 - segmentCount
        && ++this.lapCount >= maxLaps) {
      this.finishTime = RaceScene.raceTime;
    }
    this.lapPos = this.segment + this.lapCount * segmentCount;
  }

  /**
   * Adding segmentCount keeps the index non-negative when stepping back past 0: sign -1, steps 1
   * and segment 0 of 50 give 49. Forward travel anchors at int 0, backward at int 9; lanes 2 and 3
   * take their across vector from the block 12 ints further on.
   */
  public final void moveAlong(int steps) {
    int base = ((this.segment + this.sign * steps + segmentCount) % segmentCount) * 72;
    if (this.sign > 0) {
      tmpJ.set(course2.vertices[base + 0], course2.vertices[base + 1], course2.vertices[base + 2]);
      this.direction.y = course2.vertices[base + 1] - course2.vertices[base + 10];
      if (this.lane < 2) {
        tmpI.set(course2.vertices[base + 3] - course2.vertices[base + 0], course2.vertices[base + 3 + 1] - course2.vertices[base + 0 + 1], course2.vertices[base + 3 + 2] - course2.vertices[base + 0 + 2]);
      } else {
        base += 12;
        tmpI.set(course2.vertices[base + 0] - course2.vertices[base + 3], course2.vertices[base + 0 + 1] - course2.vertices[base + 3 + 1], course2.vertices[base + 0 + 2] - course2.vertices[base + 3 + 2]);
      }
    } else {
      tmpJ.set(course2.vertices[base + 9], course2.vertices[base + 9 + 1], course2.vertices[base + 9 + 2]);
      this.direction.y = course2.vertices[base + 10] - course2.vertices[base + 1];
      if (this.lane < 2) {
        tmpI.set(course2.vertices[base + 6] - course2.vertices[base + 9], course2.vertices[base + 6 + 1] - course2.vertices[base + 9 + 1], course2.vertices[base + 6 + 2] - course2.vertices[base + 9 + 2]);
      } else {
        base += 12;
        tmpI.set(course2.vertices[base + 9] - course2.vertices[base + 6], course2.vertices[base + 9 + 1] - course2.vertices[base + 6 + 1], course2.vertices[base + 9 + 2] - course2.vertices[base + 6 + 2]);
      }
    }
    // Only x and z are scaled: lane 0 with an across x of 200 lands 90 to the side (200 * 45 /
    // 100), while keeping the full height change.
    int lanePct = lanePercent[this.lane];
    tmpI.x = tmpI.x * lanePct / 100;
    tmpI.z = tmpI.z * lanePct / 100;
    this.targetPos.set(tmpJ.x + tmpI.x, tmpJ.y + tmpI.y, tmpJ.z + tmpI.z);
    this.direction.x = this.targetPos.x - this.position.x;
    this.direction.z = this.targetPos.z - this.position.z;
  }

  /**
   * After a lane change, timer is set to -5 and the next five calls only count it back to 0,
   * unless a segment change resets it first; changes happen only on the player's segment.
   */
  public final void steer(boolean moved) {
    if (moved) {
      moveAlong(1);
      this.heading.set(this.direction);
      this.timer = 0;
      return;
    }
    if (this.flags < 4) {
      return;
    }
    if (this.timer < 0) {
      this.timer++;
      return;
    }
    if (this.segment != player.segment) {
      return;
    }
    Vector3D side = Vector3D.outerProduct(this.heading, up);
    tmpH.set(this.position.x - player.position.x, this.position.y - player.position.y, 
        this.position.z - player.position.z);
    int dot = Vector3D.innerProduct(tmpH, side);
    if ((flags & 4) != 0) {
      turn(dot * dirSign < 0);
    } else if ((flags & 8) != 0) {
      turn(dot * dirSign > 0);
    }
    this.timer = -5;
  }

  /**
   * Entries 0 to 3 serve forward turns and 4 to 7 the others: lane 2 becomes 0 when turning
   * forward and 3 otherwise. lane must be 0 to 3.
   */
  private void turn(boolean forward) {
    byte offset = (byte) (forward ? 0 : 4);
    this.lane = turnTable[this.lane + offset];
  }

  // Contact only matters within a few segments of the point two segments ahead of the player.
  public final boolean checkContact() {
    int ahead = player.reversing ? -dirSign : dirSign;
    // Contact holds only for unlocked cars or ones already in contact. With player.segment 20 going
    // forward the window is segments 18 to 26, and line of sight must also be clear.
    this.contact = ((this.contact || !this.locked) 
        && this.segment > (ahead = player.segment + ahead * 2) - 5
        && this.segment < ahead + 5);
    if (this.contact) {
      this.tmpStart.set(this.position);
      this.tmpEnd.set(player.position);
      this.contact = course2.isLineOfSightClear(player.segment, this.segment, this.tmpEnd, this.tmpStart);
    }
    return this.contact;
  }

  /**
   * Uses only x and z. The nearest of three segment points, ints 15, 27 and 63, is chosen (ties
   * favour 15, then 63 over 27). A negative dot of the edge from that point with the car's offset
   * from it advances one segment; a negative dot of the reversed edge with the offset from its end
   * steps back one; both wrap around the lap.
   */
  public final void snapToSegment() {
    int distF, distE, distG;
    try {
      tmpE.set(0, 0, 0);
      tmpF.set(0, 0, 0);
      tmpG.set(0, 0, 0);
      tmpH.set(0, 0, 0);
      tmpI.set(0, 0, 0);
      int base = segment * 72 + 12;
      tmpG.x = this.position.x - course2.vertices[base + 3];
      tmpG.z = this.position.z - course2.vertices[base + 3 + 2];
      base = segment * 72 + 24;
      tmpF.x = this.position.x - course2.vertices[base + 3];
      tmpF.z = this.position.z - course2.vertices[base + 3 + 2];
      base = segment * 72 + 60;
      tmpE.x = this.position.x - course2.vertices[base + 3];
      tmpE.z = this.position.z - course2.vertices[base + 3 + 2];
      distF = tmpF.x * tmpF.x + tmpF.z * tmpF.z;
      distE = tmpE.x * tmpE.x + tmpE.z * tmpE.z;
      distG = tmpG.x * tmpG.x + tmpG.z * tmpG.z;
      int edgeOffset;
      if (distF < distE) {
        if (distF < distG) {
          tmpH.set(tmpF);
          edgeOffset = 27;
        } else {
          tmpH.set(tmpG);
          edgeOffset = 15;
        }
      } else {
        if (distE < distG) {
          tmpH.set(tmpE);
          edgeOffset = 63;
        } else {
          tmpH.set(tmpG);
          edgeOffset = 15;
        }
      }
      int startSegment = segment;
      int newSegment = segment;
      base = segment * 72 + edgeOffset;
      tmpI.x = course2.vertices[base + 3] - course2.vertices[base];
      tmpI.z = course2.vertices[base + 3 + 2] - course2.vertices[base + 2];
      if (tmpI.x * tmpH.x + tmpI.z * tmpH.z < 0) {
        newSegment++;
        if (newSegment == course2.segmentCount) {
          newSegment = 0;
        }
      }
      tmpI.x = -tmpI.x;
      tmpI.z = -tmpI.z;
      tmpH.x = position.x - course2.vertices[base + 3];
      tmpH.z = position.z - course2.vertices[base + 3 + 2];
      if (tmpI.x * tmpH.x + tmpI.z * tmpH.z < 0
          && --newSegment < 0) {
        newSegment = course2.segmentCount - 1;
      }
      if (startSegment != newSegment) {
        this.segment = newSegment;
      }
    }
    catch (Exception ex) {
      // segment is written last, so an exception leaves it unchanged.
      System.out.println("!!!exception!!! q01");
    }
  }

  /**
   * Projects the car's x-z offset from int 18 onto the edge toward int 15 and interpolates that
   * edge's rise: with horizontal length 100, rise 20 and the car 50 along, dot is 5000, 5000 / 100
   * = 50 and y rises 20 * 50 / 100 = 10. A car in contact is raised to at least the surface
   * height.
   */
  public final void updateHeight() {
    int dot;
    this.tmpH.set(0, 0, 0);
    this.tmpJ.set(0, 0, 0);
    int base = segment * 72 + 12;
    this.tmpH.x = this.position.x - course2.vertices[base + 6];
    this.tmpH.z = this.position.z - course2.vertices[base + 8];
    this.tmpJ.x = course2.vertices[base + 3] - course2.vertices[base + 6];
    this.tmpJ.y = course2.vertices[base + 3 + 1] - course2.vertices[base + 7];
    this.tmpJ.z = course2.vertices[base + 3 + 2] - course2.vertices[base + 8];
    dot = this.tmpJ.x * tmpH.x + this.tmpJ.z * tmpH.z;
    int len = Util3D.sqrt(this.tmpJ.x * tmpJ.x + this.tmpJ.z * tmpJ.z);
    dot = dot / len;
    this.position.y = course2.vertices[base + 7] + this.tmpJ.y * dot / len;
    if (this.contact) {
      int surfaceY = course2.getSurfaceHeight(this.position.x, this.position.z, this.segment);
      this.position.y = Math.max(this.position.y, surfaceY);
    }
  }

  /**
   * The z column is the unit heading, x is the reversed heading crossed with up, y is that side
   * crossed with the reversed heading, and position is the translation. heading is normalised in
   * place, and the one transform object is overwritten on each call.
   */
  public final AffineTrans getTransform() {
    tmpH.set(-heading.x, -heading.y, -heading.z);
    Vector3D side = Vector3D.outerProduct(tmpH, up);
    Vector3D normal = Vector3D.outerProduct(side, tmpH);
    side.unit();
    normal.unit();
    heading.unit();
    tmpH.unit();
    this.transform.m00 = side.x;
    this.transform.m10 = side.y;
    this.transform.m20 = side.z;
    this.transform.m01 = normal.x;
    this.transform.m11 = normal.y;
    this.transform.m21 = normal.z;
    this.transform.m02 = -tmpH.x;
    this.transform.m12 = -tmpH.y;
    this.transform.m22 = -tmpH.z;
    this.transform.m03 = this.position.x;
    this.transform.m13 = this.position.y;
    this.transform.m23 = this.position.z;
    return this.transform;
  }

  /**
   * delta is the lap-position gap to the player in segments, made positive and capped at 6. Mode 4
   * means no gap; with place below the player's rank, modes 5 and 6 split at a gap of 3; otherwise
   * modes 3, 2 and 1 cover gaps up to 1, up to 3 and beyond, so a gap of 2 gives mode 2.
   */
  final void updateSpeed(boolean smooth) {
    int aggressionLimit, lowSpeed, curSpeed, target, speedAdjust;
    int lapTotal, turnScale;
    Car car = player;
    aggressionLimit = Car.aggressionLimits[8 - car.rank];
    lapTotal = car.lapSegments + car.lapCount * course2.segmentCount;
    this.delta = lapTotal - lapPos; // rival distance
    if (delta < 0) {
      delta = -delta;
    }
    if (delta == 0) {
      mode = 4;
    } else {
      if (delta > 6) {
        delta = 6;
      }
      if (place < car.rank) {
        if (delta <= 3) {
          mode = 5;
        } else {
          mode = 6;
        }
      } else if (delta <= 1) {
        mode = 3;
      } else if (delta <= 3) {
        mode = 2;
      } else {
        mode = 1;
      }
    }
    // With the initial field values the leftSteer, steerStep and leftLimit tests never replace the
    // step, and rightLimit -2 makes its branches subtract 1, so speedAdjust ends at -1, 0 or 1.
    speedAdjust = 0;
    lowSpeed = car.lowSpeed;
    curSpeed = this.speed;
    if (car.started) {
      if (curSpeed > lowSpeed) {
        speedAdjust--;
        if (-1 < leftSteer) {
          speedAdjust = leftSteer;
        }
      }
    } else if (mode <= 3) {
      if (car.aggression > aggressionLimit) {
        speedAdjust++;
        if (1 > steerStep) {
          speedAdjust = steerStep;
        }
      } else if (0 > rightLimit) {
        speedAdjust--;
      } else {
        speedAdjust++;
      }
    } else if (mode == 4) {
      if (0 > rightLimit) {
        speedAdjust--;
      } else {
        speedAdjust++;
      }
    } else if (mode == 5) {
      if (car.aggression > aggressionLimit) {
        if (0 > rightLimit) {
          speedAdjust--;
        } else {
          speedAdjust++;
        }
      } else if (curSpeed > lowSpeed) {
        speedAdjust--;
        if (-1 < leftLimit) {
          speedAdjust = leftLimit;
        }
      }
    } else if (mode == 6) {
      if (curSpeed > lowSpeed) {
        speedAdjust--;
        if (-1 < leftLimit) {
          speedAdjust = leftLimit;
        }
      }
    }
    // A heading delta of 200 scales the target by 824/1024, about 80%; deltas up to 100 keep the
    // full 1024.
    if ((turnScale = Math.abs(course2.headingDelta(this.segment))) > 100) {
      turnScale = 1024 - turnScale;
    } else {
      turnScale = 1024;
    }
    target = (Math.max(car.speed, car.convertSpeed(this.cruiseSpeed))
        + speedBias + speedAdjust) * turnScale >> 10;
    if (this.locked) {
      target = 0;
    }
    // Smooth mode blends in 6/256 of the target when speeding up and 56/256 when slowing: 100
    // toward 200 gives (25000 + 1200) >> 8 = 102, and 200 toward 100 gives (40000 + 5600) >> 8 =
    // 178. Otherwise speeding up is one unit per call.
    if (smooth) {
      if (this.speed < target) {
        this.speed = (this.speed * 250 + target * 6) >> 8;
      } else if (this.speed > target) {
        this.speed = (this.speed * 200 + target * 56) >> 8;
      }
    } else {
      if (this.speed < target) {
        this.speed++;
      } else if (this.speed > target) {
        this.speed = (this.speed * 200 + target * 56) >> 8;
      }
    }
  }

  /**
   * Sets the race-wide state shared by every controller. dirSign is -1 for a reversed player.
   */
  public static final void init(Road road, Car car, int laps, boolean reverse) {
    course2 = road;
    player = car;
    segmentCount = road.segmentCount;
    maxLaps = laps;
    dirSign = reverse ? -1 : 1;
    tmpE = new Vector3D();
    tmpF = new Vector3D();
    tmpG = new Vector3D();
    tmpH = new Vector3D();
    tmpI = new Vector3D();
    tmpJ = new Vector3D();
    up = new Vector3D(0, 1, 0);
  }

  public CarController() {
    this.locked = false;
    this.active = false;
    place = 0;
    tmpStart = new Vector3D();
    tmpEnd = new Vector3D();
    // cruiseSpeed starts at baseSpeed, 120.
    cruiseSpeed = baseSpeed;
    position = new Vector3D(0, 0, 0);
    heading = new Vector3D(0, 0, 1);
    drift = new Vector3D(0, 0, 0);
    transform = new AffineTrans();
    targetPos = new Vector3D(0, 0, 0);
    direction = new Vector3D(0, 0, 0);
  }

  public static Car player;
  public static Road course2;
  public static int segmentCount;
  public static int maxLaps;
  public static int dirSign;
  public static int[] lanePercent = { 45, 90, 90, 45 };
  public static Vector3D tmpE, tmpF, tmpG, tmpH, tmpI, tmpJ, up;
  private int[] turnTable = { 1, 1, 0, 2, 2, 0, 3, 3 };
  public int segment;
  public int lane;
  public int speed;
  public int flags;
  public int timer;
  int cruiseSpeed;
  public boolean locked;
  public boolean contact;
  public int sign;
  public boolean active;
  public int place;
  public int lapPos;
  public int lapCount;
  public int finishTime;
  Vector3D tmpStart;
  Vector3D tmpEnd;
  static int leftLimit = -12;
  static int rightLimit = -2;
  static int steerStep = 3;
  static int leftSteer = -40;
  static int speedBias = 0;
  static int baseSpeed = 120;
  static int startSpeed = 60;
  static int speedStep = 10;
  static int baseSpeedPercent = 45;
  static int startSpeedPercent = 18;
  static int speedStepPercent = 2;
  public int mode;
  public int delta;
  public int startX;
  public int startY;
  public int startZ;
  public Vector3D position;
  public Vector3D heading;
  public Vector3D drift;
  public AffineTrans transform;
  public Vector3D targetPos;
  public Vector3D direction;
  public boolean ready;
  public CarModel model;
}
