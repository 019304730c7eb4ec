package shark.asphalt3d;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(23, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1, 3000);
        assertNotNull(MIDletBridge.getMIDletContext((MIDlet) Emulator.midlet));

        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(23, 3000);
        Emulator.press(Emulator.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext((MIDlet) Emulator.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext((MIDlet) Emulator.midlet));
    }
}
