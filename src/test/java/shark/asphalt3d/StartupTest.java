/*
 * Starts the MIDlet cold and follows it from screen 0 through loading to screen 69. There loading
 * stands at 100 percent, with the title font and a string table of 139 first-row entries in place.
 * The left soft key turns sound on, and the 7 key on screen 56 reaches the main menu with the
 * cursor on its first item.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void theLoopRunsFromTheLogoThroughLoadingAndTheSoundPromptToTheMainMenu() throws Exception {
        Emulator.start(false);
        Emulator.waitForScreen(0, 3000);
        int firstFrame = Emulator.getInt(Emulator.screen, "frameNumber");
        Thread.sleep(300);
        assertEquals(2, Emulator.getInt(Emulator.screen, "runState"));
        assertTrue(Emulator.getInt(Emulator.screen, "frameNumber") > firstFrame);

        Emulator.waitForScreen(69, 20000);
        assertEquals(100, Emulator.getInt(Emulator.screen, "loadPercent"));
        assertNotNull(Emulator.get(Emulator.screen, "titleFont"));
        Object strings = Emulator.get(Emulator.gameClass("StringTable"), "strings");
        assertEquals(139, ((String[][]) strings)[0].length);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(56, 3000);
        assertEquals("sound chosen on", 1, Emulator.getInt(Emulator.screen, "soundEnabled"));
        Emulator.press('7');
        Emulator.waitForScreen(1, 3000);
        assertEquals(0, Emulator.cursor());
    }
}
