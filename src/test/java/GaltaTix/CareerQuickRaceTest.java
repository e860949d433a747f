/*
 * Drives the stepped game from the career menu into a quick race and checks it runs in career
 * mode, teamMode 9, with every rival slot 1 to 7 holding type 1. After a long ride the player's
 * speed is 0, and the right soft key leaves to screen 27.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerQuickRaceTest {
    @Test
    public void aCareerQuickRaceRunsOnACareerTrackAndReturnsToTheCareerMenu() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.toCareerMenu();
        Phone.choose(0);
        Phone.reach(37, 5);
        Phone.choose(1);
        Phone.reach(51, 5);
        Phone.choose(5);
        Phone.reach(37, 5);
        // Index 14 is the last of the 15 tracks that CarData's record tables cover.
        assertEquals(14, RaceCanvas.trackIndex);
        Phone.choose(0);
        Phone.reach(3, 200);
        assertEquals(9, RaceCanvas.teamMode);
        for (int rider = 1; rider < 8; rider++) {
            assertEquals(1, RaceCanvas.entityType[rider]);
        }
        Phone.ride(3000);
        assertEquals(0, RaceCanvas.carSpeed[0]);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(27, canvas.screenState);
    }
}
