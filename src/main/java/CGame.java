/*
 * Creates the one GameState canvas at construction and shows it in startApp; static fields share
 * the display, instance, and sound and running switches with the rest of the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet
{
	public static Display display;
	public static CGame instance;
	public static boolean debugMode = false;
	public static boolean debugInfo = false;
	public static GameState gameScreen;
	public static boolean running = true;

	public static boolean soundOn=true;

	public static boolean screenReady=true;

	static private byte savedSoundState = -1;


	public CGame()
	{
		display = Display.getDisplay( this );
		init();
	}

	public void init()
	{
		instance = this;


		gameScreen = new GameState();
		
			
	}

	protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
	{
	}
	public static void exit()
	{
		instance.notifyDestroyed();
	}


	public void pauseApp()
	{
		// Pausing only drops the key flags, so no key reads as held when play returns.
		GameState.clearFlags();
	}

	public void startApp() throws MIDletStateChangeException
	{
		display.setCurrent( gameScreen );
	}
	

}
