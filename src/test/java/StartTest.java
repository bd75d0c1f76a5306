import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadingBarLeadsToTheSoundQuestionThenSplashThenMenu() throws Exception {
		final GameCanvas canvas = RunningGame.start();
		assertEquals(111, canvas.screenState);
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() {
				RunningGame.paint();
				return canvas.screenState != 111;
			}
		});
		assertEquals(113, canvas.screenState);
		canvas.keyPressed('#');
		assertEquals(99, canvas.screenState);
		canvas.keyPressed('1');
		assertEquals(0, canvas.screenState);
	}
}
