package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void theMidletRunsItsLoopFromTheLogoToTheMainMenu() throws Exception {
        Emulator.start(false);
        int firstFrame = Emulator.getInt(Emulator.screen, "frameNumber");
        Thread.sleep(500);
        assertEquals(2, Emulator.getInt(Emulator.screen, "runState"));
        assertTrue(Emulator.getInt(Emulator.screen, "frameNumber") > firstFrame);
    }
}
