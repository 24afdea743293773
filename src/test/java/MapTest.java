/*
 * Builds two 20 by 20 maps over one 64 by 16 tile sheet, loads them as levels and checks what the
 * engine paints against colours computed from the same rules. sheet, orientation and tile are pure
 * functions, so mapColour can predict any map pixel without reading engine state, and
 * assertViewShowsMap compares a painted view with it at the current Resources.viewX and viewY.
 * Each test loads its level first, because the view, the back buffer and the map are shared static
 * state left behind by the test before.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 4: loading a level with its map, and the camera over the wrapping back buffer. */
public class MapTest
{
	static final int MAGENTA = 0xFFFF00FF;

	/** The tile sheet: four 16 by 16 tiles, each with four coloured quarters. */
	static int sheet( int x, int y )
	{
		// Red tells the four tiles apart (40, 100, 160 and 220), and green and blue tell the
		// quarters apart, so a wrong tile, flip or offset shows as a wrong colour; x = 20, y = 3
		// gives 0xFF648040.
		return 0xFF000000 | (x / 16 * 60 + 40) << 16 | (x % 16 < 8 ? 0x80 : 0xFF) << 8 | (y < 8 ? 0x40 : 0xC0);
	}

	/** Both 20 by 20 maps: every orientation and tile. */
	static int orientation( int c, int r )
	{
		// Two bits: in mapColour, bit 0 mirrors a tile left to right and bit 1 mirrors it top to
		// bottom.
		return (c + r) & 3;
	}

	static int tile( int c, int r )
	{
		return (c * 3 + r) & 3;
	}

	static int mapColour( int x, int y )
	{
		int o = orientation( x / 16, y / 16 ), lx = x % 16, ly = y % 16;
		// The mirrored local coordinates index into the tile's 16 columns of the sheet; for x =
		// 20, y = 3, cell 1,0 has orientation 1 and tile 3, so lx 4 becomes 11 and the colour is
		// sheet(59, 3).
		return sheet( tile( x / 16, y / 16 ) * 16 + ((o & 1) != 0 ? 15 - lx : lx), (o & 2) != 0 ? 15 - ly : ly );
	}

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startGame();
		Phone.putFontLevel();
		Resources.cacheBytes( "/text.txt", Phone.textFile( "AB" ) );
		byte[] png = Phone.png( 64, 16, MapTest::sheet );
		Resources.cacheBytes( "/mp.png", png );
		Resources.cacheBytes( "/mq.png", png );
		// mp: a byte a tile, then tile flags; mq: 16 bits a tile and no flags
		byte[] mp = new byte[5 + 400 + 1 + 400], mq = new byte[5 + 800 + 1];
		// The header holds 20 columns and 20 rows and 16 by 16 pixel tiles, then 1 or 2 bytes a
		// tile, which the byte-tile test sees as useByteTiles.
		mp[0] = mp[1] = mq[0] = mq[1] = 20;
		mp[2] = mp[3] = mq[2] = mq[3] = 16;
		mp[4] = 1;
		mq[4] = 2;
		for( int i = 0; i < 400; i++ )
		{
			int c = i % 20, r = i / 20;
			// The orientation takes the top two bits, above the tile number; in mq it sits alone
			// in the second byte of each pair.
			mp[5 + i] = (byte) (orientation( c, r ) << 6 | tile( c, r ));
			mq[5 + 2 * i] = (byte) tile( c, r );
			mq[6 + 2 * i] = (byte) (orientation( c, r ) << 6);
			// (byte) (i * 7) wraps, so cell 45 stores 59, the value the byte-tile test expects.
			mp[406 + i] = (byte) (i * 7);
		}
		// The byte after the tiles is 1 here, ahead of the flag bytes, and stays 0 in mq, which
		// has no flags.
		mp[405] = 1;
		Resources.cacheBytes( "/mp.bin", mp );
		Resources.cacheBytes( "/mq.bin", mq );
	}

	/** The view shows the map at viewX, viewY, but where skip says. */
	static void assertViewShowsMap( Image view, int[] skip )
	{
		// Samples every third pixel of the 176 by 220 view; skip holds left, top, right and
		// bottom, with right and bottom exclusive.
		for( int y = 0; y < 220; y += 3 )
			for( int x = 0; x < 176; x += 3 )
				if( skip == null || x < skip[0] || x >= skip[2] || y < skip[1] || y >= skip[3] )
					assertEquals( x + "," + y, Integer.toHexString( mapColour( Resources.viewX + x, Resources.viewY + y ) ),
							Integer.toHexString( Phone.pixel( view, x, y ) ) );
	}

	@Test
	public void aLevelLoadsItsScriptTileMapFontTextsTileImageMapAndBackBuffer()
	{
		Phone.loadLevel( "lv", "mp", true );
		assertEquals( 33, ScriptEngine.script.length ); // script 1 of the archive
		assertEquals( 3, ScriptEngine.tileMap.frameCount );
		assertEquals( 450, ScriptEngine.tileMap.cellCount );
		assertEquals( 2, Resources.fonts[0].baseIndex );
		assertEquals( "AB", Resources.getText( 0 ) );
		assertEquals( 64, Resources.tileImage.getWidth() );
		assertEquals( 4, Resources.tilesPerRow );
		assertEquals( 20, Resources.mapCols );
		assertEquals( 16, Resources.tileWidth );
		assertFalse( Resources.skipTileDraw );
		assertEquals( 176 + 32, Resources.backBuffer.getWidth() );
		assertEquals( 220 + 16 + 32, Resources.backBuffer.getHeight() );
		// the progress bar that the script asked for went to 100 and is gone
		assertEquals( 100, Resources.loadingProgress );
		assertFalse( Resources.loadingBarOn );
	}

	@Test
	public void theCameraFollowsAnObjectOverTheMapClampedToItsEdges()
	{
		Phone.loadLevel( "lv", "mp", false );
		Phone.script( 63, 30, 1, // snap
				34, Phone.w( 10 ), Phone.w( 10 ), 63, 15, 17, // the centre of cell 10,10: 168,168
				9, 64, 16, 63, 15, 17, 5, Phone.w( 11 ) ); // 11: 16 pixels right, 4 down each frame
		Phone.frames( 1 );
		// The camera puts the object at the middle of the view, 88 across and 110 down, so 168
		// gives 80 and 58.
		assertEquals( 168 - 88, Resources.viewX );
		assertEquals( 168 - 110, Resources.viewY );
		assertViewShowsMap( Phone.paintView(), null );

		Phone.frames( 2 );
		// Three frames in, the view matches a single move of the object: 184 - 88 = 96 and 172 -
		// 110 = 62.
		assertEquals( 96, Resources.viewX );
		assertEquals( 62, Resources.viewY );
		assertViewShowsMap( Phone.paintView(), null );

		Phone.frames( 10 );
		// The map is 20 * 16 = 320 pixels each way, so the view stops at its far edges.
		assertEquals( 320 - 176, Resources.viewX );
		assertEquals( 320 - 220, Resources.viewY );
		assertViewShowsMap( Phone.paintView(), null );
	}

	@Test
	public void easedScrollingMovesAnEighthOfTheWayAFrame()
	{
		Phone.loadLevel( "lv", "mp", false );
		Phone.script( 63, 30, 1, 34, Phone.w( 5 ), Phone.w( 6 ), 63, 15, 17, // 88,104: clamped to 0,0
				63, 30, 0, 34, Phone.w( 15 ), Phone.w( 6 ), 63, 15, 17, 17, 17 ); // 248: clamped to 232
		Phone.frames( 1 );
		assertEquals( 0, Resources.viewX );
		assertEquals( 0, Resources.viewY );
		Phone.frames( 2 );
		// The first eased step covers an eighth of the 144 pixels from 88 to 232, which is 18.
		assertEquals( (232 - 88) / 8, Resources.viewX );
		Phone.frames( 1 );
		// Positions keep 7 fraction bits: 2304 for the first step plus 126 * 16 = 2016 for the
		// distance still left gives 4320, which shifts down to 33.
		assertEquals( ((232 - 88) * 128 / 8 + (232 - 106) * 128 / 8) >> 7, Resources.viewX );
		assertViewShowsMap( Phone.paintView(), null );
	}

	@Test
	public void aScrollRedrawsOnlyTheNewColumnAndRowOfTheRing()
	{
		Phone.loadLevel( "lv", "mp", false );
		Phone.script( 63, 30, 1, 34, Phone.w( 10 ), Phone.w( 10 ), 63, 15, 17,
				9, 64, 64, 63, 15, 17, 17, 17 ); // one cell right and down
		Phone.frames( 1 );
		// map cell 8,6 lives in ring slot 8,6; mark it
		Image ring = Resources.backBuffer;
		Graphics g = ring.getGraphics();
		g.setColor( MAGENTA );
		// Painting straight into the back buffer leaves a mark that survives only if no later
		// scroll redraws that slot.
		g.fillRect( 8 * 16, 6 * 16, 16, 16 );
		Phone.frames( 2 );
		assertEquals( 96, Resources.viewX );
		assertEquals( 74, Resources.viewY );
		// After the move, the view at 96,74 spans cells 6 to 16 across and 4 to 18 down; the test
		// checks columns 6 to 17 and rows 4 to 18, finds cell c,r at ring slot c mod 12, r mod 15,
		// and expects every cell to be fresh except the marked one.
		for( int c = 6; c < 18; c++ )
			for( int r = 4; r < 19; r++ )
				assertEquals( c + "," + r, Integer.toHexString( c == 8 && r == 6 ? MAGENTA : mapColour( c * 16 + 3, r * 16 + 3 ) ),
						Integer.toHexString( Phone.pixel( ring, c % 12 * 16 + 3, r % 15 * 16 + 3 ) ) );
		// The marked cell sits at 32,22 in the view, so that square is left out of the comparison.
		int x = 8 * 16 - 96, y = 6 * 16 - 74;
		assertViewShowsMap( Phone.paintView(), new int[] { x, y, x + 16, y + 16 } );
	}

	@Test
	public void aRectangleOfTheViewIsLeftUnpainted()
	{
		Phone.loadLevel( "lv", "mp", false );
		Phone.script( 63, 30, 1, 34, Phone.w( 10 ), Phone.w( 10 ), 63, 15,
				63, 231, Phone.w( 256 ), Phone.w( 128 ), Phone.w( 0 ), Phone.w( 0 ), 17 ); // 64 by 32 at 88,110
		Phone.frames( 1 );
		Image view = Phone.paintView(); // the scripts' draw commands set the hole for the next paint
		Phone.fill( view, MAGENTA );
		Resources.paintView( view.getGraphics() );
		// The hole covers 65 by 33 pixels, both far edges included, as the two magenta corners
		// show.
		assertViewShowsMap( view, new int[] { 88, 110, 88 + 65, 110 + 33 } );
		assertEquals( MAGENTA, Phone.pixel( view, 88, 110 ) );
		assertEquals( MAGENTA, Phone.pixel( view, 88 + 64, 110 + 32 ) );
		// Clearing the clip fields keeps the hole out of the paints of later tests.
		Resources.clipLeft = Resources.clipTop = Resources.clipRight = Resources.clipBottom = 0;
	}

	@Test
	public void byteAndSixteenBitTilesWithAndWithoutFlags()
	{
		Phone.loadLevel( "lv", "mp", false );
		assertTrue( Resources.useByteTiles );
		assertEquals( (byte) (45 * 7), Resources.tileFlags[45] );
		Phone.loadLevel( "lv", "mq", false );
		assertFalse( Resources.useByteTiles );
		assertEquals( 0, Resources.tileFlags[45] );
		assertEquals( 4, Resources.altTileStart );
		// Cell 12,9 centres at 200,152, which puts the view at 112,42 over the 16-bit tiles.
		Phone.script( 63, 30, 1, 34, Phone.w( 12 ), Phone.w( 9 ), 63, 15, 17 );
		Phone.frames( 1 );
		assertViewShowsMap( Phone.paintView(), null );
	}
}
