import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: the quit opcode, or a script error, ends the MIDlet through the canvas's loop. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class QuitTest
{
	@Test
	public void a_rightSoftKeyRunsTheQuitOpcodeAndTheMidletEnds() throws Exception
	{
		Phone.boot().startApp();
		// followTarget turning true shows that the canvas's own loop has run the start.
		assertTrue( Phone.await( () -> Resources.followTarget ) );
		assertTrue( CGame.soundOn );

		CGame.gameScreen.keyPressed( -7 );
		assertTrue( Phone.await( () -> Phone.destroyed ) );
		assertFalse( CGame.running );
		// the loop's way out pauses first, keeping the sound state
		assertFalse( CGame.soundOn );
	}

	@Test
	public void b_aScriptErrorEndsTheMidletToo() throws Exception
	{
		// This undoes what a_ left: destroyed set and the loop stopped.
		Phone.destroyed = false;
		// run() then works on this thread and returns once the error ends the MIDlet.
		CGame.running = CGame.screenReady = true;
		// a random number modulo 0 divides by zero
		Phone.script( 63, 9, 1, 0 );
		CGame.gameScreen.run();
		assertTrue( Phone.destroyed );
		assertFalse( CGame.running );
	}
}
