/*
 * Runs one race in each of the three arcade modes to its results, with Driver steering, and checks
 * each mode's win rule by reflection. A time attack alone on the road wins under the stage's first
 * target time. A race against seven rivals wins in the top three, and a cop chase needs seven
 * target hits to win. The result menu then retries or returns to the arcade list.
 */
package shark.asphalt3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /** Picks the result menu's second row with the arrow and the right soft key. */
    private static void pickSecondResultRow() throws Exception {
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Driver.raceInt("menuSelection"));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /** Presses the left soft key twice: in a race it leaves neither the race nor its results. */
    private static void leftSoftKeyStaysInTheRace() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("still the race", 7, Emulator.screenState());
    }

    @Test
    public void timeAttackTimesItsSplitsAndWinsUnderTheStageTarget() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(2, 0, 0);
        assertEquals(26, Driver.raceInt("gameMode"));
        assertNull("alone on the road", Emulator.get(Driver.race(), "trafficSet"));
        leftSoftKeyStaysInTheRace();
        assertTrue("in the countdown", Driver.raceInt("countdown") > 0);
        Driver.driveUntil(Driver::resultsShown, 400000);
        leftSoftKeyStaysInTheRace();
        for (int split : (int[]) Emulator.get(Driver.race(), "checkpointTimes")) {
            assertTrue("every split timed", split > 0);
        }
        int target = ((int[][]) Emulator.get(Driver.race(), "stageTargetTimes"))[0][0];
        // won must match a strict comparison, so a time equal to the target is a loss.
        assertEquals(Driver.raceTime() < target, Emulator.get(Driver.race(), "won"));
        assertEquals("retry or back to the list", 2, Driver.raceInt("menuCount"));
        pickSecondResultRow();
        Emulator.waitForScreen(20, 5000);
    }

    @Test
    public void aRaceAgainstTheRivalsRanksThePlayerAmongEightAndRetries() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(1, 0, 1);
        assertEquals(25, Driver.raceInt("gameMode"));
        // currentPosition counts from 1, so 8 is last; the minimum kept while driving shows at
        // least one overtake.
        assertEquals("starts last of eight", 8, Driver.raceInt("currentPosition"));
        int[] best = {8};
        Driver.driveUntil(() -> {
            best[0] = Math.min(best[0], Driver.raceInt("currentPosition"));
            return Driver.resultsShown();
        }, 400000);
        assertTrue("overtakes", best[0] < 8);
        int place = Driver.raceInt("currentPosition");
        assertEquals(place <= 3, Emulator.get(Driver.race(), "won"));
        // In this mode trafficSet holds the rivals, and each of the first three ambientCars must
        // have a finishTime above 0 at the results.
        Object[] rivals = (Object[]) Emulator.get(Emulator.get(Driver.race(), "trafficSet"), "ambientCars");
        for (int row = 0; row < 3; row++) {
            assertTrue("a projected time for each rival row", Emulator.getInt(rivals[row], "finishTime") > 0);
        }
        // The right soft key on the first row retries, which starts a fresh race with raceTime at
        // 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForScreen(67, 20000);
        assertEquals("a new race", 0, Driver.raceTime());
    }

    @Test
    public void copChaseLocksOnToTargetsAgainstItsTimeLimit() throws Exception {
        Emulator.toMainMenu();
        Driver.startArcadeRace(3, 0, 2);
        assertEquals(27, Driver.raceInt("gameMode"));
        // Starts at 40; a minimum of 0 shows the lock-on counter ran all the way down before the
        // first hit.
        int[] lowest = {40};
        Driver.driveUntil(() -> {
            lowest[0] = Math.min(lowest[0], Driver.raceInt("bonusCounter"));
            return Driver.raceInt("targetsHit") > 0 || Driver.raceTime() >= 60000;
        }, 100000);
        assertEquals("the lock-on counter ran down from 40", 0, lowest[0]);
        assertEquals(1, Driver.raceInt("targetsHit"));
        // A time under 2000 just after the first hit shows that the hit reset the race clock.
        assertTrue("a hit restarts the time limit", Driver.raceTime() < 2000);
        Driver.driveUntil(Driver::resultsShown, 600000);
        int hits = Driver.raceInt("targetsHit");
        assertEquals(hits >= 7, Emulator.get(Driver.race(), "won"));
        pickSecondResultRow();
        Emulator.waitForScreen(20, 5000);
    }
}
