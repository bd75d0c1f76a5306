import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuExitTest {

	@Test
	public void pauseMenuExitEndsTheMidlet() throws Exception {
		final GameCanvas canvas = RunningGame.start();
		canvas.screenState = 20;
		canvas.repaint();
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() {
				return canvas.inGame;
			}
		});
		canvas.keyPressed('*');
		assertEquals(116, canvas.screenState);
		canvas.keyPressed('2');
		canvas.keyPressed('5');
		assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
