/*
 * Sets 4 laps and sound off from the options menu and checks that the credits screen animates
 * without input. It then restarts the game in a new VM and checks both settings are read back from
 * the record store.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void lapsAndSoundAreSetAndSavedAndTheCreditsScroll() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.reach(28, 5);
        Phone.choose(0);
        Phone.reach(40, 5);
        // Row 3 of the laps screen, 40, gives 4 laps.
        Phone.choose(3);
        Phone.reach(28, 5);
        assertEquals(4, RaceCanvas.lapCount);
        Phone.choose(1);
        Phone.reach(54, 5);
        // Row 0 of the sound screen, 54, sets soundEnabled to 0.
        Phone.choose(0);
        Phone.reach(28, 5);
        assertEquals(0, RaceCanvas.soundEnabled);
        Phone.choose(2);
        Phone.reach(56, 5);
        Phone.frames(30);
        int[] before = Phone.pixels();
        // With no key pressed, five more frames still change the pixels, so the credits move by
        // themselves.
        Phone.frames(5);
        assertFalse(Arrays.equals(before, Phone.pixels()));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(28, canvas.screenState);
        Properties game = Phone.restart();
        assertEquals("4", game.getProperty("laps"));
        assertEquals("0", game.getProperty("sound"));
    }
}
