/*
 * MIDlet entry point: the constructor stores itself, a new GameCanvas and the Display in static
 * fields, startApp shows the canvas, and exitApp stops sound before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet midlet;
    public static Display display;
    public static GameCanvas game;

    public MainMidlet() {
        midlet = this;
        game = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
    }

    public static void exitApp() {
        midlet.destroyApp(true);
        game = null;
        midlet.notifyDestroyed();
        midlet = null;
    }

    public void pauseApp() {
    }

    public void startApp() {
        display.setCurrent(game);
    }

}
