/*
 * Plays one time-attack run in name order: the first method finds stage 1's pieces one at a time,
 * and the second misses until the clock ends, then checks the progress bonus, the filed
 * time-attack score and its blinking row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 (keys), 9, 8 (placed) and 11's blinking row in time-attack mode, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeAttackTest extends GameHarness {

	@Test
	public void job09OnePieceAtATimeOnOneClockScoresAndAdvancesStages() {
		choose(0);
		waitState(2);
		// DOWN then SELECT picks mode 1 from mode select by keys; time attack shows no story panel
		// and gives 240000 ms with one active piece.
		key(DOWN);
		key(SELECT);
		waitFor(() -> game.state == 5 && game.subState == 4); // no story panel
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(240000, GameCanvas.timeTotal);
		assertEquals(1, GameCanvas.activePieces);

		int[] used = new int[3];
		for (int piece = 0; piece < 3; piece++) {
			assertEquals(0, GameCanvas.stageIndex);
			assertEquals(piece, GameCanvas.levelPiece);
			int score = GameCanvas.score;
			tapPiece(GameCanvas.pieces[0]);
			// Each found piece adds timeLeft / 1000 points; a delta of 1 allows for the clock
			// ticking between reads.
			assertEquals(score + GameCanvas.timeLeft / 1000, GameCanvas.score, 1);
			// usedPieces records which position each piece took; no position may repeat within the
			// stage.
			used[piece] = GameCanvas.usedPieces[piece];
			for (int before = 0; before < piece; before++)
				assertNotEquals(used[before], used[piece]);
			// Waiting for play to end and start again lets the next piece appear.
			waitFor(() -> game.subState != 4);
			waitFor(() -> game.subState == 4);
		}
		// stage 1 has four positions: it ends after its third piece
		assertEquals(1, GameCanvas.stageIndex);
		assertEquals(0, GameCanvas.levelPiece);
		// Moving to stage 2 resets levelPiece but keeps the one clock, still above 200 s.
		assertTrue(GameCanvas.timeLeft > 200000);
	}

	@Test
	public void job09TimeOutAddsTheProgressBonusFilesTheScoreAndItsRowBlinks() {
		int score = GameCanvas.score;
		int[] misses = { 0 };
		while (game.subState == 4)
			onEventThread(() -> {
				// subState is checked again on the event thread because the clock can run out
				// between the loop test and the event.
				if (game.subState == 4) {
					misses[0]++;
					game.pointerReleased(140, 20);
				}
			});
		assertEquals(score - misses[0] * 20, GameCanvas.score);
		assertEquals(6, game.subState);
		int beforeBonus = GameCanvas.score;
		waitState(7);
		// stage 2 reached at piece 0: (1 * 8 + 0) * 5
		assertEquals(beforeBonus + 40, game.scoreTable.bestTimes[0]);
		// The row stays set over five frames while it blinks.
		for (int frame = 0; frame < 5; frame++) {
			assertEquals(5, game.newScoreRow); // row 0, +5 for time attack
			frames(1);
		}
		key(RIGHT_SOFT);
		waitState(3);
	}
}
