/*
 * Starts the game in German from the real start. A watcher thread logs every change of the screen
 * number in state[16], times the splash screen (2) and copies the language list before it changes.
 * The methods run in name order on one session and continue from the screen the previous one left.
 * The last method quits the game and restarts it to check what the record store carried over.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 4, 5 and 6 from the real start: the title, its language, sound, menu and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
	static final int[] state = Phone.state;
	static final List<String> screens = new ArrayList<>();
	static long splashMillis;
	static String[] languages;
	static digdug game;

	@BeforeClass
	public static void startInGerman() {
		Thread watch = new Thread(() -> {
			long splashStart = 0;
			// The loop ends only once the title (3) has both appeared and been logged; it polls
			// every 2 ms.
			for (int last = -1; state[16] != 3 || last != 3; Phone.sleep(2)) {
				if (state[16] != last) {
					last = state[16];
					screens.add("" + last);
					if (last == 2) {
						splashStart = System.currentTimeMillis();
					} else if (splashStart != 0 && splashMillis == 0) {
						splashMillis = System.currentTimeMillis() - splashStart;
					}
				}
				// The language labels are copied at once, because choosing a language refills menu
				// 0.
				if (languages == null && Menu.labels != null && Menu.labels[0] != null) {
					languages = Arrays.copyOf(Menu.labels[0], Menu.labels[0].length, String[].class);
				}
			}
		});
		watch.start();
		game = Phone.start(1);
	}

	@Test
	public void job01_startShowsLoadingSplashThenTitle() throws Exception {
		assertEquals("[0, 1, 2, 15, 3]", screens.toString());
		assertTrue("splash shown " + splashMillis + " ms", splashMillis >= 1900);
		assertNotNull(game.titleSheet);
		// With no stored record, the best score starts at 10000.
		assertEquals(10000, state[3]);
		assertEquals("ENDE MEN\u00dc", Phone.softKeys());
	}

	@Test
	public void job02_languageListSetsEveryText() {
		assertArrayEquals(new String[] { "ENGLISH", "DEUTSCH" }, languages);
		// Byte 7 of the record holds the index of the chosen language.
		assertEquals(1, game.record[7]);
		assertEquals("BEREIT!", game.texts.readyText);
		assertEquals("STEUERUNG", Menu.labels[1][0]);
		assertEquals("%C%GRABEN UND PUMPEN", Panel.lines[0][0]);
	}

	@Test
	public void job04_starTogglesSoundAndItsIcon() throws Exception {
		// The centre of sprite entry 145, using the third and fourth of its four rectangle values
		// as width and height.
		int x = 1 + digdug.spriteRects[145 * 4 + 2] / 2;
		int y = game.mapY + 1 + digdug.spriteRects[145 * 4 + 3] / 2;
		assertTrue(game.sound.enabled);
		assertNotEquals(0, Phone.pixel(x, y));
		Phone.press(Phone.STAR);
		// Record byte 0 follows the sound switch.
		assertEquals(0, game.record[0]);
		assertFalse(game.sound.enabled);
		assertEquals(0, Phone.pixel(x, y));
		Phone.press(Phone.STAR);
		assertTrue(game.sound.enabled);
		Phone.press(Phone.STAR);
		assertFalse(game.sound.enabled);
	}

	@Test
	public void job05_mainMenuOpensControlsHelpAndAbout() throws Exception {
		// The right soft key opens the main menu (4); its first item opens screen 6, and its
		// second opens page 0 on screen 7.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(4, state[16]);
		assertEquals("ZUR\u00dcCK ZUR\u00dcCK", Phone.softKeys());
		Phone.press(Phone.FIRE);
		assertEquals(6, state[16]);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, state[16]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(7, state[16]);
		assertEquals(0, Panel.page);
		assertTrue(Panel.lines[0].length > Panel.visibleLines);
		Phone.hold(Phone.DOWN);
		Phone.release(Phone.DOWN);
		assertTrue(Panel.scroll > 0);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, state[16]);
		// Leaving a page resets its scroll to the top.
		assertEquals(0, Panel.scroll);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Panel.page);
		assertArrayEquals(new String[] { "%C%TUNNEL DIGGER", "%C%EXAMPLE GAMES", "%C%VERSION 1.0.0" }, Panel.lines[1]);
		Phone.press(Phone.SOFT_LEFT);
		// The first left soft key returns to the main menu and the second returns to the title.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(3, state[16]);
	}

	@Test
	public void job06_exitAsksNoReturnsYesSavesAndEnds() throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(5, state[16]);
		// In the exit confirmation (5) the second item goes back to the title, while a held FIRE
		// on the first item sets quit.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(3, state[16]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.hold(Phone.FIRE);
		assertTrue(game.gameScreen.quit);
		byte[] record = Phone.record();
		assertEquals(0, record[0]);
		assertEquals(1, record[7]);
		// The next start offers the stored language first and keeps the sound off.
		digdug next = Phone.restart();
		Phone.waitFor(() -> Menu.labels[0] != null, 10000);
		// The stored language index is preselected in the language list of the new start.
		assertEquals(1, Menu.selected);
		Phone.pickLanguage(1);
		assertFalse(next.sound.enabled);
	}
}
