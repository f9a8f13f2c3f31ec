/*
 * Drives the one running game through losing and regaining the foreground and through destroy,
 * watching SoundPlayer.getState() and the pause state. Methods run in name order: the three job17
 * methods start and end on the main menu, and job18 runs last because it destroys the MIDlet and
 * stops the frame thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17 and 18, and 16's pause when the game loses the foreground. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends GameHarness {

	/**
	 * Making another Displayable current takes the canvas off the display, much as another
	 * application coming to the front would.
	 */
	static void loseForeground() {
		onEventThread(() -> GameMIDlet.display.setCurrent(new Form("another application")));
		waitFor(() -> GameMIDlet.display.getCurrent() != game);
		frames(3); // for the canvas's hideNotify
	}

	/**
	 * Calls pauseApp then startApp on the event thread, as a resume would, and waits until
	 * startApp has put the canvas back as the current display.
	 */
	static void startAgain() {
		onEventThread(() -> {
			midlet.pauseApp();
			midlet.startApp();
		});
		waitFor(() -> GameMIDlet.display.getCurrent() == game);
	}

	@Test
	public void job17MusicLoopsInTheMenuStopsWithTheForegroundAndStartsAgain() {
		// The menu music has to be playing first, or the later wait for -1 would prove nothing.
		waitFor(() -> SoundPlayer.getState() != -1);
		loseForeground();
		waitFor(() -> SoundPlayer.getState() == -1);
		// Five more frames at -1 show that the frame loop does not start the player again while
		// the canvas is hidden.
		frames(5);
		assertEquals(-1, SoundPlayer.getState());
		startAgain();
		waitFor(() -> SoundPlayer.getState() != -1);
	}

	@Test
	public void job17AMissingTrackLeavesTheMenuWorkingAndSilent() {
		waitState(3);
		// With a track path that loads nothing, the player ends at -1, yet help still opens and
		// right soft still goes back to the menu.
		GameCanvas.currentSound = "/no-such-track.mid";
		waitFor(() -> SoundPlayer.getState() == -1);
		choose(3);
		waitState(8); // help
		GameCanvas.currentSound = "/music.mid";
		key(RIGHT_SOFT);
		waitState(3);
	}

	@Test
	public void job17SoundSettingOffMakesNoPlayer() {
		loseForeground();
		waitFor(() -> SoundPlayer.getState() == -1);
		// With settings[0] at 1 a restart makes no player; clearing it lets music start again with
		// no further restart.
		GameSettings.settings[0] = 1;
		startAgain();
		frames(5);
		assertEquals(-1, SoundPlayer.getState());
		GameSettings.settings[0] = 0;
		waitFor(() -> SoundPlayer.getState() != -1);
	}

	@Test
	public void job18LosingTheForegroundInPlayPausesAndDestroyStopsThreadAndSound() throws Exception {
		startMode(0);
		skipToPlay();
		loseForeground();
		// Losing the foreground during play goes straight to pause, state 10, and a restart keeps
		// that state.
		assertEquals(10, game.state);
		startAgain();
		frames(3);
		assertEquals(10, game.state);
		assertEquals(-1, SoundPlayer.getState()); // no music in pause
		key(SELECT);
		waitState(5);
		waitFor(() -> SoundPlayer.getState() != -1);

		// The reference is kept because destroyApp sets game.thread to null.
		Thread frameThread = game.thread;
		onEventThread(() -> midlet.destroyApp(true));
		frameThread.join(1000);
		assertEquals(false, frameThread.isAlive());
		assertNull(game.thread);
		game.repaint(); // a frame already under way when destroy came
		game.serviceRepaints();
		assertEquals(-1, SoundPlayer.getState());
	}
}
