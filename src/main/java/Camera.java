import javax.microedition.lcdui.Graphics;

/**
 * Static camera point with clamped positioning and accelerating key movement. The pointer image is
 * drawn at this point.
 */
public final class Camera {
    //Absolute position
    public static int cameraX = 240;
    public static int cameraY = 180;
    //margin
    public static int rightMargin = 20;
    //Camera mode: 1 skips drawing, 3 disables movement
    public static int mode;
    public static int step;
    private static int stepCount;
    private static boolean moved;
    /**
     * set camera mode
     * @param m int  mode
     */
    public static void setMode(int m) {
        Camera.mode = m;
    }
    /**
     * set camera position
     * @param x int absolute x pos
     * @param y int absolute y pos
     */
    public static void setPosition(int x, int y) {
        moved = true;
        cameraX = x;
        // x is kept in [screenWidth/2, screenWidth - rightMargin], 160..300 with the defaults. y
        // is kept in [30, screenHeight - 10], 30..230.
        if (cameraX < (ScreenLayout.screenWidth)/2) cameraX = (ScreenLayout.screenWidth)/2;
        if (cameraX > ScreenLayout.screenWidth - rightMargin) cameraX = ScreenLayout.screenWidth - rightMargin;
        cameraY = y;
        if (cameraY < 30) cameraY = 30;
        if (cameraY > ScreenLayout.screenHeight - 10) cameraY = ScreenLayout.screenHeight - 10;
    }
    public static void updateAndDraw(Graphics g, int action, int heldKey){
        // action NO_ACTION resets the acceleration, so the next move starts slow again.
        if (step!=0 && action==GameCanvas.NO_ACTION){
            stepCount = 0;
            step = 0;
        }
        // move only on a key or after setPosition
        if(mode != 3 && (heldKey != GameCanvas.NO_ACTION || moved)){
            moved = false;
            // Keys 4, 3, 1 and 2 move up, down, left and right. Up and down clamp to 0 and
            // screenHeight - 40, a wider range than setPosition allows.
            switch(heldKey){
                case 4:
                    // Consecutive moves step 5, then 7, then 7 after that: stepCount 2 gives 8,
                    // capped to 7.
                    if (stepCount<3){
                        stepCount++;
                        step = 2+3*stepCount;
                        if (step>7) step = 7;
                    } else
                        step = 7;

                    cameraY-=step;
                    if (cameraY < 0) cameraY = 0;
                    break;

                case 3:
                    if (stepCount<3){
                        stepCount++;
                        step = 2+3*stepCount;
                        if (step>7) step = 7;
                    } else
                        step = 7;

                    cameraY+=step;
                    if (cameraY > ScreenLayout.screenHeight - 40) cameraY = ScreenLayout.screenHeight - 40;
                    break;

                case 1:
                    if (stepCount<3){
                        stepCount++;
                        step = 2+3*stepCount;
                        if (step>7) step = 7;
                    } else
                        step = 7;

                    cameraX-=step;
                    if (cameraX < (ScreenLayout.screenWidth)/2) cameraX = (ScreenLayout.screenWidth)/2;
                    break;

                case 2:
                    if (stepCount<3){
                        stepCount++;
                        step = 2+3*stepCount;
                        if (step>7) step = 7;
                    } else
                        step = 7;

                    cameraX+=step;
                    if (cameraX > ScreenLayout.screenWidth - rightMargin) cameraX = ScreenLayout.screenWidth - rightMargin;
                    break;
            }
        }

        // Mode 1 still moves the camera but draws nothing.
        if(mode == 1)return;

        DrawUtil.drawImageFrame(g, GameCanvas.pointerImage, GameCanvas.orientation,
                                0, cameraX, cameraY, 0,
                                0, GameCanvas.pointerImage.getWidth(), GameCanvas.pointerImage.getHeight());

    }    
   
}
