import javax.microedition.lcdui.Graphics;

/**
 * Static camera point with clamped positioning and accelerating key movement. The HUD image is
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
    public static int shakeAmount;
    private static int shakeCount;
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
    public static void updateAndDraw(Graphics g, int avatarState, int keyState){
        // avatarState NO_ACTION resets the acceleration, so the next move starts slow again.
        if (shakeAmount!=0 && avatarState==GameCanvas.NO_ACTION){
            shakeCount = 0;
            shakeAmount = 0;
        }
        // move only on a key or after setPosition
        if(mode != 3 && (keyState != GameCanvas.NO_ACTION || moved)){
            moved = false;
            // Keys 4, 3, 1 and 2 move up, down, left and right. Up and down clamp to 0 and
            // screenHeight - 40, a wider range than setPosition allows.
            switch(keyState){
                case 4:
                    // Consecutive moves step 5, then 7, then 7 after that: shakeCount 2 gives 8,
                    // capped to 7.
                    if (shakeCount<3){
                        shakeCount++;
                        shakeAmount = 2+3*shakeCount;
                        if (shakeAmount>7) shakeAmount = 7;
                    } else
                        shakeAmount = 7;

                    cameraY-=shakeAmount;
                    if (cameraY < 0) cameraY = 0;
                    break;

                case 3:
                    if (shakeCount<3){
                        shakeCount++;
                        shakeAmount = 2+3*shakeCount;
                        if (shakeAmount>7) shakeAmount = 7;
                    } else
                        shakeAmount = 7;

                    cameraY+=shakeAmount;
                    if (cameraY > ScreenLayout.screenHeight - 40) cameraY = ScreenLayout.screenHeight - 40;
                    break;

                case 1:
                    if (shakeCount<3){
                        shakeCount++;
                        shakeAmount = 2+3*shakeCount;
                        if (shakeAmount>7) shakeAmount = 7;
                    } else
                        shakeAmount = 7;

                    cameraX-=shakeAmount;
                    if (cameraX < (ScreenLayout.screenWidth)/2) cameraX = (ScreenLayout.screenWidth)/2;
                    break;

                case 2:
                    if (shakeCount<3){
                        shakeCount++;
                        shakeAmount = 2+3*shakeCount;
                        if (shakeAmount>7) shakeAmount = 7;
                    } else
                        shakeAmount = 7;

                    cameraX+=shakeAmount;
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
