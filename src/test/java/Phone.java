import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless launcher inside the test's JVM and drives its keys. */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
	static final int[] state = digdug.state;
	static digdug game;

	/** Starts the MIDlet once per JVM and picks the language at the given index of the list. */
	static digdug start(int language) {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			System.setProperty("java.awt.headless", "true");
			new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
					"game.jad", "digdug" })).start();
			waitFor(() -> game() != null && game.gameScreen != null, 10000);
			pickLanguage(language);
		}
		return game();
	}

	/** Ends the MIDlet and starts it anew in the same emulator: its record store stays, its statics start afresh. */
	static digdug restart() throws Exception {
		final digdug old = game;
		old.destroyApp(true);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);
		Arrays.fill(state, 0);
		Menu.selected = Menu.menuId = 0;
		Method getInstance = Common.class.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		((Common) getInstance.invoke(null)).initMIDlet(true);
		waitFor(() -> game() != null && game.gameScreen != null && !game.gameScreen.quit, 10000);
		return game();
	}

	static void pickLanguage(int language) {
		waitFor(() -> Menu.labels[0] != null
				&& MIDletBridge.getMIDletAccess(game()).getDisplayAccess().getCurrent() == game().gameScreen, 10000);
		while (Menu.selected != language) {
			press(DOWN);
		}
		press(FIRE);
		waitFor(() -> state[16] == 3, 15000);
	}

	static digdug game() {
		if (MIDletBridge.getCurrentMIDlet() instanceof digdug) {
			game = (digdug) MIDletBridge.getCurrentMIDlet();
		}
		return game;
	}

	static void hold(int key) {
		MIDletBridge.getMIDletAccess(game()).getDisplayAccess().keyPressed(key);
		sleep(4 * state[51] + 50);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess(game()).getDisplayAccess().keyReleased(key);
		sleep(4 * state[51] + 50);
	}

	static void press(int key) {
		hold(key);
		release(key);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + state[16] + ", phase " + state[17] + ", player "
						+ state[24] + "," + state[25] + " doing " + state[27] + ", dying " + state[35] + ", rock " + state[48]
						+ ", enemies " + state[49] + ", round " + state[18]);
			}
			sleep(10);
		}
	}

	/** The labels of the left and right soft keys, as the command bar shows them. */
	static String softKeys() throws Exception {
		Field field = game().gameScreen.getClass().getDeclaredField("commands");
		field.setAccessible(true);
		Vector<?> commands = (Vector<?>) field.get(game().gameScreen);
		return ((Command) commands.firstElement()).getLabel() + " " + ((Command) commands.lastElement()).getLabel();
	}

	/** The colour of a pixel of the screen, 0xRRGGBB. */
	static int pixel(int x, int y) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
		field.setAccessible(true);
		int[] rgb = new int[1];
		((Image) field.get(game().gameScreen)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The 9-byte record 1 of the record store "DIGDUG". */
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("DIGDUG", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
