/*
 * Fires once on the language screen with the game's own loop running and polls every 25 ms, for 20
 * seconds at most. It checks that loading, 0, and the splash, 1, both appear before the main menu,
 * 25, with 216 strings loaded.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameLoopLeadsFromTheLanguageScreenToTheMainMenu() throws Exception {
        RaceCanvas canvas = Phone.start();
        assertEquals(24, canvas.screenState);
        canvas.keyPressed(Phone.key(Canvas.FIRE));
        canvas.keyReleased(Phone.key(Canvas.FIRE));
        boolean loading = false;
        boolean splash = false;
        for (int wait = 0; wait < 800 && canvas.screenState != 25; wait++) {
            // The flags use |= so a screen seen once stays counted after the game moves past it.
            loading |= canvas.screenState == 0;
            splash |= canvas.screenState == 1;
            Thread.sleep(25);
        }
        assertTrue(loading && splash);
        assertEquals(25, canvas.screenState);
        assertEquals(216, canvas.strings.length);
    }
}
