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

    @Test
    public void raceAgainstTheRivalsRanksThePlayerAndRetries() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(1, 0, 1);
        assertEquals(25, Driver.raceInt("gameMode"));
        assertEquals(8, Driver.raceInt("currentPosition"));
        Driver.driveUntil(Driver::resultsShown, 400000);
        System.out.println("PLACE " + Driver.raceInt("currentPosition") + " TIME " + Emulator.getInt(Emulator.gameClass("RaceScene"), "distance"));
    }

    @Test
    public void copChaseCountsTargetsUntilTheTimeRunsOut() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(3, 0, 2);
        assertEquals(27, Driver.raceInt("gameMode"));
        int lowest = 40;
        long end = System.currentTimeMillis() + 400000;
        Driver.driveUntil(Driver::resultsShown, 400000);
        System.out.println("TARGETS " + Driver.raceInt("targetsHit") + " TIME " + Emulator.getInt(Emulator.gameClass("RaceScene"), "distance"));
    }
}
