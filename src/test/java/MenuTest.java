/*
 * Drives the shared running game with key presses and checks the menu: how entries wrap, layout
 * after the emulator screen is resized, the scrolling help lines, the sound entry's label, and
 * where each sub-screen's back key leads. Every test gets the one game from RunningGame.start, so
 * tests set screenState directly instead of navigating to it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class MenuTest {

	private GameCanvas canvas;

	@Before
	public void startGame() throws Exception {
		canvas = RunningGame.start();
	}

	@Test
	public void menuWrapsAtBothEnds() {
		canvas.screenState = 0;
		// On state 0, '2' wraps to 6 and '8' wraps back to 0. '4' and '6' step the same way.
		canvas.keyPressed('2');
		assertEquals(6, canvas.screenState);
		canvas.keyPressed('8');
		assertEquals(0, canvas.screenState);
		canvas.keyPressed('4');
		assertEquals(6, canvas.screenState);
		canvas.keyPressed('6');
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void menuLaysOutForTheHandsetsOwnScreenSize() {
		// The finally block restores 240x320 because every later test in this JVM shares the same
		// game.
		resizeScreen(320, 240);
		try {
			canvas.screenState = 0;
			RunningGame.paint();
			assertEquals(320, canvas.screenWidth);
			assertEquals(240, canvas.screenHeight);
		} finally {
			resizeScreen(240, 320);
		}
	}

	/** Resizes the phone's screen as MicroEmulator's Resize button does. */
	private static void resizeScreen(int width, int height) {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	@Test
	public void helpTickerMovesItsLinesUpASlot() throws Exception {
		canvas.screenState = 1;
		canvas.keyPressed('5');
		assertEquals(23, canvas.screenState);
		// Painting is held so that only the paints below advance the help lines. slots is read
		// once, so the checks rely on the canvas shifting strings within this same array.
		RunningGame.holdPainting();
		final String[] slots = (String[]) RunningGame.field(canvas, "helpMessage");
		RunningGame.waitFor(10000, new RunningGame.Condition() {
			public boolean holds() {
				RunningGame.paint();
				// == compares identity, so the slot must hold the helpText string itself, not an
				// equal copy.
				return slots[5] == Text.helpText[0];
			}
		});
		// Twenty more paints are expected to move the first line from slot 5 up to slot 4 and
		// bring the second line into slot 5.
		for (int i = 0; i < 20; i++) {
			RunningGame.paint();
		}
		assertEquals(Text.helpText[0], slots[4]);
		assertEquals(Text.helpText[1], slots[5]);
		// Gives the display back to the canvas, because holdPainting took it away.
		GMIDlet.display.setCurrent(canvas);
	}

	@Test
	public void soundEntryLabelFollowsTheToggle() throws Exception {
		canvas.screenState = 113;
		// '#' answers the sound question at state 113, which leaves the label reading Sound Off.
		// Each '5' on entry 2 then flips both the label and soundOn.
		canvas.keyPressed('#');
		assertEquals("Sound Off", Text.menuLabels[2]);
		canvas.screenState = 2;
		canvas.keyPressed('5');
		RunningGame.paint();
		assertEquals("Sound On", Text.menuLabels[2]);
		assertEquals(true, RunningGame.field(canvas, "soundOn"));
		canvas.keyPressed('5');
		RunningGame.paint();
		assertEquals("Sound Off", Text.menuLabels[2]);
		assertEquals(false, RunningGame.field(canvas, "soundOn"));
	}

	@Test
	public void backFromEachScreenReturnsToItsOwnEntry() {
		// Each pair is a sub-screen and the menu state its back key returns to. Both '5' and '*'
		// are tried on each. State 202 is checked separately with '#'.
		int[][] screenAndEntry = {{23, 1}, {22, 3}, {201, 5}};
		for (int[] pair : screenAndEntry) {
			for (char key : new char[] {'5', '*'}) {
				canvas.screenState = pair[0];
				RunningGame.paint();
				canvas.keyPressed(key);
				assertEquals("back with " + key + " from " + pair[0], pair[1], canvas.screenState);
			}
		}
		canvas.screenState = 202;
		canvas.keyPressed('#');
		assertEquals(4, canvas.screenState);
	}
}
