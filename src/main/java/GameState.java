import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * run is not a loop: each tick schedules the next one with callSerially.
 */
public class GameState extends FullCanvas implements Runnable
{
	private static short layoutKeys[];
	public static byte[] pressedFlags, releasedFlags, heldFlags;




	private long lastFpsTime=0;    
	private long currentTime=0;
	private long frameTicks=0;     
	public static int fps;
	public static int lastPressedGroup;
	private int fpsSum;   

	private long lastTime = 0;
	private long frameTime = 0;
	private long frameCounter = 0;
	private int lastFrameCount;
	public static boolean ready = true;
	public static boolean skipGc = false;
	public static int phase;

	public static int keyLayout = 0;

	public static short[] keyMap = new short[10];

    public static int levelCounter = 0;
    public static int keyCount = 0;
    

	public static byte levelIndex = 0;



		private  Thread t;
		public static boolean updating = false;
		private static boolean updating2=false;

		private boolean started=false;

		 static private byte savedState = -1;
		static boolean rendering = false, repainting = false;
		private boolean canRun = false;
		private static long lastTick = 0;
		private static long nextTick = 0;

	public static int frameDelay;
	public static long elapsedTime;
	public static long lastInputTime;	


	/**
	 * Returns false when the code is not found before end of file or a read fails; layoutKeys may
	 * then hold part of a layout.
	 */
	public static boolean loadKeyLayout(int idx)
	{
		keyLayout = idx;
		int code = -1, ch = -1;
		try
		{
			
			int c=-1;
			InputStream is = Resources.openBytesStream("/k.map");
			
			// Each record is one code byte and 81 key bytes, so skipping 81 reaches the next
			// code.
			while( code != idx )
			{
				
				if( (ch = is.read()) == -1 )
				{
					return false;
				}
				code = ch;
				
				if (idx!=code) is.skip(9 * 9);
			}

			// codes below 20 are indices into keyMap
			for( int i = 0; i < 9 * 9; i++ )
			{
				c = is.read() ; 
				if (c<20 && c !=0) c= keyMap[c-1]; 
				layoutKeys[i]= (short)c;
			}
			is.close();
			is = null;
			System.gc();

		}
		catch( Exception e )
		{
			return false;
		}
		return true;
	}



	public GameState(){			
		// Only the first 81 keys are loaded; keys 81 to 89 stay 0, and markKey never matches key
		// 0.
		layoutKeys = new short[90];
		heldFlags = new byte[33];
		pressedFlags = new byte[33];
		releasedFlags = new byte[33];

		t = new Thread( this );
		t.start();
	}



	public void startGame(){

		
		CGame.screenReady=true;
		

      // Nokia key codes
      keyMap[0]=-3;
      keyMap[1]=-4;
      keyMap[2]=-1;
      keyMap[3]=-2;
      keyMap[4]=-5;
      keyMap[5]=-6;
      keyMap[6]=-7;
      keyMap[7]=-8;
      keyMap[8]=-10;
      keyMap[9]=0;

		// start level
	  loadKeyLayout( (byte)(levelIndex<< 1));

	  Resources.viewWidth =getWidth();
	  Resources.viewHeight =getHeight();
	   frameDelay =100;
	   clearFlags();
	   ScriptEngine.initGame( "Startscript.bin");
	   
	 elapsedTime=0;
	 lastInputTime = System.currentTimeMillis();	   
	   
	   started=true;
	}

	
    /**
     * Keys are scanned in triples, 30 groups; group i sets or clears entry i of the flag arrays.
     * Entry 30 marks that any group matched, and lastPressedGroup follows only groups 0 to 12.
     */
    public static void markKey(int key, byte value, boolean visual) {
        // Ha üres, nem csináltunk semmit
        if (key == 0) {
            return;
        }

        int i = 0;
        if (value != 0) {
            // Bekapcsolás főkód és kiegészítő
            for (int j = 0; j < layoutKeys.length; j += 3) {
                if ((layoutKeys[j] == key)
                        || (layoutKeys[j + 1] == key)
                        || (layoutKeys[j + 2] == key)) {
                    pressedFlags[i] = 1;
                    heldFlags[i] = 1;

                    pressedFlags[30] = heldFlags[30] = 1;

                    if (i < 13) {
                        lastPressedGroup = i;
                    }
                }
                i++;
            }
        } else {
            // Kikapcsolás főkód és kiegészítő
            for (int j = 0; j < layoutKeys.length; j += 3) {
                if ((layoutKeys[j] == key)
                        || (layoutKeys[j + 1] == key)
                        || (layoutKeys[j + 2] == key)) {
                    releasedFlags[i] = 1;
                    heldFlags[i] = 0;

                    releasedFlags[30] = 1;
                    heldFlags[30] = 0;
                }
                i++;
            }
        }

    }


	public void keyPressed(int keyCode)
	{
		// Bit 0 of waitForKey asks for one clear on the next press, bit 1 on the next release;
		// either clears both bits.
		if ((Resources.waitForKey&1)!=0) {
			Resources.waitForKey = 0;
			clearFlags();
		}


	   lastInputTime = System.currentTimeMillis();

	   markKey(keyCode,(byte) 1,true);


	}



    public void keyReleased(int keyCode)
    {
		if ((Resources.waitForKey&2)!=0) {
			Resources.waitForKey = 0;
			clearFlags();
		}


    	lastInputTime = System.currentTimeMillis();

    	markKey(keyCode,(byte) 0,true);


    	
    }

	public static void clearFlags()
	{
		
		// Entries 30 and 31 are included; entry 32 is never cleared here.
		for( short i = 0; i < 32; i++ )
		{
			heldFlags[i] = 0;
			pressedFlags[i] = releasedFlags[i] = 0;
		}
		
	}

	/**
	 * Marks entries 31 and 30 in releasedFlags, as pause does in pressedFlags.
	 */
	public static void resume()
	{
		clearFlags();
		releasedFlags[31] = 1;
		releasedFlags[30] = 1;

		Resources.waitForKey = 0;
			if( savedState != -1 )
			{					
				CGame.soundOn= (savedState != 0);
			}
			savedState = -1;
			rendering = repainting = false;
	}

	// Jatek inditas utan
	protected void showNotify(){
		resume();

	}


	//Jatek szuneteltetes eseten
	protected void hideNotify(){
	
		pause();
	}

	public static void pause()
	{
		
		clearFlags();
		pressedFlags[31] = 1;
		pressedFlags[30] = 1;

		Resources.waitForKey = 0;
			// -1 means nothing saved; saving only once keeps a second pause from storing the
			// already muted state.
			if( savedState == -1 )
			{

				savedState = (byte)(CGame.soundOn ? 1 : 0);

				CGame.soundOn=false;
			}
		
	}


	public void pauseGame()
    {
		
		pause();

    }



private final void renderFrame(Graphics g){
}



	//Kirajzolja a grafikut
    public void paint(Graphics g)
    {

        if (!CGame.screenReady) {
            return;
        }

if(Resources.loadingBarOn){

	
	// Example: a 240-pixel-wide screen gives a 214-pixel bar, filled to 107 at loadingProgress 50.
	int barWidth = getWidth() - 10 - 10;    
	int barY = getHeight()-20; 
	int fillWidth = barWidth - 6;    
	int w = fillWidth * Resources.loadingProgress / 100;

		
	g.setClip(0, 0, getWidth(), getHeight());
	g.setColor(0,0,0);	
	g.drawRect(10 - 1, barY - 1, barWidth + 2, 17);
		
	g.setColor(0,0,0);
	g.fillRect(10 + 3, barY + 3, fillWidth, 9);
		
	g.setColor(0xFF, 128, 0);
	g.fillRect(10 + 3, barY + 3, w, 9);
    	
	return;	
	}


	// run waits for this before startGame, so the game starts only after a paint past the loading
	// bar.
	canRun=true;

	if (!started) 
	{
	return;
	}

        // Skips a paint that starts while another is still running.
        if (rendering) return; 

        // rendering process started
        rendering = true;


		try
		{
	
		if (Resources.followTarget) {
			Resources.paintView(g);
		}
		renderFrame(g);

	    frameTime = System.currentTimeMillis();
	    frameCounter++;
	    // Counts painted frames per second; tick counts ticks separately into fps.
	    if( frameTime-lastTime > 999 )
	    {
		lastFrameCount = (int)frameCounter;
		frameCounter = 0;
		lastTime =System.currentTimeMillis();
	    }

	    rendering = false;
	    repainting = false;

		}
		catch( Exception e ) {
			e.printStackTrace();
			rendering = false;
			repainting = false;
		}
  }

    


	
    public void tick(){
		if (updating) {
    		Resources.updateView();
    	}
		// A quit or a script error stops the scripts; clearing screenReady lets run end the MIDlet.
		if (!CGame.running) CGame.screenReady = false;
    	
    	
	    currentTime = System.currentTimeMillis();
	    frameTicks++;

	    if( currentTime - lastFpsTime > 999 )
	    {
			fps = (int)frameTicks; 
			frameTicks = 0;
			lastFpsTime = System.currentTimeMillis();
	    }
		
	}

	
	 public void run()
	{


		if (!started)
		{
			try{
				while(!canRun) Thread.sleep(10);
			} catch(InterruptedException e){}

			startGame();
		}
				
		
		if(!initialized)
			{nextTick = System.currentTimeMillis();
			initialized = true;}

		 long currentTimeMillis = System.currentTimeMillis();
		  
		  
		// While waitForKey is set, each tick only reschedules itself, skipping update and repaint.
		if (Resources.waitForKey != 0) {
			CGame.display.callSerially(this);
			return;
		}
			
		  
		  tick();
	    
		  // running sum of the last 16 fps values
		  fpsIndex++;
		  // Wraps 15 to 0, so the sum covers the last 16 values.
		  fpsIndex &= 0x0F;
		  fpsSum -= fpsHistory[fpsIndex];
		  fpsSum += fps;
		  fpsHistory[fpsIndex] = fps;
			  
		if (!repainting) {
		    repainting = true;
		    this.repaint();
		    this.serviceRepaints();
		}
		
		lastTick = System.currentTimeMillis();
		
		// Example: frameDelay 100 and a 30 ms tick give a 70 ms sleep; a tick of 100 ms or more
		// sleeps not at all.
		long wait = frameDelay-(lastTick - currentTimeMillis);
		if (wait>0)  {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
			nextTick = currentTimeMillis + frameDelay;
					
		} else {
			nextTick += frameDelay;
		}
			
		// Clearing screenReady ends the schedule: sound state is saved and the MIDlet exits.
		if (CGame.screenReady)
		{
			CGame.display.callSerially(this);
		} else {
			CGame.gameScreen.pauseGame();
			CGame.exit();
		}
		
	
	}


	public static int speed=1; 
	static private boolean initialized = false;
	private long lastFrameTime;
	private int[] fpsHistory = new int[16];
	private int fpsIndex = 0;

	
}
