/*
 * Picks track 2 on the quick race's track screen, backs out, and starts a new championship through
 * its stat screens. It checks the championship begins at race 1 on track 0, not on the track
 * chosen before.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewChampionshipTest {
    @Test
    public void aNewChampionshipStartsAtRoundOneOnTrackZeroWhateverTheQuickRaceChose() throws Exception {
        Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(0);
        Phone.reach(32, 10);
        Phone.choose(1);
        Phone.reach(33, 10);
        Phone.choose(2);
        Phone.reach(32, 10);
        assertEquals(2, RaceCanvas.trackIndex);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(26, 5);
        Phone.choose(1);
        Phone.reach(41, 5);
        Phone.choose(0);
        Phone.reach(46, 5);
        Phone.choose(0);
        Phone.reach(47, 5);
        // All 18 points go into the first stat row, confirmed with the left soft key.
        Phone.spendPoints(18);
        Phone.reach(48, 5);
        Phone.choose(0);
        Phone.reach(49, 5);
        assertEquals(1, RaceCanvas.raceNumber);
        assertEquals(0, RaceCanvas.trackIndex);
    }
}
