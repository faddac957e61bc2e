/*
 * Calls GameScreen's rule methods directly on the running game, with the board held still in its
 * pause menu so that the game's own loop does not move anything. The setup starts a round from the
 * title, waits for screen 8 in phase 4, and then pauses. The tests rewrite shared state and board
 * tiles, and they leave those changes for one another.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on, called on the running game while it waits in its pause menu. */
public class RulesTest {
	static final int[] state = Phone.state;
	static digdug game;
	static digdug.GameScreen screen;

	@BeforeClass
	public static void startRoundAndPause() {
		game = Phone.start(0);
		screen = game.gameScreen;
		Phone.press(Phone.FIRE);
		// Phase 4 is awaited so the round is set up before it is paused.
		Phone.waitFor(() -> state[16] == 8 && state[17] == 4, 5000);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor(() -> state[16] == 9, 2000);
	}

	/**
	 * Tile 13 fills columns 0 to 19 and rows 2 to 21.
	 */
	static void fillWithDirt() {
		for (int x = 0; x < 20; x++) {
			for (int y = 2; y < 22; y++) {
				screen.setTile(x, y, 13);
			}
		}
	}

	@Test
	public void popScoresByDepthBandAndTypeAndSideways() {
		// The top of each depth band in pixels; the band limits are stored as tile rows.
		int[] ys = { 0, state[62] * 8, state[63] * 8, state[64] * 8 };
		for (int type = 0; type < 2; type++) {
			for (int facing = 0; facing < 2; facing++) {
				for (int band = 0; band < 4; band++) {
					game.enemies[0][1] = ys[band];
					game.enemies[0][3] = 6;
					game.enemies[0][5] = type;
					state[26] = facing;
					int score = state[39];
					screen.pumpEnemy(0);
					// The sideways pop of type 1 uses the second four rows; for example, type 1
					// facing 0 in band 2 uses row 6.
					int row = band + (type == 1 && facing == 0 ? 4 : 0);
					assertEquals(digdug.killPoints[row], state[39] - score);
					assertEquals(7, game.enemies[0][3]);
					// The score sprite's source rectangle is moved to that row of the sheet.
					assertEquals(digdug.popScoreRow[row] * 8, digdug.spriteRects[453]);
				}
			}
		}
	}

	@Test
	public void pumpingInflatesStageByStageUntilThePop() {
		game.enemies[1][3] = 3;
		game.enemies[1][7] = -1;
		for (int expected : new int[] { 4, 5, 6, 7 }) {
			screen.pumpEnemy(1);
			assertEquals(expected, game.enemies[1][3]);
		}
		// Field 16 is left at 3 after the pops, and a further pump at 7 keeps the enemy at 7.
		assertEquals(3, game.enemies[1][16]);
		screen.pumpEnemy(1);
		assertEquals(7, game.enemies[1][3]);
		screen.enemyGhost(2);
		assertEquals(3, game.enemies[2][3]);
		assertEquals(40, game.enemies[2][6]);
	}

	@Test
	public void extraLifeAtTwentyThousandThenEverySixtyThousand() {
		state[39] = 19990;
		state[45] = 0;
		int lives = state[23];
		// 19990 + 10 reaches 20000 and gives one life; 59990 gives none.
		screen.addScore(10);
		assertEquals(lives + 1, state[23]);
		screen.addScore(39990);
		assertEquals(lives + 1, state[23]);
		// 60000 gives the second extra life, and 120000 the third.
		screen.addScore(10);
		assertEquals(lives + 2, state[23]);
		screen.addScore(60000);
		assertEquals(lives + 3, state[23]);
	}

	@Test
	public void everyLayoutGetsAllItsRocksAndEnemies() {
		// Fifteen layouts; rockSpawns has two ints per rock, with the x tile first.
		for (int level = 0; level < 15; level++) {
			state[43] = level;
			screen.resetLevel(true);
			int rocks = 0;
			for (int i = 0; i < 5; i++) {
				if (game.rocks[i][2] == 1) {
					assertEquals(digdug.rockSpawns[level][i * 2] * 8, game.rocks[i][0]);
					rocks++;
				}
			}
			assertEquals(digdug.rockSpawns[level].length / 2, rocks);
			assertEquals(digdug.enemySpawns[level].length / 3, state[49]);
		}
	}

	@Test
	public void diggingCarvesTunnelAndScoresEverySecondDirtTile() {
		fillWithDirt();
		state[18] = 3;
		state[29] = 0;
		state[24] = 32;
		state[25] = 120;
		state[26] = state[33] = 1;
		state[31] = state[32] = 0;
		int score = state[39];
		game.dugDirt = false;
		screen.updateNeighbors();
		// The row under the player's reference point: (120 + 6) / 8 = 15.
		int row = (120 + 6) / 8;
		assertEquals(1, game.board[4][row]);
		assertEquals(0, game.board[5][row]);
		// The first dirt tile dug scores nothing and the second scores 10.
		assertEquals(score, state[39]);
		state[25] += 8;
		screen.updateNeighbors();
		assertEquals(1, game.board[4][row + 1]);
		assertEquals(score + 10, state[39]);
		// Digging into tile 2 with these arguments leaves tile 12.
		screen.setTile(4, row + 2, 2);
		screen.digTile(4, row + 2, 2, 3, 1);
		assertEquals(12, game.board[4][row + 2]);
	}

	@Test
	public void walkersKeepToTunnelsAndTheSurfaceRules() {
		fillWithDirt();
		// A tunnel is opened at tile (4, 9), which is pixel (32, 72).
		screen.drawPattern(4, 9, 0);
		state[49] = 3;
		assertTrue(screen.canMove(48, 72, 0));
		assertFalse(screen.canMove(48, 72, 1));
		assertFalse(screen.canMove(48, 72, 3));
		assertTrue(screen.canMove(32, 0, 2));
		assertFalse(screen.canMove(32, 0, 3));
		assertFalse(screen.canMove(144, 0, 0));
		assertFalse(screen.canMove(0, 0, 2));
		// With one enemy left, the move from (0, 0) in direction 2 is allowed, while with three it
		// is refused.
		state[49] = 1;
		assertTrue(screen.canMove(0, 0, 2));
		assertFalse(screen.isClear(40, 64));
		assertTrue(screen.isClear(48, 72));
	}

	@Test
	public void rockFallsOnlyOverOpenGroundAndOpensItsPath() {
		fillWithDirt();
		game.rocks[0][0] = 64;
		game.rocks[0][1] = 56;
		// Over dirt the rock stays put; once the ground below is opened it falls.
		assertFalse(screen.moveRock(0, false));
		screen.drawPattern(6, 9, 0);
		assertTrue(screen.moveRock(0, false));
		screen.drawPattern(8, 11, 1);
		game.rocks[0][1] = 72;
		// Moving with true clears the two tiles it passes through to 12.
		assertTrue(screen.moveRock(0, true));
		assertEquals(12, game.board[8][10]);
		assertEquals(12, game.board[9][10]);
		game.rocks[0][1] = 160;
		// At y 160 the rock cannot go further.
		assertFalse(screen.moveRock(0, true));
	}
}
