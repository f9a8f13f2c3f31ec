import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: the music, the foreground and the stored sound setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest extends GameHarness {

	static void loseForeground() {
		onEventThread(() -> GameMIDlet.display.setCurrent(new Form("another application")));
		waitFor(() -> GameMIDlet.display.getCurrent() != game);
		frames(3); // for the canvas's hideNotify
	}

	static void startAgain() {
		onEventThread(() -> {
			midlet.pauseApp();
			midlet.startApp();
		});
		waitFor(() -> GameMIDlet.display.getCurrent() == game);
	}

	@Test
	public void job17MusicLoopsInTheMenuStopsWithTheForegroundAndStartsAgain() {
		waitFor(() -> SoundPlayer.getState() != -1);
		loseForeground();
		waitFor(() -> SoundPlayer.getState() == -1);
		frames(5);
		assertEquals(-1, SoundPlayer.getState());
		startAgain();
		waitFor(() -> SoundPlayer.getState() != -1);
	}

	@Test
	public void job17SoundSettingOffMakesNoPlayer() {
		loseForeground();
		waitFor(() -> SoundPlayer.getState() == -1);
		GameSettings.settings[0] = 1;
		startAgain();
		frames(5);
		assertEquals(-1, SoundPlayer.getState());
		GameSettings.settings[0] = 0;
		waitFor(() -> SoundPlayer.getState() != -1);
	}
}
