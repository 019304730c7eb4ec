/*
 * Runs a race's non-player cars: a pool of ten traffic controllers spawned ahead of the player and
 * freed once behind, plus optional ambient cars placed once at start. The constructor maps each
 * road segment to a checkpoint span, and update spawns a batch whenever the span ten segments
 * ahead changes. Traffic cars are drawn with an extra fixed rotation.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;

import java.util.Random;

final class Traffic {
	private Car player;
	public CarController[] cars;
	public int modelCount;
	private Random rng;
	public CarModel[] models;
	private int segmentCount;
	public CarController[] ambientCars;
	private short[][] spawnTable;
	private short[][] trackSpans;
	private short currentSpan;
	public int ambientCount;
	public boolean enabled;
	public boolean ambientEnabled;
	private AffineTrans tmpMatrix;
	private AffineTrans flipMatrix;

	public Traffic(Road road, Car car, TrackData trackData,
			CarModel carModel, boolean enable, int ambientCount, int laps,
			boolean reverse) {
		player = car;
		rng = new Random();
		tmpMatrix = new AffineTrans();
		flipMatrix = new AffineTrans();
		flipMatrix.setIdentity();
		flipMatrix.rotationY(1980);
		segmentCount = (road.segmentCount);
		enabled = enable;
		this.ambientCount = ambientCount;
		if (this.ambientCount > 0) {
			ambientEnabled = true;
		} else {
			ambientEnabled = false;
		}
		CarController.init(road, car, laps, reverse);
		if (ambientEnabled) {
			ambientCars = new CarController[ambientCount];
			for (int index = 0; index < ambientCount; index++) {
				// Slots are filled from the last one back. With three cars, slot 2 goes at segment
				// 6, slot 1 at 12 and slot 0 at 18, and speed rises by speedStep each step.
				ambientCars[ambientCount - 1 - index] = new CarController();
				ambientCars[ambientCount - 1 - index].ready = true;
				ambientCars[ambientCount - 1 - index].attach(carModel);
				ambientCars[ambientCount - 1 - index].placeOnTrack((ambientCount
						- 1 - index + 1), ((index + 1) * 6), 0,
						CarController.startSpeed, (CarController.baseSpeed
								+ index * CarController.speedStep), 22);
			}
		}
		if (enabled) {
			cars = new CarController[10];
			for (int index = 0; index < 10; index++) {
				cars[index] = new CarController();
				cars[index].ready = false;
			}
			// Starting at -1, the first check spawns only if the segment ahead lies inside a span.
			currentSpan = -1;
			// For each segment, [0] is the checkpoint span index or -1 for no traffic, and [1]
			// must be <= 0 to allow a spawn. Segment 0 keeps the default {0, 0} when no span
			// reaches it.
			spawnTable = new short[segmentCount][2];
			trackSpans = new short[trackData.checkpointCount][5];
			int lastEnd = 0;
			// With 100 segments and spans 10..30 and 50..120, segments 1..9 and 31..49 get -1,
			// 10..30 get span 0, and 50..99 get span 1 once its end is clamped to 99.
			for (int index = 0; index < trackData.checkpointCount; index++) {
				System.arraycopy(trackData.checkpoints[index], 0,
						trackSpans[index], 0, 5);
				short start = trackSpans[index][0];
				// segments between spans get no traffic
				if (start > lastEnd + 1) {
					for (int gap = lastEnd + 1; gap < start;
							 gap++) {
						spawnTable[gap][0] = -1;
						spawnTable[gap][1] = 0;
					}
				}
				int end;
				if ((end = trackSpans[index][1])
						> segmentCount - 1) {
					end = segmentCount - 1;
					trackSpans[index][1] = (short) end;
				}
				for (int seg = start; seg <= end;
						 seg++) {
					spawnTable[seg][0] = (short) index;
					spawnTable[seg][1] = 0;
				}
				lastEnd = end;
			}
			// Segments after the last span get no traffic; their [1] stays 0 from allocation.
			for (int gap = lastEnd + 1; gap < segmentCount; gap++) {
				spawnTable[gap][0] = -1;
			}
			modelCount = 4;
			models = new CarModel[modelCount];
			// Traffic models use roster rows 5..8 and have no wheels.
			for (int index = 0; index < modelCount; index++) {
				models[index] = new CarModel(CarRoster.CAR_NAMES[5 + index],
						"sunday driver", CarRoster.carDimensions[5
						+ index],
						false, CarRoster.iconRects[5 + index]);
			}
		}
	}

	public final void update() {
		if (!enabled) {
			return;
		}
		spawnTraffic();
		for (int index = 0; index < 10; index++) {
			CarController car;
			if ((car = cars[index]).ready) {
				// A car more than four segments behind the player is freed for reuse, unless
				// currentSpan is 0 or -1, when every ready car keeps updating.
				if (car.segment >= player.segment - 4
						|| currentSpan <= 0) {
					car.computeOffset();
					car.update();
				} else {
					car.ready = false;
				}
			}
		}
	}

	private void spawnTraffic() {
		if (player.reversing) {
			return;
		}
		try {
			// Wrapped so the index stays within 0..segmentCount-1; a batch spawns only when the
			// span here differs from the last one seen.
			int ahead = (player.segment
					+ 10 + segmentCount) % segmentCount;
			if (spawnTable[ahead][0] != currentSpan) {
				currentSpan = spawnTable[ahead][0];
				if (currentSpan >= 0) {
					int from = trackSpans[currentSpan][0];
					int to = trackSpans[currentSpan][1];
					int span = (to - from);
					int budget = 10;
					int lastModel = -1;
					if (from < ahead) {
						from = ahead;
					}
					// Kept at least 1 so the modulo below never divides by zero.
					if (span <= 0) {
						span = 1;
					}
					for (int index = from; index <= to; index++) {
						// The remainder takes the sign of nextInt, so negative draws always pass
						// and positive ones pass only at 10 or below; candidates must also be
						// multiples of 6.
						if (rng.nextInt() % span <= 10
								&& spawnTable[index][1] <= 0
								&& index % 6 == 0) {
							// At most ten cars spawn per batch.
							if (--budget < 0) {
								break;
							}
							int roll = Math.abs(rng.nextInt());
							int model;
							// avoid picking the same model twice in a row
							if ((model = roll % modelCount)
									== lastModel) {
								model++;
								model %= modelCount;
							}
							lastModel = model;
							if (!spawnCar(index, model, 3)) {
								break;
							}
							// With span 60, a car at segment 12 moves index to 24, the loop then
							// goes to 25, and the next candidate is segment 30.
							index += span / 10 + 6;
						}
					}
				}
			}
		} catch (Exception exception) {
			System.out.println("!!!exception!!! o01");
			RaceScene.lastMessage = "trflist:" + exception.toString();
		}
	}

	/**
	 * Takes the first free slot of the ten; returns false when all are busy, which ends the batch.
	 */
	private boolean spawnCar(int segment, int modelIndex, int lane) {
		for (int index = 0; index < 10; index++) {
			CarController car;
			if (!(car = cars[index]).ready) {
				car.ready = true;
				car.attach(models[modelIndex]);
				car.placeOnTrack(-1, segment, lane, 40, 0, 1);
				return true;
			}
		}
		return false;
	}

	public final void render(PrimitiveBatch primitiveBatch) {
		if (enabled) {
			for (int index = 0; index < 10; index++) {
				CarController car;
				// Only ready cars with contact set are drawn; traffic cars get flipMatrix after
				// their transform, ambient cars below do not.
				if ((car = cars[index]).ready && car.contact) {
					tmpMatrix.set(car.getTransform());
					tmpMatrix.mul(flipMatrix);
					car.model.draw(primitiveBatch, tmpMatrix, 0, 0);
				}
			}
		}
		if (ambientEnabled) {
			for (int index = 0; index < ambientCount; index++) {
				CarController car;
				if ((car = ambientCars[index]).ready
						&& car.contact) {
					car.model.draw(primitiveBatch, car.getTransform(), 0, 0);
				}
			}
		}
	}
}
