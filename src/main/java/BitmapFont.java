import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a glyph sheet. A .fnt resource holds the first character, the glyph count,
 * the cell width and height (one byte each), one advance width per glyph, then the length and
 * bytes of a PNG whose cells hold the glyphs in character order, row by row.
 */
public final class BitmapFont {

	private Image sheet;
	private int firstChar;
	private byte[] widths;
	private int cellWidth;
	private int cellHeight;
	private int cellsPerRow;

	/**
	 * cellsPerRow is how many glyph cells stand side by side in one row of the sheet.
	 */
	public static BitmapFont load(String name, int cellsPerRow) throws IOException {
		DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(name));
		try {
			BitmapFont font = new BitmapFont();
			font.cellsPerRow = cellsPerRow;
			font.firstChar = in.readUnsignedByte();
			font.widths = new byte[in.readUnsignedByte()];
			font.cellWidth = in.readUnsignedByte();
			font.cellHeight = in.readUnsignedByte();
			// The advance widths follow the four header bytes, so they can only be read after the
			// cell size.
			in.readFully(font.widths);
			// The sheet length is a four-byte big-endian int, and the PNG bytes follow it
			// directly.
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			font.sheet = Image.createImage(png, 0, png.length);
			return font;
		} finally {
			in.close();
		}
	}

	private int glyph(char c) {
		// With firstChar 32 and 95 glyphs, ' ' gives 0 and '~' gives 94. Anything outside that
		// range gives -1.
		int index = c - firstChar;
		return index >= 0 && index < widths.length ? index : -1;
	}

	// A character the font lacks advances by half a cell and draws nothing.
	private int advance(char c) {
		int index = glyph(c);
		return index < 0 ? cellWidth / 2 : widths[index];
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		// The advances are summed first so the anchor can shift x. Advances 5, 6 and 7 give 18,
		// and HCENTER then moves x left by 9.
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += advance(text.charAt(i));
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		// Any other vertical bit, BASELINE included, leaves y as the top edge.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= cellHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= cellHeight;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int index = glyph(c);
			if (index >= 0 && widths[index] > 0) {
				// Glyph i sits in column i % cellsPerRow and row i / cellsPerRow. With 16 per row
				// and 8x10 cells, glyph 35 is read from (24, 20), only as wide as its advance.
				g.drawRegion(sheet, index % cellsPerRow * cellWidth, index / cellsPerRow * cellHeight,
						widths[index], cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += advance(c);
		}
	}
}
