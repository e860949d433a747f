package GaltaTix;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Leaving the game ends it through GameMidlet.quit, which shuts the canvas down.
 */
public class LanguageScreenExitTest {
    @Test
    public void theRightSoftKeyOnTheLanguageScreenLeavesTheGame() throws Exception {
        RaceCanvas canvas = Phone.start();
        Phone.await(24);
        // On screen 24 the right soft key quits at once, with no confirming screen.
        Phone.press(Phone.RIGHT_SOFT);
        assertNull(canvas.strings);
        assertNull(canvas.runner);
    }
}
