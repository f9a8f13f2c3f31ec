/*
 * Plays one level-mode run in name order: the fade rule first, then stage1a to stage8, each going
 * on from where the one before left the game, and then timeOut starts a new run. The helpers find
 * pieces by tapping them and check that they sit on the stage's positions, reading GameCanvas's
 * static piece arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 to 8, 10 and 11's blinking row in level mode: one run through the eight stages, each
 * method going on from where the one before left the game, then a run that times out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

	@Test
	public void ruleFadeOnTheTurnedScreenLeavesClearPixelsClear() {
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Drawn at alpha 128 onto the turned screen, only the red pixel may change the black; the
		// clear pixel must leave it black.
		Image piece = Image.createRGBImage(new int[] { 0, 0xFFFF0000 }, 2, 1, true); // clear, red
		EffectPanel.drawTransImage(g, 1, piece, 0, 0, 128);
		int[] rgb = new int[240 * 320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		int drawn = 0;
		for (int colour : rgb)
			if ((colour & 0xFFFFFF) != 0)
				drawn++;
		assertEquals(1, drawn);
	}

	@Test
	public void stage1aFindsDifferencesByCursorAndByTaps() {
		startMode(0);
		// A tap during the story panel ends it, as right soft does in skipToPlay.
		waitFor(() -> (Integer) read(game, "subStep") == 1); // the story panel
		tap(20, 100);
		waitFor(() -> game.subState == 4);
		assertPiecesDistinctAndPaired();

		EffectPanel first = GameCanvas.pieces[0];
		// The screen is turned, so UP and DOWN move cameraX and RIGHT and LEFT move cameraY.
		// Holding stops within 5, one step.
		hold(first.originX < Camera.cameraX ? UP : DOWN, () -> Math.abs(Camera.cameraX - first.originX) <= 5);
		hold(first.originY < Camera.cameraY ? RIGHT : LEFT, () -> Math.abs(Camera.cameraY - first.originY) <= 5);
		key(SELECT);
		assertEquals(1, first.state);
		// timer rises while the found piece fades in, and the piece counts as finished once it
		// reaches 255.
		waitFor(() -> first.timer > 0);
		assertFalse(first.finished); // still fading
		waitFor(() -> first.finished); // its stage icon lights
		assertEquals(255, first.timer);
		assertFalse(GameCanvas.pieces[1].finished);
		tapPiece(GameCanvas.pieces[1]);
		tapPiece(GameCanvas.pieces[2]);
		for (EffectPanel piece : GameCanvas.pieces) {
			assertEquals(1, piece.state);
			waitFor(() -> piece.finished);
		}
		// The last piece found brings the clear screen, subState 5, and the first piece stays at
		// full timer.
		waitFor(() -> game.subState == 5);
		assertEquals(255, first.timer);
	}

	@Test
	public void stage1bClearScoresAndOpensStage2WithItsOwnPictures() throws Exception {
		int timeLeft = GameCanvas.timeLeft;
		assertEquals(3, GameCanvas.comboCount);
		clearStage();
		assertEquals(1, GameCanvas.stageIndex);
		// Example: with timeLeft 90000 the expected score is 50 + 90 + 10 + 900 = 1050.
		assertEquals(50 + timeLeft / 1000 + 10 + timeLeft / 100, GameCanvas.score);
		skipToPlay();
		// The top-left pixel of each image shows that stage 2 loaded its own background.
		assertEquals(pixel("/2/1.png"), pixel(GameCanvas.levelBackground));
		assertPiecesDistinctAndPaired();
	}

	@Test
	public void stage2HintMarksOnePieceForTenPointsAndOneCombo() {
		// A hint marks one piece and costs 10 points and one combo.
		int score = GameCanvas.score;
		tap(HINT_X, HINT_Y);
		assertEquals(1, markedPieces());
		assertEquals(2, GameCanvas.comboCount);
		assertEquals(score - 10, GameCanvas.score);
		findAll();
		tap(HINT_X, HINT_Y); // no piece left to mark: nothing is spent
		assertEquals(2, GameCanvas.comboCount);
		assertEquals(score - 10, GameCanvas.score);
		clearStage();
		skipToPlay();
	}

	@Test
	public void stage3MissedTapCostsTwentyPointsAndFiveSeconds() {
		int score = GameCanvas.score, timeLeft = GameCanvas.timeLeft;
		// A miss costs 20 points and 5 s of clock; the rest of the range covers the frames that
		// pass.
		tap(20, 100);
		assertEquals(score - 20, GameCanvas.score);
		int charged = timeLeft - GameCanvas.timeLeft;
		assertTrue("charged " + charged, charged >= 5000 && charged < 5600);
		assertTrue(game.animator.running); // the wrong mark, on the tap
		// The wrong mark starts at the tapped layout point (20, 100) less 12 on each axis.
		assertEquals(8, game.animator.originX);
		assertEquals(88, game.animator.originY);
		// Three hints spend every combo left, and comboCount ends at 0.
		for (int hint = 0; hint < 3; hint++)
			tap(HINT_X, HINT_Y);
		assertEquals(0, GameCanvas.comboCount);
		clearStage();
		skipToPlay();
	}

	@Test
	public void stage4aHintWithNoComboLeftChangesNothing() {
		// Once the last combo is spent, a further hint marks nothing new and costs no points.
		assertEquals(1, GameCanvas.comboCount);
		tap(HINT_X, HINT_Y);
		assertEquals(0, GameCanvas.comboCount);
		int score = GameCanvas.score;
		tap(HINT_X, HINT_Y);
		assertEquals(1, markedPieces());
		assertEquals(score, GameCanvas.score);
	}

	@Test
	public void stage4bTapOnTheLeftPictureCopyFindsThePieceAtNoCost() {
		int score = GameCanvas.score, timeLeft = GameCanvas.timeLeft;
		EffectPanel piece = GameCanvas.pieces[1];
		// Piece origins lie in the right picture, so the point 160 to the left hits the same spot
		// in the left copy.
		tap(piece.originX - 160 + 10, piece.originY + 10); // one picture width to the left
		assertEquals(1, piece.state);
		assertEquals(score, GameCanvas.score);
		assertTrue(timeLeft - GameCanvas.timeLeft < 1000);
		findAll();
		clearStage();
	}

	@Test
	public void stage8ClearLeadsToTheEndingWhichFilesAndBlinksTheScore() throws Exception {
		// Starting near the top lets the remaining bonuses reach the 999999 limit.
		GameCanvas.score = 999990;
		while (game.state == 5) {
			assertEquals(3, GameCanvas.pieces.length);
			skipToPlay();
			findAll();
			clearStage();
		}
		assertEquals(13, game.state);
		assertEquals(0, GameCanvas.stageIndex);
		assertEquals(999999, GameCanvas.score); // the time bonus too stops at the top
		// The wait ends once the ending has moved on to its second panel, /juqing/10.png.
		int secondPanel = pixel("/juqing/10.png");
		waitFor(() -> GameCanvas.panelImages != null && GameCanvas.panelImages[0] != null
				&& pixel(GameCanvas.panelImages[0]) == secondPanel);
		int score = GameCanvas.score;
		waitState(7);
		// The new top score takes row 0, is saved, and a fresh ScoreTable reads it back; the row
		// is still set 8 frames later.
		assertEquals(0, game.newScoreRow);
		assertEquals(score, game.scoreTable.scores[0]);
		assertEquals(score, new ScoreTable().scores[0]);
		frames(8);
		assertEquals(0, game.newScoreRow);
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void timeOutInLevelModeFilesNothingAtZeroAndReturnsToTheMenu() {
		startMode(0);
		skipToPlay();
		// Eighteen misses cost 360 points, so from stage 1 the score stops at 0; the clock then
		// runs out, subState 6, and a score of 0 is not filed.
		for (int miss = 0; miss < 18; miss++)
			tap(20, 100);
		assertEquals(0, GameCanvas.score); // never below 0
		waitFor(() -> game.subState == 6);
		waitState(3);
		assertEquals(-1, game.newScoreRow);
	}

	/**
	 * Taps every active piece not yet marked, state 1.
	 */
	static void findAll() {
		for (int i = 0; i < GameCanvas.activePieces; i++)
			if (GameCanvas.pieces[i].state != 1)
				tapPiece(GameCanvas.pieces[i]);
	}

	static int markedPieces() {
		int marked = 0;
		for (int i = 0; i < GameCanvas.activePieces; i++)
			if (GameCanvas.pieces[i].state == 1)
				marked++;
		return marked;
	}

	/** Waits for the clear screen and skips its text panel with right soft. */
	static void clearStage() {
		// Right soft is sent frame after frame until the game leaves the clear screen, since each
		// key waits for a frame to take its action.
		waitFor(() -> game.subState == 5);
		waitFor(() -> {
			key(RIGHT_SOFT);
			return game.state != 5 || game.subState != 5;
		});
	}

	/** Each piece stands on its own position of the stage and shows that position's picture. */
	static void assertPiecesDistinctAndPaired() {
		// Each piece's origin is matched to a stage position; the used flags catch two pieces on
		// one position, and the top-left pixel checks the picture /stage/pN.png.
		int[][] positions = GameCanvas.stagePositions[GameCanvas.stageIndex];
		boolean[] used = new boolean[positions.length];
		for (int k = 0; k < GameCanvas.activePieces; k++) {
			EffectPanel piece = GameCanvas.pieces[k];
			int j = 0;
			while (positions[j][0] != piece.originX || positions[j][1] != piece.originY)
				j++;
			assertFalse(used[j]);
			used[j] = true;
			try {
				assertEquals(pixel("/" + (GameCanvas.stageIndex + 1) + "/p" + (j + 1) + ".png"),
						pixel(GameCanvas.pieceImages[k]));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}
}
