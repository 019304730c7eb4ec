package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    private static boolean[] flags(String name) throws Exception {
        return (boolean[]) Emulator.get(Emulator.screen, name);
    }

    private static void openCareer() throws Exception {
        while (Emulator.cursor() != 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(21, 3000);
    }

    @Test
    public void winningTheFirstRowUnlocksItsRewardCarAndTheNextRow() throws Exception {
        Emulator.toMainMenu();
        openCareer();
        assertEquals("only the first row is open", 0,
                ((short[][]) Emulator.get(Emulator.screen, "menuItems"))[34][1]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(67, 20000);
        assertEquals(0, Emulator.getInt(Emulator.screen, "rowIndex"));
        assertEquals("the starter car", 1, Emulator.getInt(Emulator.screen, "levelIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(7, 3000);
        assertEquals(25, Driver.raceInt("gameMode"));
        Driver.driveUntil(Driver::resultsShown, 400000);
        System.out.println("PLACE " + Driver.raceInt("currentPosition"));
        assertTrue("won in the top three", (Boolean) Emulator.get(Driver.race(), "won"));
        assertFalse("the next row was not open", (Boolean) Emulator.get(Emulator.screen, "wasCarOwned"));

        // a win that completes the row offers retry and continue
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(68, 5000);
        assertTrue("the first reward car", flags("trackUnlocked")[3]);
        assertTrue("the second track", flags("modeUnlocked")[1]);
        assertTrue("the second row", flags("carUnlocked")[1]);
        int choice = Emulator.getInt(Emulator.screen, "subOption");
        Emulator.press(Emulator.RIGHT);
        assertTrue(choice != Emulator.getInt(Emulator.screen, "subOption"));
        Emulator.press(Emulator.RIGHT);
        assertEquals("two rewards to show", choice, Emulator.getInt(Emulator.screen, "subOption"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1, 3000);

        // the second row is in progress, so choosing the first asks before switching
        openCareer();
        assertEquals(1, Emulator.getInt(Emulator.screen, "rowIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(66, 3000);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitForScreen(21, 3000);
        assertEquals(1, Emulator.getInt(Emulator.screen, "rowIndex"));
    }
}
