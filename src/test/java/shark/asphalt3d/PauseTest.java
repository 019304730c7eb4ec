/*
 * Drives the in-race pause menu, which the right soft key opens after the countdown, one row at a
 * time. Sound and controls change settings while the race clock stands still, and continue starts
 * the clock again. Restart and the row that returns to the main menu each ask before acting, and
 * the last row ends the MIDlet.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    private static boolean paused() throws Exception {
        return (Boolean) Emulator.get(Driver.race(), "paused");
    }

    /** Pauses the running race once its countdown is over and moves to the given row. */
    private static void pauseOnRow(int row) throws Exception {
        // Waits for the countdown to reach zero before pausing. menuCursor must then equal the
        // number of downs pressed, so the rows count from 0 with no wrap.
        Driver.driveUntil(() -> Driver.raceInt("countdown") == 0, 20000);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(paused());
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(row, Driver.raceInt("menuCursor"));
    }

    @Test
    public void theSoftKeyPausesAndEachRowActs() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(2, 0, 0);
        pauseOnRow(2);
        int time = Driver.raceTime();
        Emulator.press(Emulator.FIRE);
        assertEquals("sound row", 1, Emulator.getInt(Emulator.screen, "soundEnabled"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue((Boolean) Emulator.get(Driver.race(), "optionsOpen"));
        Emulator.press(Emulator.FIRE);
        assertEquals("controls row", 1, Emulator.getInt(Emulator.screen, "controlLayout"));
        // 54 is the character code of '6', so keyAccelerate holds a key character.
        assertEquals("the second layout accelerates with 6", 54, Driver.raceInt("keyAccelerate"));
        Emulator.press(Emulator.SOFT_LEFT);
        assertFalse((Boolean) Emulator.get(Driver.race(), "optionsOpen"));
        assertEquals("the race stands still", time, Driver.raceTime());
        // The cursor sits on row 3 after the down above; three ups bring it to row 0, the continue
        // row.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        assertFalse("continue", paused());
        Thread.sleep(300);
        assertTrue(Driver.raceTime() > time);

        pauseOnRow(1);
        Emulator.press(Emulator.FIRE);
        assertTrue("restart asks first", (Boolean) Emulator.get(Driver.race(), "confirmOpen"));
        Emulator.press(Emulator.FIRE);
        assertFalse("fire answers no", (Boolean) Emulator.get(Driver.race(), "confirmOpen"));
        assertTrue(paused());
        // Fire opens the box again and the left soft key answers yes, which restarts the race.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Driver.enterRace();
        // The restarted race is in its countdown again, where the left soft key leaves screenState
        // at 7.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("the left soft key in the restarted countdown", 7, Emulator.screenState());

        pauseOnRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1, 5000);
        assertNull(Driver.race());
    }

    @Test
    public void quitFromThePauseMenuEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(2, 0, 0);
        pauseOnRow(5);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("the MIDlet is destroyed", Emulator.destroyed(5000));
    }
}
