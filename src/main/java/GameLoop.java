/*
 * Runs the game on its own thread as a small state machine. State -1 idles until setResumeFlag
 * sets it to 0; state 0 ticks the GameScreen and, because its canUpdate returns true, switches at
 * once to state 1; state 1 ticks the RaceScreen held in world from then on. handleKey routes each
 * key: it toggles pause, opens the pause menu or hands the key to world. Pausing records
 * pauseStart so that resume can shift the race's start time past the paused span.
 */
import javax.microedition.lcdui.Canvas;

public final class GameLoop implements Runnable {
	
	GameCanvas canvas = null;
	
	private GameScreen screen;
	public RaceScreen world;
	private boolean firstFrame;
	private int state;
	/**
	 * volatile so that a stop called on another thread ends the run loop.
	 */
	public volatile boolean stopped;
	private boolean resumeFlag;
	private Thread thread;

    public long pauseStart = 0;

	public final void stop() {
		stopped = true;
		this.thread = null;
		world.start();
	}
	
	public final void resume() {
		// Example: startTime 10000, paused at 25000 and resumed at 28000 gives a new startTime of
		// 13000, so the 3000 ms pause does not count as race time.
		world.startTime = world.startTime+(System.currentTimeMillis() - pauseStart);
		pauseStart = 0;
	}


    public final void handleKey(int key) {
			if (key == -7 || key == Canvas.KEY_POUND || key == 22 || key == -22) { //Pause
				if (!canvas.paused) {
					canvas.paused = true;
					pauseStart = System.currentTimeMillis();
					canvas.repaint();
				} else {
					canvas.paused = false;
					resume();
				}
			} else {
				// Left soft key, '*', 21 and -21 open the pause menu.
				if (key == -6 || key == Canvas.KEY_STAR || key == 21 || key == -21) {
					canvas.openPauseMenu();
					pauseStart = System.currentTimeMillis();
				} else {
					world.keyPressed(key);
				}				
			}
	}
	
	public final void forwardKeyReleased(int key) 
	{
      world.keyReleased(key);
	}
	
	protected final void forwardKeyRepeated(int key) 
	{
      world.keyRepeated(key);
	}
	

	public GameLoop(GMIDlet parent, GameCanvas canvas) {
		this.canvas = canvas;
		firstFrame = true;
		// -1 keeps run idle until setResumeFlag moves it to state 0.
		state = -1;
		stopped = false;
		try {
			screen = new GameScreen();
			screen.gameLoop = this;
			world = new RaceScreen();
			world.gameLoop = this;
			world.initScreen();
			world.setDifficulty(this.canvas.difficulty);
	    } catch (Exception exception) {
	       System.out.println("====GameMIDlet===exception==" + exception);
	       exception.printStackTrace();
	    }
	}

	public final void start() {
		try {
			screen.startGame();
			thread = new Thread(this);
			thread.start();
		} catch (Exception exception) {
			System.out.println("====startApp1===exception==" + exception);
			exception.printStackTrace();
		}
	}

	public final void setResumeFlag(boolean resumeFlag) {
		this.resumeFlag = resumeFlag;
		state = 0;
	}

	public final void run() {	
		boolean worldRunning = world.isRunning();
		while (!stopped) {
			try {
				if (canvas.paused) {
				    // While paused, the loop only checks the flag every 10 ms.
				    Thread.sleep(10);
				} else {
					boolean done = false;
					if (state == 0) {
						screen.tick();
						done = screen.canUpdate();
					} else if (state == 1) {
						world.tick();
						done = world.canUpdate();
					}
					if (done) {
						switch (state) {
							case 0: {
								if (state != 1) {
									state = 1;
									if (resumeFlag) {
										if ((!world.canUpdate()) && !firstFrame) {
											world.repaintCanvas();
										}
										world.start();
									} else if (world.canUpdate()) {
										world.start();
									}
									firstFrame = false;
								}
							}
							continue;
							default:
							continue;
						}
					}
					if (worldRunning != world.isRunning()) {
						worldRunning = world.isRunning();
					}			
				}
			} catch (Exception exception) {
				// Exceptions are logged and the loop keeps running.
				System.out.println("=======run()=========" + exception
						+ "==" + state);
			}
		}
		System.out.println("=======run()====End=====" + stopped);
	}
}
