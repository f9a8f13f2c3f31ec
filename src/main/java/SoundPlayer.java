import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One shared player: starting a new track always closes the previous player and stream first.
 */
public final class SoundPlayer {
	// resource path
	public String resourcePath = null;

	// loop count
	public int loopCount;

	// media player
	public Player player = null;

	// sound data input stream
	public InputStream stream = null;

	private static SoundPlayer instance = new SoundPlayer();

	private SoundPlayer() {
	}

	/**
	 * Every track is looped 99 times.
	 */
	public static void play(String path) {
		instance.loopCount = 99;
		instance.startPlayback(path);
	}

	public static void stop() {
		instance.release();
	}

	private synchronized void startPlayback(String path) {
		// release inner media resource
		release();

		// set sound resource path
		resourcePath = path;

		// launch player
		createPlayer();
	}

	private void release() {
		if (player != null) {
			player.close();
			player = null;
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}

		resourcePath = null;
	}

	/**
	 * Returns -1 when no player exists, otherwise the Player state value.
	 */
	public static int getState() {
		if (instance.player != null)
			return instance.player.getState();
		else
			return -1;
	}

	/**
	 * A null path leaves player null, so getState reports -1. Extensions other than .mid and .wav
	 * are passed to Manager unchanged, dot included, e.g. ".mp3".
	 */
	private void createPlayer() {
		player = null;

		// check resource path
		if (null == resourcePath) {
			return;
		}
		try {
			// get file name ext
			String type = resourcePath.substring(resourcePath
					.lastIndexOf('.'));

			// check or confirm the file style
			if (type.equals(".mid")) {
				type = "audio/midi";
			} else if (type.equals(".wav")) {
				type = "audio/X-wav";
			}
			System.out.println("type=" + type);
			// The stream must stay open while the player uses it; release closes it.
			stream = getClass().getResourceAsStream(resourcePath);
			player = Manager.createPlayer(stream, type);

			// make player ready
			player.realize();

			// get player controller
			VolumeControl volumeController = (VolumeControl) player
					.getControl("VolumeControl");

			// set current player volume
			if (volumeController != null) {
				volumeController.setLevel(60);
			}

			// set player loop count
			player.setLoopCount(loopCount);

			// start play music
			player.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

}
