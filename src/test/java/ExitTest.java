/*
 * Checks that pressing '5' on menu state 6 closes the game, so the emulator no longer reports
 * GMIDlet's instance as its current MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void menuExitEndsTheMidlet() throws Exception {
		GameCanvas canvas = RunningGame.start();
		assertSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		canvas.screenState = 6;
		canvas.keyPressed('5');
		assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
