import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the host starts CGame and the canvas runs the shipped start data. */
public class StartTest
{
	@Test
	public void startRunsScriptZeroThenTicksAndPaintsEveryFrameDelay() throws Exception
	{
		CGame game = Phone.boot();
		// the loading bar stands while loadingBarOn is set, and the game waits for a paint past it
		Resources.loadingBarOn = true;
		Resources.loadingProgress = 50;
		game.startApp();
		// At progress 50 the bar is orange near its left end but black 80 pixels right of that.
		assertTrue( Phone.await( () -> Phone.screenPixel( 13, 220 - 17 ) == 0xFFFF8000 ) );
		assertEquals( 0xFF000000, Phone.screenPixel( 13 + 80, 220 - 17 ) );
		// No game update runs while the loading bar stands.
		assertFalse( GameState.updating );

		Resources.loadingBarOn = false;
		CGame.gameScreen.repaint();
		// script 0 loaded level 1, whose script draws a 64 by 32 orange rectangle in the middle
		assertTrue( Phone.await( () -> Phone.screenPixel( 88, 110 ) == 0xFFFF8000 ) );
		assertEquals( 0xFFFF8000, Phone.screenPixel( 88 - 32, 110 - 16 ) );
		// The rectangle's left edge is at 88 - 32 = 56, so 55 must not be orange.
		assertNotEquals( 0xFFFF8000, Phone.screenPixel( 88 - 33, 110 ) );
		assertEquals( 33, ScriptEngine.script.length );
		assertEquals( 0, GameState.keyLayout );

		// the ticks go on, however fast the machine runs them
		long ticks = GameState.elapsedTime;
		assertTrue( Phone.await( () -> GameState.elapsedTime > ticks + 2 ) );

		// a paint that throws (here for want of a Graphics) leaves the next ones to run
		CGame.gameScreen.paint( null );
		// The screen is blanked so the orange seen next must come from a later paint.
		Phone.fill( Phone.screen, 0 );
		assertTrue( Phone.await( () -> Phone.screenPixel( 88, 110 ) == 0xFFFF8000 ) );
	}
}
