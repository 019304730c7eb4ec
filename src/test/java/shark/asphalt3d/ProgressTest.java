/*
 * Covers the unlock sequence typed on the main menu and what survives a restart. Typing 2319 sets
 * every car, track, race and row flag, but a gap of over two seconds before the last key drops the
 * sequence. Settings, unlocks, career position and best times written in one run are read back by
 * the next.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void theKeySequenceUnlocksEverythingUnlessAKeyComesLate() throws Exception {
        Emulator.toMainMenu();
        Emulator.type("231");
        // A pause of 2.1 seconds between the third and fourth key loses the sequence, so
        // carUnlocked[0] stays false.
        Thread.sleep(2100);
        Emulator.type("9");
        assertFalse(Emulator.flags("carUnlocked")[0]);

        Emulator.type("2319");
        assertArrayEquals(new boolean[] {true, true, true, true, true}, Emulator.flags("carUnlocked"));
        assertArrayEquals(new boolean[] {true, true, true}, Emulator.flags("trackUnlocked"));
        assertArrayEquals(new boolean[] {true, true, true, true}, Emulator.flags("raceUnlocked"));
        assertArrayEquals(new boolean[] {true, true, true, true, true}, Emulator.flags("rowUnlocked"));
        // Only column 1 of row 37 of menuItems is checked, which the sequence sets to 1.
        assertEquals("the career rows open", 1,
                ((short[][]) Emulator.get(Emulator.screen, "menuItems"))[37][1]);
    }

    @Test
    public void whatOneRunSavesTheNextRunRestores() throws Exception {
        Emulator.toMainMenu();
        Emulator.type("2319");
        // a finished race and a career in progress, as a race result leaves them
        ((int[]) Emulator.get(Emulator.screen, "bestTimesA"))[1] = 123000;
        ((int[]) Emulator.get(Emulator.screen, "bestTimesB"))[0] = 98000;
        ((int[]) Emulator.get(Emulator.screen, "bestTimesC"))[2] = 7000;
        // These fields are written by reflection as a race result leaves them, so the test needs
        // no race.
        Emulator.set(Emulator.screen, "rowIndex", 1);
        Emulator.set(Emulator.screen, "columnIndex", 2);
        // the sound, then the controls layout, each chosen in the options
        Emulator.openMainMenuItem(2, 22);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(22, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(29, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(22, 3000);

        // Restarts the MIDlet with true, then waits for screen 69, the screen StartupTest reaches
        // after loading, before reading the fields back.
        Emulator.start(true);
        Emulator.waitForScreen(69, 20000);
        assertArrayEquals(new boolean[] {true, true, true, true, true}, Emulator.flags("carUnlocked"));
        assertArrayEquals(new boolean[] {true, true, true, true, true}, Emulator.flags("rowUnlocked"));
        assertTrue((Boolean) Emulator.get(Emulator.screen, "allUnlocked"));
        assertEquals(1, Emulator.getInt(Emulator.screen, "soundEnabled"));
        assertEquals(1, Emulator.getInt(Emulator.screen, "controlLayout"));
        assertEquals(1, Emulator.getInt(Emulator.screen, "rowIndex"));
        assertEquals(2, Emulator.getInt(Emulator.screen, "columnIndex"));
        assertEquals(123000, ((int[]) Emulator.get(Emulator.screen, "bestTimesA"))[1]);
        assertEquals(98000, ((int[]) Emulator.get(Emulator.screen, "bestTimesB"))[0]);
        assertEquals(7000, ((int[]) Emulator.get(Emulator.screen, "bestTimesC"))[2]);
    }
}
