/*
 * Creates the game canvas once, shows it and starts it each time startApp runs; pausing does
 * nothing, and destroy ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet: shows the game canvas and starts its loop. */
public class MainMid extends MIDlet {
    private GameScreen2 canvas;

    protected void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, so the canvas is kept rather than rebuilt.
        if (canvas == null) {
            canvas = new GameScreen2(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }
}
