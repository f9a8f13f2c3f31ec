/*
 * Checks the main menu and each screen it opens, then calls single rules of GameCanvas, Camera,
 * FrameAnimator and ScoreTable directly. Methods run in name order on the shared game, and each
 * job method starts and ends at the menu, state 3. job01 runs first because statesSeen is filled
 * only while startGame waits for the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 3 (back), 11 to 15 (back) from the main menu, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	@Test
	public void job01IntroAndThreeLogosLeadToTheMainMenu() {
		// statesSeen keeps each state the startup loop saw change to, so this is the order from
		// the intro through the three logos to the menu.
		assertEquals(Arrays.asList(15, 0, 1, 25, 3), statesSeen);
	}

	@Test
	public void job02MenuKeysAndTapsCycleSixEntriesAndOpenThem() {
		assertEquals(0, GameCanvas.menuIndex);
		// UP from entry 0 wraps to 5, and six DOWNs bring the index back to 0, so the index cycles
		// modulo 6.
		key(UP);
		assertEquals(5, GameCanvas.menuIndex);
		key(DOWN);
		assertEquals(0, GameCanvas.menuIndex);
		for (int entry = 1; entry <= 6; entry++) {
			key(DOWN);
			assertEquals(entry % 6, GameCanvas.menuIndex);
		}
		tap(160, 160); // the up box
		assertEquals(5, GameCanvas.menuIndex);
		tap(160, 220); // the down box
		assertEquals(0, GameCanvas.menuIndex);
		tap(160, 190); // the confirm strip
		// Confirming entry 0 opens mode select, state 2.
		waitState(2);
		key(RIGHT_SOFT);
		waitState(3);
		// Two DOWNs reach entry 2, and left soft opens it as select would, as the scores screen,
		// state 7.
		key(DOWN);
		key(DOWN);
		key(LEFT_SOFT);
		waitState(7);
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void job03ModeSelectGoesBackByRightSoftOrCornerTap() {
		choose(0);
		waitState(2);
		key(RIGHT_SOFT);
		waitState(3);
		choose(0);
		waitState(2);
		tap(300, 225);
		waitState(3);
	}

	@Test
	public void job11ScoresSwapTablesByLeftSoftOrTapAndGoBack() {
		choose(2);
		waitState(7);
		// gameMode also picks which score table is shown: left soft or a tap in the bottom-left
		// corner turns it from 0 to 1 or back.
		int mode = GameCanvas.gameMode;
		key(LEFT_SOFT);
		waitState(7);
		assertEquals(1 - mode, GameCanvas.gameMode);
		tap(30, 225);
		waitState(7);
		assertEquals(mode, GameCanvas.gameMode);
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void job12HelpSwapsTwoPagesAndGoesBack() {
		choose(3);
		waitState(8);
		key(LEFT_SOFT);
		// key returns only after a frame has taken the action, so helpPage can be read at once.
		assertEquals(1, game.helpPage);
		key(LEFT_SOFT);
		assertEquals(0, game.helpPage);
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void job13AboutGoesBack() {
		choose(4);
		waitState(19);
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void job14MoreGamesGoesBackWithoutARequest() {
		choose(1);
		waitState(26);
		key(RIGHT_SOFT);
		waitState(3);
		// Backing out of more games sends no platform request; MoreGamesTest covers select.
		assertTrue(messages.isEmpty());
	}

	@Test
	public void job15ExitConfirmNoGoesBackByKeyOrTap() {
		choose(5);
		waitState(9);
		key(RIGHT_SOFT);
		waitState(3);
		choose(5);
		waitState(9);
		touch(220, 315); // the bottom-right answer
		waitState(3);
	}

	@Test
	public void ruleAddScoreKeepsScoreWithinZeroAnd999999() throws Exception {
		// addScore is private and static, so it is called by reflection with a null owner.
		Method addScore = GameCanvas.class.getDeclaredMethod("addScore", int.class);
		addScore.setAccessible(true);
		GameCanvas.score = 15;
		// 15 - 20 = -5 is raised to 0, and 999990 + 50 = 1000040 is cut to 999999.
		addScore.invoke(null, -20);
		assertEquals(0, GameCanvas.score);
		GameCanvas.score = 999990;
		addScore.invoke(null, 50);
		assertEquals(999999, GameCanvas.score);
		// The score is put back to 0 for the methods that follow.
		GameCanvas.score = 0;
	}

	@Test
	public void ruleCameraClampsAndStepsFiveThenSeven() {
		Graphics g = Image.createImage(240, 320).getGraphics();
		Camera.setMode(1); // moves without drawing
		// setPosition clamps x to 160..300 and y to 30..230: (0, 999) becomes (160, 230) and (999,
		// 0) becomes (300, 30).
		Camera.setPosition(0, 999);
		assertEquals(160, Camera.cameraX);
		assertEquals(230, Camera.cameraY);
		Camera.setPosition(999, 0);
		assertEquals(300, Camera.cameraX);
		assertEquals(30, Camera.cameraY);

		Camera.setPosition(200, 100);
		Camera.updateAndDraw(g, 999, 999);
		assertEquals(200, Camera.cameraX);
		// A repeated 2 moves cameraX first by 5 and then by 7: 200 to 205 to 212.
		Camera.updateAndDraw(g, 2, 2);
		assertEquals(205, Camera.cameraX);
		Camera.updateAndDraw(g, 2, 2);
		assertEquals(212, Camera.cameraX);
		Camera.updateAndDraw(g, 999, 2); // no new key: the step starts slow again
		assertEquals(217, Camera.cameraX);
		// Thirty steps of at least 5 would go below 0, and forty would pass 200, so updateAndDraw
		// holds cameraY in 0..200 rather than setPosition's 30..230.
		for (int i = 0; i < 30; i++)
			Camera.updateAndDraw(g, 4, 4);
		assertEquals(0, Camera.cameraY);
		for (int i = 0; i < 40; i++)
			Camera.updateAndDraw(g, 3, 3);
		assertEquals(200, Camera.cameraY);
		// In mode 3 a key moves nothing, and cameraX stays at 217.
		Camera.setMode(3);
		Camera.updateAndDraw(g, 1, 1);
		assertEquals(217, Camera.cameraX);
		Camera.setMode(0);
	}

	@Test
	public void ruleFrameAnimatorEndsACycleWhenEveryFrameHasShownItsTicks() {
		Graphics g = Image.createImage(240, 320).getGraphics();
		Image sheet = Image.createImage(92, 80);
		// Four frames each shown for 2 ticks make an 8-draw cycle: draws 1 to 7 return 0, and the
		// eighth returns 1 and counts one cycle.
		int[][] frames = { { 0, 0, 2 }, { 23, 0, 2 }, { 46, 0, 2 }, { 69, 0, 2 } };
		FrameAnimator animator = new FrameAnimator();
		assertEquals(0, animator.draw(g, sheet, frames, 23, 21)); // not started
		animator.start(10, 10);
		for (int draw = 1; draw < 8; draw++)
			assertEquals(0, animator.draw(g, sheet, frames, 23, 21));
		assertEquals(1, animator.draw(g, sheet, frames, 23, 21));
		assertEquals(1, animator.cycles);
	}

	@Test
	public void ruleHitTestTurnsTheLayoutRectangleOntoThePortraitScreen() {
		// Portrait orientation is what turns the layout rectangle onto the screen.
		assertEquals(1, GameCanvas.orientation);
		// layout (10, 100) 60x30 lies at screen x 110..140, y 10..70, edges included
		assertTrue(GameCanvas.hitTest(110, 10, 10, 100, 60, 30));
		assertTrue(GameCanvas.hitTest(140, 70, 10, 100, 60, 30));
		// As tap maps it, screen x is 240 minus layout y and screen y is layout x, so one pixel
		// past any edge misses.
		assertFalse(GameCanvas.hitTest(109, 40, 10, 100, 60, 30));
		assertFalse(GameCanvas.hitTest(141, 40, 10, 100, 60, 30));
		assertFalse(GameCanvas.hitTest(125, 71, 10, 100, 60, 30));
		assertFalse(GameCanvas.hitTest(15, 110, 10, 100, 60, 30)); // the unturned rectangle
	}

	@Test
	public void ruleScoreTableRanksStrictlyAndANewStartReadsItBack() {
		// insert returns the row the value takes, or -1: 50 goes to 0; 80 goes to 0 and pushes 50
		// down; a second 50 goes to 2; 0 is not filed; 60 goes to 1; 55 goes to 2.
		ScoreTable table = new ScoreTable();
		assertEquals(0, table.insert(0, 50));
		assertEquals(0, table.insert(0, 80));
		assertEquals(2, table.insert(0, 50)); // a tie ranks below the score already there
		assertEquals(-1, table.insert(0, 0));
		assertEquals(1, table.insert(0, 60));
		assertEquals(2, table.insert(0, 55));
		assertEquals(-1, table.insert(0, 50)); // full, and no better than the last
		assertEquals(0, table.insert(1, 7));
		assertArrayEquals(new int[] { 80, 60, 55, 50, 50 }, table.scores);
		assertArrayEquals(new int[] { 7, 0, 0, 0, 0 }, table.bestTimes);

		// A new ScoreTable reads back both the stored tables and settings[0], which shows that
		// insert saves the settings together with the scores.
		GameSettings.settings[0] = 1;
		table.insert(1, 0); // files nothing, saves the sound setting
		GameSettings.settings[0] = 0;
		ScoreTable next = new ScoreTable();
		assertEquals(1, GameSettings.settings[0]);
		GameSettings.settings[0] = 0;
		assertArrayEquals(table.scores, next.scores);
		assertArrayEquals(table.bestTimes, next.bestTimes);
	}
}
