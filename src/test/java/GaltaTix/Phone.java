package GaltaTix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone, as the phone starts it, and plays it: keys
 * go through the canvas's key events; frames are either the game's own loop or, to keep races
 * short, drawn by the test with the loop stopped.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameMidlet midlet;
    static RaceCanvas canvas;
    private static Graphics graphics;

    static RaceCanvas start() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "GaltaTix.GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        graphics = Image.createImage(canvas.screenWidth, canvas.screenHeight).getGraphics();
        return canvas;
    }

    /**
     * Starts the game and stops its loop, so that the test draws each frame.
     */
    static RaceCanvas startStepped() throws Exception {
        start();
        canvas.runner = null;
        Thread.sleep(300);
        return canvas;
    }

    static int key(int action) {
        return canvas.getKeyCode(action);
    }

    static void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            canvas.paint(graphics);
        }
    }

    /**
     * One press and release, as short as a tap on the phone, then frames enough to act on it.
     */
    static void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    static void tapAction(int action) {
        tap(key(action));
    }

    /**
     * Moves the selection to the top, then down to row, and selects it.
     */
    static void choose(int row) {
        for (int step = 0; step < 9; step++) {
            tapAction(Canvas.UP);
        }
        for (int step = 0; step < row; step++) {
            tapAction(Canvas.DOWN);
        }
        tapAction(Canvas.FIRE);
    }

    /**
     * Draws frames until the screen is reached; fails after maxFrames.
     */
    static void reach(int screen, int maxFrames) {
        for (int frame = 0; frame < maxFrames && canvas.screenState != screen; frame++) {
            frames(1);
        }
        if (canvas.screenState != screen) {
            throw new AssertionError("screen " + canvas.screenState + " instead of " + screen);
        }
    }

    /**
     * From the language screen through the loading bar and splash to the main menu.
     */
    static void toMainMenu() throws InterruptedException {
        reach(24, 100);
        tapAction(Canvas.FIRE);
        reach(1, 100);
        Thread.sleep(2600);
        reach(25, 10);
    }

    /**
     * Rides with the throttle held, steering back toward the middle of the road, until the bike
     * has stood still for 10 frames (the finish), the screen changes from the race, or maxFrames
     * pass.
     */
    static void ride(int maxFrames) {
        canvas.keyPressed(key(Canvas.UP));
        int still = 0;
        for (int frame = 0; frame < maxFrames && canvas.screenState == 3 && still < 10; frame++) {
            steer(RaceCanvas.carLane[0] > 30, Canvas.LEFT);
            steer(RaceCanvas.carLane[0] < -30, Canvas.RIGHT);
            frames(1);
            if (RaceCanvas.carSpeed[0] == 0 && RaceCanvas.carDistance[0] > 5000) {
                still++;
            } else {
                still = 0;
            }
        }
        canvas.keyReleased(key(Canvas.UP));
        canvas.keyReleased(key(Canvas.LEFT));
        canvas.keyReleased(key(Canvas.RIGHT));
        frames(2);
    }

    private static void steer(boolean held, int action) {
        if (held) {
            canvas.keyPressed(key(action));
        } else {
            canvas.keyReleased(key(action));
        }
    }
}
