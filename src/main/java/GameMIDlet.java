/*
 * Entry point that shows a single GameCanvas and initialises it only on the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	//声明画布
	private GameCanvas gameCanvas = new GameCanvas(this);
	public static Display display;
	
	public GameMIDlet() {
	}
	
	/**
	 * Runs on the first start and on each resume: a canvas in state 5 is flagged to resume,
	 * otherwise sound is stopped, and display doubles as the first-start marker so that init runs
	 * once.
	 */
	public void startApp() {
		//set音乐
		if(gameCanvas.state == 5) gameCanvas.resumePending = true;
		else GameSettings.stopSound();
		
		if(display == null) {
			//获取系统的Display
			display = Display.getDisplay(this);
			gameCanvas.init();
		}
		
		//把gameCanvas设置成要显示的
		display.setCurrent(gameCanvas);
	}
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
		//shutdown gameCanvas
		gameCanvas.shutdown();
	}
	
	public void quitApp() {
		//shutdown 执行两次: 直接调用一次, destroyApp 中再调用一次
		gameCanvas.shutdown();
		this.destroyApp(true);
		this.notifyDestroyed();
	}

}
