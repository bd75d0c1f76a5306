/*
 * Checks the start sequence: after the 21-step loading bar the canvas waits at state 113, '#'
 * leads to 99, and then '1' leads to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingBarLeadsToTheSoundQuestionThenSplashThenMenu() throws Exception {
		GameCanvas canvas = RunningGame.start();
		assertEquals(113, canvas.screenState);
		assertEquals("the loading bar ran full", 21, RunningGame.field(canvas, "stepCount"));
		canvas.keyPressed('#');
		assertEquals(99, canvas.screenState);
		canvas.keyPressed('1');
		assertEquals(0, canvas.screenState);
	}
}
