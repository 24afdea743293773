/*
 * Checks that hiding the canvas releases held keys, raises pressed flags 30 and 31 and mutes the
 * sound, and that showing it again turns those flags into releases and brings back the earlier
 * sound state. A script then saves words and texts to the "Elocom" record store and loads them
 * back, and the test reads the raw record to check its layout.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 9: pausing and resuming the canvas, saving to and loading from "Elocom". */
public class PauseSaveTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startGame();
		Phone.putFontLevel();
		Resources.cacheBytes( "/text.txt", Phone.textFile( "", "HELLO", "WORLD" ) );
		Phone.loadLevel( "lv", "*", false );
	}

	@Test
	public void hidingClearsKeysMarksThePauseAndMutesShowingRestores()
	{
		GameState canvas = CGame.gameScreen;
		canvas.keyPressed( -3 );
		canvas.hideNotify();
		assertEquals( 0, GameState.heldFlags[0] );
		assertEquals( 0, GameState.pressedFlags[0] );
		assertEquals( 1, GameState.pressedFlags[31] );
		assertEquals( 1, GameState.pressedFlags[30] );
		assertFalse( CGame.soundOn );
		canvas.hideNotify(); // a second pause keeps the state saved by the first
		canvas.showNotify();
		assertEquals( 0, GameState.pressedFlags[31] );
		assertEquals( 1, GameState.releasedFlags[31] );
		assertEquals( 1, GameState.releasedFlags[30] );
		assertTrue( CGame.soundOn );

		CGame.soundOn = false;
		canvas.hideNotify();
		canvas.showNotify();
		// Muted before the pause, the sound stays off after showNotify, so resuming restores the
		// earlier state rather than switching the sound on.
		assertFalse( CGame.soundOn );
		CGame.soundOn = true;
	}

	@Test
	public void saveDataAndTextSlotsGoToTheRecordStoreAndComeBack() throws Exception
	{
		Phone.script( 63, 2, 99, 10, // save word 10 = 99
				63, 2, -2, 11, // save word 11 = -2
				63, 50, 3, 2, // text slots: texts 1 and 2
				63, 38, 21, 1, // save: global 1 = done
				17,
				63, 39, 21, 2, // 17: load: global 2 = done
				17 );
		Phone.frames( 1 );
		assertEquals( 1, ScriptEngine.variables[1] );

		RecordStore store = RecordStore.openRecordStore( "Elocom", false );
		assertEquals( 1, store.getNumRecords() );
		byte[] record = store.getRecord( 1 );
		store.closeRecordStore();
		// The record holds 5500 bytes of save data, followed by one 50-byte slot for each saved
		// text.
		assertEquals( 5500 + 2 * 50, record.length );
		// Each word takes two bytes, low byte first: word 10 = 99 lands at bytes 20 and 21, and -2
		// lands at bytes 22 and 23 as -2, -1.
		assertArrayEquals( new byte[] { 99, 0, -2, -1 }, java.util.Arrays.copyOfRange( record, 20, 24 ) );
		assertEquals( "HELLO", new String( record, 5500, 5 ) );
		// The last byte of a slot holds the text's length, 5 here.
		assertEquals( 5, record[5500 + 49] );
		assertEquals( "WORLD", new String( record, 5550, 5 ) );

		// Overwriting both copies before the next frame shows that the load restores them from the
		// store.
		ScriptEngine.saveData[20] = 0;
		Resources.setText( 1, "GONE" );
		Phone.frames( 1 );
		assertEquals( 1, ScriptEngine.variables[2] );
		assertEquals( 99, ScriptEngine.saveData[20] );
		assertEquals( "HELLO", Resources.getText( 1 ) );

		RecordStore.deleteRecordStore( "Elocom" );
		assertFalse( ScriptEngine.loadRecords() );
	}
}
