import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FontTest {

	private GameCanvas canvas;

	@Before
	public void startGame() throws Exception {
		canvas = RunningGame.start();
	}

	/** The box around the pixels of the given colour in the band y0..y1: minX, maxX, minY, maxY. */
	static int[] ink(Image image, int rgb, int y0, int y1) {
		// The box starts inverted, so box[1] stays -1 when no pixel has the colour.
		int[] box = {Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1};
		// Reads whole 240 px rows, so the image must be at least 240 wide.
		int[] row = new int[240];
		for (int y = y0; y < y1; y++) {
			image.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int x = 0; x < 240; x++) {
				// getRGB returns ARGB; the mask drops the alpha byte before comparing.
				if ((row[x] & 0xFFFFFF) == rgb) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.max(box[1], x);
					box[2] = Math.min(box[2], y);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}

	@Test
	public void highlightedMenuLabelIsCentredInTheHighlightColour() {
		canvas.screenState = 0;
		// Start Game's button spans y 70..100; its label is drawn in the highlight font's yellow.
		int[] box = ink(RunningGame.paint(), 0xFFD800, 70, 100);
		assertTrue("no highlighted ink", box[1] > 0);
		// The centre of the ink must lie within 2 px of 120, the middle of the 240 px screen.
		assertEquals(120, (box[0] + box[1]) / 2, 2);
	}

	@Test
	public void rightBottomAnchoredLabelEndsAtItsAnchor() {
		canvas.screenState = 113;
		// No(#) is anchored RIGHT|BOTTOM at (235, 315), in white on the black bar.
		int[] box = ink(RunningGame.paint(), 0xFFFFFF, 300, 320);
		assertTrue("ink past the right anchor: " + box[1], box[1] < 235 && box[1] >= 230);
		assertTrue("ink past the bottom anchor: " + box[3], box[3] < 315 && box[3] >= 308);
	}

	@Test
	public void characterOutsideTheFontDrawsNothing() {
		// The black background lets any white ink show.
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GMIDlet.fontLight.drawString(g, "\u00e9\u4e2d", 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] box = ink(image, 0xFFFFFF, 0, 40);
		// A -1 means no white pixel at all in the band.
		assertEquals(-1, box[1]);
	}
}
