package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void aQuickRaceAgainstSevenRivalsEndsAfterItsLapsWithTheResults() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.reach(26, 10);
        Phone.choose(0);
        Phone.reach(32, 10);
        Phone.choose(1);
        Phone.reach(33, 10);
        Phone.choose(6);
        Phone.reach(32, 10);
        assertEquals(6, RaceCanvas.trackIndex);
        Phone.choose(0);
        Phone.reach(3, 200);
        // Slots 0 to 7 are the riders; the gantry is the first slot from 8 on with type 2.
        int gantry = 8;
        while (RaceCanvas.entityType[gantry] != 2) {
            gantry++;
        }
        for (int rider = 1; rider < 8; rider++) {
            assertEquals(1, RaceCanvas.entityType[rider]);
            // The first crossing of the gantry, which starts the lap count, is ahead of the grid.
            assertTrue(RaceCanvas.carDistance[gantry] > RaceCanvas.carDistance[rider]);
        }
        // ride stops once the bike has stood still for 40 frames; screen 3 still showing means the
        // finish alone does not leave the race.
        Phone.ride(3000);
        assertEquals(3, canvas.screenState);
        assertEquals(0, RaceCanvas.carSpeed[0]);
        // One lap of track 6 is 360000 units, ridden from the first crossing of the gantry.
        assertTrue(RaceCanvas.carDistance[0] > 360000 && RaceCanvas.carDistance[0] < 420000);
        // Right soft leaves the finished race for screen 26.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(26, canvas.screenState);
    }
}
