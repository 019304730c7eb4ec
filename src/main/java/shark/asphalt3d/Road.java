/*
 * Holds a closed loop of track geometry and serves both drawing and ground queries from it. load
 * reads a stream of 7-point cross-section rows, one per segment, and turns each pair of
 * consecutive rows into six road quads and four raised wall quads, with the last segment joining
 * back to the first row; it then loads two textures and remaps per-section table columns into
 * cellData. updateVisibleOrder fills a six-entry ring of segment indices, and drawRoad, drawWalls
 * and drawSpriteMarkers walk that ring. The queries classifyCell, findCellIndex, getSurfaceHeight
 * and isLineOfSightClear read the same vertex arrays through XZ side-of-line tests. Several draw
 * and query methods share the preallocated scratch vectors and uvBuffer.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * load(track) must run before any draw or query, because vertices, wallVertices, cellData and the
 * textures stay null until then.
 */
final class Road {
	/**
	 * Segments in the closed loop; per-segment indices wrap modulo this value.
	 */
	public int segmentCount;
	/**
	 * Road quads, 72 ints per segment: six quads of four xyz vertices. Slots 2k and 2k+1 lie on
	 * either side of row point 3, with k=0 innermost. Each quad's vertex order is current-row A,
	 * current-row B, previous-row B, previous-row A.
	 */
	public int[] vertices;
	/**
	 * Filled by initHeadings, one per segment.
	 */
	public Matrix34[] slopeMatrices;
	/**
	 * Per segment, in the same 0..2048 angle units as headings.
	 */
	public int[] pitches;
	/**
	 * Per-segment direction in units where 2048 is one full turn, as the wrapping in headingDelta
	 * shows.
	 */
	public int[] headings;
	/**
	 * Four vertical quads per segment, 48 ints each segment: slots 0 and 2 stand on row points 1
	 * and 0, and slots 1 and 3 stand on points 5 and 6.
	 */
	private int[] wallVertices;
	/**
	 * Section index of each segment, used as the row into track.sectionData and cellData.
	 */
	private short[] segmentSections;
	public Texture roadTexture;
	public Texture markingTexture;
	/**
	 * Top-left texel of each of 16 cells in a 4x4 grid of 32-texel squares; for example, index 6
	 * is column 2, row 1, giving (64, 32).
	 */
	private short[][] uvOffsets;
	/**
	 * Four UV corner pairs reused by every draw call. clipQuadToNear reads the values drawWalls
	 * has just written here.
	 */
	private int[] uvBuffer=new int[8];
	private static int visibleCount = 6;
	/**
	 * Ring of visibleCount segment indices written by updateVisibleOrder.
	 */
	public int[] visibleOrder;
	/**
	 * Bit in a sprite's flags word: place the sprite midway between the two edge vertices.
	 */
	public static int FLAG_CENTERED = 1;
	/**
	 * Bit in a sprite's flags word: place the sprite on the outermost edge vertex.
	 */
	public static int FLAG_LEFT = 2;
	/**
	 * Twenty-seven shorts per section. Columns 0..2 are road cells, one per pair of road quads.
	 * Columns 3..6 are wall cells, where a negative value means the wall is neither drawn nor
	 * ray-tested. Sprite columns start at 11.
	 */
	private short[][] cellData;
	/**
	 * Last two arguments passed to addGridPatch by drawRoad, set by setEdgeSteps.
	 */
	int[] edgeSteps;

	/**
	 * Preallocates the scratch vectors and arrays that drawWalls and isLineOfSightClear overwrite
	 * on each call, so these methods must not run at the same time on one Road.
	 */
	public Road() {
		edgeSteps=new int[2];
		pointA = new Vector3D();
		pointB = new Vector3D();
		cornersLocal = new Vector3D[4];
		cornersView = new Vector3D[4];
		clipUvs = new int[16];
		clipVerts = new int[24];
		triA = new Vector3D();
		triB = new Vector3D();
		triC = new Vector3D();
		rayDir = new Vector3D();
		segmentCount = 0;
		vertices = null;
		visibleOrder = new int[Road.visibleCount];

		for (int i = 0; i < 4; ++i) {
			this.cornersLocal[i] = new Vector3D();
			this.cornersView[i] = new Vector3D();
		}
	}

	/**
	 * Reads the low byte first, so bytes 52 then 18 give 52 + 18*256 = 4660. Any failure,
	 * including end of stream, prints a message and returns 0, so a truncated file yields zeros
	 * instead of an exception.
	 */
	public final static int readUShort(DataInputStream input) {
		try {
			return input.readUnsignedByte() + input.readUnsignedByte() * 256;
		} catch (Exception ex) {
			System.out.println("!!!exception!!! m01");
			return 0;
		}
	}

	/**
	 * Parses the segment stream into vertices, wallVertices and segmentSections. Each row is a
	 * section index followed by 21 values (seven xyz points), and each segment spans the previous
	 * row and the current row.
	 */
	private void loadSegments(TrackData track) {
		String path = TrackData.pathFor((byte) 1);
		InputStream stream = getClass().getResourceAsStream(path);
		DataInputStream input = new DataInputStream(stream);
		try {
			// The first header value is read and discarded.
			readUShort(input);
			int total = readUShort(input);
			// For example, a total of 700 gives 100 segments. The sizes of all three arrays below
			// follow from this.
			segmentCount = total / 7;
			vertices = new int[segmentCount * 6 * 4 * 3];
			segmentSections = new short[segmentCount];
			wallVertices = new int[segmentCount * 4 * 4 * 3];
			// The first row is kept so the last segment can close the loop.
			int[] firstRow = new int[21];
			int[] prevRow = new int[21];
			int[] curRow = new int[21];
			// A row's section index comes before its 21 coordinates, so segment 0 takes the first
			// one.
			segmentSections[0] = (short) readUShort(input);

			for (int i = 0; i < 21; ++i) {
				// The short cast sign-extends before the scale by 4, so 65535 becomes -1 and then
				// -4.
				prevRow[i] = (short) readUShort(input);
				prevRow[i] *= 4;
				firstRow[i] = prevRow[i];
			}

			for (int seg = 0; seg < segmentCount - 1; ++seg) {
				segmentSections[seg + 1] = (short) readUShort(input);

				int k;
				for (k = 0; k < 21; ++k) {
					curRow[k] = (short) readUShort(input);
					curRow[k] *= 4;
				}

				// For k=0 the quads are points 3-2 (slot 0) and 4-3 (slot 1), for k=1 points 2-1
				// and 5-4, and for k=2 points 1-0 and 6-5. Multiplying by 3 turns a point index
				// into its x offset within the row.
				for (k = 0; k < 3; ++k) {
					int idxA;
					int idxB = (idxA = 3 - k) - 1;
					int idxC;
					int idxD = (idxC = 4 + k) - 1;
					idxA *= 3;
					idxB *= 3;
					idxC *= 3;
					idxD *= 3;
					setRoadQuad(seg, k * 2, curRow[idxA], curRow[idxA + 1], curRow[idxA + 2], curRow[idxB],
							curRow[idxB + 1], curRow[idxB + 2], prevRow[idxB], prevRow[idxB + 1], prevRow[idxB + 2],
							prevRow[idxA], prevRow[idxA + 1], prevRow[idxA + 2]);
					setRoadQuad(seg, k * 2 + 1, curRow[idxC], curRow[idxC + 1], curRow[idxC + 2], curRow[idxD],
							curRow[idxD + 1], curRow[idxD + 2], prevRow[idxD], prevRow[idxD + 1], prevRow[idxD + 2],
							prevRow[idxC], prevRow[idxC + 1], prevRow[idxC + 2]);
				}

				// Walls take their heights from this segment's own section.
				buildSegmentQuads(seg, prevRow, curRow, track, segmentSections[seg]);

				// The current row becomes the previous row of the next segment.
				for (k = 0; k < 21; ++k) {
					prevRow[k] = curRow[k];
				}
			}

			// The last segment closes the loop back to the first row.
			for (int k = 0; k < 3; ++k) {
				int idxA;
				int idxB = (idxA = 3 - k) - 1;
				int idxC;
				int idxD = (idxC = 4 + k) - 1;
				idxA *= 3;
				idxB *= 3;
				idxC *= 3;
				idxD *= 3;
				setRoadQuad(segmentCount - 1, k * 2, firstRow[idxA], firstRow[idxA + 1], firstRow[idxA + 2], firstRow[idxB],
						firstRow[idxB + 1], firstRow[idxB + 2], curRow[idxB], curRow[idxB + 1], curRow[idxB + 2], curRow[idxA],
						curRow[idxA + 1], curRow[idxA + 2]);
				setRoadQuad(segmentCount - 1, k * 2 + 1, firstRow[idxC], firstRow[idxC + 1], firstRow[idxC + 2], firstRow[idxD],
						firstRow[idxD + 1], firstRow[idxD + 2], curRow[idxD], curRow[idxD + 1], curRow[idxD + 2], curRow[idxC],
						curRow[idxC + 1], curRow[idxC + 2]);
			}

			// The closing segment runs from the last row read back to firstRow.
			buildSegmentQuads(segmentCount - 1, curRow, firstRow, track, segmentSections[segmentCount - 1]);
			// This must run after every road quad exists, since it reads slot 1 of each segment.
			// An exception earlier leaves headings, pitches and slopeMatrices null.
			initHeadings(vertices, segmentCount);
		} catch (Exception ex) {
			System.out.println("!!!exception!!! m02");
		} finally {
			try {
				input.close();
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * slot must be 0..5. Segment 2, slot 3 starts at 2*72 + 3*12 = 180.
	 */
	private void setRoadQuad(int seg, int slot, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
		int base = seg * 4 * 3 * 6 + slot * 12;
		this.vertices[base + 0] = x0;
		this.vertices[base + 1] = y0;
		this.vertices[base + 2] = z0;
		this.vertices[base + 3] = x1;
		this.vertices[base + 4] = y1;
		this.vertices[base + 5] = z1;
		this.vertices[base + 6] = x2;
		this.vertices[base + 7] = y2;
		this.vertices[base + 8] = z2;
		this.vertices[base + 9] = x3;
		this.vertices[base + 10] = y3;
		this.vertices[base + 11] = z3;
	}

	/**
	 * Same layout as setRoadQuad, with four slots and 48 ints per segment.
	 */
	private void setWallQuad(int seg, int slot, int x0, int y0, int z0, int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
		int base = seg * 4 * 4 * 3 + slot * 12;
		this.wallVertices[base + 0] = x0;
		this.wallVertices[base + 1] = y0;
		this.wallVertices[base + 2] = z0;
		this.wallVertices[base + 3] = x1;
		this.wallVertices[base + 4] = y1;
		this.wallVertices[base + 5] = z1;
		this.wallVertices[base + 6] = x2;
		this.wallVertices[base + 7] = y2;
		this.wallVertices[base + 8] = z2;
		this.wallVertices[base + 9] = x3;
		this.wallVertices[base + 10] = y3;
		this.wallVertices[base + 11] = z3;
	}

	/**
	 * Builds each wall by lifting two of its four vertices by a sectionData value times 32; a
	 * value of 3 gives 96 units. Each wall uses its own height column: 8 for slot 0, 6 for slot 1,
	 * 10 for slot 2 and 4 for slot 3. A zero height gives a flat, zero-height quad.
	 */
	private void buildSegmentQuads(int seg, int[] prevRow, int[] curRow, TrackData track, int section) {
		int dA = track.sectionData[section][8] * 32;
		int dB = track.sectionData[section][6] * 32;
		int dC = track.sectionData[section][10] * 32;
		int dD = track.sectionData[section][4] * 32;
		setWallQuad(seg, 0, curRow[3], curRow[4], curRow[5], curRow[3], curRow[4] + dA, curRow[5], 
				prevRow[3], prevRow[4] + dA, prevRow[5], prevRow[3], prevRow[4], prevRow[5]);
		setWallQuad(seg, 1, curRow[15], curRow[16] + dB, curRow[17], curRow[15], curRow[16], curRow[17], 
				prevRow[15], prevRow[16], prevRow[17], prevRow[15], prevRow[16] + dB, prevRow[17]);
		setWallQuad(seg, 2, curRow[0], curRow[1], curRow[2], curRow[0], curRow[1] + dC, curRow[2], 
				prevRow[0], prevRow[1] + dC, prevRow[2], prevRow[0], prevRow[1], prevRow[2]);
		setWallQuad(seg, 3, curRow[18], curRow[19] + dD, curRow[20], curRow[18], curRow[19], curRow[20], 
				prevRow[18], prevRow[19], prevRow[20], prevRow[18], prevRow[19] + dD, prevRow[20]);
	}

	/**
	 * loadSegments reads track.sectionData for wall heights. Both draw methods and the ray test
	 * need cellData from buildCells.
	 */
	public final void load(TrackData track) {
		loadSegments(track);
		loadTextures(track);
		buildCells(track);
	}

	/**
	 * Copies sectionData into cellData in the layout the draw methods index. Road columns are
	 * reversed, so cellData[0] is sectionData[2]. Each wall's texture column sits just before its
	 * height column in sectionData (7/8, 5/6, 9/10, 3/4). Subtracting 16 turns values below 16
	 * into negatives, which mark absent walls.
	 */
	private void buildCells(TrackData track) {
		int count = track.sectionData.length;
		this.cellData = new short[count][27];

		for (int i = 0; i < count; ++i) {
			this.cellData[i][0] = track.sectionData[i][2];
			this.cellData[i][1] = track.sectionData[i][1];
			this.cellData[i][2] = track.sectionData[i][0];
			this.cellData[i][3] = (short) (track.sectionData[i][7] - 16);
			this.cellData[i][4] = (short) (track.sectionData[i][5] - 16);
			this.cellData[i][5] = (short) (track.sectionData[i][9] - 16);
			this.cellData[i][6] = (short) (track.sectionData[i][3] - 16);

			for (int k = 7; k < 11; ++k) {
				this.cellData[i][k] = track.sectionData[i][k];
			}

			this.cellData[i][11] = track.sectionData[i][11];
			this.cellData[i][12] = track.sectionData[i][12];
			this.cellData[i][13] = track.sectionData[i][16];
			this.cellData[i][14] = track.sectionData[i][13];
			this.cellData[i][15] = track.sectionData[i][14];
			this.cellData[i][16] = track.sectionData[i][17];
			this.cellData[i][17] = track.sectionData[i][18];
			this.cellData[i][18] = track.sectionData[i][19];
			this.cellData[i][19] = track.sectionData[i][20];
			// Halving and then casting to byte wraps large values: 300 becomes 150 and then -106.
			this.cellData[i][20] = (byte) (track.sectionData[i][21] / 2);
			this.cellData[i][21] = (byte) (track.sectionData[i][22] / 2);
			this.cellData[i][22] = track.sectionData[i][23];
			this.cellData[i][23] = track.sectionData[i][24];
			this.cellData[i][24] = track.sectionData[i][25];
			this.cellData[i][25] = (byte) (track.sectionData[i][26] / 2);
			this.cellData[i][26] = (byte) (track.sectionData[i][27] / 2);
		}

	}

	/**
	 * If a texture fails to load, the message is recorded and the textures may stay null, but
	 * uvOffsets is still built.
	 */
	private void loadTextures(TrackData track) {
		try {
			this.roadTexture = new Texture(TrackData.pathFor((byte) 4), true);
			this.markingTexture = new Texture(TrackData.pathFor((byte) 5), true);
		} catch (Exception e) {
			System.out.println("!!!exception!!! m03");
			RaceScene.lastMessage = "Load Road Tex Failed";
		}

		this.uvOffsets = new short[16][2];

		for (int i = 0; i < 16; ++i) {
			int row = i / 4;
			int col = i % 4;
			this.uvOffsets[i][0] = (short) (32 * col);
			this.uvOffsets[i][1] = (short) (32 * row);
		}
	}

	/**
	 * Example with 100 segments and startSegment 2: below gives 2-4 = -2, wrapped to 98, so the
	 * ring is 98, 99, 0, 1, 2, 3. Otherwise the ring starts at 1 and runs 1..6.
	 */
	public final void updateVisibleOrder(int startSegment, boolean below) {
		int segmentIndex = startSegment;
		if (below) {
			segmentIndex = startSegment - (Road.visibleCount - 2);
		} else {
			segmentIndex = startSegment - 1;
		}
		// Only one correction is applied, so startSegment must already be a valid index.
		if (segmentIndex < 0) {
			segmentIndex += this.segmentCount;
		} else if (segmentIndex >= segmentCount) {
			segmentIndex -= this.segmentCount;
		}

		int cur = segmentIndex;

		for (int k = 0; k < Road.visibleCount; ++k) {
			this.visibleOrder[k] = cur;
			++cur;
			if (cur >= segmentCount) {
				cur -= this.segmentCount;
			}
		}

	}

	/**
	 * Columns 0 and 1 of segments whose index is within one of curSection get steps 1 and 8. Every
	 * other case, including the outermost column 2, gets 1 and 1. The difference is taken without
	 * wrapping around the loop.
	 */
	final void setEdgeSteps(int section, int segmentIndex, int curSection) {
		if (section == 2) {
			this.edgeSteps[0] = 1;
			this.edgeSteps[1] = 1;
		} else { int diff;
			if((diff = segmentIndex - curSection) != 0 && diff != -1 && diff != 1) {
				this.edgeSteps[0] = 1;
				this.edgeSteps[1] = 1;
			} else {
				this.edgeSteps[0] = 1;
				this.edgeSteps[1] = 8;
			}
		}

	}

	/**
	 * Draws road cells for columns from..end-1 of each segment in the visible ring. Each column
	 * owns two quads (24 ints), which is why offset skips from*24.
	 */
	public final void drawRoad(PrimitiveBatch batch, int curSection, int from, int end) {
		batch.setTexture(this.roadTexture);
		batch.effect.setTransparency(false);
		batch.begin(67108864, 12304);
		int offset = from * 4 * 3 * 2;

		for (int i = 0; i < Road.visibleCount; ++i) {
			int vIndex = this.visibleOrder[i] * 4 * 3 * 6 + offset;

			for (int col = from; col < end; ++col) {
				short cell;
				// A negative cell draws nothing, but vIndex still advances so the next column
				// lines up.
				if ((cell = cellData[segmentSections[this.visibleOrder[i]]][col]) < 0) {
					vIndex += 24;
				} else {
					short u = this.uvOffsets[cell][0];
					short v = this.uvOffsets[cell][1];
					setEdgeSteps(col, this.visibleOrder[i], curSection);
					// The second quad swaps the v values, so the pair is textured as mirror images
					// across the centre point.
					this.uvBuffer[0] = (u + 31); this.uvBuffer[1] = (v + 31);
					this.uvBuffer[2] = (u + 31); this.uvBuffer[3] = (v + 0);
					this.uvBuffer[4] = (u + 0); this.uvBuffer[5] = (v + 0);
					this.uvBuffer[6] = (u + 0); this.uvBuffer[7] = (v + 31);
					batch.addGridPatch(this.vertices, vIndex, this.uvBuffer, 0, edgeSteps[0], edgeSteps[1]);
					this.uvBuffer[0] = (u + 31); this.uvBuffer[1] = (v + 0);
					this.uvBuffer[2] = (u + 31); this.uvBuffer[3] = (v + 31);
					this.uvBuffer[4] = (u + 0); this.uvBuffer[5] = (v + 31);
					this.uvBuffer[6] = (u + 0); this.uvBuffer[7] = (v + 0);
					batch.addGridPatch(this.vertices, vIndex + 12, this.uvBuffer, 0, edgeSteps[0], edgeSteps[1]);
					vIndex += 24;
				}
			}
		}

		batch.render();
	}

	Vector3D pointA;
	Vector3D pointB;
	Vector3D[] cornersLocal;
	Vector3D[] cornersView;
	int[] clipUvs;
	int[] clipVerts;
	private static int NEAR_PLANE = 224;
	Vector3D triA;
	Vector3D triB;
	Vector3D triC;
	Vector3D rayDir;
	int[] quadOrder = new int[]{1, 0, 3, 1, 3, 2, 5, 4, 7, 5, 7, 6, 9, 8, 11, 9, 11, 10, 13, 12, 15, 13, 15, 14, 17, 16, 19, 17, 19, 18, 21, 20, 23, 21, 23, 22};
	int[] triOrder = new int[]{1, 0, 3, 1, 3, 2, 5, 4, 7, 5, 7, 6, 9, 8, 11, 9, 11, 10, 13, 12, 15, 13, 15, 14};

	/**
	 * Draws the wall quads of visible segments 1..5. Walls near the camera in the focus segments
	 * are subdivided or clipped against the near plane.
	 */
	public final void drawWalls(PrimitiveBatch batch, int focusSegment, Camera camera) {
		boolean firstNear = false;
		boolean secondNear = false;
		batch.setTexture(this.markingTexture);
		batch.begin(67108864, 12304);
		// Uses wall slot 0 of the second ring segment, flattened to y=0; vertices 0 and 3 are its
		// current-row and previous-row base points. If that wall is within 400 of the eye,
		// even-numbered walls get special handling; otherwise slot 1 is tested for the
		// odd-numbered walls. At most one flag ends up true.
		int wallBase = this.visibleOrder[1] * 4 * 4 * 3;
		this.pointA.set(this.wallVertices[wallBase + 0], 0, this.wallVertices[wallBase + 2]);
		this.pointB.set(this.wallVertices[wallBase + 9], 0, this.wallVertices[wallBase + 11]);
		if (FixedMath.distanceToSegment(this.pointA, this.pointB, camera.eye) < 400L) {
			secondNear = true;
		} else {
			wallBase += 12;
			this.pointA.set(this.wallVertices[wallBase + 0], 0, this.wallVertices[wallBase + 2]);
			this.pointB.set(this.wallVertices[wallBase + 9], 0, this.wallVertices[wallBase + 11]);
			if (FixedMath.distanceToSegment(this.pointA, this.pointB, camera.eye) < 400L) {
				firstNear = true;
			}
		}

		for (int vis = 1; vis < Road.visibleCount; ++vis) {
			int seg;
			int vb = (seg = this.visibleOrder[vis]) * 4 * 4 * 3;

			for (int side = 0; side < 4; ++side) {
				short cell;
				if ((cell = cellData[segmentSections[seg]][3 + side]) < 0) {
					vb += 12;
				} else {
					short u = this.uvOffsets[cell][0];
					short v = this.uvOffsets[cell][1];
					if (side % 2 == 0) {
						this.uvBuffer[0] = (u + 31); this.uvBuffer[1] = (v + 31);
						this.uvBuffer[2] = (u + 31); this.uvBuffer[3] = (v + 0);
						this.uvBuffer[4] = (u + 0) ; this.uvBuffer[5] = (v + 0);
						this.uvBuffer[6] = (u + 0) ; this.uvBuffer[7] = (v + 31);
					} else {
						this.uvBuffer[0] = (u + 31); this.uvBuffer[1] = (v + 0);
						this.uvBuffer[2] = (u + 31); this.uvBuffer[3] = (v + 31);
						this.uvBuffer[4] = (u + 0) ; this.uvBuffer[5] = (v + 31);
						this.uvBuffer[6] = (u + 0) ; this.uvBuffer[7] = (v + 0);
					}

					// Offset of this segment from focusSegment, with no wrapping.
					int rel = seg - focusSegment;
					if (!secondNear && side % 2 == 0 || !firstNear && side % 2 == 1) {
						batch.addQuadVertices(this.wallVertices, vb, this.uvBuffer, 0);
						vb += 12;
					} else {
						// Segments at offsets -1 and 0 get near-plane handling, offset 1 gets a
						// 6-by-1 grid, and any other offset is a plain quad.
						switch (rel) {
							default:
								batch.addQuadVertices(this.wallVertices, vb, this.uvBuffer, 0);
								vb += 12;
								break;
							case -1:
							case 0:
								for (int K = 0; K < 4; ++K) {
									this.cornersLocal[K].set(this.wallVertices[vb + K * 3], this.wallVertices[vb + K * 3 + 1], this.wallVertices[vb + K * 3 + 2]);
									this.cornersView[K].set(camera.viewMatrix.transform(this.cornersLocal[K]));
								}

								// Quads crossing the near plane are clipped before drawing.
								if (!this.allInFront()) {
									this.clipQuadToNear();
									int clipCount;
									// Only a quad with exactly two corners behind the plane yields
									// four points. One corner behind yields five points and three
									// behind yields three, and in those cases nothing is drawn.
									if ((clipCount = this.clipQuadToNear()) == 4) {
										batch.addGridPatch(this.clipVerts, 0, this.clipUvs, 0, 3, 3);
									}
								} else {
									batch.addGridPatch(this.wallVertices, vb, this.uvBuffer, 0, 3, 2);
								}
								vb += 12;
								break;
							case 1:
								batch.addGridPatch(this.wallVertices, vb, this.uvBuffer, 0, 6, 1);
								vb += 12;
						}
					}
				}
			}
		}

		batch.render();
	}

	/**
	 * True only if every corner's view-space z is strictly greater than NEAR_PLANE (224).
	 */
	final boolean allInFront() {
		if (this.cornersView[0].z <= NEAR_PLANE) {
			return false;
		} else if (this.cornersView[1].z <= NEAR_PLANE) {
			return false;
		} else if (this.cornersView[2].z <= NEAR_PLANE) {
			return false;
		} else {
			return !(this.cornersView[3].z <= NEAR_PLANE);
		}
	}

	/**
	 * Walks the four edges and emits kept corners and plane crossings into clipVerts and clipUvs.
	 * It interpolates the untransformed corners, and uses view z only to locate the crossing.
	 * Returns the number of points written.
	 */
	final int clipQuadToNear() {
		int count = 0;

		for (int edge = 0; edge < 4; ++edge) {
			int next = (edge + 1) % 4;
			if (this.cornersView[edge].z >= NEAR_PLANE || this.cornersView[next].z >= NEAR_PLANE) {
				if (this.cornersView[edge].z > NEAR_PLANE && this.cornersView[next].z > NEAR_PLANE) {
					this.clipVerts[count * 3] = this.cornersLocal[next].x;
					this.clipVerts[count * 3 + 1] = this.cornersLocal[next].y;
					this.clipVerts[count * 3 + 2] = this.cornersLocal[next].z;
					this.clipUvs[count * 2] = this.uvBuffer[next * 2];
					this.clipUvs[count * 2 + 1] = this.uvBuffer[next * 2 + 1];
					++count;
				} else if (this.cornersView[edge].z > NEAR_PLANE && this.cornersView[next].z < NEAR_PLANE) {
					// Crossing as a fraction in 64ths along the edge. Example: edge z 100, next z
					// 356 gives 64*124/256 = 31, so the point lies 31/64 of the way along.
					int ratio = 64 * (NEAR_PLANE - this.cornersView[edge].z) / (this.cornersView[next].z - this.cornersView[edge].z);
					this.clipVerts[count * 3] = this.cornersLocal[edge].x + (this.cornersLocal[next].x - this.cornersLocal[edge].x) * ratio / 64;
					this.clipVerts[count * 3 + 1] = this.cornersLocal[edge].y + (this.cornersLocal[next].y - this.cornersLocal[edge].y) * ratio / 64;
					this.clipVerts[count * 3 + 2] = this.cornersLocal[edge].z + (this.cornersLocal[next].z - this.cornersLocal[edge].z) * ratio / 64;
					this.clipUvs[count * 2] = this.uvBuffer[edge * 2] + (this.uvBuffer[next * 2] - this.uvBuffer[edge * 2]) * ratio / 64;
					this.clipUvs[count * 2 + 1] = this.uvBuffer[edge * 2 + 1] + (this.uvBuffer[next * 2 + 1] - this.uvBuffer[edge * 2 + 1]) * ratio / 64;
					++count;
				} else if (this.cornersView[edge].z < NEAR_PLANE && this.cornersView[next].z >= NEAR_PLANE) {
					int ratio = 64 * (NEAR_PLANE - this.cornersView[edge].z) / (this.cornersView[next].z - this.cornersView[edge].z);
					this.clipVerts[count * 3] = this.cornersLocal[edge].x + (this.cornersLocal[next].x - this.cornersLocal[edge].x) * ratio / 64;
					this.clipVerts[count * 3 + 1] = this.cornersLocal[edge].y + (this.cornersLocal[next].y - this.cornersLocal[edge].y) * ratio / 64;
					this.clipVerts[count * 3 + 2] = this.cornersLocal[edge].z + (this.cornersLocal[next].z - this.cornersLocal[edge].z) * ratio / 64;
					this.clipUvs[count * 2] = this.uvBuffer[edge * 2] + (this.uvBuffer[next * 2] - this.uvBuffer[edge * 2]) * ratio / 64;
					this.clipUvs[count * 2 + 1] = this.uvBuffer[edge * 2 + 1] + (this.uvBuffer[next * 2 + 1] - this.uvBuffer[edge * 2 + 1]) * ratio / 64;
					++count;
					this.clipVerts[count * 3] = this.cornersLocal[next].x;
					this.clipVerts[count * 3 + 1] = this.cornersLocal[next].y;
					this.clipVerts[count * 3 + 2] = this.cornersLocal[next].z;
					this.clipUvs[count * 2] = this.uvBuffer[next * 2];
					this.clipUvs[count * 2 + 1] = this.uvBuffer[next * 2 + 1];
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Runs two sprite passes with the marking texture: pass 0 uses the first begin mode and pass 1
	 * the second. Transparency is restored to off afterwards.
	 */
	public final void drawOverlays(PrimitiveBatch batch) {
		batch.effect.setTransparency(true);
		batch.setTexture(this.markingTexture);
		batch.begin(83886080, 12368);
		this.drawSpriteMarkers(batch, 0);
		batch.render();
		batch.begin(83886080, 12304);
		this.drawSpriteMarkers(batch, 1);
		batch.render();
		batch.effect.setTransparency(false);
	}

	/**
	 * pass 0 handles sprite kinds 0 and 1, and pass 1 handles kinds 2 and 3. Only the first five
	 * ring segments are visited.
	 */
	private void drawSpriteMarkers(PrimitiveBatch batch, int pass) {
		pass <<= 1;

		for (int i = 0; i < Road.visibleCount - 1; ++i) {
			int seg;
			// Only odd-numbered segments carry sprites.
			if ((seg = this.visibleOrder[i]) % 2 != 0) {
				short cell = this.segmentSections[seg];

				byte palette;
				for (int k = pass; k < 2 + pass; ++k) {
					// Adding 48 or 60 selects road slot 4 or 5, the outermost quads. Offsets 0 and
					// 3 pick vertex 0 or vertex 1, the current-row pair, and vertA is always the
					// outermost row point (0 or 6).
					int base = seg * 4 * 3 * 3 * 2;
					byte vertA;
					byte vertB;
					switch (k) {
						case 0:
							palette = 14;
							base += 48;
							vertA = 3;
							vertB = 0;
							break;
						case 1:
							palette = 11;
							base += 60;
							vertA = 0;
							vertB = 3;
							break;
						case 2:
							palette = 22;
							base += 48;
							vertA = 3;
							vertB = 0;
							break;
						default:
							palette = 17;
							base += 60;
							vertA = 0;
							vertB = 3;
					}

					int sz;
					// The column value minus 20 is the sprite's cell in uvOffsets. Values below 20
					// mean no sprite of this kind.
					if ((sz = this.cellData[cell][palette] - 20) >= 0) {
						short flagsWord = this.cellData[cell][palette + 1];
						int sizeY;
						// A negative size is read as an unsigned byte.
						if ((sizeY = this.cellData[cell][palette + 2]) < 0) {
							sizeY += 256;
						}

						int scaleY;
						// Example for kinds 0 and 1: size 160 gives (160-128)*4 = 128, so the lift
						// is 256. For kinds 2 and 3, size 64 gives 256 and a lift of 62*256/128 =
						// 124.
						if (k < 2) {
							sizeY = (sizeY - 128) * 4;
							scaleY = 128 + sizeY;
						} else {
							sizeY *= 4;
							scaleY = 62 * sizeY / 128;
						}

						if ((flagsWord & FLAG_CENTERED) != 0) {
							batch.addVertex((this.vertices[base + vertA + 0] + this.vertices[base + vertB + 0]) / 2, (this.vertices[base + vertA + 1] + this.vertices[base + vertB + 1]) / 2 + scaleY, (this.vertices[base + vertA + 2] + this.vertices[base + vertB + 2]) / 2);
						} else if ((flagsWord & FLAG_LEFT) != 0) {
							batch.addVertex(this.vertices[base + vertA + 0], this.vertices[base + vertA + 1] + scaleY, this.vertices[base + vertA + 2]);
						} else {
							batch.addVertex(this.vertices[base + vertB + 0], this.vertices[base + vertB + 1] + scaleY, this.vertices[base + vertB + 2]);
						}

						short u0 = this.uvOffsets[sz][0];
						short v0 = this.uvOffsets[sz][1];
						if (k < 2) {
							batch.addTexCoords(256, 256, 0, u0, v0, u0 + 31, v0 + 31, 0);
						} else {
							// Scales 256 by the fraction of the 31-texel cell covered by the
							// sub-range; 0..15 gives 256*15/31 = 123.
							int texW = 256 * (this.cellData[cell][palette + 4] - this.cellData[cell][palette + 3]) / 31;
							batch.addTexCoords(texW, sizeY, 0, u0 + this.cellData[cell][palette + 3], v0, u0 + this.cellData[cell][palette + 4], v0 + 31, 0);
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the turn to the next segment, wrapped into -1024..1024. For example, heading 2000
	 * followed by 40 gives -1960 + 2048 = 88.
	 */
	final int headingDelta(int index) {
		int next = ((index %= this.segmentCount) + 1) % this.segmentCount;
		int nextHeading = this.headings[next];
		int heading = this.headings[index];
		int delta;
		if ((delta = nextHeading - heading) > 1024) {
			delta -= 2048;
		} else if (delta < -1024) {
			delta += 2048;
		}

		return delta;
	}

	/**
	 * Uses vertices 2 and 1 of slot 1, which are row point 3 of the previous and current rows.
	 * Heading and pitch therefore follow the centre line of each segment.
	 */
	private void initHeadings(int[] coords, int count) {
		this.slopeMatrices = new Matrix34[count];
		this.pitches = new int[count];
		this.headings = new int[count];
		Vector3D vecA = new Vector3D();
		Vector3D vecB = new Vector3D();

		for (int k = 0; k < count; ++k) {
			this.slopeMatrices[k] = new Matrix34();
			this.pitches[k] = 0;
			this.headings[k] = 0;
			int base = k * 4 * 3 * 6 + 12;
			vecA.x = coords[base + 6];
			vecA.y = coords[base + 7];
			vecA.z = coords[base + 8];
			vecB.x = coords[base + 3];
			vecB.y = coords[base + 4];
			vecB.z = coords[base + 5];
			int heading = FixedMath.headingOf(vecA, vecB);
			int pitch = FixedMath.pitchOf(vecA, vecB);

			// These loops leave both angles in 0..2048 inclusive.
			while (heading < 0) {
				heading += 2048;
			}

			while (pitch < 0) {
				pitch += 2048;
			}

			while (heading > 2048) {
				heading -= 2048;
			}

			while (pitch > 2048) {
				pitch -= 2048;
			}

			this.pitches[k] = pitch;
			this.headings[k] = heading;
			// Applies a Y rotation by heading, then an X rotation by minus pitch, then a Y
			// rotation by minus heading, in that call order.
			this.slopeMatrices[k].setIdentity();
			this.slopeMatrices[k].rotateY(heading);
			this.slopeMatrices[k].rotateX(-pitch);
			this.slopeMatrices[k].rotateY(-heading);
		}

	}

	/**
	 * Returns which road slot (0..5) holds (px, pz), stepping outward from the centre line on one
	 * side. Slot 0's test splits the two sides. A point beyond the outermost tested line still
	 * gets slot 4 or 5.
	 */
	final int classifyCell(int px, int pz, int cell) {
		int result = 0;
		int off = cell * 4 * 3 * 3 * 2;
		if (this.isOnPositiveSide(px, pz, off)) {
			off += 24;
			if (this.isOnPositiveSide(px, pz, off)) {
				off += 24;
				if (this.isOnPositiveSide(px, pz, off)) {
					result = 4;
				} else {
					result = 2;
				}
			} else {
				result = 0;
			}
		} else {
			off += 12;
			if (this.isOnPositiveSide(px, pz, off)) {
				result = 1;
			} else {
				off += 24;
				if (this.isOnPositiveSide(px, pz, off)) {
					result = 3;
				} else {
					result = 5;
				}
			}
		}

		return result;
	}

	/**
	 * Returns segment<<8 plus slot; segment 12, slot 3 gives 3075. If the point lies past the
	 * current-row or previous-row edge of its slot, it moves one segment (with wrap) and
	 * classifies again, only once.
	 */
	final int findCellIndex(int px, int pz, int cell) {
		int side = this.classifyCell(px, pz, cell);
		int shift;
		if ((shift = this.sideOfPlane(px, pz, cell * 4 * 3 * 3 * 2 + side * 12)) == 0) {
			return (cell << 8) + side;
		} else {
			cell = (cell + shift + this.segmentCount) % this.segmentCount;
			int side2 = this.classifyCell(px, pz, cell);
			return (cell << 8) + side2;
		}
	}

	/**
	 * Decodes the packed index and takes the surface height using the higher corner of each row.
	 */
	final int getSurfaceHeight(int px, int pz, int cell) {
		int foundIndex = this.findCellIndex(px, pz, cell);
		return this.computeSurfaceHeight(px, pz, foundIndex >> 8, foundIndex & 255, true);
	}

	/**
	 * With useMax, the height blends from the previous row's height (lo) to the current row's
	 * height (hi) by the point's projection onto the slot's B edge. Example: lo 100, hi 300, edge
	 * length 1000 and projection 250 give 100 + 200*250/1000 = 150. A zero-length edge returns lo.
	 */
	final int computeSurfaceHeight(int px, int pz, int seg, int slot, boolean useMax) {
		int base = seg * 4 * 3 * 6 + 12 * slot;
		int dx = px - this.vertices[base + 6];
		int dz = pz - this.vertices[base + 8];
		int ex = this.vertices[base + 3] - this.vertices[base + 6];
		int ez = this.vertices[base + 5] - this.vertices[base + 8];
		int hi;
		int lo;
		if (useMax) {
			hi = Math.max(this.vertices[base + 4], this.vertices[base + 1]);
			lo = Math.max(this.vertices[base + 7], this.vertices[base + 10]);
		} else {
			hi = this.vertices[base + 7];
			lo = this.vertices[base + 4];
		}

		int range = hi - lo;
		int dot = ex * dx + ez * dz;
		int len;
		if ((len = Util3D.sqrt(ex * ex + ez * ez)) == 0) {
			return lo;
		} else {
			dot /= len;
			return lo + range * dot / len;
		}
	}

	/**
	 * Tests the start-to-end segment against road and wall triangles, walking from fromSeg toward
	 * toSeg. A single hit is tolerated, and a second hit returns false. toSeg itself is never
	 * tested. When fromSeg equals toSeg, dir is 0 and one segment is tested.
	 */
	final boolean isLineOfSightClear(int fromSeg, int toSeg, Vector3D start, Vector3D end) {
		byte dir = 0;
		if (toSeg != fromSeg) {
			dir = (byte)(toSeg <= fromSeg ? -1 : 1);
		}

		int seg = fromSeg % this.segmentCount;
		++Road.queryCount;
		int hits = 0;

		while (true) {
			int base = seg * 4 * 3 * 6;

			int ia;
			int ib;
			int ic;
			// Reads 24 quadOrder entries, which is 8 triangles covering road slots 0..3. Each quad
			// is split along its vertex 1 to vertex 3 diagonal.
			for (ia = 0; ia < 24; ia += 3) {
				++Road.testCount;
				ib = base + 3 * this.quadOrder[ia + 0];
				int ib1 = base + 3 * this.quadOrder[ia + 1];
				int ic1 = base + 3 * this.quadOrder[ia + 2];
				this.rayDir.set(end);
				this.triA.set(this.vertices[ib + 0], this.vertices[ib + 1], this.vertices[ib + 2]);
				this.triB.set(this.vertices[ib1 + 0], this.vertices[ib1 + 1], this.vertices[ib1 + 2]);
				this.triC.set(this.vertices[ic1 + 0], this.vertices[ic1 + 1], this.vertices[ic1 + 2]);
				if (FixedMath.segmentHitsTriangle(this.triA, this.triB, this.triC, start, this.rayDir)) {
					if (hits >= 1) {
						return false;
					}

					++hits;
				}
			}

			base = seg * 4 * 4 * 3;

			for (ia = 0; ia < 24; ia += 3) {
				// Each wall is two triangles (6 entries), so ia/6 gives the wall slot. Walls with
				// negative cells are skipped, as in drawWalls.
				if (this.cellData[this.segmentSections[seg]][3 + ia / 6] >= 0) {
					++Road.testCount;
					ib = base + 3 * this.triOrder[ia + 0];
					ic = base + 3 * this.triOrder[ia + 1];
					int id = base + 3 * this.triOrder[ia + 2];
					this.rayDir.set(end);
					this.triA.set(this.wallVertices[ib + 0], this.wallVertices[ib + 1], this.wallVertices[ib + 2]);
					this.triB.set(this.wallVertices[ic + 0], this.wallVertices[ic + 1], this.wallVertices[ic + 2]);
					this.triC.set(this.wallVertices[id + 0], this.wallVertices[id + 1], this.wallVertices[id + 2]);
					if (FixedMath.segmentHitsTriangle(this.triA, this.triB, this.triC, start, this.rayDir)) {
						if (hits >= 1) {
							return false;
						}

						++hits;
					}
				}
			}

			if ((seg = (seg + dir) % this.segmentCount) == toSeg) {
				return true;
			}
		}
	}

	/**
	 * Returns 1 if (px, pz) is across the current-row edge (vertices 0 to 1) from vertex 2.
	 * Returns -1 if it is across the previous-row edge (vertices 2 to 3) from vertex 1. Returns 0
	 * otherwise.
	 */
	final int sideOfPlane(int px, int pz, int base) {
		int dxA = this.vertices[base] - this.vertices[base + 3];
		int dzA = this.vertices[base + 2] - this.vertices[base + 3 + 2];
		int cA = this.vertices[base + 3 + 2] * this.vertices[base] - this.vertices[base + 2] * this.vertices[base + 3];
		int sA = dzA * this.vertices[base + 6] - dxA * this.vertices[base + 6 + 2] + cA;
		int sB = dzA * px - dxA * pz + cA;
		// The XOR of two ints is negative exactly when their signs differ; a zero counts as
		// positive.
		if ((sA ^= sB) < 0) {
			return 1;
		} else {
			dxA = this.vertices[base + 6] - this.vertices[base + 9];
			dzA = this.vertices[base + 6 + 2] - this.vertices[base + 9 + 2];
			cA = this.vertices[base + 9 + 2] * this.vertices[base + 6] - this.vertices[base + 6 + 2] * this.vertices[base + 9];
			sA = dzA * this.vertices[base + 3] - dxA * this.vertices[base + 3 + 2] + cA;
			sB = dzA * px - dxA * pz + cA;
			return (sA ^ sB) >= 0 ? 0 : -1;
		}
	}

	/**
	 * Checks whether (px, pz) lies on the same side of the line through vertices 0 and 3 as vertex
	 * 1, using XZ only. A point on the line counts as the same side.
	 */
	final boolean isOnPositiveSide(int px, int pz, int base) {
		int dx = this.vertices[base] - this.vertices[base + 9];
		int dz = this.vertices[base + 2] - this.vertices[base + 9 + 2];
		int c = this.vertices[base] * this.vertices[base + 9 + 2] - this.vertices[base + 9] * this.vertices[base + 2];
		int sA = dz * this.vertices[base + 3] - dx * this.vertices[base + 3 + 2] + c;
		int sB = dz * px - dx * pz + c;
		return (sA ^ sB) >= 0;
	}

	/**
	 * Counts isLineOfSightClear calls and the triangle tests they run.
	 */
	static int queryCount = 0;
	static int testCount = 0;
}
