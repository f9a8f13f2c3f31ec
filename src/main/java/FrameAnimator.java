/*
 * Steps through a list of sheet frames, one tick per draw call, from the point given to start;
 * stop parks it so that draw does nothing until it is started again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimator {
	public int speed;

	public boolean running;

	public int cycles;

	public boolean looping;

	private int frameIndex;

	private int frameTicks;

	public int originX;

	public int originY;

	public FrameAnimator() {
		this.speed = 1;
		this.running = false;
		this.cycles = 0;
		this.looping = true;
		this.frameIndex = -1;
		// -9999 marks that the current frame's duration has not been loaded yet.
		this.frameTicks = -9999;

		this.originX = -100;

		this.originY = -100;
	}

	public final void start(int originX, int originY) {
		this.originX = originX;

		this.originY = originY;

		this.running = true;
		this.cycles = 0;
		this.frameIndex = 0;
		this.frameTicks = -9999;
		this.looping = true;
	}

	public final void stop() {
		this.running = false;

		this.cycles = 0;
		this.frameTicks = -9999;
		this.frameIndex = -1;
	}

	// frames: {sourceX, sourceY, ticks} per frame; returns 1 when a cycle ends
	public final int draw(Graphics g, Image image, int frames[][], int w, int h) {
		int flag = 0;
		if (running) {
			// update current frame delay ticks
			if (frameTicks == -9999) {
				frameTicks = frames[frameIndex][2];
			}

			// draw animation frame
			if (frameTicks > 0) {
				DrawUtil.drawImageFrame(g, image, GameCanvas.orientation,
						0, originX, originY, frames[frameIndex][0], frames[frameIndex][1],
						w, h);
			}

			// count down the current frame's ticks
			frameTicks -= speed;

			if (frameTicks <= 0) {
				// Advances past every frame whose ticks are used up, adding each new frame's
				// count; with two-tick frames and speed 1, each frame is drawn on two calls before
				// the index moves.
				for (; frameTicks <= 0; frameTicks += frames[frameIndex][2]) {
					// next frame
					if (looping && ++frameIndex == frames.length) {
						flag = 1;

						frameIndex = 0;
						cycles++;
					}
				}

			}
		}
		return flag;
	}

}
