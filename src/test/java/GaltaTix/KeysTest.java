/*
 * Checks how key events turn into GameBase.keyState across frames. A held DOWN keeps bit 2 through
 * ten frames and clears after release, and a FIRE pressed and released between frames still acts
 * on the next frame.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
    @Test
    public void aHeldKeyMovesTheMenuOnceAndATapBetweenFramesIsTaken() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        canvas.keyPressed(Phone.key(Canvas.DOWN));
        Phone.frames(10);
        assertEquals(2, GameBase.keyState & 2);
        canvas.keyReleased(Phone.key(Canvas.DOWN));
        Phone.frames(2);
        assertEquals(0, GameBase.keyState);
        canvas.keyPressed(Phone.key(Canvas.FIRE));
        canvas.keyReleased(Phone.key(Canvas.FIRE));
        Phone.frames(1);
        assertEquals(66, canvas.screenState);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(25, canvas.screenState);
        // The right soft key sets bit 0x200 on the press, before any frame, while its action waits
        // for the frame after release, which opens screen 60.
        canvas.keyPressed(Phone.RIGHT_SOFT);
        assertEquals(0x200, GameBase.keyState);
        canvas.keyReleased(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertEquals(60, canvas.screenState);
    }
}
