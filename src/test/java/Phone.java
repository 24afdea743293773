import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's J2SE device without a window, the MIDlet on it, and the scripts and data that the
 * tests hand to the engine. Test data goes into the engine's own resource cache under the names
 * its loaders ask for.
 */
class Phone
{
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
	/**
	 * notifyDestroyed sets this on the canvas's own thread while await reads it on the test
	 * thread.
	 */
	static volatile boolean destroyed;
	/** The phone's screen: what the emulator paints when the canvas asks for a repaint. */
	static J2SEMutableImage screen = new J2SEMutableImage( 176, 220 );

	static CGame boot() throws Exception
	{
		EmulatorContext context = new EmulatorContext()
		{
			J2SEDeviceDisplay display = new J2SEDeviceDisplay( this );
			J2SEFontManager fonts = new J2SEFontManager();
			DisplayComponent component = new DisplayComponent()
			{
				public void addDisplayRepaintListener( DisplayRepaintListener l ) { }
				public void removeDisplayRepaintListener( DisplayRepaintListener l ) { }
				public MutableImage getDisplayImage() { return screen; }
				// This paints the display into screen at once, on the calling thread.
				public void repaintRequest( int x, int y, int width, int height )
				{
					java.awt.Graphics g = ((BufferedImage) screen.getImage()).getGraphics();
					display.paintDisplayable( g, x, y, width, height );
					g.dispose();
				}
			};
			public DisplayComponent getDisplayComponent() { return component; }
			// With no input method, the tests call the canvas's key handlers directly.
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream( String name ) { return Phone.class.getResourceAsStream( name ); }
			public boolean platformRequest( String url ) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init( context, "org/microemu/device/default/device.xml" );
		DeviceFactory.setDevice( device );
		// A new in-memory manager comes with each boot, so record stores do not outlast one boot.
		final RecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator( new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager() { return stores; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty( String key ) { return null; }
			public InputStream getResourceAsStream( String name ) { return Phone.class.getResourceAsStream( name ); }
			public void notifyDestroyed( MIDletContext context ) { destroyed = true; }
			public void destroyMIDletContext( MIDletContext context ) { }
			// 1 grants every permission asked for.
			public int checkPermission( String permission ) { return 1; }
			public boolean platformRequest( String url ) { return false; }
		} );
		CGame game = new CGame();
		MIDletBridge.setCurrentMIDlet( game );
		return game;
	}

	/** Boots and runs GameState.startGame on this thread; the canvas's own loop stays waiting. */
	static void startGame() throws Exception
	{
		boot();
		CGame.gameScreen.startGame();
	}

	/** Waits up to five seconds for what the canvas's own loop does. */
	static boolean await( BooleanSupplier done ) throws InterruptedException
	{
		// This makes 100 tries 50 ms apart. The check after the loop lets a finish during the last
		// sleep count.
		for( int i = 0; i < 100 && !done.getAsBoolean(); i++ )
			Thread.sleep( 50 );
		return done.getAsBoolean();
	}

	/** Bytecode: ints are bytes, int[]s are spliced in, Strings end in a zero byte. */
	static byte[] code( Object... parts )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for( Object p : parts )
			if( p instanceof String )
			{
				// This writes length() bytes, which matches the encoding only for one-byte
				// characters, as in these scripts.
				out.write( ((String) p).getBytes(), 0, ((String) p).length() );
				out.write( 0 );
			}
			else if( p instanceof int[] )
				for( int b : (int[]) p )
					out.write( b );
			else
				out.write( (Integer) p );
		return out.toByteArray();
	}

	/** A 16-bit little-endian operand. */
	static int[] w( int v )
	{
		// w( 300 ) gives 44, 1, and w( 0xFF34 ) gives 0x34, 0xFF. Negative values keep their low
		// 16 bits.
		return new int[] { v & 0xff, (v >> 8) & 0xff };
	}

	/** Gives object 0 alone this script, from its start, never culled, as a level load does. */
	static void script( Object... parts )
	{
		ScriptEngine.script = code( parts );
		// The margin is set after resetObjects, so it lands on the object 0 that the reset leaves.
		ScriptEngine.resetObjects();
		ScriptEngine.objects[0].cullMargin = -1;
	}

	/** One tick of the canvas: the view's update and every object's frame. */
	static void frames( int n )
	{
		for( int i = 0; i < n; i++ )
			CGame.gameScreen.tick();
	}

	static byte[] png( int width, int height, IntBinaryOperator colour ) throws Exception
	{
		// TYPE_INT_RGB has no alpha, so every pixel comes out opaque.
		BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		for( int y = 0; y < height; y++ )
			for( int x = 0; x < width; x++ )
				img.setRGB( x, y, colour.applyAsInt( x, y ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write( img, "png", out );
		return out.toByteArray();
	}

	/**
	 * Tile map "lv" with image lv0.png: frame 0 empty, frame 1 a 6 by 8 red glyph, frame 2 an 8 by 8
	 * sprite, green left and blue right. Cell 0 is the sprite, cell 1 the sprite flipped, and the
	 * font starts at cell 2: every glyph is frame 1 but the space, and 'B' has a second layer 2
	 * pixels to the left.
	 */
	static void putFontLevel() throws Exception
	{
		// There are two sprite cells, then 224 characters with two layers each.
		int cells = 2 + 448;
		// Each row holds a frame's five fields: frame 1 is the 6 by 8 area at 0,0 of lv0.png, and
		// frame 2 the 8 by 8 area at 8,0.
		int[][] frames = { { 0, 0, 0, 0, 0 }, { 0, 0, 6, 8, 0 }, { 8, 0, 8, 8, 0 } };
		int[][] cell = new int[4][cells];
		// Cells 0 and 1 both show frame 2.
		cell[2][0] = cell[2][1] = 2;
		// 0x10 in row 3 is what flips cell 1.
		cell[3][1] = 0x10;
		// Starting at 1 leaves character 32, the space, on empty frame 0.
		for( int i = 1; i < 224; i++ )
			cell[2][2 + i] = 1;
		// Each character's second layer sits 224 cells on.
		cell[0][2 + 224 + 'B' - 32] = 2;
		cell[2][2 + 224 + 'B' - 32] = 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header comes out at exactly 13 bytes.
		out.write( code( 0, 0, w( frames.length ), w( cells ), 1, 0, w( 0 ), 1, w( 2 ) ), 0, 13 );
		// Fields are written one at a time across all frames, then the cells one row at a time.
		for( int k = 0; k < 5; k++ )
			for( int[] f : frames )
				out.write( f[k] );
		for( int k = 0; k < 4; k++ )
			for( int c = 0; c < cells; c++ )
				out.write( cell[k][c] );
		// These names have no leading slash, unlike "/text.txt"; each key must match what its
		// loader asks for.
		Resources.cacheBytes( "lv.bin", out.toByteArray() );
		// Columns 0 to 5 are red, 6 and 7 white, 8 to 11 green and 12 to 15 blue.
		Resources.cacheBytes( "lv0.png", png( 16, 8, ( x, y ) -> x < 6 ? RED : x < 8 ? WHITE : x < 12 ? GREEN : BLUE ) );
	}

	/** A text file: a 16-bit count, count + 1 offsets, then each text and its '|' in a slot of 40. */
	static byte[] textFile( String... texts )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( code( w( texts.length ) ), 0, 2 );
		// With count + 1 offsets 40 apart, text i ends where offset i + 1 begins.
		for( int i = 0; i <= texts.length; i++ )
			out.write( code( w( i * 40 ) ), 0, 2 );
		for( String t : texts )
		{
			byte[] slot = new byte[40];
			// The slot stays zero past the '|', so a text must stay under 40 characters.
			System.arraycopy( (t + "|").getBytes(), 0, slot, 0, t.length() + 1 );
			out.write( slot, 0, 40 );
		}
		return out.toByteArray();
	}

	/** Runs a start script that names the level's tile map and map and loads level 1. */
	static void loadLevel( String tileMap, String map, boolean progressBar )
	{
		// With no progress bar, an empty int[] adds no bytes.
		script( 63, 16, tileMap, 51, map, progressBar ? new int[] { 63, 225 } : new int[0], 63, 11, 1 );
		frames( 1 );
	}

	/** What the canvas paints of the view, on a white screen. */
	static Image paintView()
	{
		// A new mutable MIDP image starts white.
		Image screen = Image.createImage( Resources.viewWidth, Resources.viewHeight );
		Resources.paintView( screen.getGraphics() );
		return screen;
	}

	static int pixel( Image img, int x, int y )
	{
		int[] rgb = new int[1];
		img.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0];
	}

	static int screenPixel( int x, int y )
	{
		return ((BufferedImage) screen.getImage()).getRGB( x, y );
	}

	static void fill( Image img, int colour )
	{
		Graphics g = img.getGraphics();
		g.setColor( colour );
		g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
	}
}
