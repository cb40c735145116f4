/*
 * Plays the single race, pause, best-time entry and records screens with real key presses and soft
 * keys. menu() gets from start-up to the main menu, race() goes from there to a race on track 0,
 * drive() keeps the player's car moving until it finishes, and press() gives a clean tap. Record
 * data is either earned in a race or seeded from inside run().
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 to 6 of jobs.md, played with keys and soft keys. */
public class JobsTest {
    /**
     * Raw key codes fed to name entry alongside the digit codes.
     */
    static final int G_UP = -1, G_DOWN = -2, G_LEFT = -3, G_RIGHT = -4;

    private static Phone menu(Phone p) {
        p.until(2, 80).key(Phone.SELECT);
        // Either the main menu or the language screen can follow start-up; the language screen
        // needs one more Select.
        for (int i = 0; i < 40 && p.canvas.appState != 3 && p.canvas.appState != 30; i++) {
            p.frames(1);
        }
        if (p.canvas.appState == 30) {
            p.settle().key(Phone.SELECT);
        }
        return p.until(3, 40).settle();
    }

    /** Main menu -> character -> track 0 -> pre-race -> race. */
    private static Phone race(Phone p) {
        p.key(Phone.SELECT).until(6, 40).settle().key(Phone.SELECT).until(7, 40).settle();
        return p.key(Phone.SELECT).until(8, 40).settle().key(Phone.SELECT).until(0, 40);
    }

    /** Holds UP, steers back to the middle and uses held items until the player's car finishes. */
    private static void drive(Phone p) {
        GameCanvas c = p.canvas;
        p.hold(Phone.UP);
        int steer = 0;
        // Stops after 6000 frames at most, or when the player's place is set.
        for (int i = 0; i < 6000 && c.carStates[17] == -1; i++) {
            // Steers back toward the middle when the sideways position (slot 1, >> 8) is past 30
            // either way. A key is held or released only when the wanted direction changes.
            int x = c.carStates[1] >> 8, want = x > 30 ? Phone.LEFT : x < -30 ? Phone.RIGHT : 0;
            if (want != steer) {
                if (steer != 0) p.release(steer);
                if (want != 0) p.hold(want);
                steer = want;
            }
            // When bit 0x80 of slot 9 is set, Select is pressed every eighth frame. It is released
            // after every frame, so each press is new.
            if ((c.carStates[9] & 0x80) != 0 && i % 8 == 0) p.hold(Phone.SELECT);
            p.frames(1).release(Phone.SELECT);
        }
        if (steer != 0) p.release(steer);
        p.release(Phone.UP);
        assertTrue("player finished", c.carStates[17] >= 0);
    }

    private static void press(Phone p, int code) {
        // Held for two frames so a frame reads it pressed, then one more frame to see the release.
        p.hold(code).frames(2).release(code).frames(1);
    }

    @Test
    public void singleRace() {
        Phone p = menu(new Phone("memory"));
        GameCanvas c = p.canvas;
        p.key(Phone.SELECT).until(6, 40).settle().key(Phone.RIGHT).key(Phone.SELECT).until(7, 40).settle();
        assertEquals(1, c.character);
        p.key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.SELECT);
        // A locked track does not open; it sets the shake timer, and the track screen stays.
        assertTrue("locked track 3 shakes", c.shakeTimer > 0);
        p.frames(20);
        assertEquals(7, c.appState);
        p.key(Phone.LEFT).key(Phone.LEFT).key(Phone.LEFT).key(Phone.SELECT).until(8, 40).settle();
        assertEquals(0, c.track);
        p.key(Phone.SELECT).until(0, 40);
        drive(p);
        int place = c.carStates[17];
        assertEquals(0, c.finishOrder[place]);
        // The player's time is within 2 ticks of raceTick - 48.
        assertEquals(c.raceTick - 48, c.carStates[18], 2);
        assertEquals(place == 0 ? 3 : 4, c.currentSound);
        press(p, Phone.SELECT);
        assertEquals(4, c.finishedCount);
        // Only the cars after the player are checked, since their places come from the distance
        // estimate.
        for (int k = place + 2; k < 4; k++) {
            assertTrue("estimated places follow distance", c.carStates[c.finishOrder[k - 1] * 19 + 8] >= c.carStates[c.finishOrder[k] * 19 + 8]);
        }
        p.until(11, 40).stop();
    }

    @Test
    public void pause() {
        Phone p = race(menu(new Phone("memory")));
        GameCanvas c = p.canvas;
        p.hold(Phone.UP).frames(60).release(Phone.UP);
        // The pause soft key opens pause with the cursor at 1, and the race tick stops.
        p.soft(p.midlet.pauseCommand);
        assertEquals(1, c.pauseSelection);
        int tick = c.raceTick;
        p.frames(20);
        assertEquals("race stands still", tick, c.raceTick);
        press(p, Phone.SELECT);
        assertEquals(0, c.pauseSelection);
        p.frames(5);
        assertTrue(c.raceTick > tick);
        p.run(new Runnable() {
            public void run() {
                // A sound and a vibration are started and then the canvas is hidden: both stop.
                c.playSound((byte) 1, 1, 50, -1);
                c.vibrationSetting = 1;
                c.vibrate(0, 5000);
                c.hideNotify();
            }
        });
        assertEquals(-1, c.currentSound);
        assertEquals(0, c.vibrating);
        p.run(new Runnable() {
            public void run() {
                c.showNotify();
            }
        }).frames(1);
        assertEquals(1, c.pauseSelection);
        // Back closes pause, and Back again reopens it.
        press(p, Phone.BACK);
        assertEquals(0, c.pauseSelection);
        press(p, Phone.BACK);
        assertEquals(1, c.pauseSelection);
        // Down then Select on pause goes to the main menu.
        press(p, Phone.DOWN);
        press(p, Phone.SELECT);
        p.until(3, 40).stop();
    }

    @Test
    public void bestTimeNameEntryIsSaved() {
        Phone.wipe();
        Phone p = race(menu(new Phone("file")));
        GameCanvas c = p.canvas;
        drive(p);
        press(p, Phone.SELECT);
        p.until(11, 40).settle();
        int time = c.carStates[18];
        // The table was wiped, so the time takes row 0.
        assertEquals(0, c.recordRank);
        // 2 2 -> B, 3 -> next letter D, up -> E, right, down from '.' -> 9, the Select soft key accepts
        p.key(50).key(50).key(51).key(G_UP).key(G_RIGHT).key(G_DOWN).soft(p.midlet.selectCommand).until(26, 40);
        assertEquals("BE9", new String(c.recordNames[0][0]));
        p.stop();
        // A new phone on the same storage; the records screen (main menu item 2) shows the saved
        // time and name.
        p = menu(new Phone("file"));
        p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.SELECT).until(26, 40).settle();
        assertEquals(time, p.canvas.recordTimes[0][0]);
        assertEquals("BE9", GameCanvas.menuTexts[1].toString());
        p.stop();
    }

    @Test
    public void recordsPerTrack() {
        final Phone p = menu(new Phone("memory"));
        final GameCanvas c = p.canvas;
        p.run(new Runnable() {
            public void run() {
                for (int row = 0; row < 5; row++) {
                    c.recordTimes[0][row] = 500 + row;
                    // Characters 0 to 3 then 0, taken from row & 3.
                    c.recordCharacterTable[0][row] = (byte) (row & 3);
                    c.recordNames[0][row] = new char[] {(char) ('A' + row), 'X', 'Y'};
                }
                c.recordTimes[1][0] = 700;
                c.recordCharacterTable[1][0] = 2;
                c.recordNames[1][0] = "ZED".toCharArray();
            }
        });
        p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.SELECT).until(26, 40).settle();
        // Track 0 with five rows shows six blocks, with names in blocks 1 to 5.
        assertEquals(6, c.textBlockCount);
        assertEquals("AXY", GameCanvas.menuTexts[1].toString());
        assertEquals("EXY", GameCanvas.menuTexts[5].toString());
        assertEquals(3, c.recordCharacters[3]);
        // Right moves to track 1, whose one row gives two blocks.
        p.key(Phone.RIGHT).settle();
        assertEquals(1, c.displayedSelection);
        assertEquals(2, c.textBlockCount);
        assertEquals("ZED", GameCanvas.menuTexts[1].toString());
        assertEquals(2, c.recordCharacters[0]);
        // Left twice goes to track 0, then wraps to 11, which has no rows and shows one block.
        p.key(Phone.LEFT).settle().key(Phone.LEFT).settle();
        assertEquals(11, c.displayedSelection);
        assertEquals(1, c.textBlockCount);
        p.stop();
    }
}
