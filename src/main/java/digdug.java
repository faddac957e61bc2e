/*
 * Runs a tile-based digging arcade game as a MIDlet. The digdug MIDlet creates one GameScreen
 * canvas and starts its run method on a new thread; each pass of that loop polls the keys, paints
 * one frame through refresh and drawFrame, and waits out a frame time taken from an application
 * property. Game and screen state live in the static int array state, whose slots act as named
 * variables (state[16] is the screen, state[17] the play phase, state[24] and state[25] the player
 * position), next to the board, enemies and rocks arrays of the MIDlet. In the playing screen
 * drawFrame calls updateGame, which moves the player, enemies and rocks in logical units of 8 per
 * board tile, and drawWorld then draws them scaled by 3/4 onto a 120-pixel-wide map. Tables and
 * sprite rectangles come from /data.dat and stage art from per-mode files, while a 9-byte record
 * in the DIGDUG record store keeps sound, high score, language and mode between runs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet whose fields hold what the game shares: game-clock timestamps, screen layout, soft-key
 * commands, the saved record, the board, enemy and rock slots, and the static tables loaded from
 * /data.dat. GameScreen, an inner class, reads and writes them through its game reference or
 * directly.
 */
public class digdug extends MIDlet {
	/**
	 * Canvas that owns the game thread. Held keys are polled once per frame in run, while soft-key
	 * presses arrive through keyPressed and are stored in pressedCommand for drawFrame to act on
	 * in the next frame.
	 */
	class GameScreen extends GameCanvas implements Runnable {
		/**
		 * Set by destroyApp; the run loop tests it before each frame and, once it is set, leaves
		 * the loop and calls notifyDestroyed. If it is set while the language menu is showing, run
		 * skips loading and the title.
		 */
		public boolean quit;

		/**
		 * Soft-key commands in the order they were added; drawCommandBar labels the left key with
		 * the first and the right key with the last, and keyPressed maps key codes -6 and -7 to
		 * the same two.
		 */
		private Vector commands;
		Graphics canvasGraphics;
		/**
		 * True while refresh is drawing; a refresh made while it is set returns without drawing a
		 * second, nested frame.
		 */
		boolean painting;
		/**
		 * Width in pixels of the red bar that drawLoadingScreen fills inside its 104-pixel frame;
		 * the values set in this class run from 0 to 100.
		 */
		int progress;
		private final digdug game;

		/**
		 * Forwarded to pauseApp, so hiding the canvas in the middle of play opens the pause menu
		 * at the next frame.
		 */
		public void hideNotify() {
			game.pauseApp();
		}

		/**
		 * After the first call, startApp only sets state[59], so the next world frame clears the
		 * whole screen before drawing.
		 */
		public void showNotify() {
			game.startApp();
		}

		public GameScreen() {
			// Passing false keeps key events flowing to keyPressed, which the soft keys and the
			// sound toggle rely on alongside getKeyStates polling.
			super(false);
			this.game = digdug.this;
			commands = new Vector(5, 1);
			setFullScreenMode(true);
			canvasGraphics = getGraphics();
			// state[51] is the shortest frame length in milliseconds; the run loop yields until
			// that much time has passed since the previous frame began.
			state[51] = Integer.parseInt(getAppProperty("NAMCO-WTIME"));
			digdug.this.random = new Random();
		}

		public void run() {
			// Font 7 glyphs are loaded first because every text drawn afterwards, including the
			// language menu and the loading screen, uses BitmapFont.
			BitmapFont.loadGlyphs(new int[] { 7 }, 7);
			// Full-screen mode may only take effect after the canvas is shown, so the loop yields
			// until the reported height is above 110 pixels before any layout is computed.
			while ((game.height = getHeight()) <= 110) {
				Thread.yield();
			}
			// The bottom glyph-high strip is kept for the command bar: game.height is the area
			// above it, while getHeight() remains the full canvas height used during play.
			game.height -= BitmapFont.glyphSize();
			game.width = getWidth();
			// mapX centres the 120-pixel map across the screen; mapY centres the 132-pixel map (60
			// + 72) in the full height and then lifts it 2 pixels. Example: a full height of 208
			// gives (208 - 132) >> 1 = 38, minus 2, so mapY is 36.
			game.mapX = (game.width - 120) / 2;
			game.mapY = (game.height + BitmapFont.glyphSize() - 60 - 72) >> 1;
			game.mapY -= 2;
			// The record holds 9 bytes: byte 0 sound on, bytes 1 to 4 the high score big-endian, 5
			// and 6 its level, 7 the language index and 8 the game mode. On the first run a record
			// is added with sound on and whatever state[3] and state[4] hold; record 1 is then
			// read back into record. A store error leaves the in-memory bytes as they are.
			try {
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.closeRecordStore();
					record[0] = 1;
					writeScore(1, state[3]);
					record[6] = (byte) state[4];
					recordStore = RecordStore.openRecordStore("DIGDUG", true);
					recordStore.addRecord(record, 0, 9);
				}
				recordStore.closeRecordStore();
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				recordStore.getRecord(1, record, 0);
				recordStore.closeRecordStore();
			} catch (RecordStoreException ignored) {
			}
			// state[65] is the selected game mode, 0 or 1, restored from record byte 8; the title
			// screen toggles it and loading state 14 writes it back when it has changed.
			state[65] = record[8];
			Menu.setPointer(BitmapFont.glyphImage(7), 91, 0, 7, 7);
			Panel.color = -14054145;
			Menu.textColor = -14054145;
			Menu.dimColor = -2237184;
			Menu.shadowColor = -8947968;
			Menu.highlightColor = -256;
			Menu.accentColor = -2396928;
			// loadLanguage blocks on the language menu when the constructor could not pick a
			// language, so texts is set before the localized soft-key labels below are built.
			loadLanguage();
			exitCommand = new Command(texts.softkeyEndText, Command.SCREEN, 1);
			pauseCommand = new Command(texts.softkeyPauseText, Command.SCREEN, 1);
			backCommand = new Command(texts.softkeyBackText, Command.SCREEN, 1);
			menuCommand = new Command(texts.menuText, Command.SCREEN, 2);
			// A one-space command; keyPressed never acts on it, so it can fill a soft-key slot
			// without doing anything.
			blankCommand = new Command(" ", Command.SCREEN, 2);
			Panel.lines[1] = new String[] {
				"%C%" + game.getAppProperty("MIDlet-Name"),
				"%C%" + game.getAppProperty("MIDlet-Vendor"),
				"%C%VERSION " + game.getAppProperty("MIDlet-Version") };
			Panel.layout(game.titleFont, game.width, game.height);
			Menu.setBounds(game.font, game.width, game.height);
			// False only when the app was ended from the language menu; loading, splash and title
			// are then skipped and the loop below does not run.
			if (!quit) {
				// state[3] is the high score and state[4] the level it was reached on; a stored
				// score below the configured minimum is replaced by that minimum, credited to
				// level 1.
				state[3] = readScore(1);
				state[4] = ((record[5] & 0xFF) << 8) | (record[6] & 0xFF);
				state[44] = Integer
						.parseInt(getAppProperty("NAMCO-HIGHSCORE-MIN"));
				if (state[3] < state[44]) {
					state[3] = state[44];
					state[4] = 1;
				}
				// state[16] picks the screen drawFrame shows: 1 is the boot loading bar, 2 the
				// logo splash, which stays up for 2 s before the logo image is released.
				state[16] = 1;
				loadResources();
				state[16] = 2;
				refresh();
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException ignored) {
				}
				game.logo = null;
				System.gc();
				// The title art is loaded next through state 15, which then moves to state[5] = 3,
				// the title screen; state[19] is the frame counter and state[20] the delay timer
				// of updateGame.
				state[5] = 3;
				state[16] = 15;
				state[19] = 0;
				state[20] = 0;
				// lastTime and lastTick start at the same instant, so the first frame adds no time
				// to the game clock.
				game.lastTime = System.currentTimeMillis();
				game.lastTick = game.lastTime;
				// state[11] is ORed into every key poll; clearing it and calling getKeyStates
				// discards presses latched during loading.
				state[11] = 0;
				getKeyStates();
			}
			while (!quit) {
				// The first getKeyStates result is dropped because the call also clears latched
				// presses, so state[13] reflects keys held now. state[12] is the held set,
				// state[15] the keys newly pressed this frame and state[14] last frame's set.
				// Example: FIRE last frame and FIRE|LEFT now gives state[15] = LEFT.
				getKeyStates();
				state[12] = (state[13] = getKeyStates() | state[11]);
				state[15] = (state[12] ^ state[14]) & state[12];
				state[14] = state[12];
				refresh();
				// Yields until state[51] ms have passed since the previous frame started, which
				// caps the frame rate.
				do
					Thread.yield();
				while ((System.currentTimeMillis() - game.lastTick) < state[51]);
				game.now = (game.lastTick = System.currentTimeMillis());
				// elapsed is the game clock that every play timer compares against. A gap of 2 s
				// or more and any frame spent in the paused state 9 add nothing to it, so level,
				// death and bonus timers stand still while the game is paused or suspended.
				if (((game.now - game.lastTime) < 2000L) && (state[16] != 9))
					game.elapsed += game.now - game.lastTime;
				game.lastTime = game.now;
				// State 14 loads stage art, then enters state[5]. Starting a game passes through
				// it twice: with no stage sheet it loads the sheet for the selected mode (bar 0 to
				// 10) and saves the mode if it changed; at the next request, made by play phase 1,
				// it rebuilds the map and tile images for colour variant state[22] (bar 20 to
				// 100).
				if (state[16] == 14) {
					game.titleSheet = null;
					System.gc();

					if (game.stageSheet == null) {
						progress = 0;
						refresh();
						loadStageSheet(state[65]);
						progress = 10;
						refresh();

						if (state[65] != record[8]) {
							record[8] = (byte) state[65];
							saveRecord();
						}
					} else {
						clearImages();
						progress = 20;
						refresh();
						loadStageImages(state[22]);
						progress = 100;
						refresh();
					}
					// Play resumes with the pause command as the only soft key, and state[59]
					// makes drawWorld clear the whole screen once.
					state[16] = state[5];
					addCommand(game.pauseCommand);
					state[59] = 1;
				} else if (state[16] == 15) {
					game.stageSheet = null;
					clearImages();
					try {
						game.titleSheet = Image
								.createImage("/title_logo_highscore.png");
					} catch (Exception ignored) {
					}
					state[16] = state[5];
					if (state[5] == 3) {
						addCommand(game.exitCommand);
						addCommand(game.menuCommand);
					}
				}
			}
			game.notifyDestroyed();
		}

		/**
		 * Drops the map and tile images and their Graphics and asks for a collection, so new stage
		 * images are not allocated while the old ones are still referenced.
		 */
		private void clearImages() {
			game.tiles = null;
			game.tilesGraphics = null;
			game.mapImage = null;
			game.mapGraphics = null;
			System.gc();
		}

		public void addCommand(Command cmd) {
			commands.addElement(cmd);
		}

		/**
		 * Removing a command that is not in the list leaves the bar unchanged, so
		 * removeGameCommands can remove all five without checking.
		 */
		public void removeCommand(Command cmd) {
			commands.removeElement(cmd);
		}

		/**
		 * Paints the bar in the strip below game.height, black, with labels drawn in a fixed
		 * colour. state[56], [57], [58] and [66] record the clip rectangle set here, the same
		 * slots drawWorld restores its clip from. The right label is right-aligned by assuming
		 * fixed-width glyphs: with a glyph size of 7, "BACK" starts at width - 29.
		 */
		private void drawCommandBar(Graphics g) {
			int numCommands = commands.size();
			int barHeight = BitmapFont.glyphSize();
			g.setFont(game.barFont);
			state[56] = 0;
			state[57] = 0;
			state[58] = game.width;
			state[66] = game.height + barHeight;
			g.setClip(0, 0, game.width, game.height + barHeight);
			g.setColor(0);
			g.fillRect(0, game.height, game.width, barHeight + 1);
			if (numCommands > 0) {
				int barY = game.height;
				g.setColor(-14054145);
				BitmapFont.drawString(g,
						((Command) commands.firstElement()).getLabel(), 1,
						barY, Graphics.TOP | Graphics.LEFT);
				if (numCommands > 1) {
					String label = ((Command) commands.lastElement())
							.getLabel();
					BitmapFont.drawString(
							g,
							label,
							game.width - ((label.length() * BitmapFont.glyphSize()) + 1),
							barY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/**
		 * Runs only while texts is null, that is when the constructor found no usable language. It
		 * builds a menu of language names from an application property, blocks until one is
		 * chosen, and creates texts for it.
		 */
		void loadLanguage() {
			if (game.texts == null) {
				String langCodes = getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
				if (langCodes == null) {
					game.texts = new LocalStrings("en");
					return;
				}
				String[] codeNamePairs = { "en", "ENGLISH", "de", "DEUTSCH",
						"es", "ESPA\u00d1OL", "fr", "FRAN\u00c7AIS", "it", "ITALIANO",
						"nl", "NEDERLANDS", "da", "DANSK", "zh", "\u4e2d\u6587", "ja",
						"\u65e5\u672c\u8a9e" };
				// Codes are two letters with one separator between them, so n codes take 3n - 1
				// characters: "en,de,fr" has length 8, 8 / 3 = 2, plus one gives 3 codes.
				int count = langCodes.length() / 3;
				String[] codes = new String[count + 1];
				Menu.labels[0] = new String[codes.length];
				for (int idx = 0; idx < codes.length; idx++) {
					codes[idx] = langCodes.substring(idx * 3,
							2 + (3 * idx));
					int match;
					// Searches the code and name pairs two entries at a time; the name following
					// the matching code becomes the menu label.
					for (match = 0; !codeNamePairs[match].equals(codes[idx]); match += 2)
						;
					Menu.labels[0][idx] = codeNamePairs[match + 1];
				}
				// Preselects the language saved in record byte 7 when that index is within the
				// list.
				if (record[7] < codes.length)
					Menu.selected = record[7];
				// Polls keys and redraws the state-0 menu until a choice is confirmed; the chosen
				// index goes into record byte 7, which reaches the store at a later saveRecord.
				while (game.texts == null) {
					state[12] = (state[13] = getKeyStates() | state[11]);
					state[15] = (state[12] ^ state[14]) & state[12];
					state[14] = state[12];
					if (Menu.wasPressed(state[15])) {
						if (record[7] != Menu.selected) {
							record[7] = (byte) Menu.selected;
						}
						game.texts = new LocalStrings(codes[Menu.selected]);
					}
					refresh();
				}
				Menu.labels[0] = null;
			}
		}

		private void loadResources() {
			progress = 0;
			refresh();
			try {
				// /data.dat has two sections. The first holds six tables of rows: for each table a
				// 2-byte big-endian row count followed by one byte per row length, all six headers
				// first; then the contents, bytes for tables 0 to 4 and 2-byte shorts for table 5.
				byte[] buf = new byte[2];
				InputStream is = getClass().getResourceAsStream("/data.dat");
				Object[] arrays = new Object[6];
				for (int i = 0; i < arrays.length; i++) {
					is.read(buf);
					int maxLen = readInt(buf, 0, 2);
					if (i < 5) {
						arrays[i] = new byte[maxLen][];
						for (int j = 0; j < maxLen; j++) {
							byte[] row = new byte[is.read()];
							((byte[][]) arrays[i])[j] = row;
						}
					} else {
						arrays[i] = new short[maxLen][];
						for (int j = 0; j < maxLen; j++) {
							short[] row = new short[is.read()];
							((short[][]) arrays[i])[j] = row;
						}
					}
				}
				for (int i = 0; i < arrays.length; i++) {
					if (i < 5) {
						int maxLen = ((byte[][]) arrays[i]).length;
						for (int j = 0; j < maxLen; j++) {
							byte[] row = ((byte[][]) arrays[i])[j];
							for (int k = 0; k < row.length; k++) {
								row[k] = (byte) is.read();
							}
						}
					} else {
						int maxLen = ((short[][]) arrays[i]).length;
						for (int j = 0; j < maxLen; j++) {
							short[] row = ((short[][]) arrays[i])[j];
							for (int k = 0; k < row.length; k++) {
								is.read(buf);
								row[k] = (short) readInt(buf, 0, 2);
							}
						}
					}
				}
				boardLayouts = (byte[][]) arrays[0];
				enemySpawns = (byte[][]) arrays[1];
				rockSpawns = (byte[][]) arrays[2];
				pathData = (byte[][]) arrays[3];
				tileParts = (byte[][]) arrays[4];
				speedTable = (short[][]) arrays[5];
				// The second section holds 23 flat arrays, again all 2-byte lengths first and
				// contents after; the first 19 are byte arrays and the last 4 arrays of 2-byte
				// shorts.
				arrays = new Object[23];
				for (int i = 0; i < arrays.length; i++) {
					is.read(buf);
					int maxLen = readInt(buf, 0, 2);
					if (i < 19) {
						arrays[i] = new byte[maxLen];
					} else {
						arrays[i] = new short[maxLen];
					}
				}
				for (int i = 0; i < arrays.length; i++) {
					if (i < 19) {
						for (int j = 0; j < ((byte[]) arrays[i]).length; j++) {
							((byte[]) arrays[i])[j] = (byte) is.read();
						}
					} else {
						for (int j = 0; j < ((short[]) arrays[i]).length; j++) {
							is.read(buf);
							((short[]) arrays[i])[j] = (short) readInt(buf, 0,
									2);
						}
					}
				}
				dirX = (byte[]) arrays[0];
				dirY = (byte[]) arrays[1];
				nearDx = (byte[]) arrays[2];
				nearDy = (byte[]) arrays[3];
				farDx = (byte[]) arrays[4];
				farDy = (byte[]) arrays[5];
				nearTile = (byte[]) arrays[6];
				farTile = (byte[]) arrays[7];
				rockLeftSupport = (byte[]) arrays[8];
				rockRightSupport = (byte[]) arrays[9];
				ghostCountStart = (byte[]) arrays[10];
				fireChance = (byte[]) arrays[11];
				hitBoxKind = (byte[]) arrays[12];
				enemyDelay = (byte[]) arrays[13];
				bonusItemFrame = (byte[]) arrays[14];
				popScoreRow = (byte[]) arrays[15];
				rockScoreRow = (byte[]) arrays[16];
				bonusScoreRow = (byte[]) arrays[17];
				hurryLimit = (byte[]) arrays[18];
				killPoints = (short[]) arrays[19];
				rockPoints = (short[]) arrays[20];
				bonusPoints = (short[]) arrays[21];
				spriteRects = (short[]) arrays[22];
				arrays = null;
				is.close();
				progress = 25;
				refresh();

				progress = 65;
				refresh();
				game.logo = Image.createImage("/namco.png");
				progress = 85;
				refresh();
				game.sound = new SoundPlayer();
				// Sound files are named by index 1 to 17 with two digits: dig01.mid to dig09.mid,
				// then dig10.mid to dig17.mid; slots 0, 18 and 19 stay null.
				String[] names = new String[20];
				String prefix = "dig0";
				String suffix = ".mid";
				for (int idx = 1; idx < 18; idx++) {
					if (idx == 10) {
						prefix = "dig";
					}
					names[idx] = prefix + idx + suffix;
				}
				game.sound.owner = this;
				game.sound
						.load(names,
								new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
										0, 0, 0, 0, 0, 0, 0, 0 },
								new int[] { 1, 1, 1, 1, 1, 2, 2, 1, 2, 1, 1, 1,
										1, 2, 2, 2, 2, 2, 0, 0 },
								new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
										1, 1, 1, 1, 1, 1, 0, 0 });
				// Spins until poll returns 0, which ends the sound load; exceptions thrown by poll
				// are ignored and polling continues.
				for (;;) {
					try {
						if (game.sound.poll() == 0) {
							break;
						}
					} catch (Exception ignored) {
					}
				}
				// Sound starts enabled or disabled according to record byte 0.
				if (record[0] != 0) {
					game.sound.enable();
				} else {
					game.sound.disable();
				}
				progress = 100;
				refresh();
			} catch (Exception e) {
			}
		}

		/**
		 * Overwrites record 1 with all 9 bytes, opening and closing the store around the write;
		 * store errors are ignored.
		 */
		private void saveRecord() {
			try {
				recordStore = RecordStore.openRecordStore("DIGDUG", true);
				recordStore.setRecord(1, record, 0, 9);
				recordStore.closeRecordStore();
			} catch (RecordStoreException ignored) {
			}
		}

		/**
		 * Writes value big-endian into record starting at byte slot; slot 1 covers bytes 1 to 4,
		 * where the high score is kept.
		 */
		private void writeScore(int slot, int value) {
			writeInt(value, record, slot, 4);
		}

		private int readScore(int slot) {
			return readInt(record, slot, 4);
		}

		/**
		 * Exceptions thrown while drawing are swallowed, and flushGraphics runs in any case, so a
		 * partly drawn frame is still shown.
		 */
		public void refresh() {
			if (!painting) {
				painting = true;
				try {
					drawFrame(canvasGraphics);
				} catch (Exception ignored) {
				} finally {
					flushGraphics();
					painting = false;
				}
			}
		}

		/**
		 * Acts on input for the current screen state[16] and paints it. Screens that end with
		 * break frame draw only themselves. States 8 (playing) and 9 (paused) leave the switch
		 * with a plain break and go on to the shared code below, which handles the pause menu, the
		 * high-score display and drawWorld. Commands arrive through pressedCommand, and each
		 * handler clears it after use.
		 */
		public void drawFrame(Graphics g) {
			int soundIcon = 0;
			state[56] = 0;
			state[57] = 0;
			state[58] = game.width;
			// Playing and paused screens use the full canvas height because no command bar is
			// drawn there; every other screen stops at game.height.
			state[66] = state[16] != 8 && state[16] != 9 ? game.height
					: getHeight();
			g.setClip(0, 0, game.width, state[16] != 8 && state[16] != 9 ? game.height
					: getHeight());
			g.setFont(game.font);
			frame: {
				switch (state[16]) {
				case 0:
					Menu.drawItems(g, game.font, game.width, game.height, false);
					break frame;
				case 1:
				case 14:
					drawLoadingScreen(g);
					break frame;
				case 2:
					drawSplash(g);
					break frame;
				case 3:
					// Title screen: exit opens the exit confirmation (state 5, menu 5) and menu
					// opens the main menu (state 4) with a back command. Fire starts a new game by
					// setting play phase 0 and passing through loading state 14 with state[5] = 8,
					// and up or down toggles the mode.
					if (game.pressedCommand == game.exitCommand) {
						removeGameCommands();
						Menu.selected = 0;
						Menu.menuId = 5;
						state[16] = 5;
						game.pressedCommand = null;
					}
					if (game.pressedCommand == game.menuCommand) {
						removeGameCommands();
						Menu.selected = 0;
						Menu.menuId = 1;
						state[16] = 4;
						addCommand(game.backCommand);
						game.pressedCommand = null;
					} else if ((state[15] & FIRE_PRESSED) != 0) {
						removeGameCommands();
						state[17] = 0;
						state[20] = 0;
						state[59] = 1;
						state[16] = 14;
						state[5] = 8;
					} else if ((state[15] & (UP_PRESSED | DOWN_PRESSED)) != 0) {
						state[65] ^= 1;
					}
					drawTitleScreen(g);
					break frame;
				case 4:
					if (game.pressedCommand == game.backCommand) {
						removeGameCommands();
						state[16] = 3;
						addCommand(game.exitCommand);
						addCommand(game.menuCommand);
						game.pressedCommand = null;
					} else {
						Menu.drawItems(g, game.font, game.width, game.height, false);
						if (Menu.wasPressed(state[15])) {
							// Main menu: item 0 opens the controls screen (state 6), and items 1
							// and 2 open Panel pages 0 and 1 (state 7).
							switch (Menu.selected) {
							case 0:
								state[16] = 6;
								break;
							case 1:
								Panel.page = 0;
								state[16] = 7;
								break;
							case 2:
								Panel.page = 1;
								state[16] = 7;
								break;
							}
						}
					}
					break frame;
				case 5:
					drawTitleScreen(g);
					// Exit confirmation drawn over the title: item 0 saves the record and ends the
					// app, item 1 returns to the title.
					if (Menu.wasPressed(state[15])) {
						switch (Menu.selected) {
						case 0:
							saveRecord();
							game.destroyApp(true);
							break;
						case 1:
							state[16] = 3;
							addCommand(game.exitCommand);
							addCommand(game.menuCommand);
							break;
						}
					} else {
						Menu.drawItems(g, game.font, game.width, game.height, true);
					}
					break frame;
				case 6:
				case 11:
					// The controls screen is reached from the main menu (6) or from menu 2 during
					// a game (11); back returns to whichever menu led here.
					if (game.pressedCommand == game.backCommand) {
						if (state[16] == 6) {
							Menu.menuId = 1;
							state[16] = 4;
						} else {
							Menu.menuId = 2;
							state[16] = 10;
						}
						game.pressedCommand = null;
					} else {
						drawControlsScreen(g);
					}
					break frame;
				case 7:
				case 12:
					// Panel pages are reached the same two ways; back also resets the scroll so
					// the next page opens at its top.
					if (game.pressedCommand == game.backCommand) {
						if (state[16] == 7) {
							state[16] = 4;
						} else {
							state[16] = 10;
						}
						Panel.scroll = 0;
						game.pressedCommand = null;
					} else {
						Panel.update(state[12]);
						Panel.paint(g, game.width, game.height);
					}
					break frame;
				case 8:
					// Pausing stops the sound and switches to state 9 with menu 3; the plain break
					// lets the shared code below draw that menu over the world in the same frame.
					if (game.pressedCommand == game.pauseCommand) {
						game.sound.stop();
						removeGameCommands();
						Menu.menuId = 3;
						Menu.selected = 0;
						state[16] = 9;
						state[59] = 1;
						game.pressedCommand = null;
						break;
					}
					updateGame(g);
					break;
				case 9:
					break;
				case 10:
					// Menu 2 during a game: back returns to paused state 9, item 0 shows the
					// controls (11), item 1 Panel page 0 (12), item 2 the quit confirmation (13).
					if (game.pressedCommand == game.backCommand) {
						removeGameCommands();
						Menu.menuId = 3;
						Menu.selected = 0;
						state[16] = 9;
						state[59] = 1;
						game.pressedCommand = null;
					} else if (Menu.wasPressed(state[15])) {
						switch (Menu.selected) {
						case 0:
							state[16] = 11;
							break;
						case 1:
							Panel.page = 0;
							state[16] = 12;
							break;
						case 2:
							removeGameCommands();
							Menu.menuId = 4;
							Menu.selected = 0;
							state[16] = 13;
							break;
						}
					} else {
						Menu.drawItems(g, game.font, game.width, game.height, false);
					}
					break frame;
				case 13:
					// Item 0 abandons the game: title music starts and loading state 15 returns to
					// the title (state[5] = 3). Any other item goes back to menu 2 with item 2
					// selected.
					if (Menu.wasPressed(state[15])) {
						if (Menu.selected == 0) {
							game.sound.playTitle();
							state[5] = 3;
							state[16] = 15;
						} else {
							state[16] = 10;
							Menu.menuId = 2;
							Menu.selected = 2;
							addCommand(game.backCommand);
						}
					} else {
						Menu.drawItems(g, game.font, game.width, game.height, false);
					}
					break frame;
				case 16:
					g.setColor(0);
					g.fillRect(0, 0, game.width, game.height);
					g.setColor(0xFFFFFF);
					break frame;
				default:
					break frame;
				}
				// In paused state 9, item 0 resumes play: state[11] is cleared and getKeyStates
				// called so presses latched during the pause are dropped, sound resumes and
				// restartWalkTune makes the walking tune start over. Any other item opens menu 2
				// in state 10.
				if (state[16] == 9 && Menu.wasPressed(state[15])) {
					if (Menu.selected == 0) {
						state[11] = 0;
						getKeyStates();
						game.sound.resume();
						game.restartWalkTune = true;
						state[16] = 8;
						state[59] = 1;
						addCommand(game.pauseCommand);
					} else {
						Menu.selected = 0;
						Menu.menuId = 2;
						state[16] = 10;
						addCommand(game.backCommand);
					}
				}
				if (state[17] == 7) {
					int val = state[19];
					// During the high-score phase (7) the screen is repainted only on every 8th
					// frame. The digits blink on bit 3 of the frame counter and stay lit during
					// the last second of the 12.5 s delay (state[20] - 1000).
					if ((val & 7) == 0) {
						g.setColor(0);
						g.fillRect(0, 0, game.width, getHeight());
						g.setColor(0xFF0000);
						BitmapFont.selectFont(7);
						int textY = (game.height - 24 - 9) >> 1;
						BitmapFont.drawString(g, game.texts.highScoreCongratsText, game.width >> 1,
								textY, Graphics.TOP | Graphics.HCENTER);
						textY += 9 + 4 + 6;
						if (((val & 8) == 0)
								|| ((game.elapsed - game.stateStart) >= state[20] - 1000)) {
							val = state[3];
							// Digits are drawn right to left, 17 pixels apart, so the number ends
							// up centred. Example: width 176 and score 12345 give (176 + 85) >> 1
							// - 16 = 114 for the last digit, then 97, 80, 63 and 46 for the first.
							int digPos = ((game.width + ("" + val)
									.length() * 17) >> 1)
									- 16;
							for (; val != 0; val /= 10) {
								drawSprite(g, 132 + val % 10, digPos, textY,
										false);
								digPos -= 9 + 3 + 5;
							}
						}
					}
				} else if ((state[16] != 10) && (state[17] != 8)
						&& (state[17] != 1) && (state[17] != 2)) {
					drawWorld(g);
					if ((state[16] != 9)) {
						g.drawRegion(game.stageSheet,
								(game.stageSheet.getWidth()) - 6,
								(game.stageSheet.getHeight()) - 6, 6, 6, 0, 1,
								((getHeight()) - 6) - 1, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (state[16] == 9) {
					Menu.drawItems(g, game.font, game.width, game.height
							+ BitmapFont.glyphSize(), true);
				}
			}
			// With sound on, sprite 121 from the stage sheet is drawn while one is loaded, else
			// 145 from the title sheet; it sits at the map's top-left during play and at the
			// screen's top-left otherwise.
			if (record[0] != 0) {
				soundIcon = -1;
				if (game.stageSheet != null) {
					soundIcon = 121;
				} else if (game.titleSheet != null) {
					soundIcon = 145;
				}
				if (soundIcon > 0) {
					drawSprite(
							g,
							soundIcon,
							(state[16] != 8 && state[16] != 9) ? 1
									: (game.mapX + 1),
							(0 < game.mapY ? game.mapY : 0) + 1, false);
				}
			}
			if (state[16] != 8 && state[16] != 9) {
				drawCommandBar(g);
			}
			// Frame counter; animations and blinking throughout the game read its low bits.
			state[19]++;
		}

		/**
		 * Lays out the title from the bottom up: sprite 1 ends 4 pixels above game.height, the two
		 * mode options stack above it, and sprite 0 with the high score and the sound hint is
		 * centred in the space left above the options. spriteRects[0x06] and [0x07] are sprite 1's
		 * width and height, [0x02] and [0x03] sprite 0's.
		 */
		void drawTitleScreen(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, game.width, game.height);
			int centerX = game.width >> 1;
			int glyph = BitmapFont.glyphSize();
			int logoX = centerX - (spriteRects[0x06] >> 1);
			int logoY = spriteRects[0x07];
			int logoEnd = (game.height - 4 - logoY);
			drawSprite(g, 1, logoX, logoEnd, false);
			logoEnd -= 4;
			int optY = logoEnd - (((glyph << 1) + 2));
			int len1 = texts.deluxeLabel.length() * BitmapFont.glyphSize();
			int len2 = texts.classicLabel.length() * BitmapFont.glyphSize();
			int menuWidth = len1;
			if (len2 > len1) {
				menuWidth = len2;
			}
			menuWidth += 16 + 9 + 4;
			int menuX = (game.width - menuWidth) >> 1;
			// 0x209 is 130 * 4 + 1, the source y of sprite 130, so the picture beside the options
			// switches between rows 0 and 16 with the mode.
			spriteRects[0x209] = (short) (state[65] * 16);
			int spriteY = (optY + ((((glyph << 1) + 2) - 16) >> 1));
			drawSprite(g, 130, (menuX + menuWidth) - 16, spriteY, false);
			menuX += 9;
			g.setColor(state[65] == 0 ? Menu.highlightColor : Menu.dimColor);
			BitmapFont.drawString(g, texts.deluxeLabel, menuX, optY, Graphics.TOP | Graphics.LEFT);
			g.setColor(state[65] == 0 ? Menu.dimColor : Menu.highlightColor);
			BitmapFont.drawString(g, texts.classicLabel, menuX, optY + glyph + 2,
					Graphics.TOP | Graphics.LEFT);
			menuX -= 9;
			g.setColor(0xFFFFFF);
			// The pointer is drawn only on the title screen itself and blinks, visible 24 frames
			// out of every 32.
			if ((state[16] == 3) && ((++state[67] & 31) < 24)) {
				BitmapFont.drawGlyph(g, menuX, optY + (state[65] == 0 ? 0 : glyph + 2)
						+ ((glyph - 7) >> 1), BitmapFont.pointerRight);
			}
			int titleX = centerX - (spriteRects[0x02] >> 1);
			int titleHeight = spriteRects[0x03];
			// The shift applies to the whole difference, centring the title block (sprite, 3-pixel
			// gap, two text lines) above the options. Example: optY 120, titleHeight 40 and glyph
			// 7 give (120 - 40 - 14 - 4) >> 1 = 31.
			int titleY = optY - titleHeight - (glyph << 1) - 3 - 1 >> 1;
			drawSprite(g, 0, titleX, titleY, false);
			titleY += titleHeight + 3;
			BitmapFont.drawString(g, texts.hiScoreLabel + " " + state[3], centerX,
					titleY, Graphics.TOP | Graphics.HCENTER);
			titleY += glyph + 1;
			BitmapFont.drawString(g, texts.soundToggleLabel, centerX, titleY, Graphics.TOP | Graphics.HCENTER);
		}

		/**
		 * Shows the controls in three blocks, movement, pump, and pause with the sound key,
		 * centred vertically. Player sprites come from the stage sheet when one is loaded and
		 * title-sheet copies otherwise, and the block width is 33 pixels plus the second pause
		 * line, capped at the screen width.
		 */
		void drawControlsScreen(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, game.width, game.height);
			int glyph = BitmapFont.glyphSize();
			int startY = (game.height - (glyph * 5 + 32 + 14 + 6)) >> 1;
			g.setColor(0xFFFFFF);
			BitmapFont.selectFont(7);
			int width = 33 + texts.controlPause2Text.length()
					* BitmapFont.glyphSize();
			if (width > game.width) {
				width = game.width;
			}
			int startX = (game.width - width) >> 1;
			BitmapFont.drawString(g, texts.controlMoveDigText, startX, startY, Graphics.TOP | Graphics.LEFT);
			startY += glyph + 1;
			startX += 13;
			g.setColor(-12255437);
			BitmapFont.drawGlyph(g, startX - 3, startY, BitmapFont.pointerUp);
			g.setColor(-51712);
			BitmapFont.drawGlyph(g, startX - 3, startY + 7 + 16,
					BitmapFont.pointerDown);
			g.setColor(-21761);
			startY += 11;
			BitmapFont.drawGlyph(g, startX - 13, startY, BitmapFont.pointerLeft);
			g.setColor(-13378066);
			BitmapFont.drawGlyph(g, startX + 6, startY, BitmapFont.pointerRight);
			startY -= 11;
			drawSprite(g, (stageSheet != null) ? 32 : 142, startX - 6,
					startY + 7 + 2, false);
			startX += 20;
			g.setColor(-12255437);
			startY++;
			BitmapFont.drawString(g, texts.movementControlKeys[0], startX, startY, Graphics.TOP | Graphics.LEFT);
			g.setColor(-21761);
			BitmapFont.drawString(g, texts.movementControlKeys[1], startX, startY + 7, Graphics.TOP | Graphics.LEFT);
			g.setColor(-13378066);
			BitmapFont.drawString(g, texts.movementControlKeys[2], startX, startY + 14, Graphics.TOP | Graphics.LEFT);
			g.setColor(-51712);
			BitmapFont.drawString(g, texts.movementControlKeys[3], startX, startY + 21, Graphics.TOP | Graphics.LEFT);
			startY -= 2;
			startY += 33;
			g.setColor(0xFFFFFF);
			startX = (game.width - width) >> 1;
			BitmapFont.drawString(g, texts.controlPumpText, startX, startY, Graphics.TOP | Graphics.LEFT);
			startY += glyph + 1;
			startX += 13;
			int spriteId = (stageSheet != null) ? 30 : 143;
			// The pump sprite swaps to its next frame for 3 of every 32 frames.
			if ((state[19] & 31) < 3) {
				spriteId += 1;
			}
			drawSprite(g, spriteId, startX - 6, startY + 2, false);
			startX += 20;
			startY += 4;
			g.setColor(-8896);
			BitmapFont.drawString(g, texts.pumpControlKeys, startX, startY, Graphics.TOP | Graphics.LEFT);
			startY -= 4;
			startY += 17;
			startX = (game.width - width) >> 1;
			g.setColor(0xFFFFFF);
			BitmapFont.drawString(g, texts.controlPause1Text, startX, startY, Graphics.TOP | Graphics.LEFT);
			startY += glyph + 1;
			startX += 33;
			// Moves the second pause line left when it would run past the right edge.
			if (startX + (texts.controlPause2Text.length() * BitmapFont.glyphSize()) > game.width) {
				startX = game.width
						- (texts.controlPause2Text.length() * BitmapFont.glyphSize()) - 1;
			}
			g.setColor(-4491282);
			BitmapFont.drawString(g, texts.controlPause2Text, startX, startY, Graphics.TOP | Graphics.LEFT);
			startY += glyph + 1;
			startX = (game.width - width) >> 1;
			g.setColor(0xFFFFFF);
			// The last three characters of the sound line are drawn in a second colour.
			BitmapFont.drawSubstring(g, texts.controlSoundToggleText, 0,
					texts.controlSoundToggleText.length() - 3, startX, startY, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFF);
			BitmapFont.drawSubstring(g, texts.controlSoundToggleText,
					texts.controlSoundToggleText.length() - 3, 3,
					startX
							+ ((texts.controlSoundToggleText.length() - 3) * BitmapFont
									.glyphSize()), startY, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Loads /s<id>.png for the mode and sets the depth rows state[62], [63] and [64] that
		 * pumpEnemy scores pops by: for mode 0, below tiles 6, 11 and 16, that is y 48, 88 and
		 * 128.
		 */
		void loadStageSheet(int id) {
			game.stageSheet = null;
			System.gc();
			try {
				game.stageSheet = Image.createImage("/s" + id + ".png");
			} catch (IOException ignored) {
			}
			if (id == 0) {
				state[62] = 6;
				state[63] = 11;
				state[64] = 16;
			} else {
				state[62] = 5;
				state[63] = 11;
				state[64] = 17;
			}
		}

		/**
		 * Places the player for a new life and resets the enemies; with fullReset it also reloads
		 * the enemy and rock layout of board layout state[43]. Positions are in logical units, 8
		 * per tile.
		 */
		public void resetLevel(boolean fullReset) {
			int level = state[43];

			if (state[18] == 0) {
				// During the first level's walk-in (state[18] == 0) the player starts at the
				// surface (88, 0) facing left with sprite 2 + 2 * 13 = 28; otherwise in the centre
				// shaft at (64, 72) facing right with sprite 2.
				state[24] = 88;
				state[25] = 0;
				state[26] = 2;
				state[31] = state[24] >> 3;
				state[32] = state[25] >> 3;
				state[33] = state[26];
				state[28] = 28;
			} else {
				state[24] = 64;
				state[25] = 72;
				state[26] = 0;
				// Adding 6 matches updateTile for a player facing right, so updateNeighbors sees
				// no tile change on the first frame.
				state[31] = (state[24] + 6) >> 3;
				state[32] = (state[25] + 6) >> 3;
				state[33] = state[26];
				state[28] = 2;
			}
			// state[27] = 2 is walking, state[30] the step accumulator and state[35] the dying
			// flag.
			state[27] = 2;
			state[30] = 0;
			state[35] = 0;

			if (fullReset) {
				// enemySpawns rows hold triples (x tile, y tile, kind), so a 12-byte row gives 4
				// enemies; slots past the count are switched off.
				state[49] = enemySpawns[level].length / 3;

				for (int i = 0; i < state[49]; i++) {
					game.enemies[i][5] = enemySpawns[level][i * 3 + 2];
					game.enemies[i][3] = 1;
				}

				for (int i = state[49]; i < 8; i++) {
					game.enemies[i][3] = 0;
				}

				for (int i = 0; i < 5; i++) {
					game.rocks[i][2] = 0;
					game.rocks[i][5] = 54;
				}

				// rockSpawns rows hold pairs (x tile, y tile); rock slots with no pair stay empty
				// (state 0).
				for (int i = rockSpawns[level].length / 2 - 1; i >= 0; i--) {
					game.rocks[i][2] = 1;
					game.rocks[i][0] = rockSpawns[level][i * 2] * 8;
					game.rocks[i][1] = rockSpawns[level][i * 2 + 1] * 8;
				}
			}

			state[54] = 0;

			for (int i = 0; i < 8; i++) {
				// Every active enemy, including survivors after a lost life, returns to its spawn
				// point waiting (state 1) facing left, with no flame (step -1) and speed
				// accumulator 0.
				if (game.enemies[i][3] != 0) {
					if (game.enemies[i][5] == 0) {
						game.enemies[i][4] = 59;
					} else {
						game.enemies[i][4] = 75;
					}

					game.enemies[i][3] = 1;
					game.enemies[i][8] = 0;
					game.enemies[i][2] = 2;
					game.enemies[i][15] = 2;
					game.enemies[i][10] = 0;
					game.enemies[i][7] = -1;
					game.enemies[i][0] = enemySpawns[level][i * 3] * 8;
					game.enemies[i][1] = enemySpawns[level][i * 3 + 1] * 8;

					// ghostCountStart holds 8 values for levels below 20 and 8 more for levels below
					// 32.
					if (state[40] < 20) {
						game.enemies[i][9] = ghostCountStart[i];
					} else if (state[40] < 32) {
						game.enemies[i][9] = ghostCountStart[8 + i];
					} else {
						game.enemies[i][9] = 2;
					}
				}
			}

			// state[47] is the hurry stage, levelStart the point the hurry timer measures from and
			// state[48] the falling-rock flag.
			state[47] = 0;
			game.levelStart = game.elapsed;
			state[48] = 0;
			game.restartWalkTune = true;
		}

		/**
		 * Runs one frame of play phase state[17]: 0 new game, 1 next level, 2 build the board, 3
		 * new life, 4 play, 6 level cleared, 8 game over; phase 7 is only a delay shown by
		 * drawFrame. While state[20] is non-zero nothing runs until that many ms of game clock
		 * have passed since stateStart; the phase then becomes state[21].
		 */
		public void updateGame(Graphics g) {
			if (state[20] != 0) {
				if ((game.elapsed - game.stateStart) >= state[20]) {
					state[20] = 0;
					state[17] = state[21];
				}
				return;
			}

			switch (state[17]) {
			case 0:
				// New game: 2 spare lives (state[23]), level 0, score 0 (state[39]), no extra
				// lives awarded yet (state[45]), walk-in pending (state[18] = 0) with scripted
				// input LEFT; execution falls through to start level 1.
				state[23] = 2;
				state[40] = 0;
				state[39] = 0;
				state[45] = 0;
				state[18] = 0;
				state[55] = LEFT_PRESSED;
				state[60] = 0;
			case 1: {
				state[40]++;

				// After the first level, 4 makes phase 2 cut the centre shaft instead of playing
				// the walk-in.
				if (state[18] > 0) {
					state[18] = 4;
				}

				game.phaseStart = game.elapsed;
				state[41] = state[40];

				// state[41] is the level capped at 15 for table lookups; state[42] starts equal to
				// it and is the difficulty index that popping a kind-1 enemy can raise.
				if (state[41] > 15) {
					state[41] = 15;
				}

				state[42] = state[41];
				state[43] = state[40];

				// Levels from 16 on repeat layouts 13 to 16 through level & 3, and one is
				// subtracted for a 0-based index: level 17 gives 12 + 1 = 13, index 12; level 5
				// gives index 4.
				if (state[43] >= 16) {
					state[43] = 12 + (state[43] & 3);
				}

				state[43]--;

				int idx = state[40] - 1;

				if (idx > 17) {
					idx = 17;
				}

				byte frame = bonusItemFrame[idx];

				int spriteX;
				int spriteY;

				if (frame >= 6) {
					spriteX = 152;
					spriteY = (frame - 6) * 16;
				} else {
					spriteX = 136;
					spriteY = frame * 16;
				}

				// Indices 232 and 233 are the source x and y of sprite 58, the bonus item drawn by
				// drawWorld while state[50] is 2. Item frames 0 to 5 come from column 136 and
				// frames 6 and up from column 152, 16 px apart.
				spriteRects[232] = (short) spriteX;
				spriteRects[233] = (short) spriteY;

				int offset = bonusScoreRow[idx];

				// Index 449 is 112 * 4 + 1, the source y of sprite 112, the score shown after the
				// bonus item is taken, so each level picks its own score row.
				spriteRects[449] = (short) (offset * 8);
				// Colour variant: levels 1 to 4 give 0, 5 to 8 give 1, 9 to 12 give 2, and 13 to
				// 16 wrap back to 0.
				state[22] = ((state[40] - 1) >> 2) % 3;
				state[17] = 2;
				state[5] = 8;
				removeGameCommands();
				// Loading state 14 rebuilds the stage images and then returns to state[5] = 8 with
				// phase 2.
				state[16] = 14;
				break;
			}

			case 2:
				// state[29] counts dug tiles toward the dig score and state[50] fallen rocks
				// toward the bonus item.
				state[29] = 0;
				state[50] = 0;

				// board is indexed [x][y], so this loop's col runs over y: y 0 gets tile 12
				// (open), y 1 tile 3, and y 2 to 20 tile 13 (dirt).
				for (int col = 0; col < 21; col++) {
					int tile;

					if (col == 0) {
						tile = 12;
					} else if (col == 1) {
						tile = 3;
					} else {
						tile = 13;
					}

					for (int row = 0; row < 20; row++) {
						game.board[row][col] = tile;
					}
				}

				// Every layout gets the horizontal tunnel at tile (6, 9); the layout's triples (x,
				// y, kind) add the rest.
				drawPattern(6, 9, 2);

				int level = state[43];
				int patterns = boardLayouts[level].length / 3;

				for (int i = 0; i < patterns; i++) {
					drawPattern(boardLayouts[level][i * 3],
							boardLayouts[level][i * 3 + 1],
							boardLayouts[level][i * 3 + 2]);
				}

				// Cuts the shaft at x tiles 8 and 9 from y 1 down to y 9: dirt becomes vertical
				// tunnel tiles 1 and 0, while tiles already dug become open tile 12 so crossing
				// tunnels stay open.
				if (state[18] == 4) {
					int col = 1;

					while (col <= 9) {
						if (game.board[8][col] != 13) {
							setTile(8, col, 12);
							setTile(9, col, 12);
						} else {
							setTile(8, col, 1);
							setTile(9, col, 0);
						}

						col++;
					}

					state[18] = 1;
				}

				drawDirt(g);
				resetLevel(true);

				// The level music starts only on the first board of a game.
				if (state[60] == 0) {
					game.sound.play(1, true);
				}

				state[60] = 1;
				state[17] = 4;
				break;

			case 3:
				resetLevel(false);
				state[18] = 1;
				state[17] = 4;
				game.phaseStart = game.elapsed;
				break;

			case 4: {
				// Walk-in: scripted input state[55] walks the player left from (88, 0) to x 64,
				// then down to (64, 72), digging the shaft on the way; there the ready pause
				// begins. The script replaces the held keys and clears state[15], so neither keys
				// nor fire do anything meanwhile.
				if (state[18] == 0) {
					if ((state[24] == 64) && (state[25] == 0)) {
						state[55] = DOWN_PRESSED;
					} else if ((state[24] == 64) && (state[25] == 72)) {
						state[18] = 1;
						state[55] = 0;
						game.phaseStart = game.elapsed;
					}

					state[12] = state[55];
					state[15] = 0;
				} else if (state[18] == 1) {
					state[26] = 0;
					state[31] = (state[24] + 6) >> 3;
					state[32] = (state[25] + 6) >> 3;
					state[33] = state[26];
					state[28] = 2;
					state[29] = 0;
					game.restartWalkTune = true;
					state[12] = 0;
					state[15] = 0;

					if ((game.elapsed - game.phaseStart) >= 2000L) {
						state[59] = 1;
						state[18] = 3;

						for (int i = 0; i < 8; i++) {
							if (game.enemies[i][3] != 0) {
								game.enemies[i][3] = 2;
							}
						}
					}
				}

				// Mask 102 is UP|LEFT|RIGHT|DOWN. The walking tune plays while a direction is held
				// in play and the player walks; tune 19 replaces 18 once the hurry stage reaches
				// 5, and restartWalkTune makes it start over after it was stopped.
				if (((state[13] & 102) != 0) && (state[18] >= 3)) {
					if (state[17] != 6) {
						if (state[27] == 2) {
							if (state[47] >= 5) {
								game.sound.play(19, game.restartWalkTune);
							} else {
								game.sound.play(18, game.restartWalkTune);
							}

							game.restartWalkTune = false;
						}
					}
				} else {
					game.sound.cancel(18);
					game.sound.cancel(19);
				}

				if (((state[15] & FIRE_PRESSED) != 0) && (state[27] == 2)) {
					state[27] = 3;
					state[34] = 0;
					game.sound.play(2, true);
				}

				boolean canMove = false;
				boolean isDangerous = false;
				game.dugDirt = false;
				// isDangerous is set when any of the 2x2 tiles at the player is still dirt; it
				// slows the step and selects the digging frames.
				updateTile(state[26]);

				if ((game.board[game.tileX][game.tileY] == 13) || (game.board[game.tileX
						+ 1][game.tileY] == 13)
						|| (game.board[game.tileX][game.tileY + 1] == 13)
						|| (game.board[game.tileX + 1][game.tileY + 1] == 13)) {
					isDangerous = true;
				}

				switch (state[27]) {
				case 2: {
					// Directions are 0 right, 1 down, 2 left, 3 up. Turns happen only on grid
					// points: x a multiple of 16 for vertical moves, y 0 or a y where (y + 8) is a
					// multiple of 16 (24, 40, ...) for horizontal ones. Off the grid a
					// perpendicular key keeps the player going the current way, while reversing is
					// always allowed.
					boolean isHorizontalAligned = (state[24] & 15) == 0;
					boolean isVerticalAligned = false;

					if (state[25] == 0) {
						isVerticalAligned = true;
					} else if (state[25] >= 24) {
						isVerticalAligned = ((state[25] + 8) & 15) == 0;
					}

					if ((state[12] & LEFT_PRESSED) != 0) {
						canMove = true;

						if (isVerticalAligned || (state[26] == 0)) {
							state[26] = 2;
						}
					} else if ((state[12] & RIGHT_PRESSED) != 0) {
						canMove = true;

						if (isVerticalAligned || (state[26] == 2)) {
							state[26] = 0;
						}
					} else if ((state[12] & UP_PRESSED) != 0) {
						// At the surface up does not move the player; if it was facing up it turns
						// to face right.
						if (state[25] == 0) {
							if (state[26] == 3) {
								state[26] = 0;
							}
						} else {
							canMove = true;

							if (isHorizontalAligned || (state[26] == 1)) {
								state[26] = 3;
							}
						}
					} else if ((state[12] & DOWN_PRESSED) != 0) {
						canMove = true;

						if (isHorizontalAligned || (state[26] == 3)) {
							state[26] = 1;
						}
					}

					// a rock right ahead stops the step but not the walking animation
					boolean notBlocked = canMove;

					// Rocks in state 0 (empty slot) and 5 (scoring) never block; any other rock
					// exactly 16 units ahead on the same line does.
					if (canMove) {
						for (int i = 0; i < 5; i++) {
							if ((game.rocks[i][2] != 0)
									&& (game.rocks[i][2] != 5)) {
								switch (state[26]) {
								case 0:
									if ((state[25] == game.rocks[i][1])
											&& (state[24] == (game.rocks[i][0] - 16))) {
										notBlocked = false;
									}
									break;
								case 1:
									if ((state[24] == game.rocks[i][0])
											&& (state[25] == (game.rocks[i][1] - 16))) {
										notBlocked = false;
									}
									break;
								case 2:
									if ((state[25] == game.rocks[i][1])
											&& (state[24] == (game.rocks[i][0] + 16))) {
										notBlocked = false;
									}
									break;
								case 3:
									if ((state[24] == game.rocks[i][0])
											&& (state[25] == (game.rocks[i][1] + 16))) {
										notBlocked = false;
									}
									break;
								}
							}
						}
					}

					// Each frame adds 64 in dirt or 80 in tunnels, and a carry past 256 moves 4
					// units. In dirt that is one step every 4 frames; in tunnels 80, 160, 240, 320
					// carries on the 4th frame and leaves 64, so steps come every 3 or 4 frames. A
					// carry spent on a change of direction sets 254, so the next frame steps.
					if (notBlocked) {
						if (isDangerous) {
							state[30] += 64;
						} else {
							state[30] += 80;
						}

						if ((state[30] & 256) != 0) {
							state[30] &= 255;

							if (state[26] == state[33]) {
								state[24] += dirX[state[26]] * 4;
								state[25] += dirY[state[26]] * 4;

								// Keeps the player inside the playfield: x from 0 to 144 and y
								// from 0 to 152.
								if (state[24] < 0) {
									state[24] = 0;
								}

								if (state[25] < 0) {
									state[25] = 0;
								}

								if (state[24] >= 144) {
									state[24] = 144;
								}

								if (state[25] >= 152) {
									state[25] = 152;
								}
							} else {
								state[30] = 254;
							}
						}
					}

					if (state[27] != 6) {
						updateNeighbors();
					}

					// Player sprites come 13 per direction starting at sprite 2: +0 digging, +4 in
					// tunnels, plus 1 on alternate pairs of frames while moving. Example: walking
					// left through a tunnel shows 2 + 26 + 4 = 32 or 33.
					if (isDangerous) {
						state[28] = 2 + (state[26] * 13);
					} else {
						state[28] = 2 + (state[26] * 13) + 4;
					}

					if (canMove && ((state[19] & 2) == 0)) {
						state[28]++;
					}

					state[33] = state[26];
					break;
				}

				// The pump grows 4 units a frame up to 36 with its tip at state[37], state[38]. It
				// retracts when the tip leaves the board, when it meets dirt within its first 6
				// units, or later when a tile at the tip is not a tunnel running its way (2, 3 or
				// 12 across, 1, 0 or 12 down).
				case 3:
					state[28] = 8 + (state[26] * 13);
					state[34] += 4;
					computeBulletPosition();

					if (state[34] > 36) {
						state[27] = 2;
					}

					if ((state[37] < 0) || (state[37] >= 160)
							|| (state[38] < 8) || (state[38] >= 168)) {
						state[27] = 2;
					} else if ((state[26] & 1) == 0) {
						int tile1 = game.board[state[37] >> 3][state[25] >> 3];
						int tile2 = game.board[state[37] >> 3][(state[25] >> 3) + 1];

						if (state[34] < 6) {
							if ((tile1 == 13) || (tile2 == 13)) {
								state[27] = 2;
							}
						} else {
							if (((tile1 != 2) && (tile1 != 3) && (tile1 != 12))
									|| ((tile2 != 2) && (tile2 != 3) && (tile2 != 12))) {
								state[27] = 2;
							}
						}
					} else {
						int tile1 = game.board[state[24] >> 3][state[38] >> 3];
						int tile2 = game.board[(state[24] >> 3) + 1][state[38] >> 3];

						if (state[34] < 6) {
							if ((tile1 == 13) || (tile2 == 13)) {
								state[27] = 2;
							}
						} else {
							if (((tile1 != 1) && (tile1 != 0) && (tile1 != 12))
									|| ((tile2 != 1) && (tile2 != 0) && (tile2 != 12))) {
								state[27] = 2;
							}
						}
					}

					for (int i = 0; i < 8; i++) {
						// hitBoxKind maps an enemy state to a hit-box kind. Kind 0 has an inner box
						// from 2 to 14 px, kind 1 a wider one from -1 to 16 px, and negative kinds
						// are never hit.
						byte kind = hitBoxKind[game.enemies[i][3]];
						boolean hit = false;

						if (kind == 0) {
							if ((state[37] >= (game.enemies[i][0] + 2))
									&& (state[37] <= (game.enemies[i][0] + 14))
									&& (state[38] >= (game.enemies[i][1] + 2))
									&& (state[38] <= (game.enemies[i][1] + 14))) {
								hit = true;
							}
						}

						if (kind == 1) {
							if ((state[37] >= (game.enemies[i][0] - 1))
									&& (state[37] <= (game.enemies[i][0] + 16))
									&& (state[38] >= (game.enemies[i][1] - 1))
									&& (state[38] <= (game.enemies[i][1] + 16))) {
								hit = true;
							}
						}

						// The first enemy hit is latched in state[61] and state[52]; the player
						// switches to pumping (state 4) with counter state[36] at -3, and the
						// enemy is inflated once.
						if (hit) {
							state[61] = i;
							state[27] = 4;
							state[36] = -3;
							state[52] = i;
							state[34] += 4;
							computeBulletPosition();
							pumpEnemy(i);
							break;
						}
					}
					break;

				// While fire is held the counter climbs and each time it reaches 3 the enemy is
				// pumped again: the first extra pump comes 6 frames after the hit, then one every
				// 15 frames as the counter wraps from 15 to 0. After release counting goes on up
				// to 12, pumping once more if it passes 3, and stops at 0.
				case 4:
					if (((state[12] & FIRE_PRESSED) != 0) || (state[36] != 0)) {
						state[36]++;
					}

					if ((state[36] >= 12) && ((state[12] & FIRE_PRESSED) == 0)) {
						state[36] = 0;
					}

					if (state[36] == 15) {
						state[36] = 0;
					}

					if (state[36] == 3) {
						pumpEnemy(state[52]);
					}

					if ((state[36] >= 3) && (state[36] <= 6)) {
						state[28] = 2 + (state[26] * 13) + 3;
					} else {
						state[28] = 2 + (state[26] * 13) + 2;
					}

					// Any direction key drops the pump and returns to walking.
					if ((state[12] & 102) != 0) {
						state[27] = 2;
					}
					break;

				// Death animation counted by state[34] from 0: frames +9 to +12 over 16 frames,
				// then hidden. At 26 a spare life restarts the life through phase 3, or, when no
				// enemies remain, state[35] = 2 lets the level-cleared check below run instead.
				// With no spare life a 1 s delay follows, and at 27 the game-over text and a 4 s
				// delay lead to phase 8.
				case 5:
					if (state[34] < 16) {
						state[28] = 2 + (state[26] * 13) + 9 + (state[34] / 4);
					} else {
						state[28] = -1;
					}

					if (state[34] == 26) {
						if (state[23] == 0) {
							game.stateStart = game.elapsed;
							state[20] = 1000;
							state[21] = state[17];
						} else {
							state[23]--;

							if (state[49] == 0) {
								state[35] = 2;
							} else {
								state[17] = 3;
							}
						}
					}

					if (state[34] == 27) {
						game.sound.play(14, true);
						state[18] = -1;
						game.stateStart = game.elapsed;
						state[20] = 4000;
						state[21] = 8;
					}

					state[34]++;
					break;
				}

				// A hit player starts the death animation only 1.5 s after the hit and once no
				// rock is moving (state[48] == 0); a bonus item still on the board is removed
				// (state 4).
				if ((state[27] != 5) && (state[27] != 6) && (state[35] != 0)
						&& (state[48] == 0)
						&& ((game.elapsed - game.phaseStart) >= 1500L)) {
					state[27] = 5;

					if (state[50] > 1) {
						state[50] = 4;
					}

					game.sound.play(6, true);
					state[34] = 0;
				}

				// While the player is dying only popped enemies, states 7 and 9, keep updating so
				// their removal completes.
				for (int i = 0; i < 8; i++) {
					if ((state[35] != 0) && (game.enemies[i][3] != 7)
							&& (game.enemies[i][3] != 9)) {
						continue;
					}

					// Enemy states: 0 none, 1 waiting, 2 walking, 3 ghost, 4 to 6 inflated, 7
					// popped, 8 crushed, 9 fading; states without a case here, 1 and 8, only
					// change through other code.
					switch (game.enemies[i][3]) {
					case 2: {
						// The speed row is 1 plus the hurry stage & 3, 3 more for kind 1, and row
						// 0 at the surface; the column is the difficulty state[42]. The speed is
						// added to a byte accumulator and each carry past 256 moves 2 units, so
						// 255 is the cap.
						int speedIdx = 1 + (state[47] & 3);

						if (game.enemies[i][5] == 1) {
							speedIdx += 3;
						}

						if (game.enemies[i][1] == 0) {
							speedIdx = 0;
						}

						int speed = speedTable[speedIdx][state[42] - 1];

						if ((game.enemies[i][5] == 1) && (game.enemies[i][1] == 0)) {
							speed += 10;
						}

						if ((game.enemies[i][1] == 1) && (state[40] >= 4)) {
							speed += 30;
						}

						if (speed > 255) {
							speed = 255;
						}

						game.enemies[i][10] += speed;

						boolean isHorizontalAligned = (game.enemies[i][0] & 15) == 0;
						boolean isVerticalAligned = false;

						if (game.enemies[i][1] >= 24) {
							isVerticalAligned = ((game.enemies[i][1] + 8) & 15) == 0;
						} else if (game.enemies[i][1] == 0) {
							isVerticalAligned = true;
						}

						// An enemy off the grid on both axes has left the tunnel lines and turns
						// into a ghost.
						if ((!isHorizontalAligned) && (!isVerticalAligned)) {
							enemyGhost(i);
						}

						if ((game.enemies[i][10] & 256) != 0) {
							game.enemies[i][10] &= 255;

							// Decisions happen only on grid points; a kind-1 enemy may breathe
							// fire first, and any enemy not firing chases.
							if (isHorizontalAligned && isVerticalAligned) {
								int direction = -1;

								if (game.enemies[i][5] == 1) {
									// A kind-1 enemy not already firing, moving horizontally and
									// at x 16 or more starts a flame with probability fireChance /
									// 256 per move tick, four times that within 60 units of the
									// player on both axes; for example 6 becomes 24 / 256.
									// findPassage sets the length, and -1 means no room.
									if (game.enemies[i][7] < 0) {
										int chance = fireChance[state[41] - 1];

										if ((Math.abs(state[24] - game.enemies[i][0]) < 60)
												&& (Math.abs(state[25]
														- game.enemies[i][1]) < 60)) {
											chance *= 4;
										}

										if (((game.enemies[i][2] & 1) == 0)
												&& (chance > (game.random.nextInt() & 255))) {
											if ((game.enemies[i][0] >= 16)
													&& (game.enemies[i][2] <= 128)) {
												findPassage(i);

												if (game.enemies[i][14] >= 0) {
													game.enemies[i][7] = 0;
												}
											}
										}
									}

									// Flame script: row [14] of pathData is read one entry per
									// move tick through step [7]. Codes 1 and 2 set bit 4 of the
									// sprite offset (2 also measures the passage again), 3 clears
									// it, 4 to 6 test the flame at 1, 2 or 3 tiles, and 7 ends it,
									// leaving step -1. The enemy stays in place while firing.
									if (game.enemies[i][7] >= 0) {
										switch (pathData[game.enemies[i][14]][game.enemies[i][7]]) {
										case 1:
										case 2:
											if (pathData[game.enemies[i][14]][game.enemies[i][7]] == 2) {
												findPassage(i);
											}
											game.enemies[i][8] |= 0x04;
											break;

										case 3:
											game.enemies[i][8] &= ~0x04;
											break;

										case 4:
											checkFlameHit(i, 1);
											break;

										case 5:
											checkFlameHit(i, 2);
											break;

										case 6:
											checkFlameHit(i, 3);
											break;

										case 7:
											game.enemies[i][7] = -2;
											break;
										}
										if (game.enemies[i][7] == 9) {
											game.sound.play(12, true);
										}

										game.enemies[i][7]++;
										checkPlayerHit(i);
										break;
									}
								}

								// Chase: the random preferred axis is tried first, then the other,
								// stepping toward the target but never straight back; kind-1
								// enemies try an axis even when already level with the target. The
								// last kind-0 enemy heads for (-16, 0), past the top-left corner.
								int preferredAxis = game.random.nextInt() & 1;
								int targetX = state[24];
								int targetY = state[25];

								if ((state[49] == 1)
										&& (game.enemies[i][5] == 0)) {
									targetX = -16;
									targetY = 0;
								}

								boolean validMove = false;

								for (int j = 0; j < 2; j++) {
									if (preferredAxis == 0) {
										if ((game.enemies[i][0] != targetX)
												|| (game.enemies[i][5] == 1)) {
											if (game.enemies[i][0] <= targetX) {
												direction = 0;
											} else {
												direction = 2;
											}

											if (((direction + 2) & 3) != game.enemies[i][2]) {
												validMove = canMove(
														game.enemies[i][0],
														game.enemies[i][1],
														direction);
											}
										}
									} else {
										if ((game.enemies[i][1] != targetY)
												|| (game.enemies[i][5] == 1)) {
											if (game.enemies[i][1] <= targetY) {
												direction = 1;
											} else {
												direction = 3;
											}

											if (((direction + 2) & 3) != game.enemies[i][2]) {
												validMove = canMove(
														game.enemies[i][0],
														game.enemies[i][1],
														direction);
											}
										}
									}

									if (validMove) {
										break;
									}

									preferredAxis ^= 1;
								}

								// When neither chase move works the enemy keeps going straight. If
								// blocked, with chance 10 / 16 it tries a quarter turn to
								// direction + 3 (right becomes up), setting the turn count to 3,
								// then the opposite side, adding one; failing that it reverses,
								// adding one, or becomes a ghost. A turn count of 6 also makes a
								// ghost.
								if (!validMove) {
									direction = game.enemies[i][2];
									validMove = canMove(game.enemies[i][0],
											game.enemies[i][1], direction);

									if ((!validMove)
											&& (game.random.nextInt() & 15) < 10) {
										direction = (direction + 3) & 3;
										validMove = canMove(game.enemies[i][0],
												game.enemies[i][1], direction);

										if (validMove) {
											game.enemies[i][9] = 3;
										} else {
											direction = (direction + 2) & 3;
											validMove = canMove(
													game.enemies[i][0],
													game.enemies[i][1],
													direction);

											if (validMove) {
												game.enemies[i][9]++;
											}
										}
									}

									if (!validMove) {
										direction = (game.enemies[i][2] + 2) & 3;
										validMove = canMove(game.enemies[i][0],
												game.enemies[i][1], direction);

										if (validMove) {
											game.enemies[i][9]++;
										} else {
											enemyGhost(i);
										}
									}

									if (game.enemies[i][9] == 6) {
										enemyGhost(i);
									}
								}

								game.enemies[i][2] = direction;

								if ((direction & 1) == 0) {
									game.enemies[i][15] = direction;
								}
							}

							// The last enemy at the surface is forced left; once its x is -16 or
							// less it is removed and the remaining count state[49] drops to 0.
							if (state[49] == 1 && game.enemies[i][1] == 0) {
								game.enemies[i][2] = 2;
								game.enemies[i][15] = 2;
							}

							game.enemies[i][0] += dirX[game.enemies[i][2]] * 2;
							game.enemies[i][1] += dirY[game.enemies[i][2]] * 2;

							if (state[48] == 1 && game.enemies[i][2] == 3) {
								game.enemies[i][2] = 1;
							}

							// The last enemy may not head down; if it does it becomes a ghost.
							if (state[49] == 1 && game.enemies[i][2] == 1) {
								enemyGhost(i);
							}

							if (game.enemies[i][0] <= -16) {
								state[49] = 0;
								game.enemies[i][3] = 0;
							}
						}

						checkPlayerHit(i);

						// Kind 0 uses sprite 59 facing right or 66 facing left, kind 1 uses 75 or
						// 84; the walk offset is 1 for 12 of every 16 frames for kind 0 and 4 of
						// every 8 for kind 1. A firing kind-1 enemy keeps the offset its flame
						// script set.
						if (game.enemies[i][5] == 0) {
							if (game.enemies[i][15] == 2) {
								game.enemies[i][4] = 66;
							} else {
								game.enemies[i][4] = 59;
							}

							if ((state[19] & 15) >= 4) {
								game.enemies[i][8] = 1;
							} else {
								game.enemies[i][8] = 0;
							}
						} else {
							if (game.enemies[i][7] < 0) {
								if (game.enemies[i][15] == 2) {
									game.enemies[i][4] = 84;
								} else {
									game.enemies[i][4] = 75;
								}

								if ((state[19] & 7) >= 4) {
									game.enemies[i][8] = 1;
								} else {
									game.enemies[i][8] = 0;
								}
							}
						}
					}
						break;

					// Ghost: each move tick it moves 2 units toward its target on a random axis.
					// The target is the player, locked once within 32 units on both axes
					// (state[11] = 1), or (16, 0) for the last enemy. When its timer reaches 0 it
					// turns solid (state 2) at the first grid point where its 2x2 tiles hold no
					// dirt, trying the axis it just moved along first.
					case 3: {
						if (game.enemies[i][6] != 0) {
							game.enemies[i][6]--;
						}

						// Ghosts use speed row 0, plus 1 per level beyond 30.
						int speed = speedTable[0][state[42] - 1];

						if (state[40] >= 30) {
							speed += (state[40] - 30);
						}

						if (speed > 255) {
							speed = 255;
						}

						game.enemies[i][10] += speed;

						if ((game.enemies[i][10] & 256) != 0) {
							game.enemies[i][10] &= 255;

							if (game.enemies[i][11] == 0) {
								if (state[49] == 1) {
									game.enemies[i][12] = 16;
									game.enemies[i][13] = 0;
								} else {
									game.enemies[i][12] = state[24];
									game.enemies[i][13] = state[25];

									if ((Math.abs(game.enemies[i][0] - state[24]) <= 32)
											&& (Math.abs(game.enemies[i][1]
													- state[25]) <= 32)) {
										game.enemies[i][11] = 1;
									}
								}
							}

							int priorityAxis = 0;

							if ((game.random.nextInt() & 1) == 0) {
								if (game.enemies[i][12] > game.enemies[i][0]) {
									game.enemies[i][0] += 2;
								} else if (game.enemies[i][12] < game.enemies[i][0]) {
									game.enemies[i][0] -= 2;
								}
							} else {
								if (game.enemies[i][13] > game.enemies[i][1]) {
									game.enemies[i][1] += 2;
									priorityAxis = 1;
								} else if (game.enemies[i][13] < game.enemies[i][1]) {
									game.enemies[i][1] -= 2;
									priorityAxis = 1;
								}
							}

							if (game.enemies[i][6] == 0) {
								for (int j = 0; j < 2; j++) {
									if ((priorityAxis & 1) == 0) {
										if (((game.enemies[i][0] & 15) == 0)
												&& isClear(game.enemies[i][0],
														game.enemies[i][1])) {
											if (game.enemies[i][1] < 14) {
												game.enemies[i][1] = 0;
											} else if (game.enemies[i][1] < 24) {
												game.enemies[i][1] = (game.enemies[i][1] & 0x1f0) + 16;
											} else {
												game.enemies[i][1] -= 8;
												game.enemies[i][1] = (game.enemies[i][1] & 0x1f0)
														+ (((game.enemies[i][1] & 0x0f) + 8) & 16);
												game.enemies[i][1] += 8;
											}

											game.enemies[i][3] = 2;
											break;
										}
									} else {
										boolean isVerticalAligned;

										if (game.enemies[i][1] >= 24) {
											isVerticalAligned = ((game.enemies[i][1] & 15) == 8);
										} else {
											isVerticalAligned = (game.enemies[i][1] == 0);
										}

										if (isVerticalAligned
												&& isClear(game.enemies[i][0],
														game.enemies[i][1])) {
											// Rounds x to the nearest multiple of 16, halves
											// rounding up: 37 gives 32 + ((5 + 8) & 16) = 32 and
											// 41 gives 32 + 16 = 48.
											game.enemies[i][0] = (game.enemies[i][0] & 0x1f0)
													+ (((game.enemies[i][0] & 0x0f) + 8) & 16);
											game.enemies[i][3] = 2;
											break;
										}
									}

									priorityAxis ^= 1;
								}
							}
						}

						if (checkPlayerHit(i)) {
							setEnemyFrame(i);
							break;
						}

						if (game.enemies[i][3] == 2) {
							setEnemyFrame(i);
							break;
						}

						// Ghost sprites are 73 for kind 0 and 93 for kind 1, switching frame every
						// 8 frames.
						if (game.enemies[i][5] == 0) {
							game.enemies[i][4] = 73;

							if ((state[19] & 15) >= 8) {
								game.enemies[i][8] = 1;
							} else {
								game.enemies[i][8] = 0;
							}
						} else {
							game.enemies[i][4] = 93;

							if ((state[19] & 15) >= 8) {
								game.enemies[i][8] = 1;
							} else {
								game.enemies[i][8] = 0;
							}
						}
					}
						break;

					// Inflated enemies count their timer down and deflate one step when it reaches
					// 0: 6 to 5, 5 to 4, and 4 back to the state saved in [16]. A pump latched on
					// this enemy is released, and each step restarts the timer from enemyDelay for
					// the difficulty.
					case 4:
						game.enemies[i][8] = 0;
						game.enemies[i][6]--;

						if (game.enemies[i][6] == 0) {
							game.enemies[i][3] = game.enemies[i][16];

							if ((state[27] == 4) && (state[61] == i)) {
								state[27] = 2;
							}

							setEnemyFrame(i);
						}
						break;

					case 5:
						game.enemies[i][6]--;

						if (game.enemies[i][6] == 0) {
							enemyInflate1(i);
							resetEnemyTimer(i);
						}
						break;

					case 6:
						game.enemies[i][6]--;

						if (game.enemies[i][6] == 0) {
							enemyInflate2(i);
							resetEnemyTimer(i);
						}
						break;

					// A popped enemy then shows sprite 113, the pop score, for 20 frames as state
					// 9 before it leaves the count state[49].
					case 7:
						game.enemies[i][6]--;

						if (game.enemies[i][6] == 0) {
							game.enemies[i][3] = 9;
							game.enemies[i][6] = 20;
							game.enemies[i][4] = 113;
						}
						break;

					case 9:
						game.enemies[i][6]--;

						if (game.enemies[i][6] == 0) {
							state[49]--;
							game.enemies[i][3] = 0;
						}
						break;
					}
				}

				// Rocks update except during the ready pause, and while the player is dying only
				// if a rock is already loose.
				if ((state[18] != 1) && ((state[35] == 0) || (state[48] != 0))) {
					for (int i = 0; i < 5; i++) {
						switch (game.rocks[i][2]) {
						// A resting rock whose supporting tiles below are both dug starts a
						// 24-frame wobble.
						case 1:
							if (moveRock(i, false)) {
								game.rocks[i][3] = 24;
								game.rocks[i][2] = 2;
								state[48] = 1;
							}
							break;

						// The wobble alternates sprites 55 and 54 every 6 frames, plays a sound on
						// its last frame and then starts the fall with no enemies crushed.
						case 2: {
							int countdown = game.rocks[i][3];

							if ((countdown == 24) || (countdown == 12)) {
								game.rocks[i][5] = 55;
							}

							if ((countdown == 18) || (countdown == 6)) {
								game.rocks[i][5] = 54;
							}

							if (countdown == 20) {
								state[48] = 1;
							}

							if (countdown == 1) {
								game.sound.play(9, true);
							}

							if (countdown == 0) {
								game.rocks[i][4] = 0;
								game.rocks[i][2] = 3;
							} else {
								game.rocks[i][3] = countdown - 1;
							}
						}
							break;

						// Each frame of the fall moveRock checks the support; when the rock can
						// fall no further it lands, breaking (4) if it crushed nothing, scoring
						// (5) otherwise.
						case 3: {
							if (!moveRock(i, true)) {
								game.rocks[i][3] = 0;
								state[48] = 2;
								game.sound.play(11, true);

								if (game.rocks[i][4] == 0) {
									game.rocks[i][2] = 4;
								} else {
									game.rocks[i][2] = 5;
								}

								break;
							}

							// A player up to 6 units across and 0 to 17 below the rock is caught:
							// lifted 8, turned from left to right or from down to up, and carried
							// down 4 units a frame.
							int dy = state[25] - game.rocks[i][1];

							if (state[27] != 6) {
								if ((Math.abs(state[24] - game.rocks[i][0]) <= 6)
										&& (dy >= 0) && (dy <= 17)) {
									state[27] = 6;
									game.sound.play(18);
									game.sound.play(19);
									game.sound.play(10, true);

									if (state[26] == 2) {
										state[26] = 0;
									} else if (state[26] == 1) {
										state[26] = 3;
									}

									if (state[35] == 0) {
										state[28] = 2 + (state[26] * 13) + 8;
									}

									state[25] -= 8;
								}
							} else {
								state[25] += 4;
							}

							// Enemies in a hittable state within 11 units across (14 for hit-box
							// kind 1) and 0 to 11 below become crushed (state 8), are lifted 2 and
							// then fall with the rock; each adds one to the rock's crushed count.
							for (int j = 0; j < 8; j++) {
								if (hitBoxKind[game.enemies[j][3]] >= 0) {
									int xTolerance = 11;

									if (hitBoxKind[game.enemies[j][3]] == 1) {
										xTolerance = 14;
									}

									dy = game.enemies[j][1] - game.rocks[i][1];

									if ((Math.abs(game.enemies[j][0]
											- game.rocks[i][0]) <= xTolerance)
											&& (dy >= 0) && (dy <= 11)) {
										if ((state[27] == 4) && (state[61] == j)) {
											state[27] = 2;
										}

										game.enemies[j][3] = 8;
										game.sound.play(10, true);

										if (game.enemies[j][5] == 0) {
											if (game.enemies[j][15] == 2) {
												game.enemies[j][4] = 68;
											} else {
												game.enemies[j][4] = 61;
											}
										} else {
											if (game.enemies[j][15] == 2) {
												game.enemies[j][4] = 86;
											} else {
												game.enemies[j][4] = 77;
											}

											game.enemies[j][7] = -1;
										}

										game.enemies[j][8] = 0;
										game.enemies[j][1] -= 2;
										game.rocks[i][4]++;
									}
								}
							}

							game.rocks[i][1] += 4;

							for (int j = 0; j < 8; j++) {
								if (game.enemies[j][3] == 8) {
									game.enemies[j][1] += 4;
								}
							}
						}
							break;

						// The break shows sprites 56 and 57 over 16 frames; then a caught player
						// dies and the rock counts toward the bonus item.
						case 4:
							game.rocks[i][5] = 56 + (game.rocks[i][3] >> 3);
							game.rocks[i][3]++;

							if (game.rocks[i][3] >= 16) {
								game.rocks[i][2] = 0;
								state[48] = 0;

								if (state[27] == 6) {
									playerDies(0);
								}

								countFinishedRock();
							}
							break;

						// At frame 16 the points for the crushed count are added, the score sprite
						// row is set through spriteRects[457] (the source y of sprite 114) and
						// crushed enemies vanish; at frame 32 the remaining count drops by the
						// crushed number and the rock is removed.
						case 5:
							game.rocks[i][3]++;

							if (game.rocks[i][3] == 16) {
								spriteRects[457] = (short) (rockScoreRow[game.rocks[i][4] - 1] * 8);
								addScore(rockPoints[game.rocks[i][4] - 1]);

								for (int j = 0; j < 8; j++) {
									if (game.enemies[j][3] == 8) {
										game.enemies[j][3] = 0;
									}
								}

								game.rocks[i][5] = 114;
							}

							if (game.rocks[i][3] >= 32) {
								state[49] -= game.rocks[i][4];
								game.rocks[i][2] = 0;
								state[48] = 0;

								if (state[27] == 6) {
									playerDies(0);
								}

								countFinishedRock();
							}
							break;
						}
					}
				}

				// The bonus item sits at the shaft spot (64, 72); reaching exactly that spot
				// scores bonusPoints for the level, capped at index 17, and shows its score for 3
				// s. Left untouched, it disappears after 10 s.
				if (state[50] == 2) {
					if ((state[24] == 64) && (state[25] == 72)) {
						state[50] = 3;
						int ptIdx = state[40] - 1;

						if (ptIdx > 17) {
							ptIdx = 17;
						}

						addScore(bonusPoints[ptIdx]);
						game.bonusStart = game.elapsed;
						game.sound.play(7, true);
					}

					if ((game.elapsed - game.bonusStart) >= 10000L) {
						state[50] = 4;
					}
				} else if (state[50] == 3) {
					if ((game.elapsed - game.bonusStart) >= 3000L) {
						state[50] = 4;
					}
				}

				// Hurry stage from the level clock: 1 after 30 s, 5 after 67.5 s with the hurry
				// music unless the last-enemy tune already plays, 6 after 70 s. Through & 3 these
				// give enemy speed rows 2, 2 and 3.
				if (state[35] == 0) {
					int time = (int) (game.elapsed - game.levelStart);

					if ((time >= 30000) && (state[47] == 0)) {
						state[47] = 1;
					} else if ((time >= 67500) && (state[47] < 4)) {
						state[47] = 5;

						if (state[54] != 1) {
							game.sound.play(13, true);
						}
					} else if ((time >= 70000) && (state[47] >= 4)) {
						state[47] = 6;
					}

					byte limit = 10;

					if (state[40] < 24) {
						limit = hurryLimit[state[40] - 1];
					}

					// Once few enemies remain (hurryLimit, or 10 from level 24), the clock is
					// moved to 65.7 s, 1.8 s before the hurry music.
					if ((state[49] <= limit) && (time < 65700)) {
						game.levelStart = game.elapsed - 65700L;
					}

					// When one enemy remains, its tune starts once and every locked ghost is
					// released so it retargets toward the exit.
					if ((state[54] == 0) && (state[49] == 1)) {
						game.sound.play(15, true);
						game.restartWalkTune = true;
						state[54] = 1;

						for (int j = 0; j < 8; j++) {
							if ((game.enemies[j][3] == 3)
									&& (game.enemies[j][11] == 1)) {
								game.enemies[j][11] = 0;
							}
						}
					}
				}

				// The level is cleared once no enemies remain, unless the player was hit
				// (state[35] 1) or is caught under a rock; after 3.2 s phase 6 starts the next
				// level, and the delay gate at the top keeps this from re-arming every frame.
				if ((state[49] == 0) && (state[35] != 1) && (state[27] != 6)) {
					game.stateStart = game.elapsed;
					state[20] = 3200;
					state[21] = 6;
					game.sound.play(16, true);
				}
				break;
			}

			case 6:
				state[17] = 1;
				break;

			case 8:
				removeGameCommands();

				// Game over passes through here twice. The first pass frees the stage art by going
				// through state 15, which returns to state 8 with the stage sheet null. The second
				// pass stores a new high score and shows it for 12.5 s, after which this case runs
				// again and, the score now being equal, returns to the title.
				if (game.stageSheet != null) {
					state[5] = 8;
					state[16] = 15;
				} else {
					if (state[39] > state[3]) {
						state[3] = state[39];
						state[4] = state[40];
						writeScore(1, state[3]);
						record[5] = (byte) (state[4] >> 8);
						record[6] = (byte) (state[4]);
						saveRecord();
						state[17] = 7;
						game.stateStart = game.elapsed;
						state[20] = 12500;
						state[21] = 8;
						game.sound.play(17, true);
					} else {
						state[16] = 3;
						game.sound.playTitle();
						addCommand(game.exitCommand);
						addCommand(game.menuCommand);
					}
				}
				break;
			}
		}

		/**
		 * Builds the 120x132 map image and the tile image that setTile copies from, reading
		 * /<mode>_<variant>.dat. The file starts with a 4-byte buffer size, one count byte each
		 * for map parts and tile parts, their 4-byte sizes and the 4-byte sprite sheet size, then
		 * the encoded images in that order. Parts stack from the bottom up, so each part's height
		 * is subtracted before it is drawn.
		 */
		void loadStageImages(int variant) {
			int imgHeight = 126;
			int mapHeight = 132;

			game.mapImage = Image.createImage(120, 132);
			game.mapGraphics = game.mapImage.getGraphics();
			progress = 30;
			refresh();
			String path = "/" + record[8] + "_" + variant + ".dat";
			try {
				int idx;
				InputStream is = getClass().getResourceAsStream(path);
				byte[] buf = new byte[is.read() << 24 | is.read() << 16
						| is.read() << 8 | is.read()];
				int[] mapSizes = new int[is.read()];
				int[] sizes = new int[is.read()];
				for (idx = 0; idx < mapSizes.length; idx++) {
					is.read(buf, 0, 4);
					mapSizes[idx] = readInt(buf, 0, 4);
				}
				for (idx = 0; idx < sizes.length; idx++) {
					is.read(buf, 0, 4);
					sizes[idx] = readInt(buf, 0, 4);
				}
				is.read(buf, 0, 4);
				int spriteSheetSize = readInt(buf, 0, 4);
				progress = 40;
				refresh();
				for (int idx2 = 0; idx2 < mapSizes.length; idx2++) {
					is.read(buf, 0, mapSizes[idx2]);
					Image imgPart = Image.createImage(buf, 0, mapSizes[idx2]);
					mapHeight -= imgPart.getHeight();
					game.mapGraphics.drawImage(imgPart, 0, mapHeight, Graphics.TOP | Graphics.LEFT);
					imgPart = null;
					System.gc();
					progress += 7;
					refresh();
				}

				is.read(buf, 0, spriteSheetSize);
				Image spriteSheet = Image.createImage(buf, 0, spriteSheetSize);

				// The sprite sheet's top rows, shifted up 6 pixels, fill the strip at the top of
				// the map that the parts left uncovered.
				game.mapGraphics.drawRegion(spriteSheet, 0, 0, 120,
						6 + mapHeight, 0, 0, -6, Graphics.TOP | Graphics.LEFT);

				// With no tile parts the sprite sheet is the tile image itself; otherwise a
				// 120x126 tile image is built the same way and its top strip copied from the map.
				// It is 6 pixels shorter than the map because setTile reads 6 pixels higher than
				// it writes.
				if (sizes.length == 0) {
					game.tiles = spriteSheet;
				} else {
					spriteSheet = null;
					System.gc();

					game.tiles = Image.createImage(120, imgHeight);
					game.tilesGraphics = game.tiles.getGraphics();
					game.tilesGraphics.fillRect(0, 0, 120, imgHeight);

					for (int idx2 = 0; idx2 < sizes.length; idx2++) {
						is.read(buf, 0, sizes[idx2]);
						Image imgPart = Image.createImage(buf, 0, sizes[idx2]);
						imgHeight -= imgPart.getHeight();
						game.tilesGraphics.drawImage(imgPart, 0, imgHeight, Graphics.TOP | Graphics.LEFT);
						imgPart = null;
						System.gc();
						progress += 7;
						refresh();
					}

					game.tilesGraphics.drawRegion(game.mapImage, 0, 0, 120,
							mapHeight, 0, 0, -6, Graphics.TOP | Graphics.LEFT);
				}

				is.close();
				// The map's drawing colour comes from palette, indexed by mode and colour variant.
				game.mapGraphics.setColor(palette[record[8] * 3 + state[22]]);
			} catch (IOException ignored) {
			}
		}

		/**
		 * Adds points and grants at most one spare life per call, at 20000 first and then at 60000
		 * times the number already granted: 60000, 120000 and so on.
		 */
		public void addScore(int points) {
			int threshold = 20000;
			state[39] += points;

			if (state[45] != 0) {
				threshold = 60000 * state[45];
			}

			if (state[39] >= threshold) {
				state[23]++;
				state[45]++;
				game.sound.play(8, true);
			}
		}

		/**
		 * Counts fallen rocks up to 2; the second brings out the bonus item and starts its timer,
		 * and later rocks restart that 10 s timer while it is still out. After the item is taken
		 * or gone (3 or 4) nothing changes.
		 */
		public void countFinishedRock() {
			if (state[50] < 2) {
				state[50]++;
			}

			if (state[50] == 2) {
				game.bonusStart = game.elapsed;
			}
		}

		/**
		 * Walking or ghost enemies save their state in [16] and inflate to state 4, states 4 and 5
		 * inflate one step further, and a fully inflated enemy (6) pops; each inflation restarts
		 * the deflate timer.
		 */
		public void pumpEnemy(int idx) {
			switch (game.enemies[idx][3]) {
			case 2:
			case 3:
				game.enemies[idx][16] = game.enemies[idx][3];
				enemyInflate1(idx);
				resetEnemyTimer(idx);
				game.sound.play(3, true);
				break;

			case 4:
				enemyInflate2(idx);
				resetEnemyTimer(idx);
				game.sound.play(3, true);
				break;

			case 5:
				enemyInflate3(idx);
				resetEnemyTimer(idx);
				game.sound.play(3, true);
				break;

			case 6: {
				game.sound.play(4, true);
				state[27] = 2;
				int row = 0;

				// The score row follows depth: for mode 0, y below 48 is row 0, below 88 row 1,
				// below 128 row 2, deeper row 3.
				if (game.enemies[idx][1] < state[62] * 8) {
					row = 0;
				} else if (game.enemies[idx][1] < state[63] * 8) {
					row = 1;
				} else if (game.enemies[idx][1] < state[64] * 8) {
					row = 2;
				} else {
					row = 3;
				}

				// A kind-1 enemy popped while the player faces left or right scores from rows 4 to
				// 7, and each such pop raises the difficulty up to 10.
				if (game.enemies[idx][5] == 1) {
					if ((state[26] & 1) == 0) {
						row += 4;
					}

					if (state[42] <= 9) {
						state[42]++;
					}
				}

				addScore(killPoints[row]);
				enemyPop(idx);
				game.enemies[idx][6] = 6;

				// Index 453 is 113 * 4 + 1, the source y of sprite 113, the pop score.
				spriteRects[453] = (short) (popScoreRow[row] * 8);
				break;
			}
			}
		}

		/**
		 * Puts the pump tip ahead of the player by length state[34]: from 15 units in when facing
		 * right or down, 1 unit in when facing left or up, and 11 units along the other axis.
		 * Example: player at (64, 72) facing right with length 8 gives the tip (87, 83).
		 */
		public void computeBulletPosition() {
			switch (state[26]) {
			case 0:
				state[37] = state[24] + 15 + state[34];
				state[38] = state[25] + 11;
				break;

			case 1:
				state[37] = state[24] + 11;
				state[38] = state[25] + 15 + state[34];
				break;

			case 2:
				state[37] = state[24] + 1 - state[34];
				state[38] = state[25] + 11;
				break;

			case 3:
				state[37] = state[24] + 11;
				state[38] = state[25] + 1 - state[34];
				break;
			}
		}

		public void resetEnemyTimer(int idx) {
			game.enemies[idx][6] = enemyDelay[state[42] - 1];
		}

		/**
		 * A ghost floats for 40 frames before it may turn solid, starts with turn count 3 and has
		 * no locked target.
		 */
		public void enemyGhost(int idx) {
			game.enemies[idx][9] = 3;
			game.enemies[idx][3] = 3;
			game.enemies[idx][6] = 40;
			game.enemies[idx][11] = 0;
		}

		/**
		 * First inflation step; a kind-1 enemy that had reached flame step 9 stops its flame.
		 */
		public void enemyInflate1(int idx) {
			if (game.enemies[idx][5] == 0) {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 69;
				} else {
					game.enemies[idx][4] = 62;
				}
			} else {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 87;
				} else {
					game.enemies[idx][4] = 78;
				}

				if (game.enemies[idx][7] >= 9) {
					game.enemies[idx][7] = -1;
				}
			}

			game.enemies[idx][3] = 4;
		}

		public void enemyInflate2(int idx) {
			if (game.enemies[idx][5] == 0) {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 70;
				} else {
					game.enemies[idx][4] = 63;
				}
			} else {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 90;
				} else {
					game.enemies[idx][4] = 81;
				}
			}

			game.enemies[idx][3] = 5;
		}

		public void enemyInflate3(int idx) {
			if (game.enemies[idx][5] == 0) {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 71;
				} else {
					game.enemies[idx][4] = 64;
				}
			} else {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 91;
				} else {
					game.enemies[idx][4] = 82;
				}
			}

			game.enemies[idx][3] = 6;
		}

		public void enemyPop(int idx) {
			if (game.enemies[idx][5] == 0) {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 72;
				} else {
					game.enemies[idx][4] = 65;
				}
			} else {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 92;
				} else {
					game.enemies[idx][4] = 83;
				}
			}

			game.enemies[idx][3] = 7;
		}

		public void setEnemyFrame(int idx) {
			if (game.enemies[idx][5] == 0) {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 66;
				} else {
					game.enemies[idx][4] = 59;
				}
			} else {
				if (game.enemies[idx][15] == 2) {
					game.enemies[idx][4] = 84;
				} else {
					game.enemies[idx][4] = 75;
				}
			}
		}

		/**
		 * Catches the player when the Manhattan distance is 9 or less, for example 5 across and 4
		 * down; a player under a rock is never caught.
		 */
		public boolean checkPlayerHit(int idx) {
			if ((state[27] != 6)
					&& (Math.abs(state[24] - game.enemies[idx][0])
							+ Math.abs(state[25] - game.enemies[idx][1]) <= 9)) {
				playerDies(1);
				return true;
			}

			return false;
		}

		/**
		 * Tests a flame segment distance * 16 units to the enemy's left when it faces left,
		 * otherwise to its right. Example: an enemy at x 80 facing right with distance 2 tests x
		 * 112, so a player at x 118 within 10 units vertically dies.
		 */
		public void checkFlameHit(int idx, int distance) {
			if (state[27] != 6) {
				int threshold = 10;
				int x = distance * 16;

				if (game.enemies[idx][2] == 2) {
					x = game.enemies[idx][0] - x;
				} else {
					x = game.enemies[idx][0] + x;
				}

				if ((Math.abs(state[24] - x) <= threshold)
						&& (Math.abs(state[25] - game.enemies[idx][1]) <= threshold)) {
					playerDies(1);
				}
			}
		}

		/**
		 * Mode 1 (enemy or flame) plays the hit sound, shows the hit frame and runs
		 * updateNeighbors as if facing back, shaping the tiles behind the player; mode 0, used
		 * after a rock, skips that. Both mark the player dying and restart phaseStart, which the
		 * 1.5 s wait in updateGame measures from.
		 */
		public void playerDies(int mode) {
			game.sound.play(18);
			game.sound.play(19);

			if (mode == 1) {
				game.sound.play(5, true);
				state[28] = 2 + (state[26] * 13) + 7;
				int saved = state[26];
				state[33] = state[26];
				state[26] = (saved + 2) & 3;
				updateNeighbors();
				state[26] = saved;
			}

			state[27] = 1;
			state[35] = 1;
			game.phaseStart = game.elapsed;
		}

		/**
		 * Draws a 6-tile tunnel two tiles thick: an even kind runs across with end tiles 8/9 and
		 * 10/11 around four 2/3 pairs, an odd kind runs down with 5/4 and 7/6 around four 1/0
		 * pairs.
		 */
		public void drawPattern(int gridX, int gridY, int kind) {
			if ((kind & 1) == 0) {
				int count = 4;

				setTile(gridX, gridY, 8);
				setTile(gridX++, gridY + 1, 9);

				for (int i = 0; i < count; i++) {
					setTile(gridX, gridY, 2);
					setTile(gridX++, gridY + 1, 3);
				}

				setTile(gridX, gridY, 10);
				setTile(gridX++, gridY + 1, 11);
			} else {
				int count = 4;

				setTile(gridX, gridY, 5);
				setTile(gridX + 1, gridY++, 4);

				for (int i = 0; i < count; i++) {
					setTile(gridX, gridY, 1);
					setTile(gridX + 1, gridY++, 0);
				}

				setTile(gridX, gridY, 7);
				setTile(gridX + 1, gridY++, 6);
			}
		}

		/**
		 * Strict mode accepts only dirt and flags dugDirt; otherwise dirt and the end tiles 4 to 9
		 * may be replaced.
		 */
		public boolean canClearTile(int tile, boolean strict) {
			boolean result = false;
			if (strict) {
				if (tile == 13) {
					game.dugDirt = true;
					result = true;
				}
			} else if (tile >= 4 && tile <= 9 || tile == 13) {
				result = true;
			}
			return result;
		}

		/**
		 * Finds the tile the player occupies; facing right or down adds 6 first so the tile ahead
		 * counts. Example: x 68 gives tile 74 / 8 = 9 facing right and 68 / 8 = 8 facing left.
		 */
		public void updateTile(int direction) {
			game.tileX = state[24];
			game.tileY = state[25];
			if (direction < 2) {
				game.tileX += 6;
				game.tileY += 6;
			}
			game.tileX /= 8;
			game.tileY /= 8;
		}

		/**
		 * Checks the 2x2 tiles one tile further in direction: horizontal moves need tiles 2, 3 or
		 * 12, vertical ones 1, 0 or 12, and off-board tiles do not block. At the surface up is
		 * refused, as is right from x 144 and left from x 0 while more than one enemy remains; the
		 * last enemy may not go down.
		 */
		public boolean canMove(int x, int y, int direction) {
			boolean passable = true;
			int col = x >> 3;
			int row = y >> 3;
			if (direction >= 0) {
				col += dirX[direction];
				row += dirY[direction];
			}
			if ((direction & 1) == 0) {
				for (int k = 0; k < 4; k++) {
					int tx = col + (k & 1);
					int ty = row + (k & 2) / 2;
					if (tx >= 0 && tx < 20 && ty >= 0 && ty < 22) {
						int tile = game.board[tx][ty];
						if (tile != 2 && tile != 3 && tile != 12) {
							passable = false;
						}
					}
				}
			} else {
				for (int k = 0; k < 4; k++) {
					int tx = col + (k & 1);
					int ty = row + (k & 2) / 2;
					if (tx >= 0 && tx < 20 && ty >= 0 && ty < 22) {
						int tile = game.board[tx][ty];
						if (tile != 1 && tile != 0 && tile != 12) {
							passable = false;
						}
					}
				}
			}
			if (y == 0 && direction == 3) {
				passable = false;
			}
			if (y == 0 && x == 144 && direction == 0) {
				passable = false;
			}
			if (y == 0 && x == 0 && direction == 2 && state[49] > 1) {
				passable = false;
			}
			if (state[49] == 1 && direction == 1) {
				passable = false;
			}
			return passable;
		}

		/**
		 * True when none of the 2x2 tiles at (x, y) is dirt; off-board tiles count as clear.
		 */
		public boolean isClear(int x, int y) {
			boolean clear = true;
			int col = x >> 3;
			int row = y >> 3;
			for (int k = 0; k < 4; k++) {
				int tx = col + (k & 1);
				int ty = row + (k & 2) / 2;
				if (tx >= 0 && tx < 20 && ty >= 0 && ty < 22 && game.board[tx][ty] == 13) {
					clear = false;
				}
			}
			return clear;
		}

		/**
		 * True when the column is on the board and both tiles, at row and row + 1, are tunnel
		 * tiles 0 to 3 or open tile 12.
		 */
		public boolean isOpenColumn(int col, int row) {
			boolean open = false;
			if (col >= 0 && col < 20 && (game.board[col][row] == 12 || game.board[col][row] <= 3)
					&& (game.board[col][row + 1] == 12 || game.board[col][row + 1] <= 3)) {
				open = true;
			}
			return open;
		}

		/**
		 * Measures room for a flame: up to 3 open columns, every second column starting 1 tile
		 * left of the enemy when it faces left or 2 tiles right otherwise, stopping at the first
		 * closed one. [14] ends as that count minus 1, so -1 means no room.
		 */
		public void findPassage(int idx) {
			int col = game.enemies[idx][0] >> 3;
			int row = game.enemies[idx][1] >> 3;
			game.enemies[idx][14] = -1;
			if (game.enemies[idx][2] == 2) {
				col--;
				for (int k = 0; k < 3 && isOpenColumn(col - k * 2, row); k++) {
					game.enemies[idx][14]++;
				}
			} else {
				col += 2;
				for (int k = 0; k < 3 && isOpenColumn(col + k * 2, row); k++) {
					game.enemies[idx][14]++;
				}
			}
		}

		/**
		 * Records the tile and paints it by copying its rectangles (x, y, width, height in
		 * tileParts) from the tile image at the same spot 6 pixels higher. Example: col 3, row 4
		 * with a 6x6 part copies from (18, 24) to (18, 30).
		 */
		public void setTile(int col, int row, int tile) {
			game.board[col][row] = tile;
			int px = col * 6;
			int py = row * 6 + 6;
			byte[] parts = tileParts[tile];
			for (int k = 0; k < parts.length; k += 4) {
				byte offX = parts[k];
				byte offY = parts[k + 1];
				game.mapGraphics.drawRegion(game.tiles, px + offX, py + offY - 6, parts[k + 2], parts[k + 3], 0,
						px + offX, py + offY, Graphics.TOP | Graphics.LEFT);
			}
		}

		/**
		 * Runs after each player step. When the player's tile changes, digTile carves the two
		 * tiles entered, a column for horizontal moves and a row for vertical ones. When standing
		 * in dirt or after a turn, the near and far tables, indexed by the new direction, shape
		 * two tiles around the previous direction's tile. Every second dug tile after the walk-in
		 * adds 10 points.
		 */
		public void updateNeighbors() {
			int dug = 0;
			int moved = 0;
			updateTile(state[26]);
			if (state[31] != game.tileX || state[32] != game.tileY) {
				moved = 1;
			}
			if (game.board[game.tileX][game.tileY] == 13 || game.board[game.tileX + 1][game.tileY] == 13
					|| game.board[game.tileX][game.tileY + 1] == 13
					|| game.board[game.tileX + 1][game.tileY + 1] == 13) {
				dug = 1;
			}
			state[31] = game.tileX;
			state[32] = game.tileY;
			if (moved != 0) {
				int col = game.tileX;
				int row = game.tileY;
				if ((state[26] & 1) == 0) {
					if (state[26] == 2) {
						col++;
					}
					digTile(col, row, 0, 1, 2);
					digTile(col, row + 1, 0, 1, 3);
				} else {
					if (state[26] == 3) {
						row++;
					}
					digTile(col, row, 2, 3, 1);
					digTile(col + 1, row, 2, 3, 0);
				}
			}
			if (dug != 0 || state[26] != state[33]) {
				int direction = state[26];
				updateTile(state[33]);
				// Strict mode, only dirt replaced, applies in dirt or after a reversal.
				boolean strict = dug != 0 || state[33] == (direction + 2 & 3);
				if (canClearTile(game.board[game.tileX + nearDx[direction]][game.tileY + nearDy[direction]], strict)) {
					setTile(game.tileX + nearDx[direction], game.tileY + nearDy[direction], nearTile[direction]);
				}
				if (canClearTile(game.board[game.tileX + farDx[direction]][game.tileY + farDy[direction]], strict)) {
					setTile(game.tileX + farDx[direction], game.tileY + farDy[direction], farTile[direction]);
				}
			}
			if (game.dugDirt && state[18] > 0) {
				state[29]++;
				if (state[29] == 2) {
					addScore(10);
					state[29] = 0;
				}
			}
		}

		/**
		 * A tile running the crossing way (keepA or keepB) becomes open tile 12, dirt becomes
		 * newTile and sets dugDirt, tile 12 stays open, and any other tile becomes newTile.
		 */
		public void digTile(int col, int row, int keepA, int keepB, int newTile) {
			int tile = game.board[col][row];
			if (tile != keepA && tile != keepB) {
				if (tile == 13) {
					game.dugDirt = true;
					tile = newTile;
				} else if (tile != 12) {
					tile = newTile;
				}
			} else {
				tile = 12;
			}
			setTile(col, row, tile);
		}

		/**
		 * The rock can fall when the tiles below its 2x2 block, row ty + 2, match an entry of
		 * rockLeftSupport on the left and of rockRightSupport on the right; at row 20 or lower it
		 * cannot. During a fall, tunnel tiles in its lower row are reshaped as it leaves them,
		 * unless the tile above is dirt.
		 */
		public boolean moveRock(int idx, boolean isFalling) {
			boolean canMoveLeft = false;
			boolean canMoveRight = false;
			int tx = game.rocks[idx][0] >> 3;
			int ty = game.rocks[idx][1] >> 3;

			if (ty >= 20) {
				return false;
			}

			for (int i = 0; i < 8; i++) {
				if (game.board[tx][ty + 2] == rockLeftSupport[i]) {
					canMoveLeft = true;
				}

				if (game.board[tx + 1][ty + 2] == rockRightSupport[i]) {
					canMoveRight = true;
				}
			}

			if (!isFalling || !canMoveLeft || !canMoveRight) {
				return canMoveLeft && canMoveRight;
			}

			if (game.board[tx][ty] != 13) {
				if ((game.board[tx][ty + 1] == 2)
						|| (game.board[tx][ty + 1] == 3)) {
					setTile(tx, ty + 1, 12);
				} else if ((game.board[tx][ty + 1] == 5)
						|| (game.board[tx][ty + 1] == 7)
						|| (game.board[tx][ty + 1] == 8)
						|| (game.board[tx][ty + 1] == 9)) {
					setTile(tx, ty + 1, 1);
				}
			}

			if (game.board[tx + 1][ty] != 13) {
				if ((game.board[tx + 1][ty + 1] == 2)
						|| (game.board[tx + 1][ty + 1] == 3)) {
					setTile(tx + 1, ty + 1, 12);
				} else if ((game.board[tx + 1][ty + 1] == 4)
						|| (game.board[tx + 1][ty + 1] == 6)
						|| (game.board[tx + 1][ty + 1] == 10)
						|| (game.board[tx + 1][ty + 1] == 11)) {
					setTile(tx + 1, ty + 1, 0);
				}
			}

			return canMoveLeft && canMoveRight;
		}

		/**
		 * Reads len bytes big-endian as an unsigned value: 0x01, 0x2C gives 300.
		 */
		int readInt(byte[] buf, int offset, int len) {
			int value = 0;
			while (len > 0) {
				value <<= 8;
				value |= buf[offset++] & 0xff;
				len--;
			}
			return value;
		}

		/**
		 * Writes the low len bytes of value big-endian ending at offset + len: 300 with len 4 at
		 * offset 1 fills bytes 1 to 4 with 0, 0, 1, 44.
		 */
		void writeInt(int value, byte[] buf, int offset, int len) {
			int index = offset + len;
			while (len > 0) {
				index--;
				buf[index] = (byte) value;
				value >>>= 8;
				len--;
			}
		}

		public void drawDirt(Graphics g) {
			g.drawRegion(game.mapImage, 0, 0, 120, 132, 0, game.mapX,
					game.mapY, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Draws the play area clipped to the 120-pixel map column: map, bonus item, pump and
		 * player, rocks, enemies with flames, level markers, lives, score and the ready or
		 * game-over text. Logical positions are scaled by 3/4 here (64 becomes 48), and drawSprite
		 * adds the map offset, 6 pixels lower.
		 */
		public void drawWorld(Graphics g) {
			// state[59] requests one full-screen clear, for example after a pause or a return from
			// the menus; it is cleared once the map is drawn.
			if (state[59] != 0) {
				g.setColor(0);
				g.fillRect(0, 0, game.width, getHeight());
			}

			state[56] = game.mapX;
			state[57] = 0;
			state[58] = 120;
			state[66] = getHeight();
			g.setClip(game.mapX, 0, 120, getHeight());
			drawDirt(g);
			state[59] = 0;

			// (48, 54) is the scaled shaft spot (64, 72) where the bonus item is collected.
			if (state[50] == 2) {
				drawSprite(g, 58, 48, 54, true);
			} else if (state[50] == 3) {
				drawSprite(g, 112, 48, 54, true);
			}

			int px = (state[24] * 3) >> 2;
			int py = (state[25] * 3) >> 2;

			switch (state[27]) {
			case 3:
			case 4:
				// Draws the pump head at the tip and body pieces every 12 pixels back, clipped to
				// a 36x6 or 6x36 strip starting at the player's edge; the clip saved in state[56],
				// [57], [58] and [66] is then restored and execution falls through to draw the
				// player.
				if (state[34] > 0) {
					int bulletDistance = (state[34] * 3) >> 2;

					switch (state[26]) {
					case 0:
						py += 7;
						g.setClip(px + 12 + game.mapX, py
								+ (game.mapY + 6), 36, 6);
						drawSprite(g, 126, px + bulletDistance, py, true);
						bulletDistance -= 12;

						while (bulletDistance > 0) {
							drawSprite(g, 122, px + bulletDistance, py, true);
							bulletDistance -= 12;
						}
						py -= 7;
						break;

					case 1:
						px += 7;
						g.setClip(px + game.mapX, py + 12
								+ (game.mapY + 6), 6, 36);
						drawSprite(g, 127, px, py + bulletDistance, true);
						bulletDistance -= 12;

						while (bulletDistance > 0) {
							drawSprite(g, 123, px, py + bulletDistance, true);
							bulletDistance -= 12;
						}
						px -= 7;
						break;

					case 2:
						py += 7;
						g.setClip(px - 36 + game.mapX, py
								+ (game.mapY + 6), 36, 6);
						drawSprite(g, 128, px - bulletDistance, py, true);
						bulletDistance -= 12;

						while (bulletDistance > 0) {
							drawSprite(g, 124, px - bulletDistance, py, true);
							bulletDistance -= 12;
						}
						py -= 7;
						break;

					case 3:
						px += 7;
						g.setClip(px + game.mapX, py - 36
								+ (game.mapY + 6), 6, 36);
						drawSprite(g, 129, px, py - bulletDistance, true);
						bulletDistance -= 12;

						while (bulletDistance > 0) {
							drawSprite(g, 125, px, py - bulletDistance, true);
							bulletDistance -= 12;
						}
						px -= 7;
						break;
					}
					g.setClip(state[56], state[57], state[58], state[66]);
				}
			case 1:
			case 2:
			case 5:
			case 6:
				if (state[28] >= 0) {
					drawSprite(g, state[28], px, py, true);
				}
				break;
			}

			for (int i = 0; i < 5; i++) {
				if (game.rocks[i][2] != 0) {
					drawSprite(g, game.rocks[i][5], (game.rocks[i][0] * 3) >> 2,
							(game.rocks[i][1] * 3) >> 2, true);
				}
			}

			for (int i = 0; i < 8; i++) {
				int kind = game.enemies[i][3];

				if (kind == 0) {
					continue;
				}

				if (state[27] == 5) {
					continue;
				}

				// Waiting, walking and ghost enemies add their animation offset to the base
				// sprite.
				if ((kind == 2) || (kind == 1) || (kind == 3)) {
					drawSprite(g, game.enemies[i][4] + game.enemies[i][8],
							(game.enemies[i][0] * 3) >> 2,
							(game.enemies[i][1] * 3) >> 2, true);
				} else {
					drawSprite(g, game.enemies[i][4], (game.enemies[i][0] * 3) >> 2,
							(game.enemies[i][1] * 3) >> 2, true);
				}

				// During flame steps 4 to 6 the flame sprite 95 plus length (facing right) or 98
				// plus length (facing left) is drawn 16 units right of the enemy or (length + 1) *
				// 16 units left.
				if (game.enemies[i][7] >= 0) {
					byte direction = pathData[game.enemies[i][14]][game.enemies[i][7]];

					if ((direction >= 4) && (direction <= 6)) {
						int offset = 0;

						if (game.enemies[i][2] == 0) {
							offset = 16;
						} else {
							offset = -((game.enemies[i][14] + 1) * 16);
						}

						drawSprite(g, 95 + (game.enemies[i][2] * 3) / 2
								+ game.enemies[i][14], ((game.enemies[i][0] + offset)
								* 3) >> 2, (game.enemies[i][1] * 3) >> 2, true);
					}
				}
			}

			// Level markers run leftwards from the map's right edge, 12 pixels apart: one per ten
			// levels at mapY, alternating sprites 118 and 119, then one sprite 117 per remaining
			// level 6 pixels lower. Level 23 draws two tens and three ones.
			int lifeY = game.mapY + 6;
			lifeY += 12;
			lifeY -= 18;

			int tensLevel = state[40] / 10;
			int xCoord = game.mapX + 120 - 1;

			for (int idx = 0; idx < tensLevel; idx++) {
				xCoord -= 12;

				if ((idx & 1) == 0) {
					drawSprite(g, 118, xCoord, lifeY, false);
				} else {
					drawSprite(g, 119, xCoord, lifeY, false);
				}
			}

			lifeY = game.mapY + 6;
			lifeY += 12;
			lifeY -= 12;

			int onesLevel = state[40] % 10;

			for (int idx = 0; idx < onesLevel; idx++) {
				xCoord -= 12;
				drawSprite(g, 117, xCoord, lifeY, false);
			}

			lifeY = (((game.mapY > 0) ? game.mapY : 0) + 1);
			int xLives = game.mapX + 10 + 2;

			for (int idx = 0; idx < state[23]; idx++) {
				drawSprite(g, 120, xLives + (idx * 9), lifeY, false);
			}

			int textX = game.mapX + 120 - 7 - 2;
			int textY = state[39];

			g.setColor(0xFFFFFF);
			BitmapFont.selectFont(7);
			// Score digits are drawn right to left 7 pixels apart; the do-while draws a single 0
			// for a score of 0.
			do {
				int digit = textY % 10;
				textY /= 10;

				BitmapFont.drawGlyph(g, textX, lifeY, digit);
				textX -= 7;
			} while (textY != 0);

			BitmapFont.selectFont(7);
			// In mode 0 a black box is drawn behind the ready and game-over texts first.
			if (state[18] == 1) {
				if (record[8] == 0) {
					g.setColor(0);
					int strWidth = texts.readyText.length() * 7;
					g.fillRect(game.mapX + (54 - (strWidth >> 1)),
							game.mapY + 6 + 65 + 1, strWidth + 1, 8);
					g.fillRect(game.mapX + (54 - (strWidth >> 1)) - 1,
							game.mapY + 6 + 65 + 1 + 1, 1, 6);
					g.fillRect(game.mapX + (54 + (strWidth >> 1)) + 1,
							game.mapY + 6 + 65 + 1 + 1, 1, 6);
					g.setColor(0xFFFFFF);
				}

				BitmapFont.drawString(g, texts.readyText, game.mapX + 54, game.mapY
						+ 6 + 65 + 1, Graphics.TOP | Graphics.HCENTER);
			}

			if (state[18] == -1) {
				if (record[8] == 0) {
					g.setColor(0);
					int strWidth = texts.gameOverText.length() * 7;
					g.fillRect(game.mapX + (54 - (strWidth >> 1)),
							game.mapY + 6 + 65 + 1, strWidth + 1, 8);
					g.fillRect(game.mapX + (54 - (strWidth >> 1)) - 1,
							game.mapY + 6 + 65 + 1 + 1, 1, 6);
					g.fillRect(game.mapX + (54 + (strWidth >> 1)) + 1,
							game.mapY + 6 + 65 + 1 + 1, 1, 6);
					g.setColor(0xFFFFFF);
				}

				BitmapFont.drawString(g, texts.gameOverText, game.mapX + 54, game.mapY
						+ 6 + 65 + 1, Graphics.TOP | Graphics.HCENTER);
			}

			state[56] = 0;
			state[57] = 0;
			state[58] = game.width;
			state[66] = getHeight();
			g.setClip(0, 0, game.width, getHeight());
		}

		/**
		 * spriteRects holds x, y, width and height for each code. Codes 2 to 129 come from the
		 * stage sheet, whose rectangles are in logical units and scaled by 3/4, except 112 to 114,
		 * the score sprites, used as stored; other codes come from the title sheet unscaled.
		 * Per-code offsets shift inflated, popped and score sprites and are scaled too, rounding
		 * down: -1 gives -3 >> 2 = -1.
		 */
		public void drawSprite(Graphics g, int code, int px, int py,
				boolean isWorld) {
			Image img = code > 1 && code < 130 ? game.stageSheet
					: game.titleSheet;
			int idx = code << 2;

			int srcX = spriteRects[idx++];
			int srcY = spriteRects[idx++];
			int srcW = spriteRects[idx++];
			int srcH = spriteRects[idx];

			if ((img == game.stageSheet) && ((code < 112) || (code > 114))) {
				srcX = (srcX * 3) >> 2;
				srcY = (srcY * 3) >> 2;
				srcW = (srcW * 3) >> 2;
				srcH = (srcH * 3) >> 2;
			}

			int offX;
			int offY;

			switch (code) {
			case 63:
				offX = -1;
				offY = -1;
				break;

			case 64:
			case 65:
				offX = -1;
				offY = -4;
				break;

			case 70:
				offX = -6;
				offY = -1;
				break;

			case 71:
			case 72:
				offX = -5;
				offY = -4;
				break;

			case 81:
				offX = -2;
				offY = -2;
				break;

			case 82:
			case 83:
				offX = -2;
				offY = -4;
				break;

			case 90:
				offX = -6;
				offY = -2;
				break;

			case 91:
			case 92:
				offX = -5;
				offY = -4;
				break;

			case 112:
				offX = -6;
				offY = 4;
				break;

			case 113:
				offX = -6;
				offY = 6;
				break;

			case 114:
				offX = -3;
				offY = 6;
				break;

			default:
				offX = 0;
				offY = 0;
				break;
			}

			int dx = px + ((offX * 3) >> 2);
			int dy = py + ((offY * 3) >> 2);

			if (isWorld) {
				dx += game.mapX;
				dy += game.mapY + 6;
			}

			g.drawRegion(img, srcX, srcY, srcW, srcH, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Progress bar of width progress inside a 104x12 frame, with the loading text once texts
		 * exists; the credit line below it appears only at boot (state 1).
		 */
		private void drawLoadingScreen(Graphics g) {
			int glyph = BitmapFont.glyphSize();
			g.setFont(game.titleFont);
			int startY = (game.height - 12 - 12 - (glyph << 1)) >> 1;
			g.setColor(0);
			g.fillRect(0, 0, game.width, game.height);
			g.setColor(0xFFFFFF);
			if (game.texts != null) {
				BitmapFont.drawString(g, game.texts.loadingText, game.width >> 1,
						startY, Graphics.TOP | Graphics.HCENTER);
			}
			startY += glyph + 6;
			int startX = (game.width - 104) >> 1;
			g.drawRect(startX, startY, 104, 12);
			g.setColor(0xFF0000);
			startY += 2;
			startX += 2;
			g.fillRect(startX, startY, progress, 9);
			if (state[16] == 1) {
				g.setColor(0xFFFFFF);
				startY += 20;
				if (game.texts != null) {
					BitmapFont.drawString(g, "\u00a91982-2006 EXAMPLE GAMES.", game.width >> 1,
							startY, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}

		/**
		 * Centres the logo on a white band 11 pixels high, 3 pixels right of centre.
		 */
		private void drawSplash(Graphics g) {
			g.setColor(0);
			g.fillRect(0, 0, game.width, game.height);
			int y = game.height - game.logo.getHeight();
			y >>= 1;
			g.setColor(0xFFFFFF);
			g.fillRect(0, y - 1, game.width, 11);
			g.drawImage(game.logo, (game.width >> 1) + 3, y, Graphics.TOP | Graphics.HCENTER);
		}

		/**
		 * Key -6 fires the first command and -7 the last, but only when two or more exist; with
		 * none, firstElement throws and the key goes on to the sound toggle check.
		 */
		public void keyPressed(int key) {
			Command cmd = null;
			try {
				if (key == -6) {
					cmd = (Command) commands.firstElement();
				} else if (commands.size() > 1 && key == -7) {
					cmd = (Command) commands.lastElement();
				}
				if (cmd != null && cmd != game.blankCommand) {
					commandAction(cmd, null);
					return;
				}
			} catch (NoSuchElementException e) {
			}
			// The '*' key toggles sound from the title on, except in state 16.
			if ((key == KEY_STAR) && (state[16] >= 3) && (state[16] != 16)) {
				// Only the in-memory record changes; the toggle reaches the store at the next
				// saveRecord.
				record[0] ^= 1;
				if (record[0] != 0)
					game.sound.enable();
				else
					game.sound.disable();
			}
		}

		/**
		 * Only records the command; drawFrame acts on it at the next frame for the current screen.
		 */
		public void commandAction(Command cmd, Displayable disp) {
			game.pressedCommand = cmd;
		}

		public void removeGameCommands() {
			removeCommand(game.exitCommand);
			removeCommand(game.pauseCommand);
			removeCommand(game.backCommand);
			removeCommand(game.menuCommand);
			removeCommand(game.blankCommand);
		}
	}

	/**
	 * Localized texts; null until a language is chosen, either in the constructor or in
	 * loadLanguage.
	 */
	LocalStrings texts;
	GameScreen gameScreen = null;
	Random random;
	/**
	 * Start of the current frame, used to pace frames to state[51] ms.
	 */
	long lastTick;
	long stateStart;
	long phaseStart;
	/**
	 * Game clock in ms; it excludes pauses and gaps of 2 s or more, and stateStart, phaseStart,
	 * bonusStart and levelStart are points on it.
	 */
	long elapsed;
	long lastTime;
	long now;
	long bonusStart;
	long levelStart;
	/**
	 * Set when a step turns dirt into tunnel; updateNeighbors reads it for the dig score.
	 */
	boolean dugDirt;
	int tileX;
	int tileY;
	/**
	 * width is the canvas width; height excludes the command bar strip.
	 */
	int width;
	int height;
	int mapX;
	int mapY;
	Command exitCommand;
	Command pauseCommand;
	Command backCommand;
	Command menuCommand;
	Command blankCommand;
	/**
	 * Last soft-key command pressed, waiting for drawFrame to handle it.
	 */
	Command pressedCommand;
	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	Font barFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	RecordStore recordStore = null;
	/**
	 * The 9-byte saved record laid out as described in run.
	 */
	byte[] record = new byte[9];
	SoundPlayer sound;
	boolean restartWalkTune = true;
	/**
	 * Shared game variables by index: 3 high score, 5 screen after loading, 11 to 15 keys, 16
	 * screen, 17 play phase, 19 frame counter, 20 and 21 delay and following phase, 23 spare
	 * lives, 24 and 25 player x and y, 26 facing, 27 player action, 39 score, 40 level, 49 enemies
	 * left, 51 frame time.
	 */
	static int[] state = new int[68];
	/**
	 * Tiles indexed [x][y]: 13 dirt, 12 open, 0 and 1 vertical tunnel halves, 2 and 3 horizontal
	 * halves, 4 to 11 tunnel ends.
	 */
	int[][] board = new int[20][22];
	/**
	 * Enemy slots: 0 x, 1 y, 2 direction, 3 state, 4 base sprite, 5 kind, 6 timer, 7 flame step, 8
	 * sprite offset, 9 turn count, 10 speed accumulator, 11 target lock, 12 and 13 ghost target,
	 * 14 flame length, 15 horizontal facing, 16 state before pumping.
	 */
	int[][] enemies = new int[8][17];
	/**
	 * Rock slots: 0 x, 1 y, 2 state (0 none, 1 resting, 2 wobbling, 3 falling, 4 breaking, 5
	 * scoring), 3 counter, 4 enemies crushed, 5 sprite.
	 */
	int[][] rocks = new int[5][6];
	/**
	 * Map colour indexed by mode * 3 plus colour variant.
	 */
	static int[] palette = { -13165055, -14737893, -13165055, -16777216, -16777216, -16777216 };
	static byte[][] boardLayouts;
	static byte[][] enemySpawns;
	static byte[][] rockSpawns;
	static byte[][] pathData;
	static byte[][] tileParts;
	static short[][] speedTable;
	static byte[] dirX;
	static byte[] dirY;
	static byte[] nearDx;
	static byte[] nearDy;
	static byte[] farDx;
	static byte[] farDy;
	static byte[] nearTile;
	static byte[] farTile;
	static byte[] rockLeftSupport;
	static byte[] rockRightSupport;
	static byte[] ghostCountStart;
	static byte[] fireChance;
	static byte[] hitBoxKind;
	static byte[] enemyDelay;
	static byte[] bonusItemFrame;
	static byte[] popScoreRow;
	static byte[] rockScoreRow;
	static byte[] bonusScoreRow;
	static byte[] hurryLimit;
	static short[] killPoints;
	static short[] rockPoints;
	static short[] bonusPoints;
	/**
	 * Four shorts per sprite code, x, y, width and height, read by drawSprite at code * 4.
	 */
	static short[] spriteRects;
	Image logo;
	Image titleSheet;
	Image stageSheet;
	Image tiles;
	Graphics tilesGraphics;
	Image mapImage;
	Graphics mapGraphics;

	/**
	 * Picks the language before the screen exists: the device locale when an application property
	 * starting with 'Y' allows it and its first two letters appear in the available list,
	 * otherwise the configured default. With neither, texts stays null and the language menu is
	 * shown.
	 */
	public digdug() {
		Menu.setLayout(6);
		String runtimeLocalize = getAppProperty("NAMCO-RUNTIME-LOCALIZE");
		String lang = null;
		if ((runtimeLocalize != null) && (runtimeLocalize.charAt(0) == 'Y'))
			lang = System.getProperty("microedition.locale");
		if ((lang == null)
				|| (getAppProperty("NAMCO-AVAILABLE-LANGUAGES") == null)
				|| (getAppProperty("NAMCO-AVAILABLE-LANGUAGES")
						.indexOf(lang.substring(0, 2)) == -1))
			lang = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
		if (lang == null)
			return;
		texts = new LocalStrings(lang);
	}

	/**
	 * The first call creates the canvas and starts its thread; every call requests a full-screen
	 * clear.
	 */
	public void startApp() {
		if (gameScreen == null) {
			gameScreen = new GameScreen();
			Display.getDisplay(this).setCurrent(gameScreen);
			new Thread(gameScreen).start();
		}
		state[59] = 1;
	}

	/**
	 * Pausing mid-game stops the sound and acts as the pause command, opening the pause menu
	 * next frame.
	 */
	public void pauseApp() {
		switch (state[16]) {
		case 8:
			sound.stop();
			pressedCommand = pauseCommand;
		case 9:
			state[59] = 1;
			break;
		}
	}

	/**
	 * Only sets quit; the game thread ends its loop and calls notifyDestroyed itself.
	 */
	public void destroyApp(boolean unconditional) {
		gameScreen.quit = true;
	}

}
