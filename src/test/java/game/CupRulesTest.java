/*
 * Plays whole cups through the menus and forces each race's finishing order to check the cup
 * rules. These cover how standings are sorted with ties, when a cup counts as won or lost, which
 * track bits and cups a finished cup unlocks, the continue screen, and refusals of locked tracks
 * and cups. Each test starts from saved progress written by start(). race() moves from the
 * standings through the pre-race screen into a race, fakes the finish, and comes back to the
 * standings (14). result() reads the result screen (15) as text indices.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The rules the cup rests on: standings, won or lost, unlocks, the continue screen, locks. */
public class CupRulesTest {
    /**
     * A fresh phone per test, stopped after it; start() wipes storage first, so no progress leaks
     * between tests.
     */
    private Phone phone;
    private GameCanvas c;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void lostThirdCupKeepsTiesInOrderUnlocksNothingAndShowsNoEnding() {
        start(3, 0xf);
        // Right, right on the character screen picks character 2; pick(2) then chooses the third
        // cup.
        phone.key(Phone.DOWN).key(Phone.SELECT).until(6, 60).settle();
        phone.key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.SELECT).until(13, 60).settle();
        pick(2).key(Phone.SELECT).until(14, 60).settle();
        assertArrayEquals("rotation from the player", new int[] {2, 3, 0, 1}, c.cupOrder);
        // racer r drives character (2 + r) % 4
        race(1, 0, 2, 3);
        assertArrayEquals(new int[] {3, 2, 0, 1}, c.cupOrder);
        // Characters 2 and 3 each reach 6, and 0 and 1 stay at 1. Each tie keeps the order it had
        // after the first race.
        race(0, 1, 3, 2);
        assertArrayEquals("ties keep their order", new int[] {1, 1, 6, 6}, c.cupPoints);
        assertArrayEquals("ties keep their order", new int[] {3, 2, 0, 1}, c.cupOrder);
        // This race gives characters 3, 1, 2, 0 the points 4, 2, 1, 0, for totals 1, 3, 7, 10. The
        // player, character 2, ends second, and that counts as lost.
        race(1, 3, 0, 2);
        assertArrayEquals(new int[] {3, 2, 1, 0}, c.cupOrder);
        assertEquals("lost", "59", result());
        // From a lost result, Select goes straight back to the main menu (3). After a won third
        // cup it goes to screen 18 instead.
        phone.key(Phone.SELECT).until(3, 60).settle();
        assertEquals(3, c.cupsUnlocked);
        assertEquals(0xf, c.unlockMask);
        phone.key(Phone.SELECT).until(6, 60);
    }

    @Test
    public void tieForFirstWinsTheCupWithoutTheFourthTrack() {
        // Character 0 in the second cup; racer r drives character r here.
        start(2, 0xf);
        phone.key(Phone.DOWN).key(Phone.SELECT).until(6, 60).settle();
        phone.key(Phone.SELECT).until(13, 60).settle();
        pick(1).key(Phone.SELECT).until(14, 60).settle();
        race(0, 1, 2, 3);
        race(1, 2, 0, 3);
        race(3, 2, 0, 1);
        // After three races the player and character 1 both have 6. Character 1 stays ahead from
        // the earlier standings, but the tie still wins the cup.
        assertArrayEquals(new int[] {6, 6, 5, 4}, c.cupPoints);
        assertEquals("the other one leads", 1, c.cupOrder[0]);
        assertEquals("won, next cup, three tracks", "60 61 62", result());
        phone.key(Phone.SELECT).until(3, 60).settle();
        assertEquals(3, c.cupsUnlocked);
        // Mask 0xf becomes 0x7f: bits 4 to 6 are set and bit 7 is not.
        assertEquals(0x7f, c.unlockMask);
    }

    @Test
    public void continueScreenGoesBackOrStartsANewCup() {
        start(1, 7);
        phone.key(Phone.DOWN).key(Phone.SELECT).until(6, 60).settle();
        phone.key(Phone.SELECT).until(13, 60).settle().key(Phone.SELECT).until(14, 60).settle();
        race(0, 1, 2, 3);
        // Back from the standings leaves the cup in progress and returns to the main menu.
        phone.key(Phone.BACK).until(3, 60).settle();
        // Selecting the cup again opens the continue screen (12), and Back there returns to the
        // main menu. The second time, Select on it starts a new cup.
        phone.key(Phone.SELECT).until(12, 60).settle().key(Phone.BACK).until(3, 60).settle();
        phone.key(Phone.SELECT).until(12, 60).settle().key(Phone.SELECT).until(6, 60).settle();
        phone.key(Phone.LEFT).key(Phone.SELECT).until(13, 60).settle();
        phone.key(Phone.SELECT).until(14, 60).settle();
        // Left from character 0 wraps to 3. The new cup starts at race 0 with no points, and the
        // rotation starts from character 3.
        assertEquals("cup 1, no race, character 3", "1 0 3", c.cupMode + " " + c.cupRace + " " + c.character);
        assertArrayEquals(new int[4], c.cupPoints);
        assertArrayEquals(new int[] {3, 0, 1, 2}, c.cupOrder);
    }

    @Test
    public void lockedTrackAndCupRefuse() {
        start(1, 7);
        phone.key(Phone.SELECT).until(6, 60).settle().key(Phone.SELECT).until(7, 60).settle();
        // Left from track 0 wraps to a locked entry; after 20 frames the track screen (7) is still
        // showing.
        phone.key(Phone.LEFT).key(Phone.SELECT).frames(20);
        assertEquals("track 12 locked", 7, c.appState);
        // Four steps right land on track 3, which mask 7 (tracks 0 to 2) leaves locked.
        phone.key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.SELECT).frames(20);
        assertEquals("track 3 locked", 7, c.appState);
        phone.key(Phone.LEFT).key(Phone.SELECT).until(8, 60).settle();
        assertEquals(2, c.track);
        phone.key(Phone.BACK).until(7, 60).settle().key(Phone.BACK).until(6, 60).settle();
        phone.key(Phone.BACK).until(3, 60).settle();
        phone.key(Phone.DOWN).key(Phone.SELECT).until(6, 60).settle().key(Phone.SELECT).until(13, 60).settle();
        // With one cup unlocked, Down on the cup list still ends in cup 1.
        phone.key(Phone.DOWN).key(Phone.SELECT).until(14, 60);
        assertEquals("only cup 1", 1, c.cupMode);
    }

    /** Starts the game with this progress saved, and goes to the main menu. */
    private void start(final int cups, final int mask) {
        Phone.wipe();
        phone = new Phone("file");
        c = phone.canvas;
        // The progress is written from inside run, once the phone has reached state 2 and before
        // the language and menu screens.
        phone.until(2, 80).run(() -> {
            c.cupsUnlocked = cups;
            c.unlockMask = mask;
            c.saveProgress();
        });
        phone.key(Phone.SELECT).until(30, 60).settle().key(Phone.SELECT).until(3, 60).settle();
    }

    private Phone pick(int item) {
        // Gives up after four Downs without failing; the caller's next wait shows whether the item
        // was reached.
        for (int i = 0; i < 4 && c.selection != item; i++) {
            phone.key(Phone.DOWN);
        }
        return phone;
    }

    /** From the standings, runs the cup's next race with the racers finishing in this order. */
    private void race(final int... order) {
        phone.key(Phone.SELECT).until(8, 60).settle().key(Phone.SELECT).until(0, 60);
        // Waits up to 200 frames for tick 50, so the faked finish comes after the countdown.
        for (int i = 0; i < 200 && c.raceTick < 50; i++) {
            phone.frames(1);
        }
        phone.run(() -> {
            for (int place = 0; place < 4; place++) {
                c.finishOrder[place] = order[place];
                // The place goes in slot 17 and the time in slot 18. The time raceTick - 48 +
                // place follows the form of a live finish, so at tick 50 the four times are 2, 3,
                // 4 and 5.
                c.carStates[order[place] * 19 + 17] = place;
                c.carStates[order[place] * 19 + 18] = c.raceTick - 48 + place;
            }
            // With all four counted and the player marked finished, the Select press below leaves
            // the race.
            c.finishedCount = 4;
            c.playerFinished = 1;
        });
        // Select is held for two frames so at least one frame reads it as pressed.
        phone.hold(Phone.SELECT).frames(2).release(Phone.SELECT).until(14, 100).settle();
    }

    /** The result screen's lines, as text indices. */
    private String result() {
        // Select on the standings opens the result screen.
        phone.key(Phone.SELECT).until(15, 60).settle();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < c.textBlockCount; i++) {
            for (int k = 59; k < 64; k++) {
                // Compared by identity: a block is shown when it holds the same text object as one
                // of texts 59 to 63.
                if (GameCanvas.menuTexts[i] == c.texts[k]) {
                    shown.append(i == 0 ? "" : " ").append(k);
                }
            }
        }
        return shown.toString();
    }
}
