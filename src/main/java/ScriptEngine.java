/*
 * Runs script-driven game objects from a bytecode blob loaded out of a resource file, plus the
 * level, save and draw setup those scripts trigger. Each instance is one object with its own
 * program counter, locals, position and bounds. The script bytes, global variables, object table
 * and draw order are static and shared by all objects. Every frame, updateObjects runs each active
 * object's run loop until that object yields or ends, then sorts the draw order by depth and
 * rotates three command layers. paint replays the most recently finished layer. Draw opcodes
 * append commands to the layer being written; level changes go through loadLevel, and save data
 * through the record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields hold one object's interpreter and position state; static fields are shared by
 * every object and by the frame loop.
 */
class ScriptEngine extends Resources {

	// Game Vars
	public static short	sortPasses;
	public static Image[]	images = null;
	public static int		imageIndex;

	/**
	 * Current opcode, shared because only one object runs at a time.
	 */
	private static short	opcode;
	/**
	 * Operand mask: each readByte, readShort or readInt consumes the lowest bit, and a set bit
	 * makes that operand a variable index. -1 stays -1 under >>, so every operand becomes a
	 * variable.
	 */
	private static int		argMode;

	/**
	 * Holds code and also mutable data: opcodes 38, 39 and 63/169 write into it, and the deep
	 * return stack lives in it.
	 */
	public static byte		script[];
	/**
	 * Number of object slots in use; spawn never raises it past 49.
	 */
	public static int		objCount;
	public static ScriptEngine objects[];

	/**
	 * Run and draw order for the frame; entries equal to -9999 are skipped.
	 */
	public static int		activeCount;
	public static short		activeOrder[];
	/**
	 * Static so removeFromActive can shift it back when it compacts activeOrder during the frame
	 * loop.
	 */
	public static int		scanIndex;

	public static TileMap	tileMap;

	private static boolean	cameraDirty;
	public static String	textFile		= "text.txt";
	public static String	mapName;
	public static String	spriteName;
	public static int		spriteCount;
	public static String	levelFile;
	public static String	backgroundName;
	public static String	overlayName;
	/**
	 * Hash or id of each loaded resource: 0 map image, 1 sprite sheet, 2 level file, 7 level id, 8
	 * overlay, 9 text file.
	 */
	public static int       cacheKeys[];

	public short			cellW;
	public short			cellH;
	/**
	 * Three command layers rotate: updateObjects swaps prev and cur and starts writing cur, and
	 * paint swaps prev into active and replays it. paint therefore reads the layer finished last
	 * while the next frame fills another one.
	 */
	public static int		prevLayer;
	public static int		curLayer;
	public static int		activeLayer;

	public static byte		fileVersion;
	public static byte		fileFlags;
	/**
	 * Variable numbers 0-59 map to entries 0-59, and numbers 120-127 map to entries 57-64, so
	 * numbers 57-59 and 120-122 share storage.
	 */
	public static int		variables[]		= new int[65];
	/**
	 * Persisted as the first 5500 bytes of the saved record; opcodes 63/2 and 63/3 keep 16-bit
	 * little-endian values at slot*2.
	 */
	public static byte		saveData[]		= new byte[5500];
	public static Random	random			= new Random();
	public static boolean	scrollChanged;

	/**
	 * Text entries saveOffset to saveOffset+saveCount-1 are saved after saveData at 50 bytes each;
	 * set by extended opcode 50.
	 */
	private static int saveOffset = 0;
	private static int saveCount = 0;

	public static short reserved;

	// Startup
	public static boolean initGame(String s)
	{
		// A one-slot placeholder table exists while script 0 loads; resetObjects then replaces it.
		objects = new ScriptEngine[1];
		objects[0] = new ScriptEngine(0, (short)0);

		// Loads script 0 into the shared buffer; object 0 later starts at its first byte.
		loadScript(0, 0);

		viewX = 0;
		viewY = 0;

		resetObjects();

		// All keys start at -1, so the first loadLevel compares every resource against -1.
		cacheKeys = new int[10];

		for (int i=0; i<10; i++)
			cacheKeys[i] = -1;

		initBitBuffer();

		prevLayer = 0;
		curLayer = 1;
		activeLayer = 2;

		// Runs the first frame at once, so object 0 has executed and filled a layer before the
		// first paint.
		updateObjects();

		GameState.updating = true;

		return true;
	}

	/**
	 * Layout: 2 header bytes, then a 3-byte little-endian offset per script, measured from the end
	 * of the header. Each script is a 4-byte little-endian length, 1 skipped byte, then the code.
	 * Example: script 1 with offset 40 reads its offset at bytes 5-7, then skips 40-3-3=34 bytes
	 * to land at byte 42 = 2+40. Returns false if reading fails.
	 */
	public static boolean loadScript(int script, int level)
	{
		// Collects before and after so the old buffer can be freed before the new one is
		// allocated.
		if (!GameState.skipGc)
		{
			System.gc();
			System.gc();
			System.gc();
		}

		InputStream is = openResourceStream("/allscripts1.bin");

		try
		{
			fileVersion = (byte) is.read();
			fileFlags = (byte) is.read();

			is.skip(script * 3);

			int offset = (is.read() & 0xff) | ((is.read() & 0xff) << 8) | ((is.read() & 0xff) << 16);

			is.skip((offset - 3) - (script * 3));

			int length = readIntLE(is);

			is.skip(1);

			ScriptEngine.script = new byte[length];

			readFully(is, ScriptEngine.script, 0, length);

			is.close();
			is = null;
		}
		catch (IOException e)
		{
			try
			{
				is.close();
			}
			catch (IOException close_ex) {}

			return false;
		}

		if (!GameState.skipGc)
		{
			System.gc();
			System.gc();
			System.gc();
		}

		return true;
	}

	public static void resetObjects()
	{
		// Fixed 50-slot table; object 0 starts at pc 0 of the current script and is the only
		// active entry.
		activeOrder = new short[50];

		activeCount = objCount = 1;

		objects = new ScriptEngine[50];

		objects[0] = new ScriptEngine(0, (short)0);

		activeOrder[0] = 0;
	}

	/**
	 * Does nothing unless the loading bar is on. Otherwise it forces an immediate synchronous
	 * repaint and sleeps 10 ms so the bar is shown while loading blocks.
	 */
	public static void showProgress(int progress)
	{
		if (!loadingBarOn)
			return;

		loadingProgress = (byte) progress;

		CGame.gameScreen.repaint();

		CGame.gameScreen.serviceRepaints();

		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException ie)
		{
		}
	}

	/**
	 * Loads script levelId, then reloads only the resources whose name hash differs from
	 * cacheKeys, rebuilds view metrics and tile sheets, and restarts the object table. Names set
	 * by the previous script (levelFile, mapName, spriteName, overlayName, backgroundName) choose
	 * what is loaded. If the script cannot be read, the method returns before changing anything
	 * else.
	 */
	public void loadLevel(int levelId, int objectType)
	{
		skipTileDraw = false;

		pendingFlag = true;

		showProgress(0);

		if (!loadScript(levelId, 0))
			return;

		cacheKeys[7] = levelId;

		showProgress(20);

		// Between here and resetObjects the object table has one slot and activeOrder is null.
		GameState.phase = 2;

		objCount = 0;
		objects = new ScriptEngine[1];
		objects[0] = new ScriptEngine(0, (short)0);

		activeOrder = null;

		if (!GameState.skipGc)
		{
			System.gc();
			System.gc();
		}

		showProgress(5);

		if (levelFile != null)
		{
			int levelHash = levelFile.hashCode();
			int textFileHash = textFile.hashCode();

			// The tile map is rebuilt when the level file or the text file changed; the second
			// argument is true when only the text file changed.
			if (  levelHash != cacheKeys[2] ||
				  textFileHash != cacheKeys[9] )
			{
				tileMap = null;

				tileMap = new TileMap(levelFile, levelHash == cacheKeys[2]);

				showProgress(40);

				if (fonts != null && fonts.length > 0)
					loadTextFile(textFile);

				cacheKeys[2] = levelHash;
				cacheKeys[9] = textFileHash;
			}
		}

		showProgress(80);

		cameraDirty = true;

		showProgress(85);

		int mapHash = -1;
		int spriteHash = -1;
		int overlayHash = -1;
		int backgroundHash = -1;

		// "*" or null background falls back to the map name.
		String bg = (backgroundName != null && !backgroundName.equals("*")) ? backgroundName : mapName;

		// A null or "*" map name means a level without tiles, and skipTileDraw stays true for
		// drawing and tile lookups.
		if (mapName != null && !mapName.equals("*"))
		{
			mapHash = mapName.hashCode();
			skipTileDraw = false;
		}
		else
			skipTileDraw = true;

		if (spriteName != null)
			spriteHash = spriteName.hashCode();
		if (bg != null)
			backgroundHash = bg.hashCode();
		if (overlayName != null)
			overlayHash = overlayName.hashCode();

		boolean overlayChanged = false;

		// The map image is loaded with the overlay as its second source, so a new overlay reloads
		// it even if the map name is unchanged.
		if (mapHash != cacheKeys[0] || overlayHash != cacheKeys[8])
		{
			tileImage = null;

			if (!skipTileDraw)
			{
				if (overlayName != null)
					tileImage = loadImageWithPalette("/" + mapName + ".png", "/" + overlayName + ".png");
				else
					tileImage = loadImageWithPalette("/" + mapName + ".png", null);
			}

			cacheKeys[0] = mapHash;
			cacheKeys[8] = overlayHash;
			overlayChanged = true;
		}

		showProgress(90);

		if (!skipTileDraw)
		{
			if (loadMapFile(bg, 0, 0))
			{
				computeViewMetrics();
				// Example: a 128x64 image with 16x16 tiles gives tilesPerRow 8 and altTileStart
				// 8*4=32, the count of tiles in the main image.
				tilesPerRow = tileImage.getWidth() / tileWidth;
				altTileStart = tilesPerRow * (tileImage.getHeight() / tileHeight);
			}
		}
		else
		{
			// Without a map, a 100x100 grid of 16-pixel cells keeps view metrics and cell
			// conversions defined.
			tileWidth = 16;
			tileHeight = 16;
			mapCols = 100;
			mapRows = 100;
			mapColsCopy = 100;
			mapRowsCopy = 100;
			computeViewMetrics();
		}

		if (spriteName != null && !spriteName.equals("*"))
		{
			// The sprite sheet takes its second image from the overlay, or else the map, so it is
			// reloaded when that image changed too.
			if (spriteHash != cacheKeys[1] || overlayChanged)
			{
				String mapToUse = null;

				if (overlayName == null && mapName != null && !mapName.equals("*"))
					mapToUse = "/" + mapName + ".png";
				else if (overlayName != null)
					mapToUse = "/" + overlayName + ".png";

				altTileImage = loadImageWithPalette("/" + spriteName + ".png", mapToUse);

				altTilesPerRow = altTileImage.getWidth() / tileWidth;
				// Example: a 64x32 sheet with 16-pixel tiles gives 4 per row and 4*32/16=8
				// sprites.
				spriteCount = (altTilesPerRow * altTileImage.getHeight()) / tileHeight;
			}
		}
		else
		{
			altTilesPerRow = 0;
			spriteCount = 0;
		}

		cacheKeys[1] = spriteHash;

		// A 1-pixel-wide tile image is treated as no tile image.
		if (tileImage != null && tileImage.getWidth() == 1)
			tileImage = null;

		showProgress(95);

		// The back buffer is created once; later levels only reset its cell cache.
		if (backBuffer == null)
			createBackBuffer();
		else
			resetCellCache();

		showProgress(97);

		resetObjects();

		// Culling is off for the level's root object.
		objects[0].cullMargin = -1;

		followTarget = false;
		overlayVisible = false;

		showProgress(100);

		// Cleared so the next level script must name its map and overlay again, or that level runs
		// without tiles.
		mapName = null;
		overlayName = null;

		pendingFlag = false;

		loadingBarOn = false;
	}

	/**
	 * cellW and cellH take the tile size current at creation; opcode 63/1 can change them later.
	 * returnAddr -1 means no call is pending.
	 */
	ScriptEngine(int script, short objectId)
	{
		this.pc = script;

		cellW = (short) tileWidth;
		cellH = (short) tileHeight;

		objIndex = -1;
		returnAddr = -1;
		this.objectId = objectId;
	}

	/**
	 * One frame: runs every active object in activeOrder, frees finished ones, sorts draw order,
	 * redraws scrolled cells and rotates the command layers. If CGame.running turns false
	 * mid-frame, it returns before the sort and the rotation.
	 */
	public static void updateObjects()
	{
		short arrangeA = 0;
		short arrangeB = 0;

		onReset();

		sortPasses = 0;
		scrollChanged = false;

		GameState.elapsedTime++;

		// activeCount is read on each pass, so objects spawned during the frame also run this
		// frame.
		for (scanIndex = 0; scanIndex < activeCount;)
		{
			short objIndex = activeOrder[scanIndex];

			boolean visible = true;

			if (objIndex != -9999)
			{
				if (!CGame.running)
					return;

				if (objects[objIndex] != null)
				{
					// A finished object is freed at its turn without running.
					if (objects[objIndex].finished)
						objects[objIndex] = null;
					else
					{
						// cullMargin greater than 0 widens the cull box by that many tiles on each
						// side; -1 turns culling off.
						int i = objects[objIndex].cullMargin;

						// Culling applies only to an object that has a position (posX not -1) and
						// a frame (drawIndex not -1). A culled object does not run at all this
						// frame. Example: margin 2, tileWidth 16, viewX 100 skips an object whose
						// right edge is below 68.
						if (i != -1 && objects[objIndex].posX != -1 && objects[objIndex].drawIndex != -1)
						{
							if (objects[objIndex].right < viewX - (i > 0 ? (i * tileWidth) : 0) ||
								objects[objIndex].left > viewX + viewWidth + (i > 0 ? (i * tileWidth) : 0) ||
								objects[objIndex].top > viewY + viewHeight + (i > 0 ? (i * tileHeight) : 0) ||
								objects[objIndex].bottom < viewY - (i > 0 ? (i * tileHeight) : 0))
							{
								visible = false;
							}
						}

						// run returning true means the object ended, so its slot is freed.
						if (visible && objects[objIndex].run(objIndex))
							objects[objIndex] = null;
					}
				}
			}

			++scanIndex;
		}

		// Sort in vertical order
		if (sortPasses > 99)
			sortPasses = 9999;

		boolean arrangeFlg = false;

		// Stops early once a full pass makes no swap.
		for (int pass = 0; pass < sortPasses && !arrangeFlg; pass++)
		{
			arrangeFlg = true;

			int arrangeTo = activeCount - 1;

			// Sorts draw order by depthBias plus posY, skipping emptied slots; arrangeP is advanced
			// along with the skips so the next pair starts after them.
			for (int arrangeP = 0; arrangeP < arrangeTo; arrangeP++)
			{
				// Skip removed objects for the first slot
				int posA = arrangeP;

				while (posA <= arrangeTo)
				{
					arrangeA = activeOrder[posA];

					if (objects[arrangeA] != null)
						break;

					posA++;
					arrangeP++;
				}

				// No live object is left to pair, so this pass ends.
				if (posA > arrangeTo)
					break;

				// Skip removed objects for the second slot
				int posB = posA + 1;

				while (posB <= arrangeTo)
				{
					arrangeB = activeOrder[posB];

					if (objects[arrangeB] != null)
						break;

					posB++;
					arrangeP++;
				}

				if (posB > arrangeTo)
					break;

				int yA = objects[arrangeA].depthBias + objects[arrangeA].posY;
				int yB = objects[arrangeB].depthBias + objects[arrangeB].posY;

				// Equal keys are not swapped, so ties keep their current order.
				if (yA > yB)
				{
					activeOrder[posA] = arrangeB;
					activeOrder[posB] = arrangeA;
					arrangeFlg = false;
				}
			}
		}

		// Visible cells are redrawn only when tiles are drawn and a camera opcode moved the view
		// this frame.
		if (!skipTileDraw && scrollChanged)
		{
			cameraDirty = false;
			redrawVisibleCells();
		}

		int i = prevLayer;
		prevLayer = curLayer;
		curLayer = i;

		// These go to the stream still open, which is the layer just filled, before writing
		// switches to curLayer.
		writeBits(0, 31);
		writeBits(0, 31);
		beginWrite(curLayer);
	}

	// ------------------------------------------------------------------------

	public boolean	finished;

	/**
	 * Byte offset into the shared script where this object resumes next frame.
	 */
	public int		pc;

	/**
	 * -1 means no pending call. A non-negative value is a single saved return address. Values
	 * below -1 come from extended opcode 233: their low 15 bits point into the script, where a
	 * stack of 16-bit return addresses grows upward 2 bytes per call.
	 */
	private int		returnAddr;
	/**
	 * Set by opcode 22 and jumped to by opcode 13.
	 */
	private int		jumpMark;
	/**
	 * Result of comparisons and arithmetic; tested by the conditional branches.
	 */
	private int		accumulator;
	private byte	visibleFlag;
	/**
	 * 0 places the object in world coordinates relative to the view. Other values place it on a
	 * screen-fixed grid set up by extended opcode 1.
	 */
	private byte	mode;

	public byte cullMargin;

	/**
	 * Target of the last jump or call; pushReturn jumps there.
	 */
	private int		nextPc;
	/**
	 * Current frame index; -1 until a frame is set, which also keeps the object out of culling.
	 */
	private short	drawIndex;
	public short	posX;
	public short	posY;
	public int		depthBias;
	public short	left;
	public short	right;
	public short	top;
	public short	bottom;
	private short	screenX;
	private short	screenY;
	/**
	 * Pixel position with 7 fractional bits; posX and posY are these shifted right by 7.
	 */
	public int      fixedX;
	public int      fixedY;

	/**
	 * Tile flag under the object's feet; it comes from the cell below when the object is on the
	 * last pixel row of its cell.
	 */
	private short	tileValue;
	private short	tileCurrent;

	private short	offsetX;
	private short	offsetY;
	/**
	 * Position as a cell plus an offset inside that cell; moveBy keeps the offset in 0..cellW-1
	 * and 0..cellH-1.
	 */
	private short	cellX;
	private short	cellY;
	/**
	 * Variable numbers 60-119.
	 */
	private int		locals[]	= new int[60];
	/**
	 * Object that variable numbers 128 and up and extended opcode 27 act on; set by spawn or
	 * opcode 45.
	 */
	private short	objIndex;
	/**
	 * objectId of the object that spawned this one.
	 */
	private short	spawnId;
	public short	objectId;

	/**
	 * Screen offset added in non-zero modes so the grid is centred in the view.
	 */
	private short	alignX;
	private short	alignY;

	/**
	 * Reads NUL-terminated bytes, widening each byte to a char, and leaves pc just past the
	 * terminator.
	 */
	public String readString()
	{
		StringBuffer stringValue = new StringBuffer();

		while (script[pc] != 0)
			stringValue.append((char) script[pc++]);

		pc++;

		return stringValue.toString();
	}

	/**
	 * Operands are flagged in script order, lowest mask bit first. Example: mask 0b101 makes the
	 * first and third operands variables and the second a literal.
	 */
	private int readByte()
	{
		int c = script[pc++];

		if ((argMode & 1) != 0)
			c = readVar(c);

		argMode >>= 1;

		return c;
	}

	private int readShort()
	{
		// Little-endian with a signed high byte. Example: bytes 0x34 0x12 give 0x1234. As a
		// variable number only the low byte matters.
		int s = (script[pc + 1] << 8) | (script[pc] & 0xff);

		pc += 2;

		if ((argMode & 1) != 0)
			s = readVar(s);

		argMode >>= 1;

		return s;
	}

	private int readInt()
	{
		// 32-bit little-endian.
		int i = (((((script[pc + 3] << 8) | (script[pc + 2] & 0xff)) << 8) | (script[pc + 1] & 0xff)) << 8) | (script[pc] & 0xff);

		pc += 4;

		if ((argMode & 1) != 0)
			i = readVar(i);

		argMode >>= 1;

		return i;
	}

	private int readUShort()
	{
		// Masked after any variable lookup, so a variable holding -1 yields 65535.
		return readShort() & 0xffff;
	}

	private int readVar(int var)
	{
		// Only the low 8 bits are used, so a signed script byte of -126 names variable 130, which
		// is locals[2] of objects[objIndex].
		int i = var & 0xff;

		if (i < 60)
			return variables[i];
		else if (i < 120)
			return locals[i - 60];
		else if (i < 128)
			return variables[i - 120 + 57];
		else
			try
			{
				// A missing target object or a bad index is swallowed, and the read yields 0.
				return objects[objIndex].locals[i - 128];
			}
			catch (Exception e)
			{
			}

		return 0;
	}

	private void writeVar(int var, int result)
	{
		int i = var & 0xff;

		if (i < 60)
			variables[i] = result;
		else if (i < 120)
			locals[i - 60] = result;
		else if (i < 128)
			variables[i - 120 + 57] = result;
		else
			try
			{
				// As in readVar, a write to a missing object or bad index is dropped without
				// error.
				objects[objIndex].locals[i - 128] = result;
			}
			catch (Exception e)
			{
			}
	}

	/**
	 * Turns 1/64-cell units into 7-bit fixed-point pixels. Example: cellW 16 and x 4 give 4*16*2 =
	 * 128, one pixel.
	 */
	public int toPixelX(int x)
	{
		return (x * cellW) << 1;
	}

	public int toPixelY(int y)
	{
		return (y * cellH) << 1;
	}

	public int toCellY(int y)
	{
		return (y >> 1) / cellH;
	}

	/**
	 * Inverse of toPixelX. Example: fixedX 40<<7 with cellW 16 gives 2560/16 = 160, or 2.5 cells.
	 */
	public int toCellX(int x)
	{
		return (x >> 1) / cellW;
	}

	/**
	 * Bounds come from the frame's offset and size as stored in the tile map.
	 */
	private void updateBounds(short index)
	{
		drawIndex = index;

		left = (short) (posX + tileMap.getOffsetX(drawIndex));
		top = (short) (posY + tileMap.getOffsetY(drawIndex));
		right = (short) (left + tileMap.getFrameWidth(drawIndex));
		bottom = (short) (top + tileMap.getFrameHeight(drawIndex));
	}

	/**
	 * Nothing is visible until a camera opcode sets followTarget. In mode 0 the box is rejected
	 * only when it lies wholly outside the view. Other modes are always visible and offset by the
	 * grid alignment.
	 */
	private boolean computeVisible()
	{
		visibleFlag = 0;

		if (!followTarget)
			return false;

		if (mode == 0)
		{
			screenX = (short) (posX - viewX);
			screenY = (short) (posY - viewY);

			if (left > viewX + viewWidth)
				return false;
			if (top > viewY + viewHeight)
				return false;
			if (left < viewX && right < viewX)
				return false;
			if (top < viewY && bottom < viewY)
				return false;
		}
		else
		{
			screenX = (short) (posX + alignX);
			screenY = (short) (posY + alignY);
		}

		visibleFlag = 1;

		return true;
	}

	private void drawObject()
	{
		if (!computeVisible())
			return;

		// The first argument tells the command stream whether the coordinates are screen-fixed.
		writeImageCommand(mode != 0, drawIndex, screenX, screenY);

		overlayVisible = true;
	}

	/**
	 * Only command 4 (text) gets a real box; align 0 keeps left or top, 1 centres and 2 puts the
	 * text's right or bottom edge at the position. Example: width 40, align 1, posX 100 gives left
	 * 80, right 120. Other commands test visibility with an empty box at the position.
	 */
	private void drawEffect(int command, int horizontalAlign, int verticalAlign, int textIndex, int number)
	{
		left = right = posX;
		top = bottom = posY;

		if (command == 4)
		{
			int w = getTextWidth(textIndex);

			switch (horizontalAlign)
			{
				case 0:
					right += w;

					break;

				case 1:
					left -= (w >> 1);
					right += (w >> 1);

					break;

				case 2:
					left -= w;
					break;
			}

			int h = getTextHeight(textIndex);

			switch (verticalAlign)
			{
				case 0:
					bottom += h;

					break;

				case 1:
					top -= (h >> 1);
					bottom += (h >> 1);

					break;

				case 2:
					top -= h;
			}
		}

		if (!computeVisible())
			return;

		writeSpriteCommand(mode != 0, command, screenX, screenY, horizontalAlign, verticalAlign, textIndex, number);

		overlayVisible = true;
	}

	private void drawRect(short command, short width, short height, short horizontalAlign, short verticalAlign)
	{
		short originalX;
		short originalY;

		// A zero-sized command 8 clears the clip rectangle instead of drawing.
		if (command == 8 && width == 0 && height == 0)
		{
			clipLeft = 0;
			clipTop = 0;
			clipRight = 0;
			clipBottom = 0;

			return;
		}

		originalX = posX;
		originalY = posY;

		left = right = posX;
		top = bottom = posY;

		if (horizontalAlign == 1)
			left -= width >> 1;
		else if (horizontalAlign == 2)
			left -= width;

		right = (short) (left + width);

		if (verticalAlign == 1)
			top -= height >> 1;
		else if (verticalAlign == 2)
			top -= height;

		bottom = (short) (top + height);

		// posX and posY move to the aligned corner only for the visibility test, so screenX and
		// screenY refer to that corner. Example: width 30, align 2, posX 100 gives left 70. They
		// are restored before returning.
		posX = left;
		posY = top;

		boolean visible = computeVisible();

		posX = originalX;
		posY = originalY;

		if (!visible)
			return;

		writeRectCommand(mode != 0, command, screenX, screenY, width, height);

		overlayVisible = true;
	}

	private void drawImage(int imgIndex, int horizontalAlign, int verticalAlign)
	{
		short originalX;
		short originalY;

		originalX = posX;
		originalY = posY;

		int w = images[imgIndex].getWidth();
		int h = images[imgIndex].getHeight();

		// Same corner alignment as drawRect, using the selected image's size.
		if (horizontalAlign == 1)
			posX -= w >> 1;
		else if (horizontalAlign == 2)
			posX -= w;

		if (verticalAlign == 1)
			posY -= h >> 1;
		else if (verticalAlign == 2)
			posY -= h;

		left = posX;
		top = posY;
		right = (short) (left + w);
		bottom = (short) (top + h);

		boolean visible = computeVisible();

		posX = originalX;
		posY = originalY;

		if (!visible)
			return;

		writeImageIndexCommand(mode != 0, imgIndex, screenX, screenY);

		overlayVisible = true;
	}

	public static void paint(Graphics graphics)
	{
		// Swap layers
		int i = activeLayer;

		activeLayer = prevLayer;
		prevLayer = i;

		beginRead(activeLayer);

		executeCommands(graphics, tileMap);
	}

	/**
	 * dx and dy are in 1/64 cells. After the fixed-point step, the pixel change is applied to the
	 * bounds and carried into the cell offsets. Example: cellW 16, offsetX 14 and a 3-pixel move
	 * give offsetX 1 and cellX+1.
	 */
	void moveBy(int dx, int dy)
	{
		if (dx != 0)
			fixedX += toPixelX(dx);

		if (dy != 0)
			fixedY += toPixelY(dy);

		short deltaX = posX;

		posX = (short) (fixedX >> 7);

		// deltaX is old minus new, so subtracting it adds the movement.
		deltaX -= posX;
		left -= deltaX;
		right -= deltaX;

		short deltaY = posY;

		posY = (short) (fixedY >> 7);

		deltaY -= posY;
		top -= deltaY;
		bottom -= deltaY;

		offsetX -= deltaX;

		while (offsetX < 0)
		{
			offsetX += cellW;

			cellX--;
		}

		while (offsetX >= cellW)
		{
			offsetX -= cellW;
			cellX++;
		}

		offsetY -= deltaY;

		while (offsetY < 0)
		{
			offsetY += cellH;

			cellY--;
		}

		while (offsetY >= cellH)
		{
			offsetY -= cellH;

			cellY++;
		}

		updateTile();
	}

	/**
	 * Screen-mode objects and tile-less levels keep their last tile values. An out-of-range cell
	 * index reads entry 0.
	 */
	void updateTile()
	{
		if (mode != 0)
			return;

		if (skipTileDraw)
			return;

		int index = cellX + cellY * mapCols;

		if (index >= tileCount || index < 0)
			index = 0;

		tileValue = tileCurrent = tileFlags[index];

		if (offsetY >= cellH - 1)
		{
			index += mapColsCopy;

			if (index >= tileCount || index < 0)
				index = 0;

			tileValue = tileFlags[index];
		}
	}

	/**
	 * Reads record 1: 5500 bytes into saveData, then saveCount text entries of 50 bytes, each with
	 * its length in the last byte. Returns false if the store is missing, empty, too short or
	 * fails to close. saveData may already be overwritten when the text part fails.
	 */
	public static boolean loadRecords()
	{
		pendingFlag = true;
		int len;
		int recordCount;
		byte[] record;
		StringBuffer text;

		showProgress(0);

		showProgress(5);
		showProgress(10);
		showProgress(15);

		record = null;

		recordCount = 0;

		RecordStore record_store;

		try
		{
			record_store = RecordStore.openRecordStore("Elocom", false);
			recordCount = record_store.getNumRecords();
		}
		catch (Exception rms_ex)
		{
			pendingFlag = false;
			return false;
		}

		if (recordCount == 0)
		{
			try
			{
				record_store.closeRecordStore();
			}
			catch (Exception rms_ex) {}

			pendingFlag = false;
			return false;
		}

		try
		{
			record = record_store.getRecord(1);

			for (int i = 0; i < 5500; i++)
			{
				saveData[i] = record[i];

				// i takes 0, 1101, 2202, 3303 and 4404 here, so the bar moves 5 times between 15
				// and 27.
				if (i % 1101 == 0)
					showProgress(15 + (15 * i) / 5500);
			}

			for (int item = 0; item < saveCount; item++)
			{
				len = record[5500 + (item * 50) + 50 - 1] & 255;
				text = new StringBuffer();

				text.setLength(len);

				for (int position = 0; position < len; position++)
					text.setCharAt(position, (char)record[5500 + (item * 50) + position]);

				setText(saveOffset + item, text.toString());

				if (item % ((saveCount / 5) + 1) == 0)
					showProgress(50);
			}

			showProgress(80);
		}
		catch (Exception rms_ex)
		{
			try
			{
				record_store.closeRecordStore();
			}
			catch (Exception close_ex) {}

			pendingFlag = false;
			return false;
		}

		try
		{
			if (record_store != null)
				record_store.closeRecordStore();
		}
		catch (Exception rms_ex)
		{
			pendingFlag = false;
			return false;
		}

		showProgress(85);
		showProgress(90);
		showProgress(95);

		pendingFlag = false;

		loadingBarOn = false;

		return true;
	}

	/**
	 * Rebuilds the store from scratch with one record of 5500 + saveCount*50 bytes, in the layout
	 * loadRecords reads. Returns false on any failure; the store is closed either way.
	 */
	public static boolean saveRecords()
	{
		RecordStore record_store;

		record_store = null;

		boolean saved;

		pendingFlag = true;

		showProgress (0);

		showProgress (5);
		showProgress (10);
		showProgress (15);

		try
		{
			try
			{
				// The store is deleted first, so addRecord is used unless the delete failed.
				RecordStore.deleteRecordStore("Elocom");
			}
			catch (Exception rms_ex) {}

			record_store = RecordStore.openRecordStore("Elocom", true);
			int recordCount = record_store.getNumRecords();

			int size = 5500 + saveCount * 50;
			byte[] data = new byte[size];

			for (int k = 0; k < 5500; k++)
			{
				data[k] = saveData[k];

				if (k % 1101 == 0)
					showProgress(15 + (15 * k) / 5500);
			}

			for (int idx = 0; idx < saveCount; idx++)
			{
				int len = getTextLength(saveOffset + idx);

				// Text is cut to 49 bytes because the 50th byte of the idx holds the length.
				if (len >= 50)
					len = 49;

				for (int j = 0; j < len; j++)
				{
					// Copies raw bytes of the text entry straight from the shared text buffer.
					data[5500 + idx * 50 + j] = textData[textOffsets[saveOffset + idx] + j];
				}

				data[5500 + idx * 50 + 50 - 1] = (byte)len;

				if (idx % ((saveCount / 5) + 1) == 0)
					showProgress (50);
			}

			if (recordCount > 0)
				record_store.setRecord(1, data, 0, data.length);
			else
				record_store.addRecord(data, 0, data.length);

			saved = true;

			showProgress (80);
		}
		catch (Exception rms_ex)
		{
			saved = false;
		}

		if (record_store != null)
		{
			try
			{
				record_store.closeRecordStore();
			}
			catch (Exception rms_ex) {}
		}

		showProgress(85);
		showProgress(90);
		showProgress(95);

		pendingFlag = false;
		loadingBarOn = false;

		return saved;
	}

	/**
	 * Centres the object horizontally in its cell. Example: cellW 16, cellX 3 give offsetX 8, posX
	 * 56, fixedX 7168. drawIndex is reset so culling is skipped until a frame is set.
	 */
	private void initPosX()
	{
		drawIndex = -1;
		offsetX = (short) (cellW >> 1);
		posX = (short) (cellX * cellW + offsetX);
		fixedX = (posX << 7);
	}

	private void initPosY()
	{
		drawIndex = -1;
		offsetY = (short) (cellH >> 1);
		posY = (short) (cellY * cellH + offsetY);
		fixedY = (posY << 7);
	}

	/**
	 * With a script stack (returnAddr < -1), pc is written little-endian at the stack top and the
	 * top moves up by 2. Otherwise a single return address is kept and any earlier one is
	 * overwritten. Example: base 0x0100 makes returnAddr 0x8100; a call writes pc at bytes
	 * 0x100-0x101 and leaves 0x8102.
	 */
	void pushReturn()
	{
		if (returnAddr < -1)
		{
			// Return address is stored inside the script data
			int off = returnAddr & 0x7fff;
			returnAddr += 2;
			script[off++] = (byte) pc;
			script[off++] = (byte) (pc >> 8);
			pc = nextPc;
		}
		else
		{
			returnAddr = pc;
			pc = nextPc;
		}
	}

	/**
	 * Takes the highest-numbered empty slot below objCount, or appends one while fewer than 49 are
	 * used. When full it returns with objIndex -1 and spawns nothing. The new object starts at the
	 * given script offset, unpositioned (posX -1), and remembers its spawner's id.
	 */
	public void spawn(int script, int depthBias)
	{
		objIndex = -1;

		for (int i = 0; i < objCount; i++)
		{
			if (objects[i] == null)
				objIndex = (short) i;
		}

		if (objIndex == -1)
		{
			if (objCount >= 49)
				return;

			objIndex = (short) objCount;

			activeOrder[objIndex] = objIndex;

			++objCount;
		}

		objects[objIndex] = new ScriptEngine(script, objIndex);
		objects[objIndex].posX = -1;
		objects[objIndex].spawnId = objectId;
		objects[objIndex].depthBias = depthBias;
		// Puts the new object last in activeOrder, so it runs later in the current frame.
		removeFromActive(objIndex);
	}

	/**
	 * Removes every entry equal to id or pointing at an empty slot, then appends id. scanIndex is
	 * shifted back for each removal before it. Example: order [0,3,5] with scanIndex 2 on object
	 * 5; removing 3 gives [0,5] with scanIndex 1, still on object 5, then [0,5,3].
	 */
	void removeFromActive(int id)
	{
		for (int i = 0; i < activeCount; i++)
		{
			short x = activeOrder[i];

			// x >= 0 keeps -9999 markers from indexing the object table.
			if (x == id || (x >= 0 && objects[x] == null))
			{
				int r = (activeCount - i) - 1;

				System.arraycopy(activeOrder, i + 1, activeOrder, i, r);

				activeOrder[(--activeCount)] = 0;

				if (scanIndex > i)
					scanIndex--;

				i--;
			}
		}

		activeOrder[activeCount++] = (short) id;
	}

	/**
	 * Flag bits 0-1 anchor x to the view's left, centre (1) or right (2 or 3); bits 2-3 do the
	 * same for y (4 centre, 8 or 12 bottom). Example: flags 5 with a 176x208 view and x=y=0 give
	 * 88,104 before the view origin and alignment are applied.
	 */
	private void setPosition(int x, int y, int flags)
	{
		switch (flags & 3)
		{
			case 1: x += viewWidth >> 1; break;
			case 2:
			case 3: x += viewWidth; break;
		}

		switch (flags & 12)
		{
			case 4: y += viewHeight >> 1; break;
			case 8:
			case 12: y += viewHeight; break;
		}

		if (mode == 0)
		{
			x += viewX;
			y += viewY;
		}

		x -= alignX;
		y -= alignY;

		posX = (short) x;
		posY = (short) y;
		fixedX = posX << 7;
		fixedY = posY << 7;

		// A zero cell size would make the divisions throw, so cell and offset are then left
		// unchanged.
		if (cellW > 0 && cellH > 0)
		{
			cellX = (short) (posX / cellW);
			cellY = (short) (posY / cellH);
			offsetX = (short) (posX % cellW);
			offsetY = (short) (posY % cellH);
		}
	}

	// ------------------------------------------------------------------------

	public boolean run(int objectIndex)
	{
		// Executes from pc until a yield. The return value is true when the object should be
		// removed: end with no pending call, opcode 50, extended 24 or an exception. It is false
		// for the yields 17, 63/11 and 63/161, after which the object resumes at pc next frame.
		try
		{
			int r, c;

			for (r = 0, c = 0; true;)
			{
				opcode = script[pc++];

				// Top two bits choose operand mode: 0 all literal, 1 all variables, 2 a following
				// mask byte, 3 a mask flagging the first two operands. The low six bits are the
				// opcode, and 63 escapes to a second opcode byte.
				argMode = (opcode & 0xc0) >> 6;

				opcode &= 0x3f;

				if (argMode == 1)
					argMode = -1;
				else if (argMode == 2)
					argMode = script[pc++] & 0xff;

				switch (opcode)
				{
					case 0:
						// Opcodes that read raw bytes treat any non-zero argMode as "source is a
						// variable" rather than testing single bits.
						writeVar(script[pc++], argMode != 0 ? readVar(script[pc++]) : script[pc++]);

						break;

					case 1:
						r = script[pc++];

						if (argMode != 0)
							r = readVar(r);

						// Branch offset is signed and counted from the offset byte itself.
						// Example: offset byte at 100 holding 5 jumps to 105.
						c = script[pc];

						if (accumulator == r)
						{
							pc += c;
							nextPc = pc;
						}
						else
							pc++;

						break;

					case 2:
						r = script[pc++];

						if (argMode != 0)
							r = readVar(r);

						c = script[pc];

						if (accumulator == r)
							pc++;
						else
						{
							pc += c;
							nextPc = pc;
						}

						break;

					case 3:
						writeVar(script[pc++], readShort());

						break;

					case 4:
						// Unsigned forward offset; a non-zero argMode makes it backward.
						r = script[pc] & 0xff;

						if (argMode != 0)
							r = -r;

						pc += r;
						nextPc = pc;

						break;

					case 5:
						nextPc = readUShort();
						pc = nextPc;

						break;

					case 6:
						if (readVar(script[pc++]) == (argMode != 0 ? readVar(script[pc++]) : script[pc++]))
							accumulator = 1;
						else
							accumulator = 0;

						break;

					case 7:
						nextPc = readUShort();

						pushReturn();

						break;

					case 8:
						accumulator = script[pc++];

						if (argMode != 0)
							accumulator = readVar(accumulator);

						break;

					case 9:
						moveBy(readByte(), readByte());

						break;

					case 10:
						r = script[pc++];

						accumulator = (readVar(r)) + (argMode == 0 ? script[pc++] : readVar(script[pc++]));

						writeVar(r, accumulator);

						break;

					case 11:
						r = script[pc++];

						accumulator = readVar(r) + 1;

						writeVar(r, accumulator);

						break;

					case 12:
						r = script[pc++];

						accumulator = (readVar(r)) - (argMode == 0 ? script[pc++] : readVar(script[pc++]));

						writeVar(r, accumulator);

						break;

					case 13:
						pc = jumpMark;

						break;

					case 14:
						if (readVar(script[pc++]) < (argMode != 0 ? readVar(script[pc++]) : script[pc++]))
							accumulator = 1;
						else
							accumulator = 0;

						break;

					case 15:
						// Returning with no pending call ends the object.
						if (returnAddr == -1)
							return true;
						else if (returnAddr < 0)
						{
							returnAddr -= 2;
							r = returnAddr & 0x7fff;
							// Pops the top of the script stack; the high byte is signed, so the
							// result is masked to 16 bits.
							pc = ((script[r] & 0xff) | (script[r + 1] << 8)) & 0xffff;
						}
						else
						{
							pc = returnAddr;
							returnAddr = -1;
						}

						break;

					case 16:
						if (readVar(script[pc++]) > (argMode != 0 ? readVar(script[pc++]) : script[pc++]))
							accumulator = 1;
						else
							accumulator = 0;

						break;

					case 17:
						return false;

					case 18:
						// The flags byte is masked so its high bits act as flags, not a sign.
						setPosition(readByte(), readByte(), readByte() & 0xff);

						break;

					case 19:
						r = readByte();

						nextPc = readUShort();

						// A negative group number calls while that key is not pressed. A positive
						// one calls once per press and clears the pressed flag.
						if (r < 0)
						{
							if (GameState.pressedFlags[-r] == 0)
								pushReturn();
						}
						else if (GameState.pressedFlags[r] != 0)
						{
							pushReturn();
							GameState.pressedFlags[r] = 0;
						}

						break;

					case 20:
						r = script[pc++];

						accumulator = readVar(r) - 1;

						writeVar(r, accumulator);

						break;

					case 21:
						writeVar(script[pc++], accumulator);

						break;

					case 22:
						jumpMark = pc;

						break;

					case 23:
						r = script[pc++];

						writeVar(r, readVar(r) * (argMode == 0 ? script[pc++] : readVar(script[pc++])));

						break;

					case 24:
						r = script[pc++];

						c = script[pc++];

						if (argMode != 0)
							c = readVar(c);

						// Division by zero leaves the variable unchanged.
						if (c == 0)
							break;

						writeVar(r, readVar(r) / c);

						break;

					case 25:
						updateBounds((short) (argMode != 0 ? readVar(script[pc++]) : script[pc++]));

						drawObject();

						break;

					case 27:
						// Text numbers in operands are offset by 2, so operand 2 means text 0.
						r = readByte() - 2;
						drawEffect(3, readByte(), readByte(), r, -32768);

						break;

					case 28:
					{
						r = script[pc++];

						c = readUShort();

						int index = readByte() << 1;

						// Reads a 16-bit little-endian entry from a table at script offset c.
						// Example: table at 300, index 3 reads bytes 306 and 307.
						writeVar(r, (script[c + index] & 0xff) + (script[c + index + 1] << 8));

						break;
					}

					case 29:
					{
						r = script[pc++];

						c = readUShort();

						int index = readByte();

						writeVar(r, script[c + index]);

						break;
					}

					case 30:
						r = script[pc++];

						writeVar(r, readVar(r) << (argMode != 0 ? readVar(script[pc++]) : script[pc++]));

						break;

					case 31:
						r = script[pc++];

						writeVar(r, readVar(r) >> (argMode != 0 ? readVar(script[pc++]) : script[pc++]));

						break;

					case 32:
						colorRed = (short) (readByte() & 0xff);
						colorGreen = (short) (readByte() & 0xff);
						colorBlue = (short) (readByte() & 0xff);

						break;

					case 33:
					{
						int rectType = readShort();

						int width = readShort();
						int pixelWidth = toPixelX(width) >> 7;
						// Sizes arrive in 1/64 cells; any positive size becomes at least one
						// pixel, and a zero size draws nothing.
						int drawWidth = (pixelWidth == 0 && width > 0) ? 1 : pixelWidth;

						int height = readShort();
						int pixelHeight = toPixelY(height) >> 7;
						int drawHeight = (pixelHeight == 0 && height > 0) ? 1 : pixelHeight;

						int alignH = readShort();
						int alignV = readShort();

						int command;

						if (rectType == 0)
							command = 7;
						else
							command = 6;

						if (drawHeight != 0 && drawWidth != 0)
							drawRect((short) command, (short) drawWidth, (short) drawHeight, (short) alignH, (short) alignV);

						break;
					}

					case 34:
						// Places the object at the centre of the given cell.
						cellX = (short) readShort();

						cellY = (short) readShort();

						initPosX();
						initPosY();

						break;

					case 38:
					{
						r = readByte();

						c = readUShort();

						int index = readByte();

						script[c + index] = (byte) r;

						break;
					}

					case 39:
					{
						r = readByte();

						c = readUShort();

						int index = readByte() << 1;

						script[c + index] = (byte) (r & 0xff);

						script[c + index + 1] = (byte) (r >> 8);

						break;
					}

					case 40:
						// Converts pixels into 1/64-cell units; extended 170 and 171 convert back.
						writeVar(script[pc++], (readByte() << 6) / cellH);

						break;

					case 41:
						writeVar(script[pc++], (readByte() << 6) / cellW);

						break;

					case 45:
						objIndex = (short) readVar(script[pc++]);

						break;

					case 46:
						r = readByte();

						nextPc = readUShort();

						if (r < 0)
						{
							// A negative group number calls while its release mark is unset or
							// still ahead of GameState.elapsedTime; a positive one calls once the
							// mark is set and reached, and clears it.
							if (GameState.releasedFlags[-r] == 0 || GameState.releasedFlags[-r] > GameState.elapsedTime)
								pushReturn();
						}
						else if (GameState.releasedFlags[r] != 0 && GameState.releasedFlags[r] <= GameState.elapsedTime)
						{
							pushReturn();
							GameState.releasedFlags[r] = 0;
						}

						break;

					case 48:
						backgroundName = readString();

						break;

					// Ends the object after collecting memory.
					case 50:
						if (!GameState.skipGc)
						{
							System.gc();
							System.gc();
						}

						return true;

					case 51:
						mapName = readString();

						// Marks the view cache dirty so the new map is drawn.
						cacheDirty = true;

						break;

					case 52:
						GameState.clearFlags();

						break;

					case 53:
						spawn(readUShort(), 0);

						break;

					case 63:
						opcode = (short) (script[pc++] & 0xff);

						switch (opcode)
						{
							case 1:
								// Any non-zero mode turns culling off. Modes 1-3 divide the view
								// into 8, 16 or 15 cells per side and centre the leftover pixels.
								// Example: view width 180 in mode 1 gives cellW 22 and alignX 2.
								// Modes 4-6 keep tile-sized cells centred horizontally.
								mode = (byte) readByte();

								if (mode != 0)
									cullMargin = -1;

								switch (mode)
								{
									case 0:
										cellW = (short) tileWidth;
										cellH = (short) tileHeight;

										alignX = 0;
										alignY = 0;

										break;

									case 1:
										cellW = (short) (viewWidth >> 3);
										cellH = (short) (viewHeight >> 3);

										alignX = (short) ((viewWidth - (cellW << 3)) >> 1);
										alignY = (short) ((viewHeight - (cellH << 3)) >> 1);

										break;

									case 2:
										cellW = (short) (viewWidth >> 4);
										cellH = (short) (viewHeight >> 4);

										alignX = (short) ((viewWidth - (cellW << 4)) >> 1);
										alignY = (short) ((viewHeight - (cellH << 4)) >> 1);

										break;

									case 3:
										cellW = (short) (viewWidth / 15);
										cellH = (short) (viewHeight / 15);

										alignX = (short) ((viewWidth - cellW * 15) >> 1);
										alignY = (short) ((viewHeight - cellH * 15) >> 1);

										break;

									case 4:
										cellW = (short) tileWidth;
										cellH = (short) tileHeight;

										alignX = (short) ((viewWidth - tileWidth) >> 1);
										alignY = (short) ((-tileHeight) >> 1);

										break;

									case 5:
										cellW = (short) tileWidth;
										cellH = (short) tileHeight;

										alignX = (short) ((viewWidth - tileWidth) >> 1);
										alignY = (short) ((viewHeight - tileHeight) >> 1);

										break;

									case 6:
										cellW = (short) tileWidth;
										cellH = (short) tileHeight;

										alignX = (short) ((viewWidth - tileWidth) >> 1);
										alignY = (short) ((viewHeight - (tileHeight >> 1)));

										break;
								}

								break;

							case 2:
								r = readByte();

								// saveData is addressed in 16-bit slots, so slot n uses bytes 2n
								// and 2n+1.
								c = readByte() * 2;

								saveData[c++] = (byte) r;
								saveData[c] = (byte) (r >> 8);

								break;

							case 3:
								r = script[pc++];

								c = readByte() * 2;

								writeVar(r, (saveData[c] & 0xff) + (saveData[c + 1] << 8));

								break;

							case 9:
								// Gives 0..|n|-1 for a non-zero limit n.
								writeVar(script[pc++], (random.nextInt() & 0x7fffffff) % readByte());

								break;

							case 11:
								// After loading, the object yields; the object table has already
								// been replaced.
								loadLevel(readByte(), objectId);

								return false;

							case 13:
							{
								r = readByte() - 2;

								c = readByte() - 2;

								StringBuffer text = new StringBuffer(getText(r));

								String appended = getText(c);

								// Texts are joined with a "|" separator unless the appended text
								// is "|" itself.
								if (!appended.equals("|"))
									appended = appended + "|";

								text.append(appended);

								setText(r, text.toString());

								break;
							}

							case 14:
								readByte();

								break;

							case 15:
								// Targets the camera on this object. In scroll modes 1 and 5 it
								// jumps there and flags the cache dirty if the move exceeds half
								// the screen. The first call after a level load also snaps the
								// view origin.
								targetPanX = posX << 7;

								targetPanY = posY << 7;

								clampPan();

								if (scrollMode == 1 || scrollMode == 5)
								{
									if (Math.abs(camX - targetPanX) > halfWidth << 7 || Math.abs(camY - targetPanY) > halfHeight << 7 || cacheDirty)
										cacheDirty = true;

									if (cameraDirty)
									{
										viewX = (targetPanX - centerXFixed) >> 7;
										viewY = (targetPanY - centerYFixed) >> 7;

										scrollChanged = true;
										cameraDirty = false;
									}

									camX = targetPanX;
									camY = targetPanY;
								}

								followTarget = true;

								break;

							case 16:
								levelFile = readString();

								break;

							case 17:
							{
								r = readByte() - 2;

								c = script[pc++];
								int target = script[pc++];

								// Stores the text's size in 1/64-cell units.
								writeVar(c, toCellX(getTextWidth(r) << 7));
								writeVar(target, toCellY(getTextHeight(r) << 7));

								break;
							}

							case 18:
								r = readByte();

								c = readUShort();

								if (accumulator == r)
								{
									pc = c;

									nextPc = pc;
								}

								break;

							case 19:
								r = readByte();

								c = readUShort();

								if (accumulator != r)
								{
									pc = c;

									nextPc = pc;
								}

								break;

							case 21:
								writeVar(script[pc++], readInt());

								break;

							case 24:
								CGame.running = false;
								return true;

							case 27:
								// The target is freed when its turn comes in updateObjects.
								if (objIndex < objCount && objects[objIndex] != null)
									objects[objIndex].finished = true;

								break;

							case 28:
								// Position in 1/64 cells. Example: posX 40 with cellW 16 gives
								// 160.
								writeVar(script[pc++], toCellX(fixedX));

								break;

							case 29:
								writeVar(script[pc++], toCellY(fixedY));

								break;

							case 30:
								scrollMode = script[pc++];

								break;

							case 31:
								r = readByte() - 2;

								c = readByte();

								drawEffect(4, readByte(), readByte(), r, c);

								break;

							case 32:
								r = readByte();

								// Packs two operands into one value, the second in bits 4 and up.
								c = readByte() | readByte() << 4;

								drawEffect(5, readByte(), readByte(), c, r);

								break;

							case 33:
								writeVar(script[pc++], accumulator = cellX);

								break;

							case 35:
								GameState.loadKeyLayout((byte) readByte());

								break;

							case 36:
								writeVar(script[pc++], objIndex);

								break;

							case 38:
								accumulator = saveRecords() ? 1 : 0;

								break;

							case 39:
								accumulator = loadRecords() ? 1 : 0;

								break;

							case 41:
								if (readByte() == 0)
									CGame.debugMode = false;
								else
									CGame.debugMode = true;
								break;

							case 42:
								if (readByte() == 0)
									CGame.debugInfo = false;
								else
									CGame.debugInfo = true;
								break;

							case 50:
								// Same offset-by-2 text numbering as the draw opcodes.
								saveOffset = readByte() - 2;

								saveCount = readByte();

								break;

							case 52:
							{
								r = script[pc++];
								c = readByte() - 2;
								int pos = readByte();

								// Reads a character of a text, or 0 when pos is outside it.
								if (getTextLength(c) > pos && pos >= 0)
									writeVar(r, textData[textOffsets[c] + pos]);
								else
									writeVar(r, 0);

								break;
							}

							case 53:
							{
								char ch = (char) readByte();

								setTextChar(readByte() - 2, readByte(), ch);

								break;
							}

							case 62:
								r = readByte();

								c = readByte();

								// Moves the camera to a tile at once and zeroes the pan deltas.
								targetPanX = r * tileWidth << 7;
								targetPanY = c * tileHeight << 7;

								clampPan();

								camX = targetPanX;
								camY = targetPanY;

								deltaX = 0;
								deltaY = 0;

								viewX = (camX - centerXFixed) >> 7;
								viewY = (camY - centerYFixed) >> 7;

								followTarget = true;

								scrollChanged = true;

								break;

							case 66:
							{
								r = script[pc++];
								c = readUShort();
								int index = readByte() << 2;

								// 32-bit little-endian table entry at index*4.
								writeVar(r, (script[c + index] & 0xff) + ((script[c + index + 1] & 0xff) << 8) + ((script[c + index + 2] & 0xff) << 16) + (script[c + index + 3] << 24));

								break;
							}

							case 68:
								r = script[pc++];

								accumulator = (readVar(r)) & (argMode == 0 ? script[pc++] : readVar(script[pc++]));

								writeVar(r, accumulator);

								break;

							case 69:
								r = script[pc++];

								accumulator = (readVar(r)) | (argMode == 0 ? script[pc++] : readVar(script[pc++]));

								writeVar(r, accumulator);

								break;

							case 73:
								sortPasses += script[pc++] & 0xff;

								break;

							case 76:
								r = script[pc++];

								writeVar(r, Math.abs(readVar(r)));

								break;

							case 79:
								r = readByte() - 2;
								c = textOffsets[r];
								// Resets a text to "|", adds a terminator when the slot has room,
								// and marks its cached width stale with -1.
								textData[c] = '|';
								c++;
								if (c < textOffsets[r + 1])
								{
									textData[c] = 0;
								}
								textWidths[r] = -1;
								break;

							case 80:
							{
								r = readByte() - 2;
								c = readByte() - 2;

								short end = textOffsets[c + 1];
								int dest = textOffsets[r];

								// Copies text c into r up to c's terminator or the end of r's
								// slot.
								for (int i = textOffsets[c]; i < end && textData[i] != 0 && dest < textOffsets[r + 1]; i++)
								{
									textData[dest] = textData[i];
									dest++;
								}

								if (dest < textOffsets[r + 1])
								{
									textData[dest] = 0;
								}
								textWidths[r] = -1;
								break;
							}

							case 83:
								writeVar(script[pc++], toCellX(getTextWidth(readByte() - 2) << 7));

								break;

							case 84:
								accumulator = GameState.lastPressedGroup;

								writeVar(script[pc++], accumulator);

								break;

							case 86:
								// Each unit outweighs 1000 pixels of posY in the draw sort.
								// Example: bias 1 draws after any object with bias 0 and posY
								// below 1000.
								depthBias = readByte() * 1000;

								break;

							case 95:
								r = script[pc++];
								c = script[pc++];

								writeVar(r, viewWidth);
								writeVar(c, viewHeight);

								break;

							case 97:
								r = script[pc++];

								c = readByte();

								if (c != 0)
									writeVar(r, readVar(r) % c);

								break;

							case 119:
							{
								r = readByte() - 2;

								int pos = readByte();

								c = readByte();

								int signed = readByte();

								StringBuffer text = new StringBuffer(getText(r));

								// An out-of-range position appends. The unsigned form prints c as
								// 32 bits, so -1 becomes 4294967295.
								if (pos < 0 || pos > text.length())
									pos = text.length();

								if (signed != 0)
									text.insert(pos, String.valueOf(c));
								else
									text.insert(pos, String.valueOf(c & 0xFFFFFFFFL));

								setText(r, text.toString());

								break;
							}

							case 124:
								textFile = readString();

								loadTextFile(textFile);

								break;

							case 134:
								images = new Image[readByte()];

								break;

							case 136:
							{
								String fileName = "/" + readString();

								images[imageIndex] = null;

								images[imageIndex] = loadImageWithPalette(fileName, null);

								break;
							}

							case 137:
								images[imageIndex] = null;

								break;

							case 138:
								drawImage(imageIndex, readByte(), readByte());

								break;

							case 139:
								imageIndex = readByte();

								break;

							case 142:
								setText(readByte() - 2, Integer.toString(readByte()));

								break;

							case 146:
								textWidths[readShort() - 2] = -1;

								break;

							case 147:
								// The wrap width is a cell count times cellW, in pixels.
								accumulator = wrapText(readByte(), readByte() - 2, readByte() - 2, readByte() * cellW);

								break;

							case 151:
								r = script[pc++];

								c = script[pc++];

								writeVar(r, images[imageIndex].getWidth());
								writeVar(c, images[imageIndex].getHeight());

								break;

							case 161:
								GameState.clearFlags();

								// Clears pending key flags and yields until the key wait ends.
								waitForKey = (byte) readByte();

								return false;

							case 165:
								accumulator = GameState.keyLayout;

								break;

							case 167:
								r = script[pc++];
								c = 1;
								c <<= (argMode == 0 ? script[pc++] : readVar(script[pc++]));
								// Leaves the masked bit itself in the accumulator, not 1. Example:
								// bit 3 set gives 8.
								accumulator = readVar(r) & c;
								break;

							case 168:
							{
								r = script[pc++];
								int bit = readByte();
								int set = readByte();
								if (set == 0)
									accumulator = readVar(r) & ~(1 << bit);
								else
									accumulator = readVar(r) | set << bit;
								writeVar(r, accumulator);
								break;
							}

							case 169:
							{
								r = readByte();
								c = readUShort();
								int index = readByte() << 2;
								script[c + index] = (byte) (r & 0xFF);
								script[c + index + 1] = (byte) ((r >> 8) & 0xFF);
								script[c + index + 2] = (byte) ((r >> 16) & 0xFF);
								script[c + index + 3] = (byte) ((r >> 24) & 0xFF);
								break;
							}

							case 170:
								writeVar(script[pc++], (readByte() * cellW) >> 6);
								break;

							case 171:
								writeVar(script[pc++], (readByte() * cellH) >> 6);
								break;

							case 177:
								writeVar(script[pc++], getTextLength(readByte() - 2));
								break;

							case 225:
								loadingBarOn = true;

								break;

							case 231:
								// Command 8 with a zero size clears the clip rectangle; otherwise
								// it sets one of this size.
								drawRect((short) 8, (short) (toPixelX(readShort()) >> 7),
									(short) (toPixelY(readShort()) >> 7),
									(short) readShort(),
									(short) readShort());

								break;

							case 233:
								// Starts a return stack at the given script offset; the top bit
								// marks stack mode.
								returnAddr = (short) (readUShort() | 0x8000);

								break;

							case 240:
								pc++;

								break;

							case 255:
								switch (script[pc++] & 255)
								{
									case 2:
										System.err.println(readString());

										break;

									case 3:
										r = readByte();

										System.err.println("ObjID: " + objectId + "   Break " + r);
										break;

									default:
										break;
								}

								break;

							default:
								break;
						}

						break;

					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any error stops the game and removes the object.
			e.printStackTrace();

			CGame.running = false;

			return true;
		}
	}
}
