import javax.microedition.media.Player;

public final class GameSettings {
	// settings[0]: sound on (0) or off
	public static int[] settings;

	static {
		// settings[0] starts as 0 (sound on); ScoreTable.load replaces it with the stored value.
		settings = new int[] { 0, 1 };
	}

	public GameSettings() {
	}

	/**
	 * Nothing restarts while a track is already playing.
	 */
	public static void playSound(String path) {
		// if sound setting is open
		if (GameSettings.settings[0] == 0 && path != null) {
			// check sound status and play
			if (SoundPlayer.getState() != Player.STARTED) {
				SoundPlayer.play(path);
			}
		}
	}

	public static void stopSound() {
		// only stop when sound is on
		switch (GameSettings.settings[0]) {
		// turn on
		case 0:
			// stop all sounds
			SoundPlayer.stop();

			break;
		// turn off
		case 1:
			break;
		}
	}

}
