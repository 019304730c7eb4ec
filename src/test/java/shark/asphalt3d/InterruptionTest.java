/*
 * Checks how the MIDlet lifecycle calls reach the game loop once a race is under way. pauseApp
 * sets runState to 1, pauses the race and stops frameNumber. startApp sets runState back to 2 and
 * frames advance again, while the race waits in its pause menu until fire starts its clock.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest {
    /**
     * Reads the loop's frame counter by reflection; a rise between two reads is how the test tells
     * that the loop runs.
     */
    private static int frame() throws Exception {
        return Emulator.getInt(Emulator.screen, "frameNumber");
    }

    @Test
    public void pausingTheMidletIdlesTheLoopAndPausesTheRaceUntilStartedAgain() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(2, 0, 0);
        Driver.driveUntil(() -> Driver.raceInt("countdown") == 0, 20000);
        Thread.sleep(500);

        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, Emulator.getInt(Emulator.screen, "runState"));
        assertTrue("the race is paused", (Boolean) Emulator.get(Driver.race(), "paused"));
        int frame = frame();
        Thread.sleep(400);
        assertEquals("the loop idles", frame, frame());

        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(400);
        assertEquals(2, Emulator.getInt(Emulator.screen, "runState"));
        assertTrue("the loop runs again", frame() > frame);
        assertTrue("the race waits in its pause menu", (Boolean) Emulator.get(Driver.race(), "paused"));
        int time = Driver.raceTime();
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(Driver.race(), "paused"));
        Thread.sleep(300);
        assertTrue(Driver.raceTime() > time);
    }
}
