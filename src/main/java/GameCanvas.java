/*
 * Runs a full-screen game on a MIDP Canvas: a frame thread repaints about every 80 ms, and paint
 * both draws the screen and advances a state machine keyed by state and subState (intro and logo
 * screens, main menu, mode select, play, pause, ranking, help, about and quit prompts). On most
 * screens the key and pointer callbacks do not act directly; they record an action code in
 * pendingAction, which the current state's branch in paint consumes once and resets to NO_ACTION.
 * changeState and setSubState switch screens and raise needsInit or subNeedsInit, so the next
 * frame loads that screen's images, while images a screen no longer needs are set to null. Play
 * data lives in static fields shared by paint, drawLevel, spawnPieces and the pointer handlers:
 * stage, pieces, time left, score and combos.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is the frame thread's body; the Canvas callbacks (paint,
 * keys, pointer, hideNotify) arrive on the UI thread, while run only requests repaints and paces
 * them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Used only for platformRequest and quitApp in states 26 and 27.
	 */
	private GameMIDlet midlet;
	/**
	 * run keeps looping only while this field equals the running thread, so stop (which sets it to
	 * null) or a second start (which replaces it) makes the old loop end at its next check;
	 * volatile so the frame thread sees the change.
	 */
	public volatile Thread thread = null;

	/**
	 * Set to 1 by the up and down actions in state 3 and back to 0 by keyReleased there; the main
	 * menu draws its arrow highlight only while it is 0.
	 */
	public byte scrollState = 0;
	/**
	 * Set when main menu item 1 opens state 26; while true, state 26 draws its prompt image, and
	 * either answer clears it.
	 */
	public boolean showWebAsk = false;

	// states that share loaded resources; entering a new group may load images
	private static final byte[][] stateGroups = { { 0 }, { 1 }, { 25 },
			{ 3, 2, 7, 8, 23, 19, 24 }, { 12 }, { 5, 10 }, { 11 }, { 16 },
			{ 17 }, { -1 } };
	/**
	 * Value of pendingAction and heldKey when no key or tap is waiting; Camera compares against it
	 * too.
	 */
	static final int NO_ACTION = 999;
	/**
	 * Holds the latest key code or pointer action code; a newer event overwrites one that has not
	 * been consumed yet. It is static so changeState and setSubState can clear it, which keeps an
	 * action from the old screen from reaching the new one.
	 */
	private static int pendingAction = NO_ACTION;
	/**
	 * The key still held down, passed to the camera on every play frame; keyReleased puts it back
	 * to NO_ACTION.
	 */
	private static int heldKey = NO_ACTION;
	/**
	 * Set by changeState so paint returns right after the state switch; that skips the later
	 * needsInit = false, so the new state still sees its init flag on its first frame.
	 */
	private static boolean stateChanged = false;
	/**
	 * Raised by changeState; each state branch that loads images tests it on its first frame and
	 * clears it.
	 */
	private boolean needsInit = true;
	/**
	 * The same flag for setSubState inside state 5; resuming from the pause menu also raises it.
	 */
	private boolean subNeedsInit = true;
	/**
	 * Meaning depends on the state: the chosen mode in state 2, which arrow half is lit in state
	 * 3, and the animation phase in states 5 and 13.
	 */
	private int subStep = 0;
	/**
	 * Frame counter for animation phases; it counts up or down depending on the step, and in the
	 * stage-clear slides it holds a pixel offset.
	 */
	private int subTimer = 0;
	/**
	 * Counts action-7 presses on the opening story; both the first and the second press jump to
	 * the ready step, and the second puts it back to 0.
	 */
	private int tapCount = 0;

	/**
	 * Path passed to GameSettings.playSound on every frame where paint requests sound.
	 */
	public static String currentSound = "/music.mid";
	/**
	 * Adds up elapsed across frames until it reaches ScreenLayout.minFrameTime, then goes back to
	 * 0.
	 */
	private int frameTime = 0;
	/**
	 * Milliseconds the last repaint took, measured by run and read by paint.
	 */
	private int elapsed = 0;

	/**
	 * Frame counter for the intro and logo screens. changeState never resets it, so each screen
	 * ends at a running total: state 15 at 20, state 0 at 40, state 1 at 50 and state 25 at 70,
	 * which gives 20, 20, 10 and 20 frames.
	 */
	private int stateTicks = 0;
	/**
	 * Time taken after each sleep, so the next elapsed value covers only the repaint work.
	 */
	private long lastFrameTime = 0;

	/**
	 * Size of the two soft-key touch zones in the bottom corners that pointerPressed checks on the
	 * quit and return prompts.
	 */
	public static byte backZoneWidth = 45;
	public static byte backZoneHeight = 22;
	/**
	 * Starts at 15, the intro screen, which leads through the logo states into the main menu.
	 */
	public int state = 15;
	/**
	 * Phase inside state 5: 1 sets up a round, 0 plays the opening fades and story, 4 is live
	 * play, 5 is stage clear and 6 is game over.
	 */
	public int subState = 0;
	public static Image background;
	/**
	 * 0 when the canvas is wider than it is tall, 1 otherwise; recomputed on every paint and
	 * passed to DrawUtil.drawImageFrame and hitTest.
	 */
	public static int orientation = 0;
	public static Image[] menuImages;
	/**
	 * Twelve slots; spawnPieces fills the first pieceCount slots in mode 0 and only slot 0 in mode
	 * 1.
	 */
	public static Image[] pieceImages = new Image[12];
	public static Image stageIcon;
	public static Image stageIconDim;
	public static Image rightMark;
	public static Image wrongMark;
	public static Image bloodBar;
	public static Image[] mainMenuImages;
	public static Image rightSoftKey;
	public static Image leftSoftKey;
	public static Image readyImage;
	public static Image moreImage;
	public static Image skipButton;
	public static Image bottomBack;
	/**
	 * Plays the 25-by-25 sprite drawn at a missed tap; play stops it when its draw returns 1.
	 */
	public FrameAnimator animator;
	public ScoreTable scoreTable;
	/**
	 * Number of ranking rows to draw in state 7, copied from scoreTable.size when that screen
	 * starts.
	 */
	public int scoreRowCount;
	/**
	 * Row returned by scoreTable.insert, or -1 when the score did not place. After a mode 1 run, 5
	 * is added so state 7 can tell which table's row should blink.
	 */
	public int newScoreRow;
	/**
	 * Which mode-select button shows the pointer image: 0 for the first, anything else for the
	 * second.
	 */
	public int menuChoice;
	/**
	 * Help page shown, toggled between 0 and 1.
	 */
	public int helpPage;
	/**
	 * Makes the stage-clear animation jump to its end; set by hideNotify and by nothing else
	 * shown, and cleared in clear-screen step 2 once used.
	 */
	public boolean skipRequested;
	// set by GameMIDlet.startApp when it starts again during play
	public boolean resumePending;
	public String hideHistory;
	public Image introTop;
	public Image introBottom;

	/**
	 * Creates the helper objects and switches to full-screen mode; the frame thread does not start
	 * until init.
	 */
	public GameCanvas(GameMIDlet midlet) {
		animator = new FrameAnimator();
		scoreTable = new ScoreTable();
		scoreRowCount = 0;
		newScoreRow = -1;
		menuChoice = 0;
		helpPage = 0;
		skipRequested = false;
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/**
	 * Runs when the canvas leaves the display. During play (state 5) it moves to the pause menu,
	 * and if the stage-clear screen was up, skipRequested makes that animation finish at once on
	 * return. Sound is stopped in every state.
	 */
	public final void hideNotify() {
		hideHistory += 1;
		if (state == 5) {
			if (subState == 5)
				skipRequested = true;
			changeState(10);
		}
		GameSettings.stopSound();
	}

	/**
	 * Keeps score within 0 to 999999. Example: score 15 with amount -20 gives -5, which is raised
	 * to 0.
	 */
	private static void addScore(int amount) {

		score = Math.max(0, score + amount);
		score = Math.min(999999, score);
	}

	// Called once by GameMIDlet, after the Display is found
	public final void init() {
		start();
	}

	// Ends the frame thread and the sound; safe to call twice
	public final void shutdown() {
		stop();
		GameSettings.stopSound();
	}

	// Game thread
	public final synchronized void start() {
		thread = new Thread(this);
		lastFrameTime = System.currentTimeMillis();
		thread.start();
	}

	/**
	 * Each frame repaints and blocks in serviceRepaints until paint returns, then sleeps for the
	 * rest of an 80 ms slot; a frame that already took 80 ms or more does not sleep. Example: a
	 * paint of 30 ms gives a 50 ms sleep.
	 */
	public final void run() {
		for (Thread t = Thread.currentThread(); t == thread; t = Thread
				.currentThread()) {
			repaint();
			serviceRepaints();

			elapsed = (int) (System.currentTimeMillis() - lastFrameTime);

			try {
				if (elapsed < 80) {
					Thread.sleep(80 - elapsed);
				}
			} catch (Exception e) {
			}
			// Taken after the sleep, so the next elapsed value measures only the repaint and not
			// the sleep.
			lastFrameTime = System.currentTimeMillis();
		}
	}

	// Paint
	public final void paint(Graphics g) {
		// Any exception in a frame is printed with state and subState and the rest of that frame
		// is dropped; the next frame runs the same branch again.
		try {
			if (getWidth() > getHeight())
				orientation = 0;
			else
				orientation = 1;
			// Sound is requested every frame except on the clear screen, in states 15, -1, 0 and
			// 10, and once shutdown has cleared the frame thread.
			if (thread != null && (state != 5 || subState != 5)) {
				if ((state != 15) && (state != -1) && (state != 0)
						&& (state != 10))
					GameSettings.playSound(currentSound);
			}

			// Each branch draws its screen, runs any one-time init, then acts on pendingAction and
			// sets it back to NO_ACTION.
			switch (state) {

			// First logo. Because stateTicks carries on from the intro, this screen runs from tick
			// 21 to tick 40 and then moves to the second logo.
			case 0:
				g.setColor(16777215);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				if (background == null) {
					background = loadImage("/logo0.png");
				}

				DrawUtil.drawImageFrame(g, background, orientation, 0, 0, 0, 0,
						0, background.getWidth(), background.getHeight());
				// The logo image loads on its own null check, so the init flag is cleared without
				// further work.
				needsInit = false;
				stateTicks++;
				if (stateTicks <= 20) {
					break;
				}
				if (stateTicks == 40) {
					// The image is dropped so the next logo state's null check loads its own file.
					background = null;
					changeState(1);
				}
				break;
			// Second logo, shown from tick 41 to 50.
			case 1:
				g.setColor(16777215);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				if (background == null) {
					background = loadImage("/logo1.png");
				}

				DrawUtil.drawImageFrame(g, background, orientation, 0, 0, 0, 0,
						0, background.getWidth(), background.getHeight());
				needsInit = false;
				stateTicks++;
				if (stateTicks <= 40) {
					break;
				}
				if (stateTicks == 50) {
					background = null;
					changeState(25);
				}
				break;
			// Third logo, shown from tick 51 to 70, then the main menu.
			case 25:
				g.setColor(16777215);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				if (background == null) {
					background = loadImage("/logo2.png");
				}

				DrawUtil.drawImageFrame(g, background, orientation, 0, 0, 0, 0,
						0, background.getWidth(), background.getHeight());
				needsInit = false;
				stateTicks++;
				if (stateTicks == 70) {
					background = null;
					changeState(3);
				}
				break;
			// Mode select: two buttons at one quarter and three quarters of the height, each with
			// a label image under it and the pointer image under the chosen label. Action 5 starts
			// play in the mode held in subStep.
			case 2:
				if (needsInit) {
					needsInit = false;

					if (background == null)
						background = loadImage("/ui/back.png");
					if (rightSoftKey == null)
						rightSoftKey = loadImage("/ui/rightsk.png");
					if (GameCanvas.pointerImage == null)
						GameCanvas.pointerImage = loadImage("/ui/shouzhi.png");

					menuImages = new Image[3];
					for (int image = 0; image < menuImages.length; image++)
						menuImages[image] = loadImage("/ui/moshi" + image
								+ ".png");

					// The first mode is selected on entry.
					subStep = 0;

				}

				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);

				DrawUtil.drawImageFrame(g, background, orientation, 0, 0, 0, 0,
						0, background.getWidth(), background.getHeight());

				// The background is drawn a second time, one image width to the right, with 1 as
				// the fourth argument.
				DrawUtil.drawImageFrame(g, background, orientation, 1,
						background.getWidth(), 0, 0, 0,
						background.getWidth(), background.getHeight());

				DrawUtil.drawImageFrame(g, rightSoftKey, orientation, 0,
						ScreenLayout.screenWidth - rightSoftKey.getWidth(),
						ScreenLayout.screenHeight - rightSoftKey.getHeight(),
						0, 0, rightSoftKey.getWidth(), rightSoftKey.getHeight());

				DrawUtil.drawImageFrame(
						g,
						menuImages[2],
						orientation,
						0,
						(ScreenLayout.screenWidth - menuImages[2].getWidth()) / 2,
						(ScreenLayout.screenHeight - menuImages[2].getHeight()) / 4,
						0, 0, menuImages[2].getWidth(),
						menuImages[2].getHeight());

				DrawUtil.drawImageFrame(
						g,
						menuImages[0],
						orientation,
						0,
						(ScreenLayout.screenWidth - menuImages[0].getWidth()) / 2,
						(ScreenLayout.screenHeight - menuImages[2]
								.getHeight()) / 4 + menuImages[2].getHeight()
								/ 4, 0, 0, menuImages[0].getWidth(),
						menuImages[0].getHeight());

				DrawUtil.drawImageFrame(
						g,
						menuImages[2],
						orientation,
						0,
						(ScreenLayout.screenWidth - menuImages[2].getWidth()) / 2,
						(ScreenLayout.screenHeight - menuImages[2].getHeight()) / 4 * 3,
						0, 0, menuImages[2].getWidth(),
						menuImages[2].getHeight());
				DrawUtil.drawImageFrame(g, menuImages[1], orientation, 0,
						(ScreenLayout.screenWidth - menuImages[1].getWidth()) / 2,
						(ScreenLayout.screenHeight - menuImages[2].getHeight()) / 4
								* 3 + menuImages[2].getHeight() / 4, 0, 0,
						menuImages[1].getWidth(), menuImages[1].getHeight());

				// The pointer sits just under the first mode's label when menuChoice is 0,
				// otherwise under the second mode's label.
				if (menuChoice == 0) {
					DrawUtil.drawImageFrame(
							g,
							GameCanvas.pointerImage,
							orientation,
							0,
							(ScreenLayout.screenWidth - GameCanvas.pointerImage
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - menuImages[2]
									.getHeight()) / 4 + menuImages[2].getHeight() / 4+menuImages[0].getHeight(),
							0, 0, GameCanvas.pointerImage.getWidth(),
							GameCanvas.pointerImage.getHeight());
				}

				if (menuChoice != 0) {
					DrawUtil.drawImageFrame(
							g,
							GameCanvas.pointerImage,
							orientation,
							0,
							(ScreenLayout.screenWidth - GameCanvas.pointerImage
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - menuImages[2]
									.getHeight()) / 4 * 3 + menuImages[2].getHeight() / 4+menuImages[1].getHeight(),
							0, 0, GameCanvas.pointerImage.getWidth(),
							GameCanvas.pointerImage.getHeight());
				}

				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				// Codes 1 and 4 pick the first mode and 2 and 3 pick the second, keeping
				// menuChoice (drawing) and subStep (the mode to start) in step.
				case 1:
				case 4:
					menuChoice = 0;
					subStep = 0;
					break;

				case 2:
				case 3:
					menuChoice = 1;
					subStep = 1;
					break;

				// changeState leaves subState alone, so setting subState to 1 after it makes the
				// next play frame run round setup. Score, stage and piece counters start from
				// zero.
				case 5:
					gameMode = subStep;
					background = null;
					menuImages = null;
					changeState(5);
					subState = 1;
					score = 0;
					stageIndex = 0;
					levelPiece = 0;
					break;
				// Action 7 goes back to the main menu and drops this screen's images.
				case 7:
					background = null;
					menuImages = null;
					changeState(3);
					break;
				}
				pendingAction = NO_ACTION;
				break;
			// Main menu: loads images m0 to m4, clears the arrow highlight, resets score to 0 and
			// inserts that score into scoreTable for the current gameMode, keeping the returned
			// row.
			case 3:
				if (needsInit) {
					needsInit = false;

					background = null;
					mainMenuImages = new Image[5];
					for (int image = 0; image < 5; image++)
						if (mainMenuImages[image] == null)
							mainMenuImages[image] = loadImage("/ui/m" + image
									+ ".png");

					subStep = 0;
					score = 0;

					newScoreRow = scoreTable.insert(gameMode, score);

				}
				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0x000000);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);

				int mainPanelX = 0;
				int mainPanelY = 0;
				DrawUtil.drawImageFrame(g, mainMenuImages[0], orientation, 0,
						mainPanelX, mainPanelY, 0, 0,
						mainMenuImages[0].getWidth(),
						mainMenuImages[0].getHeight());

				// The label and arrow positions are measured from the bottom edge using the
				// heights of images 3 and 4; the touch zones in pointerPressed and pointerReleased
				// are built from the same images.
				int labelX = (ScreenLayout.screenWidth - mainMenuImages[3]
						.getWidth()) / 2;
				int labelY = ScreenLayout.screenHeight
						- mainMenuImages[3].getHeight()
						- mainMenuImages[4].getHeight() + 25;

				DrawUtil.drawImageFrame(g, mainMenuImages[3], orientation, 0,
						labelX, labelY, 0, 0, mainMenuImages[3].getWidth(),
						mainMenuImages[3].getHeight());

				labelX = (ScreenLayout.screenWidth - mainMenuImages[4]
						.getWidth()) / 2;
				labelY = ScreenLayout.screenHeight
						- mainMenuImages[3].getHeight()
						- mainMenuImages[4].getHeight() + 25 - 3;
				// Image 4 is drawn in two halves: its top half just above the label, its bottom
				// half near the bottom edge. pointerReleased maps the upper zone to action 1 and
				// the lower zone to action 2.
				DrawUtil.drawImageFrame(g, mainMenuImages[4], orientation, 0,
						labelX, labelY, 0, 0, mainMenuImages[4].getWidth(),
						mainMenuImages[4].getHeight() / 2);
				labelY = ScreenLayout.screenHeight
						- mainMenuImages[4].getHeight() + 15;
				DrawUtil.drawImageFrame(g, mainMenuImages[4], orientation, 0,
						labelX, labelY, 0, mainMenuImages[4].getHeight() / 2,
						mainMenuImages[4].getWidth(),
						mainMenuImages[4].getHeight() / 2);
				labelX = (ScreenLayout.screenWidth - mainMenuImages[1]
						.getWidth()) / 2;
				labelY = ScreenLayout.screenHeight
						- (mainMenuImages[3].getHeight() + mainMenuImages[4]
								.getHeight() * 2) / 2 + 15;
				// Selects a 20-pixel-high strip of image 1 at menuIndex times 20, so image 1 holds
				// the six item labels stacked for menuIndex 0 to 5.
				DrawUtil.drawImageFrame(g, mainMenuImages[1], orientation, 0,
						labelX, labelY, 0, menuIndex * 20,
						mainMenuImages[1].getWidth(), 20);

				// While no arrow key is held, the top or bottom half of image 2 is drawn over the
				// arrow half that subStep marks.
				if (scrollState == 0) {
					if (subStep == 1) {
						labelX = (ScreenLayout.screenWidth - mainMenuImages[2]
								.getWidth()) / 2;
						labelY = ScreenLayout.screenHeight
								- mainMenuImages[3].getHeight()
								- mainMenuImages[2].getHeight() + 22;
						DrawUtil.drawImageFrame(g, mainMenuImages[2],
								orientation, 0, labelX, labelY, 0, 0,
								mainMenuImages[2].getWidth(),
								mainMenuImages[2].getHeight() / 2);

					}
					if (subStep == 2) {
						labelX = (ScreenLayout.screenWidth - mainMenuImages[2]
								.getWidth()) / 2;
						labelY = ScreenLayout.screenHeight
								- mainMenuImages[2].getHeight() + 15;
						DrawUtil.drawImageFrame(g, mainMenuImages[2],
								orientation, 0, labelX, labelY, 0,
								mainMenuImages[2].getHeight() / 2,
								mainMenuImages[2].getWidth(),
								mainMenuImages[2].getHeight() / 2);
					}
				}
				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				// Codes 1 and 4 step back and 2 and 3 step forward, wrapping within 0 to 5.
				// Example: stepping back from 0 gives 5.
				case 1:
				case 4:
					subStep = 1;
					menuIndex--;
					scrollState = 1;
					if (menuIndex < 0) {
						menuIndex = 5;
					}
					break;
				case 2:
				case 3:
					subStep = 2;
					menuIndex++;
					scrollState = 1;
					if (menuIndex > 5) {
						menuIndex = 0;
					}
					break;
				// Confirm opens the chosen item: 0 mode select, 1 web prompt, 2 ranking, 3 help, 4
				// about, 5 quit prompt.
				case 5:
				case 6:
					subStep = 0;
					switch (menuIndex) {
					case 0:
						score = 0;
						mainMenuImages = null;
						changeState(2);
						break;
					case 1:
						mainMenuImages = null;
						showWebAsk = true;
						changeState(26);
						break;
					case 2:
						mainMenuImages = null;
						changeState(7);
						break;
					// Items 3 to 5 keep mainMenuImages loaded; on return, state 3's init reloads
					// the array anyway.
					case 3:
						changeState(8);
						break;
					case 4:
						changeState(19);
						break;
					case 5:
						changeState(9);
						break;

					}
				}
				pendingAction = NO_ACTION;
				break;
			// Play. subState picks the phase, and subStep and subTimer run the animation inside
			// it.
			case 5:
				switch (subState) {
				case 0:
					switch (subStep) {
					// Drops images left from the last round, then fades over six frames, with
					// createBuffer's fourth argument stepping 0, 50 up to 250. Mode 0 then shows
					// the story panel (step 1); mode 1 goes straight to the ready screen (step 3).
					case 0:
						bottomBack = null;
						clearImage = null;
						rightSoftKey = null;
						levelBackground = null;
						DrawUtil.pixelBuffer = null;
						DrawUtil.createBuffer(ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 0, subTimer * 50, 5);
						DrawUtil.tileBuffer(g, 0, 0, ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 5);
						subTimer++;
						if (subTimer <= 5)
							break;
						if (gameMode == 0) {
							subStep = 1;
							subTimer = 5;
						} else {
							subStep = 3;
							subTimer = 5;
						}
						break;
					// Shows the story panel with the skip button. The buffer is redrawn with 250
					// down to 0 while subTimer is above -1, then the panel holds until subTimer
					// drops below -60, about 66 frames from the start value 5.
					case 1:
						DrawUtil.drawImageFrame(g, yellowBack, orientation, 0,
								0, 0, 0, 0, yellowBack.getWidth(),
								yellowBack.getHeight());
						DrawUtil.drawImageFrame(g, skipButton, orientation, 0,
								ScreenLayout.screenWidth
										- skipButton.getWidth(),
								ScreenLayout.screenHeight
										- skipButton.getHeight(), 0, 0,
								skipButton.getWidth(), skipButton.getHeight());
						DrawUtil.drawImageFrame(
								g,
								panelImages[0],
								orientation,
								0,
								(ScreenLayout.screenWidth - panelImages[0]
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - panelImages[0]
										.getHeight()) / 2, 0, 0,
								panelImages[0].getWidth(),
								panelImages[0].getHeight());
						if (subTimer > -1) {
							DrawUtil.pixelBuffer = null;
							DrawUtil.createBuffer(ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 0, subTimer * 50,
									5);
							DrawUtil.tileBuffer(g, 0, 0,
									ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 5);
						}
						subTimer--;
						if (subTimer < -60) {
							subTimer = 0;
							subStep = 2;
							panelImages = null;
						}
						break;
					// Second six-frame fade, 0 to 250, before the ready screen.
					case 2:
						DrawUtil.pixelBuffer = null;
						DrawUtil.createBuffer(ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 0, subTimer * 50, 5);
						DrawUtil.tileBuffer(g, 0, 0, ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 5);
						subTimer++;
						if (subTimer <= 5)
							break;
						subStep = 3;
						subTimer = 5;
						break;
					// Loads the play HUD images that are still null, then draws the level, the
					// pieces and the ready image. A fade from 250 down to 0 runs while subTimer is
					// above -1, and live play starts once subTimer drops below -10, sixteen frames
					// from 5.
					case 3:
						yellowBack = null;
						if (bottomBar == null)
							bottomBar = loadImage("/ui/bottom.png");
						if (bottomLeft == null)
							bottomLeft = loadImage("/ui/bottom1.png");
						if (bottomRight == null)
							bottomRight = loadImage("/ui/bottom2.png");
						if (rightMark == null)
							rightMark = loadImage("/ui/right.png");
						if (wrongMark == null)
							wrongMark = loadImage("/ui/wrong.png");
						if (bloodBar == null)
							bloodBar = loadImage("/ui/blood.png");
						if (stageIcon == null)
							stageIcon = loadImage("/ui/guanka.png");
						if (stageIconDim == null)
							stageIconDim = loadImage("/ui/guankawei.png");

						if (levelBackground == null)
							levelBackground = loadImage("/" + (stageIndex + 1)
									+ "/1.png");

						if (readyImage == null)
							readyImage = loadImage("/ui/ready.png");

						// Stops any wrong-tap animation still running from an earlier round, so it
						// does not show on the new one.
						animator.stop();

						drawLevel(g, false);

						for (int i = 0; i < activePieces; i++) {
							pieces[i].paint(g);
						}
						DrawUtil.drawImageFrame(
								g,
								readyImage,
								orientation,
								0,
								(ScreenLayout.screenWidth - readyImage
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - readyImage
										.getHeight()) / 2, 0, 0,
								readyImage.getWidth(), readyImage.getHeight());

						if (subTimer > -1) {
							DrawUtil.pixelBuffer = null;
							DrawUtil.createBuffer(ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 0, subTimer * 50,
									5);
							DrawUtil.tileBuffer(g, 0, 0,
									ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 5);
						}

						subTimer--;
						if (subTimer >= -10)
							break;
						// setSubState also clears pendingAction, so the check below ends this
						// frame.
						setSubState(4);
					}
					if (pendingAction == NO_ACTION) {
						break;
					}
					switch (pendingAction) {
					// A key skip jumps to the ready step and drops the story panel. Unlike the
					// pointer skip, subTimer keeps its value, so how long the ready screen stays
					// up depends on when the skip came.
					case 7:
						tapCount++;
						if (tapCount == 1) {
							subStep = 3;
							panelImages = null;
						}
						if (tapCount == 2) {
							subStep = 3;
							panelImages = null;
							tapCount = 0;
						}

						break;
					}
					pendingAction = NO_ACTION;
					break;
				// Round setup runs in a single frame and draws nothing; it ends by switching to
				// subState 0.
				case 1:
					background = null;
					if (yellowBack == null)
						yellowBack = loadImage("/ui/yback.png");
					if (skipButton == null)
						skipButton = loadImage("/ui/tiaoguo.png");
					panelImages = new Image[1];
					panelImages[0] = loadImage("/juqing/" + (stageIndex + 1)
							+ ".png");
					// Mode 0 spawns pieceCount pieces and takes the stage's time from stageTimes.
					// comboCount is set to 3 only on stage 0, so combos left over carry into later
					// stages.
					switch (gameMode) {
					case 0:
						spawnPieces();
						timeLeft = stageTimes[stageIndex];
						timeTotal = stageTimes[stageIndex];
						timerStart = System.currentTimeMillis();
						if (stageIndex == 0)
							comboCount = 3;
						activePieces = pieceCount;
						break;
					// Mode 1 shares one 240000 ms clock across the whole run; the clock,
					// comboCount and usedPieces are reset only for the first piece of the first
					// stage. usedPieces gets one slot per position of the stage, each set to -1.
					case 1:
						if (levelPiece == 0 && stageIndex == 0) {
							timeTotal = 240000;
							timeLeft = 240000;
							comboCount = 0;
							usedPieces = new int[stagePositions[stageIndex].length];
							for (int i = 0; i < usedPieces.length; i++)
								usedPieces[i] = -1;
						}
						spawnPieces();
						timerStart = System.currentTimeMillis();
						activePieces = 1;
						break;
					}
					timerStart = System.currentTimeMillis();
					activePieceIndex = 0;
					// The first piece is put into state 2 and the camera is placed at 240, 180
					// before the opening sequence.
					pieces[activePieceIndex].setState(2);
					camera.setPosition(240, 180);
					setSubState(0);
					subStep = 0;
					subTimer = 0;
					break;
				// Live play. drawLevel with true takes the real time since the last frame off
				// timeLeft.
				case 4:
					if (subNeedsInit) {
						subNeedsInit = false;
					}
					drawLevel(g, true);

					int finishedCount = 0;
					for (int i = 0; i < activePieces; i++) {
						pieces[i].paint(g);
						if (pieces[i].finished)
							finishedCount++;
					}

					// Frame table for the wrong-tap sprite, drawn from wrongMark in 25-by-25
					// cells; the animation stops when draw returns 1.
					int[][] wrongSprite = { { 0, 0, 2 }, { 0, 25, 2 },
							{ 0, 0, 2 }, { 0, 25, 2 } };
					if (animator.draw(g, wrongMark, wrongSprite, 25, 25) == 1) {
						animator.stop();
					}

					// The camera receives the current action code and the held key on every play
					// frame.
					camera.updateAndDraw(g, pendingAction, heldKey);

					// The camera mode is 1 while any visible piece reports isDone, else 0. Visible
					// pieces not in state 1 are put back to state 0 each frame, so only state 1,
					// set by a combo tap, lasts.
					camera.setMode(0);
					for (int i = 0; i < pieces.length; i++) {
						if ((pieces[i] != null) && (pieces[i].visible)) {

							if (pieces[i].state != 1) {
								pieces[i].setState(0);
							}
							if (pieces[i].isDone()) {
								camera.setMode(1);
								break;
							}
						}
					}

					// Both modes end the same way: timeout goes to game over, and a round is won
					// when every active piece is finished and has timer 255. The win check runs
					// after the timeout check, so if both hold in one frame, subState ends as 5.
					switch (gameMode) {
					case 0:
						if (timeLeft < 0) {
							setSubState(6);
							subStep = 0;
							subTimer = 0;
						}
						if (finishedCount == activePieces) {

							int doneCount = 0;
							for (int i = 0; i < activePieces; i++) {
								if (pieces[i].timer == 255) {
									doneCount++;
								}
							}
							if (doneCount == activePieces) {
								setSubState(5);
								subTimer = 0;
							}
						}

						break;
					case 1:
						if (timeLeft < 0) {
							setSubState(6);
							subStep = 0;
							subTimer = 0;
						}
						if (finishedCount == activePieces) {
							int doneCount = 0;
							for (int i = 0; i < activePieces; i++) {
								if (pieces[i].timer == 255) {
									doneCount++;
								}
							}
							if (doneCount == activePieces) {
								setSubState(5);
								subTimer = 0;
							}
						}
						break;
					}

					if(pendingAction!=NO_ACTION)
					{
					switch (pendingAction) {
					// Actions 5 and 7 try to activate every visible piece at a point worked out
					// from the camera position; action 6 opens the pause menu.
					case 5:
					case 7:
						for (int i = 0; i < pieces.length; i++) {
							if ((pieces[i] != null) && (pieces[i].visible)) {
								pieces[i].tryActivate(ScreenLayout.screenHeight
										- camera.cameraY - 20 + 10,
										camera.cameraX + 10);
							}
						}
						break;

					case 6:
						changeState(10);
						break;
					}
					pendingAction = NO_ACTION;
					}
					break;
				// Stage clear. In mode 0 its init loads the stage's text panel: one image for
				// stage indexes 0 to 7, and five numbered images for index 9.
				case 5:
					if (subNeedsInit) {
						subNeedsInit = false;
						if (gameMode == 0) {
							yellowBack = null;
							panelImages = null;
							switch (stageIndex) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								panelImages = new Image[1];
								for (int image = 0; image < panelImages.length; image++)
									panelImages[image] = loadImage("/text/" + (
											stageIndex + 1) + ".png");
								break;
							case 9:
								panelImages = new Image[5];
								for (int image = 0; image < panelImages.length; image++)
									panelImages[image] = loadImage("/text/" + (
											stageIndex + 1) + "-"
											+ (image + 1) + ".png");
								break;
							}
							subStep = 0;
							subTimer = 0;
						}
					}
					drawLevel(g, false);
					if (gameMode == 0)
						switch (subStep) {
						// Builds the dimming buffer once with the fixed value 120, then moves
						// straight to the slide.
						case 0:
							DrawUtil.pixelBuffer = null;
							DrawUtil.createBuffer(ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 0, 120, 5);
							subStep = 1;
							subTimer = 0;
							break;
						// The clear image slides down 18 pixels a frame until it is centred, since
						// its top is at subTimer minus its height. Example: with a height of 240
						// and an image 60 high, it stops once subTimer reaches 150, where the top
						// is at 90. A skip sets that end value at once.
						case 1:
							readyImage = null;
							if (clearImage == null) {
								clearImage = loadImage("/ui/clear.png");
							}
							if (skipRequested) {
								subTimer = (ScreenLayout.screenHeight + clearImage
										.getHeight()) / 2;
							} else {
								subTimer += 18;
							}
							DrawUtil.tileBuffer(g, 0, 0,
									ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 5);
							DrawUtil.drawImageFrame(
									g,
									clearImage,
									orientation,
									0,
									(ScreenLayout.screenWidth - clearImage
											.getWidth()) / 2,
									-clearImage.getHeight() + subTimer, 0, 0,
									clearImage.getWidth(),
									clearImage.getHeight());
							if (subTimer < (ScreenLayout.screenHeight + clearImage
									.getHeight()) / 2)
								break;
							subStep = 2;
							subTimer = 0;
							break;
						// The stage text panel slides in from the right 2 pixels a frame and
						// finishes once it has left past the left edge, at x equal to screenWidth
						// plus the panel width. Example: a 240-wide screen and a 200-wide panel
						// take 220 frames. A skip puts x at the end at once.
						case 2:
							if (bottomBack == null) {
								bottomBack = loadImage("/ui/bottomback.png");
							}
							// a skip on the clear screen's first frame passes sub-step 1
							if (clearImage == null) {
								clearImage = loadImage("/ui/clear.png");
							}
							DrawUtil.tileBuffer(g, 0, 0,
									ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 5);
							DrawUtil.drawImageFrame(
									g,
									clearImage,
									orientation,
									0,
									(ScreenLayout.screenWidth - clearImage
											.getWidth()) / 2,
									(ScreenLayout.screenHeight - clearImage
											.getHeight()) / 2, 0, 0,
									clearImage.getWidth(),
									clearImage.getHeight());
							DrawUtil.drawImageFrame(g, bottomBack,
									orientation, 0, 0,
									ScreenLayout.screenHeight
											- bottomBack.getHeight(), 0, 0,
									bottomBack.getWidth(),
									bottomBack.getHeight());
							DrawUtil.drawImageFrame(
									g,
									skipButton,
									orientation,
									0,
									ScreenLayout.screenWidth
											- skipButton.getWidth(),
									ScreenLayout.screenHeight
											- skipButton.getHeight() - 30, 0,
									0, skipButton.getWidth(),
									skipButton.getHeight());
							int x = subTimer;
							if (skipRequested) {
								x = ScreenLayout.screenWidth
										+ panelImages[0].getWidth();
							} else {
								subTimer += 2;
							}
							// The skip flag is used once and then cleared, so the next clear
							// screen animates again.
							skipRequested = false;
							DrawUtil.drawImageFrame(g, panelImages[0],
									orientation, 0, ScreenLayout.screenWidth
											- x, ScreenLayout.screenHeight
											- panelImages[0].getHeight(), 0, 0,
									panelImages[0].getWidth(),
									panelImages[0].getHeight());
							if (x < ScreenLayout.screenWidth
									+ panelImages[0].getWidth())
								break;
							// Clearing a stage in mode 0 runs four addScore steps: 50, one point
							// per whole second left, 10 when all three combos are unused, and one
							// point per tenth of a second left. For example, 30500 ms left with
							// full combos gives 395. One combo is restored, up to 3.
							stageIndex++;
							addScore(50);
							addScore(timeLeft / 1000);
							if (comboCount == 3) {
								addScore(10);
							}
							comboCount++;
							comboCount = Math.min(3, comboCount);
							addScore(timeLeft / 100);
							// Past the last stage, play goes to the ending screen (state 13);
							// otherwise the panel is dropped and subState 1 sets up the next
							// stage.
							if (stageIndex > stagePositions.length - 1) {
								stageIndex = 0;
								changeState(13);
								return;
							}

							panelImages = null;
							setSubState(1);
							subTimer = 0;
							subStep = 0;
							break;
						}
					else {
						// Mode 1 waits two frames, then sets up the next piece. levelPiece moves
						// up, and the stage advances when it reaches the stage's position count
						// minus one; with four positions, three pieces are played. Each piece adds
						// timeLeft/100: 123456 ms gives 1234.
						subTimer++;
						if (subTimer > 1) {
							setSubState(1);

							switch (gameMode) {
							case 1:
								levelPiece++;
								if (levelPiece == stagePositions[stageIndex].length - 1) {
									levelPiece = 0;
									stageIndex++;
									if (stageIndex > stagePositions.length - 1) {
										changeState(13);
										return;
									}
									usedPieces = null;
									usedPieces = new int[stagePositions[stageIndex].length];
									for (int i = 0; i < usedPieces.length; i++)
										usedPieces[i] = -1;
								}
								break;
							}
							addScore(timeLeft / 100);
							if (stageIndex > stagePositions.length - 1)
								stageIndex = 0;
						}
					}
					if (pendingAction == NO_ACTION) {
						break;
					}
					switch (pendingAction) {
					// Action 7 skips the clear animation the way a tap does: subTimer 5555 puts
					// the panel past its end, so step 2 finishes on the next frame.
					case 7:
						if ((subState == 5)
								&& (gameMode == 0)
								&& (subStep > 0)) {

							subStep = 2;

							subTimer = 5555;
						}
					}
					pendingAction = NO_ACTION;

					break;
				// Game over. A six-frame fade over the level, then a fade back while the game-over
				// image is shown over the background, held until subTimer drops below -30, 36
				// frames from 5.
				case 6:
					if (subNeedsInit) {
						subNeedsInit = false;
						subStep = 0;
						subTimer = 0;
						gameOverImage = loadImage("/ui/gameover.png");
						if (background == null) {
							background = loadImage("/ui/back.png");
						}
					}
					switch (subStep) {
					case 0:
						drawLevel(g, false);
						DrawUtil.pixelBuffer = null;
						DrawUtil.createBuffer(ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 0, subTimer * 50, 5);
						DrawUtil.tileBuffer(g, 0, 0, ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 5);
						subTimer++;
						if (subTimer <= 5)
							break;
						subStep = 1;
						subTimer = 5;
						break;
					case 1:
						if (subTimer > -1) {
							DrawUtil.pixelBuffer = null;
							DrawUtil.createBuffer(ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 0, subTimer * 50,
									5);
							DrawUtil.tileBuffer(g, 0, 0,
									ScreenLayout.screenHeight,
									ScreenLayout.screenWidth, 5);
						}
						subTimer--;
						DrawUtil.drawImageFrame(g, background, orientation, 0, 0,
								0, 0, 0, background.getWidth(),
								background.getHeight());
						DrawUtil.drawImageFrame(g, background, orientation, 0,
								background.getWidth(), 0, 0, 0,
								background.getWidth(), background.getHeight());
						DrawUtil.drawImageFrame(
								g,
								gameOverImage,
								orientation,
								0,
								(ScreenLayout.screenWidth - gameOverImage
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - gameOverImage
										.getHeight()) / 2, 0, 0,
								gameOverImage.getWidth(),
								gameOverImage.getHeight());
						if (subTimer >= -30)
							break;

						// Mode 1 adds a bonus for progress. Example: stage index 2 and piece 1
						// give (16 + 1) * 5 = 85.
						if (gameMode == 1)
							addScore((stageIndex * 8 + levelPiece) * 5);

						// A score that places goes to the ranking, otherwise to the main menu;
						// both paths drop every play image. Mode 1 rows are shifted by 5 for state
						// 7.
						newScoreRow = scoreTable.insert(gameMode, score);
						if (newScoreRow > -1) {
							gameOverImage = null;
							background = null;
							levelBackground = null;
							bottomBar = null;
							bottomLeft = null;
							bottomRight = null;
							rightMark = null;
							wrongMark = null;
							bloodBar = null;
							stageIcon = null;
							stageIconDim = null;
							skipButton = null;
							rightSoftKey = null;
							readyImage = null;
							clearImage = null;
							bottomBack = null;
							changeState(7);
						} else {
							gameOverImage = null;
							background = null;
							levelBackground = null;
							bottomBar = null;
							bottomLeft = null;
							bottomRight = null;
							rightMark = null;
							wrongMark = null;
							bloodBar = null;
							stageIcon = null;
							stageIconDim = null;
							skipButton = null;
							rightSoftKey = null;
							readyImage = null;
							clearImage = null;
							bottomBack = null;
							changeState(3);
						}
						if (gameMode == 1) {
							newScoreRow += 5;
						}
						break;
					}

				}
				break;
			// Ranking. Init loads the background, both soft keys and ten images lc0 to lc9, and
			// takes the row count from scoreTable.
			case 7:
				if (needsInit) {
					needsInit = false;
					if (yellowBack == null) {
						yellowBack = loadImage("/ui/yback.png");
					}
					if (leftSoftKey == null) {
						leftSoftKey = loadImage("/ui/leftsk.png");
					}
					if (rightSoftKey == null) {
						rightSoftKey = loadImage("/ui/rightsk.png");
					}

					scoreImages = new Image[10];
					for (int image = 0; image < scoreImages.length; image++)
						scoreImages[image] = loadImage("/ui/lc" + image
								+ ".png");

					scoreRowCount = scoreTable.size;

					subTimer = 0;
				}
				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				int titleX = (ScreenLayout.screenWidth - scoreImages[0]
						.getWidth()) / 2 + 7;
				// Integer division rounds the title's top down to a multiple of 16. Example:
				// screenWidth 240 gives 240/16 = 15, 15/8 = 1, and 1 * 16 = 16.
				int titleY = ScreenLayout.screenWidth / 16 / 8 * 16;
				int spacing = 10;

				int timeMarkX = (ScreenLayout.screenWidth - scoreImages[4]
						.getWidth()) / 2 + 7;
				int timeMarkY = titleY + scoreImages[0].getHeight() + spacing;

				int timeX = timeMarkX + 5;
				int timeY = timeMarkY - 10;
				int scoreLineY = timeY + 15;
				int numberGap = 3;
				int numberX = timeX + scoreImages[5].getWidth()
						+ numberGap;
				int lowerRowsY = scoreLineY + scoreImages[5].getHeight();
				DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0, 0, 0,
						0, yellowBack.getWidth(), yellowBack.getHeight());
				DrawUtil.drawImageFrame(g, rightSoftKey, orientation, 0,
						ScreenLayout.screenWidth - rightSoftKey.getWidth(),
						ScreenLayout.screenHeight - rightSoftKey.getHeight(),
						0, 0, rightSoftKey.getWidth(), rightSoftKey.getHeight());
				DrawUtil.drawImageFrame(g, leftSoftKey, orientation, 0, 0,
						ScreenLayout.screenHeight - leftSoftKey.getHeight(), 0,
						0, leftSoftKey.getWidth(), leftSoftKey.getHeight());

				// Rows are 28 pixels apart. Row 0 uses its own label image and later rows use
				// images 6 to 9, so scoreRowCount must stay at most 5 with ten images loaded.
				for (int row = 0; row < scoreRowCount; row++) {
					DrawUtil.drawImageFrame(g, scoreImages[4],
							orientation, 0, timeMarkX, timeMarkY + row
									* 28, 0, 0,
							scoreImages[4].getWidth(),
							scoreImages[4].getHeight());
					if (row == 0) {
						DrawUtil.drawImageFrame(g, scoreImages[5],
								orientation, 0, timeX, timeY + row * 28,
								0, 0, scoreImages[5].getWidth(),
								scoreImages[5].getHeight());
					} else {
						DrawUtil.drawImageFrame(g,
								scoreImages[5 + row],
								orientation, 0, timeX, scoreLineY + row
										* 28, 0, 0,
								scoreImages[5 + row].getWidth(),
								scoreImages[5 + row].getHeight());
					}

				}
				// Frame count for blinking: the new row is drawn on three of every four frames.
				subTimer++;
				// Mode 0 shows scores under title image 0. Row 0 uses digit strip image 2 and
				// later rows image 3, each strip split into ten equal cells for drawNumber.
				if (gameMode == 0) {
					DrawUtil.drawImageFrame(g, scoreImages[0],
							orientation, 0, titleX, titleY, 0, 0,
							scoreImages[0].getWidth(),
							scoreImages[0].getHeight());
					for (int row = 0; row < scoreRowCount; row++) {
						if (row == 0) {
							if (newScoreRow == row) {
								if (subTimer % 4 < 3)
									DrawUtil.drawNumber(
											g,
											scoreImages[2],
											scoreTable.scores[row],
											numberX,
											scoreLineY,
											0,
											0,
											scoreImages[2].getWidth() / 10,
											scoreImages[2].getHeight());
							} else {
								DrawUtil.drawNumber(g,
										scoreImages[2],
										scoreTable.scores[row],
										numberX, scoreLineY, 0, 0,
										scoreImages[2].getWidth() / 10,
										scoreImages[2].getHeight());
							}
						} else {
							if ((newScoreRow != row)
									|| (subTimer % 4 < 3))
								DrawUtil.drawNumber(g,
										scoreImages[3],
										scoreTable.scores[row],
										numberX, lowerRowsY + (row - 1)
												* 28, 0, 0,
										scoreImages[3].getWidth() / 10,
										scoreImages[3].getHeight());
						}
					}

				} else {
					DrawUtil.drawImageFrame(g, scoreImages[1],
							orientation, 0, titleX, titleY, 0, 0,
							scoreImages[1].getWidth(),
							scoreImages[1].getHeight());
					for (int row = 0; row < scoreRowCount; row++) {
						if (row == 0) {
							if (newScoreRow - 5 == row) {
								if (subTimer % 4 < 3)
									DrawUtil.drawNumber(
											g,
											scoreImages[2],
											scoreTable.bestTimes[row],
											numberX,
											scoreLineY,
											0,
											0,
											scoreImages[2].getWidth() / 10,
											scoreImages[2].getHeight());
							} else {
								DrawUtil.drawNumber(
										g,
										scoreImages[2],
										scoreTable.bestTimes[row],
										numberX, scoreLineY, 0, 0,
										scoreImages[2].getWidth() / 10,
										scoreImages[2].getHeight());
							}
						} else {
							if ((newScoreRow - 5 != row)
									|| (subTimer % 4 < 3))
								DrawUtil.drawNumber(g,
										scoreImages[3],
										scoreTable.bestTimes[row],
										numberX, lowerRowsY + (row - 1)
												* 28, 0, 0,
										scoreImages[3].getWidth() / 10,
										scoreImages[3].getHeight());
						}
					}
				}
				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				// Actions 5 and 6 show the other mode's table. changeState to the same state runs
				// init again, which reloads the images and restarts the blink count.
				case 5:
				case 6:
					changeState(7);
					gameMode = (1 - gameMode);
					break;
				case 7:
					changeState(3);
					newScoreRow = -1;
					panelImages = null;
					rightSoftKey = null;
					leftSoftKey = null;
					yellowBack = null;
					scoreImages = null;
					subStep = 0;
				}
				pendingAction = NO_ACTION;
				break;
			// Help. State 8 is opened from the main menu and goes back there, dropping its images.
			// State 23 is opened from the pause menu and goes back to state 10 without dropping
			// them.
			case 8:
			case 23:
				if (needsInit) {
					needsInit = false;

					if (yellowBack == null)
						yellowBack = loadImage("/ui/yback.png");
					if (rightSoftKey == null) {
						rightSoftKey = loadImage("/ui/rightsk.png");
					}

					if (leftSoftKey == null) {
						leftSoftKey = loadImage("/ui/leftsk.png");
					}
					panelImages = new Image[3];

					panelImages[0] = loadImage("/ui/help0.png");
					panelImages[1] = loadImage("/ui/help1.png");
					panelImages[2] = loadImage("/ui/help2.png");

				}

				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0, 0, 0,
						0, yellowBack.getWidth(), yellowBack.getHeight());
				// The title's top uses the same rounded formula as the ranking screen, plus 10.
				DrawUtil.drawImageFrame(g, panelImages[0], orientation, 0,
						(ScreenLayout.screenWidth - panelImages[0].getWidth())
								/ 2 + 7, ScreenLayout.screenWidth / 16 / 8 * 16
								+ 10, 0, 0, panelImages[0].getWidth(),
						panelImages[0].getHeight());
				DrawUtil.drawImageFrame(g, rightSoftKey, orientation, 0,
						ScreenLayout.screenWidth - rightSoftKey.getWidth(),
						ScreenLayout.screenHeight - rightSoftKey.getHeight(),
						0, 0, rightSoftKey.getWidth(), rightSoftKey.getHeight());

				DrawUtil.drawImageFrame(g, leftSoftKey, orientation, 0, 0,
						ScreenLayout.screenHeight - leftSoftKey.getHeight(), 0,
						0, leftSoftKey.getWidth(), leftSoftKey.getHeight());
				if (helpPage == 0) {
					DrawUtil.drawImageFrame(
							g,
							panelImages[1],
							orientation,
							0,
							(ScreenLayout.screenWidth - panelImages[1]
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - panelImages[1]
									.getHeight()) / 2 + 16, 0, 0,
							panelImages[1].getWidth(),
							panelImages[1].getHeight());
				} else {
					DrawUtil.drawImageFrame(
							g,
							panelImages[2],
							orientation,
							0,
							(ScreenLayout.screenWidth - panelImages[2]
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - panelImages[2]
									.getHeight()) / 2 + 16, 0, 0,
							panelImages[2].getWidth(),
							panelImages[2].getHeight());
				}
				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				case 5:
				case 6:
					helpPage = (1 - helpPage);
					break;
				case 7:
					if (state == 23) {
						changeState(10);
					} else {
						panelImages = null;
						yellowBack = null;
						rightSoftKey = null;
						leftSoftKey = null;
						helpPage = 0;
						changeState(3);
						subStep = 0;
						break;
					}
				}
				pendingAction = NO_ACTION;
				break;
			// Ending after the last stage. Init drops the play images and loads the story panel
			// for the end. Mode 0 fades in, holds one panel, then cross-fades to a second panel;
			// mode 1 jumps straight to the second panel.
			case 13:
				if (needsInit) {
					needsInit = false;

					levelBackground = null;
					bottomBar = null;
					bottomLeft = null;
					bottomRight = null;
					rightMark = null;
					wrongMark = null;
					bloodBar = null;
					stageIcon = null;
					stageIconDim = null;
					skipButton = null;
					rightSoftKey = null;
					readyImage = null;
					clearImage = null;
					bottomBack = null;
					subStep = 0;
					subTimer = 0;
					yellowBack = loadImage("/ui/yback.png");

					panelImages = new Image[1];
					panelImages[0] = loadImage("/juqing/9.png");
				}
				switch (subStep) {
				case 0:
					DrawUtil.pixelBuffer = null;
					DrawUtil.createBuffer(ScreenLayout.screenHeight,
							ScreenLayout.screenWidth, 0, subTimer * 50, 5);
					DrawUtil.tileBuffer(g, 0, 0, ScreenLayout.screenHeight,
							ScreenLayout.screenWidth, 5);
					subTimer++;
					if (subTimer <= 5)
						break;
					if (gameMode == 0) {
						subStep = 1;
						subTimer = 5;
					} else {
						subStep = 3;
						panelImages[0] = loadImage("/juqing/10.png");
						subTimer = 5;
					}
					break;
				// Holds the first end panel over a fade from 250 to 0 until subTimer drops below
				// -20.
				case 1:
					DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0,
							0, 0, 0, yellowBack.getWidth(),
							yellowBack.getHeight());
					DrawUtil.drawImageFrame(
							g,
							panelImages[0],
							orientation,
							0,
							(ScreenLayout.screenWidth - panelImages[0]
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - panelImages[0]
									.getHeight()) / 2, 0, 0,
							panelImages[0].getWidth(),
							panelImages[0].getHeight());

					if (subTimer > -1) {
						DrawUtil.pixelBuffer = null;
						DrawUtil.createBuffer(ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 0, subTimer * 50, 5);
						DrawUtil.tileBuffer(g, 0, 0,
								ScreenLayout.screenHeight,
								ScreenLayout.screenWidth, 5);
					}
					subTimer--;
					if (subTimer < -20) {
						subTimer = 0;
						subStep = 2;
					}
					break;
				// Fades the panel out: the last argument steps 255, 245 down to 15 as subTimer
				// runs 0 to 24, then the second panel loads with subTimer at 25.
				case 2:
					DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0,
							0, 0, 0, yellowBack.getWidth(),
							yellowBack.getHeight());
					EffectPanel.drawTransImage(g, orientation, panelImages[0],
							(ScreenLayout.screenWidth - panelImages[0]
									.getWidth()) / 2, (ScreenLayout.screenHeight - panelImages[0]
									.getHeight()) / 2, 255 - (subTimer * 10));
					subTimer++;
					if (subTimer >= 25) {
						subStep = 3;
						panelImages[0] = loadImage("/juqing/10.png");
						subTimer = 25;
					}
					break;
				// Fades the second panel in as subTimer counts down: from 25 the value runs 5 up
				// to 245. Mode 1 arrives with subTimer 5, so it runs 205 up to 245.
				case 3:
					DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0,
							0, 0, 0, yellowBack.getWidth(),
							yellowBack.getHeight());
					EffectPanel.drawTransImage(g, orientation, panelImages[0],
							(ScreenLayout.screenWidth - panelImages[0]
									.getWidth()) / 2, (ScreenLayout.screenHeight - panelImages[0]
									.getHeight()) / 2, 255 - (subTimer * 10));
					subTimer--;
					if (subTimer >= 1)
						break;
					subStep = 4;
					subTimer = 0;
					break;
				// Holds the final panel for 26 frames, then inserts the score and goes to the
				// ranking if it placed, else to the main menu, shifting mode 1 rows by 5.
				case 4:
					DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0,
							0, 0, 0, yellowBack.getWidth(),
							yellowBack.getHeight());
					DrawUtil.drawImageFrame(
							g,
							panelImages[0],
							orientation,
							0,
							(ScreenLayout.screenWidth - panelImages[0]
									.getWidth()) / 2,
							(ScreenLayout.screenHeight - panelImages[0]
									.getHeight()) / 2, 0, 0,
							panelImages[0].getWidth(),
							panelImages[0].getHeight());
					subTimer++;
					if (subTimer <= 25)
						break;

					newScoreRow = scoreTable.insert(gameMode, score);
					if (newScoreRow > -1) {
						changeState(7);
					} else {
						changeState(3);
					}
					if (gameMode == 1) {
						newScoreRow += 5;
					}
					break;
				}
				break;
			// Intro: two images on black for 20 frames, then the first logo.
			case 15:
				if (needsInit) {
					needsInit = false;
					if (introTop == null)
						introTop = loadImage("/m.png");
					if (introBottom == null)
						introBottom = loadImage("/b.png");
				}
				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0x000000);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				DrawUtil.drawImageFrame(g, introTop, orientation, 0,
						(ScreenLayout.screenWidth - introTop.getWidth()) / 2,
						(ScreenLayout.screenHeight - introTop.getHeight()) / 4,
						0, 0, introTop.getWidth(), introTop.getHeight());
				DrawUtil.drawImageFrame(g, introBottom, orientation, 0,
						(ScreenLayout.screenWidth - introBottom.getWidth()) / 2,
						(ScreenLayout.screenHeight - introBottom.getHeight()) * 3 / 4,
						0, 0, introBottom.getWidth(), introBottom.getHeight());
				stateTicks++;
				if (stateTicks == 20) {
					background = null;
					changeState(0);
				}
				break;
			// Quit prompt, drawn with drawString at anchor 20 (TOP with LEFT). State 9 comes from
			// the main menu and state 29 from the pause menu; action 7 returns to whichever opened
			// it, and 5 or 6 go on to state 27. This branch returns from paint itself, skipping
			// the end-of-frame checks.
			case 9:
			case 29:
				g.setColor(0);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);

				g.setColor(0xFFFFFF);
				g.drawString(
						"确认退出",
						(ScreenLayout.screenHeight - ScreenLayout.wideCharWidth * 4) / 2,
						(ScreenLayout.screenWidth - ScreenLayout.wideCharWidth) / 2,
						20);
				g.drawString("是", 5, ScreenLayout.screenWidth
						- ScreenLayout.fontHeight * 2 - 5, 20);
				g.drawString("否", ScreenLayout.screenHeight
						- ScreenLayout.wideCharWidth - 5,
						ScreenLayout.screenWidth - ScreenLayout.fontHeight * 2
								- 5, 20);

				if (pendingAction == NO_ACTION) {
					return;
				}
				switch (pendingAction) {
				case 5:
				case 6:
					changeState(27);
					break;
				case 7:
					if (state == 9) {
						changeState(3);
					}
					if (state == 29) {
						changeState(10);
					}
					subStep = 0;
				}
				pendingAction = NO_ACTION;
				return;
			// Pause menu. Init builds a dimming buffer with the fixed value 180 and loads four
			// item images and four highlight images.
			case 10:
				if (needsInit) {
					needsInit = false;
					subStep = 0;
					DrawUtil.pixelBuffer = null;
					DrawUtil.createBuffer(ScreenLayout.screenHeight,
							ScreenLayout.screenWidth, 0, 180, 5);

					menuItemHighlights = new Image[4];
					menuItemHighBack = loadImage("/ui/pbackh.png");
					menuItemBack = loadImage("/ui/pback.png");

					menuItemImages = new Image[4];
					for (int image = 0; image < menuItemImages.length; image++) {
						menuItemImages[image] = loadImage("/ui/p" + image
								+ ".png");
						menuItemHighlights[image] = loadImage("/ui/ph" + image
								+ ".png");
					}

				}

				if (GameSettings.settings[0] == 1) {
					if (skipRequested)
						GameSettings.settings[0] = 0;
				}
				// The level and pieces are redrawn without taking time off. drawLevel still moves
				// timerStart forward each frame, so the paused time is not taken off timeLeft
				// after resuming.
				drawLevel(g, false);

				for (int i = 0; i < activePieces; i++) {
					pieces[i].paint(g);
				}

				DrawUtil.tileBuffer(g, 0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth, 5);

				// Four rows 55 pixels apart from a top of (screenHeight - 220) / 2, with each
				// label 9 pixels lower; the selected row uses the highlight images.
				// pointerReleased tests the same rows.
				for (int image = 0; image < menuItemImages.length; image++) {
					if (image == menuIndex) {
						DrawUtil.drawImageFrame(
								g,
								menuItemHighBack,
								orientation,
								0,
								(ScreenLayout.screenWidth - menuItemHighBack
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - 220) / 2
										+ image * 55, 0, 0,
								menuItemHighBack.getWidth(),
								menuItemHighBack.getHeight());
						DrawUtil.drawImageFrame(
								g,
								menuItemHighlights[image],
								orientation,
								0,
								(ScreenLayout.screenWidth - menuItemHighlights[image]
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - 220) / 2 + image
										* 55 + 9, 0, 0,
								menuItemHighlights[image].getWidth(),
								menuItemHighlights[image].getHeight());
					} else {
						DrawUtil.drawImageFrame(
								g,
								menuItemBack,
								orientation,
								0,
								(ScreenLayout.screenWidth - menuItemBack
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - 220) / 2
										+ image * 55, 0, 0,
								menuItemBack.getWidth(),
								menuItemBack.getHeight());
						DrawUtil.drawImageFrame(
								g,
								menuItemImages[image],
								orientation,
								0,
								(ScreenLayout.screenWidth - menuItemImages[image]
										.getWidth()) / 2,
								(ScreenLayout.screenHeight - 220) / 2 + image
										* 55 + 9, 0, 0,
								menuItemImages[image].getWidth(),
								menuItemImages[image].getHeight());
					}
				}

				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				// Codes 1, 4, 2 and 3 move the selection and wrap within the four items.
				case 1:
				case 4:
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = menuItemImages.length - 1;
					}
					break;
				case 2:
				case 3:
					menuIndex++;
					if (menuIndex > menuItemImages.length - 1) {
						menuIndex = 0;
					}
					break;
				case 5:
				case 6:
					subStep = 0;
					switch (menuIndex) {
					// Item 0 resumes play in the same subState, with its init flag raised and the
					// clock restarted.
					case 0:
						menuItemHighlights = null;
						menuItemHighBack = null;
						menuItemBack = null;
						menuItemImages = null;
						subNeedsInit = true;
						changeState(5);
						menuIndex = 0;
						timerStart = System.currentTimeMillis();
						break;
					case 1:
						menuItemHighlights = null;
						menuItemHighBack = null;
						menuItemBack = null;
						menuItemImages = null;

						changeState(23);
						menuIndex = 0;
						subStep = 0;
						break;
					case 2:
						menuItemHighlights = null;
						menuItemHighBack = null;
						menuItemBack = null;
						menuItemImages = null;

						changeState(28);
						menuIndex = 0;
						subStep = 0;
						break;
					// Item 3 keeps the pause images loaded and opens the quit prompt; coming back
					// runs state 10's init again.
					case 3:
						changeState(29);
						break;
					}
					break;
				// Action 7 also resumes, but without raising subNeedsInit or restarting
				// timerStart.
				case 7:
					menuItemHighlights = null;
					menuItemHighBack = null;
					menuItemBack = null;
					menuItemImages = null;
					changeState(5);
				}
				pendingAction = NO_ACTION;
				break;
			// Asks whether to return to the main menu. Action 6 reloads the main menu images and
			// goes there; action 7 reloads the pause images and goes back to the pause menu.
			case 28:
				g.setColor(0);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				g.drawString(
						"是否回主菜单",
						(ScreenLayout.screenHeight - ScreenLayout.wideCharWidth * 6) / 2,
						(ScreenLayout.screenWidth - ScreenLayout.fontHeight) / 2,
						20);
				g.drawString("是", 5, ScreenLayout.screenWidth
						- ScreenLayout.fontHeight - 5, 20);
				g.drawString("否", ScreenLayout.screenHeight
						- ScreenLayout.wideCharWidth - 5,
						ScreenLayout.screenWidth - ScreenLayout.fontHeight - 5,
						20);

				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				case 6:
					mainMenuImages = new Image[5];
					for (int image = 0; image < 5; image++)
						if (mainMenuImages[image] == null)
							mainMenuImages[image] = loadImage("/ui/m" + image
									+ ".png");
					changeState(3);
					break;
				case 7:
					menuItemHighlights = new Image[4];
					menuItemHighBack = loadImage("/ui/pbackh.png");
					menuItemBack = loadImage("/ui/pback.png");

					menuItemImages = new Image[4];
					for (int image = 0; image < menuItemImages.length; image++) {
						menuItemImages[image] = loadImage("/ui/p" + image
								+ ".png");
						menuItemHighlights[image] = loadImage("/ui/ph" + image
								+ ".png");
					}
					changeState(10);
				}
				pendingAction = NO_ACTION;
				break;
			// Action 6 passes a fixed address to platformRequest and then quits. An exception from
			// the request is ignored, so the app quits either way. Action 7 only quits.
			case 27:
				g.setColor(0);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				if (moreImage == null) {
					moreImage = loadImage("/more.png");
				}
				g.drawImage(moreImage,
						(ScreenLayout.screenHeight - moreImage.getWidth()) / 2,
						(ScreenLayout.screenWidth - moreImage.getHeight()) / 2,
						20);
				g.drawString("进入", 2, ScreenLayout.screenWidth
						- ScreenLayout.fontHeight * 2 - 5, 20);
				g.drawString("退出", ScreenLayout.screenHeight
						- ScreenLayout.wideCharWidth * 2 - 8,
						ScreenLayout.screenWidth - ScreenLayout.fontHeight * 2
								- 5, 20);

				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				case 6:
					try {
						midlet
								.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
					} catch (Exception e) {
					}
					midlet.quitApp();
					break;

				case 7:
					midlet.quitApp();
				}
				pendingAction = NO_ACTION;
				break;

			// About screen: background, right soft key and the about image; action 7 drops them
			// and returns to the main menu.
			case 19:
				if (needsInit) {
					needsInit = false;

					if (yellowBack == null)
						yellowBack = loadImage("/ui/yback.png");
					if (rightSoftKey == null)
						rightSoftKey = loadImage("/ui/rightsk.png");
					if (aboutImage == null)
						aboutImage = loadImage("/ui/about.png");

				}

				g.setClip(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, ScreenLayout.screenHeight,
						ScreenLayout.screenWidth);

				DrawUtil.drawImageFrame(g, yellowBack, orientation, 0, 0, 0, 0,
						0, yellowBack.getWidth(), yellowBack.getHeight());
				DrawUtil.drawImageFrame(g, rightSoftKey, orientation, 0,
						ScreenLayout.screenWidth - rightSoftKey.getWidth(),
						ScreenLayout.screenHeight - rightSoftKey.getHeight(),
						0, 0, rightSoftKey.getWidth(), rightSoftKey.getHeight());
				DrawUtil.drawImageFrame(
						g,
						aboutImage,
						orientation,
						0,
						(ScreenLayout.screenWidth - aboutImage.getWidth()) / 2,
						(ScreenLayout.screenHeight - aboutImage.getHeight()) / 2,
						0, 0, aboutImage.getWidth(), aboutImage.getHeight());

				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				case 7:
					yellowBack = null;
					rightSoftKey = null;
					aboutImage = null;
					changeState(3);
					subStep = 0;
					break;
				}
				pendingAction = NO_ACTION;
				break;

			// The prompt image is loaded on every frame while showWebAsk is true and is not kept
			// in a field. Either confirm action requests the same address as state 27 and quits;
			// action 7 returns to the main menu.
			case 26:
				if (showWebAsk) {
					Image webAskImage = loadImage("/webAsk.png");

					DrawUtil.drawImageFrame(g, webAskImage, orientation, 0, 0,
							0, 0, 0, webAskImage.getWidth(),
							webAskImage.getHeight());
				}
				if (pendingAction == NO_ACTION) {
					break;
				}
				switch (pendingAction) {
				case 5:
				case 6:
					showWebAsk = false;
					try {
						midlet
								.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
					} catch (Exception e) {
					}

					midlet.quitApp();
					break;

				case 7:
					showWebAsk = false;
					changeState(3);
				}
				pendingAction = NO_ACTION;
				break;
			}
			if (stateChanged) {
				stateChanged = false;
				return;
			}
			needsInit = false;
			frameTime += elapsed;
			if (frameTime < ScreenLayout.minFrameTime)
				return;
			frameTime = 0;
		} catch (Exception e) {
			System.out.println("paint" + state + "gamestate" + subState);
			e.printStackTrace();
		}
	}

	/**
	 * Picks the pieces for a round and loads their images from "/<stage+1>/p<position+1>.png".
	 * Mode 0 draws pieceCount distinct positions of the current stage and creates one EffectPanel
	 * for each. Mode 1 draws one position that usedPieces does not hold yet, records it at
	 * levelPiece, and creates only pieces[0].
	 */
	private static void spawnPieces() {
		switch (gameMode) {
		case 0: {
			int[] chosenPositions = new int[pieceCount];
			for (int i = 0; i < pieceCount; i++)
				chosenPositions[i] = -1;
			// pick distinct random positions for every piece
			int i = 0;
			// Redraws slot i until it matches no other slot. The stage must have at least
			// pieceCount positions, or this loop never ends; with four positions and three pieces
			// it ends quickly.
			while (i < pieceCount) {
				chosenPositions[i] = DrawUtil
						.nextRandom(stagePositions[stageIndex].length);
				int dup = 0;
				for (int j = 0; j < pieceCount; j++) {
					if ((chosenPositions[j] == chosenPositions[i]) && (j != i)) {
						dup = 1;
						break;
					}
				}

				if (dup == 0)
					i++;
			}

			for (int k = 0; k < pieceCount; k++) {
				pieceImages[k] = loadImage("/" + (stageIndex + 1) + "/p"
						+ (chosenPositions[k] + 1) + ".png");
			}
			for (int k = 0; k < pieceCount; k++) {
				pieces[k] = new EffectPanel();
			}
			for (int k = 0; k < pieceCount; k++) {
				// Each piece gets the two values of its chosen position and its own slot number k.
				pieces[k].init(stagePositions[stageIndex][chosenPositions[k]][0],
						stagePositions[stageIndex][chosenPositions[k]][1], k);
			}
			return;
		}
		case 1: {
			int repeated = 1;
			int newPieceIdx = 0;
			while (repeated != 0) {
				newPieceIdx = DrawUtil
						.nextRandom(stagePositions[stageIndex].length);
				for (int j = 0; j < usedPieces.length; j++) {
					if (newPieceIdx == usedPieces[j]) {
						repeated = 0;
					}
				}
				// Flips the flag so the loop goes on when the index was found in usedPieces (flag
				// 0, so 1) and stops when it was not (flag 1, so 0).
				repeated = (repeated == 0) ? 1 : 0;
			}
			usedPieces[levelPiece] = newPieceIdx;

			pieceImages[0] = loadImage("/" + (stageIndex + 1) + "/p"
					+ (newPieceIdx + 1) + ".png");
			pieces[0] = new EffectPanel();
			pieces[0].init(stagePositions[stageIndex][newPieceIdx][0],
					stagePositions[stageIndex][newPieceIdx][1], 0);
			break;
		}
		}
	}

	// Input Handling
	public final void keyPressed(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		pendingAction = keyCode;
		heldKey = keyCode;
	}

	/**
	 * Inclusive rectangle test in layout coordinates. In portrait the rectangle is turned into raw
	 * screen coordinates: x becomes screenHeight - y - h, y becomes x, and width and height swap.
	 * Example: x 10, y 20, w 30, h 40 with screenHeight 320 tests px in 260 to 300 and py in 10 to
	 * 40.
	 */
	public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
		if (orientation == 0) {
			if ((px >= x) && (px <= x + w) && (py >= y) && (py <= y + h)) {
				return true;
			}
		} else {
			int tmp = ScreenLayout.screenHeight - y - h;
			y = x;
			x = tmp;
			if ((px >= x) && (px <= x + h) && py >= y && py <= y + w) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a released tap into an action code for the next frame, or into a direct change to play
	 * data during live play, using the geometry each state draws with.
	 */
	public final void pointerReleased(int pointerX, int pointerY) {
		switch (state) {

		case 2:
			if (hitTest(
					pointerX,
					pointerY,
					(ScreenLayout.screenWidth - menuImages[2].getWidth()) / 2,
					(ScreenLayout.screenHeight - menuImages[2].getHeight()) / 4,
					menuImages[2].getWidth(), menuImages[2].getHeight())) {
				// A tap on a mode button sets the mode in subStep and queues action 5 to start it.
				subStep = 0;
				pendingAction = 5;

			}
			if (hitTest(
					pointerX,
					pointerY,
					(ScreenLayout.screenWidth - menuImages[2].getWidth()) / 2,
					(ScreenLayout.screenHeight - menuImages[2].getHeight()) / 4 * 3,
					menuImages[2].getWidth(), menuImages[2].getHeight())) {
				subStep = 1;
				pendingAction = 5;
			}

			// The 60-by-30 bottom-right zone queues action 7, the same zone used as the back key
			// on several screens.
			if (hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 60,
					ScreenLayout.screenHeight - 30, 60, 30)) {
				pendingAction = 7;
			}

			break;
		case 3:
			// The zones mirror the two halves of image 4 and the label strip: the upper half gives
			// action 1, the lower half action 2, and the strip action 5.
			int bx = (ScreenLayout.screenWidth - mainMenuImages[4].getWidth()) / 2;
			int by = ScreenLayout.screenHeight - mainMenuImages[4].getHeight();

			if (hitTest(pointerX, pointerY, bx, by
					- mainMenuImages[4].getHeight()
					- mainMenuImages[1].getHeight() / 6, mainMenuImages[4]
					.getWidth(), mainMenuImages[4].getHeight())) {
				pendingAction = 1;
			}
			if (hitTest(pointerX, pointerY, bx, by, mainMenuImages[4]
					.getWidth(), mainMenuImages[4].getHeight())) {
				pendingAction = 2;
			}

			if (hitTest(pointerX, pointerY, bx, by
					- mainMenuImages[1].getHeight() / 6, mainMenuImages[1]
					.getWidth(), mainMenuImages[1].getHeight() / 6)) {
				pendingAction = 5;
			}
			break;
		case 5:
			// During live play a tap outside the bottom bar tries each active visible piece in
			// order and stops at the first one that accepts it; in mode 1 a hit also adds
			// timeLeft/1000.
			if (subState == 4) {
				if (pieces != null) {
					if (!hitTest(pointerX, pointerY, 0, ScreenLayout.screenHeight
							- bottomBar.getHeight(), ScreenLayout.screenWidth,
							bottomBar.getHeight())) {
						boolean hit = false;
						for (int i = 0; i < activePieces; i++) {
							if ((pieces[i] == null) || !pieces[i].visible
									|| !(hit = pieces[i].tryActivate(pointerX, pointerY))) {
								continue;
							}
							if (gameMode == 1) {
								addScore(timeLeft / 1000);
							}
							break;
						}

						if (!hit) {
							// A miss starts the wrong-tap sprite centred on the tap (12 is about
							// half its 25-pixel cell), turning the point back into layout
							// coordinates in portrait.
							if (orientation == 0)
								animator.start(pointerX - 12, pointerY - 12);
							else {
								animator.start(pointerY - 12,
										ScreenLayout.screenHeight - pointerX
												- 12);
							}

							// Each miss costs 20 points and 5000 ms of play time.
							addScore(-20);
							timeLeft -= 5000;
						}
					} else if ((hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 130,
							ScreenLayout.screenHeight - bottomBar.getHeight(),
							82, bottomBar.getHeight()))
							&& (comboCount > 0)) {

						// A tap on the bottom bar's 82-pixel hint zone, 130 pixels from the right
						// edge, spends one combo. The first visible, unfinished piece not already in
						// state 1 is put into state 1, for 10 points. Nothing is spent when no piece
						// qualifies, and at most one piece changes per tap.
						int activated = 0;
						for (int i = 0; i < activePieces; i++)
							if ((pieces[i].visible)
									&& !pieces[i].finished
									&& (pieces[i].state != 1)) {
								pieces[i].setState(1);
								activated++;
								break;
							}
						if (activated > 0) {
							comboCount--;
							addScore(-10);
						}
					}
				}
				// The 44-by-35 bottom-left zone queues action 6, which opens the pause menu; it is
				// tested even when the tap also hit a piece.
				if (hitTest(pointerX, pointerY, 0,
						ScreenLayout.screenHeight - 35, 44, 35)) {
					pendingAction = 6;
				}
			} else if (subState == 0) {
				// A tap on the story panel jumps to the ready step with a full fade from 5.
				if (subStep == 1) {
					subStep = 3;
					subTimer = 5;
				}
			} else if ((subState == 5)
					&& (gameMode == 0)
					&& (subStep > 0)) {
				// A tap on the stage clear from the slide onward sets the same 5555 value as the
				// key skip; sound is stopped first when subTimer was above screenWidth.
				subStep = 2;
				if (subTimer > ScreenLayout.screenWidth) {
					GameSettings.stopSound();
				}
				subTimer = 5555;
			}
			break;
		case 6:
		case 24:
			if (hitTest(pointerX, pointerY,
					(ScreenLayout.screenWidth - panelImages[3].getWidth()) / 4 + 7,
					(ScreenLayout.screenHeight - panelImages[3].getHeight())
							/ 3 * 2, panelImages[3].getWidth(),
					panelImages[3].getHeight())) {
				// States 6 and 24 set GameSettings.settings[0] from two buttons placed by
				// panelImages 3 and 4, and the second button also stops the sound.
				GameSettings.settings[0] = 0;
			}
			if (hitTest(pointerX, pointerY,
					(ScreenLayout.screenWidth - panelImages[4].getWidth()) / 4 * 3,
					(ScreenLayout.screenHeight - panelImages[4].getHeight())
							/ 3 * 2, panelImages[4].getWidth(),
					panelImages[4].getHeight())) {
				GameSettings.stopSound();
				GameSettings.settings[0] = 1;
			}
			if (hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 60,
					ScreenLayout.screenHeight - 30, 60, 30)) {
				pendingAction = 7;
			}
			break;
		case 7:
			if (hitTest(pointerX, pointerY, 0, ScreenLayout.screenHeight - 30,
					60, 30)) {
				pendingAction = 6;
			}
			if (hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 60,
					ScreenLayout.screenHeight - 30, 60, 30)) {
				pendingAction = 7;
			}
			break;
		case 8:
		case 23:
			if (hitTest(pointerX, pointerY, 0, ScreenLayout.screenHeight - 30,
					60, 30)) {
				pendingAction = 6;
			}
		// States 8 and 23 fall through, so they also test the bottom-right zone for action 7.
		case 19:
			if (hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 60,
					ScreenLayout.screenHeight - 30, 60, 30)) {
				pendingAction = 7;
			}
			break;
		case 26:
			if (hitTest(pointerX, pointerY, 0, ScreenLayout.screenHeight - 30,
					60, 30)) {
				pendingAction = 6;
			}
			if (hitTest(pointerX, pointerY, ScreenLayout.screenWidth - 60,
					ScreenLayout.screenHeight - 30, 60, 30)) {
				pendingAction = 7;
			}
			break;

		case 10:
			if (menuItemImages == null)
				System.out.println("====================空了");
			for (int image = 0; image < menuItemImages.length; image++) {

				// A tap on an unselected pause row only selects it; a tap on the selected row
				// queues action 6 to confirm it.
				if (hitTest(pointerX, pointerY, (ScreenLayout.screenWidth - menuItemHighBack
						.getWidth()) / 2, (ScreenLayout.screenHeight - 220) / 2
						+ image * 55, menuItemHighBack.getWidth(),
						menuItemHighBack.getHeight())) {
					if (menuIndex == image) {
						pendingAction = 6;
					} else {
						menuIndex = image;
					}
					break;
				}
			}

			break;
		}
	}

	/**
	 * Presses in state 3 light the arrow half under the finger before release. The bottom-corner
	 * zones for the quit and return prompts queue 6 on the left and 7 on the right; there y is
	 * compared with screenWidth and x with screenHeight. Example: screenHeight 320 and screenWidth
	 * 240 give a left zone with x in 1 to 44 and y in 219 to 239.
	 */
	public final void pointerPressed(int pointerX, int pointerY) {
		switch (state) {
		case 3:
			int bx = (ScreenLayout.screenWidth - mainMenuImages[4].getWidth()) / 2;
			int by = ScreenLayout.screenHeight - mainMenuImages[4].getHeight();

			if (hitTest(pointerX, pointerY, bx, by
					- mainMenuImages[4].getHeight()
					- mainMenuImages[1].getHeight() / 6, mainMenuImages[4]
					.getWidth(), mainMenuImages[4].getHeight())) {
				subStep = 1;
			}
			if (hitTest(pointerX, pointerY, bx, by, mainMenuImages[4]
					.getWidth(), mainMenuImages[4].getHeight())) {
				subStep = 2;
			}
		}

		if ((pointerX > 0) && (pointerX < backZoneWidth)
				&& (pointerY < ScreenLayout.screenWidth)
				&& (pointerY > ScreenLayout.screenWidth - backZoneHeight)) {
			if ((state == 9)
					|| (state == 28)
					|| (state == 29)
					|| (state == 27)) {
				pendingAction = 6;
			}
		} else if ((pointerX >= ScreenLayout.screenHeight - backZoneWidth)
				&& (pointerX <= ScreenLayout.screenHeight)
				&& (pointerY >= ScreenLayout.screenWidth - backZoneHeight)
				&& (pointerY <= ScreenLayout.screenWidth)
				&& ((state == 9)
						|| (state == 28)
						|| (state == 29) || (state == 27)))
			pendingAction = 7;
	}

	/**
	 * Clears the held key for the camera; in the main menu it also ends the scroll, so the arrow
	 * highlight shows again.
	 */
	public final void keyReleased(int keyCode) {
		heldKey = NO_ACTION;
		switch (state) {
		case 3:
			scrollState = 0;
		}
	}

	// State Management
	private void changeState(int newState) {
		int prevGroup = -1;
		int newGroup = -1;

		pendingAction = NO_ACTION;

		// Find which state groups old and new states belong to
		for (int g = 0; g < stateGroups.length; g++) {
			for (int state = 0; state < stateGroups[g].length; state++) {
				if (this.state == stateGroups[g][state])
					prevGroup = g;
				if (newState == stateGroups[g][state])
					newGroup = g;
				if ((prevGroup != -1) && (newGroup != -1)) {
					break;
				}
			}
			if ((prevGroup != -1) && (newGroup != -1)) {
				break;
			}
		}

		// Load group images if entering a new group
		if ((newGroup != -1) && (newGroup != prevGroup))
			switch (newGroup) {
			case 4:
				background = loadImage("/ui/back.png");
				break;
			}

		needsInit = true;
		frameTime = 0;
		stateChanged = true;
		this.state = newState;
	}

	/**
	 * Used only inside state 5. It raises subNeedsInit and drops any pending action, so a tap that
	 * ended one phase cannot act on the next.
	 */
	private void setSubState(int newSubState) {
		subNeedsInit = true;
		this.subState = newSubState;
		pendingAction = NO_ACTION;
	}

	/**
	 * Returns null when the resource cannot be created and prints its path. A null image makes the
	 * next getWidth call throw, and paint's catch prints that.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("initMap" + path);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only clears the field; run sees it at the end of its current frame and returns.
	 */
	public final synchronized void stop() {
		thread = null;
	}
 
	/**
	 * 0 plays timed stages of pieceCount pieces at once; 1 plays one piece at a time under one
	 * clock shared across stages.
	 */
	public static int gameMode;

	public static int pieceCount = 3;
	public static int activePieces = 3;
	/**
	 * Sized once from pieceCount; mode 1 uses slot 0 only.
	 */
	public static EffectPanel[] pieces = new EffectPanel[pieceCount];
	/**
	 * Index of the current piece within its stage in mode 1, also used as the slot in usedPieces.
	 */
	public static int levelPiece = 0;
	public static int stageIndex = 0;
	/**
	 * Milliseconds left, lowered by drawLevel during live play and by 5000 on each miss; below 0
	 * the round ends.
	 */
	public static int timeLeft = 0;
	public static int timeTotal = 0;
	public static int activePieceIndex = 0;
	/**
	 * Time of the last drawLevel call; the gap since then is what live play takes off timeLeft.
	 */
	public static long timerStart = 0L;
	/**
	 * Play time in milliseconds for each mode 0 stage, read by stageIndex.
	 */
	public static int[] stageTimes = { 85000, 85000, 85000, 95000, 95000,
			95000, 95000, 160000, 160000, 160000, 60000 };

	public static Camera camera = new Camera();
	/**
	 * Per stage, the positions a piece can appear at; each entry's two values go to
	 * EffectPanel.init, and an entry's index plus one names its image file.
	 */
	public static int[][][] stagePositions = {
			{ { 202, 5 }, { 174, 54 }, { 160, 159 }, { 294, 71 } },
			{ { 207, 2 }, { 275, 73 }, { 207, 115 }, { 257, 193 } },
			{ { 219, 11 }, { 265, 116 }, { 295, 192 }, { 164, 150 } },
			{ { 241, 143 }, { 164, 166 }, { 211, 91 } },
			{ { 224, 21 }, { 160, 48 }, { 243, 115 } },
			{ { 163, 52 }, { 241, 81 }, { 272, 3 } },
			{ { 209, 99 }, { 284, 121 }, { 252, 176 } },
			{ { 211, 11 }, { 236, 61 }, { 160, 134 }, { 284, 187 } } };

	/**
	 * Draws the level background twice side by side, the bottom bar, one icon per active piece
	 * (lit when finished) and the time bar. bottomBar, bottomLeft, bottomRight, stageIcon,
	 * stageIconDim and bloodBar must already be loaded, and timeTotal must not be 0.
	 */
	private static void drawLevel(Graphics g, boolean updateTimer) {
		g.setClip(0, 0, ScreenLayout.screenHeight, ScreenLayout.screenWidth);
		g.setColor(0x000000);
		g.fillRect(0, 0, ScreenLayout.screenHeight, ScreenLayout.screenWidth);
		if (levelBackground == null)
			levelBackground = loadImage("/" + (stageIndex + 1) + "/1.png");
		DrawUtil.drawImageFrame(g, levelBackground, orientation, 0, 0, 0, 0, 0,
				levelBackground.getWidth(), levelBackground.getHeight());
		DrawUtil.drawImageFrame(g, levelBackground, orientation, 0,
				levelBackground.getWidth(), 0, 0, 0,
				levelBackground.getWidth(), levelBackground.getHeight());
		DrawUtil.drawImageFrame(g, bottomBar, orientation, 0,
				bottomRight.getWidth(), ScreenLayout.screenHeight
						- bottomBar.getHeight(), 0, 0, bottomBar.getWidth(),
				bottomBar.getHeight());
		DrawUtil.drawImageFrame(g, bottomLeft, orientation, 0, 0,
				ScreenLayout.screenHeight - bottomLeft.getHeight(), 0, 0,
				bottomLeft.getWidth(), bottomLeft.getHeight());

		for (int i = 0; i < activePieces; i++) {
			if (pieces[i].finished) {
				DrawUtil.drawImageFrame(
						g,
						stageIcon,
						orientation,
						0,
						bloodBar.getWidth() + bottomRight.getWidth() + 5 + i
								* (stageIconDim.getWidth() + 3),
						ScreenLayout.screenHeight - bottomBar.getHeight() + 13,
						0, 0, stageIcon.getWidth(), stageIcon.getHeight());
			} else {
				DrawUtil.drawImageFrame(
						g,
						stageIconDim,
						orientation,
						0,
						bloodBar.getWidth() + bottomRight.getWidth() + 5 + i
								* (stageIconDim.getWidth() + 3),
						ScreenLayout.screenHeight - bottomBar.getHeight() + 13,
						0, 0, stageIconDim.getWidth(), stageIconDim.getHeight());
			}

		}

		// Only live play takes time off, but timerStart moves forward on every call, so frames
		// drawn while paused or animating never count later. Example: 42500 of 85000 ms left with
		// a 100-pixel bar gives a 50-pixel bar.
		if (updateTimer)
			timeLeft = (int) (timeLeft - (System.currentTimeMillis() - timerStart));
		timerStart = System.currentTimeMillis();
		int barWidth = timeLeft * bloodBar.getWidth() / timeTotal;
		if (barWidth > 0) {
			DrawUtil.drawImageFrame(g, bloodBar, orientation, 0,
					bottomRight.getWidth(), ScreenLayout.screenHeight
							- bottomBar.getHeight() + 14, 0, 0, barWidth,
					bloodBar.getHeight());
		}
	}

	public static Image bottomBar;
	public static Image bottomLeft;
	public static Image bottomRight;
	/**
	 * Positions already used in the current mode 1 stage, with -1 for an empty slot; sized to the
	 * stage's position count.
	 */
	public static int[] usedPieces;
	public static int score = 0;
	/**
	 * Combos left, at most 3. A bottom-bar tap spends one to put a piece into state 1 for 10
	 * points, and clearing a mode 0 stage gives one back.
	 */
	public static int comboCount = 0;
	public static Image[] scoreImages;
	public static Image aboutImage;
	/**
	 * Shared by many screens for their current panels (story, stage text, help, ending); each
	 * screen reallocates it in its own init.
	 */
	public static Image[] panelImages;

	public static Image clearImage;
	public static Image gameOverImage;
	public static Image[] menuItemImages;
	public static Image[] menuItemHighlights;
	public static Image menuItemHighBack;
	public static Image menuItemBack;

	public static Image pointerImage;
	public static Image yellowBack;
	public static Image levelBackground;
	/**
	 * Shared by the main menu (0 to 5) and the pause menu (0 to 3); pause menu items 0 to 2 put it
	 * back to 0 when leaving.
	 */
	public static int menuIndex = 0;
}
