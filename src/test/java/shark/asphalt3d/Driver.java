package shark.asphalt3d;

/**
 * Drives the player's car in the running race with the arrow keys, as a player would: it holds
 * left or right while the road a few segments ahead lies off the car's heading.
 */
final class Driver {
    interface Goal {
        boolean reached() throws Exception;
    }

    static Object race() throws Exception {
        return Emulator.get(Emulator.screen, "raceScene");
    }

    static Object car() throws Exception {
        return Emulator.get(race(), "playerCar");
    }

    /** From the main menu, with everything unlocked, into a race of the arcade item given. */
    static void startArcadeRace(int item, int car, int track) throws Exception {
        Emulator.type("2319");
        while (Emulator.cursor() != 0) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(20, 3000);
        for (int i = 0; i < item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(2, 3000);
        for (int i = 0; i < car; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(4, 3000);
        for (int i = 0; i < track; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(67, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(7, 3000);
    }

    static int raceInt(String name) throws Exception {
        return Emulator.getInt(Driver.race(), name);
    }

    static boolean resultsShown() throws Exception {
        return Emulator.getInt(Emulator.gameClass("RaceScene"), "finishFrames") >= 30;
    }

    /** Steers until the goal is reached, failing after the given time. */
    static void driveUntil(Goal goal, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        try {
            while (!goal.reached()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the race did not get there in time");
                }
                int key = steer();
                if (key != held) {
                    if (held != 0) {
                        Emulator.display().keyReleased(held);
                    }
                    if (key != 0) {
                        Emulator.display().keyPressed(key);
                    }
                    held = key;
                }
                Thread.sleep(20);
            }
        } finally {
            if (held != 0) {
                Emulator.display().keyReleased(held);
            }
        }
    }

    /** The arrow key to hold now, or 0. */
    private static int steer() throws Exception {
        Object car = car();
        Object road = Emulator.get(car, "track");
        int[] vertices = (int[]) Emulator.get(road, "vertices");
        int count = Emulator.getInt(road, "segmentCount");
        Object position = Emulator.get(car, "position");
        int x = Emulator.getInt(position, "x");
        int z = Emulator.getInt(position, "z");
        int segment = Emulator.getInt(car, "segment");
        int base = 0;
        for (int k = 1; k <= 6; k++) {
            base = (segment + k) % count * 72 + 12;
            double dx = vertices[base + 3] - x;
            double dz = vertices[base + 5] - z;
            if (dx * dx + dz * dz > 2000.0 * 2000.0) {
                break;
            }
        }
        // a heading h points along (-cos h, sin h) in 2048 units per turn
        double target = Math.atan2(vertices[base + 5] - z, x - vertices[base + 3]) * 1024 / Math.PI;
        int angle = Emulator.getInt(Emulator.get(Emulator.gameClass("Car"), "carAngle"), "y");
        int off = (int) Math.round(target - angle);
        off = ((off % 2048) + 3072) % 2048 - 1024;
        if (off > 24) {
            return Emulator.LEFT;
        }
        if (off < -24) {
            return Emulator.RIGHT;
        }
        return 0;
    }
}
