import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuExitTest {

	@Test
	public void pauseMenuExitEndsTheMidlet() throws Exception {
		GameCanvas canvas = RunningGame.start();
		canvas.screenState = 20;
		RunningGame.race();
		canvas.keyPressed('*');
		assertEquals(116, canvas.screenState);
		canvas.keyPressed('2');
		canvas.keyPressed('5');
		assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
