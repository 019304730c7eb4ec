/*
 * Goes from the main menu to the exit confirmation twice. The second row answers no and returns to
 * the menu with the MIDlet still alive. Fire on the first row answers yes and destroys it.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(23, 3000);
        // Down moves to the box's second row, the no answer.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1, 3000);
        assertFalse("still running", Emulator.destroyed(0));

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(23, 3000);
        Emulator.press(Emulator.FIRE);
        assertTrue("the MIDlet is destroyed", Emulator.destroyed(5000));
    }
}
