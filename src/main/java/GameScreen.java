/*
 * Screen for the loop's state 0. startGame always passes true to setResumeFlag, moving the loop to
 * state 0, and then loads world's images.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
	
	private int phase; 
	
	public final void startGame() {
			phase = 1;
			gameLoop.setResumeFlag(phase == 1);
			phase = 0;
			gameLoop.world.loadImages();
	}
	
	public final void start() {
			phase = 0;
			super.start();
	}
	
	public final void render(Graphics g) {
	 }
		
	public final void onKeyPressed(int keyCode, int action) {
	}
}
