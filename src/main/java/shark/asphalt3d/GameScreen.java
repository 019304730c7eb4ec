/*
 * Runs the whole front end of the game on one GameCanvas. A thread started in the constructor
 * calls updateFrame and then renderFrame no more often than once every 62 ms, and the short
 * screenState value picks which screen each of them handles. Menus are held as data: menuLayout
 * holds {menu id, first item, last item} triples into menuItems, each {id, enabled} row names a
 * screen or an action, and advanceState and returnToPrevious move between screens with a small
 * state stack. Career progress lives in raceTable, rowRanges, rowRewards and the unlock arrays;
 * onRaceResult updates it and saveProgress writes it to an RMS record store. Key callbacks set
 * bits in static masks, pollKeys folds them into keysDown once per frame, and during a race
 * updateKeys forwards key edges to the RaceScene.
 */
package shark.asphalt3d;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that the constructor can run this object on its own thread. run() then
 * drives every frame until runState becomes 0.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * renderScreen's generic menu list draws the cursor row with colorSelected, items whose
     * enabled flag is 0 with colorDisabled, and all other rows with colorNormal. loadImages sets
     * these to menuFont with palettes 0, 1 and 2.
     */
    private void setPalette(BitmapFont font, int normal, int selected, int disabled) {
        fontRef = font;
        colorNormal = normal;
        colorSelected = selected;
        colorDisabled = disabled;
    }

    /**
     * Counts the reward columns 1 to 3 of a rowRewards row that hold a value other than -1. Columns
     * 0 and 4 are not counted. drawRewardPanel shows the cycling arrows only when this count is
     * above 1.
     */
    private int countRewards(int row) {
        int count = 0;
        // For example, row 4 {0, -1, -1, -1, -1} counts 0, while row 0 counts the 42 in column 1
        // plus its car column.
        for (int col = 1; col < 4; col++) {
            if (rowRewards[row][col] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Negative rows give false, and so do rows whose next-row column is -1. Otherwise the
     * next-row column value indexes rowUnlocked directly.
     */
    private boolean isNextRowUnlocked(int row) {
        if (row < 0 || row > rowCount) {
            return false;
        }
        // Column 4 links a row to the row after it. drawRaceDetail uses the result to hide the
        // car-reward hint once that next row is open, and row 4's -1 always gives false.
        int nextRow = rowRewards[row][colRow];
        return nextRow != -1 && rowUnlocked[nextRow];
    }

    /**
     * Maps stage ids 25 to 27 to string ids 20 to 22; any other id falls back to string 50.
     * getRaceGoal is keyed by the same stage ids.
     */
    private String getModeLabel(int itemId) {
        // drawStartInfo passes gameMode (25..27) here. getChoiceLabel passes rowRewards column 3,
        // where only 27 appears, so the reward panel shows string 22.
        switch (itemId) {
            case 25:
                return StringTable.getString(0, 20);
            case 26:
                return StringTable.getString(0, 21);
            case 27:
                return StringTable.getString(0, 22);
            default:
                return StringTable.getString(0, 50);
        }
    }

    /**
     * Takes the track item ids 41..43 that menu 4 lists and that rowRewards column 1 holds.
     * advanceState turns the same ids into trackIndex 0..2 by subtracting 41, and getChoiceImage
     * does the same to pick the matching thumbnail.
     */
    private String getTrackLabel(int itemId) {
        switch (itemId) {
            case 41:
                return StringTable.getString(0, 23);
            case 42:
                return StringTable.getString(0, 24);
            case 43:
                return StringTable.getString(0, 25);
            default:
                return StringTable.getString(0, 49);
        }
    }

    /**
     * drawRaceDetail calls this with raceTable column 2 and drawStartInfo with gameMode, so both
     * screens show the goal text 26..28 for the mode ids 25..27.
     */
    private String getRaceGoal(int itemId) {
        switch (itemId) {
            case 25:
                return StringTable.getString(0, 26);
            case 26:
                return StringTable.getString(0, 27);
            case 27:
                return StringTable.getString(0, 28);
            default:
                return StringTable.getString(0, 49);
        }
    }

    /**
     * noSelection (255) is a sentinel that clears the row and sets columnIndex to -1. Other values
     * are clamped to 0..rowCount-1, and columnIndex moves to the row's first race. For example,
     * setRow(2) gives columnIndex 3 from rowRanges[2].
     */
    final void setRow(int row) {
        if (row == noSelection) {
            rowIndex = noSelection;
            columnIndex = -1;
            return;
        }
        if (row < 0) {
            row = 0;
        }
        // rowCount is 5, so valid rows are 0..4. For example, setRow(7) is clamped to row 4 and
        // columnIndex becomes 9, the first entry of rowRanges[4].
        if (row >= rowCount) {
            row = rowCount - 1;
        }
        rowIndex = row;
        columnIndex = rowRanges[rowIndex][0];
    }

    /**
     * True only on raceTable entry 12, the last race of row 4. rowIndex must be a real row here:
     * with noSelection (255) the rowRanges lookup would throw.
     */
    public final boolean isFinalRaceSelected() {
        return columnIndex == rowRanges[rowIndex][1] && rowIndex == lastRow;
    }

    /**
     * True when the current race is the last one of its row, for example row 2 with columnIndex 5
     * from {3, 5}. onRaceResult applies the row's rewards only in that case.
     */
    public final boolean isRowComplete() {
        return columnIndex == rowRanges[rowIndex][1];
    }

    /**
     * Applies the rewards listed in rowRewards[row], each column offset into its own flag array.
     * Column 1 values 41..43 map to trackUnlocked 0..2, column 3 value 27 maps to raceUnlocked[3],
     * and columns 2 and 4 index their arrays directly.
     */
    final void markCompleted(int row) {
        int trackCol;
        if ((trackCol = rowRewards[row][colTrack]) != -1) {
            // For example, row 0's 42 sets trackUnlocked[1] and row 1's 43 sets trackUnlocked[2].
            // Track 0 is unlocked by default.
            trackUnlocked[trackCol - 41] = true;
        }

        int carCol;
        if ((carCol = rowRewards[row][colCar]) != -1) {
            carUnlocked[carCol] = true;
        }

        int raceCol;
        if ((raceCol = rowRewards[row][colRace]) != -1) {
            raceUnlocked[raceCol - 24] = true;
        }

        int rowCol = rowRewards[row][colRow];
        // Defaults to true, so a row without a next row never opens the reward screen in
        // handleMenuAction case 2. Otherwise it records whether the next row was already open
        // before this unlock.
        wasNextRowUnlocked = true;
        if (rowCol != -1) {
            wasNextRowUnlocked = rowUnlocked[rowCol];
            rowUnlocked[rowCol] = true;
        }
    }

    /**
     * Copies the unlock arrays into the enabled column (1) of menuItems, which selectNext and
     * selectPrevious skip and renderScreen draws greyed. menuLayout[19] is 33, the first of items
     * 49..53 (one per career row). menuLayout[4] is 4, the first of items 24..27, so
     * raceUnlocked[j] enables id 24 + j. menuLayout[16] is 22, the first of the track items
     * 41..43.
     */
    final void syncUnlockFlags() {
        for (int i = 0; i < rowCount; i++) {
            if (rowUnlocked[i]) {
                menuItems[menuLayout[19] + i][1] = 1;
            } else {
                menuItems[menuLayout[19] + i][1] = 0;
            }
        }

        for (int j = 0; j < raceCount; j++) {
            if (raceUnlocked[j]) {
                menuItems[menuLayout[4] + j][1] = 1;
            } else {
                menuItems[menuLayout[4] + j][1] = 0;
            }
        }

        for (int k = 0; k < trackCount; k++) {
            if (trackUnlocked[k]) {
                menuItems[menuLayout[16] + k][1] = 1;
            } else {
                menuItems[menuLayout[16] + k][1] = 0;
            }
        }
    }

    /**
     * Keeps only a lower time. Id 25 updates bestTimesB, 26 updates bestTimesA and 27 updates
     * bestTimesC; other ids change nothing. kind indexes arrays of trackCount (3) entries.
     */
    public final boolean updateBestTime(int kind, int id, int time) {
        boolean changed = false;
        switch (id) {
            case 25:
                // The comparison is strict, so an equal time does not count as a change and does
                // not by itself cause a save.
                if (time < bestTimesB[kind]) {
                    bestTimesB[kind] = time;
                    changed = true;
                }
                break;
            case 26:
                if (time < bestTimesA[kind]) {
                    bestTimesA[kind] = time;
                    changed = true;
                }
                break;
            case 27:
                if (time < bestTimesC[kind]) {
                    bestTimesC[kind] = time;
                    changed = true;
                }
                break;
        }
        return changed;
    }

    /**
     * Called when a race ends. A won career race moves progress on, and any race may improve a
     * best time; either one leads to a single saveProgress call.
     */
    public final void onRaceResult(int kind, int id, int time, boolean won) {
        boolean handled = false;
        // Winning the final race sets allUnlocked and saves it, then returns before the save below.
        if (won && careerRace) {
            if (isFinalRaceSelected()) {
                allUnlocked = true;
                saveProgress();
                return;
            }
            // Rewards are applied only after a row's last race. Winning an earlier race in the row
            // still sets handled, so the current row and column are saved.
            if (isRowComplete()) {
                markCompleted(rowIndex);
                syncUnlockFlags();
            }
            handled = true;
        }

        // Because of short-circuit evaluation, updateBestTime is not called when handled is
        // already true, so a won career race records no best time.
        handled = handled || updateBestTime(kind, id, time);
        if (handled) {
            saveProgress();
        }
    }

    /**
     * Loads only the Menu0..Menu2 images that are still null, so images kept from before the race
     * are not reloaded. The first failing image jumps to the catch and skips every load after it,
     * including the select and back images.
     */
    private void loadMenuImages() {
        try {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    menuImages[i] = Image.createImage(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                }
            }
            selectImage = Image.createImage("/Res/select.png");
            backImage = Image.createImage("/Res/back.png");
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j01");
        }
    }

    /**
     * Called when a race ends; lockInput(2) drops keys still held from the race. In mode 0 the
     * race settings are copied back. Here trackNumber - 1 undoes the + 1 that updateFrame applies
     * when it builds the RaceScene.
     */
    public final void setMode(int mode) {
        lockInput(2);
        if (mode == 0) {
            trackIndex = raceScene.trackNumber - 1;
            carIndex = RaceScene.carIndex;
            gameMode = (short) raceScene.gameMode;
        }
        // updateFrame passes entryMode to handleMenuAction once the RaceScene sets quitRequested.
        entryMode = mode;
    }

    /**
     * Continues in the menus after a race scene has quit, depending on how the race was entered.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            // Restarts the same race. Screens 58 and 6 draw the pre-race info, and renderScreen
            // then switches to 57, where updateFrame builds a new RaceScene from the unchanged
            // car, track and mode.
            case 0:
                loadMenuImages();
                pushState((short) -1);
                if (careerRace) {
                    screenState = 58;
                    return;
                }
                screenState = 6;
                return;
            // loadImages already resets everything to the main menu (screen 1) with a fresh state
            // stack.
            case 1:
                loadImages();
                break;
            // Follows a won career race that isComplete handled. The final race leads to the end
            // screen 59. Otherwise play moves to the next row, and when that row was locked before
            // markCompleted, the reward screen 68 opens with 21 pushed beneath it.
            case 2:
                if (isFinalRaceSelected()) {
                    loadMenuImages();
                    screenState = 59;
                } else {
                    // rowIndex is incremented before setRow, so columnIndex jumps to the next
                    // row's first race. For example, leaving row 1 gives row 2 and columnIndex 3.
                    setRow(++rowIndex);
                    loadImages();
                    if (!wasNextRowUnlocked) {
                        pushState((short) 21);
                        screenState = 68;
                        // Steps subOption forward to the next reward column that is not -1 in the
                        // row just finished (rowIndex - 1), so the panel opens on a reward that
                        // exists.
                        nextChoice();
                    } else {
                        screenState = 21;
                    }
                }
                // inputLockTicks of 3 makes keyPressed and updateKeys ignore input for three
                // pollKeys calls, so keys held at the end of the race do not act on the new
                // screen.
                lockInput(3);
                return;
            // Moves on to the next race of the same row. The settings come from
            // raceTable[columnIndex], and screen 58 shows its details before starting it.
            case 3:
                columnIndex++;
                trackIndex = raceTable[columnIndex][1];
                carIndex = raceTable[columnIndex][0];
                gameMode = (short) raceTable[columnIndex][2];
                careerRace = true;
                loadMenuImages();
                screenState = 58;
                return;
            // Returns to the menu that led to the race: 21 for career rows, otherwise 20.
            // resetStateStack inside loadImages left -1 at index 1, so pushing 1 makes Back go to
            // the main menu.
            case 4:
                loadImages();
                if (careerRace) {
                    pushState((short) 1);
                    screenState = 21;
                    return;
                }
                pushState((short) 1);
                screenState = 20;
                return;
        }
    }

    GameScreen() {
        // With suppressKeyEvents set to false, GameCanvas still delivers keyPressed, keyRepeated
        // and keyReleased, which feed the mask-based input below.
        super(false);
        bufferImage = null;
        frameNumber = 0;
        screenState = -1;
        // One row per career row. Columns 1 to 3 hold the rewards read by markCompleted and the
        // choice panel; column 4 holds the next row read by isNextRowUnlocked and markCompleted. -1
        // means none, and row 4 holds no rewards.
        rowRewards = new int[][]{{0, 42, CarRoster.FIRST_REWARD_CAR, -1, secondRow}, {0, 43, CarRoster.SECOND_REWARD_CAR, -1, thirdRow}, {0, -1, CarRoster.THIRD_REWARD_CAR, 27, fourthRow}, {0, -1, CarRoster.FINAL_REWARD_CAR, -1, lastRow}, {0, -1, -1, -1, -1}};
        // This is only the starting value. restoreDefaults or loadProgress replaces it during
        // loadGameData.
        rowIndex = rowFirst;
        columnIndex = 0;
        // Each entry is {carIndex, trackIndex, gameMode} as read by startRace. rowRanges groups
        // entries 0..12 into the five rows.
        raceTable = new int[][]{{CarRoster.STARTER_CAR, 0, 25}, {CarRoster.FIRST_REWARD_CAR, 1, 25}, {CarRoster.FIRST_REWARD_CAR, 0, 26}, {CarRoster.SECOND_REWARD_CAR, 2, 25}, {CarRoster.SECOND_REWARD_CAR, 1, 26}, {CarRoster.SECOND_REWARD_CAR, 0, 25}, {CarRoster.THIRD_REWARD_CAR, 1, 27}, {CarRoster.THIRD_REWARD_CAR, 0, 25}, {CarRoster.THIRD_REWARD_CAR, 2, 26}, {CarRoster.FINAL_REWARD_CAR, 0, 27}, {CarRoster.FINAL_REWARD_CAR, 1, 25}, {CarRoster.FINAL_REWARD_CAR, 2, 25}, {CarRoster.FINAL_REWARD_CAR, 1, 27}};
        paused = false;
        pendingRow = 0;
        cheatPos = 0;
        cheatTime = 0L;
        scrollPos = 0;
        // Pixels added to scrollPos each frame while the credits (55) or version (54) text
        // scrolls.
        scrollSpeed = 2;
        creditsText = null;
        versionText = null;
        // subOption picks the reward column (1..3) shown on screen 68. nextChoice and
        // decrementChoice keep it on a column that is not -1.
        subOption = 1;
        setFullScreenMode(true);
        // runState 1 parks the loop until showNotify sets 2, and 0 makes run exit and destroy the
        // app.
        runState = 1;
        // Screen 0 counts animTimer down once per frame before loadGameData runs. At 63 ms or more
        // per frame, that is about 1.3 s of logo.
        animTimer = 20;
        splashImages = new Image[3];
        menuImages = new Image[3];
        itemImages = new Image[3];
        logoImages = new Image[5];
        for (int i = 0; i < 3; i++) {
            menuImages[i] = null;
        }
        for (int j = 0; j < 5; j++) {
            logoImages[j] = null;
        }
        flagImage = null;
        try {
            splashImages[0] = Image.createImage("/Res/Logo.png");
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j02");
        }
        // Making the canvas current causes showNotify, which moves runState from 1 to 2 so the
        // thread starts updating.
        Display.getDisplay(Asphalt3D.instance).setCurrent(this);
        // The thread starts last because run reads runState and screenState at once.
        new Thread(this).start();
    }

    /**
     * Only 1 is moved to 2, so a pending quit (0) is not undone. The screen is already current.
     */
    public final void resume() {
        if (runState == 1) {
            runState = 2;
        }
    }

    /**
     * Parks the loop, drops all keys, stops every sound and sets paused. A running race (7) is
     * paused; a race on its press-key screen (67) is paused too and falls back to 7, so it
     * reappears paused rather than waiting for a key.
     */
    protected final void hideNotify() {
        runState = 1;
        lockInput(3);
        stopSound(32767);
        paused = true;
        if (screenState == 7) {
            raceScene.paused = true;
        }
        if (screenState == 67) {
            raceScene.paused = true;
            screenState = 7;
        }
    }

    /**
     * Uses the same music choices as advanceState: track 7 looping for car select (2), 10 looping
     * for track select (4) and 9 once for the title (56).
     */
    protected final void showNotify() {
        lockInput(3);
        if (runState == 1) {
            runState = 2;
        }
        // Re-start menu music when returning to menu
        if (screenState == 2) {
            playSound(7, -1);
        }
        if (screenState == 4) {
            playSound(10, -1);
        }
        if (screenState == 56) {
            playSound(9, 1);
        }
    }

    /**
     * runState 1 just yields, 2 runs a frame, and 0 leaves the loop and calls quitApp. Each frame
     * is padded by yielding until more than 62 ms have passed, which caps the loop at about 16
     * frames per second.
     */
    public final void run() {
        try {
            while (runState != 0) {
                if (runState == 1) {
                    Thread.yield();
                } else {
                    frameNumber++;
                    long frameStart = System.currentTimeMillis();
                    updateFrame();
                    // hideNotify can set runState to 1 during updateFrame. Drawing is skipped in
                    // that case so nothing is drawn to a hidden canvas.
                    if (runState != 1) {
                        renderFrame(getGraphics());
                        flushGraphics();
                    }
                    while ((System.currentTimeMillis() - frameStart <= 62L)) {
                        Thread.yield();
                    }
                }
            }
            quitApp();
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j03");
        }
    }

    private void quitApp() {
        Asphalt3D.instance.destroyApp(false);
    }

    /**
     * Runs once from updateFrame when the logo countdown ends. Strings load first because fonts
     * draw text by string id. The font archive is opened with caching, entry 0 is the character
     * map shared by all four fonts, and entries 1..4 are the fonts. Each setLoadPercent call
     * redraws the progress bar at once, because the frame loop is blocked inside this call.
     */
    public final void loadGameData() {
        loadStrings();
        openArchive("/Res/fonts", true);
        BitmapFont.charMap = readArchiveEntry(0, false);
        titleFont = new BitmapFont();
        menuFont = new BitmapFont();
        textFont = new BitmapFont();
        smallFont = new BitmapFont();
        titleFont.load(readArchiveEntry(1, false), 0);
        titleFont.initLineGap();
        titleFont.setPalette(0);
        titleFont.cacheGlyphs(0, 0, -1, -1);
        titleFont.cacheGlyphs(1, 0, -1, -1);
        setLoadPercent(10);
        menuFont.load(readArchiveEntry(2, false), 0);
        menuFont.initLineGap();
        menuFont.setPalette(0);
        setLoadPercent(20);
        textFont.load(readArchiveEntry(3, false), 0);
        textFont.initLineGap();
        textFont.setPalette(0);
        setLoadPercent(30);
        smallFont.load(readArchiveEntry(4, false), 0);
        smallFont.initLineGap();
        smallFont.setPalette(0);
        setLoadPercent(40);
        menuFont.cacheGlyphs(0, 0, -1, -1);
        menuFont.cacheGlyphs(1, 0, -1, -1);
        textFont.cacheGlyphs(0, 0, -1, -1);
        smallFont.cacheGlyphs(0, 0, -1, -1);
        // Must come after the last font readArchiveEntry, since closeArchive drops cachedData.
        // loadSounds then opens its own archive.
        closeArchive();
        setLoadPercent(60);
        loadSplashImages();
        setLoadPercent(75);
        loadSounds();
        setLoadPercent(90);
        controlLayout = 0;
        soundEnabled = 1;
        // Defaults are set first, so a loadProgress that throws partway leaves every field it did
        // not reach at these values.
        restoreDefaults();
        if (hasSaveData()) {
            loadProgress();
        } else {
            // On the first run there is no record store yet, so the defaults are written right
            // away.
            saveProgress();
        }
        // Ten slots, with index 0 as a -1 bottom marker. pushState stops at index 9.
        stateStack = new short[10];
        stateStack[0] = -1;
        stackTop = 0;
        // loadImages also builds carSelect and sets screenState 1, but updateFrame replaces that
        // with 69 right after this returns.
        loadImages();
        setLoadPercent(100);
    }

    /**
     * Uses the text id at the same index in itemTextIds. Id 28 appears at indices 8 and 17, and
     * the loop always stops at index 8, giving text 109. An id with no item, such as most
     * screen-only states, gives null.
     */
    private final String getItemLabel(int itemId) {
        for (int j = 0; j < menuItems.length; j++) {
            if (menuItems[j][0] == itemId) {
                return StringTable.getString(0, itemTextIds[j]).toUpperCase();
            }
        }
        return null;
    }

    /**
     * A negative max takes the range from the current screen's menu as last minus first. For
     * example, menu 22 (items 8..12) gives cursorMax 4. A screen without a menu gets cursorMax =
     * cursorMin - 1, an empty range.
     */
    private void setMenuRange(int min, int max, int start) {
        cursorMin = (short) min;
        cursor = (short) start;
        if (max < 0) {
            int index;
            if ((index = findMenuIndex(screenState)) >= 0) {
                cursorMax = (short) (menuLayout[(index + 2)] - menuLayout[(index + 1)]);
                return;
            }
            cursorMax = (short) (cursorMin - 1);
            return;
        }
        cursorMax = (short) max;
    }

    /**
     * Pushes beyond index 9 are dropped without notice, so the deepest screens lose their way back
     * instead of overflowing the array.
     */
    private void pushState(short state) {
        if (stackTop < 9) {
            stateStack[++stackTop] = state;
        }
    }

    /**
     * After the entry at index 0 is popped, stackTop is -1 and every later pop returns -1, which
     * returnToPrevious treats as "stay here".
     */
    private short popState() {
        short state = 0;
        if (stackTop >= 0) {
            state = stateStack[stackTop--];
        } else {
            state = -1;
        }
        return state;
    }

    /**
     * Resets to the empty state: entries 0..8 become -1 and one -1 is pushed, leaving stackTop at
     * 1. Back from a root screen therefore pops -1 and does nothing.
     */
    private void resetStateStack() {
        stackTop = 0;
        for (int i = 0; i < 9; i++) {
            stateStack[i] = -1;
        }
        pushState((short) -1);
    }

    /**
     * Compares only positions 0, 3, 6 and so on, so the first and last item values in each triple
     * are never mistaken for ids. Returns the triple's offset, not its number: menu 22 gives 6, so
     * menuLayout[7] = 8 and menuLayout[8] = 12 bound its items.
     */
    private int findMenuIndex(short menuId) {
        int index = -1;
        for (int j = 0; j < menuLayout.length; j += 3) {
            if (menuLayout[j] == menuId) {
                index = j;
                break;
            }
        }
        return index;
    }

    /**
     * Counts both ends. For example, menu 4 spans items 22..24, giving 3, and an id that is not a
     * menu gives 0.
     */
    private int getMenuSize(short menuId) {
        int size;
        if ((size = findMenuIndex(menuId)) >= 0) {
            size = menuLayout[size + 2] - menuLayout[size + 1] + 1;
        } else {
            size = 0;
        }
        return size;
    }

    /**
     * Gives itemId's position relative to the menu's first item, so returnToPrevious can put the
     * cursor back on the item that opened the child screen. For example, indexOfItem(22, 30) is 10
     * - 8 = 2. A missing item or menu gives 0.
     */
    private int indexOfItem(short menuId, short itemId) {
        int index = 0;
        int start;
        if ((start = findMenuIndex(menuId)) >= 0) {
            for (int k = menuLayout[start + 1]; k <= menuLayout[start + 2]; k++) {
                if (menuItems[k][0] == itemId) {
                    index = k - menuLayout[start + 1];
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Draws again until it hits an unlocked entry, so at least one of trackUnlocked[0..2] must be
     * true. The range is the size of menu 4, which is 3 items.
     */
    private int pickRandomTrack() {
        Random random = new Random();
        int index = 0;
        do {
            index = Math.abs(random.nextInt(getMenuSize((short) 4)));
        } while (!trackUnlocked[index]);
        return index;
    }

    /**
     * Same rule over carUnlocked, with the range given by carSelect.count(); carSelect must not
     * be null.
     */
    private int pickRandomCar() {
        Random random = new Random();
        int index = 0;
        do {
            index = Math.abs(random.nextInt(carSelect.count()));
        } while (!carUnlocked[index]);
        return index;
    }

    /**
     * Draws 0..2 and accepts it only when raceUnlocked[index + 1] holds, then turns it into the
     * mode id 25..27. raceUnlocked[0], which matches item 24, is never drawn. At least one of
     * raceUnlocked[1..3] must be true for the loop to end.
     */
    private int pickRandomRace() {
        Random random = new Random();
        int index = 0;
        do {
            index = Math.abs(random.nextInt(3));
        } while (!raceUnlocked[index + 1]);
        return index + 1 + 24;
    }

    /**
     * Reads car, track and mode from raceTable[columnIndex], so setRow or handleMenuAction must
     * have placed columnIndex first. Screen 58 draws the details once, renderScreen moves it to
     * 57, and updateFrame then builds the RaceScene.
     */
    final void startRace() {
        trackIndex = raceTable[columnIndex][1];
        carIndex = raceTable[columnIndex][0];
        gameMode = (short) raceTable[columnIndex][2];
        pushState((short) 21);
        screenState = 58;
        careerRace = true;
        stopSound(32767);
    }

    /**
     * Handles confirm. On a menu screen the current screen is pushed and the item under the cursor
     * becomes the next screenState; some item ids are actions and are carried out here and
     * redirected at once. Screens without a menu are handled by the switch below. Every path
     * except two early returns ends by resetting the cursor range for the new screen.
     */
    private void advanceState() {
        int index = findMenuIndex(screenState);
        byte rangeMax = -1;
        byte rangeStart = 0;
        // Resets each row's slide to its start of 128 + 10 × row, which renderScreen lowers by 18
        // per frame. For example, row 2 starts at 148 and reaches 0 after 9 frames, so lower rows
        // arrive later.
        for (int j = 0; j < slideOffsets.length; j++) {
            slideOffsets[j][1] = slideOffsets[j][0];
        }
        // Drops the confirm key that got here, so it does not also act on the next screen.
        lockInput(3);
        if (index >= 0) {
            pushState(screenState);
            screenState = menuItems[menuLayout[(index + 1)] + cursor][0];
            // The random-race item chooses an unlocked track, car and mode and goes straight to
            // the start screen 6 as a non-career race.
            if (screenState == 24) {
                trackIndex = pickRandomTrack();
                carIndex = pickRandomCar();
                gameMode = (short) pickRandomRace();
                pushState((short) -1);
                screenState = 6;
                careerRace = false;
                stopSound(32767);
            } else if ((screenState >= 41) && (screenState <= 43)) {
                trackIndex = screenState - 41;
                carIndex = carSelect.selected;
                pushState((short) -1);
                screenState = 6;
                stopSound(32767);
            } else if ((screenState >= 25) && (screenState <= 27)) {
                gameMode = screenState;
                screenState = 2;
                carSelect.selectFirstOwned();
                careerRace = false;
                playSound(7, -1);
            } else if (screenState != 21) {
                // Items 49..53 are career rows 0..4. With no row chosen yet, the pick becomes the
                // row. A row other than the current one goes to confirmation screen 66 with
                // pendingRow remembered; the current row starts its current race. For example,
                // with rowIndex 2, item 51 starts the race and item 50 asks to switch to row 1.
                if ((screenState >= 49) && (screenState <= 53)) {
                    if (rowIndex == noSelection) {
                        setRow(screenState - 49);
                    }
                    if (rowIndex != screenState - 49) {
                        pushState((short) 21);
                        pendingRow = screenState - 49;
                        screenState = 66;
                        setMenuRange(0, -1, 0);
                        return;
                    }
                    startRace();
                } else if (screenState == 29) {
                    // The controls screen opens with the cursor on the saved layout and two
                    // choices.
                    rangeStart = controlLayout;
                    rangeMax = 1;
                    saveProgress();
                } else if (screenState == 23) {
                    rangeMax = 1;
                } else if (screenState == 30) {
                    rangeMax = 1;
                } else if (screenState == 66) {
                    rangeMax = 1;
                } else if (screenState == 54) {
                    // The version (54) and credits (55) texts start 10 pixels above the bottom of
                    // the screen, since drawVersion and drawCredits draw at scaledY160 -
                    // scrollPos.
                    scrollPos = 10;
                } else if (screenState == 55) {
                    scrollPos = 10;
                } else if (screenState == 28) {
                    // The sound item is a toggle, not a screen. Turning it on plays track 9 once,
                    // the choice is saved, and returnToPrevious pops straight back with the cursor
                    // on the sound item (index 0 in menu 22).
                    soundEnabled = (byte) (1 - soundEnabled);
                    if (soundEnabled == 0) {
                        stopSound(32767);
                    } else {
                        playSound(9, 1);
                    }
                    saveProgress();
                    returnToPrevious();
                }
            }
        } else {
            switch (screenState) {
                // Confirm works only on an unlocked car. A career race takes the car and goes to
                // the start screen 6; otherwise track selection (4) opens with its music looping.
                case 2:
                    if (carSelect.isUnlocked(carSelect.selected)) {
                        if (careerRace) {
                            carIndex = carSelect.selected;
                            pushState((short) -1);
                            screenState = 6;
                            stopSound(32767);
                        } else {
                            pushState(screenState);
                            screenState = 4;
                            playSound(10, -1);
                        }
                    }
                    break;
                // Confirm on the reward screen leads to the main menu.
                case 68:
                    screenState = 1;
                    break;
                case 3:
                    pushState(screenState);
                    screenState = 2;
                    carSelect.selectFirstOwned();
                    break;
                // On the quit prompt, cursor 0 sets runState 0, which ends run's loop and destroys
                // the app; any other choice goes back.
                case 23:
                    if (cursor == 0) {
                        runState = 0;
                    } else {
                        returnToPrevious();
                    }
                    break;
                // On the reset prompt, cursor 0 restores and saves the default progress, and an
                // existing carSelect gets the new lock flags; both choices then go back.
                case 30:
                    if (cursor == 0) {
                        restoreDefaults();
                        saveProgress();
                        if (carSelect != null) {
                            carSelect.setUnlocked(carUnlocked);
                        }
                    }
                    returnToPrevious();
                    break;
                // On the row-switch prompt, cursor 0 moves to the remembered row's first race and
                // starts it. The method returns early because startRace has already chosen screen
                // 58.
                case 66:
                    if (cursor == 0) {
                        setRow(pendingRow);
                        startRace();
                        return;
                    }
                    returnToPrevious();
                    break;
                case 59:
                    loadImages();
                    screenState = 1;
                    break;
                // The startup sound prompt: updateFrame sets cursor from the soft key pressed, 0
                // turns sound on, and the title screen 56 follows with track 9.
                case 69:
                    if (cursor == 0) {
                        soundEnabled = 1;
                    } else {
                        soundEnabled = 0;
                    }
                    saveProgress();
                    playSound(9, 1);
                    screenState = 56;
                    break;
            }
        }
        // rangeMax stays -1 unless a branch chose 1, so most screens take their range from their
        // menu. Two-choice screens get 0..1, and screen 29 starts on controlLayout.
        setMenuRange(0, rangeMax, rangeStart);
    }

    /**
     * Leaving screen 29 stores and saves the cursor as controlLayout, and leaving screen 21
     * ends the career run. The cursor lands on the item that led to the current screen, which is
     * looked up before screenState changes. A negative popped state leaves the screen unchanged.
     */
    private void returnToPrevious() {
        // Slide offsets are reset as in advanceState, so the parent menu's rows slide in again.
        for (int i = 0; i < slideOffsets.length; i++) {
            slideOffsets[i][1] = slideOffsets[i][0];
        }
        if (screenState == 29) {
            controlLayout = (byte) cursor;
            saveProgress();
        } else if (screenState == 21) {
            careerRace = false;
        }
        short previous = popState();
        int previousIndex = indexOfItem(previous, screenState);
        if (previous >= 0) {
            screenState = previous;
            setMenuRange(0, -1, previousIndex);
        }
    }

    /**
     * Moves forward with wrap-around and skips items whose enabled flag is 0. For example, in menu
     * 21 with only rows 0 and 1 unlocked, cursor 1 passes 2, 3 and 4 and wraps to 0. The current
     * menu needs at least one enabled item for the loop to end.
     */
    private void selectNext() {
        do {
            cursor++;
            if (cursor > cursorMax) {
                cursor = cursorMin;
            }
        } while ((menuItems[(menuLayout[(findMenuIndex(screenState) + 1)] + cursor)][1] == 0));
    }

    /**
     * Mirror of selectNext: moves back, wraps from cursorMin to cursorMax, and skips disabled
     * items under the same condition.
     */
    private void selectPrevious() {
        do {
            cursor--;
            if (cursor < cursorMin) {
                cursor = cursorMax;
            }
        } while ((menuItems[(menuLayout[(findMenuIndex(screenState) + 1)] + cursor)][1] == 0));
    }

    /**
     * Gives null when getRecord throws, for example for an id that does not exist. readBooleans
     * and readInts pass that null on.
     */
    public final byte[] readRecord(RecordStore store, int recordId) {
        byte[] data = null;
        try {
            data = store.getRecord(recordId);
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j04");
        }
        return data;
    }

    /**
     * RMS record ids start at 1 and addRecord returns the new id, so empty records are added until
     * recordId exists before setRecord replaces its bytes. On a new store, writing id 1 adds one
     * record and writing id 2 adds one more. Null data ends in the catch and returns false.
     */
    public final boolean writeRecord(RecordStore store, int recordId, byte[] data) {
        try {
            if (store.getNumRecords() < recordId) {
                while ((store.addRecord(null, 0, 0) < recordId)) {
                }
            }
            store.setRecord(recordId, data, 0, data.length);
            return true;
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j05");
            return false;
        }
    }

    /**
     * Stores one byte per flag, 1 or 0. readBooleans reads only 1 back as true.
     */
    public final boolean writeBooleans(RecordStore store, int recordId, boolean[] flags) {
        byte[] data = new byte[flags.length];
        for (int j = 0; j < flags.length; j++) {
            data[j] = (byte) (flags[j] ? 1 : 0);
        }
        return writeRecord(store, recordId, data);
    }

    /**
     * Stores each int as 4 little-endian bytes. For example, 190000 (0x0002E630) becomes 0x30,
     * 0xE6, 0x02, 0x00.
     */
    public final boolean writeInts(RecordStore store, int recordId, int[] values) {
        byte[] data = new byte[values.length * 4];
        int pos = 0;
        for (int k = 0; k < values.length; k++) {
            data[pos++] = (byte) (values[k] & 0xFF);
            data[pos++] = (byte) ((values[k] >> 8) & 0xFF);
            data[pos++] = (byte) ((values[k] >> 16) & 0xFF);
            data[pos++] = (byte) ((values[k] >> 24) & 0xFF);
        }
        return writeRecord(store, recordId, data);
    }

    public final boolean[] readBooleans(RecordStore store, int recordId) {
        byte[] data;
        if ((data = readRecord(store, recordId)) == null) {
            return null;
        }
        boolean[] flags = new boolean[data.length];
        for (int j = 0; j < data.length; j++) {
            flags[j] = (data[j] == 1);
        }
        return flags;
    }

    /**
     * Reverses writeInts. Because of Java's left-to-right evaluation, the four pos++ reads take
     * bytes in order. Bytes past the last multiple of 4 are ignored, so 13 bytes give 3 ints.
     */
    public final int[] readInts(RecordStore store, int recordId) {
        byte[] data;
        if ((data = readRecord(store, recordId)) == null) {
            return null;
        }
        int[] values = new int[data.length / 4];
        int pos = 0;
        for (int k = 0; k < data.length / 4; k++) {
            values[k] = ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 24));
        }
        return values;
    }

    /**
     * Opens without creating, so RecordStoreNotFoundException means no save exists yet; on a first
     * run that message is printed as a normal case.
     */
    private boolean hasSaveData() {
        try {
            RecordStore.openRecordStore(recordStoreName, false).closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException notFound) {
            System.out.println("!!!exception!!! j06");
            return false;
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j07");
            return false;
        }
    }

    /**
     * Reads the records in the layout saveProgress writes. If a read throws, fields set before it
     * keep the stored values and later fields keep what restoreDefaults set, because loadGameData
     * calls restoreDefaults first.
     */
    private void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            carUnlocked = readBooleans(store, 1);
            trackUnlocked = readBooleans(store, 2);
            raceUnlocked = readBooleans(store, 3);
            rowUnlocked = readBooleans(store, 4);
            int[] state = readInts(store, 5);
            allUnlocked = (state[0] == 1);
            controlLayout = (byte) state[1];
            soundEnabled = (byte) state[2];
            // The career position is restored as stored, so it may be noSelection (255) when no
            // row was chosen.
            rowIndex = state[3];
            columnIndex = state[4];
            bestTimesA = readInts(store, 6);
            bestTimesC = readInts(store, 7);
            bestTimesB = readInts(store, 8);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j08");
        }
        System.gc();
    }

    /**
     * Layout: 1 carUnlocked, 2 trackUnlocked, 3 raceUnlocked, 4 rowUnlocked, 5 {allUnlocked,
     * controlLayout, sound, row, column}, 6 bestTimesA, 7 bestTimesC, 8 bestTimesB. loadProgress
     * reads the same ids.
     */
    private void saveProgress() {
        try {
            // true creates the store the first time progress is saved.
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            writeBooleans(store, 1, carUnlocked);
            writeBooleans(store, 2, trackUnlocked);
            writeBooleans(store, 3, raceUnlocked);
            writeBooleans(store, 4, rowUnlocked);
            int[] state = new int[5];
            state[0] = allUnlocked ? 1 : 0;
            state[1] = controlLayout;
            state[2] = soundEnabled;
            state[3] = rowIndex;
            state[4] = columnIndex;
            writeInts(store, 5, state);
            writeInts(store, 6, bestTimesA);
            writeInts(store, 7, bestTimesC);
            writeInts(store, 8, bestTimesB);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j09");
        }
        System.gc();
    }

    /**
     * Copies the defaults into new arrays so later unlocks never change the default arrays. For
     * example, the defaults unlock car 1, track 0, race items 24..26 and row 0. Ending with
     * setRow(noSelection) leaves no career row current after a reset.
     */
    private void restoreDefaults() {
        carUnlocked = new boolean[defaultCarFlags.length];
        trackUnlocked = new boolean[defaultTrackFlags.length];
        raceUnlocked = new boolean[defaultRaceFlags.length];
        rowUnlocked = new boolean[defaultRowFlags.length];
        allUnlocked = false;
        System.arraycopy(defaultCarFlags, 0, carUnlocked, 0, defaultCarFlags.length);
        System.arraycopy(defaultTrackFlags, 0, trackUnlocked, 0, defaultTrackFlags.length);
        System.arraycopy(defaultRaceFlags, 0, raceUnlocked, 0, defaultRaceFlags.length);
        System.arraycopy(defaultRowFlags, 0, rowUnlocked, 0, defaultRowFlags.length);
        bestTimesA = new int[trackCount];
        bestTimesC = new int[trackCount];
        bestTimesB = new int[trackCount];
        System.arraycopy(defaultBestA, 0, bestTimesA, 0, defaultBestA.length);
        System.arraycopy(defaultBestC, 0, bestTimesC, 0, defaultBestC.length);
        System.arraycopy(defaultBestB, 0, bestTimesB, 0, defaultBestB.length);
        syncUnlockFlags();
        setRow(noSelection);
    }

    /**
     * Reached only through the key sequence in checkCheat. It sets every flag, clears the current
     * row and saves at once.
     */
    private void unlockAll() {
        for (int i = 0; i < carUnlocked.length; i++) {
            carUnlocked[i] = true;
        }
        for (int j = 0; j < trackUnlocked.length; j++) {
            trackUnlocked[j] = true;
        }
        for (int k = 0; k < raceUnlocked.length; k++) {
            raceUnlocked[k] = true;
        }
        for (int l = 0; l < rowUnlocked.length; l++) {
            rowUnlocked[l] = true;
        }
        allUnlocked = true;
        syncUnlockFlags();
        setRow(noSelection);
        saveProgress();
    }

    /**
     * All four loads share one try, so a failure skips the images after it. menuImages[1] is
     * loaded here because the title and sound-prompt screens draw it before loadImages runs.
     */
    private void loadSplashImages() {
        try {
            splashImages[0] = Image.createImage("/Res/Logo.png");
            splashImages[1] = Image.createImage("/Res/splash.png");
            splashImages[2] = Image.createImage("/Res/gameloft_2004.png");
            menuImages[1] = Image.createImage("/Res/Menu1.png");
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j10");
        }
    }

    /**
     * Besides loading images, this resets the menu state: a new CarRoster from carUnlocked,
     * screenState 1, the cursor range, enabled flags, palette and state stack. That reset runs
     * even when an image fails, and callers that want another screen set it afterwards.
     */
    private void loadImages() {
        try {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    menuImages[i] = Image.createImage(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                }
            }
            // Five car logos named by CarRoster.CAR_NAMES[0..4]. They are indexed by
            // carSelect.selected on screen 2 and by the rowRewards car column in getChoiceImage.
            for (int j = 0; j < 5; j++) {
                logoImages[j] = Image.createImage(new StringBuffer().append("/Res/logo_").append(CarRoster.CAR_NAMES[j]).append(".png").toString());
            }
            flagImage = Image.createImage("/Res/flag_car.png");
            // it01..it03 are the per-track pictures, indexed by track 0..2 on screen 4 and in
            // getChoiceImage.
            for (int k = 0; k < 3; k++) {
                itemImages[k] = Image.createImage(new StringBuffer().append("/Res/it0").append(k + 1).append(".png").toString());
            }
            lockImage = Image.createImage("/Res/lock.png");
            copImage = Image.createImage("/Res/copchase.png");
            selectImage = Image.createImage("/Res/select.png");
            backImage = Image.createImage("/Res/back.png");
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j11");
        }
        // Starts the cursor flash at its top value, moving down. renderScreen bounces it between 0
        // and 112 in steps of 16.
        flashAlpha = 112;
        flashStep = -16;
        // Rebuilt every time so the car list reflects the current carUnlocked array.
        carSelect = new CarRoster(carUnlocked);
        screenState = 1;
        fpsDisplay = 0;
        fpsFrames = 0;
        fpsWindowStart = 0L;
        setMenuRange(0, -1, 0);
        syncUnlockFlags();
        setPalette(menuFont, 0, 1, 2);
        resetStateStack();
    }

    /**
     * Frees the menu images and carSelect before a RaceScene is built in state 57. The logo,
     * splash and lock images are not touched here.
     */
    private void unloadImages() {
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = null;
        }
        for (int j = 0; j < 5; j++) {
            logoImages[j] = null;
        }
        for (int k = 0; k < 3; k++) {
            itemImages[k] = null;
        }
        flagImage = null;
        copImage = null;
        selectImage = null;
        backImage = null;
        carSelect = null;
        System.gc();
    }

    /**
     * Draws the loading screen directly, because loadGameData runs inside updateFrame and the loop
     * cannot render until it returns. For example, 40 percent on a 128-pixel-wide screen draws a
     * bar 40 * 128 / 100 = 51 pixels long.
     */
    public final void setLoadPercent(int percent) {
        loadPercent = percent;
        renderFrame(getGraphics());
        flushGraphics();
    }

    /**
     * The per-frame logic. It polls keys, handles a race scene that has quit, then advances
     * whichever screen screenState names; drawing is left to renderFrame.
     */
    public final void updateFrame() {
        pollKeys();
        // The race has ended: its scene and CarController's static references are released before
        // continuing as entryMode says.
        if (raceScene != null && raceScene.quitRequested) {
            raceScene = null;
            CarController.player = null;
            CarController.course2 = null;
            handleMenuAction(entryMode);
            System.gc();
        }
        if (screenState == 7) {
            nowMillis = System.currentTimeMillis();
            fpsFrames++;
            // fpsDisplay is the number of frames counted in the last window longer than 1000 ms,
            // for example 16 at the 62 ms frame cap.
            if (nowMillis - fpsWindowStart > 1000L) {
                fpsWindowStart = nowMillis;
                fpsDisplay = fpsFrames;
                fpsFrames = 0;
            }
            raceScene.update();
            // The in-race menu asked to leave. menuCursor 4 returns to the main menu, 5 quits, and
            // any other value reloads the menu images and reopens the start screen (58 for career,
            // 6 otherwise), which starts a new race.
            if (raceScene.restartRequested) {
                int result = raceScene.menuCursor;
                raceScene = null;
                CarController.player = null;
                CarController.course2 = null;
                // Dropped so that renderFrame creates a new offscreen buffer for the next race.
                bufferImage = null;
                System.gc();
                if (result == 4) {
                    loadImages();
                } else if (result == 5) {
                    runState = 0;
                } else {
                    for (int k = 0; k < menuImages.length; k++) {
                        if (menuImages[k] == null) {
                            try {
                                menuImages[k] = Image.createImage(new StringBuffer().append("/Res/Menu").append(k).append(".png").toString());
                            } catch (Exception exception) {
                                System.out.println("!!!exception!!! j12");
                                exception.printStackTrace();
                            }
                        }
                    }
                    if (careerRace) {
                        screenState = 58;
                    } else {
                        screenState = 6;
                    }
                }
            }
        }
        // Screen 57 has been drawn once, so the start info or loading bar stays on screen while
        // the race loads. trackIndex + 1 is undone by setMode when the race ends, and 67 then
        // waits for a key.
        if (screenState == 57) {
            unloadImages();
            paused = false;
            raceScene = null;
            CarController.player = null;
            CarController.course2 = null;
            System.gc();
            raceScene = new RaceScene(this, trackIndex + 1, carIndex, gameMode, 3);
            screenState = 67;
            return;
        }
        // Makes sure the menu images exist before renderScreen draws the pre-race info.
        // renderScreen then moves to 57.
        if (screenState == 6 || screenState == 58) {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    try {
                        menuImages[i] = Image.createImage(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                    } catch (Exception exception) {
                        System.out.println("!!!exception!!! j13");
                        exception.printStackTrace();
                    }
                }
            }
        } else if (screenState == -1) {
            // The first frame only moves from -1 to 0, since renderFrame draws nothing in state
            // -1.
            screenState = 0;
        } else if (screenState == 0) {
            // Counts the logo time down. When it ends, everything loads within this frame, the
            // logo is freed, and the sound prompt (69) follows.
            if (--animTimer < 0) {
                animTimer = 0;
                loadGameData();
                splashImages[0] = null;
                System.gc();
                screenState = 69;
            }
        } else if (screenState == 56) {
            animTimer++;
            // Mask -1 tests for any key and never clears it. lockInput(3) then empties keysDown so
            // the key does not also act on the main menu.
            if (isKeyActive(-1, true)) {
                splashImages[1] = null;
                splashImages[2] = null;
                System.gc();
                screenState = 1;
                setMenuRange(0, -1, 0);
                syncUnlockFlags();
                resetStateStack();
                isKeyActive(-1, true);
                lockInput(3);
            }
        } else if (screenState == 69) {
            // Masks 65536 and 131072 belong to keyMap codes -6 and -7. They set cursor 0 (sound
            // on) or 1 (sound off) before advanceState reads it.
            if (isKeyActive(65536, true)) {
                cursor = 0;
                advanceState();
            }
            if (isKeyActive(131072, true)) {
                cursor = 1;
                advanceState();
            }
        } else if (screenState == 67) {
            // animTimer drives drawFooter's blinking prompt. Any key, or mask 32 (code 53), starts
            // the race.
            animTimer++;
            if (isKeyActive(-1, true)) {
                screenState = 7;
            }
            if (isKeyActive(32, true)) {
                screenState = 7;
            }
        } else if (screenState == 68) {
            animTimer++;
            // 16400 is 16384 + 16 (codes -3 and 52) and steps back; 32832 is 32768 + 64 (codes -4
            // and 54) and steps forward. 393248 is 262144 + 131072 + 32 (codes -5, -7 and 53) and
            // confirms.
            if (isKeyActive(16400, true)) {
                decrementChoice();
            } else if (isKeyActive(32832, true)) {
                nextChoice();
            }
            if (isKeyActive(393248, true)) {
                advanceState();
            }
        } else if (screenState != 7) {
            // The race (7) reads its own keys in RaceScene.onKey; the menu keys act elsewhere.
            if (screenState == 2) {
                // Car selection uses the same two pairs, codes -3 or 52 and -4 or 54, to cycle
                // cars instead of moving a cursor.
                if (isKeyActive(16384, true) || isKeyActive(16, true)) {
                    carSelect.cycle(false);
                } else if (isKeyActive(32768, true) || isKeyActive(64, true)) {
                    carSelect.cycle(true);
                }
            } else if (screenState == 4) {
                // On the track list the cursor moves with the same masks as the car cycle, so
                // codes -1, -2, 50 and 56 do not move it there.
                if (isKeyActive(16400, true)) {
                    selectPrevious();
                } else if (isKeyActive(32832, true)) {
                    selectNext();
                }
            } else if (isKeyActive(20484, true)) {
                selectPrevious();
            } else if (isKeyActive(41216, true)) {
                selectNext();
            }
            if (isKeyActive(393248, true)) {
                // On the controls screen, confirm only cycles the choice; the value is stored
                // when leaving through returnToPrevious.
                if (screenState == 29) {
                    selectNext();
                } else {
                    advanceState();
                }
            } else if (isKeyActive(65536, true)) {
                // Mask 65536 (code -6) is Back on every menu screen.
                returnToPrevious();
            }
        }
    }

    /**
     * The race draws through an offscreen image of scaledX128 × scaledY120, which is created on
     * first use and dropped between races. Every other screen except -1 goes to renderScreen while
     * the loop is not parked.
     */
    public final void renderFrame(Graphics graphics) {
        try {
            switch (screenState) {
                case 7:
                    if (runState != 1) {
                        if (bufferImage == null) {
                            bufferImage = Image.createImage(scaledX128, scaledY120);
                        }
                        raceScene.render(graphics, bufferImage);
                    }
                    if (showFps) {
                        graphics.setColor(65280);
                        graphics.drawString(new StringBuffer().append("FPS:").append(fpsDisplay).toString(), scaledX2, scaledY50, 20);
                    }
                    break;
                default:
                    if (screenState != -1 && runState != 1) {
                        renderScreen(graphics);
                    }
                    break;
            }
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j14");
            exception.printStackTrace();
        }
    }

    public final void renderScreen(Graphics graphics) {
        // Clips to the 128 × 160 design area as scaled, the same area all the scaled coordinates
        // refer to.
        graphics.setClip(0, 0, scaledX128, scaledY160);
        if (screenState == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, scaledX128, scaledY160);
            if (splashImages[0] != null) {
                graphics.drawImage(splashImages[0], scaledX64, scaledY80, 3);
            }
            // The bar appears only after the logo countdown has ended and setLoadPercent has set a
            // value, so the first logo frames show no bar.
            if ((animTimer == 0) && (loadPercent != 0)) {
                graphics.setColor(12045259);
                graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
                graphics.setColor(16711680);
                graphics.drawLine(0, scaledY147, loadPercent * scaledX128 / 100, scaledY147);
                titleFont.setPalette(0);
                titleFont.drawStringById(graphics, 55, scaledX2, scaledY152, 6);
            }
        } else if (screenState == 56 || screenState == 69) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, scaledX128, scaledY160);
            // Anchors are MIDP Graphics flag sums: 20 is TOP|LEFT, 17 TOP|HCENTER, 3
            // HCENTER|VCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT and 33
            // BOTTOM|HCENTER.
            graphics.drawImage(splashImages[1], 0, 0, 20);
            graphics.fillRect(0, 0, scaledX128, scaledY27);
            graphics.drawImage(menuImages[1], scaledX64, scaledY5, 17);
            if (screenState == 56) {
                graphics.drawImage(splashImages[2], 0, scaledY160, 36);
                graphics.setColor(8663345);
                graphics.drawLine(0, scaledY27, scaledX128, scaledY27);
                graphics.drawLine(0, scaledY28, scaledX128, scaledY28);
                graphics.drawLine(0, scaledY135, scaledX128, scaledY135);
                graphics.drawLine(0, scaledY136, scaledX128, scaledY136);
                graphics.setColor(16743217);
                graphics.drawLine(0, scaledY142, scaledX128, scaledY142);
                graphics.drawLine(0, scaledY144, scaledX128, scaledY144);
                graphics.drawLine(0, scaledY146, scaledX128, scaledY146);
                // animTimer & 4 changes every four frames, so the prompt shows for four frames and
                // hides for four.
                if ((animTimer & 4) == 0) {
                    titleFont.drawStringById(graphics, 53, scaledX64, scaledY138, 17);
                }
            } else {
                RaceScene.drawMessageBox(graphics, StringTable.getString(0, 116));
            }
        } else if (screenState == 57) {
            // After a hide (paused), the whole screen is cleared; otherwise only the bottom strip
            // is, leaving the start info visible above the bar.
            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, scaledX128, scaledY160);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, scaledY144, scaledX128, scaledY16);
            }
            graphics.setColor(12045259);
            graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
            graphics.setColor(16711680);
            graphics.drawLine(0, scaledY147, loadPercent * scaledX128 / 100, scaledY147);
            titleFont.setPalette(0);
            titleFont.drawStringById(graphics, 55, scaledX2, scaledY152, 6);
        } else if (screenState == 6) {
            drawStartInfo(graphics);
            // Moving to 57 right after drawing means the info is drawn once, and the next
            // updateFrame builds the race under it.
            screenState = 57;
        } else if (screenState == 67) {
            drawFooter(graphics);
        } else {
            graphics.drawImage(menuImages[0], 0, 0, 20);
            if (screenState != 2 && screenState != 4 && screenState != 59 && screenState != 58 && screenState != 55 && screenState != 54) {
                graphics.drawImage(menuImages[1], scaledX64, scaledY5, 17);
            }
            if (screenState == 6 || screenState == 58 || screenState == 68) {
                graphics.drawImage(menuImages[2], scaledX128, scaledY31, 24);
            }
            if (screenState == 58) {
                drawRaceDetail(graphics);
                // Same single-draw handoff as screen 6, for the career race details.
                screenState = 57;
            } else if (screenState == 59) {
                if (menuImages[0] != null) {
                    graphics.drawImage(menuImages[0], 0, 0, 20);
                }
                titleFont.drawMultilineById(graphics, 48, scaledX64, scaledY80, 3);
                graphics.setColor(0);
                graphics.fillRect(0, scaledY147, scaledX128, scaledY14);
                graphics.setColor(12045259);
                graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
                if (selectImage != null) {
                    graphics.drawImage(selectImage, scaledX128, scaledY160, 40);
                }
            } else if (screenState == 68) {
                drawRewardPanel(graphics);
            } else {
                // Moves each row's slide 18 pixels left per frame and stops at 0.
                for (int j = 0; j < slideOffsets.length; j++) {
                    if (slideOffsets[j][1] > 0) {
                        slideOffsets[j][1] -= 18;
                    }
                    if (slideOffsets[j][1] < 0) {
                        slideOffsets[j][1] = 0;
                    }
                }
                // y of the first menu row for each screen. Each later row is 20 pixels lower.
                int rowTop;
                switch (screenState) {
                    case 1:
                        rowTop = 55;
                        break;
                    case 20:
                        rowTop = 47;
                        break;
                    case 21:
                    case 22:
                        rowTop = 38;
                        break;
                    default:
                        rowTop = 0;
                        break;
                }
                int menuIndex = findMenuIndex(screenState);
                if (menuIndex >= 0 && screenState != 4) {
                    for (int i2 = menuLayout[(menuIndex + 1)]; i2 <= menuLayout[(menuIndex + 2)]; i2++) {
                        int slideX = slideOffsets[i2 - menuLayout[(menuIndex + 1)]][1];
                        String label = getItemLabel(menuItems[i2][0]);
                        // In the career row list, the current row's label becomes string 79 once
                        // play is past that row's first race.
                        if (screenState == 21 && rowIndex == i2 - menuLayout[(menuIndex + 1)] && rowRanges[rowIndex][0] < columnIndex) {
                            label = StringTable.getString(0, 79).toUpperCase();
                        }
                        // The sound item shows string 121 or 122 after its label, chosen by
                        // soundEnabled 0 or 1.
                        if (menuItems[i2][0] == 28) {
                            label = new StringBuffer().append(label).append(" ").append(StringTable.getString(0, 121 + soundEnabled).toUpperCase()).toString();
                        }
                        int xOffset;
                        byte anchor;
                        // Main menu rows are right-aligned at unscaled per-row x positions from
                        // itemXOffsets; other menus are centred at scaledX64.
                        if (screenState == 1) {
                            xOffset = itemXOffsets[i2 - menuLayout[(menuIndex + 1)]];
                            anchor = 24;
                        } else {
                            xOffset = scaledX64;
                            anchor = 17;
                        }
                        if (i2 == menuLayout[(menuIndex + 1)] + cursor) {
                            // The flash bounces between 0 and 112 in steps of 16 and goes into the
                            // alpha byte. For example, 112 << 24 is the darkest tint and 0 is
                            // none.
                            flashAlpha += flashStep;
                            if (flashAlpha <= 0) {
                                flashStep = 16;
                            } else if (flashAlpha >= 112) {
                                flashStep = -16;
                            }
                            RaceScene.fillTranslucentRect(graphics, flashAlpha << 24, slideX, rowTop + scaledY2, scaledX128, scaledY16);
                            graphics.setColor(0);
                            graphics.drawLine(slideX, rowTop + scaledY1, scaledX128, rowTop + scaledY1);
                            graphics.setColor(13087385);
                            graphics.drawLine(slideX, rowTop + scaledY16, scaledX128, rowTop + scaledY16);
                            fontRef.setPalette(colorSelected);
                            fontRef.drawText(graphics, label, slideX + xOffset, rowTop + scaledY4, anchor);
                        } else {
                            // Disabled rows get no separator lines, only the dimmed palette.
                            if (menuItems[i2][1] == 0) {
                                fontRef.setPalette(colorDisabled);
                            } else {
                                graphics.setColor(13087385);
                                graphics.drawLine(slideX, rowTop + scaledY1, scaledX128, rowTop + scaledY1);
                                graphics.setColor(0);
                                graphics.drawLine(slideX, rowTop + scaledY16, scaledX128, rowTop + scaledY16);
                                fontRef.setPalette(colorNormal);
                            }
                            // 1879048192 is 112 << 24, so unselected rows get the same tint as the
                            // peak of the cursor flash.
                            RaceScene.fillTranslucentRect(graphics, 1879048192, slideX, rowTop + scaledY2, scaledX128, scaledY16);
                            fontRef.drawText(graphics, label, slideX + xOffset, rowTop + scaledY4, anchor);
                        }
                        rowTop += 20;
                    }
                    // The main menu draws its header images over the sliding rows, then returns
                    // before the generic footer below.
                    if (screenState == 1) {
                        graphics.drawImage(menuImages[1], scaledX64, scaledY5, 17);
                        graphics.drawImage(menuImages[2], scaledX128, scaledY31, 24);
                        graphics.setColor(0);
                        graphics.fillRect(0, scaledY147, scaledX128, scaledY14);
                        graphics.setColor(12045259);
                        graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
                        graphics.drawImage(selectImage, scaledX128, scaledY160, 40);
                        return;
                    }
                } else if (screenState == 2) { // Car selection screen
                    graphics.setColor(16777215);
                    carSelect.render(graphics);
                    // A locked car is shaded and marked with the lock image. advanceState ignores
                    // confirm on it.
                    if (!carSelect.isUnlocked(carSelect.selected)) {
                        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, scaledY47, scaledX128, scaledY56);
                        graphics.drawImage(lockImage, scaledX64, scaledY75, 3);
                    }
                    RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 0, scaledX128, scaledY47);
                    RaceScene.fillTranslucentRect(graphics, -1610597830, 0, scaledY103, scaledX128, scaledY43);
                    RaceScene.fillTranslucentRect(graphics, -2130706433, 0, scaledY24, scaledX128, scaledY1);
                    RaceScene.fillTranslucentRect(graphics, -2130706433, 0, scaledY47, scaledX128, scaledY1);
                    RaceScene.fillTranslucentRect(graphics, -2130706433, 0, scaledY102, scaledX128, scaledY1);
                    graphics.fillTriangle(scaledX3, scaledY18, scaledX6, scaledY15, scaledX6, scaledY21);
                    graphics.fillTriangle(scaledX125, scaledY18, scaledX122, scaledY15, scaledX122, scaledY21);
                    titleFont.setLineGap(1);
                    titleFont.drawText(graphics, carSelect.currentName(), scaledX64, scaledY21, 33);
                    titleFont.initLineGap();
                    textFont.drawStringById(graphics, CarRoster.countryNameIds[CarRoster.carCountries[carSelect.selected]], scaledX110, scaledY32, 24);
                    textFont.drawStringById(graphics, 29, scaledX2, scaledY103, 20);
                    textFont.drawStringById(graphics, 30, scaledX2, scaledY113, 20);
                    textFont.drawStringById(graphics, 31, scaledX2, scaledY123, 20);
                    textFont.drawStringById(graphics, 32, scaledX2, scaledY133, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY103, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY113, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY123, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY133, 20);
                    textFont.drawText(graphics, new StringBuffer().append("V").append(CarRoster.tuning[carSelect.selected][0]).append(".").append(CarRoster.tuning[carSelect.selected][1]).append(StringTable.getString(0, 33)).toString(), scaledX126, scaledY103, 24);
                    textFont.drawText(graphics, new StringBuffer().append(CarRoster.tuning[carSelect.selected][2]).append(StringTable.getString(0, 35)).toString(), scaledX126, scaledY113, 24);
                    // Splits tuning value [3] into value / 100 and the remainder, so 452 prints
                    // 4"52. A remainder below 10 is not padded, so 405 prints 4"5.
                    int seconds = CarRoster.tuning[carSelect.selected][3] / 100;
                    textFont.drawText(graphics, new StringBuffer().append(seconds).append("\"").append(CarRoster.tuning[carSelect.selected][3] - seconds * 100).toString(), scaledX126, scaledY123, 24);
                    textFont.drawText(graphics, new StringBuffer().append(CarRoster.tuning[carSelect.selected][4]).append(StringTable.getString(0, 34)).toString(), scaledX126, scaledY133, 24);
                    graphics.drawImage(logoImages[carSelect.selected], scaledX2, scaledY29, 20);
                    // The flag image is a strip of 14 × 10 cells, and the car's country index
                    // times 14 selects its cell.
                    graphics.drawRegion(flagImage, CarRoster.carCountries[carSelect.selected] * 14, 0, 14, 10, 0, scaledX126, scaledY32, 24);
                } else if (screenState == 29) {
                    graphics.setColor(16777215);
                    textFont.setLineGap(-1);
                    // The description text, string 119 + cursor, follows the layout choice.
                    textFont.drawMultiline(graphics, StringTable.getString(0, 119 + cursor), scaledX64, scaledY35, 17);
                    textFont.initLineGap();
                } else if (screenState == 23) {
                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 113));
                } else if (screenState == 30) {
                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 117));
                } else if (screenState == 66) {
                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 118));
                }
                if (screenState == 4) {
                    RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 0, scaledX128, scaledY16);
                    RaceScene.fillTranslucentRect(graphics, -2130706433, 0, scaledY17, scaledX128, scaledY1);
                    RaceScene.fillTranslucentRect(graphics, -1610597830, 0, scaledY103, scaledX128, scaledY43);
                    RaceScene.fillTranslucentRect(graphics, -2130706433, 0, scaledY102, scaledX128, scaledY1);
                    graphics.setColor(16777215);
                    graphics.fillTriangle(scaledX3, scaledY8, scaledX6, scaledY5, scaledX6, scaledY11);
                    graphics.fillTriangle(scaledX125, scaledY8, scaledX122, scaledY5, scaledX122, scaledY11);
                    int trackId = menuItems[(menuLayout[(menuIndex + 1)] + cursor)][0];
                    menuFont.drawText(graphics, getItemLabel(trackId), scaledX64, scaledY3, 17);
                    // trackId becomes the item's position in menu 4 (0..2), which indexes
                    // trackInfoTable and the three boxes.
                    trackId -= menuItems[menuLayout[(menuIndex + 1)]][0];
                    textFont.drawText(graphics, StringTable.getString(0, 131), scaledX2, scaledY111, 20);
                    textFont.drawText(graphics, StringTable.getString(0, 133), scaledX2, scaledY125, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY111, 20);
                    textFont.drawText(graphics, ":", scaledX64, scaledY125, 20);
                    textFont.drawText(graphics, StringTable.getString(0, trackInfoTable[trackId][0]), scaledX126, scaledY111, 24);
                    textFont.drawText(graphics, StringTable.getString(0, trackInfoTable[trackId][2] + 134), scaledX126, scaledY125, 24);
                    // Three unscaled 41-pixel boxes 43 pixels apart, centred in a 128-pixel strip.
                    // The chosen track has a white frame, locked tracks get a heavier tint, and
                    // unlocked ones a lighter one.
                    int boxX = (scaledX128 - 128) / 2;
                    for (int box = 0; box < trackCount; box++) {
                        graphics.drawImage(itemImages[box], boxX + 1, 47, 20);
                        if (box != trackId) {
                            if (!trackUnlocked[box]) {
                                RaceScene.fillTranslucentRect(graphics, -1610597830, boxX + 1, 48, 40, 38);
                                graphics.setColor(14906);
                            } else {
                                RaceScene.fillTranslucentRect(graphics, Integer.MIN_VALUE, boxX + 1, 48, 40, 38);
                                graphics.setColor(12303291);
                            }
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawRect(boxX, 47, 41, 39);
                        boxX += 43;
                    }
                }
                if (screenState == 54) {
                    drawVersion(graphics);
                }
                if (screenState == 55) {
                    drawCredits(graphics);
                }
                graphics.setColor(0);
                graphics.fillRect(0, scaledY147, scaledX128, scaledY14);
                graphics.setColor(12045259);
                graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
                // The scrolling text screens show no select icon, and car selection shows it only
                // for an unlocked car.
                switch (screenState) {
                    case 54:
                    case 55:
                        break;
                    case 2:
                        if (carSelect.isUnlocked(carSelect.selected)) {
                            graphics.drawImage(selectImage, scaledX128, scaledY160, 40);
                        }
                        break;
                    default:
                        graphics.drawImage(selectImage, scaledX128, scaledY160, 40);
                }
                graphics.drawImage(backImage, 0, scaledY160, 36);
                if (screenState != 55) {
                    menuFont.setPalette(0);
                    // The footer names the current screen through the menu item whose id equals
                    // screenState.
                    menuFont.drawText(graphics, getItemLabel(screenState), scaledX64, scaledY150, 17);
                }
            }
        }
    }

    /**
     * Clears every mask and per-key counter. keyPressed, keyReleased, keyRepeated and updateKeys
     * ignore input until pollKeys has counted ticks down to 0.
     */
    public static final void lockInput(int ticks) {
        inputLockTicks = ticks;
        keysDown = 0;
        keysPressed = 0;
        keyStates = 0;
        prevKeyStates = 0;
        for (int j = 0; j < keyMap.length; j++) {
            keyMap[j][2] = 0;
            keyMap[j][3] = 0;
            keyMap[j][4] = 0;
            keyMap[j][5] = 0;
        }
    }

    /**
     * Each press must contain the next mask of cheatCode; going by keyMap, those masks belong to
     * codes 50, 51, 49 and 57. A wrong key resets to the start, and a match more than 2000 ms
     * after the previous one starts over. The full sequence calls unlockAll.
     */
    final void checkCheat(int keyCode) {
        if (screenState == 7) {
            return;
        }
        if ((((System.currentTimeMillis() - cheatTime) > 2000L) && (cheatTime != 0L))) {
            cheatPos = 0;
            cheatTime = 0L;
        }
        if ((getKeyMask(keyCode) & cheatCode[cheatPos]) != 0) {
            cheatPos++;
            cheatTime = System.currentTimeMillis();
            if (cheatPos == cheatCode.length) {
                unlockAll();
                cheatPos = 0;
                cheatTime = 0L;
            }
        } else {
            cheatPos = 0;
        }
    }

    /**
     * Runs on the event thread, so it is synchronized with pollKeys' block that reads keysPressed.
     * Presses are ignored on the loading screens 6, 57 and 58 and while parked. The key's mask is
     * added to keysPressed, and flag [4] tells updateKeys to forward the press during a race.
     */
    protected final synchronized void keyPressed(int keyCode) {
        if (inputLockTicks > 0) {
            return;
        }
        if (screenState != 57 && screenState != 6 && screenState != 58 && runState != 1) {
            int index;
            if ((index = findKeyIndex(keyCode)) < 0) {
                return;
            }
            keyMap[index][2] = 0;
            keyMap[index][3] = 0;
            keyMap[index][4] = 1;
            keysPressed |= keyMap[index][1];
            checkCheat(keyCode);
            keyPressCount++;
        }
    }

    /**
     * Counts repeats in column 2. keyPressed and keyReleased reset the count to 0.
     */
    protected final void keyRepeated(int keyCode) {
        if (runState == 1) {
            return;
        }
        if (inputLockTicks > 0) {
            return;
        }
        keyRepeatCount++;
        int index;
        if ((index = findKeyIndex(keyCode)) < 0) {
            return;
        }
        keyMap[index][2]++;
        keyMap[index][3] = 0;
    }

    /**
     * Adds the key's mask to keysReleased for pollKeys and sets flag [5] so updateKeys forwards
     * the release during a race.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if (runState == 1) {
            return;
        }
        if (inputLockTicks > 0) {
            return;
        }
        int index;
        if ((index = findKeyIndex(keyCode)) < 0) {
            return;
        }
        keyMap[index][2] = 0;
        keyMap[index][3] = 0;
        keyMap[index][5] = 1;
        keysReleased |= keyMap[index][1];
        keyReleaseCount++;
    }

    /**
     * Folds the event masks into keysDown once per frame. A tap pressed and released within one
     * frame is still in pressedNow: it is set in keysDown now, kept in keysReleased, and cleared
     * on the next poll, so it is seen for exactly one frame.
     */
    public final void pollKeys() {
        if (runState == 1) {
            return;
        }
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        synchronized (this) {
            int pressedNow = keysPressed & keysReleased;
            keysDown |= keysPressed | keysHeld;
            keysDown &= ~keysReleased;
            keysDown |= pressedNow;
            keysPressed = 0;
            keysReleased = pressedNow;
        }
        updateKeys();
    }

    /**
     * Mask -1 reports whether any key is down and never clears anything. Otherwise consume clears
     * every bit of the mask, so isKeyActive(16400, true) removes both 16384 and 16 and the press
     * is handled once.
     */
    public static final boolean isKeyActive(int mask, boolean consume) {
        boolean active;
        if (mask == -1) {
            active = keysDown != 0;
        } else if ((active = (keysDown & mask) != 0) && consume) {
            keysDown &= ~mask;
        }
        return active;
    }

    private static int findKeyIndex(int keyCode) {
        for (int j = 0; j < keyMap.length; j++) {
            if (keyCode == keyMap[j][0]) {
                return j;
            }
        }
        return -1;
    }

    private static int getKeyMask(int keyCode) {
        int index;
        if ((index = findKeyIndex(keyCode)) >= 0) {
            return keyMap[index][1];
        }
        return 0;
    }

    /**
     * Edge detection between the last two getKeyStates values: a bit that just went on calls
     * onKey, and a bit that just went off calls onKeyReleased.
     */
    private boolean dispatchKey(int mask, int key) {
        if ((keyStates & mask) != 0) {
            if ((prevKeyStates & mask) == 0) {
                raceScene.onKey(key);
                return true;
            }
        } else if ((prevKeyStates & mask) != 0) {
            raceScene.onKeyReleased(key);
            return true;
        }
        return false;
    }

    /**
     * During an unpaused race, game-action bits are sent by dispatchKey. keyMap rows with column 6
     * set are codes -1..-5 and 50, 52..57, the characters dispatchKey already sends. Their press
     * and release flags are dropped so the race does not get them twice; other keys are forwarded
     * by code.
     */
    private void updateKeys() {
        if (runState == 1) {
            return;
        }
        if (inputLockTicks > 0) {
            return;
        }
        prevKeyStates = keyStates;
        keyStates = getKeyStates();
        boolean handled = false;
        if (raceScene != null && screenState == 7 && !raceScene.paused) {
            handled = true;
            // GameCanvas bits are forwarded as key characters: LEFT 4 to '4', RIGHT 32 to '6',
            // FIRE 256 to '5', UP 2 to '2', DOWN 64 to '8', GAME_A 512 to '7' and GAME_B 1024 to
            // '9'. UP is forwarded only with layout 0.
            if (controlLayout == 0) {
                dispatchKey(4, 52);
                dispatchKey(32, 54);
                dispatchKey(256, 53);
                dispatchKey(2, 50);
                dispatchKey(64, 56);
                dispatchKey(512, 55);
                dispatchKey(1024, 57);
            } else {
                dispatchKey(4, 52);
                dispatchKey(32, 54);
                dispatchKey(256, 53);
                dispatchKey(512, 55);
                dispatchKey(64, 56);
                dispatchKey(1024, 57);
            }
        }
        for (int i = 0; i < keyMap.length; i++) {
            if (handled && keyMap[i][6] > 0) {
                keyMap[i][5] = 0;
                keyMap[i][4] = 0;
            } else {
                if (keyMap[i][4] > 0) {
                    if (raceScene != null && screenState == 7) {
                        raceScene.onKey(keyMap[i][0]);
                    }
                    keyMap[i][4] = 0;
                }
                if (keyMap[i][5] > 0) {
                    if (raceScene != null && screenState == 7) {
                        raceScene.onKeyReleased(keyMap[i][0]);
                    }
                    keyMap[i][5] = 0;
                    keyMap[i][4] = 0;
                }
            }
        }
    }

    /**
     * Reads all 12 sound entries into memory streams without caching the archive. Players are
     * created later in playSound, and stopSound rewinds a stream so it can play again.
     */
    public static final void loadSounds() {
        openArchive("/Res/sounds", false);
        players = new Player[12];
        soundStreams = new ByteArrayInputStream[12];
        for (int i = 0; i < 12; i++) {
            try {
                byte[] data = readArchiveEntry(i, true);
                soundStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception exception) {
                System.out.println("!!!exception!!! j15");
                exception.printStackTrace();
            }
        }
        closeArchive();
    }

    /**
     * 32767 means every sound: each player is stopped, closed and dropped, and its stream is reset
     * to the start. Any other id only closes that one player.
     */
    public static final void stopSound(int id) {
        if (id == 32767) {
            for (int j = 0; j < 12; j++) {
                if (players != null && players[j] != null) {
                    try {
                        players[j].stop();
                        players[j].close();
                        players[j] = null;
                        soundStreams[j].reset();
                    } catch (Exception exception) {
                        System.out.println("!!!exception!!! j16");
                    }
                }
            }
        } else if (!isInvalidSound(id) && players != null && players[id] != null) {
            try {
                players[id].close();
                players[id] = null;
            } catch (Exception exception) {
                System.out.println("!!!exception!!! j17");
            }
        }
    }

    private static boolean isInvalidSound(int id) {
        return (id < 0 || id >= 12);
    }

    /**
     * Stops every sound first, so only one track plays at a time. Under MMAPI, a loops value of -1
     * repeats the track until it is stopped, and 1 plays it once.
     */
    public static final void playSound(int id, int loops) {
        if (soundEnabled == 0) {
            return;
        }
        try {
            if (isInvalidSound(id)) {
                return;
            }
            if (players == null || soundStreams[id] == null) {
                return;
            }
            stopSound(32767);
            players[id] = Manager.createPlayer(soundStreams[id], "audio/midi");
            players[id].prefetch();
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j18");
            exception.printStackTrace();
        }
    }

    /**
     * Gives -1 when sound is off, the id is out of range or no player exists; otherwise the MMAPI
     * Player state.
     */
    public static final int getSoundState(int id) {
        if (soundEnabled == 0) {
            return -1;
        }
        if (isInvalidSound(id)) {
            return -1;
        }
        if (players == null || players[id] == null) {
            return -1;
        } else {
            return players[id].getState();
        }
    }

    /**
     * Archive layout: a 2-byte little-endian count, count 4-byte offsets, then the data. Entry i
     * spans offsets[i]..offsets[i+1], so only entries 0..count-2 can be read, and an empty entry
     * gives null. Without a cache the resource is reopened and skipped past the header; with count
     * 6, entry 2 starts at 26 + offsets[2].
     */
    private static byte[] readArchiveEntry(int index, boolean copy) {
        if (index >= 0 && index < dataCount - 1) {
            int length;
            if ((length = dataOffsets[index + 1] - dataOffsets[index]) == 0) {
                return null;
            }
            if (cachedData != null) {
                // copy gives the caller its own array. Without it the cached array itself is
                // returned and shared.
                if (copy) {
                    byte[] data = new byte[length];
                    System.arraycopy(cachedData[index], 0, data, 0, length);
                    return data;
                }
                return cachedData[index];
            }
            byte[] result = null;
            try {
                InputStream stream = "a".getClass().getResourceAsStream(dataPath);
                stream.skip(2 + 4 * dataCount + dataOffsets[index]);
                result = new byte[length];
                stream.read(result);
                stream.close();
            } catch (Exception exception) {
                System.out.println("!!!exception!!! j19");
            }
            System.gc();
            return result;
        }
        return null;
    }

    /**
     * Reads only the header unless cache is set; then the entries are read one after another
     * straight after the offset table, and zero-length entries stay null. The path is kept so
     * uncached reads can reopen the resource.
     */
    private static boolean openArchive(String path, boolean cache) {
        closeArchive();
        dataPath = path;
        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(path);
            System.gc();
            dataCount = stream.read() & 0xFF;
            dataCount += (stream.read() & 0xFF) << 8;
            dataOffsets = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                dataOffsets[i] = stream.read() & 0xFF;
                dataOffsets[i] += (stream.read() & 0xFF) << 8;
                dataOffsets[i] += (stream.read() & 0xFF) << 16;
                dataOffsets[i] += (stream.read() & 0xFF) << 24;
            }
            if (cache) {
                cachedData = new byte[dataCount][];
                for (int j = 0; j < dataCount - 1; j++) {
                    int size;
                    if ((size = (dataOffsets[j + 1] - dataOffsets[j])) > 0) {
                        cachedData[j] = new byte[size];
                        stream.read(cachedData[j]);
                    }
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j20");
            return false;
        }
    }

    private static void closeArchive() {
        dataPath = null;
        dataOffsets = null;
        cachedData = null;
        dataCount = 0;
        System.gc();
    }

    /**
     * Runs once, since stringTable stays set afterwards. It reads the packed text and its offset
     * table into fixed-size buffers and loads them as table 0, the one every getString(0, …) call
     * reads.
     */
    private static void loadStrings() {
        try {
            if (stringTable != null) {
                return;
            }
            stringTable = new StringTable();
            System.gc();
            byte[] packed = new byte[3510];
            byte[] offsets = new byte[280];
            InputStream stream = "a".getClass().getResourceAsStream("/Res/STR.bin");
            stream.read(packed);
            stream.close();
            stream = "a".getClass().getResourceAsStream("/Res/STR.off");
            stream.read(offsets);
            stream.close();
            StringTable.loadPacked(0, packed, offsets);
            System.gc();
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j21");
        }
    }

    /**
     * Measures the text once; the limit is its height plus the screen height. The text moves up 2
     * pixels per frame from 10 until it has scrolled off, and then returnToPrevious leaves the
     * screen from inside rendering. For example, 300 pixels of text on a 160-pixel screen last
     * (460 - 10) / 2 = 225 frames.
     */
    private void drawCredits(Graphics graphics) {
        if (creditsText == null) {
            creditsText = StringTable.getString(0, 137);
            textFont.setLineGap(0);
            textFont.measureText(creditsText);
            creditsLimit = BitmapFont.textHeight + scaledY160;
        }
        textFont.setLineGap(0);
        textFont.drawMultiline(graphics, creditsText, scaledX64, scaledY160 - scrollPos, 17);
        textFont.initLineGap();
        scrollPos += scrollSpeed;
        if (scrollPos > creditsLimit) {
            returnToPrevious();
        }
    }

    private void drawVersion(Graphics graphics) {
        if (versionText == null) {
            versionText = StringTable.getString(0, 138);
            int split = versionText.indexOf("%v");
            // Replaces %v in string 138 with the MIDlet-Version application property before the
            // text is measured.
            versionText = new StringBuffer().append(versionText.substring(0, split)).append(Asphalt3D.instance.getAppProperty("MIDlet-Version")).append(versionText.substring(split + 2)).toString();
            textFont.setLineGap(-2);
            textFont.measureText(versionText);
            versionLimit = BitmapFont.textHeight + scaledY160;
        }
        textFont.setLineGap(-2);
        textFont.drawMultiline(graphics, versionText, scaledX64, scaledY160 - scrollPos, 17);
        textFont.initLineGap();
        scrollPos += scrollSpeed;
        if (scrollPos > versionLimit) {
            returnToPrevious();
        }
    }

    /**
     * Shows the current career race: the track picture, the row title (string 102 + rowIndex),
     * progress within the row, the goal text, and, while the next row is locked, the car reward.
     * For example, row 2 with columnIndex 4 shows 2/3.
     */
    private void drawRaceDetail(Graphics graphics) {
        if (menuImages[0] != null && menuImages[2] != null) {
            graphics.drawImage(menuImages[0], 0, 0, 20);
            graphics.drawImage(menuImages[2], scaledX128, scaledY31, 24);
        }
        RaceScene.drawPanel(graphics, -1608507360, scaledX2, scaledY45, scaledX124, scaledY88);
        int first = rowRanges[rowIndex][0];
        int last = rowRanges[rowIndex][1];
        int done = columnIndex - first + 1;
        int total = last - first + 1;
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/Res/it0").append(raceTable[columnIndex][1] + 1).append(".png").toString());
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j22");
        }
        if (image != null) {
            graphics.drawImage(image, scaledX2, scaledY2, 20);
        }
        graphics.setColor(16777215);
        graphics.drawRect(scaledX2, scaledX2, image.getWidth(), image.getHeight());
        menuFont.setPalette(1);
        menuFont.drawMultiline(graphics, StringTable.getString(0, 102 + rowIndex), scaledX84, scaledY2 + image.getHeight() / 2, 3);
        titleFont.setPalette(1);
        titleFont.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 56)).append(done).append("/").append(total).toString(), scaledX64, scaledY51, 17);
        String nameText = getRaceGoal(raceTable[columnIndex][2]);
        textFont.setPalette(0);
        textFont.setLineGap(-1);
        textFont.measureText(nameText);
        int metric = BitmapFont.textHeight;
        textFont.drawMultiline(graphics, nameText, scaledX64, scaledY87, 3);
        int carCol;
        // The hint naming the car reward is shown only while the next row is still locked.
        if ((carCol = rowRewards[rowIndex][colCar]) != -1 && !isNextRowUnlocked(rowIndex)) {
            String hintText = new StringBuffer().append(StringTable.getString(0, 57)).append(":\n").append(StringTable.getString(0, 5 + carCol)).toString();
            titleFont.setPalette(1);
            titleFont.drawMultiline(graphics, hintText, scaledX64, scaledY87 + metric / 2 + scaledY3, 17);
        }
    }

    /**
     * The non-career version of drawRaceDetail: the picture of trackIndex, fixed title string 58,
     * and the mode's label and goal.
     */
    private void drawStartInfo(Graphics graphics) {
        if (menuImages[0] != null && menuImages[2] != null) {
            graphics.drawImage(menuImages[0], 0, 0, 20);
            graphics.drawImage(menuImages[2], scaledX128, scaledY31, 24);
        }
        RaceScene.drawPanel(graphics, -1608507360, scaledX2, scaledY45, scaledX124, scaledY70);
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/Res/it0").append(trackIndex + 1).append(".png").toString());
        } catch (Exception exception) {
            System.out.println("!!!exception!!! j23");
        }
        if (image != null) {
            graphics.drawImage(image, scaledX2, scaledX2, 20);
        }
        graphics.setColor(16777215);
        graphics.drawRect(scaledX2, scaledX2, image.getWidth(), image.getHeight());
        menuFont.setPalette(1);
        menuFont.drawMultiline(graphics, StringTable.getString(0, 58).toUpperCase(), scaledX84, scaledY2 + image.getHeight() / 2, 3);
        titleFont.setPalette(1);
        titleFont.drawText(graphics, getModeLabel(gameMode), scaledX64, scaledY51, 17);
        String nameText = getRaceGoal(gameMode);
        textFont.setPalette(0);
        textFont.setLineGap(0);
        textFont.drawMultiline(graphics, nameText, scaledX64, scaledY87, 3);
    }

    /**
     * Clears only the bottom strip, so the race start info stays visible, and blinks string 54
     * every four frames.
     */
    private void drawFooter(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, scaledY144, scaledX128, scaledY16);
        if ((animTimer & 4) == 0) {
            titleFont.setPalette(0);
            titleFont.drawStringById(graphics, 54, scaledX64, scaledY152, 3);
        }
    }

    /**
     * Cycles subOption through 1..3 and skips -1 columns of the row just finished (rowIndex - 1).
     * rowIndex must be at least 1, and that row needs at least one reward for the loop to end.
     */
    final void nextChoice() {
        do {
            subOption++;
            if (subOption > 3) {
                subOption = 1;
            }
        } while (rowRewards[rowIndex - 1][subOption] == -1);
    }

    final void decrementChoice() {
        do {
            subOption--;
            if (subOption < 1) {
                subOption = 3;
            }
        } while (rowRewards[rowIndex - 1][subOption] == -1);
    }

    /**
     * Column 1 is named by getTrackLabel, column 2 by car name string 10 + car index, and column 3
     * by getModeLabel. Any other subOption gets string 49.
     */
    final String getChoiceLabel() {
        switch (subOption) {
            case 1:
                return getTrackLabel(rowRewards[rowIndex - 1][subOption]);
            case 2:
                return StringTable.getString(0, 10 + rowRewards[rowIndex - 1][subOption]);
            case 3:
                return getModeLabel(rowRewards[rowIndex - 1][subOption]);
            default:
                return StringTable.getString(0, 49);
        }
    }

    /**
     * Track rewards 41..43 use the track pictures 0..2, car rewards use that car's logo, and the
     * mode column always shows copImage.
     */
    final Image getChoiceImage() {
        switch (subOption) {
            case 1:
                return itemImages[rowRewards[rowIndex - 1][subOption] - 41];
            case 2:
                return logoImages[rowRewards[rowIndex - 1][subOption]];
            case 3:
                return copImage;
            default:
                return null;
        }
    }

    private void drawRewardPanel(Graphics graphics) {
        // Header panel
        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, menuImages[1].getHeight() + scaledY8, scaledX128, scaledY24);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + scaledY8, scaledX128, menuImages[1].getHeight() + scaledY8);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + scaledY8 + scaledY24, scaledX128, menuImages[1].getHeight() + scaledY8 + scaledY24);
        titleFont.setPalette(0);
        // The heading is string 97 plus the finished row's index, for example 97 after row 0.
        titleFont.drawStringById(graphics, 97 + rowIndex - 1, scaledX64, menuImages[1].getHeight() + scaledY8 + scaledY12, 3);

        // Body panel
        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16, scaledX128, scaledY72);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16, scaledX128, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16 + scaledY72, scaledX128, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16 + scaledY72);

        // Body title
        titleFont.setPalette(0);
        titleFont.drawText(graphics, new StringBuffer().append(StringTable.getString(0, 59)).append(":").toString(), scaledX64, menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16 + scaledY3, 17);

        // Blinking arrows when there is more than one choice, then the choice image
        int rowY = menuImages[1].getHeight() + scaledY8 + scaledY24 + scaledY16 + scaledY3;
        // The arrows blink with animTimer and appear only when the finished row has more than one
        // reward to cycle through.
        if ((animTimer & 4) != 0 && countRewards(rowIndex - 1) > 1) {
            graphics.setColor(16777215);
            int arrowY = rowY + scaledY30;
            graphics.fillTriangle(scaledX24, arrowY, scaledX29, arrowY + scaledY5, scaledX29, arrowY - scaledY5);
            graphics.fillTriangle(scaledX104, arrowY, scaledX99, arrowY + scaledY5, scaledX99, arrowY - scaledY5);
        }
        Image choiceImage;
        if ((choiceImage = getChoiceImage()) != null) {
            graphics.drawImage(choiceImage, scaledX64, rowY + scaledY30, 3);
        }
        if (choiceImage != null) {
            // The label goes below the image's lower half; without an image it goes a fixed
            // scaledY50 below the title.
            rowY += scaledY30 + choiceImage.getHeight() / 2 + scaledY3;
        } else {
            rowY += scaledY50;
        }
        titleFont.setPalette(0);
        titleFont.drawMultiline(graphics, getChoiceLabel(), scaledX64, rowY, 17);

        // Bottom bar
        graphics.setColor(0);
        graphics.fillRect(0, scaledY147, scaledX128, scaledY14);
        graphics.setColor(12045259);
        graphics.drawLine(0, scaledY147, scaledX128, scaledY147);
        graphics.drawImage(selectImage, scaledX128, scaledY160, 40);
        textFont.setPalette(0);
        textFont.drawStringById(graphics, 60, 0, scaledY149, 20);
    }

    public static final int scaleValue(int value) {
        return 1000 * value / 1000;
    }

    public static int keyPressCount = 0;
    public static int keyReleaseCount = 0;
    public static int keyRepeatCount = 0;
    public static int trimTotalA = 0;
    public static int trimTotalB = 0;
    private Image bufferImage;
    private int frameNumber;
    /**
     * The current screen. It is either a menu or item id, or one of the states -1, 0, 69 and 56
     * (startup), 6 and 58 (pre-race info), 57 (race loading), 67 (press a key), 7 (race), 68
     * (reward) and 59 (end).
     */
    private short screenState;
    /**
     * Counts down during the logo, then counts up each frame to time the blinking texts.
     */
    private short animTimer;
    public RaceScene raceScene;
    private CarRoster carSelect;
    private Image[] logoImages;
    private Image flagImage;
    private Image copImage;
    private Image[] menuImages;
    private Image[] splashImages;
    private Image[] itemImages;
    private Image lockImage;
    private int carIndex;
    private int trackIndex;
    private short gameMode;
    public boolean careerRace;
    private Image selectImage;
    private Image backImage;
    /**
     * Alpha of the cursor-row flash, between 0 and 112.
     */
    private static int flashAlpha;
    private static int flashStep;
    private static int fpsDisplay;
    private static int fpsFrames;
    private static long fpsWindowStart;
    private static long nowMillis;
    /**
     * The control choice from screen 29, 0 or 1. It is saved in record 5 and decides whether UP is
     * sent during a race.
     */
    public static byte controlLayout;
    /**
     * 1 for sound on and 0 for off. playSound checks it, and the sound item shows string 121 +
     * soundEnabled.
     */
    public static byte soundEnabled;
    public static int loadPercent;
    public static boolean showFps = false;
    /**
     * State of the open archive, shared by openArchive, readArchiveEntry and closeArchive. Only
     * one archive can be open at a time.
     */
    static String dataPath;
    static int dataCount;
    static int[] dataOffsets;
    static byte[][] cachedData;
    private BitmapFont fontRef;
    private int colorNormal;
    private int colorSelected;
    private int colorDisabled;
    public static BitmapFont titleFont;
    public static BitmapFont menuFont;
    public static BitmapFont textFont;
    public static BitmapFont smallFont;
    /**
     * Unscaled right edges of the four main menu rows.
     */
    private static final int[] itemXOffsets = {93, 84, 72, 69};
    /**
     * {start, current} slide offset per menu row. The array is final but its contents change every
     * frame.
     */
    private static final int[][] slideOffsets = new int[][]{{0 + 128, 0 + 128}, {10 + 128, 10 + 128}, {20 + 128, 20 + 128}, {30 + 128, 30 + 128}, {40 + 128, 40 + 128}, {50 + 128, 50 + 128}};
    /**
     * Text id for each menuItems entry at the same index; both arrays must keep the same length
     * and order.
     */
    private int[] itemTextIds = {58, 82, 83, 81, 84, 85, 86, 87, 109, 88, 89, 90, 91, 96, 96, 96, 96, 96, 96, 96, 96, 96, 23, 24, 25, 92, 93, 94, 55, 96, 96, 96, 96, 97, 98, 99, 100, 101, 96};
    /**
     * Column 0 is the string id of a track's first detail line, and column 2 plus 134 gives the
     * second; rows follow the positions 0..2 in menu 4.
     */
    private static final int[][] trackInfoTable = {{125, 100, 0, 0}, {126, 200, 1, 1}, {127, 300, 2, 2}};
    private static int rowCount = 5;
    private static int raceCount = 4;
    private static int trackCount = 3;
    /**
     * Value of rowIndex when no career row has been chosen; setRow handles it apart from clamping.
     */
    private static int noSelection = 255;
    private static int rowFirst = 0;
    private static int secondRow = 1;
    private static int thirdRow = 2;
    private static int fourthRow = 3;
    private static int lastRow = 4;
    /**
     * Set by markCompleted. False means the row just unlocked was new, which makes
     * handleMenuAction open the reward screen.
     */
    boolean wasNextRowUnlocked;
    private int[][] rowRewards;
    /**
     * Column indexes into each rowRewards row: track reward, car reward, race-mode reward and next
     * row.
     */
    private static int colTrack = 1;
    private static int colCar = 2;
    private static int colRace = 3;
    private static int colRow = 4;
    /**
     * Starting unlock flags, copied by restoreDefaults. Their lengths also set the lengths of the
     * live arrays.
     */
    private boolean[] defaultCarFlags = {false, true, false, false, false};
    private boolean[] defaultRaceFlags = {true, true, true, false};
    private boolean[] defaultTrackFlags = {true, false, false};
    private boolean[] defaultRowFlags = {true, false, false, false, false};
    /**
     * Starting best times per track, replaced only by a lower time in updateBestTime.
     */
    private int[] defaultBestA = {190000, 222000, 400000};
    private int[] defaultBestB = {201000, 222000, 400000};
    private int[] defaultBestC = {30000, 30000, 30000};
    private boolean[] trackUnlocked;
    private boolean[] rowUnlocked;
    private boolean[] raceUnlocked;
    private boolean[] carUnlocked;
    public int[] bestTimesA;
    public int[] bestTimesB;
    public int[] bestTimesC;
    private boolean allUnlocked;
    /**
     * Current career row, or noSelection. It is saved with columnIndex in record 5.
     */
    private int rowIndex;
    /**
     * Current raceTable entry; it stays inside rowRanges[rowIndex].
     */
    private int columnIndex;
    private int[][] raceTable;
    /**
     * First and last raceTable index of each career row. For example, row 4 covers races 9..12.
     */
    private int[][] rowRanges = {{0, 0}, {1, 2}, {3, 5}, {6, 8}, {9, 12}};
    /**
     * How the game continues after a race, as set by setMode and read by handleMenuAction.
     */
    int entryMode;
    /**
     * {item id, enabled} per menu entry. The id is the screen or action that advanceState switches
     * to.
     */
    private short[][] menuItems = {{20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1}, {25, 1}, {26, 1}, {27, 1}, {28, 1}, {29, 1}, {30, 1}, {54, 1}, {55, 1}, {32, 1}, {33, 1}, {34, 1}, {35, 1}, {28, 1}, {31, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {41, 1}, {42, 1}, {43, 1}, {2, 1}, {3, 1}, {4, 1}, {6, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {49, 0}, {50, 0}, {51, 0}, {52, 0}, {53, 0}, {66, 1}};
    /**
     * {menu id, first item, last item} triples. For example, {1, 0, 3} makes items 0..3 (ids
     * 20..23) the main menu.
     */
    private short[] menuLayout = {1, 0, 3, 20, 4, 7, 22, 8, 12, 5, 13, 18, 8, 19, 21, 4, 22, 24, 21, 33, 37};
    private short cursor;
    private short cursorMax;
    private short cursorMin;
    private short[] stateStack;
    private short stackTop;
    /**
     * 0 ends run's loop, 1 parks it while hidden, and 2 runs frames.
     */
    private byte runState;
    boolean paused;
    /**
     * Row chosen in the career list that waits for confirmation on screen 66.
     */
    int pendingRow;
    private static String recordStoreName = "AUGT3D";
    /**
     * Action masks held down as seen by the game logic, built by pollKeys from the two event masks
     * below and consumed by isKeyActive.
     */
    private static int keysDown = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static int keysHeld = 0;
    private static int inputLockTicks = 0;
    /**
     * Action masks to press in order for unlockAll; cheatPos is the next index and cheatTime the
     * time of the last match.
     */
    int[] cheatCode = {4, 8, 2, 512};
    int cheatPos;
    long cheatTime;
    // Key code, action mask, counters and press/release flags, and whether the key is dispatched by updateKeys
    private static int[][] keyMap = {{-1, 4096, 0, 0, 0, 0, 1}, {-2, 8192, 0, 0, 0, 0, 1}, {-3, 16384, 0, 0, 0, 0, 1},
            {-4, 32768, 0, 0, 0, 0, 1}, {-5, 262144, 0, 0, 0, 0, 1}, {-6, 65536, 0, 0, 0, 0, 0},
            {-7, 131072, 0, 0, 0, 0, 0}, {48, 1, 0, 0, 0, 0, 0}, {49, 2, 0, 0, 0, 0, 0}, {50, 4, 0, 0, 0, 0, 1},
            {51, 8, 0, 0, 0, 0, 0}, {52, 16, 0, 0, 0, 0, 1}, {53, 32, 0, 0, 0, 0, 1}, {54, 64, 0, 0, 0, 0, 1},
            {55, 128, 0, 0, 0, 0, 1}, {56, 256, 0, 0, 0, 0, 1}, {57, 512, 0, 0, 0, 0, 1}, {42, 1024, 0, 0, 0, 0, 0},
            {35, 2048, 0, 0, 0, 0, 0}};
    /**
     * The latest and previous GameCanvas.getKeyStates values, compared by dispatchKey to find
     * presses and releases.
     */
    public static int keyStates = 0;
    public static int prevKeyStates = 0;
    private static Player[] players;
    static ByteArrayInputStream[] soundStreams;
    static StringTable stringTable = null;
    /**
     * Pixels scrolled so far on the credits or version screen, reset to 10 each time one opens.
     */
    int scrollPos;
    int scrollSpeed;
    private int creditsLimit;
    String creditsText;
    String versionText;
    private int versionLimit;
    int subOption;

    // Cached screen-scaled values (computed once per instance, not per frame)
    private int scaledX2 = ScreenScaler.scaleX(2);
    /**
     * Each value is ScreenScaler's mapping of the number in its name from the 128 × 160 layout
     * that renderScreen clips to. Values drawn unscaled, such as itemXOffsets and the track boxes,
     * bypass them.
     */
    private int scaledX3 = ScreenScaler.scaleX(3);
    private int scaledX6 = ScreenScaler.scaleX(6);
    private int scaledX24 = ScreenScaler.scaleX(24);
    private int scaledX29 = ScreenScaler.scaleX(29);
    private int scaledX64 = ScreenScaler.scaleX(64);
    private int scaledX84 = ScreenScaler.scaleX(84);
    private int scaledX99 = ScreenScaler.scaleX(99);
    private int scaledX104 = ScreenScaler.scaleX(104);
    private int scaledX110 = ScreenScaler.scaleX(110);
    private int scaledX122 = ScreenScaler.scaleX(122);
    private int scaledX124 = ScreenScaler.scaleX(124);
    private int scaledX125 = ScreenScaler.scaleX(125);
    private int scaledX126 = ScreenScaler.scaleX(126);
    private int scaledX128 = ScreenScaler.scaleX(128);
    private int scaledY1 = ScreenScaler.scaleY(1);
    private int scaledY2 = ScreenScaler.scaleY(2);
    private int scaledY3 = ScreenScaler.scaleY(3);
    private int scaledY4 = ScreenScaler.scaleY(4);
    private int scaledY5 = ScreenScaler.scaleY(5);
    private int scaledY8 = ScreenScaler.scaleY(8);
    private int scaledY11 = ScreenScaler.scaleY(11);
    private int scaledY12 = ScreenScaler.scaleY(12);
    private int scaledY14 = ScreenScaler.scaleY(14);
    private int scaledY15 = ScreenScaler.scaleY(15);
    private int scaledY16 = ScreenScaler.scaleY(16);
    private int scaledY17 = ScreenScaler.scaleY(17);
    private int scaledY18 = ScreenScaler.scaleY(18);
    private int scaledY21 = ScreenScaler.scaleY(21);
    private int scaledY24 = ScreenScaler.scaleY(24);
    private int scaledY27 = ScreenScaler.scaleY(27);
    private int scaledY28 = ScreenScaler.scaleY(28);
    private int scaledY29 = ScreenScaler.scaleY(29);
    private int scaledY30 = ScreenScaler.scaleY(30);
    private int scaledY31 = ScreenScaler.scaleY(31);
    private int scaledY32 = ScreenScaler.scaleY(32);
    private int scaledY35 = ScreenScaler.scaleY(35);
    private int scaledY43 = ScreenScaler.scaleY(43);
    private int scaledY45 = ScreenScaler.scaleY(45);
    private int scaledY47 = ScreenScaler.scaleY(47);
    private int scaledY50 = ScreenScaler.scaleY(50);
    private int scaledY51 = ScreenScaler.scaleY(51);
    private int scaledY56 = ScreenScaler.scaleY(56);
    private int scaledY70 = ScreenScaler.scaleY(70);
    private int scaledY72 = ScreenScaler.scaleY(72);
    private int scaledY75 = ScreenScaler.scaleY(75);
    private int scaledY80 = ScreenScaler.scaleY(80);
    private int scaledY87 = ScreenScaler.scaleY(87);
    private int scaledY88 = ScreenScaler.scaleY(88);
    private int scaledY102 = ScreenScaler.scaleY(102);
    private int scaledY103 = ScreenScaler.scaleY(103);
    private int scaledY111 = ScreenScaler.scaleY(111);
    private int scaledY113 = ScreenScaler.scaleY(113);
    private int scaledY120 = ScreenScaler.scaleY(120);
    private int scaledY123 = ScreenScaler.scaleY(123);
    private int scaledY125 = ScreenScaler.scaleY(125);
    private int scaledY133 = ScreenScaler.scaleY(133);
    private int scaledY135 = ScreenScaler.scaleY(135);
    private int scaledY136 = ScreenScaler.scaleY(136);
    private int scaledY138 = ScreenScaler.scaleY(138);
    private int scaledY142 = ScreenScaler.scaleY(142);
    private int scaledY144 = ScreenScaler.scaleY(144);
    private int scaledY146 = ScreenScaler.scaleY(146);
    private int scaledY147 = ScreenScaler.scaleY(147);
    private int scaledY149 = ScreenScaler.scaleY(149);
    private int scaledY150 = ScreenScaler.scaleY(150);
    private int scaledY152 = ScreenScaler.scaleY(152);
    private int scaledY160 = ScreenScaler.scaleY(160);
}
