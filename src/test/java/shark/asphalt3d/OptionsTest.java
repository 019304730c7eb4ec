/*
 * Exercises the options screen and checks the game's settings by reflection. The sound item
 * toggles soundEnabled, and the controls screen cycles controlLayout and keeps it. Reset asks
 * first: on no, progress is kept; on yes, only the second car and the first track stay unlocked. A
 * second test checks that the version screen fills in the MIDlet version for its placeholder, and
 * that the credits scroll and return to the options by themselves.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundControlsAndResetChangeTheSettingsTheyShow() throws Exception {
        Emulator.toMainMenu();
        // Unlocks everything first, so that the two reset answers below leave different flags.
        Emulator.type("2319");
        Emulator.openMainMenuItem(2, 22);
        assertEquals(0, Emulator.getInt(Emulator.screen, "soundEnabled"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(22, 3000);
        assertEquals("the sound item switches", 1, Emulator.getInt(Emulator.screen, "soundEnabled"));

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(29, 3000);
        assertEquals("opens on the current layout", 0, Emulator.cursor());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.cursor());
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(22, 3000);
        assertEquals("the layout is kept", 1, Emulator.getInt(Emulator.screen, "controlLayout"));

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(30, 3000);
        // Down picks the reset box's second row, the no answer, which leaves carUnlocked as the
        // unlock sequence set it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(22, 3000);
        assertTrue("no keeps what the unlock sequence opened",
                ((boolean[]) Emulator.get(Emulator.screen, "carUnlocked"))[4]);
        assertEquals("the box leaves the cursor on the first item", 0, Emulator.cursor());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(30, 3000);
        // Fire on the box's first row answers yes and resets the flags to the second car and the
        // first track only.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(22, 3000);
        assertArrayEquals(new boolean[] {false, true, false, false, false},
                (boolean[]) Emulator.get(Emulator.screen, "carUnlocked"));
        assertArrayEquals(new boolean[] {true, false, false},
                (boolean[]) Emulator.get(Emulator.screen, "trackUnlocked"));
    }

    @Test
    public void versionShowsTheMidletVersionAndCreditsScrollBackByThemselves() throws Exception {
        Emulator.toMainMenu();
        Emulator.openMainMenuItem(2, 22);
        // Three downs from the first item reach the version item at index 3; the credits item
        // after it is index 4.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(54, 3000);
        String version = (String) Emulator.get(Emulator.screen, "versionText");
        assertTrue(version, version.contains("1.0.0") && !version.contains("%v"));
        int scroll = Emulator.getInt(Emulator.screen, "scrollPos");
        Thread.sleep(300);
        assertTrue("scrolls", Emulator.getInt(Emulator.screen, "scrollPos") > scroll);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(22, 3000);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(55, 3000);
        // The credits leave with no key press, so the wait for the options screen has a long
        // timeout.
        Emulator.waitForScreen(22, 60000);
        assertEquals("back on the credits item", 4, Emulator.cursor());
    }
}
