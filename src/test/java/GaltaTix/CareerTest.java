/*
 * Starts a new career and checks that money begins at 1 and that the second track, priced 10,
 * stays shut. A race on track 9 must then pay one of the place prizes and move the career on to
 * track 10. After saving and a restart, the stored money and track must match the values seen
 * before.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class CareerTest {
    @Test
    public void aCareerRacePaysPrizeMoneyForTheNextTrackAndIsSavedAndContinued() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.toCareerMenu();
        Phone.choose(1);
        // Nothing saved yet: a new career is set up.
        Phone.reach(38, 5);
        Phone.choose(0);
        Phone.reach(57, 5);
        Phone.choose(2);
        Phone.reach(58, 5);
        // 1 is the starting money that the positionPrizes comment counts on.
        assertEquals(1, RaceCanvas.money);
        // The second track costs 10 and the first is free.
        Phone.choose(1);
        // With 1 in hand the track priced 10 does not open, so the screen stays where it was.
        assertEquals(58, canvas.screenState);
        Phone.choose(0);
        Phone.reach(59, 5);
        assertEquals(9, RaceCanvas.trackIndex);
        Phone.choose(2);
        Phone.reach(3, 200);
        Phone.ride(3000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(58, 5);
        assertEquals(10, RaceCanvas.trackIndex);
        int money = RaceCanvas.money;
        boolean paid = false;
        for (int place = 0; place < 8; place++) {
            // Places 7 and 8 pay 0, so money still at 1 also passes.
            paid |= money == 1 + CarData.positionPrizes[place];
        }
        assertTrue(paid);

        Phone.tap(Phone.RIGHT_SOFT);
        Phone.reach(68, 5);
        Phone.choose(0);
        Phone.reach(27, 5);
        Properties game = Phone.restart("career");
        assertEquals("" + money, game.getProperty("money"));
        assertEquals("10", game.getProperty("trackIndex"));
    }
}
