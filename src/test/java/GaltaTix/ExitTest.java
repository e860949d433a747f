/*
 * Plays the game with its own loop running and real key events, from the language screen through
 * the splash to the main menu. There it opens screen 60 with the right soft key, moves down one
 * row and fires, then checks that the canvas let go of its strings and runner.
 */
package GaltaTix;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Leaving the game ends it through GameMidlet.quit, which shuts the canvas down.
 */
public class ExitTest {
    @Test
    public void yesOnTheQuitScreenOfTheMainMenuLeavesTheGame() throws Exception {
        RaceCanvas canvas = Phone.start();
        Phone.await(24);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.await(25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(60);
        Phone.press(Phone.key(Canvas.DOWN));
        Phone.press(Phone.key(Canvas.FIRE));
        assertNull(canvas.strings);
        assertNull(canvas.runner);
    }
}
