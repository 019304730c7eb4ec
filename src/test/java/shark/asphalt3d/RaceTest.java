package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void timeAttackRunsItsLapsAndSplitsToTheResults() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(2, 0, 0);
        assertEquals(26, Driver.raceInt("gameMode"));
        Driver.driveUntil(Driver::resultsShown, 400000);
        System.out.println("TIME " + Emulator.getInt(Emulator.gameClass("RaceScene"), "distance"));
        int[] splits = (int[]) Emulator.get(Driver.race(), "checkpointTimes");
        for (int split : splits) {
            assertTrue(split > 0);
        }
    }
}
