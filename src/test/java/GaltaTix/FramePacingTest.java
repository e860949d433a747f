/*
 * Stops the game's loop and calls tick by hand ten times, checking that each call ends 70 to 150
 * ms after the previous one, so tick itself waits out the frame period.
 */
package GaltaTix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FramePacingTest {
    @Test
    public void consecutiveTicksKeepTheFramePeriod() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        long last = System.currentTimeMillis();
        for (int tick = 0; tick < 10; tick++) {
            canvas.tick();
            long now = System.currentTimeMillis();
            assertTrue(now - last >= 70 && now - last < 150);
            last = now;
        }
    }
}
