package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;

import javax.microedition.lcdui.Graphics;

final class CarRoster {
	/**
	 * The bounds check comes first, so an i outside 0..carCount-1 returns false instead of
	 * indexing unlocked.
	 */
	public final boolean isUnlocked(int i) {
		return i >= 0 && i < carCount && unlocked[i];
	}

	public final void render(Graphics graphics) {
		try {
			// The layout transform is saved here and set back at the end, so the tilt and offsets
			// below affect only this car.
			savedMatrix.set(scene.layout.getAffineTrans());
			rotMatrix.setIdentity();
			rotMatrix.rotationX(2035);
			modelMatrix.setIdentity();
			// While spinning, each rendered frame turns the car by -60 units. A full turn is 4096,
			// so one turn takes about 68 frames.
			if (spinning) {
				spin(false);
			}
			modelMatrix.rotationY(angle);
			modelMatrix.mul(rotMatrix);
			// The translation is written after mul, so the car stays at (0, 20, 190) whatever the
			// angle.
			modelMatrix.m03 = 0;
			modelMatrix.m13 = 20;
			modelMatrix.m23 = 190;
			rotMatrix.setIdentity();
			// The camera tilt is premultiplied onto the layout transform, then moved 30 in y and
			// 10 in z.
			rotMatrix.rotationX(165);
			rotMatrix.mul(scene.layout.getAffineTrans());
			scene.layout.setAffineTrans(rotMatrix);
			scene.layout.getAffineTrans().m13 += 30;
			scene.layout.getAffineTrans().m23 += 10;
			scene.renderer.bind(graphics);
			cars[selected].draw(scene, modelMatrix, 0, 0);
			scene.renderer.flush();
			scene.renderer.release(graphics);
			scene.layout.setAffineTrans(savedMatrix);
		} catch (Exception exception) {
			System.out.println("!!!exception!!! k01");
		}
	}

	public final void spin(boolean clockwise) {
		if (clockwise) {
			// Java % keeps the sign, so turning backwards from 0 gives negative angles down to
			// -4095.
			angle = (angle + 60) % 4096;
		} else {
			angle = (angle - 60) % 4096;
		}
	}

	public final int count() {
		return carCount;
	}

	public final void cycle(boolean forward) {
		int step = forward ? 1 : -1;
		// Adding carCount before % keeps the result non-negative. With 5 cars, stepping back from
		// 0 gives (0 - 1 + 5) % 5 = 4. Locked cars are not skipped.
		int index = (selected + step + carCount) % carCount;
		if (index != selected) {
			// A new selection starts at a quarter turn, 1024 of 4096.
			angle = 1024;
			selected = index;
		}
	}

	public int selected;

	/**
	 * Each row is handed to CarModel as its four trim values, so every row must keep four entries.
	 * Rows 5..8 are used by Traffic.
	 */
	public static final int[][] iconRects = {
			new int[]{26, 42, 8, 7},    // rgt
			new int[]{100, 24, 6, 6},   // exige
			new int[]{146, 18, 6, 8},   // saleen
			new int[]{38, 35, 4, 6},    // skyline
			new int[]{146, 0, 6, 8},    // fordgt
			new int[]{54, 12, 0, 0},    // classic
			new int[]{24, 14, 0, 0},    // van
			new int[]{102, 8, 0, 0},    // police
			new int[]{49, 27, 0, 0}     // truck
	};

	public static final String[] CAR_NAMES = {"rgt", "exige", "saleen", "skyline",
			"fordgt", "classic", "van", "police", "truck"};

	/**
	 * Matches names exactly through compareTo and returns -1 when the name is not listed.
	 */
	public static final int indexOf(String name) {
		int i = -1;
		for (int index = 0; index < CAR_NAMES.length; index++) {
			if (name.compareTo(CAR_NAMES[index]) == 0) {
				i = index;
				break;
			}
		}
		return i;
	}

	/**
	 * Returns the shared, already scaled row itself, so writes to it change carDimensions. Returns
	 * null for unknown names.
	 */
	public static final int[] statsFor(String name) {
		int index = indexOf(name);
		if (index < 0) {
			return null;
		}
		return carDimensions[index];
	}

	// Career cars in the order of their power (tuning column 2): each row awards the next one.
	public static int STARTER_CAR = 1;
	public static int FIRST_REWARD_CAR = 3;
	public static int SECOND_REWARD_CAR = 4;
	public static int THIRD_REWARD_CAR = 2;
	public static int FINAL_REWARD_CAR = 0;

	public static final int[][] tuning = {{12, 650, 357, 310, 1100}, {4, 192,
			237, 520, 875}, {8, 558, 330, 390, 1250}, {6, 280, 269, 540, 1666},
			{8, 500, 320, 390, 1545}};
	public static final int[] carCountries = {0, 2, 3, 1, 3};
	public static final int[] countryNameIds = {128, 129, 130, 125};
	/**
	 * Each row needs at least 15 entries, because CarModel reads indices 0..14. The values in the
	 * comments are from before the 80% scaling below.
	 */
	public static final int[][] carDimensions = {
			// wheel pivot (3): 0..2, front lights (mirrored in x): 3..5,
			// brake lights (mirrored in x): 6..8, unused: 9..11, collision size (3): 12..14
			{    // index 0: rgt
					39, /* wheel pivot x*/ 8, /* wheel pivot y*/ 71,  /* wheel pivot z*/
					-28, /* front left lamp x*/ 23, /* front left lamp y*/ 112, /* front left lamp z*/
					-33, /* brake left lamp x*/ 28, /* brake left lamp y*/ -91, /* brake left lamp z*/
					0, /* pad*/ 0, /* pad*/ 0, /* pad*/
					115, /* col size x*/                                         100, /* col size y*/                                          50    /* col size z*/
							 },
			{    // index 1: exige
					38, /* wheel pivot x*/ 10, /* wheel pivot y*/ 62,
					-25, /* front left lamp x*/ 35, /* front left lamp y*/ 107, /* front left lamp z*/
					-29, /* brake left lamp x*/ 38, /* brake left lamp y*/ -100, /* brake left lamp z*/
					0, /* pad*/ 0, /* pad*/ 0, /* pad*/
					107, /* col size x*/ 107, /* col size y*/ 50
			},
			{    // index 2: saleen
					36, /* wheel pivot x*/ 13, /* wheel pivot y*/ 58,
					-27, /* front left lamp x*/ 24, /* front left lamp y*/ 90, /* front left lamp z*/
					-35, /* brake left lamp x*/ 33, /* brake left lamp y*/ -103, /* brake left lamp z*/
					0, /* pad*/ 0, /* pad*/ 0, /* pad*/
					112, /* col size x*/ 110, /* col size y*/ 50
			},
			{    // index 3: skyline
					36, /* wheel pivot x*/ 13, /* wheel pivot y*/ 68,
					-31, /* front left lamp x*/ 30, /* front left lamp y*/ 102, /* front left lamp z*/
					-32, /* brake left lamp x*/ 40, /* brake left lamp y*/ -106, /* brake left lamp z*/
					0, /* pad*/ 0, /* pad*/ 0, /* pad*/
					110, /* col size x*/ 112, /* col size y*/ 50
			},
			{    // index 4: fordgt
					42, /* wheel pivot x*/ 18, /* wheel pivot y*/ 62,
					-30, /* front left lamp x*/ 31, /* front left lamp y*/ 101, /* front left lamp z*/
					-33, /* brake left lamp x*/ 38, /* brake left lamp y*/ -114, /* brake left lamp z*/
					0, /* pad*/ 0, /* pad*/ 0, /* pad*/
					110, /* col size x*/ 112, /* col size y*/ 50
			},
			{    // index 5: classic (no wheel pivot)
					0, 0, 0,
					-25, /* front left lamp x*/ 30, /* front left lamp y*/ 95, /* front left lamp z*/
					-36, /* brake left lamp x*/ 32, /* brake left lamp y*/ -92, /* brake left lamp z*/
					0, 0, 0,
					135, /* col size x*/ 120, /* col size y*/ 55
			},
			{    // index 6: van
					0, 0, 0,
					-28,   // front-left lamp x
					23,    // y
					112,   // z
					-36,   // brake-left lamp x
					32,    // y
					-92,   // z
					0, 0, 0,
					135,   // collision x
					148,   // collision y
					65     // collision z
			},
			{    // index 7: police
					0, 0, 0,
					-28,   // front-left lamp x
					23,    // y
					112,   // z
					-36,   // brake-left lamp x
					32,    // y
					-92,   // z
					0, 0, 0,
					130,   // collision x
					115,   // collision y
					50     // collision z
			},
			{    // index 8: truck
					0, 0, 0,
					-28,   // front-left lamp x
					23,    // y
					112,   // z
					-36,   // brake-left lamp x
					32,    // y
					-92,   // z
					0, 0, 0,
					480,   // collision x
					470,   // collision y
					110    // collision z
			}
	};

	// scale all car dimensions to 80%
	static {
		// Runs once at class load, before any constructor copies a row. Integer division truncates
		// toward zero: 39 becomes 31 and -28 becomes -22.
		for (int row = 0; row < carDimensions.length; row++) {
			for (int col = 0; col < carDimensions[row].length; col++) {
				carDimensions[row][col] = carDimensions[row][col] * 80 / 100;
			}
		}
	}

	private boolean[] unlocked;
	private int angle;
	private boolean spinning;
	private CarModel[] cars;
	private int carCount;
	private PrimitiveBatch scene;
	private int originX = ScreenScaler.scaleX(64);
	private int originY = ScreenScaler.scaleY(80);
	AffineTrans modelMatrix;
	AffineTrans rotMatrix;
	AffineTrans savedMatrix;

	public final void setUnlocked(boolean[] flags) {
		unlocked = flags;
	}

	public CarRoster(boolean[] flags) {
		modelMatrix = new AffineTrans();
		rotMatrix = new AffineTrans();
		savedMatrix = new AffineTrans();
		unlocked = flags;
		// Only the first five names get a roster car. The flags array must have at least carCount
		// entries.
		carCount = 5;
		scene = new PrimitiveBatch();
		scene.layout.setPerspective(32, 30000, 682);
		scene.layout.setCenter(originX, originY);
		// This runs before the cars exist. If no flag is set, selected keeps its default of 0.
		selectFirstOwned();
		angle = 90;
		spinning = true;
		cars = new CarModel[carCount];
		for (int index = 0; index < carCount; index++) {
			// index < 5 always holds here, so every roster car loads a wheel model.
			cars[index] = new CarModel(CAR_NAMES[index], "no driver", carDimensions[index], index < 5, iconRects[index]);
		}
	}

	public final void selectFirstOwned() {
		for (int i = 0; i < carCount; i++) {
			if (unlocked[i]) {
				selected = i;
				break;
			}
		}
	}

	public final String currentName() {
		// Car names sit in string table 0 from entry 10. A missing entry yields
		// StringTable.noString.
		return StringTable.getString(0, 10 + selected);
	}
}
