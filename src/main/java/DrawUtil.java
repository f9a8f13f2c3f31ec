/*
 * Drawing helpers shared by the game's screens, plus a seeded random source. drawImageFrame is the
 * common path: it clips to one frame of a sheet and, when the orientation value is non-zero, maps
 * that frame onto a screen turned 90 degrees. drawNumber builds on it for six-cell counters.
 * createBuffer and tileBuffer work as a pair through the static pixelBuffer, which must be filled
 * at the matching size before tiling.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {
	private static Random random = new Random(System.currentTimeMillis());

	// generate random value
	public static int nextRandom(int value) {
		// Shifting left and then unsigned right clears the sign bit, so the remainder lies in 0 to
		// value-1; value must be positive, as zero throws ArithmeticException.
		return ((random.nextInt() << 1) >>> 1) % value;
	}
	
	public static void drawImageFrame(Graphics g, Image pImage, int rotate, int flip, int tx, int ty, int sx, int sy, int sWidth, int sHeight) {

		int transform = Sprite.TRANS_NONE;

			if (rotate == 0) {
				if (flip == 0) {
                    g.setClip(tx, ty, sWidth, sHeight);
                    // Drawing the whole image offset by the source point, inside a frame-sized
                    // clip, shows just that frame without cutting out a region.
                    g.drawImage(pImage, tx-sx, ty-sy, 0);
				} else {
                    g.setClip(tx, ty, sWidth, sHeight);
					transform = Sprite.TRANS_MIRROR;
					g.drawRegion(pImage, sx, sy, sWidth, sHeight, transform, tx, ty,  0);
				}
			} else {
				// rotated screen: x and y are swapped
				if (flip == 0) {
					transform = Sprite.TRANS_ROT90;

                    // Screen x is measured back from the bottom edge and screen y comes from tx;
                    // with screenHeight 240, ty 30 and sHeight 20, the frame lands at x 190, y tx.
                    g.setClip((ScreenLayout.screenHeight - ty) - sHeight, tx, sHeight, sWidth);
                    g.drawRegion(pImage, sx, sy, sWidth, sHeight, transform,(ScreenLayout.screenHeight - ty) - sHeight, tx, 0);
				} else {
					transform = Sprite.TRANS_MIRROR_ROT90;
                    g.setClip((ScreenLayout.screenHeight - ty) - sHeight, tx, sHeight, sWidth);
                    g.drawRegion(pImage, sx, sy, sWidth, sHeight, transform, (ScreenLayout.screenHeight - ty) - sHeight, tx, 0);
				}
			}
		}


    public static void drawNumber (Graphics g, Image img, int num, int tx, int ty,
            int sx, int sy, int sWidth, int sHeight)
    {
        // Always six cells, sWidth+1 apart: the leading cells show the frame at sx, and the rest
        // show digit d from sx + d*sWidth. For 42, cells 0–3 take sx, cell 4 takes sx+4*sWidth and
        // cell 5 takes sx+2*sWidth; a number with more than six digits shows only its last six.
        String str = num + "" ;
        g.setClip(tx, ty, sWidth * 6, sHeight);
        System.out.println("str=" + str + "  " + str.length());
        for(int i = 0; i < 6; i++){
            if(i < 6 - str.length()){
                DrawUtil.drawImageFrame(g,
                         img, GameCanvas.orientation,
                         0, tx + i * (sWidth + 1), ty,
                         sx, sy,
                         sWidth, sHeight);
            }else{
                DrawUtil.drawImageFrame(g,
                       img, GameCanvas.orientation,
                       0, tx + i * (sWidth + 1), ty,
                       sx + Character.digit(str.charAt(i-6+str.length()), 10) * sWidth, sy,
                       sWidth, sHeight);

            }
        }
    }
    //create buffer
    public static int[] pixelBuffer;
    /**
     * Fills pixelBuffer with color at the given alpha. Its length is w*size in orientation 1,
     * otherwise h*size; tileBuffer must get the same size.
     */
    public static void createBuffer(int w, int h, int color, int alpha, int size){
    	int[] dstPixels = null;
        if(GameCanvas.orientation == 1){
            dstPixels = new int[w*size];
            for(int i = 0;i<dstPixels.length;i++){
                dstPixels[i] = color;
            }
            for(int i= 0; i < dstPixels.length; i++){
                dstPixels[i] = (alpha<<24)|(0x00ffffff&dstPixels[i]);
            }
            pixelBuffer = dstPixels;
            
        }else{
            dstPixels = new int[h*size];
            for(int i = 0;i<dstPixels.length;i++){
                dstPixels[i] = color;
            }
            for(int i= 0; i < dstPixels.length; i++){
                dstPixels[i] = (alpha<<24)|(0x00ffffff&dstPixels[i]);
            }
            pixelBuffer = dstPixels;
            
        }
    }
    // tile the buffer over the given area
    public static void tileBuffer(Graphics g, int startX, int startY, int w, int h, int size){
        if(GameCanvas.orientation == 1){
                g.setClip(0, 0, ScreenLayout.screenHeight, ScreenLayout.screenWidth);
                // Rows of size pixels are stamped h/size+1 times, so the last row may run past h;
                // the scan length w means pixelBuffer must hold w*size pixels.
                for(int j = 0; j< h/size+1; j++){
                    g.drawRGB(pixelBuffer, 0, w, startX, startY+j*size, w, size, true);}
            }else{
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                for(int j = 0; j< w/size+1; j++){
                    g.drawRGB(pixelBuffer, 0, h, 0, startX+j*size, h, size, true);
                }
        }
    }
}
