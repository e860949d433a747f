/*
 * Runs a two-lap time trial on each of the 15 tracks in weather 3 at difficulty 2. It counts a
 * gantry crossing when a gantry slot's carRank falls from 20 or more to below 20 across one frame.
 * The player's distance between two crossings must match the track's LAPS entry, and without
 * steering the bike must leave the road.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TrackTest {
    /**
     * RaceCanvas's lap length of each track, by which it wraps the rivals' ranks.
     */
    private static final int[] LAPS = {403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200, 287000,
            355500, 352000, 324000, 276500};
    /**
     * Gantry ranks saved before each frame, for slots 8 to 29; -1 marks a slot that holds no
     * gantry.
     */
    private static final int[] ranks = new int[30];
    private static int crossings;
    private static int crossedAt;

    /**
     * One frame; counts the player's crossings of the start/finish gantry.
     */
    private static void frame(boolean steered) {
        for (int slot = 8; slot < 30; slot++) {
            ranks[slot] = RaceCanvas.entityType[slot] == 2 ? RaceCanvas.carRank[slot] : -1;
        }
        if (steered) {
            Phone.steeredFrame();
        } else {
            Phone.frames(1);
        }
        for (int slot = 8; slot < 30; slot++) {
            if (ranks[slot] >= 20 && RaceCanvas.entityType[slot] == 2 && RaceCanvas.carRank[slot] < 20) {
                crossings++;
                // The player's distance at the latest crossing, which lap start and lap end are
                // read from.
                crossedAt = RaceCanvas.carDistance[0];
            }
        }
    }

    /**
     * From the main menu, or the time trial menu of the last track, to a time trial on track.
     */
    private static void timeTrialOn(int track) {
        // Only track 0 starts from the main menu; every later track starts from the time trial
        // menu that the previous track's results return to.
        if (track == 0) {
            Phone.choose(0);
            Phone.choose(2);
        }
        // Tracks 9 to 14 are reached through the career menu's row 2, after two right soft taps
        // back out of the first time trial menu.
        if (track == 9) {
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.toCareerMenu();
            Phone.choose(2);
        }
        // Conditions are set only on tracks 0 and 9 and carry over to the tracks after them, as
        // the weather check on every track shows.
        if (track % 9 == 0) {
            // The worst grip: storm weather, and below the hardest conditions.
            Phone.choose(3);
            Phone.choose(3);
        }
        Phone.choose(1);
        // Rows restart at 9 in the second menu, so track 12 is row 12 % 9 = 3.
        Phone.choose(track % 9);
        RaceCanvas.difficulty = 2;
        Phone.choose(0);
        Phone.reach(3, 200);
    }

    @Test
    public void everyTrackLoadsAndItsLapIsItsLengthWithBendsThatNeedButNeverBeatFullLean() throws Exception {
        Phone.startStepped();
        Phone.toMainMenu();
        // Options row 0, then row 1 on the laps screen, sets 2 laps, and the right soft key backs
        // out to the main menu.
        Phone.choose(2);
        Phone.choose(0);
        Phone.choose(1);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, RaceCanvas.lapCount);
        for (int track = 0; track < 15; track++) {
            timeTrialOn(track);
            assertEquals(track, RaceCanvas.trackIndex);
            assertEquals(3, RaceCanvas.weather);
            crossings = 0;
            int lapStart = 0;
            int segment = 0;
            Phone.steer(true, Canvas.UP);
            for (int frame = 0; frame < 3000 && crossings < 2; frame++) {
                frame(true);
                // The segment count ends as one more than the largest lapProgress seen, and it
                // sets the lap tolerance.
                segment = Math.max(segment, RaceCanvas.lapProgress[0] + 1);
                if (crossings == 1) {
                    // Zero means not yet set, so lapStart keeps the first crossing's distance.
                    lapStart = lapStart == 0 ? crossedAt : lapStart;
                    assertTrue(Math.abs(RaceCanvas.carLane[0]) <= 320);
                }
            }
            assertEquals(2, crossings);
            // The tolerance is 1500 per segment: with 40 segments, a lap measured 59999 from its
            // LAPS entry still passes.
            assertTrue(Math.abs(crossedAt - lapStart - LAPS[track]) < segment * 1500);
            // Unsteered, a bend takes the bike off the road.
            boolean offRoad = false;
            // The throttle stays held and both steering keys are released.
            Phone.steer(false, Canvas.LEFT);
            Phone.steer(false, Canvas.RIGHT);
            for (int frame = 0; frame < 3000 && !offRoad; frame++) {
                frame(false);
                offRoad = Math.abs(RaceCanvas.carLane[0]) > 320;
            }
            assertTrue(offRoad);
            // Finishes the race, then leaves screen 50 with the right soft key for the next track.
            Phone.ride(6000);
            Phone.reach(50, 5);
            Phone.tap(Phone.RIGHT_SOFT);
        }
    }
}
