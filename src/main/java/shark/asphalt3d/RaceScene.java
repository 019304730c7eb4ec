/*
 * Runs one race, from loading to the result menu. The constructor builds the track, road, player
 * car, optional ambient traffic and camera, loads the HUD art and reports progress through
 * gameMain.setLoadPercent. Each frame the host calls update, which checks for the end of the stage
 * and moves the cars and camera, and then render, which draws the 3D scene and then drawHud.
 * drawHud also runs the start countdown, the race clock, lap counting and the finish sequence, so
 * all of these stop while paused. Key handlers write static input fields that update passes to the
 * player car. Modes 24 to 27 switch traffic, ranking, split timing and the target rules on or off.
 */
package shark.asphalt3d;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RaceScene {
    /**
     * Track description: it supplies rangeB for the split segments and is passed to the road and
     * to the traffic.
     */
    private TrackData         stage;
    /**
     * Road geometry with segment count, vertices, surface heights and drawing. The car, traffic,
     * camera and renderer all receive this same instance.
     */
    private Road              world;
    private TrackRenderer     trackRenderer;
    private Camera            camera;
    /**
     * Batches 3D primitives. Its layout holds the perspective and view matrix that updateCamera
     * sets, and the flush calls in render fix the drawing order.
     */
    private PrimitiveBatch    renderer;
    private Car               playerCar;
    private CarModel              playerModel;
    /**
     * Stays null in mode 26, where no traffic is built. Each use is behind a mode check, a null
     * check or trafficEnabled.
     */
    private Traffic           trafficSet;

    private GameScreen   gameMain;
    /**
     * Set by selectMenuItem once a result-menu entry is chosen.
     */
    public boolean        quitRequested;
    /**
     * Race mode. The code treats 24 and 25 as ranked races won in the top three, 26 as a run
     * against split and stage target times with no traffic, and 27 as a run to reach
     * requiredTargets within timeLimit.
     */
    public int            gameMode;
    public int            trackNumber;
    /**
     * Static, so it holds the value from the last RaceScene built. It indexes CAR_NAMES, iconRects
     * and stageTargetTimes.
     */
    public static int     carIndex;
    /**
     * Number of ambient cars. Every loop over trafficSet.ambientCars runs from 0 to ambientCount -
     * 1.
     */
    public int            ambientCount;
    /**
     * Mode 27 score. checkStageEnd ends the stage once it reaches requiredTargets.
     */
    public int            targetsHit;
    public static int     requiredTargets          = 7;
    public static int     chaseCarCount                  = 1;
    /**
     * Mode 27 allowance in ms, measured against raceTime. drawHud zeroes raceTime on every target,
     * so each target earns a fresh 60000 ms.
     */
    public static int     timeLimit                 = 60000;
    /**
     * When false, updatePlayerRanking returns at once, and rank, places and nearestRival keep
     * their last values.
     */
    public boolean        active;
    /**
     * True only when traffic was built, which is any mode but 26. projectOpponents checks it
     * before touching trafficSet.
     */
    public boolean        trafficEnabled;
    boolean                viewChangeRequested;
    /**
     * Passed to the player car each frame. It is set by the brake key at standstill or by
     * updateReverse, and cleared by accelerate and by any key release.
     */
    boolean                reverseRequested;
    /**
     * Last camera.pitch applied to the perspective. projectToScreen uses the same angle, so the
     * HUD projection matches the 3D view.
     */
    private int            cameraAngle;
    /**
     * Counts 0..9 per HUD frame. The reverse text shows on 0..4, which gives five frames on and
     * five frames off.
     */
    private int            blinkCounter;

    /**
     * Key codes for the active control scheme, filled by setControlScheme. Digit keys appear as
     * their character codes, 48 for '0' up to 57 for '9'.
     */
    public int             keyAccelerate;
    public int             keyBrake;
    public int             keyLeftA;
    public int             keyLeftB;
    public int             keyLeftC;
    public int             keyRightA;
    public int             keyRightB;
    public int             keyRightC;
    public int             keySelect;
    public int             keyBack;
    public int             keySteerLeft;
    public int             keySteerRight;
    public int             keyChangeView;

    private Image          startImage1;
    private Image          startImage2;
    private Image          startImage3;
    private Image          goImage;
    private Image          secondImage;
    private Image          thirdImage;
    private Image          rpmImage;
    private Image          rpmAlphaImage;
    private Image          gaugeImage;
    private Image          boostImage;
    private Image          nitroBackImage;
    private Image          roadDirectionImage;
    private Texture           ranksTexture;
    private Texture           copTexture;

    private int            countdown;               // start countdown, 45 -> 0
    private int            currentLap;              // current lap
    private int            messageTimer;            // message timer
    public static int      finishFrames;            // frames since the finish
    public boolean        restartRequested;
    private boolean        won;
    private boolean        resultSaved;
    private boolean        stageFinished;
    /**
     * Segment numbers where mode 26 takes split times, copied from stage.rangeB. checkpointIndex
     * walks them in order and wraps after the fourth.
     */
    private short[]      checkpointIds;
    /**
     * Split times in ms since the lap start, -1 until a split is reached.
     */
    private int[]         checkpointTimes;
    /**
     * Last split time minus its target. Zero or negative is shown with '-', positive with '+'.
     */
    private int           checkpointDelta;
    private int           checkpointIndex;
    /**
     * Frames left to show the split delta, 30 when it is set.
     */
    private int           deltaTimer;
    public static int      raceTime;                // elapsed race time in ms
    private int            bestLapTime;            // best lap time
    private int            lapStartTime;            // race time at the last lap change
    private int           penaltyStep;             // speed lost per frame after the finish
    /**
     * Split targets in ms, indexed [trackNumber - 1][split].
     */
    private int           splitTimeTable[][] = {
        {25000,45000,60000,85000},
        {25000,45000,60000,85000},
        {25000,45000,60000,85000},
    };
    /**
     * Stage targets in ms, indexed [carIndex][trackNumber - 1].
     */
    private int            stageTargetTimes[][] = {
        {198000,216000,350000},
        {210000,252000,430000},
        {205000,220000,330000},
        {215000,237000,399000},
        {218000,220000,340000},
    };
    public static int          totalLaps            = 3;  // laps per race
    public static int          finishThreshold      = 30; // finish animation length
    public String       carName;
    /**
     * Pause-menu row 0..5. drawHud also sets it to 1 while the finish banner shows.
     */
    public int                menuCursor;
    /**
     * Player place, 1..ambientCount + 1. checkStageEnd uses it for the top-three win in modes 24
     * and 25.
     */
    public int                currentPosition;
    /**
     * Index into trafficSet.ambientCars chosen by updatePlayerRanking, or -1 when no car
     * qualifies.
     */
    public int                nearestRival;
    /**
     * Place of nearestRival, drawn as its badge in mode 25.
     */
    public int                targetRank;
    private int                 bonusCounter;
    /**
     * Turn markers built by buildTurnMarkers. Each row holds a segment number and a marker type
     * 0..3, and markerIndex is the next row to wait for.
     */
    public int               markers[][];
    public int                markerType;
    /**
     * Frames left to show the current marker, 20 when triggered.
     */
    public int                markerTimer;
    public int                markerIndex;
    public int                markerCount;
    public int                controlScheme;
    private int                reverseTimer;
    public boolean            paused;

    String     raceTimeText;
    private String     bestTimeText;
    int                     raceTimeTextMark;

    private int messageSlideX[] = new int[31];
    public static String lastMessage = "";

    /**
     * Indexed by trackNumber - 1.
     */
    static int baseSpeedPercents[]      = {32,28,28};
    static int startSpeedPercents[]     = {13,11,11};
    static int speedStepPercents[]      = {2,2,2};
    private int bestRecord;

    public static int     speedDirection;      // 1: accelerate, -1: brake or reverse
    public static int    steerAxis;         // 1: left, -1: right
    /**
     * Set to 1 or -1 by keySteerLeft and keySteerRight and to 0 when they are released. It goes to
     * the player car as the fourth update argument.
     */
    public static int     gearAxis;
    /**
     * Set while the select or back key is held, and cleared every frame of the finish sequence.
     */
    public static boolean brakeHeld;
    public long             frameTime;               // timestamp of the latest timing sample
    public long             frameStartMillis;        // start of the current timing slice
    /**
     * Duration in ms of each stage of the frame. update writes from slot 3 and uses at most slots
     * 3..8, and render writes from slot 9 and uses at most 9..13. Each slot spans frameStartMillis
     * to frameTime.
     */
    public long               frameTimings[] = new long[30];
    public int                 timingIndex;
    long              startLightTime;
    /**
     * Takes values 0..3: three start lights and then the go image. It advances by wall-clock time,
     * not by countdown.
     */
    int      startLightStage;
    long     startLightDurations[] = {1000,1000,800};

    /**
     * Frames left for the sliding message, 30 when started. drawWarnings counts it down and uses
     * it as the index into messageSlideX.
     */
    private int          messageDuration;
    /**
     * String id of the sliding message.
     */
    private int          messageId;

    Vector3D scratchVector = new Vector3D();

    /**
     * One row per pause-menu entry: the label string id and the confirm-prompt id. Only rows 1, 4
     * and 5 use the second value, because only selecting those rows opens confirmOpen.
     */
    static int[][] menuLabels = {
        {107,0},
        {108,115},
        {109,0},
        {110,0},
        {111,114},
        {112,113}
    };
    /**
     * optionsOpen shows the control-layout page and confirmOpen shows the prompt from menuLabels.
     * onKey checks confirmOpen before optionsOpen.
     */
    private boolean optionsOpen;
    private boolean confirmOpen;
    /**
     * String ids for result-menu entries, indexed by the item numbers stored in menuItems.
     */
    int menuItemIds[]    = {77,78,79,80,81};
    /**
     * Result menus, with the row picked by getResult through setMenu. Each number labels its entry
     * through menuItemIds and is also the value selectMenuItem passes to gameMain.setMode.
     */
    int menuItems[][] = {
        {0,4},
        {0,3,1},
        {0,4},
        {0,2},
    };
    /**
     * Row of menuItems on show, its selected entry and its length. setMenu sets all three
     * together.
     */
    int menuIndex;
    int menuSelection;
    int menuCount;

    // === LOAD assets ===
    public RaceScene(GameScreen gameMain, int trackNumber, int carIndex, short gameMode, int fastSingleStart) {
        // The field initializers have already run, and these assignments repeat and extend them.
        // The order below matters: the road loads before the track renderer, car, traffic and
        // camera that read it, and buildTurnMarkers needs the player car already placed.
        this.playerCar = null;
        this.trafficSet = null;
        this.targetsHit = 0;
        this.active = true;
        this.trafficEnabled = false;
        this.viewChangeRequested = false;
        this.reverseRequested = false;
        this.blinkCounter = 0;
        this.checkpointIds = new short[4];
        this.checkpointTimes = new int[4];
        this.checkpointDelta = 0;
        this.raceTimeTextMark = 0;
        this.menuCursor = 0;
        this.controlScheme = 0;
        this.reverseTimer = 0;
        this.paused = false;
        this.startLightTime = 0L;
        this.startLightStage = 0;
        this.startLightDurations = new long[] { 1000L, 1000L, 800L };
        this.messageDuration = 0;
        this.scratchVector = new Vector3D();
        this.optionsOpen = false;
        this.confirmOpen = false;
        this.menuItemIds = new int[] { 77, 78, 79, 80, 81 };
        this.menuItems = new int[][] { { 0, 4 }, { 0, 3, 1 }, { 0, 4 }, { 0, 2 } };
        this.menuIndex = 1;
        this.menuSelection = 0;
        this.quitRequested = false;
        this.gameMode = gameMode;
        this.trackNumber = trackNumber;
        // carIndex is static, so this assignment changes it for every RaceScene and for all code
        // reading the class field.
        this.carIndex = carIndex;
        this.resultSaved = false;
        this.won = false;
        this.gameMain = gameMain;
        // Track numbers 1..3 select from the three-entry tables: trackNumber 2 gives baseSpeedPercent 28,
        // startSpeedPercent 11, speedStepPercent 2. Other values throw.
        CarController.baseSpeedPercent = baseSpeedPercents[trackNumber - 1];
        CarController.startSpeedPercent = startSpeedPercents[trackNumber - 1];
        CarController.speedStepPercent = speedStepPercents[trackNumber - 1];

        // Loading reports 0, 10, 20, 30, 50, 60, 80 and 100 percent as each part is built.
        gameMain.setLoadPercent(0);

        renderer = new PrimitiveBatch();
        // Initial projection. updateCamera replaces the third argument with 49500 / camera.pitch
        // as soon as the pitch differs from cameraAngle.
        renderer.layout.setPerspective(32, 30000, 512);
        // Projection centre at the scaled (64, 60) point.
        renderer.layout.setCenter(scaledX64, scaledY60);

        stage = new TrackData(this.trackNumber);

        gameMain.setLoadPercent(10);

        world = new Road();
        world.load(stage);

        gameMain.setLoadPercent(20);

        trackRenderer = new TrackRenderer(world.segmentCount);

        // The first four rangeB values become the mode 26 split segments, so rangeB needs at least
        // four entries.
        System.arraycopy(stage.rangeB, 0, checkpointIds, 0, 4);
        for (int j = 0; j < 4; j++) {
            checkpointTimes[j] = -1;
        }

        gameMain.setLoadPercent(30);
        Vector3D originRotation = new Vector3D();
        Vector3D originPosition = new Vector3D();

        // Start pose depends on trackNumber: 2 reads the vertex triple at 24..26, 1 and 3 the first
        // triple. Other values leave both vectors zero.
        switch (this.trackNumber) {
        case 1:
            originRotation.x = world.vertices[0];
            originRotation.y = world.vertices[1];
            originRotation.z = world.vertices[2];
            originPosition.set(0, 1585, 0);
            break;
        case 2:
            originRotation.x = world.vertices[24];
            originRotation.y = world.vertices[25];
            originRotation.z = world.vertices[26];
            originPosition.set(0, 1897, 0);
            break;
        case 3:
            originRotation.x = world.vertices[0];
            originRotation.y = world.vertices[1];
            originRotation.z = world.vertices[2];
            originPosition.set(0, 2482, 0);
            break;
        default:
            break;
        }

        try {
            playerCar = new Car();
            // Places the player at the start pose chosen above and loads the roster car for
            // carIndex.
            playerCar.initCar(world, CarRoster.CAR_NAMES[this.carIndex],
                              originRotation, originPosition);
            gameMain.setLoadPercent(50);
            // ambientCount is the number of ambient cars: chaseCarCount in mode 27 (1 by default),
            // 7 otherwise. The player's place counts out of ambientCount + 1 racers.
            if (gameMode == 27) {
                this.ambientCount = chaseCarCount;
                this.targetsHit = 0;
            } else {
                this.ambientCount = 7;
            }
            carName = CarRoster.CAR_NAMES[this.carIndex];
            restartRequested = false;
            playerModel = new CarModel(carName,
                                  StringTable.getString(0, this.carIndex),
                                  CarRoster.statsFor(carName),
                                  true, CarRoster.iconRects[this.carIndex]);
            gameMain.setLoadPercent(60);
            // Mode 26 builds no traffic, which leaves trafficSet null and trafficEnabled false.
            if (gameMode != 26) {
                active = true;
                trafficEnabled = true;
                trafficSet = new Traffic(world, playerCar, stage,
                                             playerModel, active, ambientCount, 3, false);
            }
            gameMain.setLoadPercent(80);
            // The player counts as last until updatePlayerRanking first runs.
            currentPosition = this.ambientCount + 1;
            camera = new Camera(world, playerCar);
            markerType = 0;
            markerTimer = 0;
            markerIndex = 0;
            // loadAssets also sets countdown to 45 and currentLap to 1 and zeroes the race clock,
            // so the race begins in its countdown.
            loadAssets();
            gameMain.setLoadPercent(100);
            viewChangeRequested = false;
            cameraAngle = 0;
            bonusCounter = 40;
            // messageSlideX gives the x of the sliding message for each remaining
            // messageDuration, 30 down to 1. Indices 30..25 are -50..0 and slide it in, 24..5 hold
            // it at 2, and 4..1 are -10..-40 and slide it out. Index 0 is never drawn.
            int delta = -50;
            int idx = 0;
            for (idx = 0; idx < 5; idx++) {
                messageSlideX[idx] = delta;
                delta += 10;
            }
            for (idx = 5; idx < 25; idx++) {
                messageSlideX[idx] = 2;
            }
            delta = 0;
            for (idx = 25; idx < 31; idx++) {
                messageSlideX[idx] = delta;
                delta -= 10;
            }
            // Markers are scanned from the player's start segment, so the car and road must exist
            // first.
            buildTurnMarkers();
            if (gameMode == 26) {
                // Only mode 26 shows the stage target. Car 0 on track 1 gives 198000 ms, drawn as
                // 03:18:00.
                bestTimeText = formatTime(stageTargetTimes[this.carIndex][this.trackNumber - 1]);
            }
            raceTimeText = formatTime(0);
        } catch (Exception exception) {
            // A failure in the steps above is printed, and construction goes on with the record,
            // controls and camera below.
            exception.printStackTrace();
            System.out.println("!!!exception!!! b01");
        }
        // The stored best time for this track and mode is shown in the results.
        loadRecord(trackNumber - 1, gameMode);
        setControlScheme(GameScreen.controlLayout);
        // Transforms and camera are set once here, so the view is valid before the first update.
        playerCar.updateTransforms();
        updateCamera();
    }

    /**
     * Picks the stored best time for mode 25, 26 or 27 by trackNumber; other modes leave bestRecord
     * at 0.
     */
    private void loadRecord(int index, int mode) {
        switch (mode) {
        case 25 :
            bestRecord = gameMain.bestTimesB[index];
            break;
        case 26 :
            bestRecord = gameMain.bestTimesA[index];
            return;
        case 27 :
            bestRecord = gameMain.bestTimesC[index];
            return;
        }
    }

    /**
     * Estimates a finishing time for each ambient car still racing by scaling the player's time by
     * total distance over distance covered. With 300 segments in total, lapPos 200 and raceTime
     * 120000, the car gets 180000. The result goes to finishTime, which the results table reads.
     * lapPos must be nonzero.
     */
    public final void projectOpponents() {
        if (! trafficEnabled) {
            return;
        }
        for (int index = 0; index < ambientCount; index++) {
            CarController opponent =
                trafficSet.ambientCars[index];
            // Cars that have already completed maxLaps keep the finishTime they have.
            if (opponent.lapCount >= CarController.maxLaps) {
                continue;
            }
            int laneDelta = CarController.segmentCount * CarController.maxLaps - opponent.lapPos;
            opponent.finishTime = raceTime + raceTime * laneDelta / opponent.lapPos;
        }
    }

    // === GAME LOOP ===
    public final void update() {
        // While paused nothing in the simulation moves. render still draws the frozen scene and
        // the pause menu.
        if (paused) {
            return;
        }

        // Smoke and sparks advance on every unpaused frame, including the countdown and the
        // finish.
        playerCar.updateSmoke();
        playerCar.updateSparks();
        // The end check runs first, on the state left by the previous frame's HUD pass, which is
        // where laps and the clock advance.
        checkStageEnd();
        // update's timings start at slot 3 and leave slot 9 onward for render.
        timingIndex = 3;
        frameStartMillis = System.currentTimeMillis();

        // Reverse is decided before the car update, so a request made this frame takes effect in
        // this frame.
        updateReverse();

        // The traffic AI steps only while racing: not during the 45-frame countdown and not once
        // the finish has begun.
        if (gameMode != 26 && countdown == 0 && finishFrames == 0) {
            trafficSet.update();
            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
            // speedBias is one static shared by all CarControllers. Each car moves it one step, up
            // when the first neighbour within 6 segments has a higher place and down
            // otherwise, clamped to -16..16. A car with no such neighbour moves it one step back
            // toward 0.
            for (int i = 0; i < ambientCount; i++) {
                CarController car = trafficSet.ambientCars[i];
                boolean nearby = false;
                for (int j = 0; j < ambientCount; j++) {
                    CarController other = trafficSet.ambientCars[j];
                    if (i == j || Math.abs(other.segment - car.segment) >= 6) {
                        continue;
                    }
                    nearby = true;
                    if (other.place > car.place) {
                        CarController.speedBias++;
                        if (CarController.speedBias > 16) {
                            CarController.speedBias = 16;
                        }
                    } else {
                        CarController.speedBias--;
                        if (CarController.speedBias < -16) {
                            CarController.speedBias = -16;
                        }
                    }
                    break;
                }
                if (! nearby) {
                    if (CarController.speedBias < 0) {
                        CarController.speedBias++;
                    } else if (CarController.speedBias > 0) {
                        CarController.speedBias--;
                    }
                }
                // Each car's speed uses the bias as it stands after that car's own step. Mode 27
                // passes true.
                car.updateSpeed(gameMode == 27);
                car.computeOffset();
            }
            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
        }

        // During the countdown and the finish the player car only rebuilds its transforms, so
        // input does not move it. drawHud meanwhile handles the launch revs and the finish
        // braking.
        if (countdown != 0 || finishFrames != 0) {
            playerCar.updateTransforms();
        } else if (trafficSet != null) {
            playerCar.update(steerAxis, speedDirection, brakeHeld, gearAxis,
                             reverseRequested,
                             trafficSet.cars,
                             trafficSet.ambientCars,
                             ambientCount);
        } else {
            playerCar.update(steerAxis, speedDirection, brakeHeld, gearAxis,
                             reverseRequested, null, null, ambientCount);
        }

        frameTime = System.currentTimeMillis();
        frameTimings[timingIndex++] = frameTime - frameStartMillis;
        frameStartMillis = frameTime;

        if (gameMode != 26) {
            for (int i = 0; i < ambientCount; i++) {
                // During the countdown or the finish, every ambient car is skipped.
                if (countdown != 0 || finishFrames != 0) {
                    continue;
                }

                CarController car = trafficSet.ambientCars[i];
                car.update();
                if (gameMode == 27 && ! car.contact) {
                    // Mode 27 repositions a car not in contact. gap is the player's track position
                    // across laps minus the car's lapPos. Player at segment 40 on lap 1 of 300
                    // gives base 340, and a car at 330 gives gap 10 > 7, so if the player is above
                    // lowSpeed the car is set to 347. gap below -12, or a locked car, does the
                    // same.
                    int base;
                    int gap = (base = playerCar.lapSegments + playerCar.lapCount * world.segmentCount) - car.lapPos;
                    int target = -1;
                    if (car.locked || gap > 7 && playerCar.speed > playerCar.lowSpeed
                        || gap < -12) {
                        target = base + 7;
                    }
                    if (target > 0) {
                        // The car is put back 7 segments ahead of the player at baseSpeed + 7 *
                        // speedStep, then marked inactive and unlocked.
                        car.placeOnTrack(0, target, 0, 80, CarController.baseSpeed + 7
                                            * CarController.speedStep, 22);
                        car.active = false;
                        car.locked = false;
                    }
                }
            }

            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
        }

        // The camera follows after all cars have moved, so the view matches this frame's
        // positions.
        updateCamera();
        frameTime = System.currentTimeMillis();
        frameTimings[timingIndex++] = frameTime - frameStartMillis;
        frameStartMillis = frameTime;
        playerCar.updateLights(camera);
        frameTime = System.currentTimeMillis();
        frameTimings[timingIndex++] = frameTime - frameStartMillis;
        frameStartMillis = frameTime;
    }

    private void updateCamera() {
        byte shift = 0;

        // viewChangeRequested is one-shot: it sends EVENT_STEP once, then chase resumes.
        if (viewChangeRequested) {
            camera.updateState(Camera.EVENT_STEP);
            viewChangeRequested = false;
        } else {
            camera.updateState(Camera.STATE_CHASE);
        }

        try {
            // findCellIndex packs two values. The bits above 8 and the low 8 bits go to
            // computeSurfaceHeight as separate arguments.
            int cell = world.findCellIndex(camera.eye.x, camera.eye.z, playerCar.segment);
            int surfaceY = world.computeSurfaceHeight(camera.eye.x, camera.eye.z,
                                                    cell >> 8, cell & 255, true);
            int groundY = camera.eye.y - Car.groundHeight;
            // eye.y cancels, so diff equals surfaceY - Car.groundHeight. With groundHeight 100 and
            // surface 150, diff 50 > 40 lifts the eye by 10 and passes shift -10 to the view
            // matrix, but only while racing and not bouncing.
            int diff = surfaceY + groundY - camera.eye.y;
            if (diff > 40 && countdown == 0 && finishFrames == 0
                && (playerCar.stateFlags & Car.FLAG_BOUNCE) == 0) {
                camera.eye.y += 10;
                shift = -10;
            }
        } catch (Exception ex) {
            System.out.println("!!!exception!!! b02");
        }

        camera.updateViewMatrix(shift);

        // cameraAngle starts at 0, so a pitch of 0 never reaches the division. Pitch 90 gives
        // 49500 / 90 = 550.
        if (cameraAngle != camera.pitch) {
            renderer.layout.setPerspective(32, 30000, 49500/camera.pitch);
            cameraAngle = camera.pitch;
        }

        // The view matrix is copied into a new AffineTrans on every frame.
        renderer.layout.setAffineTrans(new AffineTrans(camera.viewMatrix));
    }

    /**
     * Draws only the corners of a square of half-size half around (centerX, centerY). Each corner
     * gets two lines of length len running inward along its edges, eight lines in all.
     */
    private void drawCorners(Graphics g1, int centerX, int centerY, int half, int len) {
        g1.drawLine(centerX - half, centerY - half, centerX - half + len, centerY - half);
        g1.drawLine(centerX - half, centerY - half, centerX - half, centerY - half + len);
        g1.drawLine(centerX + half, centerY - half, centerX + half - len, centerY - half);
        g1.drawLine(centerX + half, centerY - half, centerX + half, centerY - half + len);
        g1.drawLine(centerX + half, centerY + half, centerX + half - len, centerY + half);
        g1.drawLine(centerX + half, centerY + half, centerX + half, centerY + half - len);
        g1.drawLine(centerX - half, centerY + half, centerX - half + len, centerY + half);
        g1.drawLine(centerX - half, centerY + half, centerX - half, centerY + half - len);
    }

    /**
     * Draws the scene into back's Graphics when back is given, otherwise straight into g1. The
     * back image is then centred on the screen after clearing it to black, and the HUD or pause
     * menu goes on top.
     */
    public final void render(Graphics g1, Image back) {
        frameStartMillis = System.currentTimeMillis();
        // Render timings start at slot 9, after update's slots.
        timingIndex = 9;

        Graphics target = g1;
        if (back != null) {
            target =  back.getGraphics();
        }
        // The background scroll follows the camera target, with x scaled by 360/4096 and y by
        // 360/2048. For example, x 2048 gives 180.
        trackRenderer.drawBackground(target, camera.target.x * 360 / 4096,
                               camera.target.y * 360 / 2048);

        frameTime = System.currentTimeMillis();
        frameTimings[timingIndex++] = frameTime - frameStartMillis;
        frameStartMillis = frameTime;
        // Primitive drawing is bound to target here and released after the last flush. Each flush
        // in between commits the batch, so later layers draw over earlier ones.
        renderer.renderer.bind(target);

        try {
            trackRenderer.renderTrack(renderer, playerCar, -1);
            renderer.flush();
            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
            // The segment order is refreshed from the player's segment and direction before the
            // road is drawn. The road then goes down in two passes, 2..3 and then 0..2, between
            // the track renderer's -1 and 1 passes.
            world.updateVisibleOrder(playerCar.segment, playerCar.reversing);
            world.drawRoad(renderer, playerCar.segment, 2, 3);
            renderer.flush();
            world.drawRoad(renderer, playerCar.segment, 0, 2);
            trackRenderer.renderTrack(renderer, playerCar, 1);
            world.drawWalls(renderer, playerCar.segment, camera);

            // Track 3 skips the road overlays.
            if (trackNumber != 3) {
                world.drawOverlays(renderer);
            }

            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
            renderer.flush();
            // The shadow is flushed on its own, after the road and before the traffic and the
            // player model.
            playerCar.drawShadow(renderer);
            renderer.flush();

            if (gameMode != 26) {
                playerModel.lightMode = 0;
                trafficSet.render(renderer);
            }

            // Light bits are 1 for headlights and 2 for brake lights. Traffic is drawn first, with
            // the bits cleared.
            playerModel.lightMode = 0;
            if (playerCar.brakeLightsOn) {
                playerModel.lightMode |= 2;
            }
            if (playerCar.headLightsOn) {
                playerModel.lightMode |= 1;
            }

            // In the STATE_BACK camera state the player's model is not drawn.
            if (camera.state != Camera.STATE_BACK) {
                playerModel.draw(renderer, playerCar.bodyTrans,
                                  playerCar.wheelTurn, playerCar.wheelAngle);
            }

            playerCar.renderSmoke(renderer);
            playerCar.renderSparks(renderer);
            // Mode 25 floats the rival's place badge 80 units above it. targetRank picks a 28-wide
            // strip of the texture, so place 3 uses texture x 56..83.
            if (nearestRival != -1 && finishFrames == 0 && countdown == 0 && gameMode == 25) {
                Vector3D rivalPos = trafficSet.ambientCars[nearestRival].position;
                renderer.setTexture(ranksTexture);
                renderer.begin(83886080, 12304);
                renderer.addVertex(rivalPos.x, rivalPos.y + 80, rivalPos.z);
                renderer.addTexCoords(28, 26, 0, (targetRank - 1) * 28, 0, targetRank * 28 - 1, 26, 3);
                renderer.setOffset(0, -13);
                renderer.render();
            }

            if (gameMode == 27 && nearestRival != -1) {
                Vector3D copPos = trafficSet.ambientCars[nearestRival].position;
                renderer.setTexture(copTexture);
                renderer.begin(83886080, 12304);
                // The frame strip shifts by 20 when the car's active flag is set. That flag comes
                // from the previous frame's HUD pass, which sets it only while the rival is in
                // range.
                byte frameOffset = (byte)(trafficSet.ambientCars[nearestRival].active ? 20 : 0);
                renderer.addVertex(copPos.x, copPos.y, copPos.z);
                renderer.addTexCoords(20, 18, 0, frameOffset, 0, frameOffset + 20 - 1, 18, 3);
                renderer.render();
            }

            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
        } catch (Exception ex) {
            // An exception skips the rest of the 3D pass, but the block below still releases the
            // target and draws the HUD.
            ex.printStackTrace();
            System.out.println("!!!exception!!! b03");
        }

        try {
            renderer.flush();
            renderer.renderer.release(target);
            frameStartMillis = System.currentTimeMillis();

            if (back != null) {
                g1.setColor(0);
                // Anchor 3 (HCENTER | VCENTER) centres the back image on the scaled (64, 80)
                // point.
                g1.fillRect(0, 0, scaledX128, scaledY160);
                g1.drawImage(back, scaledX64, scaledY80, 3);
            }

            // drawHud is skipped while paused. This also halts the countdown, the race clock and
            // lap counting, which all live in drawHud.
            if (! paused) {
                drawHud(g1);
            }

            frameTime = System.currentTimeMillis();
            frameTimings[timingIndex++] = frameTime - frameStartMillis;
            frameStartMillis = frameTime;
            if (paused) {
                drawPauseMenu(g1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("!!!exception!!! b04");
        }
    }

    private void drawHud(Graphics g1) {
        blinkCounter++;
        if (blinkCounter >= 10) {
            blinkCounter = 0;
        }

        if (playerCar.reversing && blinkCounter < 5) {
            GameScreen.smallFont.setPalette(0);
            GameScreen.smallFont.drawStringById(g1, 43, scaledX64, scaledY80, 3);
        }

        g1.setColor(0xFFFFFF);
        // Countdown 45 is the first HUD frame of the start: the light timer starts and sound 0
        // plays once.
        if (countdown == 45) {
            startLightTime = System.currentTimeMillis();
            GameScreen.playSound(0, 1);
        }

        if (countdown > 0) {
            long now = System.currentTimeMillis();
            // The lights follow wall-clock time (1000, 1000 and 800 ms), while countdown drops by
            // one per drawn frame. GO appears 2800 ms in and stays until countdown reaches 0.
            if (startLightStage < 3 && now - startLightTime > startLightDurations[startLightStage]) {
                startLightTime = now;
                startLightStage++;
            }

            switch (startLightStage)  {
            case 0 :
                g1.drawImage(startImage3, scaledX64, scaledY56, 3);
                break;
            case 1 :
                g1.drawImage(startImage2, scaledX64, scaledY56, 3);
                break;
            case 2 :
                g1.drawImage(startImage1, scaledX64, scaledY56, 3);
                break;
            case 3 :
                g1.drawImage(goImage, scaledX64, scaledY56, 3);
                break;
            }

            countdown--;
        }

        // Launch revs run for countdown 44 down to 1, after the decrement, so the last call sees 1
        // and settles the launch.
        if (countdown > 0) {
            updateLaunch();
        }

        // Once the finish starts, the warnings and speedometer are hidden.
        if (finishFrames == 0) {
            drawWarnings(g1);
            drawSpeedometer(g1);
        }

        drawMarker(g1);
        // Fires once per completed lap: when the car's lap count catches up with currentLap,
        // currentLap moves one ahead. The first lap always sets bestLapTime. Mode 27 skips lap
        // handling.
        if (currentLap == playerCar.lapCount && gameMode != 27) {
            int lapTime = raceTime - lapStartTime;
            if (bestLapTime == 0) {
                bestLapTime = lapTime;
            } else if (lapTime < bestLapTime) {
                bestLapTime = lapTime;
            }
            messageTimer = 30;
            currentLap++;
            lapStartTime = raceTime;
            checkLapBonus();
            if (currentLap >= totalLaps + 1) {
                // After the last lap, penaltyStep spreads the car's speed over finishThreshold
                // frames. Speed 450 gives 15, with a minimum of 1, so the car reaches 0 by the end
                // of the finish banner.
                penaltyStep = playerCar.speed / finishThreshold;
                if (penaltyStep < 1) {
                    penaltyStep = 1;
                }
            }
        }

        // The lap banner shows for 30 frames on laps 2 and 3 only. currentLap 4, reached after the
        // last lap, draws nothing.
        if (messageTimer > 0) {
            if (currentLap == 2) {
                g1.drawImage(secondImage, scaledX62, scaledY55, 40);
                GameScreen.smallFont.drawStringById(g1, 46, scaledX64, scaledY55, 36);
            } else if (currentLap == 3) {
                g1.drawImage(thirdImage, scaledX62, scaledY55, 40);
                GameScreen.smallFont.drawStringById(g1, 46, scaledX64, scaledY55, 36);
            }

            messageTimer--;
        }

        // Finish sequence: the first frame plays the win or loss sound. Each frame then clears
        // input, cuts speed by penaltyStep and counts finishFrames up to 30. The banner shows
        // until 30, and the results and menu after that.
        if (stageFinished) {
            if (finishFrames == 0) {
                if (won) {
                    GameScreen.playSound(11, 1);
                } else {
                    GameScreen.playSound(8, 1);
                }
            }

            if (finishFrames < finishThreshold) {
                finishFrames++;
            }
            steerAxis = 0;
            speedDirection = 0;
            gearAxis = 0;
            brakeHeld = false;
            reverseRequested = false;
            playerCar.speed -= penaltyStep;
            if (playerCar.speed < 0) {
                playerCar.speed = 0;
            }

            if (finishFrames < finishThreshold) {
                GameScreen.smallFont.drawStringById(g1, 44, scaledX64, scaledY50, 3);
                menuCursor = 1;
            } else {
                drawResults(g1);
            }
        }

        if (gameMode == 26) {
            // When the player reaches the next split segment, its time since the lap start minus
            // the split target becomes the delta. Reaching split 0 at 23500 ms against 25000 gives
            // -1500.
            if (checkpointIds[checkpointIndex] == playerCar.lapSegments) {
                checkpointTimes[checkpointIndex] = raceTime - lapStartTime;
                checkpointDelta = checkpointTimes[checkpointIndex] -
                                  splitTimeTable[trackNumber - 1][checkpointIndex];
                checkpointIndex++;
                if (checkpointIndex >= 4) {
                    checkpointIndex = 0;
                }
                deltaTimer = 30;
            }

            if (deltaTimer > 0) {
                GameScreen.smallFont.drawStringById(g1, 45, scaledX64, scaledY50, 3);
                deltaTimer--;
                if (gameMode == 26) {
                    GameScreen.titleFont.setPalette(0);
                    // formatTime(1500) gives 00:01:50, so the delta above shows as -00:01:50.
                    GameScreen.titleFont.drawText(g1, (checkpointDelta <= 0 ? "-" : "+") + formatTime(Math.abs(checkpointDelta)), scaledX64, scaledY65, 3);
                }
            }
        }

        // Ranks are recomputed on every racing frame in modes 24, 25 and 27. Mode 27 skips the
        // place display.
        if ((gameMode == 25 || gameMode == 24 || gameMode == 27) && finishFrames == 0) {
            updatePlayerRanking();
            g1.setColor(0xFFFFFF);
            if (gameMode != 27) {
                GameScreen.menuFont.setPalette(0);
                // Place number, a string chosen by place, and the field size, for example /8 with
                // seven ambient cars.
                GameScreen.menuFont.drawText(g1, Long.toString(currentPosition), scaledX114, scaledY2, 24);
                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawStringById(g1, 61 + FixedMath.clamp(currentPosition - 1, 0, 3), scaledX114, scaledY1, 20);
                GameScreen.titleFont.drawText(g1, "/" + Long.toString(ambientCount + 1), scaledX114, scaledY10, 20);
            }

            g1.setFont(Font.getDefaultFont());
            Vector3D projected = new Vector3D();
            Vector3D worldPos  = new Vector3D();
            Vector3D projectedCopy  = new Vector3D();
            int dx;
            // Mode 27: the point 90 above the player is projected and framed by drawCorners. A
            // rival whose projection falls within scaledX30 of it on both axes, and within 2000
            // world units, counts bonusCounter down.
            if (gameMode == 27) {
                g1.setColor(0x00FF00);
                worldPos.set(playerCar.position);
                worldPos.y += 90;
                if (projectToScreen(worldPos, projected)) {
                    projectedCopy.set(projected);
                    if (finishFrames == 0 && countdown == 0) {
                        drawCorners(g1, projected.x, projected.y, scaledX32, scaledY7);
                    }
                }

                String top = StringTable.getString(0, 65);
                String bottom = null;
                int dz;
                if (nearestRival != -1) {
                    // The rival's active flag is cleared each frame and set again only while it is
                    // in range. render uses the flag to pick the marker frame.
                    trafficSet.ambientCars[nearestRival].active = false;
                    worldPos.set(trafficSet.ambientCars[nearestRival].position);
                    worldPos.y += 90;
                    if (projectToScreen(worldPos, projected)) {
                        if (finishFrames == 0 && countdown == 0) {
                            dx = playerCar.position.x - trafficSet.ambientCars[nearestRival].position.x;
                            dz = playerCar.position.z - trafficSet.ambientCars[nearestRival].position.z;
                            int distSq = dx * dx + dz * dz;
                            if (Math.abs(projected.x - projectedCopy.x) <= scaledX30
                                && Math.abs(projected.y - projectedCopy.y) <= scaledX30
                                && distSq <= 4000000) {
                                g1.setColor(0xFF0000);
                                trafficSet.ambientCars[nearestRival].active = true;
                                bonusCounter--;
                                // bonusCounter starts at 40 and drops by 1 per frame while the
                                // rival stays within scaledX30 of the player marker on both screen
                                // axes and within 2000 world units (4,000,000 squared). Otherwise
                                // it climbs back by 1, capped at 40. When it would go below 0 a
                                // target is scored, that car is locked, and zeroing raceTime
                                // restarts the time limit.
                                if (bonusCounter < 0) {
                                    bonusCounter = 0;
                                    targetsHit++;
                                    raceTime = 0;
                                    trafficSet.ambientCars[nearestRival].locked = true;
                                }
                                top = StringTable.getString(0, 66);
                            } else {
                                bonusCounter++;
                            }
                        }
                    } else {
                        bonusCounter++;
                    }
                } else {
                    bonusCounter++;
                }
                if (bonusCounter > 40) {
                    bonusCounter = 40;
                }
                // The count shows only while below 40, so it disappears once fully recovered.
                if (bonusCounter < 40) {
                    bottom = Long.toString(bonusCounter);
                } else {
                    bottom = "";
                }
                g1.setColor(0xFFFFFF);
                GameScreen.titleFont.drawText(g1, top, scaledX64, 22, 17);
                GameScreen.titleFont.drawText(g1, bottom, scaledX64, 38, 17);
            }
        }

        // Mode 26 shows lap, time and target labels, mode 27 shows remaining time and targets, and
        // other modes show only the lap count.
        if (finishFrames == 0) {
            g1.setColor(0xFFFFFF);
            switch (gameMode) {
            case 26 :
                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 68)).append(":").toString(), scaledX1, scaledY1, 20);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(currentLap).append("/").append(totalLaps).toString(), scaledX1, scaledY11, 20);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 67)).append(":").toString(), scaledX84, scaledY1, 24);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 70)).append(":").toString(), scaledX84, scaledY11, 24);
                break;
            case 27 :
                break;
            default :
                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 68)).append(":").toString(), scaledX1, scaledY1, 20);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(currentLap).append("/").append(totalLaps).toString(), scaledX1, scaledY11, 20);
                GameScreen.titleFont.setPalette(0);
                break;
            }
            if (gameMode == 27) {
                // Remaining time counts from the last target: raceTime 45000 shows 00:15:00.
                String remaining = formatTime(timeLimit - raceTime);
                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 67)).append(": ").append(remaining).toString(), scaledX128, scaledY9, 10);
                GameScreen.titleFont.drawText(g1, new StringBuffer().append(targetsHit).append("/").append(requiredTargets).toString(), scaledX2, scaledY9, 6);
            }
            if (gameMode == 26) {
                // The race-time text is rebuilt only after raceTime moves more than 200 ms past
                // the last rebuild.
                if (raceTime - raceTimeTextMark > 200) {
                    raceTimeText = formatTime(raceTime);
                    raceTimeTextMark = raceTime;
                }
                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawText(g1, raceTimeText, scaledX128, scaledY1, 24);
                GameScreen.titleFont.drawText(g1, bestTimeText, scaledX128, scaledY11, 24);
            }
            // Race time moves by a fixed 83 ms per drawn HUD frame, not by the wall clock, so
            // every timer built on raceTime runs at the frame rate and stops while paused. rankTimer
            // is stepped the same way and serves as a timer that drawWarnings compares with 10000,
            // about 121 frames.
            if (countdown == 0 && currentLap < totalLaps + 1) {
                raceTime += 83;
                playerCar.rankTimer += 83;
            }
        }
    }

    // === INPUT ===
    public final void setControlScheme(int scheme) {
        // Scheme 1 uses '6' to accelerate, '9' to brake and '4' and '5' to steer. Any other scheme
        // sets keyAccelerate to 0 and speedDirection to 1, so the car accelerates with no key
        // held. In that scheme '8' brakes, '4' and '6' steer, and '5' and '2' set brakeHeld.
        controlScheme = scheme;
        if (1 != scheme) {
            keyAccelerate = 0;
            keyBrake = 56;
            keyLeftA = 52;
            keyLeftB = 52;
            keyLeftB = 52;
            keyRightA = 54;
            keyRightB = 54;
            keyRightC = 54;
            keySelect = 53;
            keyBack = 50;
            keySteerLeft = 55;
            keySteerRight = 57;
            keyChangeView = 48;
            speedDirection = 1;
        } else {
            keyAccelerate = 54;
            keyBrake = 57;
            keyLeftA = 52;
            keyLeftB = 52;
            keyLeftC = 52;
            keyRightA = 53;
            keyRightB = 53;
            keyRightC = 53;
            keySelect = 51;
            keySteerLeft = 55;
            keySteerRight = 56;
            keyChangeView = 48;
        }
    }

    /**
     * Presses write the static input fields. The codes -1..-5 act alongside the digit keys: -1 and
     * -2 as accelerate and brake, -3 and -4 as steering, and -5 as select.
     */
    public final void onKey(int key) {
        if (!paused) {
            if (key == -3 || keyLeftA == key || keyLeftB == key || keyLeftC == key) {
                steerAxis = 1;
            }
            if (key == -4 || keyRightA == key || keyRightB == key || keyRightC == key) {
                steerAxis = -1;
            }
            // The keySteerLeft and keySteerRight keys drive gearAxis, not steerAxis.
            if (key == keySteerLeft) {
                gearAxis = 1;
            } else if (key == keySteerRight) {
                gearAxis = -1;
            }
            // Scheme 1 also clears gearAxis whenever accelerate, brake or select is pressed.
            if (controlScheme == 1) {
                if (key == -1 || keyAccelerate == key) {
                    speedDirection = 1;
                    reverseRequested = false;
                    gearAxis = 0;
                } else if (key == -2 || keyBrake == key) {
                    speedDirection = -1;
                    brakeHeld = false;
                    gearAxis = 0;
                    // Brake at standstill asks for reverse at once and leaves the back view.
                    // Otherwise updateReverse does this after 5 frames of holding the brake.
                    if (playerCar.speed == 0 && speedDirection == -1) {
                        reverseRequested = true;
                        if (camera.state == Camera.STATE_BACK) {
                            camera.state = Camera.STATE_CHASE;
                        }
                    }
                } else if (key == -5 || keySelect == key || keyBack == key) {
                    brakeHeld = true;
                    gearAxis = 0;
                } else if (keyChangeView == key) {
                    viewChangeRequested = true;
                }
            } else {
                if (key == -1 || keyAccelerate == key) {
                    speedDirection = 1;
                    reverseRequested = false;
                } else if (key == -2 || keyBrake == key) {
                    speedDirection = -1;
                    brakeHeld = false;
                    if (playerCar.speed == 0 && speedDirection == -1) {
                        reverseRequested = true;
                        if (camera.state == Camera.STATE_BACK) {
                            camera.state = Camera.STATE_CHASE;
                        }
                    }
                } else if (key == -5 || keySelect == key || keyBack == key) {
                    brakeHeld = true;
                } else if (keyChangeView == key) {
                    viewChangeRequested = true;
                }
            }

            // Once results are up, the result menu wraps. keyAccelerate, '2' or Canvas.UP (1) move up;
            // -2, '8' or Canvas.DOWN (6) move down; '5' or -7 pick.
            if (finishFrames >= finishThreshold) {
                if (key == keyAccelerate || 50 == key || 1 == key) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuCount - 1;
                    }
                }

                if (key == -2 || 56 == key || 6 == key) {
                    menuSelection++;
                    if (menuSelection >= menuCount) {
                        menuSelection = 0;
                    }
                }

                if (key == 53 || key == -7) {
                    selectMenuItem();
                    return;
                }
            } else if ((key == -6 || key == -7) && countdown == 0) {
                // -6 or -7 pauses only after the countdown, and the cursor returns to row 0, which
                // resumes.
                GameScreen.lockInput(3);
                paused = true;
                menuCursor = 0;
                return;
            }
        } else {
            // While paused, up and down wrap the cursor over six rows. They are ignored while the
            // confirm prompt is up.
            if (! confirmOpen) {
                if (key == -1 || keyAccelerate == key) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 5;
                    }
                } else if (key == -2 || keyBrake == key) {
                    menuCursor++;
                    if (menuCursor > 5) {
                        menuCursor = 0;
                    }
                }
            }

            // Select works in this order: close the prompt, or toggle the layout on the options
            // page, or act on the row. Row 2 toggles sound, 3 opens options, 0 resumes, and 1, 4
            // and 5 open the prompt.
            if (key == -5 || keySelect == key || key == 53 || key == -7) {
                if (confirmOpen) {
                    confirmOpen = false;
                    return;
                } else if (optionsOpen) {
                    // controlLayout toggles between 0 and 1, and the key layout is reapplied at
                    // once.
                    GameScreen.controlLayout = (byte)(1 - GameScreen.controlLayout);
                    setControlScheme(GameScreen.controlLayout);
                    return;
                } else {
                    if (menuCursor == 2) {
                        GameScreen.soundEnabled = (byte)(1 - GameScreen.soundEnabled);
                    } else if (menuCursor == 3) {
                        optionsOpen = true;
                    } else if (menuCursor == 0) {
                        paused = false;
                    } else {
                        confirmOpen = true;
                    }
                }
            } else if (key == -6) {
                // -6 in the prompt confirms: it unpauses and sets restartRequested, whichever of
                // rows 1, 4 or 5 opened it. On the options page it closes the page; otherwise it
                // resumes.
                if (confirmOpen) {
                    paused = false;
                    confirmOpen = false;
                    restartRequested = true;
                    return;
                } else if (optionsOpen) {
                    optionsOpen = false;
                    return;
                } else {
                    paused = false;
                }
            }
        }
    }

    public final void onKeyReleased(int key) {
        if (!paused) {
            // Scheme 1: releasing accelerate or brake zeroes speedDirection, and each other
            // release zeroes its own input.
            if (controlScheme == 1) {
                if (key == -1 || keyAccelerate == key) {
                    speedDirection = 0;
                } else if (key == -2 || keyBrake == key) {
                    speedDirection = 0;
                } else if (key == -3 || keyLeftA == key || keyLeftB == key || keyLeftC == key) {
                    steerAxis = 0;
                } else if (key == -4 || keyRightA == key || keyRightB == key || keyRightC == key) {
                    steerAxis = 0;
                } else if (key == -5 || keySelect == key || keyBack == key) {
                    brakeHeld = false;
                } else if (key == keySteerLeft || key == keySteerRight) {
                    gearAxis = 0;
                }
                reverseRequested = false;
                return;
            }
            // Other schemes ignore the release of accelerate. Releasing brake sets speedDirection
            // back to 1, so the automatic acceleration resumes.
            if (key != -1 && keyAccelerate != key) {
                if (key == -2 || keyBrake == key) {
                    speedDirection = 1;
                } else if (key == -3 || keyLeftA == key || keyLeftB == key || keyLeftC == key) {
                    steerAxis = 0;
                } else if (key == -4 || keyRightA == key || keyRightB == key || keyRightC == key) {
                    steerAxis = 0;
                } else if (key == -5 || keySelect == key || keyBack == key) {
                    brakeHeld = false;
                } else if (key == keySteerLeft || key == keySteerRight) {
                    gearAxis = 0;
                }
            }
            // Any release clears reverseRequested. While the brake stays held at standstill,
            // updateReverse does not set it again, because its timer has passed 5.
            reverseRequested = false;
        }
    }

    // === ASSETS ===
    public final void loadAssets() {
        // Resets the start-of-race state together with the images: countdown 45, finishFrames 0,
        // lap 1, split index 0 and the clocks. An exception stops the remaining loads and leaves
        // those images null.
        try {
            countdown = 45;
            finishFrames = 0;
            currentLap = 1;
            startImage1 = Image.createImage("/Res/Start1.png");
            startImage2 = Image.createImage("/Res/Start2.png");
            startImage3 = Image.createImage("/Res/Start3.png");
            goImage = Image.createImage("/Res/Go.png");
            secondImage = Image.createImage("/Res/2nd.png");
            thirdImage = Image.createImage("/Res/3rd.png");
            checkpointIndex = 0;
            // raceTime is static, so this reset is what keeps a previous race's time out.
            raceTime = 0;
            bestLapTime = 0;
            lapStartTime = 0;
            rpmImage = Image.createImage("/Res/RPM.png");
            gaugeImage = Image.createImage("/Res/Gauge.png");
            boostImage = Image.createImage("/Res/Boost.png");
            nitroBackImage = Image.createImage("/Res/No2_back.png");
            ranksTexture = new Texture("/Res/ranks.bmp", true);
            copTexture = new Texture("/Res/copchase.bmp", true);
            // These two overlays are loaded through loadTintedImage, so their pixels pass through
            // a mask.
            roadDirectionImage = loadTintedImage("/Res/RoadDirection.png", -1862270977);
            rpmAlphaImage = loadTintedImage("/Res/RPM_Alpha.png", 872415231);
        } catch (Exception ex) {
            System.out.println("!!!exception!!! b05");
        }
    }

    /**
     * Reads the image's ARGB pixels, ANDs each one with mask and builds a new image with alpha
     * processing on, so the mask can cut both colour and alpha. Returns null if loading fails.
     */
    final Image loadTintedImage(String path, int mask) {
        try {
            Image src = Image.createImage(path);
            int h = src.getHeight();
            int w = src.getWidth();
            int[] pixels = new int[h * w];
            src.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < w * h; i++) {
                pixels[i] &= mask;
            }
            return Image.createRGBImage(pixels, w, h, true);
        } catch (Exception e) {
            System.out.println("!!!exception!!! b06");
            return null;
        }
    }

    /**
     * Formats ms as MM:SS:hh with two digits each: 83456 gives minutes 1, seconds 23 and
     * hundredths 45, shown as 01:23:45. Minutes of 100 or more show as 00.
     */
    public final String formatTime(int ms) {
        int minutes = ms / 60000;
        int seconds = ms % 60000 / 1000;
        int hundredths = ms % 1000 / 10;
        if (minutes >= 100) {
            minutes = 0;
        }

        String timeStr;
        if (minutes < 10) {
            timeStr = new StringBuffer().append("0").append(minutes).toString();
        } else {
            timeStr = Long.toString(minutes);
        }
        timeStr = new StringBuffer().append(timeStr).append(":").toString();

        if (seconds < 10) {
            timeStr = new StringBuffer().append(timeStr).append("0").append(seconds).toString();
        } else {
            timeStr = new StringBuffer().append(timeStr).append(Long.toString(seconds)).toString();
        }
        timeStr = new StringBuffer().append(timeStr).append(":").toString();

        if (hundredths < 10) {
            timeStr = new StringBuffer().append(timeStr).append("0").append(hundredths).toString();
        } else {
            timeStr = new StringBuffer().append(timeStr).append(Long.toString(hundredths)).toString();
        }
        return timeStr;
    }

    /**
     * Fills w by h with one ARGB colour, with alpha. A single row of w pixels is passed with scan
     * length 0, so every row of the area reads the same pixels.
     */
    public static final void fillTranslucentRect(Graphics g1, int color, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = color;
        }
        g1.drawRGB(row, 0, 0, x, y, w, h, true);
    }

    private void drawSpeedometer(Graphics g1) {
        g1.drawImage(rpmAlphaImage, scaledX128, scaledY156, 40);
        g1.drawImage(rpmImage, scaledX128, scaledY156, 40);

        // Shown speed is speed * 36000 / 55000, so 550 gives 360. Reverse makes it negative.
        int speedDisplay = playerCar.speed * 36000 / 55000;
        if ((playerCar.stateFlags & Car.FLAG_REVERSE) != 0) {
            speedDisplay = -speedDisplay;
        }

        int boostRows = 0;
        int boostFill = 0;
        int gearShown = 0;

        // The needle sits at 880 when engineRevs is 1000 and swings with the excess over 1000,
        // scaled by the top gear's limit.
        int needleAngle = (playerCar.engineRevs - 1000) * (FixedMath.ANGLE_RANGE - 220)
                          / (2 * playerCar.gearTable[playerCar.topGear - 1][3]) + 880;

        g1.setColor(0xFF0000);
        // The needle runs from radius scaledX15 in to scaledX1 about the scaled (116, 145) point,
        // with cos and sin divided by 2 * FixedMath.SCALE.
        g1.drawLine(scaledX116 + scaledX15 * FixedMath.cos(needleAngle) / (FixedMath.SCALE * 2), scaledY145 + scaledX15 * FixedMath.sin(needleAngle) / (FixedMath.SCALE * 2), scaledX116 + scaledX1 * FixedMath.cos(needleAngle) / (FixedMath.SCALE * 2), scaledY145 + scaledX1 * FixedMath.sin(needleAngle) / (FixedMath.SCALE * 2));
        g1.setColor(0xFFFFFF);
        GameScreen.titleFont.drawText(g1, Long.toString(speedDisplay), scaledX128, scaledY146, 24);
        // A negative gearIndex is shown as 10.
        if ((gearShown = playerCar.gearIndex) < 0) {
            gearShown = 10;
        }

        GameScreen.titleFont.drawText(g1, Long.toString(gearShown), scaledX126, scaledY142, 40);
        // Nitro refills by nitroRefill / 256 per drawn frame, up to Car.nitroLimit. Each 256 of
        // level is one boost icon. While nitroTimer runs, the last icon is cut to 9 * nitroTimer /
        // Car.nitroTicks pixels.
        playerCar.nitroLevel += 1 * playerCar.nitroRefill / 256;
        // With nitroRefill 512 the level gains 2 per frame, so each icon takes 128 frames. Refill
        // values below 256 add nothing.
        if (playerCar.nitroLevel > Car.nitroLimit) {
            playerCar.nitroLevel = Car.nitroLimit;
        }

        boostRows = playerCar.nitroLevel / 256;
        // Gauge width is the low 8 bits of nitroShown as a share of scaledX39; 128 fills half.
        boostFill = playerCar.nitroShown % 256;
        g1.drawImage(nitroBackImage, 0, scaledY156, 36);
        g1.drawRegion(gaugeImage, 0, 0, boostFill * scaledX39 / 256, scaledY12, 0, 0, scaledY156, 36);

        for (int i = 0; i < boostRows; ++i) {
            // Every icon is drawn whole, except the last one while nitroTimer runs.
            if (i != boostRows - 1 || playerCar.nitroTimer == 0) {
                g1.drawImage(boostImage, scaledX5 + scaledX8 * i, scaledY156, 36);
            } else {
                g1.drawRegion(boostImage, 0, 0, 9 * playerCar.nitroTimer / Car.nitroTicks, 6, 0, scaledX5 + scaledX8 * i, scaledY156, 36);
            }
        }

        // A black strip scaledY4 high closes the bottom edge, and a white triangle is drawn near
        // its right end.
        g1.setColor(0);
        g1.fillRect(0, scaledY156, scaledX128, scaledY4);
        g1.setColor(0xFFFFFF);
        g1.fillTriangle(scaledX125, scaledY157, scaledX119, scaledY157, scaledX122, scaledY160);
    }

    /**
     * updatePlayerRanking passes the player's previous and new rank, which it keeps in
     * playerCar.rank. A rank change resets the rank timer unless the new rank
     * is 8, last place when there are seven ambient cars. Moving up to first shows message 40,
     * except in mode 27.
     */
    final void onRankChange(int oldRank, int newRank) {
        if (oldRank != newRank && newRank != 8) {
            playerCar.rankTimer = 0;
            if (gameMode == 25) {
                messageDuration = 0;
            }
        }

        if (newRank == 1 && oldRank != newRank && gameMode != 27) {
            messageId = 40;
            messageDuration = 30;
        }
    }

    /**
     * Called by drawHud at each lap change. An eventCount of 0 shows message 39, 1 to 9 shows 38,
     * and 10 or more shows none. The count then restarts for the next lap.
     */
    final void checkLapBonus() {
        if (playerCar.eventCount == 0) {
            messageId = 39;
            messageDuration = 30;
        } else if (playerCar.eventCount < 10) {
            messageId = 38;
            messageDuration = 30;
        }

        playerCar.eventCount = 0;
    }

    private void drawWarnings(Graphics g1) {
        // The crashing flag takes over every frame: it restarts the message at 30 and returns
        // before drawing. The crash message therefore slides only after the flag clears.
        if ((playerCar.stateFlags & Car.FLAG_CRASHING) != 0) {
            messageId = 36;
            messageDuration = 30;
            return;
        }

        // Other messages start only when none is running. Checked in order: wrong way; then, in
        // mode 25 above 90 shown speed, a car facing against or across the player within squared
        // distance 600; then the mode's rank timer.
        if (messageDuration == 0) {
            if ((playerCar.stateFlags & Car.FLAG_FACING_BACK) != 0) {
                messageId = 41;
                messageDuration = 30;
                return;
            }

            if (gameMode == 25 && playerCar.speed * 36000 / 55000 > 90) {
                for (int i = 0; i < trafficSet.cars.length; ++i) {
                    if (trafficSet.cars[i].heading.x
                              * playerCar.forward.x + trafficSet.cars[i].heading.z
                              * playerCar.forward.z
                            <= 0 && FixedMath.distanceSquared(trafficSet.cars[i].position, playerCar.position) < 600L) {
                        messageId = 42;
                        messageDuration = 30;
                        return;
                    }
                }
            }

            switch (gameMode) {
            case 25 :
                // Mode 25: being eighth for more than 10000 ms of rankTimer shows message 37, and
                // the timer restarts for the next repeat.
                if (playerCar.rankTimer > 10000 && playerCar.rank == 8) {
                    messageId = 37;
                    messageDuration = 30;
                    playerCar.rankTimer = 0;
                }
                break;
            case 26 :
                int remaining;
                // Mode 26 shows the same message when less than 30000 ms remain before the stage
                // target.
                if ((remaining = stageTargetTimes[carIndex][trackNumber - 1]
                                 - raceTime)
                        < 30000 && remaining > 0 && playerCar.rankTimer > 10000) {
                    messageId = 37;
                    messageDuration = 30;
                    playerCar.rankTimer = 0;
                }
                break;
            case 27 :
                // Mode 27 shows it when less than 30000 ms of timeLimit remain.
                if (timeLimit - raceTime < 30000 && playerCar.rankTimer > 10000) {
                    messageId = 37;
                    messageDuration = 30;
                    playerCar.rankTimer = 0;
                }
                break;
            }
        }
        if (messageDuration > 0) {
            GameScreen.titleFont.setPalette(0);
            // Duration 30 draws at x -50, and the message slides in by 10 per frame.
            GameScreen.titleFont.drawStringById(g1, messageId, messageSlideX[messageDuration], scaledY140, 36);
            messageDuration--;
        }
    }

    /**
     * Revs the engine during the countdown. Load climbs by scaleValue(64) per frame while
     * accelerating, capped at gearTable[1][1], and falls by the same step otherwise once it is at
     * least 64. The eased share of that cap places engineRevs between gearTable[1][2] and
     * gearTable[1][3].
     */
    private void updateLaunch() {
        if (speedDirection == 1) {
            playerCar.engineLoad += GameScreen.scaleValue(64);
            if (playerCar.engineLoad > playerCar.gearTable[1][1]) {
                playerCar.engineLoad = playerCar.gearTable[1][1];
            }
        } else if (playerCar.engineLoad >= 64) {
            playerCar.engineLoad -= GameScreen.scaleValue(64);
        }

        int ratio = playerCar.easeInput(playerCar.engineLoad * 4096
                                           / playerCar.gearTable[1][1]);
        playerCar.engineRevs = playerCar.gearTable[1][2] + ratio
                                  * (playerCar.gearTable[1][3] - playerCar.gearTable[1][2])
                                  / 4096;
        // The launch is settled at countdown 1. With a cap of 900, load 600 (above half) sets
        // turboTime 13 and cuts load to 300. Load 400 (above a third) also becomes 300, and load
        // 200 is halved to 100.
        if (countdown == 1) {
            if (playerCar.engineLoad > playerCar.gearTable[1][1] / 2) {
                playerCar.turboTime = 13;
                playerCar.engineLoad = playerCar.gearTable[1][1] / 3;
                return;
            }

            if (playerCar.engineLoad > playerCar.gearTable[1][1] / 3) {
                playerCar.engineLoad = playerCar.gearTable[1][1] / 3;
                return;
            }

            playerCar.engineLoad = playerCar.engineLoad / 2;
        }
    }

    public final void updatePlayerRanking() {
        // The old rank is read before the active check, so onRankChange gets both the old and the
        // new value.
        int previousRank = playerCar.rank;
        if (!active) {
            return;
        }

        int rank = 1;
        nearestRival = -1;
        long nearestDist = 0L;
        // Track position across laps: lapSegments + lapCount * segmentCount, so 40 + 1 * 300 =
        // 340. Ambient cars are compared on lapPos in the same units.
        int lapPosNow = playerCar.lapSegments + playerCar.lapCount * world.segmentCount;

        for (int k = 0; k < ambientCount; ++k) {
            scratchVector.set(FixedMath.subtract(playerCar.position, trafficSet.ambientCars[k].position));
            // Only cars in contact and not locked can become nearestRival. In mode 27, or for a
            // car one place behind, or one place ahead within 3 segments, the latest such car
            // takes the pick outright. Other cars replace it only when their squared distance is
            // below nearestDist. place here is still last frame's numbering.
            if (trafficSet.ambientCars[k].contact
                && !trafficSet.ambientCars[k].locked) {
                long distSq = scratchVector.x * scratchVector.x + scratchVector.z * scratchVector.z;
                int laneDiff = trafficSet.ambientCars[k].place - playerCar.rank;
                if (gameMode != 27 && laneDiff != 1
                    && (laneDiff != -1
                        || Math.abs(trafficSet.ambientCars[k].lapPos - lapPosNow) >= 3)) {
                    if (nearestDist > distSq) {
                        nearestDist = distSq;
                        nearestRival = k;
                    }
                } else {
                    nearestDist = distSq;
                    nearestRival = k;
                }
            }

            // A car with greater lapPos is ahead. On equal lapPos the road geometry decides. Three
            // cars ahead give rank 4.
            if (lapPosNow < trafficSet.ambientCars[k].lapPos) {
                ++rank;
            } else if (lapPosNow == trafficSet.ambientCars[k].lapPos) {
                // Vertices are read at 72 values per segment, starting at offset 12. The
                // difference of the triples at base + 3 and base + 6 is dotted with the
                // player-minus-car vector, and a negative result counts the car as ahead.
                int base = playerCar.segment * 72 + 12;
                if (Vector3D.innerProduct(new Vector3D(world.vertices[base + 3] - world.vertices[base + 6],
                        world.vertices[base + 4] - world.vertices[base + 7],
                        world.vertices[base + 5] - world.vertices[base + 8]),
                          scratchVector) < 0) {
                    ++rank;
                }
            }
        }

        Car car = this.playerCar;
        currentPosition = rank;
        car.rank = rank;

        // Gives the ambient cars places 1..ambientCount + 1 in array order, skipping the player's
        // place. With seven cars and the player third they get 1, 2, 4, 5, 6, 7, 8.
        for (int l = 0; l < ambientCount; ++l) {
            trafficSet.ambientCars[l].place = l + 1;
            if (trafficSet.ambientCars[l].place >= currentPosition) {
                trafficSet.ambientCars[l].place++;
            }
        }

        // Turns the rival's array index into its place, the same way as the loop above. Index 2
        // gives 3, and gives 4 if the player is in place 3 or better.
        if (nearestRival != -1) {
            targetRank = nearestRival + 1;
            if (currentPosition <= targetRank) {
                targetRank++;
            }
        }

        onRankChange(previousRank, car.rank);
    }

    /**
     * Projects a world point to screen pixels with the camera's view matrix. Points at or behind z
     * 0 return false and leave screenPos in view coordinates.
     */
    public final boolean projectToScreen(Vector3D worldPos, Vector3D screenPos) {
        screenPos.set(camera.viewMatrix.transform(worldPos));

        if (screenPos.z <= 0) {
            return false;
        }

        // cameraAngle is rescaled by 4096/720 into Util3D angle units, so 360 gives 2048. cos/sin
        // of that angle scales the half screen width and height, and the result is offset to the
        // scaled (64, 80) centre.
        int angle = cameraAngle * 4096 / 720;

        int scaleX = scaledX64 * Util3D.cos(angle)
                      / Util3D.sin(angle);
        int scaleY = scaledY80 * Util3D.cos(angle)
                      / Util3D.sin(angle);
        screenPos.x = scaleX * screenPos.x / screenPos.z;
        screenPos.y = scaleY * screenPos.y / screenPos.z;
        screenPos.x += scaledX64;
        screenPos.y += scaledY80;
        return true;
    }

    private void drawMarker(Graphics g1) {
        // Markers fire in list order. Only the next one is compared with the player's segment, so
        // a segment the car skips holds up the list until the car reaches it.
        if (markers[markerIndex][0] == playerCar.segment) {
            markerTimer = 20;
            markerType = markers[markerIndex][1];
            markerIndex++;
            if (markerIndex >= markerCount) {
                markerIndex = 0;
            }
        }

        byte markerOffset = 0;
        if (markerTimer > 0) {
            if (gameMode == 27) {
                markerOffset = 10;
            }

            // Types 0 and 1 take the 32-pixel columns at x 0 and 32 as drawn. Types 2 and 3 take
            // the same columns with transform 2, Sprite.TRANS_MIRROR. Mode 27 draws 10 lower.
            if (markerType <= 1) {
                g1.drawRegion(roadDirectionImage, markerType * 32, 0, 32, 32, 0, scaledX64, scaledY38 + markerOffset, 3);
            } else {
                g1.drawRegion(roadDirectionImage, (markerType - 2) * 32, 0, 32, 32, 2, scaledX64, scaledY38 + markerOffset, 3);
            }

            markerTimer--;
        }
    }

    // Sums the per-segment values of a stretch of road, skipping values of 600 and more in magnitude.
    private int sumHeadingDeltas(int start, int count) {
        int sum = 0;
        for (int seg = start; seg < start + count; seg++) {
            int value;
            if (Math.abs(value = world.headingDelta(seg)) < 600) {
                sum += value;
            }
        }
        return sum;
    }

    /**
     * Sorts a summed heading change into buckets: above 739 gives 2, 342..739 gives 1, -341..341
     * gives 0, -739..-342 gives 3, and below -739 gives 4. For example, 500 gives 1 and -800 gives
     * 4.
     */
    final int classifyCurvature(int angle) {
        if (angle > 739) {
            return 2;
        }
        if (angle > 341) {
            return 1;
        }
        if (angle < -739) {
            return 4;
        }
        return (angle >= -341) ? 0 : 3;
    }

    /**
     * Scans the road from the player's start segment to the end. A strong 8-segment sum (bucket 2
     * or 4) stores type 1 or 3 and advances 8 segments. Otherwise a moderate 4-segment sum (bucket
     * 1 or 3) stores type 0 or 2 and advances 4. A positive sum gives an unmirrored marker and a
     * negative sum a mirrored one.
     */
    final void buildTurnMarkers() {
        int seg = playerCar.segment;
        int count = 0;
        markers = new int[32][2];
        for (int index = 0; index < 32; index++) {
            markers[index] = new int[2];
        }
        markerCount = 0;

        while (seg < world.segmentCount) {
            int wide = classifyCurvature(sumHeadingDeltas(seg, 8));
            int narrow = classifyCurvature(sumHeadingDeltas(seg, 4));
            if (wide == 2 || wide == 4) {
                markers[count][0] = seg;
                markers[count][1] = wide - 1;
                count++;
                markerCount = count;
                seg += 7;
            } else if (narrow == 1 || narrow == 3) {
                markers[count][0] = seg;
                markers[count][1] = narrow - 1;
                count++;
                markerCount = count;
                seg += 3;
            }
            seg++;
        }

        markerCount = count;
    }

    // Requests reverse after the brake is held for five frames at standstill.
    private void updateReverse() {
        if (speedDirection == -1) {
            if (playerCar.speed != 0) {
                reverseTimer = 0;
                return;
            }
            reverseTimer++;
            // The timer keeps counting past 5, so the request is made once per standstill hold.
            // Moving or releasing the brake resets the timer.
            if (reverseTimer == 5) {
                reverseRequested = true;
                if (camera.state == Camera.STATE_BACK) {
                    camera.state = Camera.STATE_CHASE;
                    return;
                }
            }
        } else {
            reverseTimer = 0;
        }
    }

    /**
     * Entries are centred on scaledY118. Three entries start at scaledY118 - 3 * scaledY11 / 2 and
     * step down 11 pixels each, and the selected entry uses palette 1.
     */
    private void drawMenu(Graphics g1) {
        drawPanel(g1, -1728053248, 2, scaledX98, scaledY124, 40);
        int y = scaledY118 - menuCount * scaledY11 / 2;

        for (int j = 0; j < menuCount; ++j) {
            if (j == menuSelection) {
                GameScreen.titleFont.setPalette(1);
            } else {
                GameScreen.titleFont.setPalette(0);
            }

            GameScreen.titleFont.drawStringById(g1, menuItemIds[menuItems[menuIndex][j]], scaledX64, y, 17);
            y += 11;
        }

        GameScreen.titleFont.setPalette(0);
        GameScreen.titleFont.drawStringById(g1, 50, scaledX128, scaledY160, 40);
    }

    /**
     * Draws a translucent fill, then light top and left edges and black right and bottom edges, so
     * the panel looks raised.
     */
    public static final void drawPanel(Graphics g1, int style, int x, int y, int w, int h) {
        fillTranslucentRect(g1, -1728053248, x, y, w, h);
        g1.setColor(0xB0B0B0);
        g1.drawLine(x, y, x, y + h);
        g1.drawLine(x, y, x + w, y);
        g1.setColor(0);
        g1.drawLine(x + w, y + 1, x + w, y + h);
        g1.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Shows a result-menu row with its first entry selected. menuCount sets the wrap range in
     * onKey and the row count in drawMenu.
     */
    final void setMenu(int index) {
        menuIndex = index;
        menuSelection = 0;
        menuCount = menuItems[index].length;
    }

    /**
     * Passes the chosen entry's item number to gameMain.setMode and flags the scene to quit.
     */
    final void selectMenuItem() {
        quitRequested = true;
        gameMain.setMode(menuItems[menuIndex][menuSelection]);
    }

    /**
     * Draws one of three pages: the options text for the current controlLayout (string 119 or
     * 120), the confirm prompt for the cursor row, or six rows 13 pixels apart. Row 2 of those
     * adds sound string 121 + soundEnabled.
     */
    private void drawPauseMenu(Graphics g1) {
        g1.setColor(0xFFFFFF);
        g1.setClip(0, 0, scaledX128, scaledY160);
        if (optionsOpen) {
            drawPanel(g1, -1728053248, 10, scaledX28, scaledY108, 98);
            g1.setColor(0xFFFFFF);
            GameScreen.textFont.setLineGap(-1);
            GameScreen.textFont.drawMultiline(g1, StringTable.getString(0, 119
                                        + GameScreen.controlLayout), scaledX64, scaledY35, 17);
            GameScreen.textFont.initLineGap();
            g1.setColor(0);
            g1.fillRect(0, scaledY147, scaledX128, scaledY14);
            GameScreen.titleFont.drawText(g1, StringTable.getString(0, 51), scaledX128, scaledY160, 40);
            GameScreen.titleFont.drawText(g1, StringTable.getString(0, 52), 0, scaledY160, 36);
            return;
        }
        if (confirmOpen) {
            drawMessageBox(g1, StringTable.getString(0, menuLabels[menuCursor][1]));
            return;
        }
        int rowY = scaledX30;
        drawPanel(g1, -1728053248, 10, scaledX30, scaledY108, 98);
        rowY += 10;

        for (int j = 0; j < 6; ++j) {
            if (menuCursor == j) {
                GameScreen.titleFont.setPalette(1);
            } else {
                GameScreen.titleFont.setPalette(0);
            }
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, menuLabels[j][0])).append(j == 2 ? new StringBuffer().append(" : ").append(StringTable.getString(0, 121 + GameScreen.soundEnabled)).toString() : "").toString(), scaledX64, rowY, 17);
            rowY += 13;
        }

        GameScreen.titleFont.setPalette(0);
        g1.setColor(0);
        g1.fillRect(0, scaledY147, scaledX128, scaledY14);
        GameScreen.titleFont.setPalette(0);
        GameScreen.titleFont.drawText(g1, StringTable.getString(0, 50), scaledX128, scaledY160, 40);
        GameScreen.titleFont.drawText(g1, StringTable.getString(0, 107), 0, scaledY160, 36);
    }

    /**
     * measureText runs first, and the panel height then reads BitmapFont.textHeight plus 8 scaled
     * pixels. Being static, this method scales through ScreenScaler directly.
     */
    public static final void drawMessageBox(Graphics g1, String message) {
        GameScreen.textFont.measureText(message);
        int y = ScreenScaler.scaleY(43);
        drawPanel(g1, -1728053248, ScreenScaler.scaleX(3), y, ScreenScaler.scaleX(122), BitmapFont.textHeight + ScreenScaler.scaleY(8));
        GameScreen.textFont.setPalette(0);
        GameScreen.textFont.setLineGap(0);
        GameScreen.textFont.drawMultiline(g1, message, ScreenScaler.scaleX(64), ScreenScaler.scaleY(47), 17);
        fillTranslucentRect(g1, -1728053248, 0, ScreenScaler.scaleY(147), ScreenScaler.scaleX(128), ScreenScaler.scaleY(13));
        GameScreen.titleFont.setPalette(0);
        GameScreen.titleFont.setLineGap(0);
        GameScreen.titleFont.drawText(g1, StringTable.getString(0, 124), ScreenScaler.scaleX(2), ScreenScaler.scaleY(158), 36);
        GameScreen.titleFont.drawText(g1, StringTable.getString(0, 123), ScreenScaler.scaleX(126), ScreenScaler.scaleY(158), 40);
    }

    /**
     * Records the result once: opponents' finish times are projected, gameMain receives track,
     * mode, time and outcome, and the result menu is chosen. Later calls only update won.
     */
    public final void finish(boolean win) {
        won = win;
        if (!resultSaved) {
            projectOpponents();
            gameMain.onRaceResult(trackNumber - 1, gameMode, raceTime, won);
            resultSaved = true;
            setMenu(getResult());
        }
    }

    /**
     * 3 is a win with the row complete, 1 a win, 2 a loss, and 0 without careerRace.
     */
    public final int getResult() {
        if (won && gameMain.careerRace) {
            return gameMain.isRowComplete() ? 3 : 1;
        }

        if (!won && gameMain.careerRace) {
            return 2;
        }

        return gameMain.careerRace ? -1 : 0;
    }

    public final boolean isWin() {
        return won;
    }

    /**
     * Called at the start of every update. stageFinished latches true, so finish is called on
     * every frame afterwards, and only its first call does anything.
     */
    public final void checkStageEnd() {
        switch (gameMode) {
        default :
            if (currentLap >= totalLaps + 1) {
                stageFinished = true;
            }
            break;
        case 27 :
            if (targetsHit >= requiredTargets || timeLimit - raceTime <= 0) {
                stageFinished = true;
            }
        }
        if (!stageFinished) {
            return;
        }
        switch (gameMode) {
        default :
            return;
        case 26 :
            // Mode 26 wins under the stage target; car 0 on track 1 needs less than 198000 ms.
            finish(raceTime < stageTargetTimes[carIndex][trackNumber - 1]);
            return;
        case 25 :
        case 24 :
            finish(currentPosition <= 3);
            return;
        case 27 :
            // When the time ran out first, the remaining time is no longer positive, so mode 27
            // wins only when the targets were reached.
            finish(targetsHit >= requiredTargets || timeLimit - raceTime > 0);
            break;
        }
    }

    final void drawResults(Graphics g1) {
        String header = isWin() ? StringTable.getString(0, 71)
                                : StringTable.getString(0, 72);

        switch (gameMode) {
        // Mode 25 table: rows 1..4 show ambientCars[j - 1] by array index, except at the player's
        // own place. A player in second lists cars 0, the player, 2 and 3. A player in sixth lists
        // cars 0, 1 and 2, with row 4 showing the player as 6.
        case 25 :
            drawPanel(g1, -1728053248, scaledX2, scaledY2, scaledX124, scaledY90);
            GameScreen.titleFont.setPalette(0);
            GameScreen.titleFont.drawText(g1, header, scaledX64, scaledY4, 17);
            boolean flag = false;
            int rowY = scaledY18;

            for (int j = 1; j <= 4; ++j) {
                String label;
                String time;

                if (currentPosition == j) {
                    flag = true;
                    label = new StringBuffer().append(j).append(" ").append(StringTable.getString(0, 73)).append(" ").toString();
                    time = formatTime(raceTime);
                } else {
                    label = new StringBuffer().append(j).append(" ").append(trafficSet.ambientCars[j - 1].model.driverName).toString();
                    time = formatTime(trafficSet.ambientCars[j - 1].finishTime);
                }

                if (j == 4 && !flag) {
                    label = new StringBuffer().append(Long.toString(currentPosition)).append(" ").append(StringTable.getString(0, 73)).append(" ").toString();
                    time = formatTime(raceTime);
                }

                GameScreen.titleFont.setPalette(0);
                GameScreen.titleFont.drawText(g1, label, scaledX5, rowY, 20);
                GameScreen.titleFont.setPalette(1);
                GameScreen.titleFont.drawText(g1, time, scaledX124, rowY, 24);
                rowY += scaledY15;
            }

            GameScreen.titleFont.setPalette(0);
            GameScreen.titleFont.drawText(g1, StringTable.getString(0, 75), scaledX5, rowY + scaledY4, 20);
            GameScreen.titleFont.setPalette(1);
            GameScreen.titleFont.drawText(g1, formatTime(bestRecord), scaledX124, rowY + scaledY4, 24);
            break;
        case 26 :
            drawPanel(g1, -1728053248, scaledX2, scaledY29, scaledX124, scaledY66);
            GameScreen.titleFont.setPalette(0);
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 74)).append(":").toString(), scaledX5, scaledY48, 20);
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 70)).append(":").toString(), scaledX5, scaledY64, 20);
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 75)).append(":").toString(), scaledX5, scaledY80, 20);
            GameScreen.titleFont.drawText(g1, header, scaledX64, scaledY34, 17);
            GameScreen.titleFont.setPalette(1);
            GameScreen.titleFont.drawText(g1, formatTime(raceTime), scaledX124, scaledY48, 24);
            GameScreen.titleFont.drawText(g1, formatTime(stageTargetTimes[carIndex][trackNumber - 1]), scaledX124, scaledY64, 24);
            GameScreen.titleFont.drawText(g1, formatTime(bestRecord), scaledX124, scaledY80, 24);
            break;
        case 27 :
            drawPanel(g1, -1728053248, scaledX2, scaledY34, scaledX124, scaledY56);
            GameScreen.titleFont.setPalette(0);
            GameScreen.titleFont.drawText(g1, header, scaledX64, scaledY39, 17);
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(StringTable.getString(0, 76)).append(": ").toString(), scaledX5, scaledY58, 20);
            GameScreen.titleFont.setPalette(1);
            GameScreen.titleFont.drawText(g1, new StringBuffer().append(targetsHit).append("/").append(requiredTargets).toString(), scaledX124, scaledY58, 24);
            break;
        }
        // Every results page ends with the result menu.
        drawMenu(g1);
    }

    /**
     * Layout positions on the 128 by 160 layout used throughout, scaled once when the scene is
     * built.
     */
    private int scaledX1 = ScreenScaler.scaleX(1);
    private int scaledX2 = ScreenScaler.scaleX(2);
    private int scaledX5 = ScreenScaler.scaleX(5);
    private int scaledX8 = ScreenScaler.scaleX(8);
    private int scaledX15 = ScreenScaler.scaleX(15);
    private int scaledX28 = ScreenScaler.scaleX(28);
    private int scaledX30 = ScreenScaler.scaleX(30);
    private int scaledX32 = ScreenScaler.scaleX(32);
    private int scaledX39 = ScreenScaler.scaleX(39);
    private int scaledX62 = ScreenScaler.scaleX(62);
    private int scaledX64 = ScreenScaler.scaleX(64);
    private int scaledX84 = ScreenScaler.scaleX(84);
    private int scaledX98 = ScreenScaler.scaleX(98);
    private int scaledX114 = ScreenScaler.scaleX(114);
    private int scaledX116 = ScreenScaler.scaleX(116);
    private int scaledX119 = ScreenScaler.scaleX(119);
    private int scaledX122 = ScreenScaler.scaleX(122);
    private int scaledX124 = ScreenScaler.scaleX(124);
    private int scaledX125 = ScreenScaler.scaleX(125);
    private int scaledX126 = ScreenScaler.scaleX(126);
    private int scaledX128 = ScreenScaler.scaleX(128);
    private int scaledY1 = ScreenScaler.scaleY(1);
    private int scaledY2 = ScreenScaler.scaleY(2);
    private int scaledY4 = ScreenScaler.scaleY(4);
    private int scaledY7 = ScreenScaler.scaleY(7);
    private int scaledY9 = ScreenScaler.scaleY(9);
    private int scaledY10 = ScreenScaler.scaleY(10);
    private int scaledY11 = ScreenScaler.scaleY(11);
    private int scaledY12 = ScreenScaler.scaleY(12);
    private int scaledY14 = ScreenScaler.scaleY(14);
    private int scaledY15 = ScreenScaler.scaleY(15);
    private int scaledY18 = ScreenScaler.scaleY(18);
    private int scaledY29 = ScreenScaler.scaleY(29);
    private int scaledY34 = ScreenScaler.scaleY(34);
    private int scaledY35 = ScreenScaler.scaleY(35);
    private int scaledY38 = ScreenScaler.scaleY(38);
    private int scaledY39 = ScreenScaler.scaleY(39);
    private int scaledY48 = ScreenScaler.scaleY(48);
    private int scaledY50 = ScreenScaler.scaleY(50);
    private int scaledY55 = ScreenScaler.scaleY(55);
    private int scaledY56 = ScreenScaler.scaleY(56);
    private int scaledY58 = ScreenScaler.scaleY(58);
    private int scaledY60 = ScreenScaler.scaleY(60);
    private int scaledY64 = ScreenScaler.scaleY(64);
    private int scaledY65 = ScreenScaler.scaleY(65);
    private int scaledY66 = ScreenScaler.scaleY(66);
    private int scaledY80 = ScreenScaler.scaleY(80);
    private int scaledY90 = ScreenScaler.scaleY(90);
    private int scaledY108 = ScreenScaler.scaleY(108);
    private int scaledY118 = ScreenScaler.scaleY(118);
    private int scaledY124 = ScreenScaler.scaleY(124);
    private int scaledY140 = ScreenScaler.scaleY(140);
    private int scaledY142 = ScreenScaler.scaleY(142);
    private int scaledY145 = ScreenScaler.scaleY(145);
    private int scaledY146 = ScreenScaler.scaleY(146);
    private int scaledY147 = ScreenScaler.scaleY(147);
    private int scaledY156 = ScreenScaler.scaleY(156);
    private int scaledY157 = ScreenScaler.scaleY(157);
    private int scaledY160 = ScreenScaler.scaleY(160);
}
