/*
 * Sets up a live three-lap race on track 0 so that the player crosses the line and the three
 * others trail by fixed distances. It checks that the player's place, time and first-place sound
 * come from the live finish. The remaining places are filled from distance once Select is pressed.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Finish order and times in a live single race on track 0. */
public class FinishTest {
    @Test
    public void firstPlaceJingleThenEstimatedPlacesFollowDistance() {
        Phone p = Phone.atMenu("memory");
        GameCanvas c = p.canvas;
        p.key(Phone.SELECT).until(6, 40).settle().key(Phone.SELECT).until(7, 40).settle();
        p.key(Phone.SELECT).until(8, 40).settle().key(Phone.SELECT).until(0, 40);
        for (int i = 0; i < 200 && c.raceTick < 60; i++) {
            p.frames(1);
        }
        final int[] s = c.carStates;
        // Slot 8 is total distance in units of 1 << 16 per road segment, so three laps is the
        // profile length shifted, times 3.
        final int laps = (c.roadProfile.length << 16) * 3;
        // Cars 1 to 3 trail by 50000, 150000 and 100000, which should place them 1, 3, 2.
        final int[] behind = {0, 50000, 150000, 100000};
        p.run(() -> {
            for (int car = 0; car < 4; car++) {
                s[car * 19 + 8] = car == 0 ? laps + 36000 : laps - behind[car];
                // Slot 3 is the same distance taken within one lap.
                s[car * 19 + 3] = s[car * 19 + 8] % (laps / 3);
                s[car * 19 + 1] = (car * 40 - 60) << 8;
                s[car * 19 + 6] = 2000;
            }
        });
        // Drives a frame at a time with Up held, for at most 20 frames, until the player's place
        // leaves -1.
        for (int i = 0; i < 20 && s[17] == -1; i++) {
            p.hold(Phone.UP).frames(1);
        }
        p.release(Phone.UP);
        assertEquals(0, s[17]);
        assertEquals(0, c.finishOrder[0]);
        // Car 1 has not finished yet, so only the player's place comes from the live race.
        assertEquals(-1, s[19 + 17]);
        // The finish time is raceTick - 48, allowing one tick either way.
        assertEquals(c.raceTick - 48, s[18], 1);
        assertEquals(3, c.currentSound);
        // Select fills the other places by remaining distance: the car 50000 behind, then 100000,
        // then 150000.
        p.hold(Phone.SELECT).frames(2).release(Phone.SELECT);
        assertEquals(4, c.finishedCount);
        assertEquals(1, c.finishOrder[1]);
        assertEquals(3, c.finishOrder[2]);
        assertEquals(2, c.finishOrder[3]);
        for (int k = 1; k < 4; k++) {
            assertEquals(k, s[c.finishOrder[k] * 19 + 17]);
            assertTrue("times rise with places", s[c.finishOrder[k - 1] * 19 + 18] < s[c.finishOrder[k] * 19 + 18]);
        }
        p.until(11, 40).stop();
    }
}
