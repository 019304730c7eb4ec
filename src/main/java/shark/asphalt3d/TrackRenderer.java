/*
 * Loads the track's mesh segments and texture, and draws the track and a scrolling background for
 * one car's view. The constructor reads segment geometry, sorts the segments by sector and builds
 * per-sector lookups, then loads the texture and background image. Any failure is printed and
 * leaves the renderer partly built. renderTrack picks the segments in a window of sectors around
 * the car, plus nearby unsectored segments, and hands them to a PrimitiveBatch.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.Texture;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TrackRenderer {

	/**
	 * Number of sectors in a lap; sector numbers wrap modulo this value.
	 */
	private int sectorCount;
	private int segmentCount;
	/**
	 * Number of segments with a negative sector, which after sorting occupy indices 0 to
	 * hiddenCount-1.
	 */
	private int hiddenCount;
	private MeshData[] segments;
	private Texture texture;
	/**
	 * Per sector: the index of the first segment covering it (-1 if none), the segment count and
	 * the total triangles. Each segment covers its own sector and the six before it.
	 */
	private short[][] sectorIndex;
	private Image backgroundImage;
	private int skyColor;

	/**
	 * The order of calls matters, because buildSectorIndex sorts the segments that loadSegments
	 * fills.
	 */
	public TrackRenderer(int sectors) {
		try {
			this.sectorCount = sectors;
			this.loadSegments();
			this.buildSectorIndex();
			this.loadAssets();
		} catch (Exception ex) {
			System.out.println("!!!exception!!! f01");
		}

	}

	private void loadSegments() {
		String segmentPath = TrackData.pathFor((byte) 2);
		byte[] temp = new byte[20];
		// Room for 256 vertices of three shorts each, matching the 8-bit vertex indices in the
		// triangle records.
		short[] vertNums = new short[768];

		int modulesSize;

		try {
			InputStream iStream = segmentPath.getClass().getResourceAsStream(segmentPath);
			iStream.read(temp, 0, 4);
			this.segmentCount = TrackData.readShort(temp, 0, (byte) 1);
			this.segments = new MeshData[this.segmentCount];

			int k, l, m;
			int endVar, midVar;

			// Each segment starts with a 20-byte record: vertex count at 0, triangleCount
			// at 2, origin at 4, 6 and 8, flags at 12 and sector at 16.
			for (modulesSize = 0; modulesSize < this.segmentCount; ++modulesSize) {
				iStream.read(temp, 0, 20);
				this.segments[modulesSize] = new MeshData();
				k = TrackData.readShort(temp, 0, (byte) 1);
				this.segments[modulesSize].triangleCount = TrackData.readShort(temp, 2, (byte) 1);
				this.segments[modulesSize].originX = TrackData.readShort(temp, 4, (byte) 1);
				this.segments[modulesSize].originY = TrackData.readShort(temp, 6, (byte) 1);
				this.segments[modulesSize].originZ = TrackData.readShort(temp, 8, (byte) 1);
				this.segments[modulesSize].flags = temp[12];
				this.segments[modulesSize].sector = TrackData.readShort(temp, 16, (byte) 1);
				// Three coordinates per vertex, each relative to the segment origin.
				midVar = k * 3;

				for (l = 0; l < midVar; ++l) {
					iStream.read(temp, 0, 2);
					vertNums[l] = TrackData.readShort(temp, 0, (byte) 1);
				}

				midVar = this.segments[modulesSize].triangleCount;
				this.segments[modulesSize].texCoords = new int[midVar * 6];
				this.segments[modulesSize].coords = new int[midVar * 9];

				for (l = 0; l < midVar; ++l) {
					// Each triangle record is 10 bytes: three vertex indices, a tile byte, then
					// three u,v pairs.
					iStream.read(temp, 0, 10);

					int vIdx;
					for (m = 0; m < 3; ++m) {
						// Java bytes are signed, so 256 is added to read indices 128 to 255.
						if (temp[m] < 0) {
							vIdx = temp[m] + 256;
						} else {
							vIdx = temp[m];
						}

						// Final coordinates are the vertex plus the origin, times 4.
						this.segments[modulesSize].coords[l * 9 + m * 3] = (vertNums[vIdx * 3] + this.segments[modulesSize].originX) * 4;
						this.segments[modulesSize].coords[l * 9 + m * 3 + 1] = (vertNums[vIdx * 3 + 1] + this.segments[modulesSize].originY) * 4;
						this.segments[modulesSize].coords[l * 9 + m * 3 + 2] = (vertNums[vIdx * 3 + 2] + this.segments[modulesSize].originZ) * 4;
					}

					endVar = temp[3];

					// texture coordinates: 5 bits from the data, upper bits select the texture tile
					for (m = 0; m < 6; ++m) {
						vIdx = temp[4 + m];
						vIdx >>= 1;
						if (vIdx > 31) {
							vIdx = 31;
						}

						if (m % 2 == 0) {
							// The tile byte mod 4 picks the column, and divided by 4 the row, of a
							// 32-unit tile. Example: tile 6 adds 64 to u and 32 to v.
							vIdx += endVar % 4 << 5;
						} else {
							vIdx += endVar / 4 << 5;
						}

						this.segments[modulesSize].texCoords[l * 6 + m] = vIdx;
					}
				}
			}

			iStream.close();
		} catch (Exception ex) {
			System.out.println("!!!exception!!! f02");
		}

		System.gc();
	}

	private void buildSectorIndex() {
		int i = 0;

		int k;
		MeshData swap;
		// Sorts ascending by sector. Segments with negative sector end up first, which is what lets
		// hiddenCount index them as 0..hiddenCount-1.
		for (k = 0; k < this.segmentCount; ++k) {
			for (i = k + 1; i < this.segmentCount; ++i) {
				if (this.segments[k].sector > this.segments[i].sector) {
					swap = this.segments[k];
					this.segments[k] = this.segments[i];
					this.segments[i] = swap;
				}
			}
		}

		this.sectorIndex = new short[this.sectorCount][3];
		i = 0;

		int l;
		for (l = 0; l < this.sectorCount; ++l) {
			this.sectorIndex[l][0] = -1;
		}

		this.hiddenCount = 0;

		for (k = 0; k < this.segmentCount; ++k) {
			// Java's % keeps the dividend's sign, so only a negative sector can land here.
			if ((l = this.segments[k].sector % this.sectorCount) < 0) {
				++this.hiddenCount;
			} else {
				int rightEnd;
				if (l < 6) {
					rightEnd = 0;
					++i;
				} else {
					rightEnd = l - 6;
				}

				// Covers sectors l-6 through l, clamped at 0. i counts the clamped segments so
				// their missing sectors can be added at the end of the lap below.
				for (; rightEnd <= l; ++rightEnd) {
					if (this.sectorIndex[rightEnd][0] < 0) {
						this.sectorIndex[rightEnd][0] = (short) k;
					}

					++this.sectorIndex[rightEnd][1];
					short[] sectorRow = this.sectorIndex[rightEnd];
					sectorRow[2] = (short) (sectorRow[2] + this.segments[k].triangleCount);
				}
			}
		}

		// segments near the start also belong to the last sectors of the lap
		i += this.hiddenCount;

		// Relies on the sort: the segments counted in i directly follow the hidden ones. With 100
		// sectors and sector 2, sectors 96..99 are covered.
		for (k = this.hiddenCount; k < i; ++k) {
			for (l = this.segments[k].sector - 6 + this.sectorCount; l < this.sectorCount; ++l) {
				if (this.sectorIndex[l][0] < 0) {
					this.sectorIndex[l][0] = (short) k;
				}

				++this.sectorIndex[l][1];
				short[] wrapRow = this.sectorIndex[l];
				wrapRow[2] = (short) (wrapRow[2] + this.segments[k].triangleCount);
			}
		}

	}

	/**
	 * The texture and background come from TrackData paths 3 and 6.
	 */
	private void loadAssets() {
		try {
			this.texture = new Texture(TrackData.pathFor((byte) 3), true);
			this.backgroundImage = Image.createImage(TrackData.pathFor((byte) 6));
		} catch (Exception ex) {
			System.out.println("!!!exception!!! f03");
		}
	}

	/**
	 * Draws the background scrolled horizontally by angle, then fills below it with skyColor down
	 * to bottomY. The image must be at least scaledWidth wide.
	 */
	public final void drawBackground(Graphics g, int offsetY, int angle) {
		int top = 0;
		int anchor = 20;
		angle %= 360;
		top = -20;
		int imgW = offsetY / 2;

		// Once the anchor value 20 is added back, top ends up as offsetY / 2.
		top = top + imgW + anchor;
		imgW = scaledWidth;
		// Scrolls through three image widths per full turn. Example: angle 30 and width 240 give
		// 90 * 240 / 360 = 60.
		int j = 3 * angle % 360 * imgW / 360;
		int imgH = this.backgroundImage.getHeight();
		// Draws the image in two pieces so that the part scrolled off the right edge reappears on
		// the left.
		g.drawRegion(this.backgroundImage, 0, 0, imgW - j, imgH, 0, j, top, anchor);
		g.drawRegion(this.backgroundImage, imgW - j, 0, j, imgH, 0, 0, top, anchor);
		// horizonY is the distance from the background's top to where the fill starts.
		top += this.horizonY;
		g.setColor(this.skyColor);
		g.fillRect(0, top, imgW, this.bottomY - top);
	}

	/**
	 * Draws sectored segments whose sector lies in the window around the car, then nearby segments
	 * that have no sector.
	 */
	public final void renderTrack(PrimitiveBatch batch, Car car, int layer) {
		boolean drawn = false;
		int firstSector;
		int lastSector;
		if (!car.reversing) {
			// The window spans six sectors toward the previous and next segments. Example: segment
			// 10 with neighbors 9 and 11 gives sectors 4 to 16.
			firstSector = car.segment + (car.prevSegment - car.segment) * 6;
			lastSector = car.segment + (car.nextSegment - car.segment) * 6;
		} else {
			firstSector = car.segment + (car.prevSegment - car.segment) * 6;
			lastSector = car.segment + (car.nextSegment - car.segment) * 6;
		}

		// Both ends wrap into 0..sectorCount-1.
		lastSector %= this.sectorCount;
		if (lastSector < 0) {
			lastSector += this.sectorCount;
		}

		firstSector %= this.sectorCount;
		if (firstSector < 0) {
			firstSector += this.sectorCount;
		}

		batch.setTexture(this.texture);
		batch.begin(50331648, 12304);

		int seg;
		for (seg = this.hiddenCount; seg < this.segmentCount; ++seg) {
			// When first is above last, the window crosses the end of the lap, so sectors at
			// either end match, and equal ends match nothing. Layer -1 draws segments whose flags
			// are not 88, while any other layer draws only those whose flags are 88.
			if ((firstSector < lastSector && this.segments[seg].sector >= firstSector && this.segments[seg].sector <= lastSector || firstSector > lastSector && (this.segments[seg].sector >= firstSector || this.segments[seg].sector <= lastSector)) && (layer == -1 && this.segments[seg].flags != 88 || layer != -1 && this.segments[seg].flags == 88)) {
				batch.addArrays(this.segments[seg].coords, this.segments[seg].texCoords);
			}
		}

		seg = 0;

		// segments without a sector are drawn when close enough to the car
		for (; seg < this.hiddenCount; ++seg) {
			int dx;
			// The car position is shifted down by 2 to match the unscaled origins, since
			// coordinates were multiplied by 4. The limit is a distance of 10000 units.
			dx = (car.position.x >> 2) - this.segments[seg].originX;
			dx *= dx;
			int dz;
			dz = (car.position.z >> 2) - this.segments[seg].originZ;
			dz *= dz;
			if (dx + dz <= 100000000) {
				batch.addArrays(this.segments[seg].coords, this.segments[seg].texCoords);
			}
		}

		batch.render();
	}

	/**
	 * Layout widths and heights are scaled to the screen by ScreenScaler.
	 */
	private int scaledWidth = ScreenScaler.scaleX(128);
	private int horizonY = ScreenScaler.scaleY(91);
	private int bottomY = ScreenScaler.scaleY(160);
}
