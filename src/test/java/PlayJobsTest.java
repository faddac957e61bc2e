/*
 * Plays the game from its real start in English, through the emulator driver. The methods run in
 * name order because each one continues from the board the previous one left. Each step ends in
 * the pause menu (screen 9). There the next step writes the player, enemy and rock arrays
 * directly, then continues to the game screen (screen 8). The waits are time limits, and a timeout
 * fails with a dump of the shared state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 and 7 to 12 from the real start. Between the steps the game waits in its pause menu, where
 * a test sets up the board before it continues.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
	/**
	 * The same array the game reads and writes, so assignments here change the running game.
	 */
	static final int[] state = Phone.state;
	static digdug game;

	@BeforeClass
	public static void startInEnglish() {
		game = Phone.start(0);
	}

	static void pause() {
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> state[16] == 9, 2000);
	}

	/** Continue in the pause menu. */
	static void resume() {
		Phone.press(Phone.FIRE);
		// Phone.press sleeps after the release, so the screen has changed by the time this runs.
		assertEquals(8, state[16]);
	}

	/** Puts the player at the centre facing right, and every enemy to wait where it is. */
	static void standAtCentre() {
		state[24] = 64;
		state[25] = 72;
		state[26] = state[33] = 0;
		state[27] = 2;
		for (int i = 0; i < 8; i++) {
			// Enemies in state 0 stay in state 0; every other enemy is put into state 1.
			game.enemies[i][3] = game.enemies[i][3] == 0 ? 0 : 1;
		}
	}

	/**
	 * Also clears fields 5, 7 and 10, which the pump and rock steps below expect at those values.
	 */
	static void placeEnemy(int i, int x, int y, int enemyState) {
		game.enemies[i][0] = x;
		game.enemies[i][1] = y;
		game.enemies[i][3] = enemyState;
		game.enemies[i][5] = 0;
		game.enemies[i][7] = -1;
		game.enemies[i][10] = 0;
	}

	@Test
	public void job03_graphicsSetIsUsedForTheStageAndStored() throws Exception {
		// DOWN and UP switch state[65] between 1 and 0 before FIRE starts the round with the
		// choice.
		Phone.press(Phone.DOWN);
		assertEquals(1, state[65]);
		Phone.press(Phone.UP);
		assertEquals(0, state[65]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state[16] == 8, 5000);
		// Byte 8 of the stored record holds the chosen set.
		assertEquals(1, Phone.record()[8]);
		int[] pixel = new int[1];
		game.stageSheet.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xE04848, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void job07_roundStartsWithIntroThenDiggingAndChasing() {
		// The round starts with state[18] at 1 and the player at (64, 72), then reaches 3 when
		// play begins.
		Phone.waitFor(() -> state[18] == 1, 10000);
		assertEquals(64, state[24]);
		assertEquals(72, state[25]);
		Phone.waitFor(() -> state[18] == 3, 3000);
		int enemyX = game.enemies[0][0], enemyY = game.enemies[0][1];
		assertEquals(2, game.enemies[0][3]);
		Phone.hold(Phone.DOWN);
		Phone.sleep(600);
		Phone.release(Phone.DOWN);
		assertTrue(state[25] > 80);
		// Tile 13 is what RulesTest fills the ground with; the tile under the path must have
		// changed.
		assertNotEquals(13, game.board[8][11]);
		// Digging scores in steps of 10.
		assertTrue(state[39] > 0 && state[39] % 10 == 0);
		assertTrue(game.enemies[0][0] != enemyX || game.enemies[0][1] != enemyY);
		pause();
	}

	@Test
	public void job08_harpoonInflatesAndPumpingPopsForDepthPoints() {
		standAtCentre();
		placeEnemy(0, 80, 72, 2);
		int score = state[39], left = state[49];
		resume();
		Phone.hold(Phone.FIRE);
		// While FIRE is held the enemy goes from 4 up to 7 or 9; the award is row 1 of killPoints,
		// which the pop scoring picks from depth band and type.
		Phone.waitFor(() -> game.enemies[0][3] >= 4, 1000);
		Phone.waitFor(() -> game.enemies[0][3] == 7 || game.enemies[0][3] == 9, 4000);
		Phone.release(Phone.FIRE);
		assertEquals(score + digdug.killPoints[1], state[39]);
		Phone.waitFor(() -> game.enemies[0][3] == 0, 3000);
		assertEquals(left - 1, state[49]);
		pause();
	}

	@Test
	public void job09_rockCrushesEnemiesAndTwoRocksBringTheBonus() {
		standAtCentre();
		// The player is moved left to x 48, away from the two enemies standing under rock 0.
		state[24] = 48;
		placeEnemy(1, 64, 72, 1);
		placeEnemy(2, 66, 72, 1);
		// All five rocks are switched off, then only rocks 0 and 1 are set up, at y 56.
		for (int i = 0; i < 5; i++) {
			game.rocks[i][2] = 0;
		}
		game.rocks[0][0] = 64;
		game.rocks[1][0] = 80;
		game.rocks[0][1] = game.rocks[1][1] = 56;
		game.rocks[0][2] = game.rocks[1][2] = 1;
		int score = state[39], left = state[49];
		resume();
		Phone.waitFor(() -> state[50] == 2, 6000);
		// Both enemies under rock 0 are paid as one rockPoints[1] award.
		assertEquals(score + digdug.rockPoints[1], state[39]);
		assertEquals(left - 2, state[49]);
		Phone.hold(Phone.RIGHT);
		// After two rocks have fallen, holding RIGHT brings state[50] to 3, which adds
		// bonusPoints[0].
		Phone.waitFor(() -> state[50] == 3, 3000);
		Phone.release(Phone.RIGHT);
		assertEquals(score + digdug.rockPoints[1] + digdug.bonusPoints[0], state[39]);
		pause();
	}

	@Test
	public void job10_caughtCostsALifeAndClearingTheRoundAdvancesTheLevel() {
		standAtCentre();
		// An enemy at x 72 overlaps the player at 64, so the player is caught (state[27] 5), loses
		// a life and restarts at x 64.
		placeEnemy(3, 72, 72, 2);
		int lives = state[23];
		resume();
		Phone.waitFor(() -> state[27] == 5, 3000);
		Phone.waitFor(() -> state[18] == 1, 3000);
		assertEquals(lives - 1, state[23]);
		assertEquals(64, state[24]);
		pause();
		for (int i = 0; i < 8; i++) {
			game.enemies[i][3] = 0;
		}
		// With every enemy gone and the count at 0, the round is cleared and state[40] moves to 2.
		state[49] = 0;
		resume();
		Phone.waitFor(() -> state[40] == 2 && state[16] == 8 && state[18] == 1, 8000);
		assertNotEquals(13, game.board[8][1]);
		// Three ints per enemy in each spawn list.
		assertEquals(digdug.enemySpawns[1].length / 3, state[49]);
		pause();
	}

	@Test
	public void job11_gameOverStoresTheBetterScoreForTheNextStart() throws Exception {
		standAtCentre();
		placeEnemy(0, 72, 72, 2);
		state[23] = 0;
		state[39] = 23450;
		resume();
		Phone.waitFor(() -> state[18] == -1, 6000);
		// Moving stateStart back shortens the game-over wait without sleeping.
		game.stateStart -= 4000;
		Phone.waitFor(() -> state[17] == 7, 3000);
		byte[] record = Phone.record();
		// Bytes 1 to 4 of the record hold the score, and bytes 5 to 6 hold the value 2 read back
		// below.
		assertEquals(23450, game.gameScreen.readInt(record, 1, 4));
		assertEquals(2, game.gameScreen.readInt(record, 5, 2));
		game.stateStart -= 12500;
		Phone.waitFor(() -> state[16] == 3, 3000);
		// The restart clears the statics but keeps the record, so state[3] and state[4] come back
		// from the stored bytes.
		Phone.restart();
		Phone.pickLanguage(0);
		assertEquals(23450, state[3]);
		assertEquals(2, state[4]);
	}

	@Test
	public void job12_pauseMenuContinuesAndReturnsToTheTitle() {
		game = Phone.game();
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state[16] == 8 && state[17] == 4, 5000);
		// A host pause call moves the game to the pause screen just as the soft key does.
		game.pauseApp();
		Phone.waitFor(() -> state[16] == 9, 1000);
		int x = state[24], y = state[25];
		Phone.sleep(300);
		assertTrue(x == state[24] && y == state[25]);
		resume();
		Phone.sleep(300);
		assertFalse(x == state[24] && y == state[25]);
		pause();
		// Each step checks which screen number the pause menu and its sub-screens lead to; the
		// last two FIREs return to the title.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, state[16]);
		Phone.press(Phone.FIRE);
		assertEquals(11, state[16]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(12, state[16]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(13, state[16]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(10, state[16]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> state[16] == 3, 3000);
	}
}
