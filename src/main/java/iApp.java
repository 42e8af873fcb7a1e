/*
 * MIDlet entry point: the constructor builds the game canvas and gets the Display, startApp shows
 * the canvas and destroyApp stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
	public static Display display;
	public static GameCanvas canvas;
	public static iApp instance;

	public iApp() {
		instance = this;
		canvas = new GameCanvas();
		display = Display.getDisplay(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopSound();
	}

	public void startApp() {
		display.setCurrent(canvas);
	}
}
