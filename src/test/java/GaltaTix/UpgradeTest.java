package GaltaTix;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UpgradeTest {
    /**
     * From the start, riding straight: frames to reach speed 300, then the speed lost in 10
     * frames of braking, the lane moved by 6 frames of steering left, and, back on the throttle,
     * the frames from speed 400 to 440.
     */
    private static int[] practice(RaceCanvas canvas) {
        int[] ride = new int[4];
        Phone.steer(true, Canvas.UP);
        // Frames from standstill until speed 300.
        for (; RaceCanvas.carSpeed[0] < 300; ride[0]++) {
            Phone.frames(1);
        }
        Phone.steer(false, Canvas.UP);
        Phone.steer(true, Canvas.DOWN);
        int speed = RaceCanvas.carSpeed[0];
        Phone.frames(10);
        // More speed lost means stronger brakes.
        ride[1] = speed - RaceCanvas.carSpeed[0];
        Phone.steer(false, Canvas.DOWN);
        Phone.steer(true, Canvas.UP);
        Phone.steer(true, Canvas.LEFT);
        int lane = RaceCanvas.carLane[0];
        Phone.frames(6);
        // Steering left lowers carLane, so ride[2] is positive and larger means a sharper turn.
        ride[2] = lane - RaceCanvas.carLane[0];
        // Steered from here on, so the drift from the left turn is taken back before the top-speed
        // measure.
        while (RaceCanvas.carSpeed[0] < 400) {
            Phone.steeredFrame();
        }
        for (; RaceCanvas.carSpeed[0] < 440; ride[3]++) {
            Phone.steeredFrame();
        }
        Phone.steer(false, Canvas.UP);
        return ride;
    }

    @Test
    public void eachStatThePointsGoToChangesHowTheBikeRides() throws Exception {
        RaceCanvas canvas = Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(0);
        int[][] rides = new int[4][];
        for (int stat = 0; stat < 4; stat++) {
            Phone.reach(26, 5);
            Phone.choose(1);
            Phone.reach(41, 5);
            Phone.choose(0);
            Phone.choose(0);
            Phone.reach(47, 5);
            // Stat rows by the assertions below: 0 turning, 1 braking, 2 top speed, 3
            // acceleration.
            for (int row = 0; row < stat; row++) {
                Phone.tapAction(Canvas.DOWN);
            }
            Phone.spendPoints(18);
            Phone.choose(0);
            Phone.reach(49, 5);
            Phone.choose(0);
            Phone.reach(3, 200);
            rides[stat] = practice(canvas);
            // Backs out to screen 65 and starts over, so each run's points go only to the stat
            // under test.
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.choose(1);
            Phone.choose(1);
            Phone.reach(49, 5);
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.reach(65, 5);
            Phone.choose(1);
        }
        // All points in turning, braking, top speed or acceleration against a bike with none there.
        assertTrue(rides[0][2] > rides[2][2]);
        assertTrue(rides[1][1] > rides[0][1]);
        // Fewer frames from 400 to 440 means more speed at the top end.
        assertTrue(rides[2][3] < rides[0][3]);
        assertTrue(rides[3][0] < rides[0][0]);
    }
}
