/*
 * Simulates one player car each frame, working in fixed point where 4096 stands for 1.0 and a full
 * turn is 2048 angle units. initCar must run first: it binds the track's flat vertex array (72
 * ints per segment), loads the car's binary config into a gear table and tuning fields, and
 * allocates the shadow corners and particle arrays. Each update turns the control values into
 * steering, engine load, gear and speed, moves the car along its forward vector, resolves contacts
 * with other cars and the segment's edge rows, advances the segment and lap counters, sets height
 * or a bounce, and ends by calling updateTransforms. The draw methods read the pose and particle
 * state left by the last update. Several fields are static, so every Car instance shares them.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Segment, gear and load state is per instance, but steerValue, steerBody, steerStep, steerRate,
 * slideTime, lateralForce, brakeTime, carAngle, surfaceFlags and groundHeight are static and
 * shared by all instances.
 */
final class Car {
	/**
	 * Only the scratch vectors used by the height queries and by contact resolution are created
	 * here; all physics and track state is set later by initCar and loadConfig.
	 */
	public Car() {
		started = false;
		upVector = new Vector3D(0, 0, 0);
		offsetVector = new Vector3D(0, 0, 0);
		contactOffset = new Vector3D(0, 0, 0);
		eventCount = 0;
	}

	/**
	 * Treats the segments as a closed ring; with 40 segments, segment 0 gets prevSegment 39 and
	 * nextSegment 1. Call it again after any change to segment.
	 */
	private void updateNeighborIndices() {
		prevSegment = segment - 1;
		if (prevSegment < 0) {
			prevSegment = track.segmentCount - 1;
		}
		nextSegment = segment + 1;
		if (nextSegment >= track.segmentCount) {
			nextSegment = 0;
		}
	}

	/**
	 * Must be called before update, updateTransforms or drawShadow, because it sets track,
	 * trackData, corners and the particle arrays they read. The start angle builds the rotation as
	 * X, then Y, then Z, the same order update uses every frame.
	 */
	public final void initCar(Road r, String car, Vector3D startPos, Vector3D startAngle) {
		track = r;
		trackData = track.vertices;
		segment = 0;
		cameraSegment = segment;
		updateNeighborIndices();
		// Index 0 is the load drained each frame while against a wall, index 1 the load drained on
		// a kerb; both pass through GameScreen.scaleValue when used.
		surfaceDrags[0] = 12;
		surfaceDrags[1] = 6;
		lapCount = this.lapSegments = 0;
		velocity.z = velocity.y = velocity.x = 0;
		loadConfig(car);
		carAngle.set(startAngle);
		// Seeding prevAngle and prevAngleSum with the start heading makes the accumulated turn
		// begin at zero.
		prevAngleSum = carAngle.y;
		prevAngle = carAngle.y;
		position.set(startPos);
		cameraPos.set(position);
		rotation.setRotationX(carAngle.x);
		rotation.rotateY(carAngle.y);
		rotation.rotateZ(carAngle.z);
		// forward is the car's local -X axis turned into world space; since the input has length
		// unitScale, forward stays about 4096 long and later code divides by 4096 or 16384 to use
		// it.
		rotation.rotateVector(new Vector3D(-unitScale, 0, 0), forward);
		corners = new Vector3D[4];
		for (int j = 0; j < 4; j++) {
			corners[j] = new Vector3D();
		}
		initEffects();
	}

	/**
	 * Reads /Cars/<car>.cfg in a fixed order: a gear count, that many rows of five unsigned
	 * shorts, three sizes, two coefficient bytes, four steering values, two lateral values, a list
	 * of length-prefixed strings, a list of string and byte pairs, four wheel values, nine part
	 * values, two slip values and two delay bytes. Any exception prints a message and returns,
	 * leaving every field not yet assigned as it was. The stream is closed in finally whatever
	 * happens.
	 */
	public final void loadConfig(String car) {
		int carIndex = CarRoster.indexOf(car);
		String config = new StringBuffer().append("/Cars/").append(car).append(".cfg").toString();
		// getResourceAsStream returns null for a missing file; the first read then throws and the
		// catch below handles it.
		InputStream is = getClass().getResourceAsStream(config);
		DataInputStream in = new DataInputStream(is);
		try {
			// The read buffer holds 10 gears, but gearTable has only 8 rows, so a config with more
			// than 8 gears throws during the copy further down.
			int carDrive1[][] = new int[10][5];
			byte gearCount = in.readByte();
			for (int i = 0; i < gearCount; i++) {
				for (int k = 0; k < 5; k++) {
					carDrive1[i][k] = Road.readUShort(in);
				}
			}
			int carSize[] = new int[3];
			for (int i = 0; i < 3; i++) {
				carSize[i] = Road.readUShort(in);
				// Sizes are cut to 80 percent, so 100 becomes 80.
				carSize[i] = carSize[i] * 80 / 100;
			}
			short carCoeff[] = new short[2];
			for (int i = 0; i < 2; i++) {
				carCoeff[i] = (short) in.readUnsignedByte();
			}
			int carDrive2[] = new int[4];
			for (int i = 0; i < 4; i++) {
				carDrive2[i] = Road.readUShort(in);
			}
			int carDrive3[] = new int[2];
			for (int i = 0; i < 2; i++) {
				carDrive3[i] = Road.readUShort(in);
			}
			byte size1 = in.readByte();
			// Each string's length byte must be 0..64 to fit this buffer; a larger value makes
			// readFully throw.
			byte buffer[] = new byte[64];
			String s[] = new String[size1];
			for (int i = 0; i < size1; i++) {
				byte position = in.readByte();
				in.readFully(buffer, 0, position);
				s[i] = new String(buffer, 0, position);
			}

			// Each entry is a length-prefixed name followed by one signed byte, read in that order
			// to keep the stream aligned with the fields after it.
			byte size2 = in.readByte();
			int val[] = new int[size2];
			String ss[] = new String[size2];
			for (int i = 0; i < size2; i++) {
				byte position = in.readByte();
				in.readFully(buffer, 0, position);
				ss[i] = new String(buffer, 0, position);
				val[i] = in.readByte();
			}

			int carWheel[] = new int[4];
			for (int i = 0; i < 4; i++) {
				carWheel[i] = Road.readUShort(in);
			}

			for (int i = 0; i < 9; i++) {
				carParams[i] = (short) Road.readUShort(in);
			}

			int carSlip[] = new int[2];
			for (int i = 0; i < 2; i++) {
				carSlip[i] = Road.readUShort(in);
			}

			byte carDelay[] = new byte[2];
			for (int i = 0; i < 2; i++) {
				carDelay[i] = in.readByte();
			}

			// From here on the config values are turned into runtime tuning; every field below is
			// reset so a second loadConfig restarts the car's dynamics.
			steerValue = 0;
			steerBody = 0;
			steerStep = GameScreen.scaleValue(carDrive2[0]);
			brakeStep = GameScreen.scaleValue(carDrive2[1]);
			maxSteer = carDrive2[2];
			steerGain = carDrive2[3];
			steerRate = 0;
			slideTime = 0;
			lateralForce = 0;
			// lateralStep is the scaled value times 4096 times 0.02; a scaled value of 10 gives 10
			// * 4096 * 200 / 10000 = 819, so lateralForce reaches its 4096 limit in six frames of
			// steady input.
			lateralStep = GameScreen.scaleValue(carDrive3[0]) * unitScale * 200 / 10000;
			lateralDamp = GameScreen.scaleValue(carDrive3[1]) * unitScale * 150 / 10000;
			speed = 0;
			// 40 becomes 40 * 50000 / 36000 = 55 and 70 becomes 97; these thresholds gate sliding,
			// skidding, wall slowdown and jumps throughout update.
			lowSpeed = convertSpeed(40);
			midSpeed = convertSpeed(70);
			brakeTime = 0;
			engineLoad = 0;
			gearRatio = carCoeff[0];
			dragFactor = carCoeff[1];
			pedalState = 0;
			pitchOffset = 0;
			for (int i = 0; i < gearCount; i++) {
				// Columns: 0 is top speed, 1 is the load needed to finish the gear (for example
				// 100 → 160), 2 and 3 are start and end values for engineRevs, 4 is a degree
				// value in 2048-per-turn units used for dragForce.
				gearTable[i][0] = convertSpeed(carDrive1[i][0]);
				gearTable[i][1] = carDrive1[i][1] * 10 * 16 / 100;
				gearTable[i][2] = carDrive1[i][2];
				gearTable[i][3] = carDrive1[i][3];
				gearTable[i][4] = degreesToAngle(carDrive1[i][4]);
			}
			// The top gear's raw top speed sets the CarController speed fields as percentages of
			// it. A gear count of 0 makes this index -1, which throws and is caught.
			int kmh = carDrive1[gearCount - 1][0];
			CarController.baseSpeed = CarController.baseSpeedPercent * kmh / 100;
			CarController.startSpeed = CarController.startSpeedPercent * kmh / 100;
			CarController.speedStep = CarController.speedStepPercent * kmh / 100;
			carHalfWidth = carSize[0];
			carWidth = carSize[1];
			carLength = carSize[2];
			carHalfWidth = 42;
			carWidth = 67;
			carLength = 115;
			// Gear 1 is the lowest usable gear because speed interpolates between row gearIndex -
			// 1 and row gearIndex, so row 0's top speed is the lower bound of gear 1.
			gearIndex = 1;
			topGear = gearCount - 1;
			maxSpeed = gearTable[topGear][0];
			shiftDelay = 0;
			// shiftDelay is only ever set to shiftDelayMax, so a zero delay byte makes shifts
			// finish in the same frame and the shift-progress division in update is never reached.
			shiftDelayMax = carDelay[0];
			bumpTimer = 0;
			gradient = 0;
			segmentProgress = 0;
			surfaceDrag = 0;
			surfaceKind = KIND_NONE;
			// Nitro is counted in units of 256 per charge; 768 gives three charges, and nitroShown
			// starts equal so the display does not ease in.
			nitroShown = initialNitro;
			nitroLevel = initialNitro;
			nitroRefill = 256;
			nitroTimer = 0;
			stateFlags = 0;
			hitCount = 0;
			engineRevs = 1000;
			dragForce = 0;
			collisionKind = COLLISION_NONE;
			spinSpeed = 0;
			bounceSpeed = 0;
			trackOffset = carSlip[0];
			tireSpin[0] = carWheel[0];
			tireSpin[1] = carWheel[1];
			tireOffset[0] = carWheel[2];
			tireOffset[1] = carWheel[3];
			frameTime = 0;
			cameraMode = 0;
			turboTime = 0;
			crashState = 0;
			crashOffset = 0;
			// partsMid and partsMax add per-car offsets from segmentBounds, so carIndex must be
			// 0..4; any other value throws and is caught, leaving those arrays as they were.
			partsMin[0] = 20 + carParams[0] * 80 / 100;
			partsMin[1] = carParams[1] * 80 / 100;
			partsMin[2] = carParams[2] * 80 / 100;
			partsMid[0] = segmentBounds[carIndex][0] + carParams[3] * 80 / 100;
			partsMid[1] = segmentBounds[carIndex][1] + carParams[4] * 80 / 100;
			partsMid[2] = segmentBounds[carIndex][2] + carParams[5] * 80 / 100;
			partsMax[0] = segmentBounds[carIndex][3] + carParams[6] * 80 / 100;
			partsMax[1] = segmentBounds[carIndex][4] + carParams[7] * 80 / 100;
			partsMax[2] = segmentBounds[carIndex][5] + carParams[8] * 80 / 100;
			return;
		} catch (Exception exception1) {
			System.out.println("!!!exception!!! i01");
		} finally {
			try {
				in.close();
			} catch (Exception exception2) {
			}
		}
	}

	/**
	 * Converts degrees to 2048-per-turn units; 90 gives (90 << 11) / 360 = 512.
	 */
	private int degreesToAngle(int degrees) {
		return (degrees << 11) / 360;
	}

	/**
	 * Scales by 50000/36000, about 1.39, so 100 becomes 138; all speed thresholds and gear top
	 * speeds use this scale.
	 */
	public final int convertSpeed(int kmh) {
		return kmh * 50000 / 36000;
	}

	/**
	 * The order of steps matters: inputs are remapped first, then steering and sliding, lateral
	 * force, engine load and gear shifts, speed and revs from the gear table, turn rate, heading
	 * and velocity, contacts with other cars, the move itself, the edge and wall rows, segment
	 * progress, height or bounce, and finally facing, angle wrap and the render transforms. Later
	 * steps read flags and values set by earlier ones in the same frame.
	 */
	public final void update(int controlAccel, int controlBrake, boolean controlBoost, int controlSteer, boolean controlCrash, CarController brController[], CarController gameObjects[], int objectCount) {
		// A nonzero controlSteer replaces controlAccel for the rest of the frame; FLAG_BOOST
		// records this for the brake lights and the load loss applied further down.
		if (controlSteer != 0) {
			controlAccel = controlSteer;
			stateFlags |= FLAG_BOOST;
		} else {
			stateFlags &= ~FLAG_BOOST;
		}
		updateSteer(controlAccel);
		// controlBoost also forces controlBrake to 1, so the positive-controlBrake acceleration
		// path runs while the nitro check below can start a charge.
		if (controlBoost) {
			controlBrake = 1;
			pedalState = 1;
		}
		// Index 5 of aggressionSteps is -24, so aggression falls by 24 each frame: a full 2048 empties in
		// about 86 frames.
		addAggression(5);
		frameTime++;
		// A crash lasts crashDuration frames: input is forced to braking and crashOffset grows by
		// crashStep each frame, so 13 frames reach 1664. When the count hits zero the car is put
		// back on the first point of its segment's row at offset 12, stopped, in gear 1.
		if ((stateFlags & FLAG_CRASHING) != 0) {
			controlBrake = -1;
			hitCount = 0;
			crashOffset += crashStep;
			crashState--;
			if (crashState == 0) {
				eventCount++;
				stateFlags &= ~FLAG_CRASHING;
				// Each segment spans 72 ints in rows of 12; inside a row, offsets 3..5 and 6..8
				// hold the x, y and z of two points. The row at offset 12 is the one used for
				// resets, progress, gradient and default height.
				int resetIndex = segment * 72 + 12;
				position.x = trackData[resetIndex + 3];
				position.y = trackData[resetIndex + 4];
				position.z = trackData[resetIndex + 5];
				speed = 0;
				gearIndex = 1;
				engineLoad = 0;
			}
		}
		// Clearing FLAG_COLLIDING here means the flag only reflects contacts found later in this
		// same frame.
		if ((stateFlags & FLAG_COLLIDING) != 0) {
			stateFlags &= ~FLAG_COLLIDING;
		}
		// hornTimer limits sound 2 to once every 20 frames; each contact that plays it sets the
		// timer back to 20.
		if (hornTimer > 0) {
			hornTimer--;
		}
		// spinSpeed decays one step per frame toward zero, so SPIN_RATE 8 lasts eight frames;
		// updateTransforms turns it into body roll at 4 units per step.
		if (spinSpeed > 0) {
			spinSpeed--;
		} else if (spinSpeed < 0) {
			spinSpeed++;
		}
		// While turboTime runs, the car is held in gear 1 and loses 8 scaled units of load per
		// frame as long as it has more than that.
		if (turboTime != 0) {
			turboTime--;
			if (engineLoad > GameScreen.scaleValue(8)) {
				engineLoad -= GameScreen.scaleValue(8);
			}
			gearIndex = 1;
		}
		if (controlBrake < 0) {
			stateFlags |= FLAG_BRAKE;
			// brakeSoundArmed is re-armed whenever the brake is released, so sound 5 plays once per
			// brake press while moving.
			if (brakeSoundArmed && speed != 0 && (stateFlags & FLAG_CRASHING) == 0) {
				brakeSoundArmed = false;
				GameScreen.playSound(5, 1);
			}
		} else {
			brakeSoundArmed = true;
			stateFlags &= ~FLAG_BRAKE;
		}
		// At a standstill the brake input is dropped, so no brake load drain applies; FLAG_BRAKE
		// has already been set above and still lights the brake lights.
		if (speed == 0 && controlBrake < 0) {
			controlBrake = 0;
		}
		// The slide state is entered only while steerValue is nonzero and the brake is held,
		// resetting slideTime. It ends once steerValue is zero and steerRate has fallen below 16
		// steps, or at any speed under lowSpeed.
		if (steerValue != 0) {
			if ((stateFlags & FLAG_BRAKE) != 0) {
				stateFlags |= FLAG_STEERING;
				slideTime = 0;
			}
		} else if (Math.abs(steerRate) < steerStep * 16) {
			stateFlags &= ~FLAG_STEERING;
		}
		if (speed < lowSpeed) {
			stateFlags &= ~FLAG_STEERING;
		}
		// While sliding, left or right input moves steerRate and the heading by one steerStep, or
		// two when pushing against the current slide, with steerRate limited to twice maxSteer.
		// Accelerating without a direction unwinds steerRate at two brakeSteps, and each unwind
		// step turns the heading the opposite way to the change in steerRate.
		if ((stateFlags & FLAG_STEERING) != 0) {
			if (controlAccel > 0) {
				if (steerRate < 0) {
					steerRate += steerStep * 2;
					carAngle.y += steerStep * 2;
				} else {
					steerRate += steerStep;
					carAngle.y += steerStep;
				}
				if (steerRate > maxSteer * 2) {
					steerRate = maxSteer * 2;
				}
			} else if (controlAccel < 0) {
				if (steerRate > 0) {
					steerRate -= steerStep * 2;
					carAngle.y -= steerStep * 2;
				} else {
					steerRate -= steerStep;
					carAngle.y -= steerStep;
				}
				if (steerRate < -maxSteer * 2) {
					steerRate = -maxSteer * 2;
				}
			} else if (controlBrake > 0) {
				if (steerRate < 0) {
					steerRate += brakeStep * 2;
					carAngle.y -= brakeStep * 2;
					if (steerRate > 0) {
						steerRate = 0;
					}
				} else if (steerRate > 0) {
					steerRate -= brakeStep * 2;
					carAngle.y += brakeStep * 2;
					if (steerRate < 0) {
						steerRate = 0;
					}
				}
			} else if (steerRate > 0) {
				steerRate += steerStep;
				carAngle.y += steerStep * 2;
				if (steerRate >= maxSteer * 2) {
					steerRate = maxSteer * 2;
					slideTime += steerStep;
					if (slideTime > steerStep * 10) {
						engineLoad -= GameScreen.scaleValue(gearRatio);
						slideTime = steerStep * 10;
					}
					carAngle.y += slideTime;
				}
			} else if (steerRate < 0) {
				steerRate -= steerStep;
				carAngle.y -= steerStep * 2;
				if (steerRate <= -maxSteer * 2) {
					steerRate = -maxSteer * 2;
					slideTime += steerStep;
					if (slideTime > steerStep * 10) {
						engineLoad -= GameScreen.scaleValue(gearRatio);
						slideTime = steerStep * 10;
					}
					carAngle.y -= slideTime;
				}
			}
		} else if (controlBrake > 0 || speed < lowSpeed * 2) {
			if (steerRate < 0) {
				steerRate += brakeStep * 2;
				carAngle.y -= brakeStep * 2;
				if (steerRate > 0) {
					steerRate = 0;
				}
			} else if (steerRate > 0) {
				steerRate -= brakeStep * 2;
				carAngle.y += brakeStep * 2;
				if (steerRate < 0) {
					steerRate = 0;
				}
			}
		}
		// controlCrash turns into forward drive with FLAG_REVERSE set, so the gear speed is
		// negated below. A negative speed from the last frame keeps reverse on and turns
		// acceleration into braking until the car stops.
		if (controlCrash) {
			controlCrash = false;
			controlBrake = 1;
			stateFlags |= FLAG_REVERSE;
		} else if (speed < 0) {
			stateFlags |= FLAG_REVERSE;
			if (controlBrake > 0) {
				controlBrake = -1;
			}
		} else {
			stateFlags &= ~FLAG_REVERSE;
		}
		// During a bounce all inputs are dropped, so the car coasts in the air.
		if ((stateFlags & FLAG_BOUNCE) != 0) {
			controlAccel = 0;
			controlBrake = 0;
			controlSteer = 0;
		}
		// steerFactor is in sixteenths: 64 quadruples the lateral rate while controlSteer is held,
		// 10 gives 0.625 times once steerValue exceeds 32, and 16 is the normal rate.
		int steerFactor;
		if (controlSteer != 0) {
			steerFactor = 64;
		} else if (Math.abs(steerValue) > 32) {
			steerFactor = 10;
		} else {
			steerFactor = 16;
		}
		// lateralForce builds toward plus or minus unitScale; below lowSpeed it stops one short of
		// the limit, which keeps it out of the full-turn case of easeCurve at low speed.
		if (controlAccel > 0) {
			lateralForce += lateralStep * steerFactor / 16;
			if (lateralForce > unitScale) {
				lateralForce = unitScale;
			}
			if (speed < lowSpeed && lateralForce == unitScale) {
				lateralForce = unitScale - 1;
			}
		} else if (controlAccel < 0) {
			lateralForce -= lateralStep * steerFactor / 16;
			if (lateralForce < -unitScale) {
				lateralForce = -unitScale;
			}
			if (speed < lowSpeed && lateralForce == -unitScale) {
				lateralForce = -unitScale + 1;
			}
		} else {
			// With no direction, lateralForce moves toward zero by one damp step and snaps to zero
			// once it is within a step, so it never overshoots the sign.
			int damp = lateralDamp * steerFactor / 16;
			if (lateralForce > 0) {
				lateralForce -= damp;
			}
			if (lateralForce < 0) {
				lateralForce += damp;
			}
			if (Math.abs(lateralForce) < damp) {
				lateralForce = 0;
			}
		}
		// Braking ramps brakeTime 2, 4, 6, 8 over four frames, and the drain is gearRatio *
		// brakeTime / 8. With gearRatio 40 that is 40 load per frame at full ramp, or 20 while
		// steerValue is nonzero.
		if (controlBrake < 0) {
			if (brakeTime < 8) {
				brakeTime += 2;
			}
			if (steerValue != 0) {
				engineLoad -= gearRatio * brakeTime / 16;
			} else {
				engineLoad -= gearRatio * brakeTime / 8;
			}
			pedalState = -1;
		} else {
			brakeTime = 0;
		}
		// controlSteer also costs half of gearRatio each frame and counts as braking for
		// pedalState.
		if (controlSteer != 0) {
			engineLoad -= gearRatio / 2;
			pedalState = -1;
		}
		// During a shift no coasting or brake loss applies. With the brake or crash input, a
		// negative gradient (the height change across the segment) adds load.
		if (shiftDelay == 0) {
			if (controlBrake != 0 || controlCrash) {
				if (gradient < 0) {
					engineLoad -= GameScreen.scaleValue(gradient) / 64;
				}
			} else {
				if (engineLoad >= 0) {
					engineLoad--;
				}
				pedalState = 0;
			}
		} else {
			shiftDelay--;
		}
		// surfaceKind still holds the previous frame's edge result here, so wall and kerb drag lag
		// one frame behind contact and apply only above lowSpeed and outside a shift.
		surfaceDrag = 0;
		if (shiftDelay == 0) {
			if (surfaceKind != KIND_NONE) {
				if (surfaceKind == KIND_WALL) {
					if (speed > lowSpeed) {
						surfaceDrag = GameScreen.scaleValue(surfaceDrags[0]);
						engineLoad -= surfaceDrag;
					}
				} else if (surfaceKind == KIND_KERB && speed > lowSpeed) {
					surfaceDrag = GameScreen.scaleValue(surfaceDrags[1]);
					engineLoad -= surfaceDrag;
				}
			}
			// Skidding above lowSpeed + 10 costs dragFactor of load each frame, or half that when
			// there is no slide rate.
			if (steerValue != 0 && speed > lowSpeed + 10) {
				if (steerRate != 0) {
					engineLoad -= GameScreen.scaleValue(dragFactor);
				} else {
					engineLoad -= GameScreen.scaleValue(dragFactor) / 2;
				}
			}
		}
		// A nitro charge starts only with at least one whole charge (256) left and none running,
		// and lasts nitroTicks frames. Braking or controlSteer ends it at once, and a full charge
		// is still spent when it ends, however short it was.
		if (controlBoost && nitroLevel / 256 != 0 && nitroTimer == 0) {
			nitroTimer = nitroTicks;
			GameScreen.playSound(6, 1);
		}
		if (nitroTimer > 0) {
			nitroTimer--;
			if (controlBrake < 0 || controlSteer != 0) {
				nitroTimer = 0;
			}
			if (nitroTimer == 0) {
				nitroLevel -= 256;
				stateFlags &= ~FLAG_NITRO;
			} else {
				stateFlags |= FLAG_NITRO;
			}
		} else {
			stateFlags &= ~FLAG_NITRO;
		}
		// nitroShown trails nitroLevel for display. When the whole-charge count differs, it first
		// takes the new count and keeps its own fraction, then eases 1/8 of the gap each frame.
		// For example, 600 toward 300 gives 88 + 256 = 344, then 338.
		if (nitroLevel != nitroShown) {
			if (nitroLevel / 256 != nitroShown / 256) {
				nitroShown = nitroShown % 256 + nitroLevel / 256 * 256;
			}
			nitroShown = (nitroShown * 7 + nitroLevel) / 8;
		}
		// Acceleration adds 16 scaled units of load, times boostMultiplier under nitro. Passing
		// the gear's threshold shifts up with load reset to 0 and starts the shift delay; in top
		// gear or in reverse the load is capped at the threshold.
		if (shiftDelay == 0 && controlBrake > 0) {
			if ((stateFlags & FLAG_NITRO) != 0) {
				engineLoad += boostMultiplier * GameScreen.scaleValue(16);
			} else {
				engineLoad += GameScreen.scaleValue(16);
			}
			pedalState = 1;
			if (gearIndex < topGear && (stateFlags & FLAG_REVERSE) == 0) {
				if (engineLoad > gearTable[gearIndex][1]) {
					engineLoad = 0;
					gearIndex++;
					pedalState = 0;
					shiftDelay = shiftDelayMax;
				}
			} else if (engineLoad >= gearTable[gearIndex][1]) {
				engineLoad = gearTable[gearIndex][1];
			}
		}
		// FLAG_ACCELERATING mirrors the final pedalState after braking, coasting and shifting have
		// all been applied.
		if (pedalState == 1) {
			stateFlags |= FLAG_ACCELERATING;
		} else {
			stateFlags &= ~FLAG_ACCELERATING;
		}
		// Negative load shifts down with the lower gear at its full threshold, so speed continues
		// from that gear's top speed; in gear 1 load is clamped at 0.
		if (engineLoad < 0) {
			if (gearIndex > 1) {
				gearIndex--;
				shiftDelay = 0;
				engineLoad = gearTable[gearIndex][1];
			} else {
				engineLoad = 0;
			}
		}
		// Load over threshold becomes a 0..4096 fraction, eased, then used to interpolate between
		// the two gears' top speeds. With threshold 160, load 80 gives 2048, eased to 2560, and
		// with tops 0 and 138 the speed is 2560 * 138 / 4096 = 86.
		int gearProgress = easeInput(engineLoad * 4096 / gearTable[gearIndex][1]);
		speed = gearTable[gearIndex - 1][0] + gearProgress * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / 4096;
		if ((stateFlags & FLAG_NITRO) != 0) {
			// 4505/4096 is about 1.1, so 138 becomes 151 under nitro.
			speed = 4505 * speed / 4096;
		}
		if ((stateFlags & FLAG_REVERSE) != 0) {
			speed = -speed;
			// A reverse speed that rounds to zero with load left is kept at -1, so the speed < 0
			// test keeps reverse on next frame.
			if (speed == 0 && engineLoad != 0) {
				speed = -1;
			}
		}
		// Outside a shift, revs interpolate from column 2 to column 3 of the current gear with the
		// same eased progress as speed.
		if (shiftDelay == 0) {
			engineRevs = gearTable[gearIndex][2] + gearProgress * (gearTable[gearIndex][3] - gearTable[gearIndex][2]) / 4096;
		} else {
			// shiftDelay only becomes nonzero by being set to shiftDelayMax, so this divisor is
			// nonzero here. engineRevs moves from the previous gear's end value (column 3) to
			// this gear's start value (column 2) over the shift.
			int shiftProgress = (shiftDelayMax - shiftDelay) * 4096 / shiftDelayMax;
			engineRevs = gearTable[gearIndex - 1][3] + shiftProgress * (gearTable[gearIndex][2] - gearTable[gearIndex - 1][3]) / 4096;
		}
		// dragForce scales how fast lateral input turns the heading. In reverse it is row 0's
		// value times -speed / (3 * lowSpeed); above gear 1 it is interpolated by load between the
		// two gears' column 4. In gear 1 it ramps from 0 at standstill up to row 0's value at
		// lowSpeed, then toward gear 1's value at gear 1's top speed, which must differ from
		// lowSpeed. Nitro halves the result.
		if ((stateFlags & FLAG_REVERSE) != 0) {
			dragForce = gearTable[0][4] * -speed / (lowSpeed * 3);
		} else if (gearIndex > 1) {
			dragForce = gearTable[gearIndex - 1][4] + engineLoad * (gearTable[gearIndex][4] - gearTable[gearIndex - 1][4]) / gearTable[gearIndex][1];
		} else if (speed < lowSpeed) {
			if (speed < 1) {
				dragForce = 0;
			} else {
				dragForce = gearTable[0][4] * speed / lowSpeed;
			}
		} else {
			dragForce = gearTable[0][4] + (speed - lowSpeed) * (gearTable[gearIndex][4] - gearTable[0][4]) / (gearTable[gearIndex][0] - lowSpeed);
		}
		if ((stateFlags & FLAG_NITRO) != 0) {
			dragForce >>= 1;
		}
		if (pedalState != 1) {
			stateFlags &= ~FLAG_PITCH_LIMIT;
		}
		// The pitch limit shrinks as gears rise: gear 1 allows 4 + 6 * 6 = 40, gear 6 allows 10.
		// Braking tilts the body negative and accelerating positive; hitting the positive limit
		// sets FLAG_PITCH_LIMIT, which holds the pitch until the pedal is released.
		int pitchLimit = 4 + (7 - gearIndex) * 6;
		if (speed != 0 && (stateFlags & FLAG_PITCH_LIMIT) == 0) {
			if (pedalState < 0) {
				pitchOffset -= GameScreen.scaleValue(6);
				if (pitchOffset < -pitchLimit) {
					pitchOffset = -pitchLimit;
				}
			} else if (pedalState > 0) {
				if (pitchOffset < 0) {
					pitchOffset += GameScreen.scaleValue(6);
				} else {
					pitchOffset += GameScreen.scaleValue(6);
				}
				if (pitchOffset > pitchLimit) {
					pitchOffset = pitchLimit;
					stateFlags |= FLAG_PITCH_LIMIT;
				}
			}
		} else if (pitchOffset < 0) {
			if (pitchOffset <= -4) {
				pitchOffset += 4;
			} else {
				pitchOffset = 0;
			}
		} else if (pitchOffset > 0) {
			if (pitchOffset >= 2) {
				pitchOffset -= 2;
			} else {
				pitchOffset = 0;
			}
		}
		// The skid threshold is 3328 at top speed and rises linearly toward 4096 at standstill; at
		// half top speed it is 3328 + 384 = 3712.
		int skidLimit = 3328 + 768 * (gearTable[topGear][0] - speed) / gearTable[topGear][0];
		// Above lowSpeed, steering input while skidding, or lateral force past the threshold,
		// pushes steerValue one step toward the side of lateralForce, limited to maxSteer.
		// Otherwise steerValue returns by brakeStep per frame and the heading turns half a step
		// the same way.
		if (((steerValue != 0 && controlAccel != 0) || Math.abs(lateralForce) >= skidLimit) && speed > lowSpeed) {
			if (lateralForce > 0) {
				steerValue += steerStep;
				if (steerValue > maxSteer) {
					steerValue = maxSteer;
				}
			} else {
				steerValue -= steerStep;
				if (steerValue < -maxSteer) {
					steerValue = -maxSteer;
				}
			}
		} else if (steerValue >= brakeStep) {
			steerValue -= brakeStep;
			carAngle.y += brakeStep / 2;
		} else if (steerValue <= -brakeStep) {
			steerValue += brakeStep;
			carAngle.y -= brakeStep / 2;
		} else {
			steerValue = 0;
		}
		// steerBody is steerValue squared relative to maxSteer with its sign kept; with maxSteer
		// 64 and steerValue 32, 2048 squares to 1024, giving 16.
		if (steerValue > 0) {
			steerBody = squareFixed(steerValue * 4096 / maxSteer) * maxSteer / 4096;
		} else {
			steerBody = -(squareFixed(-steerValue * 4096 / maxSteer) * maxSteer) / 4096;
		}
		// The turn rate grows with the skid body angle: steerBody 16 multiplies dragForce by 1 +
		// 16 * 16 / 4096, about 1.06.
		dragForce = dragForce * (unitScale + Math.abs(steerBody) * 16) / unitScale;
		// Four frames of braking (brakeTime 8) with no skid set steerValue to 1 and give the full
		// maxSteer turn-rate boost, so braking sharpens turns.
		if (steerValue == 0 && brakeTime >= 8) {
			steerValue = 1;
			dragForce = dragForce * (unitScale + maxSteer * 16) / unitScale;
		}
		// FLAG_FAST uses the same threshold as the skid test; updateSmoke reads it.
		if (Math.abs(lateralForce) >= skidLimit) {
			stateFlags |= FLAG_FAST;
		} else {
			stateFlags &= ~FLAG_FAST;
		}
		// Lateral force goes through the S-shaped easeCurve, then the heading moves by dragForce *
		// turn * 1.1 / 4096 per frame; reverse flips the direction so steering matches the
		// direction of travel.
		int turn;
		if (lateralForce < 0) {
			turn = -easeCurve(-lateralForce);
		} else {
			turn = easeCurve(lateralForce);
		}
		if ((stateFlags & FLAG_REVERSE) != 0) {
			carAngle.y -= dragForce * turn * 110 / (100 * unitScale);
		} else {
			carAngle.y += dragForce * turn * 110 / (100 * unitScale);
		}
		// velocity is forward scaled by speed / 4096, so its length is about speed; collisions
		// below may still rewrite it before the move.
		rotation.setRotationX(carAngle.x);
		rotation.rotateY(carAngle.y);
		rotation.rotateZ(carAngle.z);
		rotation.rotateVector(new Vector3D(-unitScale, 0, 0), forward);
		velocity.set(forward);
		velocity.x *= speed;
		velocity.y *= speed;
		velocity.z *= speed;
		velocity.x /= unitScale;
		velocity.y /= unitScale;
		velocity.z /= unitScale;
		// While sliding, velocity gains a sideways part, (-z, y, x) of itself, scaled by steerRate
		// * steerGain / 131072.
		if (steerRate != 0 || (stateFlags & FLAG_STEERING) != 0) {
			Vector3D centrifuge = new Vector3D();
			centrifuge.y = velocity.y;
			centrifuge.x = -velocity.z;
			centrifuge.z = velocity.x;
			int x = 65536;
			velocity.x += centrifuge.x * (steerRate * steerGain) / (x * 2);
			velocity.y += centrifuge.y * (steerRate * steerGain) / (x * 2);
			velocity.z += centrifuge.z * (steerRate * steerGain) / (x * 2);
		}
		// Contacts with other cars run before position advances, so they act on this frame's
		// velocity and position.
		if (gameObjects != null) {
			checkObjects(gameObjects, objectCount);
		}
		if (brController != null) {
			collideObjects(brController);
		}
		oldPosition.set(position);
		position.x += velocity.x;
		position.y += velocity.y;
		position.z += velocity.z;
		// The low 8 bits of surfaceFlags give a cell kind, used below where kinds 4 and 5 force
		// wall hits; the higher bits are passed to computeSurfaceHeight as a separate index.
		surfaceFlags = track.findCellIndex(position.x, position.z, segment);
		surfaceKind = KIND_NONE;
		collisionKind = COLLISION_NONE;
		collisionForce = 0;
		// Squared half width is the tolerance on the edge tests; the dot products below are in
		// squared-length units, so the force divides by 4096 and caps at 16.
		int edgeLimit = carHalfWidth * carHalfWidth;
		Vector3D vec2 = new Vector3D();
		Vector3D vec4 = new Vector3D();
		Vector3D point = new Vector3D();
		Vector3D vec7 = new Vector3D(0, 0, 0);
		Vector3D vec8 = new Vector3D(0, 0, 0);
		Vector3D vec9 = new Vector3D(0, 0, 0);
		// Row 0's two points define an edge; point is that edge turned 90 degrees in the x-z
		// plane, and its dot with the vector from the second point to the car marks the car as on
		// the kerb once it passes -edgeLimit.
		int base = segment * 72;
		point.x = -(trackData[base + 6 + 2] - trackData[base + 3 + 2]);
		point.z = trackData[base + 6] - trackData[base + 3];
		vec2.x = trackData[base + 6] - position.x;
		vec2.z = trackData[base + 6 + 2] - position.z;
		long dot;
		if ((dot = point.x * vec2.x + point.z * vec2.z) > -edgeLimit) {
			addAggression(2);
			surfaceKind = KIND_KERB;
			collisionKind = COLLISION_AHEAD;
			collisionForce = (int) ((dot + edgeLimit) / 4096L);
			if (collisionForce > 16) {
				collisionForce = 16;
			}
			if (GameScreen.getSoundState(4) == 400) {
			}
		} else {
			GameScreen.getSoundState(4);
		}
		// Row 24 is tested the same way with a tolerance of one sixteenth of the normal's squared
		// length. A hit, or cell kind 5, undoes the move, slides along the wall by half the
		// velocity's part along it, nudges out by 1/512 of the normal, turns the heading 16 units
		// away and flips lateralForce, then sheds speed.
		base = segment * 72 + 24;
		point.x = -(trackData[base + 6 + 2] - trackData[base + 3 + 2]);
		point.z = trackData[base + 6] - trackData[base + 3];
		long wallLimit = (point.x * point.x + point.z * point.z) / 16;
		vec2.x = trackData[base + 6] - position.x;
		vec2.z = trackData[base + 6 + 2] - position.z;
		if (point.x * vec2.x + point.z * vec2.z > -wallLimit || (surfaceFlags & 0xFF) == 5) {
			eventCount++;
			surfaceKind = KIND_WALL;
			collisionKind = COLLISION_AHEAD;
			addAggression(0);
			if (speed > lowSpeed) {
				spinSpeed = SPIN_RATE;
			}
			position.x -= velocity.x;
			position.y -= velocity.y;
			position.z -= velocity.z;
			vec7.x = -point.z;
			vec7.z = point.x;
			vec7.y = 0;
			if (point.z != 0 || point.x != 0) {
				vec8.x = velocity.x;
				vec8.z = velocity.z;
				// After unit() the direction is 4096 long, so dividing by 4096 twice gives the
				// velocity projected onto the wall in world units.
				vec7.unit();
				long along = (vec7.x * vec8.x + vec7.z * vec8.z) / 4096;
				vec8.x = (int) (vec7.x * along / 4096L);
				vec8.z = (int) (vec7.z * along / 4096L);
				position.x += vec8.x / 2;
				position.z += vec8.z / 2;
				position.x += point.x / 512;
				position.z += point.z / 512;
				// The push side depends on facing: lateralForce is set to full -4096, or zeroed
				// when it already leaned 1024 or more the other way, and the heading turns 16
				// units.
				if ((stateFlags & FLAG_FACING_BACK) != 0) {
					if (lateralForce < 1024) {
						lateralForce = -4096;
					} else {
						lateralForce = 0;
					}
					carAngle.y -= 16;
				} else {
					if (lateralForce > -1024) {
						lateralForce = 4096;
					} else {
						lateralForce = 0;
					}
					carAngle.y += 16;
				}
				vec9.x = vec8.x + point.x / 256;
				vec9.z = vec8.z + point.z / 256;
				int wallSpeed;
				// The wall keeps only the speed of the slide vector: each pass drops 16 scaled
				// units of load, shifts down when load goes negative, and recomputes speed by
				// straight interpolation without easing. Running out of gears stops the car in
				// gear 1.
				if ((wallSpeed = Util3D.sqrt(vec9.x * vec9.x + vec9.z * vec9.z)) < speed) {
					while (speed > wallSpeed && gearIndex >= 1) {
						engineLoad -= GameScreen.scaleValue(16);
						if (engineLoad < 0) {
							gearIndex--;
							if (gearIndex < 1) {
								gearIndex = 1;
								shiftDelay = 0;
								speed = 0;
								engineLoad = 0;
								break;
							}
							engineLoad = gearTable[gearIndex][1];
						}
						speed = gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1];
					}
					if (gearIndex < 1) {
						gearIndex = 1;
						shiftDelay = 0;
					}
				}
			}
		}
		// Row 36 is the kerb on the opposite side, so the test and the force use the mirrored
		// sign; collisionKind -1 later selects row 60 for the floor height.
		base = segment * 72 + 36;
		point.x = -(trackData[base + 6 + 2] - trackData[base + 3 + 2]);
		point.z = trackData[base + 6] - trackData[base + 3];
		vec4.x = trackData[base + 6] - position.x;
		vec4.z = trackData[base + 6 + 2] - position.z;
		if ((dot = point.x * vec4.x + point.z * vec4.z) < edgeLimit) {
			addAggression(2);
			surfaceKind = KIND_KERB;
			collisionKind = COLLISION_BEHIND;
			collisionForce = (int) ((edgeLimit - dot) / 4096L);
			if (collisionForce > 16) {
				collisionForce = 16;
			}
			if (GameScreen.getSoundState(4) == 400) {
			}
		} else {
			GameScreen.getSoundState(4);
		}
		// Row 60 is the opposite wall, also forced by cell kind 4; its response mirrors the row 24
		// case with the spin, normal push and heading turn reversed.
		base = segment * 72 + 60;
		point.x = -(trackData[base + 6 + 2] - trackData[base + 3 + 2]);
		point.z = trackData[base + 6] - trackData[base + 3];
		wallLimit = (point.x * point.x + point.z * point.z) / 16;
		vec4.x = trackData[base + 6] - position.x;
		vec4.z = trackData[base + 6 + 2] - position.z;
		if (point.x * vec4.x + point.z * vec4.z < wallLimit || (surfaceFlags & 0xFF) == 4) {
			addAggression(0);
			eventCount++;
			surfaceKind = KIND_WALL;
			collisionKind = COLLISION_BEHIND;
			if (speed > lowSpeed) {
				spinSpeed = -SPIN_RATE;
			}
			position.x -= velocity.x;
			position.y -= velocity.y;
			position.z -= velocity.z;
			vec7.x = -point.z;
			vec7.z = point.x;
			vec7.y = 0;
			if (point.z != 0 || point.x != 0) {
				vec8.x = velocity.x;
				vec8.z = velocity.z;
				vec7.unit();
				long along = (vec7.x * vec8.x + vec7.z * vec8.z) / 4096;
				vec8.x = (int) (vec7.x * along / 4096L);
				vec8.z = (int) (vec7.z * along / 4096L);
				position.x += vec8.x / 2;
				position.z += vec8.z / 2;
				position.x += -point.x / 512;
				position.z += -point.z / 512;
				if ((stateFlags & FLAG_FACING_BACK) != 0) {
					if (lateralForce > -1024) {
						lateralForce = 4096;
					} else {
						lateralForce = 0;
					}
					carAngle.y += 16;
				} else {
					if (lateralForce < 1024) {
						lateralForce = -4096;
					} else {
						lateralForce = 0;
					}
					carAngle.y -= 16;
				}
				vec9.x = vec8.x + point.x / 256;
				vec9.z = vec8.z + point.z / 256;
				int wallSpeed;
				if ((wallSpeed = Util3D.sqrt(vec9.x * vec9.x + vec9.z * vec9.z)) < speed) {
					while (speed > wallSpeed && gearIndex >= 1) {
						engineLoad -= GameScreen.scaleValue(16);
						if (engineLoad < 0) {
							gearIndex--;
							if (gearIndex < 1) {
								gearIndex = 1;
								shiftDelay = 0;
								speed = 0;
								engineLoad = 0;
								break;
							}
							engineLoad = gearTable[gearIndex][1];
						}
						speed = gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1];
					}
				}
			}
		}
		// Cell kinds above 3 are the wall cases, whose position was just pushed back, so the cell
		// is looked up again before the height query.
		if ((surfaceFlags & 0xFF) > 3) {
			surfaceFlags = track.findCellIndex(position.x, position.z, segment);
		}
		groundHeight = track.computeSurfaceHeight(position.x, position.z, surfaceFlags >> 8, surfaceFlags & 0xFF, true);
		Vector3D vec10 = new Vector3D(0, 0, 0);
		// The car's nearest of three row start points (rows 12, 24 and 60) picks rowOffset 15, 27
		// or 63. Reading base + 3 then gives that row's second point and base its first point, so
		// one rule tests whichever row is closest.
		base = segment * 72 + 12;
		vec10.x = position.x - trackData[base + 3];
		vec10.z = position.z - trackData[base + 3 + 2];
		base = segment * 72 + 24;
		vec4.x = position.x - trackData[base + 3];
		vec4.z = position.z - trackData[base + 3 + 2];
		base = segment * 72 + 60;
		vec2.x = position.x - trackData[base + 3];
		vec2.z = position.z - trackData[base + 3 + 2];
		int distEdge1 = vec4.x * vec4.x + vec4.z * vec4.z;
		int distEdge2 = vec2.x * vec2.x + vec2.z * vec2.z;
		int distCenter = vec10.x * vec10.x + vec10.z * vec10.z;
		Vector3D vec11 = new Vector3D(0, 0, 0);
		int rowOffset;
		if (distEdge1 < distEdge2) {
			if (distEdge1 < distCenter) {
				vec11.set(vec4);
				rowOffset = 27;
			} else {
				vec11.set(vec10);
				rowOffset = 15;
			}
		} else if (distEdge2 < distCenter) {
			vec11.set(vec2);
			rowOffset = 63;
		} else {
			vec11.set(vec10);
			rowOffset = 15;
		}
		int oldSegment = segment;
		int newSegment = segment;
		Vector3D vec12 = new Vector3D(0, 0, 0);
		base = segment * 72 + rowOffset;
		vec12.x = trackData[base + 3] - trackData[base];
		vec12.z = trackData[base + 3 + 2] - trackData[base + 2];
		// If the car's offset from the row's first point runs against the row's direction, the
		// segment steps forward; the second test, from the second point with the direction
		// reversed, steps it back. lapSegments counts the net steps, and wrapping to 0 restarts
		// the frameTime lap clock.
		if (vec12.x * vec11.x + vec12.z * vec11.z < 0L) {
			newSegment++;
			lapSegments++;
			if (newSegment == track.segmentCount) {
				newSegment = 0;
				frameTime = 0;
			}
		}
		vec12.x = -vec12.x;
		vec12.z = -vec12.z;
		vec11.x = position.x - trackData[base + 3];
		vec11.z = position.z - trackData[base + 3 + 2];
		if (vec12.x * vec11.x + vec12.z * vec11.z < 0L) {
			newSegment--;
			lapSegments--;
			if (newSegment < 0) {
				newSegment = track.segmentCount - 1;
			}
		}
		// Once lapSegments reaches segmentCount a lap is counted and one lap's worth of segments
		// removed, so backing over the line and crossing again does not count twice.
		if (oldSegment != newSegment) {
			if (lapSegments >= track.segmentCount) {
				lapSegments -= track.segmentCount;
				lapCount++;
			}
			segment = newSegment;
			// vec11 is taken again relative to the new segment, so segmentProgress below measures
			// within the segment the car is now in.
			base = segment * 72 + rowOffset;
			vec11.x = position.x - trackData[base + 3];
			vec11.z = position.z - trackData[base + 3 + 2];
		}
		updateNeighborIndices();
		// segmentProgress projects the car onto the center row as 0..4095; both terms drop by 256
		// to keep the products small. The row's two points must be at least 16 apart in x and z or
		// the divisor becomes zero.
		base = segment * 72 + 12;
		Vector3D vec13 = new Vector3D(0, 0, 0);
		vec13.x = trackData[base + 3] - trackData[base + 6];
		vec13.y = trackData[base + 4] - trackData[base + 7];
		vec13.z = trackData[base + 5] - trackData[base + 8];
		long proj = (vec13.x * vec11.x + vec13.z * vec11.z) / 256;
		long ratio = (vec13.x * vec13.x + vec13.z * vec13.z) / 256;
		if ((ratio = proj * 4096 / ratio) < 0L) {
			ratio = 0L;
		}
		if (ratio > 4095L) {
			ratio = 4095L;
		}
		segmentProgress = (int) ratio;
		int floorHeight;
		// The floor height follows the edge row touched this frame: row 5 for a hit on the row 36
		// side, row 0 for the row 0 side, otherwise the center row via getSurfaceHeight.
		if (collisionKind == COLLISION_BEHIND) {
			floorHeight = getSegmentHeight(segment, 3, 5, 1);
		} else if (collisionKind == COLLISION_AHEAD) {
			floorHeight = getSegmentHeight(segment, 0, 2, 1);
		} else {
			floorHeight = getSurfaceHeight();
		}
		// Offsets +4 and +7 are the y values of the center row's two points. gradient is the
		// height change in the direction the car faces, taken across the old and new segments on
		// the frame the segment changes.
		int fromIndex = segment * 72 + 12 + 4;
		int toIndex = segment * 72 + 12 + 7;
		if ((stateFlags & FLAG_FACING_BACK) == 0) {
			if (segment != oldSegment) {
				fromIndex = segment * 72 + 12 + 4;
				toIndex = oldSegment * 72 + 12 + 4;
			}
		} else if (segment != oldSegment) {
			toIndex = segment * 72 + 12 + 7;
			fromIndex = oldSegment * 72 + 12 + 7;
		} else {
			int swap = fromIndex;
			fromIndex = toIndex;
			toIndex = swap;
		}
		int slope = trackData[fromIndex] - trackData[toIndex];
		gradient = slope;
		// The comparison segment is two back when facing forward and one ahead when facing back,
		// wrapping around the ring; drop is how far the track falls from toIndex to that segment's
		// center height.
		int aheadSegment;
		if ((stateFlags & FLAG_FACING_BACK) == 0) {
			if ((aheadSegment = segment - 2) < 0) {
				aheadSegment += track.segmentCount;
			}
		} else if ((aheadSegment = segment + 1) >= track.segmentCount) {
			aheadSegment -= track.segmentCount;
		}
		int aheadIndex = aheadSegment * 72 + 12 + 4;
		int drop = trackData[toIndex] - trackData[aheadIndex];
		// An airborne car rises by bounceSpeed, which falls by 5 per frame. The flight ends when
		// the car is below floor height or no faster than midSpeed, and cameraPos stays on the
		// floor under the car meanwhile.
		if ((stateFlags & FLAG_BOUNCE) != 0 && position.y - floorHeight >= 0 && speed > midSpeed) {
			position.y += bounceSpeed;
			bounceSpeed -= 5;
			cameraPos.x = position.x;
			cameraPos.y = floorHeight;
			cameraPos.z = position.z;
		} else if (segment != oldSegment && speed > midSpeed && drop > slope + trackOffset + maxSpeed - speed) {
			cameraPos.set(position);
			if ((stateFlags & FLAG_BOUNCE) == 0) {
				// Launch speed is a quarter of the drop, clamped to -15..30. It falls by 5 each
				// frame in the bounce branch above until the car is back at floor height or slower than midSpeed.
				bounceSpeed = drop / 4;
				if (bounceSpeed > 30) {
					bounceSpeed = 30;
				}
				if (bounceSpeed < -15) {
					bounceSpeed = -15;
				}
				if ((stateFlags & FLAG_FACING_BACK) != 0) {
					cameraSegment = oldSegment - 1;
					if (cameraSegment < 0) {
						cameraSegment += track.segmentCount;
					}
				} else {
					cameraSegment = oldSegment;
				}
				stateFlags |= FLAG_BOUNCE;
			}
		} else {
			// Landing plays sound 3 and snaps to the track surface; in normal driving the car sits
			// on the higher of the row height and the surface height.
			if ((stateFlags & FLAG_BOUNCE) != 0) {
				GameScreen.playSound(3, 1);
				pedalState = 0;
				position.y = groundHeight;
			} else {
				position.y = Math.max(floorHeight, groundHeight);
			}
			cameraPos.set(position);
			bounceSpeed = 0;
			cameraSegment = segment;
			stateFlags &= ~FLAG_BOUNCE;
		}
		// Facing is the sign of forward projected on the center row direction; reversing mirrors
		// FLAG_FACING_BACK for outside readers.
		if (vec13.x * forward.x + vec13.z * forward.z > 0L) {
			stateFlags &= ~FLAG_FACING_BACK;
			reversing = false;
		} else {
			stateFlags |= FLAG_FACING_BACK;
			reversing = true;
		}
		// prevAngleSum gathers heading change before wrapping, so it counts total rotation across
		// the 2048 wrap; a single wrap step assumes less than a full turn per frame.
		prevAngleSum += carAngle.y - prevAngle;
		if (carAngle.y >= 2048) {
			carAngle.y -= 2048;
		}
		if (carAngle.y < 0) {
			carAngle.y += 2048;
		}
		prevAngle = carAngle.y;
		// Transforms are built last so rendering uses this frame's final position, heading and
		// flags.
		updateTransforms();
		if (bumpTimer > 0) {
			bumpTimer--;
		}
	}

	/**
	 * Projects the car's x-z offset from the center row's second point onto the row's direction
	 * and reads the height off the line between its two points. With points at height 10 and 30
	 * and x 0 and 100, a car at x 50 gets 10 + 20 * 50 / 100 = 20. The row needs nonzero x-z
	 * length.
	 */
	public final int getSurfaceHeight() {
		offsetVector.set(0, 0, 0);
		upVector.set(0, 0, 0);
		int i = segment * 72 + 12;
		offsetVector.x = position.x - trackData[i + 6];
		offsetVector.z = position.z - trackData[i + 8];
		upVector.x = trackData[i + 3] - trackData[i + 6];
		upVector.y = trackData[i + 4] - trackData[i + 7];
		upVector.z = trackData[i + 5] - trackData[i + 8];
		int j;
		j = upVector.x * offsetVector.x + upVector.z * offsetVector.z;
		int k;
		j /= k = Util3D.sqrt(upVector.x * upVector.x + upVector.z * upVector.z);
		return trackData[i + 7] + (upVector.y * j) / k;
	}

	/**
	 * Applies the same projection to row number row of segment seg; only seg and row affect the
	 * result. It writes the shared upVector and offsetVector scratch, as getSurfaceHeight does.
	 */
	private int getSegmentHeight(int seg, int first, int row, int count) {
		int j = seg * 72 + 12 * row;
		offsetVector.set(0, 0, 0);
		upVector.set(0, 0, 0);
		offsetVector.x = position.x - trackData[j + 6];
		offsetVector.z = position.z - trackData[j + 8];
		upVector.x = trackData[j + 3] - trackData[j + 6];
		upVector.y = trackData[j + 4] - trackData[j + 7];
		upVector.z = trackData[j + 5] - trackData[j + 8];
		int k;
		k = upVector.x * offsetVector.x + upVector.z * offsetVector.z;
		int l;
		k /= l = Util3D.sqrt(upVector.x * upVector.x + upVector.z * upVector.z);
		return trackData[j + 7] + (upVector.y * k) / l;
	}

	/**
	 * Builds three results from the current state: worldMatrix tilts everything to the track
	 * slope, viewMatrix places the four shadow corners, and bodyMatrix, converted into bodyTrans,
	 * places the car model with pitch and roll wobble.
	 */
	public final void updateTransforms() {
		if ((stateFlags & FLAG_BOUNCE) == 0) {
			int f;
			// segmentProgress runs 0..4095, so only the first half of a segment blends from the
			// previous segment's pitch and heading. The second half uses the segment's own matrix.
			if ((f = segmentProgress) < INTERP_SCALE) {
				int cur;
				int prev;
				if ((prev = (cur = segment) - 1) < 0) {
					prev = track.segmentCount - 1;
				}

				int prevPitch = track.pitches[prev];
				int curPitch = track.pitches[cur];
				int prevHeading = track.headings[prev];
				int curHeading = track.headings[cur];

				// Pitch and heading are unwrapped so the blend takes the short way round; previous
				// 2000 and current 40 differ by more than 1024, so previous becomes -48 and the
				// blend runs from -48 to 40.
				if (curPitch > prevPitch) {
					if (curPitch - prevPitch > 1024) {
						curPitch -= 2048;
					}
				} else if (prevPitch - curPitch > 1024) {
					prevPitch -= 2048;
				}

				if (curHeading > prevHeading) {
					if (curHeading - prevHeading > 1024) {
						curHeading -= 2048;
					}
				} else if (prevHeading - curHeading > 1024) {
					prevHeading -= 2048;
				}

				int interpPitch = (curPitch * f + prevPitch * (INTERP_SCALE - f)) / INTERP_SCALE;
				int interpHeading = (curHeading * f + prevHeading * (INTERP_SCALE - f)) / INTERP_SCALE;
				// Turning to the heading, pitching about X and turning back tilts the frame along
				// the track direction without adding any net heading.
				worldMatrix.setIdentity();
				worldMatrix.rotateY(interpHeading);
				worldMatrix.rotateX(-interpPitch);
				worldMatrix.rotateY(-interpHeading);
			} else {
				worldMatrix.copyFrom(track.slopeMatrices[segment]);
			}
		} else {
			worldMatrix.copyFrom(track.slopeMatrices[cameraSegment]);
		}

		// Adding 512, a quarter turn, lines the model's axis up with the heading; steerValue adds
		// the skid angle.
		int steerAngle = carAngle.y + 512 + steerValue;
		tmpPos.set(cameraPos);
		viewMatrix.setIdentity();
		// During a crash the shadow slides forward by crashOffset / 4 (forward is 4096 long,
		// divided by 16384) and spins by crashOffset.
		if (crashState != 0) {
			tmpPos.x += (forward.x * crashOffset) / 16384;
			tmpPos.y += (forward.y * crashOffset) / 16384;
			tmpPos.z += (forward.z * crashOffset) / 16384;
			steerAngle += crashOffset;
		}

		viewMatrix.translate(tmpPos.x, tmpPos.y, tmpPos.z);
		viewMatrix.mul(worldMatrix);
		viewMatrix.rotateY(steerAngle);

		// The shadow rectangle spans plus or minus carHalfWidth sideways and from -carWidth to
		// carLength - 24 lengthwise; the four corners are replaced by their transformed positions
		// for drawShadow.
		int xLeft = -carHalfWidth;
		int xRight = carHalfWidth;
		int zFront = -carWidth;
		int zBack = carLength - 24;

		corners[0].set(xLeft, 0, zFront);
		corners[1].set(xRight, 0, zFront);
		corners[2].set(xRight, 0, zBack);
		corners[3].set(xLeft, 0, zBack);

		for (int i = 0; i < 4; i++) {
			viewMatrix.transformPoint(corners[i], tmpCorner);
			corners[i].set(tmpCorner);
		}

		int wheelAnglePitch = 0;
		int wheelAngleRoll = 0;

		bodyMatrix.setIdentity();
		int bodyAngle = carAngle.y + 512 + steerValue;

		// Wobble applies only in camera mode 0: pitch follows pitchOffset scaled by tireOffset[0],
		// and roll combines turn rate times lateral force, the skid angle clamped to 300 and
		// scaled by tireOffset[1], and the spin. A full-lock skid adds a 16-unit shake, and a kerb
		// adds pitch buzz plus roll signed by which side was touched.
		if (cameraMode == 0) {
			wheelAnglePitch = (pitchOffset * tireOffset[0]) / 4096;
			wheelAngleRoll = (dragForce * lateralForce) / 16384;

			int c;
			if ((c = steerValue) > 300) {
				c = 300;
			}
			if (c < -300) {
				c = -300;
			}
			wheelAngleRoll -= ((c * tireOffset[1]) / 4096);
			wheelAngleRoll += spinSpeed * 4;

			if (Math.abs(steerValue) == maxSteer) {
				wheelAngleRoll += 16 * FixedMath.wave(frameTime * speed * 8) / 32768;
			}

			if (surfaceDrag != 0 && surfaceKind == KIND_KERB) {
				wheelAnglePitch += collisionForce * FixedMath.wave(frameTime * speed * 8) / 32768;
				wheelAngleRoll += collisionKind * collisionForce;
			}
		}

		// The crash offset moves the body the same way it moved the shadow, so the two stay
		// together.
		if (crashState != 0 && cameraMode == 0) {
			tmpOffset.x = (forward.x * crashOffset) / 16384;
			tmpOffset.y = (forward.y * crashOffset) / 16384;
			tmpOffset.z = (forward.z * crashOffset) / 16384;

			bodyMatrix.m03 = position.x + tmpOffset.x;
			bodyMatrix.m13 = position.y + tmpOffset.y;
			bodyMatrix.m23 = position.z + tmpOffset.z;

			bodyMatrix.mul(worldMatrix);
			bodyMatrix.rotateY(bodyAngle + crashOffset);
			bodyMatrix.rotateX(wheelAnglePitch);
			bodyMatrix.rotateZ(wheelAngleRoll);
		} else {
			bodyMatrix.m03 = position.x;
			bodyMatrix.m13 = position.y;
			bodyMatrix.m23 = position.z;

			bodyMatrix.mul(worldMatrix);
			bodyMatrix.rotateY(bodyAngle);
			bodyMatrix.rotateX(wheelAnglePitch);
			bodyMatrix.rotateZ(wheelAngleRoll);
		}

		// The body matrix is copied into an AffineTrans, scaled to a quarter on each axis and
		// given a fixed Y rotation, in that order.
		bodyMatrix.toAffineTrans(bodyTrans);

		tmpTrans.setIdentity();
		tmpTrans.m00 /= 4;
		tmpTrans.m11 /= 4;
		tmpTrans.m22 /= 4;
		bodyTrans.mul(tmpTrans);
		tmpTrans.setIdentity();
		tmpTrans.rotationY(2035);
		bodyTrans.mul(tmpTrans);
	}

	/**
	 * The argument is the frame's steering direction. wheelAngle spins with revs above 1000 (3000
	 * revs give -100 per frame) and stays within plus or minus 4095. wheelTurn moves 110 toward
	 * the input, relaxes 55 toward zero, and is clamped at 495, four and a half steps.
	 */
	public final void updateSteer(int i) {
		wheelAngle -= (engineRevs - 1000) / 20;
		wheelAngle %= 4096;

		if (i > 0) {
			wheelTurn += 110;
		} else if (i < 0) {
			wheelTurn -= 110;
		} else if (wheelTurn > 0) {
			wheelTurn -= 55;
			if (wheelTurn < 0) {
				wheelTurn = 0;
			}
		} else if (wheelTurn < 0) {
			wheelTurn += 55;
			if (wheelTurn > 0) {
				wheelTurn = 0;
			}
		}

		if (wheelTurn > 495) {
			wheelTurn = 495;
			return;
		}
		if (wheelTurn < -495) {
			wheelTurn = -495;
		}
	}

	/**
	 * Draws the four corners from the last updateTransforms as one transparent quad and switches
	 * transparency off again afterwards, so call it after update each frame.
	 */
	public final void drawShadow(PrimitiveBatch p) {
		p.effect.setTransparency(true);
		p.begin(67108864, 2096);
		p.addVertex(corners[0].x, corners[0].y, corners[0].z);
		p.addAttribute(0);
		p.addVertex(corners[1].x, corners[1].y, corners[1].z);
		p.addAttribute(0);
		p.addVertex(corners[2].x, corners[2].y, corners[2].z);
		p.addAttribute(0);
		p.addVertex(corners[3].x, corners[3].y, corners[3].z);
		p.addAttribute(0);
		p.render();
		p.effect.setTransparency(false);
	}

	/**
	 * For each controller within 768 in x and z, a cheap distance test against 2 * startX * startY
	 * * 2 comes first, then the box test in resolveCorners. This car's box runs carWidth forward,
	 * carLength back and carHalfWidth to each side. A contact above speed 184 (121 km/h
	 * back-converted) while facing away from or across the other's heading starts a crash; any
	 * other contact pushes the car out and sheds speed.
	 */
	private void collideObjects(CarController brController[]) {
		if (brController != null) {
			Vector3D v2 = new Vector3D(forward.x, 0, forward.z);
			Vector3D v1 = new Vector3D(-forward.z, 0, forward.x);
			int sz[] = new int[3];
			sz[0] = carWidth;
			sz[1] = carLength;
			sz[2] = carHalfWidth;
			for (int i = 0; i < brController.length; i++) {
				CarController BRController = brController[i];
				Vector3D v5;
				if (Math.abs((v5 = new Vector3D(BRController.position.x - position.x, 0, BRController.position.z - position.z)).x) < 768 && Math.abs(v5.z) < 768) {
					int distSq = v5.x * v5.x + v5.z * v5.z;
					int reach = BRController.startX * BRController.startY * 2;
					if (distSq < reach + reach) {
						// Normalizing happens in place, so the controller's own heading becomes
						// 4096 long as a side effect.
						BRController.heading.unit();
						Vector3D v6 = new Vector3D(BRController.heading);
						Vector3D v3 = new Vector3D(-BRController.heading.z, 0, BRController.heading.x);
						int sz2[] = new int[3];
						sz2[0] = BRController.startX;
						sz2[1] = BRController.startY;
						sz2[2] = BRController.startZ;
						Vector3D v7 = new Vector3D();
						int hit;
						if ((hit = resolveCorners(v2, v1, v6, v3, sz, sz2, v5, v7)) != 0) {
							int facing = v2.x * v6.x + v2.z * v6.z;
							// speed * 36000 / 55000 turns the internal value back to roughly km/h;
							// 185 gives 121 and counts, 184 gives 120 and does not.
							if (speed * 36000 / 55000 > 120 && facing <= 0) {
								stateFlags |= FLAG_CRASHING;
								stateFlags |= FLAG_COLLIDING;
								if (hornTimer == 0) {
									GameScreen.playSound(2, 1);
									hornTimer = 20;
								}
								addAggression(4);
								crashPoint.x = BRController.position.x - position.x;
								crashPoint.z = BRController.position.z - position.z;
								crashState = crashDuration;
								crashOffset = 0;
							} else {
								stateFlags |= FLAG_COLLIDING;
								if (hornTimer == 0) {
									GameScreen.playSound(2, 1);
									hornTimer = 20;
								}
								// The car moves by about 1.22 times the push that resolveCorners
								// returned.
								position.x += (5000 * v7.x) / 4096;
								position.z += (5000 * v7.z) / 4096;
								// Hits on both sides only spin the car; a one-sided hit also
								// throws lateralForce fully to that side and turns the heading 16
								// units.
								if ((hit & (HIT_RIGHT | HIT_LEFT)) == (HIT_RIGHT | HIT_LEFT)) {
									if (speed > lowSpeed) {
										spinSpeed = SPIN_RATE;
									}
								} else if ((hit & HIT_RIGHT) != 0) {
									lateralForce = 4096;
									carAngle.y += 16;
									if (speed > lowSpeed) {
										spinSpeed = SPIN_RATE;
									}
								} else if ((hit & HIT_LEFT) != 0) {
									lateralForce = -4096;
									carAngle.y -= 16;
									if (speed > lowSpeed) {
										spinSpeed = -SPIN_RATE;
									}
								}
								// A front hit while driving forward drains load until speed has
								// fallen by the push length, downshifting when load runs out, as
								// in the wall case.
								if ((hit & HIT_FRONT) != 0 && (stateFlags & FLAG_REVERSE) == 0) {
									int slowTarget;
									if ((slowTarget = speed - (int) Math.sqrt(v7.x * v7.x + v7.z * v7.z)) < speed) {
										while (speed > slowTarget && gearIndex >= 1) {
											engineLoad -= GameScreen.scaleValue(16);
											if (engineLoad < 0) {
												gearIndex--;
												if (gearIndex < 1) {
													gearIndex = 1;
													shiftDelay = 0;
													speed = 0;
													engineLoad = 0;
													break;
												}
												engineLoad = gearTable[gearIndex][1];
											}
											speed = gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1];
										}
									}
								}
								int backTarget;
								// A back hit while reversing makes speed less negative by the push
								// length, draining load and stopping at zero when the load is
								// gone.
								if ((hit & HIT_BACK) != 0 && (stateFlags & FLAG_REVERSE) != 0 && (backTarget = speed + (int) Math.sqrt(v7.x * v7.x + v7.z * v7.z)) > speed) {
									while (speed < backTarget) {
										engineLoad -= GameScreen.scaleValue(16);
										if (engineLoad < 0) {
											engineLoad = 0;
											speed = 0;
											break;
										}
										speed = -(gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1]);
									}
								}
							}
						}
					}
				}
			}

		}
	}

	// Tests the corners of both boxes against each other and pushes the other box out of this one.
	final int resolveCorners(Vector3D axis, Vector3D side, Vector3D otherAxis, Vector3D otherSide, int size[], int otherSize[], Vector3D offset, Vector3D push) {
		// The other box's four corners are tested in this box's frame first; every hit moves
		// contactOffset by its push before the next corner, so later corners see the corrected
		// position. Then this box's corners are tested in the other's frame and report fixed side
		// pairs. Overlapping centres with no corner inside still count as a front hit. push
		// returns the total change in offset.
		int result = 0;
		contactOffset.set(offset);
		push.x = 0;
		push.y = 0;
		// A corner is offset + otherAxis * forward extent + otherSide * half width, each divided
		// by 4096 because the direction vectors are 4096 long.
		cornerBuf.x = otherAxis.x * otherSize[DIM_POS_X] / 4096 + otherSide.x * otherSize[DIM_Z] / 4096 + contactOffset.x;
		cornerBuf.y = otherAxis.y * otherSize[DIM_POS_X] / 4096 + otherSide.y * otherSize[DIM_Z] / 4096 + contactOffset.y;
		cornerBuf.z = otherAxis.z * otherSize[DIM_POS_X] / 4096 + otherSide.z * otherSize[DIM_Z] / 4096 + contactOffset.z;
		int hit;
		if ((hit = boxOverlap(axis, side, size, cornerBuf, cornerOut)) != 0) {
			result = hit;
			contactOffset.x -= cornerOut.x;
			contactOffset.y -= cornerOut.y;
			contactOffset.z -= cornerOut.z;
		}
		cornerBuf.x = otherAxis.x * otherSize[DIM_POS_X] / 4096 - otherSide.x * otherSize[DIM_Z] / 4096 + contactOffset.x;
		cornerBuf.y = otherAxis.y * otherSize[DIM_POS_X] / 4096 - otherSide.y * otherSize[DIM_Z] / 4096 + contactOffset.y;
		cornerBuf.z = otherAxis.z * otherSize[DIM_POS_X] / 4096 - otherSide.z * otherSize[DIM_Z] / 4096 + contactOffset.z;
		if ((hit = boxOverlap(axis, side, size, cornerBuf, cornerOut)) != 0) {
			result |= hit;
			contactOffset.x -= cornerOut.x;
			contactOffset.y -= cornerOut.y;
			contactOffset.z -= cornerOut.z;
		}
		cornerBuf.x = -(otherAxis.x * otherSize[DIM_NEG_X]) / 4096 + otherSide.x * otherSize[DIM_Z] / 4096 + contactOffset.x;
		cornerBuf.y = -(otherAxis.y * otherSize[DIM_NEG_X]) / 4096 + otherSide.y * otherSize[DIM_Z] / 4096 + contactOffset.y;
		cornerBuf.z = -(otherAxis.z * otherSize[DIM_NEG_X]) / 4096 + otherSide.z * otherSize[DIM_Z] / 4096 + contactOffset.z;
		if ((hit = boxOverlap(axis, side, size, cornerBuf, cornerOut)) != 0) {
			result |= hit;
			contactOffset.x -= cornerOut.x;
			contactOffset.y -= cornerOut.y;
			contactOffset.z -= cornerOut.z;
		}
		cornerBuf.x = -(otherAxis.x * otherSize[DIM_NEG_X]) / 4096 - otherSide.x * otherSize[DIM_Z] / 4096 + contactOffset.x;
		cornerBuf.y = -(otherAxis.y * otherSize[DIM_NEG_X]) / 4096 - otherSide.y * otherSize[DIM_Z] / 4096 + contactOffset.y;
		cornerBuf.z = -(otherAxis.z * otherSize[DIM_NEG_X]) / 4096 - otherSide.z * otherSize[DIM_Z] / 4096 + contactOffset.z;
		if ((hit = boxOverlap(axis, side, size, cornerBuf, cornerOut)) != 0) {
			result |= hit;
			contactOffset.x -= cornerOut.x;
			contactOffset.y -= cornerOut.y;
			contactOffset.z -= cornerOut.z;
		}
		// This box's corners are measured relative to the other box, so the offset is subtracted
		// here and the push is added back.
		cornerBuf.x = axis.x * size[DIM_POS_X] / 4096 + side.x * size[DIM_Z] / 4096 - contactOffset.x;
		cornerBuf.y = axis.y * size[DIM_POS_X] / 4096 + side.y * size[DIM_Z] / 4096 - contactOffset.y;
		cornerBuf.z = axis.z * size[DIM_POS_X] / 4096 + side.z * size[DIM_Z] / 4096 - contactOffset.z;
		if ((hit = boxOverlap(otherAxis, otherSide, otherSize, cornerBuf, cornerOut)) != 0) {
			result |= HIT_FRONT | HIT_RIGHT;
			contactOffset.x += cornerOut.x;
			contactOffset.y += cornerOut.y;
			contactOffset.z += cornerOut.z;
		}
		cornerBuf.x = axis.x * size[DIM_POS_X] / 4096 - side.x * size[DIM_Z] / 4096 - contactOffset.x;
		cornerBuf.y = axis.y * size[DIM_POS_X] / 4096 - side.y * size[DIM_Z] / 4096 - contactOffset.y;
		cornerBuf.z = axis.z * size[DIM_POS_X] / 4096 - side.z * size[DIM_Z] / 4096 - contactOffset.z;
		if ((hit = boxOverlap(otherAxis, otherSide, otherSize, cornerBuf, cornerOut)) != 0) {
			result |= HIT_FRONT | HIT_LEFT;
			contactOffset.x += cornerOut.x;
			contactOffset.y += cornerOut.y;
			contactOffset.z += cornerOut.z;
		}
		cornerBuf.x = -(axis.x * size[DIM_NEG_X]) / 4096 + side.x * size[DIM_Z] / 4096 - contactOffset.x;
		cornerBuf.y = -(axis.y * size[DIM_NEG_X]) / 4096 + side.y * size[DIM_Z] / 4096 - contactOffset.y;
		cornerBuf.z = -(axis.z * size[DIM_NEG_X]) / 4096 + side.z * size[DIM_Z] / 4096 - contactOffset.z;
		if ((hit = boxOverlap(otherAxis, otherSide, otherSize, cornerBuf, cornerOut)) != 0) {
			result |= HIT_BACK | HIT_RIGHT;
			contactOffset.x += cornerOut.x;
			contactOffset.y += cornerOut.y;
			contactOffset.z += cornerOut.z;
		}
		cornerBuf.x = -(axis.x * size[DIM_NEG_X]) / 4096 - side.x * size[DIM_Z] / 4096 - contactOffset.x;
		cornerBuf.y = -(axis.y * size[DIM_NEG_X]) / 4096 - side.y * size[DIM_Z] / 4096 - contactOffset.y;
		cornerBuf.z = -(axis.z * size[DIM_NEG_X]) / 4096 - side.z * size[DIM_Z] / 4096 - contactOffset.z;
		if ((hit = boxOverlap(otherAxis, otherSide, otherSize, cornerBuf, cornerOut)) != 0) {
			result |= HIT_BACK | HIT_LEFT;
			contactOffset.x += cornerOut.x;
			contactOffset.y += cornerOut.y;
			contactOffset.z += cornerOut.z;
		}
		// With half widths 42 and 42 the reach is 84; centres 60 apart pull the offset back by
		// 24/84 of itself.
		if (result == 0) {
			int dist = (int) Math.sqrt(offset.x * offset.x + offset.z * offset.z);
			int reach = size[DIM_Z] + otherSize[DIM_Z];
			if (dist < reach) {
				result = HIT_FRONT;
				contactOffset.x -= offset.x * (reach - dist) / reach;
				contactOffset.y -= offset.y * (reach - dist) / reach;
				contactOffset.z -= offset.z * (reach - dist) / reach;
			}
		}
		push.x = contactOffset.x - offset.x;
		push.y = contactOffset.y - offset.y;
		push.z = contactOffset.z - offset.z;
		return result;
	}

	// Returns the side of the box the point lies in and the push that moves it out, or 0 when outside.
	final int boxOverlap(Vector3D axis, Vector3D side, int size[], Vector3D point, Vector3D push) {
		// The point is projected onto the box's forward and side directions, both 4096 long. The
		// box reaches size[0] forward, size[1] back and size[2] to each side, with edges
		// exclusive. With sizes 67, 115, 42, along 60 and across 10 give depths -7 and -32, so the
		// shallower forward exit wins: a push of 7 along axis and HIT_FRONT.
		int along;
		int across;
		if ((along = Vector3D.innerProduct(point, axis) / 4096) < size[DIM_POS_X] && along > -size[DIM_NEG_X]
				&& (across = Vector3D.innerProduct(point, side) / 4096) < size[DIM_Z] && across > -size[DIM_Z]) {
			int depthAlong;
			if (along < 0) {
				depthAlong = size[DIM_NEG_X] + along;
			} else {
				depthAlong = -(size[DIM_POS_X] - along);
			}
			int depthAcross;
			if (across < 0) {
				depthAcross = size[DIM_Z] + across;
			} else {
				depthAcross = -(size[DIM_Z] - across);
			}
			if (Math.abs(depthAlong) < Math.abs(depthAcross)) {
				push.x = -(axis.x * depthAlong / 4096);
				push.z = -(axis.z * depthAlong / 4096);
				if (along > 0) {
					return HIT_FRONT;
				}
				return HIT_BACK;
			}
			push.x = -(side.x * depthAcross / 4096);
			push.z = -(side.z * depthAcross / 4096);
			if (across > 0) {
				return HIT_RIGHT;
			}
			return HIT_LEFT;
		}
		return 0;
	}

	// Checks the corners of both boxes along their movement and reports where they touch.
	final int sweepCorners(Vector3D axis, Vector3D side, Vector3D otherAxis, Vector3D otherSide, int size[], int otherSize[],
			Vector3D offset, Vector3D move, Vector3D otherMove) {
		// current starts at the given offset and start is that offset minus both moves, the pair's
		// position before this frame's motion. Each pass tests the other box's corners, then this
		// box's corners, then the centre distance; the first contact returns through settleSweep,
		// which scales the moves.
		Vector3D corner = new Vector3D();
		Vector3D current = new Vector3D(offset);
		Vector3D start = new Vector3D(current.x - (move.x + otherMove.x),
				current.y - (move.y + otherMove.y), current.z - (move.z + otherMove.z));
		int result = 0;
		int steps = sweepSteps;
		boolean first = true;
		while (steps > 0) {
			steps--;
			// Clearing REGION_CENTER each pass means a centre flag in the result comes only from
			// the pass that found the contact.
			result &= ~REGION_CENTER;
			corner.x = otherAxis.x * otherSize[DIM_POS_X] / 4096 + otherSide.x * otherSize[DIM_Z] / 4096 + current.x;
			corner.y = otherAxis.y * otherSize[DIM_POS_X] / 4096 + otherSide.y * otherSize[DIM_Z] / 4096 + current.y;
			corner.z = otherAxis.z * otherSize[DIM_POS_X] / 4096 + otherSide.z * otherSize[DIM_Z] / 4096 + current.z;
			int region;
			if ((region = classifyPoint(axis, side, size, corner)) != 0) {
				// Shifting a side REGION_ value down four bits gives the matching HIT_ bit, so
				// this reports where in this box the other's corner sits, plus REGION_POS_X or
				// REGION_NEG_X for which end of the other box touched.
				result |= REGION_POS_X | region >> 4;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = otherAxis.x * otherSize[DIM_POS_X] / 4096 - otherSide.x * otherSize[DIM_Z] / 4096 + current.x;
			corner.y = otherAxis.y * otherSize[DIM_POS_X] / 4096 - otherSide.y * otherSize[DIM_Z] / 4096 + current.y;
			corner.z = otherAxis.z * otherSize[DIM_POS_X] / 4096 - otherSide.z * otherSize[DIM_Z] / 4096 + current.z;
			if ((region = classifyPoint(axis, side, size, corner)) != 0) {
				result |= REGION_POS_X | region >> 4;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = -(otherAxis.x * otherSize[DIM_NEG_X]) / 4096 + otherSide.x * otherSize[DIM_Z] / 4096 + current.x;
			corner.y = -(otherAxis.y * otherSize[DIM_NEG_X]) / 4096 + otherSide.y * otherSize[DIM_Z] / 4096 + current.y;
			corner.z = -(otherAxis.z * otherSize[DIM_NEG_X]) / 4096 + otherSide.z * otherSize[DIM_Z] / 4096 + current.z;
			if ((region = classifyPoint(axis, side, size, corner)) != 0) {
				result |= REGION_NEG_X | region >> 4;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = -(otherAxis.x * otherSize[DIM_NEG_X]) / 4096 - otherSide.x * otherSize[DIM_Z] / 4096 + current.x;
			corner.y = -(otherAxis.y * otherSize[DIM_NEG_X]) / 4096 - otherSide.y * otherSize[DIM_Z] / 4096 + current.y;
			corner.z = -(otherAxis.z * otherSize[DIM_NEG_X]) / 4096 - otherSide.z * otherSize[DIM_Z] / 4096 + current.z;
			if ((region = classifyPoint(axis, side, size, corner)) != 0) {
				result |= REGION_NEG_X | region >> 4;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = axis.x * size[DIM_POS_X] / 4096 + side.x * size[DIM_Z] / 4096 - current.x;
			corner.y = axis.y * size[DIM_POS_X] / 4096 + side.y * size[DIM_Z] / 4096 - current.y;
			corner.z = axis.z * size[DIM_POS_X] / 4096 + side.z * size[DIM_Z] / 4096 - current.z;
			if ((region = classifyPoint(otherAxis, otherSide, otherSize, corner)) != 0) {
				// For this box's corners the side pair names the corner, and the raw region says
				// where in the other box it lies.
				result |= HIT_FRONT | HIT_RIGHT | region;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = axis.x * size[DIM_POS_X] / 4096 - side.x * size[DIM_Z] / 4096 - current.x;
			corner.y = axis.y * size[DIM_POS_X] / 4096 - side.y * size[DIM_Z] / 4096 - current.y;
			corner.z = axis.z * size[DIM_POS_X] / 4096 - side.z * size[DIM_Z] / 4096 - current.z;
			if ((region = classifyPoint(otherAxis, otherSide, otherSize, corner)) != 0) {
				result |= HIT_FRONT | HIT_LEFT | region;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = -(axis.x * size[DIM_NEG_X]) / 4096 + side.x * size[DIM_Z] / 4096 - current.x;
			corner.y = -(axis.y * size[DIM_NEG_X]) / 4096 + side.y * size[DIM_Z] / 4096 - current.y;
			corner.z = -(axis.z * size[DIM_NEG_X]) / 4096 + side.z * size[DIM_Z] / 4096 - current.z;
			if ((region = classifyPoint(otherAxis, otherSide, otherSize, corner)) != 0) {
				result |= HIT_BACK | HIT_RIGHT | region;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			corner.x = -(axis.x * size[DIM_NEG_X]) / 4096 - side.x * size[DIM_Z] / 4096 - current.x;
			corner.y = -(axis.y * size[DIM_NEG_X]) / 4096 - side.y * size[DIM_Z] / 4096 - current.y;
			corner.z = -(axis.z * size[DIM_NEG_X]) / 4096 - side.z * size[DIM_Z] / 4096 - current.z;
			if ((region = classifyPoint(otherAxis, otherSide, otherSize, corner)) != 0) {
				result |= HIT_BACK | HIT_LEFT | region;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			// The centre check uses the full 3D distance of the original offset against the sum of
			// the half widths.
			int dist = (int) Math.sqrt(offset.x * offset.x + offset.y * offset.y + offset.z * offset.z);
			int reach = size[DIM_Z] + otherSize[DIM_Z];
			if (dist < reach) {
				result |= HIT_FRONT | REGION_CENTER;
				return settleSweep(result, steps, first, move, otherMove, current, start, offset, axis, otherAxis);
			}
			first = false;
			// A first pass with no contact of any kind ends the sweep with 0, meaning no contact.
			if (steps == sweepSteps - 1) {
				return 0;
			}
			move.x += move.x / 2;
			move.y += move.y / 2;
			move.z += move.z / 2;
			otherMove.x += otherMove.x / 2;
			otherMove.y += otherMove.y / 2;
			otherMove.z += otherMove.z / 2;
			current.x = start.x + move.x + otherMove.x;
			current.y = start.y + move.y + otherMove.y;
			current.z = start.z + move.z + otherMove.z;
		}
		if (result == 0) {
			result = HIT_FRONT;
		}
		return result;
	}

	// Adjusts both movements after a contact was found during the sweep.
	final int settleSweep(int result, int steps, boolean first, Vector3D move, Vector3D otherMove, Vector3D current,
			Vector3D start, Vector3D offset, Vector3D axis, Vector3D otherAxis) {
		// steps is zero only when the contact came on the last allowed pass. If that was also the
		// first pass, HIT_WALL is set and both moves become a small separation: 16 units along the
		// boxes' axes when the centres coincide, otherwise 1/32 of the offset each way. A later
		// last pass just halves both moves.
		if (steps == 0) {
			if (first) {
				result |= HIT_WALL;
				if (offset.x == 0 && offset.z == 0) {
					move.x = -axis.x * 16 / 4096;
					move.y = -axis.y * 16 / 4096;
					move.z = -axis.z * 16 / 4096;
					otherMove.x = otherAxis.x * 16 / 4096;
					otherMove.y = otherAxis.y * 16 / 4096;
					otherMove.z = otherAxis.z * 16 / 4096;
				} else {
					move.x = -offset.x / 32;
					move.y = -offset.y / 32;
					move.z = -offset.z / 32;
					otherMove.x = offset.x / 32;
					otherMove.y = offset.y / 32;
					otherMove.z = offset.z / 32;
				}
			} else {
				move.x /= 2;
				move.y /= 2;
				move.z /= 2;
				otherMove.x /= 2;
				otherMove.y /= 2;
				otherMove.z /= 2;
			}
		} else {
			// Subtracting half keeps the larger half on odd values (7 becomes 4), and current is
			// rebuilt from start so it matches the reduced moves.
			move.x -= move.x / 2;
			move.y -= move.y / 2;
			move.z -= move.z / 2;
			otherMove.x -= otherMove.x / 2;
			otherMove.y -= otherMove.y / 2;
			otherMove.z -= otherMove.z / 2;
			current.x = start.x + move.x + otherMove.x;
			current.y = start.y + move.y + otherMove.y;
			current.z = start.z + move.z + otherMove.z;
		}
		if (result == 0) {
			result = HIT_FRONT;
		}
		return result;
	}

	// Returns the region of the box that contains the point, or 0 when outside.
	final int classifyPoint(Vector3D axis, Vector3D side, int size[], Vector3D point) {
		// The outer half of the forward reach is REGION_POS_X and the outer half of the back reach
		// REGION_NEG_X; in between, the outer quarter of each side gives REGION_POS_Z or
		// REGION_NEG_Z and the rest is REGION_CENTER. With sizes 67, 115, 42, along 40 gives
		// REGION_POS_X (40 > 33), and along 10 with across 35 gives REGION_POS_Z (35 > 31).
		int along;
		int across;
		if ((along = Vector3D.innerProduct(point, axis) / 4096) < size[DIM_POS_X] && along > -size[DIM_NEG_X]
				&& (across = Vector3D.innerProduct(point, side) / 4096) < size[DIM_Z] && across > -size[DIM_Z]) {
			int region;
			if (along > size[DIM_POS_X] / 2) {
				region = REGION_POS_X;
			} else if (along < -(size[DIM_NEG_X] / 2)) {
				region = REGION_NEG_X;
			} else {
				int sideLimit = 3 * size[DIM_Z] / 4;
				if (across > sideLimit) {
					region = REGION_POS_Z;
				} else if (across < -sideLimit) {
					region = REGION_NEG_Z;
				} else {
					region = REGION_CENTER;
				}
			}
			return region;
		}
		return 0;
	}

	private void collideWith(CarController other) {
		boolean touching = false;
		// Contacts are checked only while the car is less than 100 above cameraPos, which during a
		// bounce stays on the floor, so a high jump clears other cars.
		if (position.y - cameraPos.y < 100) {
			// The offset compares both cars after this frame's motion: the other's position plus
			// drift minus this car's position plus velocity.
			contactOffset.set(
				other.position.x + other.drift.x - (position.x + velocity.x),
				0,
				other.position.z + other.drift.z - (position.z + velocity.z)
			);
			if (Math.abs(contactOffset.x) < 768 && Math.abs(contactOffset.z) < 768) {
				int distSq = contactOffset.x * contactOffset.x + contactOffset.z * contactOffset.z;
				int reach;
				// The circle test uses this car's larger extent plus 1.5 times the other's larger
				// start dimension, and compares the squared distance against that squared.
				if (carWidth > carLength) {
					reach = carWidth;
				} else {
					reach = carLength;
				}
				if (other.startX > other.startY) {
					reach += other.startX * 3 / 2;
				} else {
					reach += other.startY * 3 / 2;
				}
				if (distSq < reach * reach) {
					Vector3D v2 = new Vector3D(forward.x, 0, forward.z);
					Vector3D v1 = new Vector3D(-forward.z, 0, forward.x);
					int sz[] = new int[3];
					sz[0] = carWidth;
					sz[1] = carLength;
					sz[2] = carHalfWidth;
					// v4 is the nominal velocity from speed alone, without the slide part, and is
					// used only for the closing-speed test.
					Vector3D v4 = new Vector3D(v2.x * speed / 4096, 0, v2.z * speed / 4096);
					Vector3D v6 = new Vector3D(velocity.x, 0, velocity.z);
					Vector3D v7 = new Vector3D(other.drift.x, 0, other.drift.z);
					Vector3D v8 = new Vector3D(other.heading.x, 0, other.heading.z);
					Vector3D v3 = new Vector3D(-v8.z, 0, v8.x);
					int sz2[] = new int[3];
					// The other car's box is enlarged by half in every direction before the sweep.
					sz2[0] = other.startX * 3 / 2;
					sz2[1] = other.startY * 3 / 2;
					sz2[2] = other.startZ * 3 / 2;
					Vector3D v9 = new Vector3D();
					int hit;
					// sweepCorners may scale both moves; the results replace this car's velocity
					// and the other car's drift, so both cars move less into each other this
					// frame.
					if ((hit = sweepCorners(v2, v1, v8, v3, sz, sz2, contactOffset, v6, v7)) != 0) {
						RaceScene.lastMessage = "";
						velocity.x = v6.x;
						velocity.z = v6.z;
						other.drift.x = v7.x;
						other.drift.z = v7.z;
						// A one-sided hit adds a 16-unit push along this car's side direction;
						// otherwise the push runs along the line between the centres at 1/32 of
						// their distance, taken from this car's velocity and added to the other's
						// drift.
						if ((hit & HIT_LEFT) != 0 && (hit & HIT_RIGHT) == 0) {
							v9.x = -(v1.x * 16) / 4096;
							v9.z = -(v1.z * 16) / 4096;
						} else if ((hit & HIT_RIGHT) != 0 && (hit & HIT_LEFT) == 0) {
							v9.x = v1.x * 16 / 4096;
							v9.z = v1.z * 16 / 4096;
						} else {
							v9.x = (other.position.x - position.x) / 32;
							v9.z = (other.position.z - position.z) / 32;
						}
						velocity.x -= v9.x;
						velocity.z -= v9.z;
						other.drift.x += v9.x;
						other.drift.z += v9.z;
						Vector3D v10 = new Vector3D(v8.x * other.speed / 4096, 0, v8.z * other.speed / 4096);
						Vector3D relative;
						int relativeSq = (relative = new Vector3D(v4.x - v10.x, 0, v4.z - v10.z)).x
								* relative.x + relative.z * relative.z;
						// A negative facing with a closing speed above 100 (relative squared over
						// 10000) is a head-on crash.
						int facing = v2.x * v8.x + v2.z * v8.z;
						// HIT_WALL on crashHitFrames frames in a row turns the contact into a crash.
						// hitCount resets on any frame without it.
						if ((hit & HIT_WALL) != 0) {
							hitCount++;
							touching = true;
							if (hitCount >= crashHitFrames) {
								hit |= HIT_CRASH;
							}
						}
						if ((facing < 0 && relativeSq > 10000) || (hit & HIT_CRASH) != 0) {
							stateFlags |= FLAG_CRASHING;
							stateFlags |= FLAG_COLLIDING;
							if (hornTimer == 0) {
								GameScreen.playSound(2, 1);
								hornTimer = 20;
							}
							addAggression(3);
							crashPoint.x = other.position.x - position.x;
							crashPoint.z = other.position.z - position.z;
							crashState = crashDuration;
							crashOffset = 0;
						} else {
							stateFlags |= FLAG_COLLIDING;
							if (hornTimer == 0) {
								GameScreen.playSound(2, 1);
								hornTimer = 20;
							}
							if ((hit & (HIT_RIGHT | HIT_LEFT)) == (HIT_RIGHT | HIT_LEFT)) {
								lateralForce = 2048;
								carAngle.y += 16;
								if (speed > lowSpeed) {
									spinSpeed = SPIN_RATE;
								}
							} else if ((hit & HIT_RIGHT) != 0) {
								lateralForce = 2048;
								carAngle.y += 16;
								if (speed > lowSpeed) {
									spinSpeed = SPIN_RATE;
								}
								stateFlags |= FLAG_RIGHT_SKID;
							} else if ((hit & HIT_LEFT) != 0) {
								lateralForce = -2048;
								carAngle.y -= 16;
								if (speed > lowSpeed) {
									spinSpeed = -SPIN_RATE;
								}
								stateFlags |= FLAG_LEFT_SKID;
							}
							if ((hit & HIT_FRONT) != 0 && (stateFlags & FLAG_REVERSE) == 0) {
								// keep shrinks as the two directions line up, so a car rear-ending
								// one going the same way loses little. keep 1096 with a velocity
								// of 200 lowers the target by 1096 * 200 / 4096 = 53.
								int keep;
								if (facing > 0) {
									keep = 4096 - facing / 4096;
								} else {
									keep = 4096;
								}
								int slowTarget = speed - keep * (int) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) / 4096;
								// If the other car's back region was struck, this car is slowed to
								// the other car's speed instead.
								if ((hit & REGION_NEG_X) != 0) {
									slowTarget = other.speed;
								}
								if (slowTarget < speed) {
									while (speed > slowTarget && gearIndex >= 1) {
										// Drains load eight times faster per pass than the wall
										// and object loops (128 scaled units against 16).
										engineLoad -= GameScreen.scaleValue(128);
										if (engineLoad < 0) {
											gearIndex--;
											if (gearIndex < 1) {
												gearIndex = 1;
												shiftDelay = 0;
												speed = 0;
												engineLoad = 0;
												break;
											}
											engineLoad = gearTable[gearIndex][1];
										}
										speed = gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1];
									}
								}
							}
							// This car's back corner inside the other's front region while going
							// forward: a slower car gains 256 scaled units of load and the other
							// car is slowed to this car's speed.
							if ((hit & HIT_BACK) != 0 && (hit & REGION_POS_X) != 0 && (stateFlags & FLAG_REVERSE) == 0) {
								if (speed < other.speed) {
									engineLoad += GameScreen.scaleValue(256);
								}
								if (speed < other.speed) {
									other.speed = speed;
								}
							}
							int backTarget;
							if ((hit & HIT_BACK) != 0 && (stateFlags & FLAG_REVERSE) != 0 && (backTarget = speed + (int) Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z)) > speed) {
								while (speed < backTarget) {
									engineLoad -= GameScreen.scaleValue(256);
									if (engineLoad < 0) {
										engineLoad = 0;
										speed = 0;
										break;
									}
									speed = -(gearTable[gearIndex - 1][0] + engineLoad * (gearTable[gearIndex][0] - gearTable[gearIndex - 1][0]) / gearTable[gearIndex][1]);
								}
							}
						}
					}
					// lastMessage was cleared when the sweep found a contact and now lists the hit
					// sides in the order L, R, F, B, each followed by a comma.
					if ((hit & HIT_LEFT) != 0) {
						RaceScene.lastMessage = new StringBuffer().append(RaceScene.lastMessage).append("L,").toString();
					}
					if ((hit & HIT_RIGHT) != 0) {
						RaceScene.lastMessage = new StringBuffer().append(RaceScene.lastMessage).append("R,").toString();
					}
					if ((hit & HIT_FRONT) != 0) {
						RaceScene.lastMessage = new StringBuffer().append(RaceScene.lastMessage).append("F,").toString();
					}
					if ((hit & HIT_BACK) != 0) {
						RaceScene.lastMessage = new StringBuffer().append(RaceScene.lastMessage).append("B,").toString();
					}
				}
			}
			if (!touching) {
				hitCount = 0;
			}
		}
	}

	/**
	 * Only controllers with contact set and a segment index within 2 are tested; the indices are
	 * compared directly, so the first and last segments of the ring are not treated as neighbours.
	 */
	private void checkObjects(CarController bhArray[], int count) {
		for (int j = 0; j < count; j++) {
			CarController bh;
			if ((bh = bhArray[j]).contact && Math.abs(bh.segment - segment) <= 2) {
				collideWith(bh);
			}
		}
	}

	/**
	 * Each particle row holds an age followed by x, y and z jitter; ages start staggered 0..n-1 so
	 * the trail has one particle of each age. A failed texture load prints a message and leaves
	 * effectTexture as it was.
	 */
	private void initEffects() {
		smokeParticles = new int[smokeCount][4];
		for (int i = 0; i < smokeCount; i++) {
			smokeParticles[i] = new int[4];
			smokeParticles[i][0] = i;
		}
		sparkLevel = 0;
		sparkParticles = new int[sparkCount][4];
		for (int j = 0; j < sparkCount; j++) {
			sparkParticles[j] = new int[4];
			sparkParticles[j][0] = j;
		}

		try {
			effectTexture = new Texture("/Res/fx.bmp", true);
		} catch (Exception exception1) {
			System.out.println("!!!exception!!! i02");
		}
	}

	/**
	 * Smoke grows by one particle per frame up to smokeCount while skidding above lowSpeed, or
	 * accelerating below 60 percent of gear 1's top speed, and only when not crashing or
	 * reversing. Otherwise it shrinks by 3; at zero the particles reset to staggered ages with
	 * fresh 0..9 jitter.
	 */
	public final void updateSmoke() {
		if (((speed > lowSpeed && (stateFlags & FLAG_FAST) != 0) ||
			 (speed < (gearTable[1][0] * 6 / 10) && (stateFlags & FLAG_ACCELERATING) != 0)) &&
			(stateFlags & FLAG_CRASHING) == 0 &&
			(stateFlags & FLAG_REVERSE) == 0) {

			smokeLevel++;
			if (smokeLevel > smokeCount) {
				smokeLevel = smokeCount;
			}
		} else {
			smokeLevel -= 3;
			if (smokeLevel < 0) {
				smokeLevel = 0;
			}
			if (smokeLevel == 0) {
				for (int i = 0; i < smokeCount; i++) {
					smokeParticles[i][0] = i;
					smokeParticles[i][1] = random.nextInt(10);
					smokeParticles[i][2] = random.nextInt(10);
					smokeParticles[i][3] = random.nextInt(10);
				}
			}
		}

		// While active, every particle gets new jitter and ages by one, wrapping to 0 at
		// smokeCount, so the trail keeps cycling.
		if (smokeLevel > 0) {
			for (int j = 0; j < smokeCount; j++) {
				smokeParticles[j][1] = random.nextInt(10);
				smokeParticles[j][2] = random.nextInt(10);
				smokeParticles[j][3] = random.nextInt(10);
				smokeParticles[j][0]++;
				if (smokeParticles[j][0] >= smokeCount) {
					smokeParticles[j][0] = 0;
				}
			}
		}
	}

	/**
	 * Only the last smokeLevel slots are drawn, two sprites each at the left and right rear
	 * corners. A particle sits (carLength + 8 * age) * 0.625 behind the car because forward is
	 * 4096 long and 80 / 524288 scales it down; with carLength 115 and age 0 that is 71. The side
	 * offset is half of carHalfWidth, and v3 is forward turned 90 degrees in the x-z plane.
	 */
	public final void renderSmoke(PrimitiveBatch p) {
		if (smokeLevel <= 0) {
			return;
		}

		Vector3D v1 = position;
		Vector3D v2 = forward;
		Vector3D v3 = new Vector3D(v2.z, v2.y, -v2.x);
		p.effect.setTransparency(true);
		p.setTexture(effectTexture);
		p.begin(83886080, 12368);

		for (int j = smokeCount - smokeLevel; j < smokeCount; j++) {
			// Sprites shrink with age: age 0 is drawn at 30 and age 5 at 20.
			int size = 15 - smokeParticles[j][0];
			p.addVertex(
				(v1.x - ((v2.x * (carLength + 8 * smokeParticles[j][0])) * 80) / 524288
				+ ((v3.x * carHalfWidth) / 8192)) + smokeParticles[j][1],
				v1.y + smokeParticles[j][2],
				(v1.z - ((v2.z * (carLength + 8 * smokeParticles[j][0])) * 80) / 524288
				+ ((v3.z * carHalfWidth) / 8192)) + smokeParticles[j][3]
			);
			p.addTexCoords(size * 2, size * 2, 0, 32, 0, 63, 31, 0);
			p.addVertex(
				(v1.x - ((v2.x * (carLength + 8 * smokeParticles[j][0])) * 80) / 524288
				- ((v3.x * carHalfWidth) / 8192)) + smokeParticles[j][1],
				v1.y + smokeParticles[j][2],
				(v1.z - ((v2.z * (carLength + 8 * smokeParticles[j][0])) * 80) / 524288
				- ((v3.z * carHalfWidth) / 8192)) + smokeParticles[j][3]
			);
			p.addTexCoords(size * 2, size * 2, 0, 32, 0, 63, 31, 0);
		}

		p.render();
		p.effect.setTransparency(false);
	}

	/**
	 * Sparks follow the nitro timer rather than the nitro flag, growing two per frame up to
	 * sparkCount and shrinking three per frame afterwards. Jitter is -7..6, since nextInt(14)
	 * gives 0..13.
	 */
	public final void updateSparks() {
		if (nitroTimer != 0) {
			sparkLevel += 2;
			if (sparkLevel > sparkCount) {
				sparkLevel = sparkCount;
			}
		} else {
			sparkLevel -= 3;
			if (sparkLevel < 0) {
				sparkLevel = 0;
			}
			if (sparkLevel == 0) {
				for (int i = 0; i < sparkCount; i++) {
					sparkParticles[i][0] = i;
					sparkParticles[i][1] = -7 + random.nextInt(14);
					sparkParticles[i][2] = -7 + random.nextInt(14);
					sparkParticles[i][3] = -7 + random.nextInt(14);
				}
			}
		}
		if (sparkLevel > 0) {
			for (int j = 0; j < sparkCount; j++) {
				sparkParticles[j][1] = -7 + random.nextInt(14);
				sparkParticles[j][2] = -7 + random.nextInt(14);
				sparkParticles[j][3] = -7 + random.nextInt(14);
				sparkParticles[j][0]++;
				if (sparkParticles[j][0] >= sparkCount) {
					sparkParticles[j][0] = 0;
				}
			}
		}
	}

	/**
	 * Placed like smoke, but each spark also rises by its age and grows with it: size is age / 2 +
	 * 10, so 10..15, drawn at twice that.
	 */
	public final void renderSparks(PrimitiveBatch p) {
		if (sparkLevel <= 0) {
			return;
		}

		Vector3D v1 = position;
		Vector3D v2 = forward;
		Vector3D v3 = new Vector3D(v2.z, v2.y, -v2.x);
		p.effect.setTransparency(true);
		p.setTexture(effectTexture);
		p.begin(83886080, 12368);

		for (int j1 = sparkCount - sparkLevel; j1 < sparkCount; j1++) {
			int size = sparkParticles[j1][0] * 50 / 100 + 10;
			p.addVertex(
				(v1.x - ((v2.x * (carLength + 8 * sparkParticles[j1][0])) * 80) / 524288 +
						((v3.x * carHalfWidth) / 8192)) + sparkParticles[j1][1],
				v1.y + sparkParticles[j1][0] + sparkParticles[j1][2],
				(v1.z - ((v2.z * (carLength + 8 * sparkParticles[j1][0])) * 80) / 524288 +
						((v3.z * carHalfWidth) / 8192)) + sparkParticles[j1][3]
			);
			p.addTexCoords(size * 2, size * 2, 0, 0, 0, 31, 31, 0);
			p.addVertex(
				(v1.x - ((v2.x * (carLength + 8 * sparkParticles[j1][0])) * 80) / 524288 -
						((v3.x * carHalfWidth) / 8192)) + sparkParticles[j1][1],
				v1.y + sparkParticles[j1][0] + sparkParticles[j1][2],
				(v1.z - ((v2.z * (carLength + 8 * sparkParticles[j1][0])) * 80) / 524288 -
						((v3.z * carHalfWidth) / 8192)) + sparkParticles[j1][3]
			);
			p.addTexCoords(size * 2, size * 2, 0, 0, 0, 31, 31, 0);
		}

		p.render();
		p.effect.setTransparency(false);
	}

	/**
	 * Brake lights follow FLAG_BRAKE or FLAG_BOOST from the last update. Headlights are on only
	 * when the camera's state is STATE_FALL or above STATE_BACK.
	 */
	public final void updateLights(Camera game) {
		if ((stateFlags & FLAG_BRAKE) == 0 && (stateFlags & FLAG_BOOST) == 0) {
			brakeLightsOn = false;
		} else {
			brakeLightsOn = true;
		}
		if (game.state != Camera.STATE_FALL && game.state <= Camera.STATE_BACK) {
			headLightsOn = false;
			return;
		}
		headLightsOn = true;
	}

	final void addAggression(int i) {
		// aggression stays in 0..2048. The index must be 0..5.
		aggression += aggressionSteps[i];
		if (aggression < 0) {
			aggression = 0;
		}
		if (aggression > 2048) {
			aggression = 2048;
		}
	}

	/**
	 * Computes 1.5x - x * x / 8192, an ease-out over 0..4096: 0 stays 0, 2048 becomes 2560 and
	 * 4096 stays 4096, so speed rises fast early in a gear and flattens near its top.
	 */
	final int easeInput(int i) {
		return i + ((i - ((i * i >> 12) + i >> 1)));
	}

	/**
	 * An S-curve over 0..4096: the lower half is (k * k / 4096 + k) / 4 with k = 2i, so 1024 gives
	 * 768 and 2048 gives 2048. The upper half adds half of easeInput(2(i - 2048)), so 4096 gives
	 * 4096. Small lateral force turns gently and the middle of the range turns fastest.
	 */
	final int easeCurve(int i) {
		int j = 0;
		int k = 0;
		if (i >= 2048) {
			k = (i - 2048) * 2;
			j = 2048 + ((k +
					   (k - ((k * k >> 12) + k >> 1)) >> 1));
		} else {
			k = i * 2;
			j = ((k * k >> 12) + k) >> 2;
		}
		return j;
	}

	/**
	 * Squares a 4096-based fraction: 2048 (one half) gives 1024 (one quarter). Inputs above 46340
	 * in size overflow int; here the inputs stay within plus or minus 4096.
	 */
	final int squareFixed(int i) {
		return (i * i) >> 12;
	}

	/**
	 * One row per CarRoster index; columns 0..2 are added into partsMid and 3..5 into partsMax by
	 * loadConfig.
	 */
	static int segmentBounds[][] = {
		{-4, -6, 0, -6, 5, 0},
		{10, 13, 0, 4, 16, 0},
		{-5, -7, 0, -5, 5, 0},
		{3, 2, 0, 5, 15, 0},
		{-1, 11, 0, -1, 15, 0}
	};
	/**
	 * Clamped to 0..2048 by addAggression; contacts raise it and every update lowers it by 24.
	 */
	public int aggression = 0;
	public int rank = 0;
	public int rankTimer = 0;
	public int eventCount;
	/**
	 * Static and rewritten by every update, so after several cars update it holds the last car's
	 * cell.
	 */
	static int surfaceFlags = 0;
	static int groundHeight = 0;
	Random random = new Random();
	/**
	 * Fixed-point one; forward, lateralForce and the 0..4096 fractions all use this scale.
	 */
	public static int unitScale = 4096;
	public static int crashDuration = 13;
	public static int crashStep = 128;
	Road track;
	/**
	 * 72 ints per segment in six rows of 12, each row holding two x, y, z points at offsets 3 and
	 * 6.
	 */
	int trackData[];
	int segment;
	int prevSegment;
	int nextSegment;
	/**
	 * Signed: negative while reversing, in convertSpeed units.
	 */
	int speed;
	int maxSpeed;
	int lowSpeed;
	int midSpeed;
	static int brakeTime;
	/**
	 * Progress within the current gear, from 0 up to gearTable[gearIndex][1]; negative values are
	 * resolved by shifting down in the same frame.
	 */
	int engineLoad;
	int gearRatio;
	int dragFactor;
	boolean started;
	int wheelTurn = 0;
	/**
	 * These steering values are static, so every Car instance and any outside reader share one
	 * copy.
	 */
	public static int steerValue;
	public static int steerBody;
	public static int steerStep;
	int brakeStep;
	int maxSteer;
	int steerGain;
	public static int steerRate;
	public static int slideTime;
	public static int lateralForce;
	int lateralStep;
	int lateralDamp;
	int pedalState;
	int pitchOffset;
	/**
	 * Rows are gears and row 0 is the standstill bound; columns are top speed, load to finish the
	 * gear, revs start, revs end and turn-rate factor.
	 */
	int gearTable[][] = new int[8][5];
	/**
	 * At least 1 after every update, since row gearIndex - 1 supplies the lower speed bound.
	 */
	int gearIndex;
	int topGear;
	int shiftDelay;
	int shiftDelayMax;
	int segmentProgress;
	int gradient;
	short surfaceDrags[] = new short[2];
	int surfaceDrag;
	/**
	 * surfaceKind is set by the edge tests in one update and read for drag in the next.
	 */
	public static int KIND_NONE = 0;
	public static int KIND_KERB = 1;
	public static int KIND_WALL = 2;
	int surfaceKind;
	/**
	 * Counted in units of 256 per charge; 768 is three charges.
	 */
	public static int initialNitro = 768;
	public static int nitroTicks = 40;
	public static int nitroLimit = 1280;
	public static int boostMultiplier = 2;
	int nitroShown;
	int nitroLevel;
	int nitroTimer;
	int nitroRefill;
	/**
	 * Single bits of stateFlags; several are set and cleared within one update, so their values
	 * are consistent only between updates.
	 */
	public static int FLAG_BRAKE = 1;
	public static int FLAG_PITCH_LIMIT = 2;
	public static int FLAG_NITRO = 4;
	public static int FLAG_BOUNCE = 8;
	public static int FLAG_REVERSE = 16;
	public static int FLAG_FACING_BACK = 32;
	public static int FLAG_CRASHING = 64;
	public static int FLAG_COLLIDING = 128;
	public static int FLAG_FAST = 256;
	public static int FLAG_ACCELERATING = 512;
	public static int FLAG_STEERING = 1024;
	public static int FLAG_BOOST = 4096;
	public static int FLAG_LEFT_SKID = 0x1000000;
	public static int FLAG_RIGHT_SKID = 0x2000000;
	/**
	 * Indices into the three-int box size arrays: forward reach, backward reach and half width.
	 */
	public static int DIM_POS_X = 0;
	public static int DIM_NEG_X = 1;
	public static int DIM_Z = 2;
	/**
	 * Assigned in the static block below; each REGION_ value is the matching HIT_ value shifted
	 * left four bits, which lets sweepCorners map regions back to sides with >> 4.
	 */
	public static int HIT_FRONT;
	public static int HIT_BACK;
	public static int HIT_LEFT;
	public static int HIT_RIGHT;
	public static int REGION_POS_X;
	public static int REGION_NEG_X;
	public static int REGION_NEG_Z;
	public static int REGION_POS_Z;
	public static int REGION_CENTER = 256;
	public static int HIT_CRASH = 512;
	public static int HIT_WALL = 1024;
	int stateFlags;
	int engineRevs;
	int dragForce;
	/**
	 * Static: x, y and z angles in 2048-per-turn units; update keeps y in 0..2047.
	 */
	public static Vector3D carAngle = new Vector3D();
	int prevAngleSum;
	int prevAngle;
	Vector3D position = new Vector3D();
	Matrix34 rotation = new Matrix34();
	Vector3D forward = new Vector3D();
	Vector3D cameraPos = new Vector3D();
	Vector3D corners[];
	Vector3D oldPosition = new Vector3D();
	Vector3D velocity = new Vector3D();
	/**
	 * Minus one means the row 36 side and plus one the row 0 side; updateTransforms multiplies the
	 * value into the kerb roll, so its sign picks the roll direction.
	 */
	private static int COLLISION_BEHIND = -1;
	private static int COLLISION_NONE = 0;
	private static int COLLISION_AHEAD = 1;
	int collisionKind;
	int collisionForce;
	int carWidth;
	int carLength;
	int carHalfWidth;
	/**
	 * Frames of spin after a hard wall or car contact above lowSpeed.
	 */
	private static int SPIN_RATE = 8;
	int spinSpeed;
	int bounceSpeed;
	int trackOffset;
	int cameraSegment;
	Matrix34 bodyMatrix = new Matrix34();
	AffineTrans bodyTrans = new AffineTrans();
	/**
	 * Half of segmentProgress's 4096 range, so the slope blend covers the first half of a segment.
	 */
	private static int INTERP_SCALE = 2048;
	int tireOffset[] = new int[2];
	int tireSpin[] = new int[2];
	int frameTime;
	int cameraMode;
	Vector3D crashPoint = new Vector3D();
	int crashState;
	int crashOffset;
	boolean reversing = false;
	int partsMin[] = new int[3];
	int partsMid[] = new int[3];
	int partsMax[] = new int[3];
	int lapSegments;
	int lapCount;
	int turboTime;
	/**
	 * Consecutive frames of HIT_WALL contact needed before collideWith turns a contact into a
	 * crash.
	 */
	public static int crashHitFrames = 4;
	int hitCount;
	int bumpTimer;
	/**
	 * Passes allowed in sweepCorners; steps counts down from here.
	 */
	public static int sweepSteps = 4;
	boolean brakeLightsOn;
	boolean headLightsOn;
	/**
	 * Particle slot counts; smokeLevel and sparkLevel never exceed them.
	 */
	private static int smokeCount = 6;
	int smokeParticles[][];
	int smokeLevel;
	private static int sparkCount = 12;
	int sparkParticles[][];
	int sparkLevel;
	Texture effectTexture;
	short carParams[] = new short[9];
	/**
	 * Starts false, so braking from the very first frame gives no sound until the brake has been
	 * released once.
	 */
	boolean brakeSoundArmed = false;
	/**
	 * Scratch vectors overwritten by getSurfaceHeight and getSegmentHeight on each call.
	 */
	private Vector3D upVector;
	private Vector3D offsetVector;
	Vector3D tmpCorner = new Vector3D();
	Vector3D tmpPos = new Vector3D();
	Matrix34 viewMatrix = new Matrix34();
	Matrix34 worldMatrix = new Matrix34();
	Vector3D tmpOffset = new Vector3D();
	AffineTrans tmpTrans = new AffineTrans();
	int wheelAngle = 0;
	/**
	 * Scratch corner and push shared by the resolveCorners and boxOverlap calls.
	 */
	Vector3D cornerBuf = new Vector3D();
	Vector3D cornerOut = new Vector3D();
	/**
	 * Written by resolveCorners and collideWith, and holds only the latest contact's offset.
	 */
	private Vector3D contactOffset;
	/**
	 * Starting at 20 keeps the contact sound silent for the first 20 updates.
	 */
	private int hornTimer = 20;
	static final int aggressionLimits[] = {
		2048, 1536, 1024, 768, 512, 256, 128, 96
	};

	/**
	 * Indexed by contact kind as called in this class: 0 adds 128 for a wall, 2 adds 8 for a kerb,
	 * 3 adds 64 for a car crash, 4 adds 1024 for an object crash, and 5 subtracts 24 every frame.
	 */
	static final int aggressionSteps[] = {
		128, 8, 8, 64, 1024, -24
	};

	static {
		// Side bits are 1, 2, 4 and 8 and region bits 16, 32, 64 and 128, leaving 256 for
		// REGION_CENTER, 512 for HIT_CRASH and 1024 for HIT_WALL free of overlap.
		HIT_FRONT = 1;
		HIT_BACK = 2;
		HIT_LEFT = 4;
		HIT_RIGHT = 8;
		REGION_POS_X = HIT_FRONT << 4;
		REGION_NEG_X = HIT_BACK << 4;
		REGION_NEG_Z = HIT_LEFT << 4;
		REGION_POS_Z = HIT_RIGHT << 4;
	}
}
