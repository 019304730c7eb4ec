/*
 * Walks the main menu and the arcade list to check cursor moves. Up from the first item wraps to
 * the last, and leaving a submenu with the left soft key puts the cursor back on the item that
 * opened it.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownWrapSkipLockedItemsAndBackLandsOnTheItemThatLedThere() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.UP);
        assertEquals("wraps to exit", 3, Emulator.cursor());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // From 3, the first down wraps to 0, and two more reach 2.
        assertEquals(2, Emulator.cursor());
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(22, 3000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1, 3000);
        assertEquals("back lands on options", 2, Emulator.cursor());

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(21, 3000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(1, 3000);
        assertEquals("back lands on career", 1, Emulator.cursor());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(20, 3000);
        // the cop chase, last of the arcade list, is locked at first
        Emulator.press(Emulator.UP);
        // Up from 0 passes over the locked item and lands on 2, and down from 2 then wraps to 0.
        assertEquals("skips the locked last item", 2, Emulator.cursor());
        Emulator.press(Emulator.DOWN);
        assertEquals("wraps past it", 0, Emulator.cursor());
    }
}
