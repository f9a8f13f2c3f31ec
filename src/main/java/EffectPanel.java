/*
 * Holds one tappable picture drawn at an origin and, once hit, plays a fade-out with burst
 * animations. tryActivate hit-tests the picture or its left copy and switches to state 1 through
 * setState, which zeroes the timer. paint then advances the timer by 10 per call, fading the
 * picture and driving the two FrameAnimators that init creates. States 0 and 2 draw the picture
 * unchanged, and finished turns true once the timer passes 255, where it stays capped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tappable picture. In state 1 it fades out while two sheet animations play over it and over its
 * copy 160 pixels (one picture width) to the left.
 */
public final class EffectPanel {
	/**
	 * The shown code sets this only in init; while it is false, paint draws nothing, which also
	 * keeps state 1 from reaching the animators before init creates them.
	 */
	public boolean visible;

	public int state;

	/**
	 * True until init clears it; paint sets it again once the fade's timer passes 255.
	 */
	public boolean finished;

	public int originY;

	public int imageIndex;

	public int originX;

	/**
	 * Index 0 plays on the picture itself and index 1 on the copy 160 pixels to the left.
	 */
	public FrameAnimator animators[];

	/**
	 * Counts up in steps of 10 while in state 1 and doubles as the fade amount; states 0 and 2
	 * hold it at 0.
	 */
	public int timer;

	public EffectPanel() {
		this.visible = false;
		this.state = 0;
		this.finished = true;
		this.originX = 0;
		this.imageIndex = 0;
		this.timer = 0;
	}

	public final void init(int ox, int oy, int imageIndex) {
		this.originX = ox;
		this.originY = oy;

		this.imageIndex = imageIndex;
		this.finished = false;
		this.visible = true;

		// Each init builds fresh animators, so a reused panel starts both bursts from a stopped
		// state.
		this.animators = new FrameAnimator[2];
		this.animators[0] = new FrameAnimator();
		this.animators[1] = new FrameAnimator();

	}

	public final void paint(Graphics g) {
		if (this.visible) {

			switch (this. state) {
			case 0:
				this.timer = 0;
				DrawUtil.drawImageFrame(g, GameCanvas.pieceImages[this.imageIndex],
						GameCanvas.orientation, 0, originX, originY, 0, 0,
						GameCanvas.pieceImages[this.imageIndex].getWidth(), GameCanvas.pieceImages[this.imageIndex]
								.getHeight());
				break;
			case 1:
				// Timer 0 is the first frame in state 1. Both bursts are centred on the picture,
				// the offsets -12/-10 being about half a 23x21 frame. The second burst sits 160
				// pixels (one picture width) to the left, on the left picture.
				if (this.timer == 0) {
					this.animators[0]
							.start(originX
									+ GameCanvas.pieceImages[this.imageIndex].getWidth() / 2
									- 12, originY
									+ GameCanvas.pieceImages[this.imageIndex].getHeight() / 2
									- 10);
					this.animators[1]
							.start(originX
									+ GameCanvas.pieceImages[this.imageIndex].getWidth() / 2
									- 160
									- 12, originY
									+ GameCanvas.pieceImages[this.imageIndex].getHeight() / 2
									- 10);
				}
				final int IMAGE_WIDTH = 23;
				final int IMAGE_HEIGHT = 21;
				// Timer 170 is reached exactly on the 18th paint (0, 10, … 170), when both
				// animators restart 8 pixels further left and 9 further up, about half of the
				// 39x38 frames used from here on.
				if (this.timer == 170) {
					this.animators[0]
							.start(originX
							        + GameCanvas.pieceImages[this.imageIndex].getWidth() / 2
									- 20, originY
									+ GameCanvas.pieceImages[this.imageIndex].getHeight() / 2
									- 19);
					this.animators[1]
							.start(originX
							        + GameCanvas.pieceImages[this.imageIndex].getWidth() / 2
									- 160
									- 20, originY
									+ GameCanvas.pieceImages[this.imageIndex].getHeight() / 2
									- 19);
				}
				// Alpha is 255 minus timer: 255 on the first frame and 5 at timer 250; once the
				// timer caps at 255 the picture is no longer drawn.
				if (this.timer < 0xff) {
					g.setClip(0, 0, 800, 800);
					EffectPanel.drawTransImage(g,
							GameCanvas.orientation,
							GameCanvas.pieceImages[this.imageIndex],
							originX,
							originY, 0xff - this.timer);
				}
				// Eight 23x21 frames of two ticks each, read from two rows of the sheet; a
				// completed cycle stops the animator, so the burst plays once.
				if (this.timer < 170) {
					if (this.animators[0]
							.draw(g,
									GameCanvas.rightMark,
									new int[][] {{0, 0, 2},
											{IMAGE_WIDTH, 0, 2}, {IMAGE_WIDTH * 2, 0, 2},
											{IMAGE_WIDTH * 3, 0, 2}, {0, IMAGE_HEIGHT, 2},
											{IMAGE_WIDTH, IMAGE_HEIGHT, 2}, {IMAGE_WIDTH * 2, IMAGE_HEIGHT, 2},
											{IMAGE_WIDTH * 3, IMAGE_HEIGHT, 2}},
									IMAGE_WIDTH, IMAGE_HEIGHT) == 1) {
						this.animators[0].stop();
					}
					if (this.animators[1]
							.draw(g,
									GameCanvas.rightMark,
									new int[][] {{0, 0, 2},
											{IMAGE_WIDTH, 0, 2}, {IMAGE_WIDTH * 2, 0, 2},
											{IMAGE_WIDTH * 3, 0, 2}, {0, IMAGE_HEIGHT, 2},
											{IMAGE_WIDTH, IMAGE_HEIGHT, 2}, {IMAGE_WIDTH * 2, IMAGE_HEIGHT, 2},
											{IMAGE_WIDTH * 3, IMAGE_HEIGHT, 2}},
									IMAGE_WIDTH, IMAGE_HEIGHT) == 1) {
						this.animators[1].stop();
					}
				} else {
					// Two 39x38 frames taken below the small ones, at source y 42.
					if (this.animators[0]
							.draw(g,
									GameCanvas.rightMark,
									new int[][] { {
									//start graphic
										0, 2 * IMAGE_HEIGHT, 2},
											{39, 2 * IMAGE_HEIGHT, 2}},
									39, 38) == 1) {
						this.animators[0].stop();
					}
					if (this.animators[1]
							.draw(g,
									GameCanvas.rightMark,
									new int[][] {{0, 2 * IMAGE_HEIGHT, 2},
											{39, 2 * IMAGE_HEIGHT, 2}},
									39, 38) == 1) {
						this.animators[1].stop();
					}
				}

				// At ten per paint, finished is set on the 26th paint, when the timer would reach
				// 260.
				this.timer += 10;

				if (this.timer > 255) {
					this.timer = 255;
					this.finished = true;
				}
				break;

			case 2:

				this.timer = 0;
				DrawUtil.drawImageFrame(g, GameCanvas.pieceImages[this.imageIndex],
						GameCanvas.orientation, 0, originX, originY, 0, 0,
						GameCanvas.pieceImages[this.imageIndex].getWidth(), GameCanvas.pieceImages[this.imageIndex]
								.getHeight());
				break;
			
			}
		}
	}
    /**
     * Redraws image with every non-transparent pixel set to alpha, which is expected in
     * 0–255. A non-zero rotate turns it 90 degrees into a height-by-width buffer and places it
     * the way drawImageFrame maps a rotated screen.
     */
    public static void drawTransImage(Graphics g, int rotate, Image image, int x, int y, int alpha){
          // With screenHeight 240, y 40 and an image 100 pixels high, the turned pixels are drawn
          // at x 100, y x.
          if(rotate !=0){
              int width=image.getWidth();
              int height=image.getHeight();
              int len=width*height; //旋转后宽高互换
              int[] color = new int[len];
              Image tmpImg = Image.createImage(image,0,0,width, height,Sprite.TRANS_ROT90);
              
              tmpImg.getRGB(color,0,height,0,0,height,width);

              // replace the alpha of every non-transparent pixel
              for (int j = 0; j < len; j++) {
                  // Fully transparent pixels keep their zero alpha, so the picture's outline
                  // survives the fade.
                  if ((color[j] & 0xFF000000) != 0) {
                      color[j] = (alpha << 24) | (0x00FFFFFF & color[j]);
                  }
              }
              try {
            	  g.drawRGB(color, 0, height, ScreenLayout.screenHeight -y-height, x, height, width, true);

              } catch (Exception ex) {
                  System.out.println("drawTransImage=" + ex);
                  g.drawString("TransImage Err" + ex.toString(), 0, 100,
                            0);
              }        	  
          }else{
              int width=image.getWidth();
              int height=image.getHeight();
              int len=width*height;
              int[] color = new int[len];
              
              image.getRGB(color,0,width,0,0,width,height);

              // replace the alpha of every non-transparent pixel
              for (int j = 0; j < len; j++) {
                  if ((color[j] & 0xFF000000) != 0) {
                      color[j] = (alpha << 24) | (0x00FFFFFF & color[j]);
                  }
              }
              try {
            	  g.drawRGB(color,0,width,x,y,width,height,true);
              } catch (Exception ex) {
                   g.drawString("TransImage Err" + ex.toString(), 0, 100,
                            0);
              }
          }
    }
	public final void setState(int state) {
		// Setting the current state again leaves the timer alone, so a repeated setState(1) does
		// not restart the fade.
		if (this.state != state) {
			this.state = state;

			this.timer = 0;
		}
	}

	public final boolean isDone() {
		return false;
	}

	/**
	 * Hit-tests the picture and its copy 160 pixels (one picture width) to the left. Returns true
	 * only when this call moves the panel into state 1.
	 */
	public final boolean tryActivate(int hitX, int hitY) {
        // A panel already fading ignores further hits; the picture at originX is tested before its
        // copy, so a point inside both counts once.
        if (this.state != 1) {
            if (GameCanvas.hitTest(hitX,hitY,
                    this.originX,
                    this.originY,
                    GameCanvas.pieceImages[this.imageIndex].getWidth(),
                    GameCanvas.pieceImages[this.imageIndex].getHeight())) {
                if (this.state != 1) {
                    this.setState(1);

                    return true;
                }
            } else if (GameCanvas.hitTest (hitX, hitY,
                    this.originX - 160,
                    this.originY,
                    GameCanvas.pieceImages[this.imageIndex].getWidth(),
                    GameCanvas.pieceImages[this.imageIndex].getHeight())) {
                if (this.state != 1) {
                    this.setState(1);
                    return true;
                }
            }
        }
		return false;
	}

}
