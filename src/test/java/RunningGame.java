import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real GMIDlet once per test JVM in MicroEmulator's headless host and lets the tests
 * drive it as the phone would.
 */
final class RunningGame {

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * This is synchronized so concurrent callers launch one emulator. Later calls reuse the
	 * running game and its state.
	 */
	static synchronized GameCanvas start() throws Exception {
		if (GMIDlet.gameCanvas == null) {
			// The MIDlet is loaded by the system class loader, so the GMIDlet statics read here
			// are the game's own.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GMIDlet"});
			// the phone paints the loading bar until it is full and the sound question follows
			waitFor(10000, new Condition() {
				public boolean holds() {
					return GMIDlet.gameCanvas != null && GMIDlet.gameCanvas.screenState == 113;
				}
			});
		}
		return GMIDlet.gameCanvas;
	}

	/**
	 * The phone repaints a screen that asks for it thousands of times a second; another screen
	 * takes the display so that only the test's own paints advance the canvas.
	 */
	static void holdPainting() throws Exception {
		Form other = new Form("");
		GMIDlet.display.setCurrent(other);
		waitForCurrent(other);
		// The short sleep gives the canvas time to stop painting before the test paints.
		Thread.sleep(100);
	}

	/** The phone changes screens on its own event thread, after setCurrent returns. */
	static void waitForCurrent(final Displayable displayable) throws Exception {
		waitFor(10000, new Condition() {
			public boolean holds() {
				return GMIDlet.display.getCurrent() == displayable;
			}
		});
	}

	/** Loads the race from screen 20 as the phone paints it and waits until it takes the keys. */
	static RaceScreen race() throws Exception {
		final GameCanvas canvas = GMIDlet.gameCanvas;
		// Screen 20 loads the race only while it is painted, so a repaint is asked for.
		canvas.repaint();
		waitFor(10000, new Condition() {
			public boolean holds() {
				// Both conditions are needed: the race takes keys only in state 10 with inGame
				// set.
				return canvas.screenState == 10 && canvas.inGame;
			}
		});
		return ((GameLoop) field(canvas, "game")).world;
	}

	/** Paints the canvas into a 240x320 offscreen image, as the phone's display would. */
	static Image paint() {
		Image image = Image.createImage(240, 320);
		// Paints on the calling thread, independent of the phone's own repaints.
		GMIDlet.gameCanvas.paint(image.getGraphics());
		return image;
	}

	static void waitFor(long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// The deadline is checked only after a failed check, so a condition that holds at the
			// deadline still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			// Polls every millisecond instead of spinning.
			Thread.sleep(1);
		}
	}

	/** Reads a private field of the game's own classes. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on the runtime class itself, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		// Primitive fields come back boxed, hence the casts to Integer and comparisons with
		// Boolean.
		return field.get(owner);
	}
}
