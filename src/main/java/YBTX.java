import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on the first start it builds the Game and runs it on its own thread.
 */
public final class YBTX extends MIDlet
{
	public static YBTX instance = null;

	protected final void startApp()
	{
		// startApp runs again after every pause; the game is started only once.
		if(instance != null)
			return;
		instance = this;
		new Thread(new Game(Display.getDisplay(this))).start();
	}

	protected final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
