package ranger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its thread once. */
public class Ranger extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp also runs on every resume; the canvas and its thread are made only once.
        boolean first = canvas == null;
        if (first) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (first) {
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    /** Ends the application; the canvas calls this from its exit menu. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
