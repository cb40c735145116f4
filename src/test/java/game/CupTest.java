/*
 * Plays the three cups in order on file-backed storage, checking points, standings, unlocks and
 * result lines after every race. The first race is driven live with Up held, and the others get a
 * forced finishing order. Partway through the second cup the phone is stopped and restarted, and
 * the cup resumes from the continue screen. expected carries each character's running total across
 * races and across the restart.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: a player wins the three cups, with a restart in the middle of the second. */
public class CupTest {
    /**
     * Cup points per character, rebuilt race by race; it is cleared at each cup's first race.
     */
    private final int[] expected = new int[4];
    private Phone phone;

    @Test
    public void threeCupsWonUnlockTracksAndEndWithThePicture() {
        Phone.wipe();
        phone = new Phone("file");
        toMainMenu();
        phone.key(Phone.DOWN).key(Phone.SELECT).until(6, 60).settle();
        phone.key(Phone.RIGHT).key(Phone.SELECT).until(13, 60).settle();
        // textBlockCount on the cup list is the number of cups offered.
        assertEquals("one cup to choose", 1, phone.canvas.textBlockCount);
        phone.key(Phone.SELECT).until(14, 60).settle();
        // Driven live, so its finishing order varies; the points check reads the real finishOrder.
        race(1, null);
        race(2, new int[] {0, 2, 3, 1});
        race(3, new int[] {0, 3, 2, 1});
        assertEquals("won, next cup, fourth track", "60 61 63", result());
        phone.key(Phone.SELECT).until(3, 60).settle();
        assertEquals(2, phone.canvas.cupsUnlocked);
        assertEquals(0xf, phone.canvas.unlockMask);

        phone.key(Phone.SELECT).until(6, 60).settle().key(Phone.SELECT).until(13, 60).settle();
        assertEquals("two cups to choose", 2, phone.canvas.textBlockCount);
        pick(1).key(Phone.SELECT).until(14, 60).settle();
        assertEquals(2, phone.canvas.cupMode);
        race(1, new int[] {0, 1, 2, 3});
        phone.key(Phone.BACK).until(3, 60).settle();
        // Stopped in the middle of the second cup, after Back to the main menu.
        phone.stop();

        // No wipe here, so the new phone reads what the old one saved.
        phone = new Phone("file");
        toMainMenu();
        // The cup item now opens the continue screen (12), whose second item resumes the cup at
        // its standings.
        phone.key(Phone.DOWN).key(Phone.SELECT).until(12, 60).settle();
        phone.key(Phone.DOWN).key(Phone.SELECT).until(14, 60).settle();
        assertEquals("cup 2 after race 1, character 1", "2 1 1",
                phone.canvas.cupMode + " " + phone.canvas.cupRace + " " + phone.canvas.character);
        // expected survived in this object, so a match shows the restarted game restored the same
        // points.
        assertArrayEquals("points kept", expected, phone.canvas.cupPoints);
        race(2, new int[] {0, 1, 2, 3});
        race(3, new int[] {0, 1, 2, 3});
        assertEquals("won, next cup, three tracks", "60 61 62", result());
        phone.key(Phone.SELECT).until(3, 60).settle();
        assertEquals(3, phone.canvas.cupsUnlocked);
        assertEquals(0xff, phone.canvas.unlockMask);

        phone.key(Phone.SELECT).until(6, 60).settle().key(Phone.SELECT).until(13, 60).settle();
        pick(2).key(Phone.SELECT).until(14, 60).settle();
        assertEquals(3, phone.canvas.cupMode);
        for (int i = 1; i <= 3; i++) {
            race(i, new int[] {0, 1, 2, 3});
        }
        assertEquals("won, three tracks", "60 62", result());
        // After the third cup, Select shows screen 18 before the main menu.
        phone.key(Phone.SELECT).until(18, 60).key(Phone.SELECT).until(3, 60);
        assertEquals(0xfff, phone.canvas.unlockMask);
        phone.stop();
    }

    private void toMainMenu() {
        phone.until(2, 80).key(Phone.SELECT);
        // Either the language screen (30) or the main menu (3) follows the first Select; the
        // language screen needs one more Select.
        for (int i = 0; i < 60 && phone.canvas.appState != 3 && phone.canvas.appState != 30; i++) {
            phone.frames(1);
        }
        if (phone.canvas.appState == 30) {
            phone.settle().key(Phone.SELECT);
        }
        phone.until(3, 60).settle();
    }

    private Phone pick(int item) {
        for (int i = 0; i < 4 && phone.canvas.selection != item; i++) {
            phone.key(Phone.DOWN);
        }
        return phone;
    }

    /**
     * From the standings, runs race n of the cup: driven with up held when order is null, else
     * the racers finish in that order after the countdown. Checks the standings that follow.
     */
    private void race(int n, final int[] order) {
        final GameCanvas c = phone.canvas;
        phone.key(Phone.SELECT).until(8, 60).settle().key(Phone.SELECT).until(0, 60);
        // Each cup has four track slots: cup 2, race 3 expects track 6.
        assertEquals("track of the cup's race", (c.cupMode - 1) * 4 + n - 1, c.track);
        // Slot 0 of car 0 holds the player's character.
        assertEquals("the player's character", c.character, c.carStates[0]);
        if (order == null) {
            phone.hold(Phone.UP);
            // Up to 200 batches of 50 frames with Up held, stopping once the player has finished.
            for (int i = 0; i < 200 && c.playerFinished == 0; i++) {
                phone.frames(50);
            }
            phone.release(Phone.UP);
        } else {
            for (int i = 0; i < 200 && c.raceTick < 50; i++) {
                phone.frames(1);
            }
            phone.run(new Runnable() {
                public void run() {
                    for (int place = 0; place < 4; place++) {
                        c.finishOrder[place] = order[place];
                        c.carStates[order[place] * 19 + 17] = place;
                        c.carStates[order[place] * 19 + 18] = c.raceTick - 48 + place;
                    }
                    c.finishedCount = 4;
                    c.playerFinished = 1;
                }
            });
        }
        phone.hold(Phone.SELECT).frames(2).release(Phone.SELECT).until(14, 100).settle();
        if (n == 1) {
            Arrays.fill(expected, 0);
        }
        // Points are halved per place, 4, 2, 1, then 0 for fourth. They are added to the character
        // in slot 0 of each racer.
        for (int place = 0, points = 4; place < 4; place++, points >>= 1) {
            expected[c.carStates[c.finishOrder[place] * 19]] += points;
        }
        assertEquals(n, c.cupRace);
        assertArrayEquals("points after race " + n, expected, c.cupPoints);
        for (int place = 1; place < 4; place++) {
            // Standings must never rise from one row to the next by these totals.
            assertTrue("standings sorted", expected[c.cupOrder[place - 1]] >= expected[c.cupOrder[place]]);
        }
    }

    /** The result screen's lines, as text indices. */
    private String result() {
        phone.key(Phone.SELECT).until(15, 60).settle();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < phone.canvas.textBlockCount; i++) {
            for (int k = 59; k < 64; k++) {
                if (GameCanvas.menuTexts[i] == phone.canvas.texts[k]) {
                    shown.append(i == 0 ? "" : " ").append(k);
                }
            }
        }
        return shown.toString();
    }
}
