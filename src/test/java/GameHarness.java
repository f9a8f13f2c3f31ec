import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts the real GameMIDlet once per test JVM in MicroEmulator's headless mode on the
 * large device, and plays it through the canvas's own key and pointer handlers, run on the
 * emulator's event thread as the skin's keys and taps are. tap takes layout coordinates (320x240)
 * and turns them onto the portrait screen as the game draws; touch takes screen coordinates.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// the middle of the bottom bar's hint zone
	static final int HINT_X = 231, HINT_Y = 222;

	static GameCanvas game;
	static GameMIDlet midlet;
	static final List<Integer> statesSeen = new ArrayList<>();
	// what the emulator tells the player, platform requests among them
	static final List<String> messages = new ArrayList<>();

	@BeforeClass
	public static void startGame() {
		if (game != null)
			return;
		Message.addListener((level, title, text, cause) -> messages.add(text));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "GameMIDlet" });
		waitFor(() -> GameMIDlet.display != null && GameMIDlet.display.getCurrent() instanceof GameCanvas);
		game = (GameCanvas) GameMIDlet.display.getCurrent();
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> {
			int state = game.state;
			if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != state)
				statesSeen.add(state);
			return state == 3;
		});
		frames(2);
	}

	/** Runs the event on the emulator's event thread, then waits for a frame to take its action. */
	static void onEventThread(Runnable event) {
		afterQueuedEvents(event);
		waitFor(() -> (Integer) read(null, "pendingAction") == 999);
	}

	/** Runs the event on the event thread once the events and frames queued before it have ended. */
	static void afterQueuedEvents(Runnable event) {
		CountDownLatch done = new CountDownLatch(1);
		GameMIDlet.display.callSerially(() -> {
			event.run();
			done.countDown();
		});
		waitFor(() -> done.getCount() == 0);
	}

	/** The game's one-slot input queue and its per-state setup flag, read to keep in step. */
	static Object read(Object owner, String field) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void key(int code) {
		onEventThread(() -> {
			game.keyPressed(code);
			game.keyReleased(code);
		});
	}

	/** Holds the key until the condition holds, as a held arrow moves the cursor every frame. */
	static void hold(int code, BooleanSupplier until) {
		onEventThread(() -> game.keyPressed(code));
		waitFor(until);
		onEventThread(() -> game.keyReleased(code));
	}

	static void tap(int x, int y) {
		touch(ScreenLayout.screenHeight - y, x);
	}

	static void touch(int screenX, int screenY) {
		onEventThread(() -> {
			game.pointerPressed(screenX, screenY);
			game.pointerReleased(screenX, screenY);
		});
	}

	static void frames(int count) {
		try {
			Thread.sleep(count * 80L);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("the game did not get there in 30 s", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the state and its first frame, which loads what its taps use (9 and 29 load nothing). */
	static void waitState(int state) {
		waitFor(() -> game.state == state && (state == 9 || state == 29 || !(Boolean) read(game, "needsInit")));
		afterQueuedEvents(() -> { }); // needsInit is cleared as the setup starts, not as it ends
	}

	/** From the main or the pause menu, which share menuIndex: moves down to the item and selects it. */
	static void choose(int item) {
		while (GameCanvas.menuIndex != item)
			key(DOWN);
		key(SELECT);
	}

	/** From the main menu: taps the mode's button and waits for the opening fade. */
	static void startMode(int mode) {
		choose(0);
		waitState(2);
		tap(160, mode == 0 ? 75 : 165);
		waitFor(() -> game.state == 5 && game.subState == 0);
		assertEquals(mode, GameCanvas.gameMode);
	}

	/** Skips the story panel with right soft and waits for play. */
	static void skipToPlay() {
		waitFor(() -> game.state == 5 && game.subState == 0);
		key(RIGHT_SOFT);
		waitFor(() -> game.state == 5 && game.subState == 4);
	}

	static void tapPiece(EffectPanel piece) {
		tap(piece.originX + 10, piece.originY + 10);
	}

	static int pixel(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	static int pixel(String path) throws Exception {
		return pixel(Image.createImage(path));
	}
}
