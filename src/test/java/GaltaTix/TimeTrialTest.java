package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTrialTest {
    @Test
    public void theBestLapOfATimeTrialIsARecordThatComesBackAtTheNextStart() throws Exception {
        Phone.startStepped();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.reach(26, 5);
        Phone.choose(2);
        Phone.reach(31, 5);
        Phone.choose(0);
        Phone.reach(3, 200);
        for (int rider = 1; rider < 8; rider++) {
            // -1 marks an empty slot: a time trial has no rivals.
            assertEquals(-1, RaceCanvas.entityType[rider]);
        }
        Phone.ride(3000);
        Phone.reach(50, 5);
        // A lap drawn as fast as the test can draw beats every default record of track 0.
        assertEquals("PLAYER", CarData.recordNames[0].trim());
        // Reading the record in a new VM shows that it was saved, not only held in memory.
        assertEquals("PLAYER", Phone.restart().getProperty("record0"));
    }
}
