package shark.asphalt3d;

import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Drives the player's car in the running race: it steers left or right while the road a few
 * segments ahead lies off the car's heading.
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
        Emulator.openMainMenuItem(0, 20);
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
        enterRace();
    }

    /**
     * Waits for the race to load, then leaves "press a key" for the race. The traffic's random
     * numbers get a fixed seed, so that each run meets the same cars.
     */
    static void enterRace() throws Exception {
        Emulator.waitForScreen(67, 20000);
        Object traffic = Emulator.get(race(), "trafficSet");
        if (traffic != null) {
            Emulator.set(traffic, "rng", new Random(1));
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(7, 3000);
    }

    /** The race's running time in milliseconds. */
    static int raceTime() throws Exception {
        return Emulator.getInt(Emulator.gameClass("RaceScene"), "raceTime");
    }

    static int raceInt(String name) throws Exception {
        return Emulator.getInt(Driver.race(), name);
    }

    static boolean resultsShown() throws Exception {
        return Emulator.getInt(Emulator.gameClass("RaceScene"), "finishFrames") >= 30;
    }

    /**
     * Steers until the goal is reached, failing after the given time: the steering goes straight
     * into RaceScene's steering input, as its arrow keys set it, so that it changes within a
     * frame. In a cop chase it also brakes with the down key to stay close behind the target car.
     * The game is held after each frame while the driver decides, so every run drives alike.
     */
    static void driveUntil(Goal goal, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Class<?> raceClass = Emulator.gameClass("RaceScene");
        boolean braking = false;
        Frames frames = new Frames();
        try {
            frames.next();
            while (!goal.reached()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the race did not get there in time");
                }
                if (Emulator.getInt(raceClass, "finishFrames") == 0 && !(Boolean) Emulator.get(race(), "paused")) {
                    Emulator.set(raceClass, "steerAxis", steer());
                }
                if (chase() != braking) {
                    braking = !braking;
                    if (braking) {
                        Emulator.display().keyPressed(Emulator.DOWN);
                    } else {
                        Emulator.display().keyReleased(Emulator.DOWN);
                    }
                }
                frames.next();
            }
        } finally {
            frames.release();
            if (braking) {
                Emulator.display().keyReleased(Emulator.DOWN);
            }
            if (race() != null) {
                Emulator.set(raceClass, "steerAxis", 0);
            }
        }
    }

    /**
     * Runs the game one frame at a time. The game loop waits in flushGraphics until MicroEmulator's
     * event thread has painted its frame, so a runnable queued on that thread holds the game after
     * its next frame, with the frame's update done, until the runnable is let go.
     */
    private static final class Frames {
        private final Display display;
        private final Object dispatcher;
        private Semaphore held;

        Frames() throws Exception {
            display = (Display) Emulator.get(Emulator.screen, "currentDisplay");
            dispatcher = Emulator.get(display, "eventDispatcher");
        }

        /** Lets the game run until it has drawn its next frame, and holds it there. */
        void next() throws Exception {
            Semaphore entered = new Semaphore(0);
            Semaphore hold = new Semaphore(0);
            display.callSerially(() -> {
                entered.release();
                hold.acquireUninterruptibly();
            });
            release();
            held = hold;
            // the last frame's paint comes first, then the hold; the next frame's paint waits
            // behind it, and the game waits for that paint
            long end = System.currentTimeMillis() + 10000;
            boolean drawn = entered.tryAcquire(10, TimeUnit.SECONDS);
            while (drawn && Emulator.get(dispatcher, "scheduledPaintEvent") == null) {
                drawn = System.currentTimeMillis() < end;
                Thread.sleep(1);
            }
            if (!drawn) {
                throw new AssertionError("the game drew no frame");
            }
        }

        void release() {
            if (held != null) {
                held.release();
            }
        }
    }

    /** The cop chase's target car while it is near and not yet caught, or null. */
    private static Object target() throws Exception {
        if (raceInt("gameMode") != 27) {
            return null;
        }
        Object cop = ((Object[]) Emulator.get(Emulator.get(race(), "trafficSet"), "ambientCars"))[0];
        Object at = Emulator.get(cop, "position");
        Object from = Emulator.get(car(), "position");
        double dx = Emulator.getInt(at, "x") - Emulator.getInt(from, "x");
        double dz = Emulator.getInt(at, "z") - Emulator.getInt(from, "z");
        boolean caught = (Boolean) Emulator.get(cop, "locked");
        return !caught && dx * dx + dz * dz < 3000.0 * 3000.0 ? cop : null;
    }

    /** Whether to brake now: only to keep about 900 units behind the target car. */
    private static boolean chase() throws Exception {
        Object cop = target();
        if (cop == null) {
            return false;
        }
        Object car = car();
        Object at = Emulator.get(cop, "position");
        Object from = Emulator.get(car, "position");
        Object forward = Emulator.get(car, "forward");
        double dx = Emulator.getInt(at, "x") - Emulator.getInt(from, "x");
        double dz = Emulator.getInt(at, "z") - Emulator.getInt(from, "z");
        boolean ahead = dx * Emulator.getInt(forward, "x") + dz * Emulator.getInt(forward, "z") > 0;
        int copSpeed = Emulator.getInt(cop, "speed");
        // the speed above the target's from which braking still stops the car 900 units behind it
        double gap = Math.sqrt(dx * dx + dz * dz) - 900;
        double wanted = ahead ? copSpeed + Math.signum(gap) * Math.sqrt(Math.abs(gap) * 18) : copSpeed - 80;
        int speed = Emulator.getInt(car, "speed");
        return speed > wanted + 10 && speed > 40;
    }

    /** The steering to hold now: 1 left, -1 right, or 0; the lane follows the last bend. */
    private static int steer() throws Exception {
        Object car = car();
        Object road = Emulator.get(car, "track");
        int[] vertices = (int[]) Emulator.get(road, "vertices");
        int[] headings = (int[]) Emulator.get(road, "headings");
        int count = Emulator.getInt(road, "segmentCount");
        Object position = Emulator.get(car, "position");
        int x = Emulator.getInt(position, "x");
        int z = Emulator.getInt(position, "z");
        int segment = Emulator.getInt(car, "segment");
        int speed = Emulator.getInt(car, "speed");
        // aims at the road a little ahead, on the inside of the coming bend
        int base = 0;
        double look = Math.max(1800, 5.0 * speed);
        for (int k = 0; k < 6; k++) {
            base = (segment + k) % count * 72 + 12;
            double dx = vertices[base + 3] - x;
            double dz = vertices[base + 5] - z;
            if (dx * dx + dz * dz > look * look) {
                break;
            }
        }
        int bend = 0;
        for (int k = 0; k < 4; k++) {
            bend += (Integer) Emulator.call(road, "headingDelta", (segment + k) % count);
        }
        lane = bend > 60 ? -0.5 : (bend < -60 ? 0.5 : lane);
        double aimX = vertices[base + 3] + lane * (vertices[base] - vertices[base + 3]);
        double aimZ = vertices[base + 5] + lane * (vertices[base + 2] - vertices[base + 5]);
        Object cop = target();
        if (cop != null) {
            aimX = Emulator.getInt(Emulator.get(cop, "position"), "x");
            aimZ = Emulator.getInt(Emulator.get(cop, "position"), "z");
        }
        // a heading h points along (-cos h, sin h) in 2048 units per turn
        double target = Math.atan2(aimZ - z, x - aimX) * 1024 / Math.PI;
        Class<?> carClass = Emulator.gameClass("Car");
        int angle = Emulator.getInt(Emulator.get(carClass, "carAngle"), "y");
        int off = (int) Math.round(target - angle);
        off = ((off % 2048) + 3072) % 2048 - 1024;
        // how much further the car turns if the key is let go now, while the steering runs back
        int force = Emulator.getInt(carClass, "lateralForce");
        int damp = Emulator.getInt(car, "lateralDamp");
        if (Math.abs(Emulator.getInt(carClass, "steerValue")) > 32) {
            damp = damp * 10 / 16;
        }
        int drag = Emulator.getInt(car, "dragForce");
        double coast = 0;
        for (int left = Math.abs(force); left > 0 && damp > 0; ) {
            left = Math.max(0, left - damp);
            coast += drag * (Integer) Emulator.call(car, "easeCurve", left) * 110.0 / 409600;
        }
        double error = off - (force < 0 ? -coast : coast);
        int key = error > 6 ? 1 : (error < -6 ? -1 : 0);
        // back towards the middle when far out on either side of this segment's centre line
        int row = segment * 72 + 12;
        double fx = vertices[row + 3] - vertices[row + 6];
        double fz = vertices[row + 5] - vertices[row + 8];
        double across = ((x - vertices[row + 6]) * fz - (z - vertices[row + 8]) * fx) / Math.hypot(fx, fz);
        int facing = ((angle - headings[segment]) % 2048 + 3072) % 2048 - 1024;
        if (across > 360 && facing > -20) {
            key = -1;
        }
        if (across < -360 && facing < 20) {
            key = 1;
        }
        return key;
    }

    private static double lane = 0.5;
}
