import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text one character per square cell, in the current colour of the
 * <code>Graphics</code>. Characters come from the device's small monospace font;
 * the four pointers are filled triangles. No font picture is shipped.
 */
public class BitmapFont {
	public static final int pointerUp = 10;
	public static final int pointerDown = 11;
	public static final int pointerLeft = 12;
	public static final int pointerRight = 13;

	static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int[] sizes;
	static Image[] strips;
	static int size;

	/**
	 * Makes for each size a strip of 14 glyph cells: the digits 0-9, then the up,
	 * down, left and right pointers, white on a transparent ground.
	 */
	public static void loadGlyphs(int[] glyphSizes, int selected) {
		sizes = glyphSizes;
		strips = new Image[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			size = sizes[i];
			Image strip = Image.createImage(size * 14, size);
			Graphics g = strip.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, size * 14, size);
			g.setColor(0xFFFFFF);
			for (int glyph = 0; glyph < 14; glyph++) {
				drawGlyph(g, glyph * size, 0, glyph);
			}
			int[] rgb = new int[size * 14 * size];
			strip.getRGB(rgb, 0, size * 14, 0, 0, size * 14, size);
			for (int p = 0; p < rgb.length; p++) {
				if ((rgb[p] & 0xFFFFFF) == 0) {
					rgb[p] = 0;
				}
			}
			strips[i] = Image.createRGBImage(rgb, size * 14, size, true);
		}
		selectFont(selected);
	}

	public static Image glyphImage(int glyphSize) {
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i] == glyphSize) {
				return strips[i];
			}
		}
		return null;
	}

	public static void selectFont(int glyphSize) {
		size = glyphSize;
	}

	public static int glyphSize() {
		return size;
	}

	public static void drawGlyph(Graphics g, int x, int y, int glyph) {
		int m = size >> 1;
		int e = size - 1;
		switch (glyph) {
		case pointerUp:
			g.fillTriangle(x + m, y, x, y + e, x + e, y + e);
			break;
		case pointerDown:
			g.fillTriangle(x, y, x + e, y, x + m, y + e);
			break;
		case pointerLeft:
			g.fillTriangle(x, y + m, x + e, y, x + e, y + e);
			break;
		case pointerRight:
			g.fillTriangle(x, y, x + e, y + m, x, y + e);
			break;
		default:
			drawChar(g, (char) ('0' + glyph), x, y);
		}
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawSubstring(g, s, 0, s.length(), x, y, anchor);
	}

	public static void drawSubstring(Graphics g, String s, int offset, int length, int x, int y,
			int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= (length * size) >> 1;
		}
		for (int i = 0; i < length; i++) {
			drawChar(g, s.charAt(offset + i), x + i * size, y);
		}
	}

	static void drawChar(Graphics g, char c, int x, int y) {
		Font previous = g.getFont();
		g.setFont(font);
		g.drawChar(c, x + ((size - font.charWidth(c)) >> 1), y + size - font.getBaselinePosition(),
				Graphics.TOP | Graphics.LEFT);
		g.setFont(previous);
	}
}
