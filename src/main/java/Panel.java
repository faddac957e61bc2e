import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The text pages: page 0 How to play, page 1 About. A page is wrapped to the
 * screen width and scrolls line by line; a line starting with <code>%C%</code> is
 * centred.
 */
public class Panel {
	public static String[][] lines;
	public static String[] helpLabels;
	/** The page shown. */
	public static int page;
	/** The first line shown. */
	public static int scroll;
	public static int color;
	static int visibleLines;

	static final String CENTRED = "%" + LocalStrings.CENTRE_MARK + "%";

	public static void layout(Font font, int width, int height) {
		int glyph = BitmapFont.glyphSize();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = LocalStrings.wrapText(lines[i], font, width, glyph);
		}
		visibleLines = (height - 3 * glyph - 6) / (glyph + 2);
	}

	/** Scrolls one line while UP or DOWN is held, within the page. */
	public static void update(int held) {
		if ((held & GameCanvas.UP_PRESSED) != 0 && scroll > 0) {
			scroll--;
		}
		if ((held & GameCanvas.DOWN_PRESSED) != 0 && scroll + visibleLines < lines[page].length) {
			scroll++;
		}
	}

	public static void paint(Graphics g, int width, int height) {
		int glyph = BitmapFont.glyphSize();
		String[] text = lines[page];
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		BitmapFont.drawString(g, helpLabels[page], width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
		g.drawLine(0, glyph + 4, width, glyph + 4);
		int y = 2 * glyph + 2;
		for (int i = scroll; i < text.length && i < scroll + visibleLines; i++, y += glyph + 2) {
			if (text[i].startsWith(CENTRED)) {
				BitmapFont.drawString(g, text[i].substring(CENTRED.length()), width >> 1, y,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				BitmapFont.drawString(g, text[i], 1, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (scroll > 0) {
			BitmapFont.drawGlyph(g, width - glyph - 1, 2, BitmapFont.pointerUp);
		}
		if (scroll + visibleLines < text.length) {
			BitmapFont.drawGlyph(g, width - glyph - 1, height - glyph - 1, BitmapFont.pointerDown);
		}
	}
}
