/*
 * Saves, clears and reloads each of the three stores on the event thread of a game in memory
 * storage. It then writes records whose length field doesn't match and checks that each load falls
 * back to defaults. Before each load the fields are set to values a skipped load couldn't leave
 * behind.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The record stores S0 (settings), S1 (best times), S2 (cup progress): saved, loaded, rejected. */
public class RecordStoreTest {
    @Test
    public void storesRoundTripAndWrongLengthFallsBack() {
        Phone phone = new Phone("memory");
        phone.until(2, 80);
        GameCanvas c = phone.canvas;
        // Everything runs inside one run call, so saves and loads happen between frames of the
        // game loop.
        phone.run(() -> {
            c.musicMode = 0;
            c.vibrationSetting = 1;
            c.hintCount = 2;
            c.volumeIndex = 3;
            c.language = 4;
            c.saveSettings();
            // 9 matches none of the saved values, so a load that read nothing would fail the
            // check.
            c.musicMode = c.vibrationSetting = c.hintCount = c.volumeIndex = c.language = 9;
            c.loadSettings();
            assertArrayEquals(new int[] {0, 1, 2, 3, 4}, new int[] {c.musicMode, c.vibrationSetting, c.hintCount, c.volumeIndex, c.language});

            c.playerName = "XYZ".toCharArray();
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 5; col++) {
                    // Times reach 59 * 100003 = 5900177, which needs more than two bytes, so a
                    // narrower field would fail the round trip.
                    c.recordTimes[row][col] = (row * 5 + col) * 100003;
                    c.recordCharacterTable[row][col] = (byte) (row + col);
                    c.recordNames[row][col] = new char[] {(char) ('A' + row), (char) ('a' + col), '!'};
                }
            }
            // The filled arrays are kept and the fields get new empty ones, so the checks compare
            // loaded contents with what was saved.
            int[][] times = c.recordTimes;
            byte[][] characters = c.recordCharacterTable;
            char[][][] names = c.recordNames;
            c.saveTables();
            c.playerName = new char[3];
            c.recordTimes = new int[12][5];
            c.recordCharacterTable = new byte[12][5];
            c.recordNames = new char[12][5][3];
            c.loadTables();
            assertEquals("XYZ", new String(c.playerName));
            assertArrayEquals(times, c.recordTimes);
            assertArrayEquals(characters, c.recordCharacterTable);
            assertArrayEquals(names, c.recordNames);

            c.cupMode = 2;
            c.cupRace = 1;
            c.character = 3;
            // 700000 likewise needs more than two bytes.
            c.cupPoints = new int[] {700000, 4, 2, 0};
            c.cupOrder = new int[] {2, 0, 3, 1};
            c.unlockMask = 0x7ff;
            c.cupsUnlocked = 3;
            c.saveProgress();
            c.cupMode = c.cupRace = c.character = c.unlockMask = c.cupsUnlocked = 0;
            c.cupPoints = new int[4];
            c.cupOrder = new int[4];
            c.loadProgress();
            assertArrayEquals(new int[] {2, 1, 3, 0x7ff, 3}, new int[] {c.cupMode, c.cupRace, c.character, c.unlockMask, c.cupsUnlocked});
            assertArrayEquals(new int[] {700000, 4, 2, 0}, c.cupPoints);
            assertArrayEquals(new int[] {2, 0, 3, 1}, c.cupOrder);

            // A record whose length field is not its store's (here a 9-byte settings record in
            // each store, and a 32-byte progress record in S0) gives the defaults.
            byte[] settings = new byte[32];
            // Offset 0 of each record holds its length field: 9 here, then 32 for S0.
            GameCanvas.writeInt(9, settings, 0);
            GameCanvas.saveRecord("S1", 0, 9, settings);
            GameCanvas.saveRecord("S2", 0, 9, settings);
            GameCanvas.writeInt(32, settings, 0);
            GameCanvas.saveRecord("S0", 0, 32, settings);
            c.loadSettings();
            // The language is not among the checked defaults.
            assertArrayEquals(new int[] {1, 0, 1, 1}, new int[] {c.musicMode, c.vibrationSetting, c.hintCount, c.volumeIndex});
            c.loadTables();
            for (int row = 0; row < 12; row++) {
                assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, c.recordTimes[row]);
            }
            c.loadProgress();
            assertArrayEquals(new int[] {0, 0, 0}, new int[] {c.cupMode, c.cupRace, c.character});
            assertArrayEquals(new int[] {0, 0, 0, 0}, c.cupPoints);
            assertArrayEquals(new int[] {0, 1, 2, 3}, c.cupOrder);
        });
        phone.stop();
    }
}
