package shark.asphalt3d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Asphalt3D extends MIDlet
{
  public Asphalt3D()
  {
    // instance and screen are static; the screen is built once here and made current by its
    // constructor, and each startApp calls resume.
    instance = this;
    screen   = new GameScreen();
  }

  protected final void pauseApp()
  {
    Display.getDisplay(this).setCurrent(null);

    screen.hideNotify();
  }

  protected final void startApp()
  {
    if (screen != null)
    {
      // The screen stays current; setting it again would send hideNotify after showNotify.
      screen.resume();
    }
  }

  protected final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  private static GameScreen screen;

  public static Asphalt3D instance;
}
