import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: the scripts' texts, their slots and wrapping, in the font of the level. */
public class TextTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startGame();
		Phone.putFontLevel();
		byte[] texts = Phone.textFile( "AB", "CD", "", "", "", "extra~ordinary", "", "" );
		Resources.cacheBytes( "/text.txt", texts );
		Resources.cacheBytes( "/tx.txt", texts );
		Phone.loadLevel( "lv", "*", false );
	}

	@Test
	public void scriptsLoadSetAppendCopyInsertReadEditAndWrapTexts()
	{
		Phone.script( 63, 124, "tx.txt",
				63, 142, 4, 42, // text 2 = "42"
				63, 13, 4, 2, // text 2 += text 0
				63, 80, 5, 4, // text 3 = text 2
				63, 119, 5, 1, 7, 1, // 7 into text 3 at 1
				63, 52, 1, 5, 2, // global 1 = character 2 of text 3
				63, 53, (int) 'Z', 5, 0, // character 0 of text 3 = 'Z'
				63, 53, 0, 5, 1, // character 1 of text 3 deleted
				63, 177, 2, 5, // global 2 = length of text 3
				63, 147, 0, 8, 7, 3, 21, 3, // text 5 wrapped to 3 cells into texts 6 on, lines in global 3
				17 );
		Phone.frames( 1 );
		assertEquals( 8, Resources.textCount );
		assertEquals( "42AB", Resources.getText( 2 ) );
		// Text 3 starts as "42AB". Putting 7 at 1 gives "472AB", and character 2 is '2'. 'Z' at 0
		// gives "Z72AB", deleting 1 gives "Z2AB", and its length is 4.
		assertEquals( "Z2AB", Resources.getText( 3 ) );
		assertEquals( '2', ScriptEngine.variables[1] );
		assertEquals( 4, ScriptEngine.variables[2] );
		assertEquals( 2, ScriptEngine.variables[3] );
		// Text 5 breaks at its tilde, which shows as a hyphen at the line's end.
		assertEquals( "extra-", Resources.getText( 6 ) );
		assertEquals( "ordinary", Resources.getText( 7 ) );

		// a copy into a shorter slot stops at its end: the text after it stays
		Resources.cacheBytes( "/sm.txt", Phone.code( Phone.w( 2 ), Phone.w( 0 ), Phone.w( 4 ), Phone.w( 14 ), "AB|", "CDEFGHIJ|" ) );
		Phone.script( 63, 124, "sm.txt", 63, 80, 2, 3, 17 );
		Phone.frames( 1 );
		assertEquals( "CDEFGHIJ", Resources.getText( 1 ) );
		// tx.txt is loaded again so the other tests find its eight texts.
		Phone.script( 63, 124, "tx.txt", 17 );
		Phone.frames( 1 );
	}

	@Test
	public void slotsSetMeasureInsertUnsignedPadAndDelete()
	{
		Resources.setText( 2, "ABCDEF" );
		Resources.setText( 2, "AB" ); // the 0 after '|' cuts the longer text
		assertEquals( "AB", Resources.getText( 2 ) );
		assertEquals( 2, Resources.getTextLength( 2 ) );
		// Setting a text resets its cached width to -1.
		assertEquals( -1, Resources.textWidths[2] );

		Resources.setTextChar( 2, 4, 'Z' ); // past the end: padded with spaces
		assertEquals( "AB  Z", Resources.getText( 2 ) );
		Resources.setTextChar( 2, 9, (char) 0 );
		assertEquals( "AB  Z", Resources.getText( 2 ) );
		Resources.setTextChar( 2, 1, (char) 0 );
		assertEquals( "A  Z", Resources.getText( 2 ) );

		Phone.script( 63, 119, 4, 99, -1, 0, // -1 unsigned, past the end: appended
				63, 79, 3, // text 1 emptied
				17 );
		Phone.frames( 1 );
		// -1 read unsigned is 4294967295, and 99 is past the length of 4.
		assertEquals( "A  Z4294967295", Resources.getText( 2 ) );
		assertEquals( "", Resources.getText( 1 ) );
		assertEquals( 0, Resources.getTextLength( 1 ) );
	}

	@Test
	public void wrappingBreaksAtSpacesTildesAndForcedBars()
	{
		Resources.setText( 1, "AC|DE" );
		assertEquals( 1, Resources.wrapText( 0, 2, 1, 48 ) ); // '|' counts as a space
		assertEquals( "AC DE", Resources.getText( 2 ) );
		assertEquals( 2, Resources.wrapText( 2, 2, 1, 48 ) ); // a forced break
		assertEquals( "AC", Resources.getText( 2 ) );
		assertEquals( "DE", Resources.getText( 3 ) );

		Resources.setText( 1, "AC~DE" ); // a tilde that doesn't break goes
		assertEquals( 1, Resources.wrapText( 0, 2, 1, 48 ) );
		assertEquals( "ACDE", Resources.getText( 2 ) );

		Resources.setText( 1, "CCCC CCCC" );
		// At width 30 the two "CCCC" words can't share a line, so the lines are joined by a bar.
		assertEquals( 2, Resources.wrapText( 1, 2, 1, 30 ) ); // joined into one text
		assertEquals( "CCCC|CCCC", Resources.getText( 2 ) );
	}
}
