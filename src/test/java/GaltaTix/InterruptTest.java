/*
 * Imitates a phone call by showing a Form over the canvas and then the canvas again, and checks
 * where the game resumes. A race comes back on its pause menu, 53, and the options menu, 28, comes
 * back on screen 71, whose row 0 returns to 28.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {
    private static void interrupt(RaceCanvas canvas) throws InterruptedException {
        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("Call"));
        // The sleeps give the display time to deliver the hide and show to the canvas before
        // frames are drawn.
        Thread.sleep(500);
        display.setCurrent(canvas);
        Thread.sleep(500);
        Phone.frames(2);
    }

    @Test
    public void aRaceHiddenAndShownOpensItsPauseMenuAndAMenuScreenComesBackThroughScreen71() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.toQuickRace();
        interrupt(canvas);
        assertEquals(53, canvas.screenState);
        // Row 1 of the pause menu and then row 1 of screen 62 lead back to the main menu, as in
        // the pause test.
        Phone.choose(1);
        Phone.choose(1);
        Phone.reach(25, 5);
        Phone.choose(2);
        Phone.reach(28, 5);
        interrupt(canvas);
        assertEquals(71, canvas.screenState);
        Phone.choose(0);
        assertEquals(28, canvas.screenState);
    }
}
