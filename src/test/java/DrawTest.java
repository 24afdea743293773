import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: what the scripts draw, through the bit buffer, the tile map's frames and the font. */
public class DrawTest
{
	static final int RED = Phone.RED, GREEN = Phone.GREEN, BLUE = Phone.BLUE, WHITE = Phone.WHITE;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startGame();
		Phone.putFontLevel();
		// Everything the level load and the scripts read is cached before loadLevel runs its
		// script.
		Resources.cacheBytes( "/text.txt", Phone.textFile( "AA", "AB|CDE", "A^" ) );
		Resources.cacheBytes( "/img.png", Phone.png( 4, 4, ( x, y ) -> GREEN ) );
		Phone.loadLevel( "lv", "*", false );
	}

	@Test
	public void spritesTextsNumbersRectanglesAndImages()
	{
		// Each frame ends at opcode 17 and jumps back to 0, so every frame queues the same draws.
		// Opcode 32 sets blue for the rectangles, and their 40 by 20 comes out as 10 by 5.
		Phone.script( 63, 62, 0, 0,
				18, 10, 10, 0, 25, 0, // the sprite
				18, 30, 10, 0, 25, 1, // the sprite flipped
				18, 10, 30, 0, 63, 31, 2, 0, 0, 0, // "AA"
				18, 60, 30, 0, 63, 31, 3, 0, 0, 0, // "AB|CDE" on two lines
				18, 10, 50, 0, 63, 31, 4, 42, 0, 0, // "A^" with 42
				18, 10, 70, 0, 63, 32, 7, 3, 1, 0, 0, // 7 zero-padded to 3
				18, 10, 90, 0, 63, 32, 7, 3, 0, 0, 0, // 7 space-padded to 3
				18, 70, 0, 0, 63, 31, 2, 0, 1, 0, // "AA" centred on 70
				32, 0, 0, 255,
				18, 100, 10, 0, 33, Phone.w( 0 ), Phone.w( 40 ), Phone.w( 20 ), Phone.w( 0 ), Phone.w( 0 ),
				18, 100, 30, 0, 33, Phone.w( 1 ), Phone.w( 40 ), Phone.w( 20 ), Phone.w( 0 ), Phone.w( 0 ),
				63, 134, 1, 63, 139, 0, 63, 136, "img.png", 18, 100, 50, 0, 63, 138, 0, 0,
				17, 5, Phone.w( 0 ) );
		// two frames: the first one writes where another test may have left the bit buffer
		Phone.frames( 2 );
		Image s = Phone.paintView();

		// The second 'A' starts an advance of 5 later, at 15, and its 6-wide glyph ends at 20.
		// "AA" is 11 wide, so centred on 70 it spans 65 to 75. Padding spaces take a digit's width
		// of 5, so the space-padded 7 starts at 20.
		int[][] expected = {
				{ 10, 10, GREEN }, { 13, 17, GREEN }, { 14, 10, BLUE }, { 17, 10, BLUE }, { 18, 10, WHITE },
				{ 30, 10, BLUE }, { 33, 10, BLUE }, { 34, 10, GREEN }, { 37, 10, GREEN },
				{ 10, 34, WHITE }, { 10, 35, RED }, { 20, 42, RED }, { 21, 35, WHITE },
				{ 60, 35, RED }, { 74, 45, RED }, { 76, 45, WHITE },
				{ 25, 55, RED }, { 26, 55, WHITE },
				{ 10, 75, RED }, { 25, 75, RED },
				{ 10, 95, WHITE }, { 19, 95, WHITE }, { 20, 95, RED }, { 25, 95, RED },
				{ 64, 5, WHITE }, { 65, 5, RED }, { 75, 5, RED }, { 76, 5, WHITE },
				{ 100, 10, BLUE }, { 109, 14, BLUE }, { 110, 10, WHITE }, { 100, 15, WHITE },
				{ 100, 30, BLUE }, { 109, 34, BLUE }, { 104, 32, WHITE }, { 110, 30, WHITE },
				{ 100, 50, GREEN }, { 103, 53, GREEN }, { 104, 50, WHITE } };
		for( int[] e : expected )
			assertEquals( e[0] + "," + e[1], Integer.toHexString( e[2] ), Integer.toHexString( Phone.pixel( s, e[0], e[1] ) ) );
	}

	@Test
	public void commandsCrossTheBitBufferWordsWithSignedTwelveBitPositions()
	{
		// The rectangle commands take the current colour, here red.
		Resources.colorRed = 255;
		Resources.colorGreen = Resources.colorBlue = 0;
		Resources.beginWrite( 0 );
		Resources.writeRectCommand( true, 7, -3, -2, 6, 5 ); // 76 bits: into the third word
		Resources.writeRectCommand( true, 11, 0, 0, 1, 1 ); // carries a colour and draws nothing
		Resources.writeRectCommand( true, 7, 100, 50, 2, 2 );
		Resources.writeRectCommand( true, 7, 2000, 60, 2, 2 ); // stays positive: off the screen
		Resources.writeRectCommand( true, 7, -2000, 60, 2001, 1 );
		Resources.writeBits( 0, 31 );
		Resources.beginRead( 0 );
		Image s = Image.createImage( 176, 220 );
		Phone.fill( s, WHITE );
		Resources.executeCommands( s.getGraphics(), null );

		// -3 + 6 and -2 + 5 leave columns and rows 0 to 2 on the screen, and -2000 + 2001 leaves
		// only column 0.
		int[][] expected = {
				{ 0, 0, RED }, { 2, 2, RED }, { 3, 0, WHITE }, { 0, 3, WHITE },
				{ 100, 50, RED }, { 101, 51, RED }, { 102, 50, WHITE },
				{ 0, 60, RED }, { 1, 60, WHITE }, { 175, 60, WHITE } };
		for( int[] e : expected )
			assertEquals( e[0] + "," + e[1], Integer.toHexString( e[2] ), Integer.toHexString( Phone.pixel( s, e[0], e[1] ) ) );
	}

	@Test
	public void aPaletteGoesIntoACopyAndNotIntoThePlainImage()
	{
		// both resources are read from the class path: pl.png is red, pp.png's palette blue
		assertEquals( BLUE, Phone.pixel( Resources.loadImageWithPalette( "/pl.png", "/pp.png" ), 0, 0 ) );
		// A second load with no palette still gives red, so the palette went into a copy and left
		// the plain image as it was.
		assertEquals( RED, Phone.pixel( Resources.loadImageWithPalette( "/pl.png", null ), 0, 0 ) );
	}

	@Test
	public void fontAdvancesLineHeightAndTextMeasures()
	{
		BitmapFont font = Resources.fonts[0];
		assertEquals( 2, font.baseIndex );
		// 'A' is the 6-wide glyph, so its advance is its width less one.
		assertEquals( 5, font.advances['A' - 32] );
		assertEquals( 7, font.advances['B' - 32] ); // both layers, from -2 to 6, less one
		assertEquals( 2, font.advances[0] ); // space: two thirds of 'A' less one
		// Character 160 gets the space's advance although its cell holds the glyph frame.
		assertEquals( 2, font.advances[160 - 32] );
		assertEquals( 10, font.getLineHeight() ); // 8 * 1.25
		// A length of -1 measures the whole array here, 5 + 7.
		assertEquals( 5 + 7, font.stringWidth( "AB".getBytes(), 0, -1 ) );

		// A text's width is its advances plus one: "AA" is 5 + 5 + 1.
		assertEquals( 5 + 5 + 1, Resources.getTextWidth( 0 ) );
		assertEquals( 10, Resources.getTextHeight( 0 ) );
		assertEquals( 3 * 5 + 1, Resources.getTextWidth( 1 ) ); // the widest line
		assertEquals( 20, Resources.getTextHeight( 1 ) );
		assertEquals( 5 + 3 * 5 + 1, Resources.getTextWidth( 2 ) ); // '^' holds three '0's
	}
}
