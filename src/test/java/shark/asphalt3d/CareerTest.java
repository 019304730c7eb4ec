/*
 * Two JUnit tests play the career through the Emulator and Driver helpers, pressing keys, waiting
 * for screen states and reading game fields by reflection. The first wins the first race of the
 * first row, checks the unlocks and the two-entry reward display, then checks that the first row
 * is not reselected once the second is in progress. The second saves a career set up just before
 * its last race, wins that race, and restarts the emulator to check that the won career is kept.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void winningTheFirstRowUnlocksItsRewardCarAndTheNextRow() throws Exception {
        // toMainMenu calls start(false), which wipes the record stores, so each test begins a
        // fresh career whatever ran before it.
        Emulator.toMainMenu();
        Emulator.openMainMenuItem(1, 21);
        assertEquals("only the first row is open", 0,
                ((short[][]) Emulator.get(Emulator.screen, "menuItems"))[34][1]);
        Emulator.press(Emulator.FIRE);
        Driver.enterRace();
        assertEquals(0, Emulator.getInt(Emulator.screen, "rowIndex"));
        assertEquals("the starter car", 1, Emulator.getInt(Emulator.screen, "carIndex"));
        assertEquals(25, Driver.raceInt("gameMode"));
        // Traffic follows the fixed seed that enterRace sets, so each run meets the same cars;
        // driveUntil fails the test if results take longer than 400 seconds.
        Driver.driveUntil(Driver::resultsShown, 400000);
        assertTrue("won in the top three", (Boolean) Emulator.get(Driver.race(), "won"));
        assertFalse("the next row was not open", (Boolean) Emulator.get(Emulator.screen, "wasNextRowUnlocked"));

        // a win that completes the row offers retry and continue
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(68, 5000);
        assertTrue("the first reward car", Emulator.flags("carUnlocked")[3]);
        assertTrue("the second track", Emulator.flags("trackUnlocked")[1]);
        assertTrue("the second row", Emulator.flags("rowUnlocked")[1]);
        int choice = Emulator.getInt(Emulator.screen, "subOption");
        // Two RIGHT presses that bring subOption back to its first value show that the rewards
        // cycle through exactly two entries.
        Emulator.press(Emulator.RIGHT);
        assertTrue(choice != Emulator.getInt(Emulator.screen, "subOption"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("two rewards to show", choice, Emulator.getInt(Emulator.screen, "subOption"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1, 3000);

        // the second row is in progress, so choosing the first asks before switching
        Emulator.openMainMenuItem(1, 21);
        assertEquals(1, Emulator.getInt(Emulator.screen, "rowIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(66, 3000);
        // After SOFT_LEFT the career screen returns with rowIndex still 1, so the second row stays
        // selected.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(21, 3000);
        assertEquals(1, Emulator.getInt(Emulator.screen, "rowIndex"));
    }

    @Test
    public void winningTheLastRaceEndsTheCareerOnItsFinalScreen() throws Exception {
        Emulator.toMainMenu();
        // Typing 2319 unlocks everything, as Driver.startArcadeRace relies on; allUnlocked is set
        // back to false before the save.
        Emulator.type("2319");
        // a career saved before its last race: opening the controls screen saves it
        Emulator.set(Emulator.screen, "allUnlocked", false);
        Emulator.set(Emulator.screen, "rowIndex", 4);
        Emulator.set(Emulator.screen, "columnIndex", 12);
        Emulator.openMainMenuItem(2, 22);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(29, 3000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(22, 3000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1, 3000);
        Emulator.openMainMenuItem(1, 21);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Driver.enterRace();
        // In mode 27 Driver steers at the target car and brakes to stay behind it.
        assertEquals(27, Driver.raceInt("gameMode"));
        Driver.driveUntil(Driver::resultsShown, 600000);
        assertTrue("seven targets caught", (Boolean) Emulator.get(Driver.race(), "won"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(59, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1, 3000);

        // start(true) keeps the record stores, so the allUnlocked read here comes from what the
        // game saved after the career was won.
        Emulator.start(true);
        Emulator.waitForScreen(69, 20000);
        assertTrue("the won career is kept", (Boolean) Emulator.get(Emulator.screen, "allUnlocked"));
    }
}
