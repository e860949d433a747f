/*
 * Pauses a quick race with the right soft key and checks the player's distance stays frozen for 20
 * frames. It resumes with row 0, then pauses again and leaves through screen 62 to the main menu.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuResumesTheRaceOrQuitsToTheMainMenu() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.toQuickRace();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(53, 5);
        int distance = RaceCanvas.carDistance[0];
        Phone.frames(20);
        assertEquals(distance, RaceCanvas.carDistance[0]);
        Phone.choose(0);
        Phone.reach(3, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.choose(1);
        Phone.reach(62, 5);
        Phone.choose(1);
        Phone.reach(25, 5);
    }
}
