/*
 * Walks one championship round from a new setup to the next round. It enters a one-letter name,
 * picks a bonus and a part, spends 18 stat points, and checks that only the next round opens. It
 * then rides the sessions, including a pause with a retry and a weekend race restarted from its
 * pause menu. Afterwards it checks the points table and the round and track counters, and that the
 * saved championship reads back the same after a restart.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void aChampionshipRoundRunsFromTheSetupToTheNextRoundAndIsSavedAndContinued() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(1);
        // Nothing saved yet: a new championship is set up.
        Phone.reach(41, 5);
        Phone.choose(1);
        Phone.reach(42, 5);
        for (int letter = 0; letter < 6; letter++) {
            Phone.tapAction(Canvas.FIRE);
        }
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(42, canvas.screenState);
        for (int row = 0; row < 4; row++) {
            Phone.tapAction(Canvas.UP);
        }
        Phone.tapAction(Canvas.FIRE);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(41, 5);
        assertEquals("B", String.valueOf(RaceCanvas.playerName).trim());
        Phone.choose(3);
        Phone.reach(44, 5);
        Phone.choose(2);
        assertEquals(5, RaceCanvas.bonusIndex);
        Phone.choose(4);
        Phone.reach(45, 5);
        Phone.choose(3);
        assertEquals(3, RaceCanvas.partIndex);
        Phone.choose(0);
        Phone.reach(46, 5);
        Phone.choose(1);
        Phone.reach(47, 5);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(47, canvas.screenState);
        Phone.spendPoints(18);
        Phone.reach(48, 5);
        // Only the next round opens.
        Phone.choose(1);
        assertEquals(48, canvas.screenState);
        Phone.choose(0);
        Phone.reach(49, 5);

        Phone.choose(0);
        Phone.reach(3, 200);
        // Rival slot 1 holds -1 in this session, while slot 7 holds type 1 in the weekend race
        // below.
        assertEquals(-1, RaceCanvas.entityType[1]);
        Phone.ride(3000);
        Phone.reach(49, 5);

        Phone.choose(1);
        Phone.reach(3, 200);
        Phone.ride(1300);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(53, 5);
        Phone.choose(1);
        Phone.reach(62, 5);
        Phone.choose(1);
        Phone.reach(3, 5);
        Phone.frames(2);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(49, 5);

        Phone.choose(2);
        Phone.reach(3, 200);
        // The qualifying lap, faster than every target time, puts the player on pole.
        assertEquals(50 << 4, RaceCanvas.carDistance[0]);
        assertEquals(1, RaceCanvas.entityType[7]);
        // A weekend race can be restarted from its pause menu.
        Phone.ride(50);
        // The right soft key pauses, and the next two choices restart the same race instead of
        // leaving it.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(63, 5);
        Phone.choose(1);
        Phone.reach(64, 5);
        Phone.choose(1);
        Phone.reach(3, 200);
        // The restart puts the player back at the same pole distance, 50 << 4 = 800.
        assertEquals(50 << 4, RaceCanvas.carDistance[0]);
        Phone.ride(3000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.RIGHT_SOFT);
        int total = 0;
        for (int rider = 0; rider < 8; rider++) {
            total += RaceCanvas.prizeMoney[rider];
        }
        // One finished race hands out each place once, so the eight totals add to 77, the sum of
        // CarData.positionPoints.
        assertEquals(20 + 15 + 12 + 10 + 8 + 6 + 4 + 2, total);
        // raceNumber 2 and trackIndex 1 mark the move to the following round.
        assertEquals(2, RaceCanvas.raceNumber);
        assertEquals(1, RaceCanvas.trackIndex);
        // If the game stops on screen 52, every remaining stat point is spent before the test
        // waits for screen 49.
        if (canvas.screenState == 52) {
            Phone.spendPoints(RaceCanvas.statPoints);
        }
        Phone.reach(49, 5);
        // Slot 0 of prizeMoney is the player's total, and the saved profile's points must match
        // it.
        int points = RaceCanvas.prizeMoney[0];

        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(48, 5);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(65, 5);
        Phone.choose(0);
        Phone.reach(26, 5);
        Properties game = Phone.restart("championship");
        assertEquals("2", game.getProperty("raceNumber"));
        assertEquals("1", game.getProperty("trackIndex"));
        assertEquals("" + points, game.getProperty("points"));
        assertEquals("B", game.getProperty("name"));
        // Every place pays at least 2 points, so after a first round the player's total is above
        // 0.
        assertTrue(points > 0);
    }
}
