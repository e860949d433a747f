/*
 * Runs a career time trial on track 14 and checks that the player's time takes record 112, both in
 * memory and after a restart.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerTimeTrialTest {
    @Test
    public void aCareerTimeTrialRecordsOnTheCareerTrack() throws Exception {
        Phone.startStepped();
        Phone.toMainMenu();
        Phone.toCareerMenu();
        Phone.choose(2);
        Phone.reach(39, 5);
        Phone.choose(1);
        Phone.reach(51, 5);
        Phone.choose(5);
        Phone.reach(39, 5);
        Phone.choose(0);
        Phone.reach(3, 200);
        Phone.ride(3000);
        Phone.reach(50, 5);
        // 112 is 14 * 8 + 0, the first of track 14's eight records.
        assertEquals("PLAYER", CarData.recordNames[112].trim());
        assertEquals("PLAYER", Phone.restart().getProperty("record112"));
    }
}
