/*
 * Opens the help pages from the fourth main-menu row and steps through screens 29 and 30 with the
 * left soft key to screen 70. Screen snapshots then show that DOWN pages the text, stops at the
 * end and UP returns to the top.
 */
package GaltaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
    @Test
    public void theHelpPagesFollowEachOtherAndUpAndDownPageTheirText() throws Exception {
        Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.reach(29, 5);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.reach(30, 5);
        Phone.tap(Phone.LEFT_SOFT);
        Phone.reach(70, 5);
        Phone.frames(30);
        int[] top = Phone.pixels();
        Phone.tapAction(Canvas.DOWN);
        int[] paged = Phone.pixels();
        assertFalse(Arrays.equals(top, paged));
        // Paging stops at the last line.
        for (int line = 0; line < 30; line++) {
            Phone.tapAction(Canvas.DOWN);
        }
        int[] end = Phone.pixels();
        Phone.tapAction(Canvas.DOWN);
        assertArrayEquals(end, Phone.pixels());
        // Thirty-one UP taps cover the thirty DOWN taps plus the refused one, so however early
        // paging stopped, the page must be back at its top.
        for (int line = 0; line < 31; line++) {
            Phone.tapAction(Canvas.UP);
        }
        assertArrayEquals(top, Phone.pixels());
    }
}
