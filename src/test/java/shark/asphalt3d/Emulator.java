package shark.asphalt3d;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a window, presses keys through the
 * emulator's display, and reads the game's fields by reflection (the game's classes live in
 * MicroEmulator's MIDlet class loader, not in the test's).
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Object midlet;
    static Object screen;

    /** Starts the game; keepStore false first wipes the record stores of earlier runs. */
    static void start(boolean keepStore) throws Exception {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (!keepStore) {
            delete(home);
        }
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", System.getProperty("midlet.jar")});
        long end = System.currentTimeMillis() + 10000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == previous || midlet == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        screen = get(midlet.getClass(), "screen");
    }

    /** Starts the game and waits for the main menu, choosing sound off at the prompt. */
    static void toMainMenu() throws Exception {
        start(false);
        waitForScreen(69, 20000);
        press(SOFT_RIGHT);
        waitForScreen(56, 5000);
        press(FIRE);
        waitForScreen(1, 5000);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static Class<?> gameClass(String name) throws Exception {
        return Class.forName("shark.asphalt3d." + name, true, screen.getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof Class) {
            return field((Class<?>) target, name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof Class) {
            field((Class<?>) target, name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /** A game method that takes one int. */
    static Object call(Object target, String name, int argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        return method.invoke(target, argument);
    }

    /** One of GameScreen's unlock arrays. */
    static boolean[] flags(String name) throws Exception {
        return (boolean[]) get(screen, name);
    }

    /** Waits until MicroEmulator has destroyed the MIDlet, as its notifyDestroyed asks. */
    static boolean destroyed(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (MIDletBridge.getMIDletContext((MIDlet) midlet) != null) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    static int cursor() throws Exception {
        return getInt(screen, "cursor");
    }

    /** Moves the main menu's cursor down to the item and opens its screen. */
    static void openMainMenuItem(int item, int state) throws Exception {
        while (cursor() != item) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(state, 3000);
    }

    /** Presses the keys of number characters, as '2' for the key code 50. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static int screenState() throws Exception {
        return getInt(screen, "screenState");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A short press, held over two frames of the game loop. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(130);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
    }

    static void waitForScreen(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screenState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + state + " but was " + screenState());
            }
            Thread.sleep(20);
        }
        // lets the screen's first frame pass and its input lock run out
        Thread.sleep(300);
    }
}
