import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: key presses and releases, through the key layout of k.map, as events for the scripts. */
public class KeyTest
{
	static GameState canvas;

	/** k.map: records of a code byte and 81 key bytes, three to a button group. */
	@BeforeClass
	public static void start() throws Exception
	{
		// Each record is 82 bytes. A key at offset i among its 81 key bytes belongs to group i /
		// 3, so offset 6 is group 2 and offset 42 is group 14.
		byte[] map = new byte[3 * 82];
		map[0] = 3;
		map[1] = 53; // layout 3, skipped on the way to 0: '5' in group 0
		map[82] = 0;
		map[83] = 1; // -3, left: group 0
		map[83 + 6] = 3; // -1, up: group 2 ...
		map[83 + 8] = 53; // ... with '5'
		map[83 + 42] = 1; // left in group 14 too
		map[164] = 1;
		map[165] = 50; // layout 1: '2' in group 0
		map[165 + 3] = 2; // -4, right: group 1
		Phone.boot();
		Resources.cacheBytes( "/k.map", map );
		CGame.gameScreen.startGame();
		canvas = CGame.gameScreen;
	}

	@Before
	public void layoutZero()
	{
		// The canvas and its flags are static and shared by the tests, so each test starts from
		// layout 0 with no flags and no wait.
		assertTrue( GameState.loadKeyLayout( 0 ) );
		GameState.clearFlags();
		Resources.waitForKey = 0;
	}

	@Test
	public void pressesAndReleasesBecomeScriptEventsAndALayoutSwitch()
	{
		Phone.script( 19, 0, Phone.w( 15 ), // pressed group 0: call 15
				46, 0, Phone.w( 18 ), // released group 0: call 18
				63, 84, 3, // global 3 = the last pressed group
				17, 5, Phone.w( 0 ),
				11, 1, 15, // 15
				11, 2, 15 ); // 18
		// This starts at -1, so a 0 afterwards shows the press wrote group 0.
		ScriptEngine.variables[3] = -1;
		canvas.keyPressed( -3 );
		Phone.frames( 2 );
		assertEquals( 1, ScriptEngine.variables[1] ); // once for one press
		assertEquals( 0, ScriptEngine.variables[2] );
		assertEquals( 0, ScriptEngine.variables[3] );
		canvas.keyReleased( -3 );
		Phone.frames( 1 );
		assertEquals( 1, ScriptEngine.variables[2] );

		Phone.script( 63, 161, 1, 63, 35, 1, 17 ); // wait for a press, then layout 1
		Phone.frames( 1 );
		assertEquals( 1, Resources.waitForKey );
		canvas.keyPressed( -1 );
		// The press ends the wait at once, before any frame runs.
		assertEquals( 0, Resources.waitForKey );
		assertEquals( 1, GameState.pressedFlags[2] );
		// This frame runs the switch to layout 1, where 50 is '2' in group 0.
		Phone.frames( 1 );
		canvas.keyPressed( 50 );
		assertEquals( 1, GameState.pressedFlags[0] );
		assertEquals( 1, GameState.keyLayout );
	}

	@Test
	public void layoutsSkipOtherRecordsAndMapBytesBelowTwentyThroughKeyMap()
	{
		// No record has code 9.
		assertFalse( GameState.loadKeyLayout( 9 ) );
		assertTrue( GameState.loadKeyLayout( 1 ) );
		canvas.keyPressed( -4 ); // byte 2: keyMap[1]
		canvas.keyPressed( 50 ); // 50 is a key code itself
		canvas.keyPressed( 53 );
		// 53 is no key of layout 1, so group 2 stays clear.
		assertArrayEquals( new byte[] { 1, 1, 0 }, java.util.Arrays.copyOf( GameState.pressedFlags, 3 ) );
	}

	@Test
	public void aKeyMarksEveryGroupItIsInAndTheLastPressedGroupBelowThirteen()
	{
		canvas.keyPressed( 53 ); // the second key of group 2
		assertEquals( 2, GameState.lastPressedGroup );
		canvas.keyPressed( -3 );
		assertEquals( 1, GameState.pressedFlags[0] );
		assertEquals( 1, GameState.pressedFlags[14] );
		assertEquals( 1, GameState.heldFlags[14] );
		assertEquals( 1, GameState.pressedFlags[30] );
		// Group 14 is not below thirteen, so the last pressed group is 0 again.
		assertEquals( 0, GameState.lastPressedGroup );

		canvas.keyReleased( -3 );
		assertEquals( 1, GameState.releasedFlags[0] );
		assertEquals( 1, GameState.releasedFlags[14] );
		assertEquals( 0, GameState.heldFlags[14] );
		assertEquals( 0, GameState.heldFlags[30] );
		// Group 2 is still held from the press of 53, which was never released.
		assertEquals( 1, GameState.heldFlags[2] );
	}

	@Test
	public void waitingForAReleaseLetsPressesThrough()
	{
		Phone.script( 63, 161, 2, 17 );
		Phone.frames( 1 );
		canvas.keyPressed( -1 );
		// A wait for a release is not ended by a press.
		assertEquals( 2, Resources.waitForKey );
		assertEquals( 1, GameState.pressedFlags[2] );
		canvas.keyReleased( -1 ); // clears the waiting and every flag first
		assertEquals( 0, Resources.waitForKey );
		assertEquals( 0, GameState.pressedFlags[2] );
		assertEquals( 1, GameState.releasedFlags[2] );
	}
}
