/*
 * Keeps every menu as shared static tables indexed by menu id: one array of item labels and an
 * optional array of heading lines. setLayout allocates the tables, and the text loader then fills
 * them. setBounds wraps the headings by BitmapFont's current cell size, so a glyph size must be
 * selected first. wasPressed moves the selection, and drawItems paints the menu named by menuId
 * either full screen or as a framed box over the game.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The menu screens: a heading over a list of items, one of them selected. Menu 0
 * lists the languages, 1 is the main menu, 2 the in-game menu, 3 the pause menu,
 * 4 and 5 the return-to-title and exit confirms.
 */
public class Menu {
	/**
	 * Items are cast to String when drawn, so every entry of a menu that is shown must be a
	 * String.
	 */
	public static Object[][] labels;
	public static String[][] menuHeadings;
	public static int menuId;
	/**
	 * Index into labels[menuId]; the modulo steps in wasPressed keep it in range only if it starts
	 * in range, for example after menuId changes.
	 */
	public static int selected;
	public static int textColor;
	public static int dimColor;
	public static int shadowColor;
	public static int highlightColor;
	public static int accentColor;
	/**
	 * Source rectangle of the pointer sprite within this image, drawn beside the selected item.
	 */
	static Image pointer;
	static int pointerX;
	static int pointerY;
	static int pointerWidth;
	static int pointerHeight;

	/**
	 * Replaces both tables, so labels and headings filled earlier are dropped.
	 */
	public static void setLayout(int count) {
		labels = new Object[count][];
		menuHeadings = new String[count][];
	}

	public static void setPointer(Image img, int x, int y, int w, int h) {
		pointer = img;
		pointerX = x;
		pointerY = y;
		pointerWidth = w;
		pointerHeight = h;
	}

	/** Wraps every heading to the screen width. */
	public static void setBounds(Font font, int width, int height) {
		for (int i = 0; i < menuHeadings.length; i++) {
			if (menuHeadings[i] != null) {
				menuHeadings[i] = LocalStrings.wrapText(menuHeadings[i], font, width,
						BitmapFont.glyphSize());
			}
		}
	}

	/**
	 * Moves the selection with UP and DOWN, wrapping round; true when FIRE
	 * is among the pressed keys.
	 */
	public static boolean wasPressed(int pressed) {
		// A menu with no items would make the modulo below throw ArithmeticException.
		int count = labels[menuId].length;
		if ((pressed & GameCanvas.UP_PRESSED) != 0) {
			// Adding count - 1 instead of subtracting 1 keeps the operand non-negative; with 3
			// items and selection 0 this gives (0 + 2) % 3 = 2.
			selected = (selected + count - 1) % count;
		}
		if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
			selected = (selected + 1) % count;
		}
		// FIRE is reported whatever else is in the mask; UP and DOWN together cancel out.
		return (pressed & GameCanvas.FIRE_PRESSED) != 0;
	}

	public static void drawItems(Graphics g, Font font, int width, int height, boolean overlay) {
		int glyph = BitmapFont.glyphSize();
		int lineHeight = glyph + 4;
		String[] heading = menuHeadings[menuId];
		Object[] items = labels[menuId];
		int headingLines = heading == null ? 0 : heading.length;
		int longest = 0;
		for (int i = 0; i < headingLines; i++) {
			longest = Math.max(longest, heading[i].length());
		}
		for (int i = 0; i < items.length; i++) {
			longest = Math.max(longest, ((String) items[i]).length());
		}
		// One extra line height is kept for the separator under the heading. With 7-pixel cells
		// (line height 11), 2 heading lines and 3 items this gives 6 * 11 = 66, and on a 213-pixel
		// screen y starts at (213 - 66) >> 1 = 73.
		int total = (headingLines + items.length) * lineHeight
				+ (headingLines > 0 ? lineHeight : 0);
		int y = (height - total) >> 1;
		if (overlay) {
			// Four extra cells of margin around the longest text, capped at two pixels less than
			// the screen width.
			int boxWidth = Math.min(width - 2, (longest + 4) * glyph);
			int boxX = (width - boxWidth) >> 1;
			g.setColor(0);
			// The box reaches one line height above and below the text block.
			g.fillRect(boxX, y - lineHeight, boxWidth, total + 2 * lineHeight);
			g.setColor(accentColor);
			g.drawRect(boxX, y - lineHeight, boxWidth - 1, total + 2 * lineHeight - 1);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
		}
		int centerX = width >> 1;
		for (int i = 0; i < headingLines; i++, y += lineHeight) {
			g.setColor(shadowColor);
			BitmapFont.drawString(g, heading[i], centerX + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(textColor);
			BitmapFont.drawString(g, heading[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
		if (headingLines > 0) {
			g.setColor(accentColor);
			g.drawLine(centerX - longest * glyph / 2, y + lineHeight / 2 - 1,
					centerX + longest * glyph / 2, y + lineHeight / 2 - 1);
			y += lineHeight;
		}
		for (int i = 0; i < items.length; i++, y += lineHeight) {
			String item = (String) items[i];
			g.setColor(i == selected ? highlightColor : textColor);
			BitmapFont.drawString(g, item, centerX, y, Graphics.TOP | Graphics.HCENTER);
			if (i == selected) {
				// The item's left edge is centerX - length * glyph / 2, the same shift BitmapFont
				// applies for HCENTER, so the pointer sits 3 pixels left of the first character.
				g.drawRegion(pointer, pointerX, pointerY, pointerWidth, pointerHeight, 0,
						centerX - ((item.length() * glyph) >> 1) - pointerWidth - 3, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
