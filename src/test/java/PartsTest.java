/*
 * Checks the text loader, wrapping, menu selection, page scrolling and the sound slots by calling
 * them directly. The emulated phone is booted once with the first language so that the shared
 * static tables are filled. The tests then write into those statics: Menu.labels[3], Panel.lines
 * and the selected glyph size. The changes stay for later tests in the same JVM.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the screens: texts, wrapping, menu selection, page scrolling and the sound slots. */
public class PartsTest {
	@BeforeClass
	public static void startPhone() {
		Phone.start(0);
	}

	@Test
	public void textsParseLanguagesVariantsAndContinuations() {
		// These checks expect that constructing a LocalStrings refills the shared Menu and Panel
		// tables, as the German labels read back below show.
		LocalStrings english = new LocalStrings("en");
		assertEquals("READY!", english.readyText);
		assertArrayEquals(new String[] { "2 / UP", "4 / LEFT", "6 / RIGHT", "8 / DOWN" }, english.movementControlKeys);
		assertArrayEquals(new String[] { "QUIT", "THE GAME?" }, Menu.menuHeadings[5]);
		LocalStrings german = new LocalStrings("de-AT");
		// A tag with a region matches its bare language code in upper case.
		assertTrue(german.matchesLanguage("DE"));
		assertEquals("ZUR\u00dcCK", german.softkeyBackText);
		assertEquals("\u00dcBER", Menu.labels[1][2]);
		assertEquals("\u00dcBER", Panel.helpLabels[1]);
		// The first item of the main menu and the first item of the in-game menu are one shared
		// String instance.
		assertSame(Menu.labels[1][0], Menu.labels[2][0]);
		// A language without texts and a null tag both fall back to the English text.
		assertEquals("READY!", new LocalStrings("fr").readyText);
		assertEquals("READY!", new LocalStrings(null).readyText);
	}

	@Test
	public void wrappingKeepsMarkersIndentsAndWidth() {
		BitmapFont.selectFont(7);
		// 58 pixels hold eight 7-pixel cells plus 2, so a line may carry at most 8 characters.
		int eightChars = 8 * 7 + 2;
		assertArrayEquals(new String[] { "AAA BBB", "CCC" },
				LocalStrings.wrapText(new String[] { "AAA BBB CCC" }, null, eightChars, 7));
		// The centre marker is repeated on each wrapped line.
		assertArrayEquals(new String[] { "%C%AAA BBB", "%C%CCC" },
				LocalStrings.wrapText(new String[] { "%C%AAA BBB CCC" }, null, eightChars, 7));
		// Each indent marker becomes one leading space, and the indent is kept on the continuation
		// line.
		assertArrayEquals(new String[] { "  AAA BB", "  CCC" },
				LocalStrings.wrapText(new String[] { "%I%%I%AAA BB CCC" }, null, eightChars, 7));
		// A word longer than the line is cut at 8 characters.
		assertArrayEquals(new String[] { "ABCDEFGH", "IJ" },
				LocalStrings.wrapText(new String[] { "ABCDEFGHIJ" }, null, eightChars, 7));
	}

	@Test
	public void menuSelectionWrapsRoundAndFireConfirms() {
		Menu.labels[3] = new String[] { "A", "B", "C" };
		Menu.menuId = 3;
		Menu.selected = 0;
		// In MIDP, 2 is UP_PRESSED; moving up from 0 of 3 items wraps to 2.
		assertFalse(Menu.wasPressed(2));
		assertEquals(2, Menu.selected);
		// 64 is DOWN_PRESSED; moving down from 2 wraps to 0.
		Menu.wasPressed(64);
		assertEquals(0, Menu.selected);
		// 256 is FIRE_PRESSED; it confirms without moving the selection.
		assertTrue(Menu.wasPressed(256));
		assertEquals(0, Menu.selected);
	}

	@Test
	public void pageScrollsWithinItsLines() {
		String[] page = new String[30];
		for (int i = 0; i < page.length; i++) {
			page[i] = "LINE " + i;
		}
		Panel.lines = new String[][] { page, { "%C%ONE LONG LINE THAT IS WIDER THAN THE SCREEN" } };
		// A null font still works, so the wrap width here comes from the cell size.
		Panel.layout(null, 176, 213);
		assertEquals(2, Panel.lines[1].length);
		Panel.page = 0;
		Panel.scroll = 0;
		Panel.update(2);
		assertEquals(0, Panel.scroll);
		// Forty steps are more than enough; scrolling stops where the last line is the last one
		// visible.
		for (int i = 0; i < 40; i++) {
			Panel.update(64);
		}
		assertEquals(30 - Panel.visibleLines, Panel.scroll);
		Panel.update(2);
		assertEquals(29 - Panel.visibleLines, Panel.scroll);
	}

	/** A host player that only keeps its state and counts rewinds. */
	static Player player(final List<String> log, final String name) {
		// The player starts as PREFETCHED, as SoundPlayer.make leaves it; start and stop toggle
		// between STARTED and PREFETCHED.
		final int[] state = { Player.PREFETCHED };
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "start": state[0] = Player.STARTED; log.add("start " + name); return null;
					case "stop": state[0] = Player.PREFETCHED; log.add("stop " + name); return null;
					case "setMediaTime": log.add("rewind " + name); return 0L;
					case "getState": return state[0];
					default: return null;
					}
				});
	}

	@Test
	public void soundMakesEveryPlayerAndHonoursSwitchAndPriority() {
		SoundPlayer sound = new SoundPlayer();
		// Slots 0 and 2 have no file; the priorities are 0, 1, 1 and 2, and the loop counts are 0,
		// 1, 0 and 1.
		sound.load(new String[] { null, "dig01.mid", null, "dig02.mid" }, new int[4], new int[] { 0, 1, 1, 2 },
				new int[] { 0, 1, 0, 1 });
		// The first poll skips the empty slot 0 and makes slot 1, leaving slot 3 to make; the
		// second poll makes slot 3 and returns 0.
		assertEquals(1, sound.poll());
		assertEquals(0, sound.poll());
		assertNotNull(sound.players[3]);
		List<String> log = new ArrayList<>();
		sound.players[1] = player(log, "effect");
		sound.players[3] = player(log, "jingle");
		// Sound is not enabled yet, and slot 2 has no player, so neither call reaches a player.
		sound.play(1);
		sound.play(2);
		assertTrue(log.isEmpty());
		sound.enable();
		sound.play(3, true);
		// Slot 3 is playing at priority 2, above slot 1's priority 1, so slot 1 is not started.
		sound.play(1);
		assertFalse(sound.isPlaying(1));
		// Without restart, a slot that is already playing is left alone, so nothing is added to
		// the log.
		sound.play(3);
		assertEquals("[rewind jingle, start jingle]", log.toString());
		// stop marks slot 3 as halted, and resume starts it again.
		sound.stop();
		assertFalse(sound.isPlaying(3));
		sound.resume();
		assertTrue(sound.isPlaying(3));
		sound.cancel(3);
		sound.play(1);
		// Slot 3 outranks the playing slot 1, so slot 1 is cancelled before slot 3 rewinds and
		// starts.
		sound.play(3, true);
		assertFalse(sound.isPlaying(1));
		assertTrue(sound.isPlaying(3));
		sound.disable();
		assertFalse(sound.isPlaying(3));
		sound.play(3, true);
		assertFalse(sound.isPlaying(3));
	}
}
