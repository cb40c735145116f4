/*
 * Checks how a finished single race's time is placed among the five best times of track 5. Each
 * case writes the player's time and a seeded five-row table, then sets the result screen (10) and
 * runs one frame. The result screen either enters the time and moves to 11, or leaves the table
 * alone and goes to 3. recordRank tells which row was taken.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Where the result screen (10) puts a single race's time among the five best of its track. */
public class BestTimeInsertTest {
    /**
     * One phone for the whole class; every call to result reseeds all the fields the checks read.
     */
    static Phone p;
    static GameCanvas c;

    @BeforeClass
    public static void start() {
        p = Phone.atMenu("memory");
        c = p.canvas;
    }

    @AfterClass
    public static void stop() {
        p.stop();
    }

    private static void result(int time, int... table) {
        p.run(() -> {
            c.carStates = new int[228];
            // Car 0's finish time, the same slot the cup tests write as car * 19 + 18.
            c.carStates[18] = time;
            c.track = 5;
            c.character = 2;
            c.playerName = "NEW".toCharArray();
            for (int row = 0; row < 5; row++) {
                c.recordTimes[5][row] = table[row];
                c.recordCharacterTable[5][row] = 1;
                c.recordNames[5][row] = ("R" + row + "_").toCharArray();
            }
            c.appState = 10;
        }).frames(1);
    }

    @Test
    public void equalTimeGoesAfterTheOlderAndShiftsTheRestDown() {
        // Time 200 against 100,200,200,300,400 lands after both 200s at row 3; 300 moves to row 4
        // and 400 falls off.
        result(200, 100, 200, 200, 300, 400);
        assertEquals(11, c.appState);
        assertEquals(3, c.recordRank);
        assertArrayEquals(new int[] {100, 200, 200, 200, 300}, c.recordTimes[5]);
        assertEquals("NEW", new String(c.recordNames[5][3]));
        assertEquals(2, c.recordCharacterTable[5][3]);
        assertEquals("R3_", new String(c.recordNames[5][4]));
        // Rows holding -1 count as empty: 150 goes right behind 100, at row 1, and the later rows
        // stay -1.
        result(150, 100, -1, -1, -1, -1);
        assertEquals(1, c.recordRank);
        assertArrayEquals(new int[] {100, 150, -1, -1, -1}, c.recordTimes[5]);
    }

    @Test
    public void slowerThanAllFiveIsNoRecord() {
        result(401, 100, 200, 200, 300, 400);
        assertEquals(3, c.appState);
        // Rank 5, one past the last row, means no row was taken.
        assertEquals(5, c.recordRank);
        assertArrayEquals(new int[] {100, 200, 200, 300, 400}, c.recordTimes[5]);
        assertEquals("R4_", new String(c.recordNames[5][4]));
    }
}
