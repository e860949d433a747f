package GaltaTix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the phone calls: it makes the canvas, shows it and sets its loop going.
 */
public final class GameMidlet extends MIDlet {
    RaceCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume, so the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new RaceCanvas(this);
            canvas.startup();
            canvas.runner = new Thread(canvas);
            canvas.runner.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.shutdown();
    }

    /**
     * Called from the loop when the player leaves the game.
     */
    public final void quit() {
        // Runs the shutdown before telling the platform the MIDlet is gone.
        destroyApp(true);
        notifyDestroyed();
    }
}
