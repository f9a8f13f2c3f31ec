import javax.microedition.lcdui.Font;

/**
 * Shared screen metrics. Width, height and the frame time threshold (ms) are mutable statics;
 * the font metrics are fixed when the class loads.
 */
public final class ScreenLayout {
    public static int minFrameTime = 40;
	public static int screenHeight = 240;
	public static int screenWidth = 320;
    public static final Font font = Font.getFont(
                                        Font.FACE_SYSTEM,
                                        Font.STYLE_PLAIN,
                                        Font.SIZE_SMALL
                                    );
    public static final int fontHeight  = font.getHeight();
    public static final int wideCharWidth = font.stringWidth("宽");
}
