import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: script objects running their bytecode every frame, and the rules it rests on. */
public class ScriptTest
{
	/**
	 * This is the engine's own array, so the fill below clears it too.
	 */
	static int[] g = ScriptEngine.variables;

	@BeforeClass
	public static void start() throws Exception
	{
		Phone.startGame();
	}

	@Before
	public void clearVariables()
	{
		Arrays.fill( ScriptEngine.variables, 0 );
	}

	@Test
	public void objectsRunTheirBytecodeEveryFrame()
	{
		Phone.script(
				53, Phone.w( 12 ), // spawn the counter at 12
				11, 60, // 3: local 0 += 1
				64 | 10, 0, 60, // global 0 += local 0
				17, // the frame ends
				5, Phone.w( 3 ),
				11, 1, // 12: global 1 += 1
				17, 5, Phone.w( 12 ) );
		Phone.frames( 3 );
		// The spawned object runs from its first frame, so it counts 3 in 3 frames, while local 0
		// adds 1 + 2 + 3.
		assertEquals( 1 + 2 + 3, g[0] );
		assertEquals( 3, g[1] );
	}

	@Test
	public void operandModesAndVariableNumbers()
	{
		// Operand bytes below 60 are globals, 60 to 119 own locals 0 to 59, and 120 to 127 globals
		// 57 to 64. 129 is the selected object's local 1.
		Phone.script(
				3, 60, Phone.w( 0xFF34 ), // local 0 = -204, the high byte signed
				64 | 0, 1, 60, // every operand a variable: global 1 = local 0
				0, 121, 7, // 120..127 are globals 57..64
				128 | 32, 2, 255, 58, 3, // a mask: only the second operand is a variable
				53, Phone.w( 26 ), // spawn: the new object is the selected one
				3, 129, Phone.w( 42 ), // its local 1 = 42
				64 | 0, 5, 129, // global 5 = its local 1
				17,
				64 | 0, 3, 129, // 26: with no selection another object's variable reads 0
				64 | 0, 4, 61, // global 4 = own local 1
				3, 119, Phone.w( 9 ), 64 | 0, 6, 119, // the last local, 59
				17 );
		Phone.frames( 1 );
		// 0xFF34 reads as 0x34 - 256 = -204.
		assertEquals( -204, g[1] );
		assertEquals( 7, g[58] );
		assertEquals( 255, Resources.colorRed );
		// Mask 2 makes the middle operand a variable, so green reads global 58, which is 7.
		assertEquals( 7, Resources.colorGreen );
		assertEquals( 3, Resources.colorBlue );
		assertEquals( 42, g[5] );
		assertEquals( 0, g[3] );
		assertEquals( 42, g[4] );
		assertEquals( 9, g[6] );
	}

	@Test
	public void branchesJumpsCallsAndTheReturnStackInTheScript()
	{
		Phone.script(
				8, 5, // accumulator = 5
				1, 5, 3, // 2: equal: skip from the offset byte to 7
				11, 1,
				2, 5, 3, // 7: equal: no branch
				11, 2,
				11, 3, // 12: loop: global 3 += 1
				14, 3, 5, // accumulator = global 3 < 5
				2, 0, -7, // not 0: back to 12 from the offset byte at 19
				4, 3, // 20: jump 3 from the offset byte
				11, 1,
				7, Phone.w( 39 ), // 24: call with one return address
				11, 4,
				63, 233, Phone.w( 51 ), // 29: a return stack at 51
				7, Phone.w( 42 ), // 33: a call that calls again
				11, 5,
				17,
				11, 6, 15, // 39
				7, Phone.w( 48 ), 11, 7, 15, // 42
				11, 8, 15, // 48
				0, 0, 0, 0 ); // 51: the stack
		Phone.frames( 1 );
		// Global 1 stays 0 because the first branch and the jump skip both of its adds. Global 3
		// counts the loop to 5.
		assertArrayEquals( new int[] { 0, 0, 1, 5, 1, 1, 1, 1, 1 }, Arrays.copyOf( g, 9 ) );
		// the stack in the script bytes holds the little-endian return addresses
		assertEquals( 36, ScriptEngine.script[51] );
		// Each return address takes two bytes: 33 + 3 = 36, then 42 + 3 = 45.
		assertEquals( 45, ScriptEngine.script[53] );
	}

	@Test
	public void arithmeticDivisionByZeroRandomAndDebugPrints()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr( new PrintStream( printed, true ) );
		try
		{
			Phone.script(
					0, 1, 9, 24, 1, 0, // divided by zero: stays 9
					0, 2, 20, 24, 2, 3, // 6
					0, 3, 7, 63, 97, 3, 0, // modulo 0: stays 7
					0, 4, 7, 63, 97, 4, 3, // 1
					0, 5, 3, 23, 5, -4, 63, 76, 5, // 3 * -4, abs: 12
					0, 6, 1, 30, 6, 4, 31, 6, 2, // 1 << 4 >> 2: 4
					0, 7, 12, 63, 68, 7, 10, 63, 69, 7, 1, // 12 & 10 | 1: 9
					0, 8, 5, 12, 8, 7, // -2
					63, 9, 9, 10, // a random number below 10
					63, 255, 2, "hello", 63, 255, 3, 4,
					17 );
			Phone.frames( 1 );
		}
		finally
		{
			System.setErr( err );
		}
		// Dividing or taking modulo by zero keeps the value and the game runs on, unlike a random
		// number modulo 0.
		assertArrayEquals( new int[] { 9, 6, 7, 1, 12, 4, 9, -2 }, Arrays.copyOfRange( g, 1, 9 ) );
		assertTrue( g[9] >= 0 && g[9] < 10 );
		assertEquals( "hello\nObjID: 0   Break 4\n", printed.toString().replace( "\r", "" ) );
		assertTrue( CGame.running );
	}

	@Test
	public void finishingAndSpawningReuseSlotsAndDrawOrderFollowsY()
	{
		Phone.script(
				53, Phone.w( 25 ), 53, Phone.w( 34 ), 53, Phone.w( 43 ), // slots 1, 2, 3
				63, 27, // finishes slot 3 before it runs
				63, 73, 5, 17, // five sort passes
				53, Phone.w( 46 ), // 15: the next frame's spawn takes the free slot 3
				63, 73, 5, 17,
				5, Phone.w( 21 ),
				34, Phone.w( 0 ), Phone.w( 5 ), 17, 5, Phone.w( 30 ), // 25: y 88
				34, Phone.w( 0 ), Phone.w( 1 ), 17, 5, Phone.w( 39 ), // 34: y 24
				11, 1, 17, // 43
				34, Phone.w( 0 ), Phone.w( 3 ), 17, 5, Phone.w( 51 ) ); // 46: y 56
		Phone.frames( 1 );
		assertNull( ScriptEngine.objects[3] );
		// Objects draw in rising y, so object 2 at 24 comes before object 1 at 88.
		assertArrayEquals( new short[] { 0, 2, 1 }, Arrays.copyOf( ScriptEngine.activeOrder, 3 ) );
		Phone.frames( 1 );
		// Slot 3's code at 43 never ran, because it was finished before its turn.
		assertEquals( 0, g[1] );
		assertEquals( 4, ScriptEngine.objCount );
		// Opcode 34 places an object at a cell's centre: row 3 is 3 * 16 + 8 = 56.
		assertEquals( 56, ScriptEngine.objects[3].posY );
		assertEquals( 4, ScriptEngine.activeCount );
		assertArrayEquals( new short[] { 0, 2, 3, 1 }, Arrays.copyOf( ScriptEngine.activeOrder, 4 ) );

		// a return with no caller ends the object and frees its slot
		Phone.script( 15 );
		Phone.frames( 1 );
		assertNull( ScriptEngine.objects[0] );
	}

	@Test
	public void theArchiveTableOffsetsFindEachScript()
	{
		assertTrue( ScriptEngine.loadScript( 1, 0 ) );
		assertEquals( 33, ScriptEngine.script.length );
		assertEquals( 63, ScriptEngine.script[0] );
		assertEquals( 62, ScriptEngine.script[1] );
		assertEquals( 24, ScriptEngine.script[32] );
		// Script 0 names the map "*" and loads level 1, as loadLevel's scripts do.
		assertTrue( ScriptEngine.loadScript( 0, 0 ) );
		assertArrayEquals( Phone.code( 51, "*", 63, 11, 1 ), ScriptEngine.script );
		assertEquals( 1, ScriptEngine.fileVersion );
	}
}
