/*
 * Runs races in the shared headless game and checks the setup screens, a whole race up to the
 * scorecard, pausing, the in-race menu, and how top scores are saved. A race is entered by setting
 * screenState to 20 and letting RunningGame.race wait for state 10 with inGame set. Private fields
 * of the canvas and of RaceScreen are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

	private GameCanvas canvas;

	@Before
	public void startGame() throws Exception {
		canvas = RunningGame.start();
	}

	/**
	 * Waits up to ten seconds for the race's flagCount to reach 6, the moment the tests treat as
	 * the start lights being over.
	 */
	private RaceScreen raceAfterStartLights() throws Exception {
		canvas.screenState = 20;
		final RaceScreen world = RunningGame.race();
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) RunningGame.field(world, "flagCount")) == 6;
			}
		});
		return world;
	}

	@Test
	public void setupReachesTheRaceWithTheChosenDifficultyAndCar() throws Exception {
		canvas.screenState = 0;
		// '5' on state 0 opens setup at 21. Four presses of '6' end on difficulty 1; the test
		// checks only that end value.
		canvas.keyPressed('5');
		assertEquals(21, canvas.screenState);
		canvas.keyPressed('6');
		canvas.keyPressed('6');
		canvas.keyPressed('6');
		canvas.keyPressed('6');
		assertEquals(1, canvas.difficulty);
		canvas.keyPressed('5');
		assertEquals(203, canvas.screenState);
		// Painting is held so that each paint below advances the car slide by exactly one frame.
		RunningGame.holdPainting();
		canvas.keyPressed('4');
		// 5 px a frame: the slide passes the whole 150 px slot on the 32nd frame
		for (int i = 0; i < 31; i++) {
			RunningGame.paint();
		}
		assertEquals("the car changes only when the slide ends", 0, canvas.carIndex);
		RunningGame.paint();
		// The 32nd paint ends the slide, and '4' from car 0 has selected car 4.
		assertEquals(4, canvas.carIndex);
		GMIDlet.display.setCurrent(canvas);
		canvas.keyPressed('5');
		assertEquals(20, canvas.screenState);
		RaceScreen world = RunningGame.race();
		assertEquals(1, canvas.difficulty);
		assertEquals(4, canvas.carIndex);
		// The race copies the chosen difficulty into its own raceDifficulty field.
		assertEquals(1, RunningGame.field(world, "raceDifficulty"));
	}

	@Test
	public void wholeRaceEndsOnGameOverAndTheScorecardShowsTheFinalScore() throws Exception {
		canvas.screenState = 20;
		RaceScreen world = RunningGame.race();
		// '2' is pressed once, and the car is then left alone until the game reaches state 14.
		canvas.keyPressed('2');
		// Without steering the car slows at the edge on every bend: three laps take about seven minutes.
		RunningGame.waitFor(10 * 60000, new RunningGame.Condition() {
			public boolean holds() {
				return canvas.screenState == 14;
			}
		});
		canvas.keyPressed('5');
		assertEquals(15, canvas.screenState);
		int drivingScore = Integer.parseInt((String) RunningGame.field(world, "scoreText"));
		int rank = Integer.parseInt((String) RunningGame.field(canvas, "rankText"));
		// The final score is drivingScore / 10 plus 100 for each place above ninth. For example, a
		// driving score of 4530 at rank 3 gives 453 + 600 = 1053.
		assertEquals(drivingScore / 10 + (9 - rank) * 100, Integer.parseInt(canvas.score));
		// raceTime must be two digits, a colon and two digits.
		assertTrue(((String) RunningGame.field(canvas, "raceTime")).matches("\\d\\d:\\d\\d"));
	}

	@Test
	public void pauseKeepsThePausedTimeOutOfTheRaceTime() throws Exception {
		RaceScreen world = raceAfterStartLights();
		long startTime = world.startTime;
		canvas.keyPressed('#');
		assertTrue(canvas.paused);
		// the pause title: white text on a black band across the middle of the screen
		int[] title = FontTest.ink(RunningGame.paint(), 0xFFFFFF, 150, 176);
		assertTrue("no pause title", title[1] > 0);
		long paused = System.currentTimeMillis();
		Thread.sleep(1000);
		canvas.keyPressed('#');
		long pause = System.currentTimeMillis() - paused;
		assertFalse(canvas.paused);
		// Resuming moves startTime forward by the paused span, give or take 100 ms, so race time
		// leaves out the pause. A measured pause of 1010 ms must shift startTime by 910 to 1110
		// ms.
		assertEquals(pause, world.startTime - startTime, 100);
	}

	@Test
	public void pauseMenuEntriesGoWhereTheySay() throws Exception {
		canvas.screenState = 20;
		RaceScreen world = RunningGame.race();
		// '*' during a race opens the in-race menu at state 116. Its first entry, chosen with '5',
		// resumes the same RaceScreen.
		canvas.keyPressed('*');
		assertEquals(116, canvas.screenState);
		canvas.keyPressed('5');
		assertEquals("Continue", 10, canvas.screenState);
		assertTrue(canvas.inGame);
		assertFalse(canvas.paused);
		assertEquals(world, ((GameLoop) RunningGame.field(canvas, "game")).world);

		canvas.keyPressed('*');
		// '8' then '5' picks the next entry, which drops the game loop and returns to setup at 21.
		canvas.keyPressed('8');
		canvas.keyPressed('5');
		assertEquals("New Game", 21, canvas.screenState);
		assertEquals(null, RunningGame.field(canvas, "game"));

		canvas.screenState = 20;
		RunningGame.race();
		canvas.keyPressed('*');
		// Moving up from the first entry reaches the last ones: one '2' is the exit in
		// PauseMenuExitTest, and two reach the main menu.
		canvas.keyPressed('2');
		canvas.keyPressed('2');
		canvas.keyPressed('5');
		assertEquals("Main Menu", 0, canvas.screenState);
		assertEquals(null, RunningGame.field(canvas, "game"));
	}

	@Test
	public void topScoresInsertInOrderAndComeBackFromTheRecordStore() throws Exception {
		// a first run: the game starts on an empty record store
		((RecordStore) RunningGame.field(GMIDlet.scoreStore, "rs")).closeRecordStore();
		RecordStore.deleteRecordStore("RaceDay");
		GMIDlet.playerName = null;
		GMIDlet.playerEmail = null;
		GMIDlet.scoreStore = new ScoreStore(GMIDlet.instance);

		// 500 falls between 900 and 400, so it becomes second and 100 drops out of the five.
		canvas.topScores = new int[] {900, 400, 300, 200, 100};
		canvas.score = "500";
		canvas.screenState = 15;
		canvas.keyPressed('5');
		assertEquals(200, canvas.screenState);
		assertEquals("@900#500$400%300^200&_-", RunningGame.field(GMIDlet.scoreStore, "gameData"));

		canvas.topScores = new int[5];
		// A fresh ScoreStore reloads the saved string and writes the scores back into
		// canvas.topScores, which was zeroed just before. The name that was null comes back empty.
		new ScoreStore(GMIDlet.instance);
		assertArraysEqual(new int[] {900, 500, 400, 300, 200}, canvas.topScores);
		assertEquals("", GMIDlet.playerName);
	}

	private static void assertArraysEqual(int[] expected, int[] actual) {
		// Comparing the toString forms gives a readable failure message for int arrays.
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}
}
