import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16, 12 from pause and 15's exit from the quit screen, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameHarness {

	/** The middle of pause item i as drawn: 55 pixels apart from y 10, 160x45, centred. */
	static void tapPauseItem(int item) {
		tap(160, (ScreenLayout.screenHeight - 220) / 2 + item * 55 + 22);
	}

	@Test
	public void job16aTapsSelectAndConfirmItemsAndPauseIsNotCharged() {
		startMode(0);
		skipToPlay();
		key(LEFT_SOFT);
		waitState(10);
		for (int item = 3; item >= 1; item--) {
			tapPauseItem(item);
			assertEquals(item, GameCanvas.menuIndex);
			assertEquals(10, game.state);
		}
		tapPauseItem(1);
		waitState(23); // help from pause
		key(RIGHT_SOFT);
		waitState(10);
		int timeLeft = GameCanvas.timeLeft;
		frames(20);
		assertEquals(0, GameCanvas.menuIndex); // opening help selects resume again
		tapPauseItem(0);
		waitState(5);
		assertEquals(4, game.subState);
		assertTrue("charged " + (timeLeft - GameCanvas.timeLeft), timeLeft - GameCanvas.timeLeft < 500);
	}

	@Test
	public void job16bCornerPausesAndConfirmScreensAnswerByKeysAndTaps() {
		tap(20, 225);
		waitState(10);
		choose(3);
		waitState(29);
		touch(220, 315); // no
		waitState(10);
		choose(2);
		waitState(28);
		key(RIGHT_SOFT); // no
		waitState(10);
		choose(2);
		waitState(28);
		key(LEFT_SOFT); // yes
		waitState(3);
	}

	@Test
	public void job16cExitFromPauseThenExitOnTheLastScreenQuitsWithoutRequest() {
		startMode(0);
		skipToPlay();
		key(LEFT_SOFT);
		waitState(10);
		choose(3);
		waitState(29);
		touch(20, 315); // yes
		waitState(27);
		key(RIGHT_SOFT);
		waitFor(() -> game.thread == null);
		frames(3);
		assertEquals(-1, SoundPlayer.getState());
		assertTrue(messages.isEmpty());
		assertNull(game.thread);
	}
}
