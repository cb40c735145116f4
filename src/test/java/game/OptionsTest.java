/*
 * Drives the options screens twice on file-backed record stores: the first run changes the
 * vibration and volume entries and leaves with Back, and the second run starts a new Phone on the
 * same files and checks both values and the highlighted entries. toOptions goes from the splash
 * through the language screen to the options, and pick hands every step to LanguageTest.pick.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: vibration and volume chosen in the options are saved in S0 and kept after a restart. */
public class OptionsTest {
    private static Phone pick(Phone phone, int item, int next) {
        return LanguageTest.pick(phone, item, next);
    }

    private static Phone toOptions() {
        Phone phone = new Phone("file");
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        return pick(pick(phone, phone.canvas.language, 3), 3, 23);
    }

    @Test
    public void vibrationAndVolumeAreKeptAfterRestart() {
        // Without the wipe, files left by an earlier run could already hold these values, and the
        // second half would pass without anything being saved.
        Phone.wipe();
        Phone phone = toOptions();
        pick(phone, 1, 22);
        assertEquals(0, phone.canvas.selection);
        pick(phone, 1, 23);
        pick(phone, 2, 25);
        assertEquals(1, phone.canvas.selection);
        pick(phone, 3, 23);
        phone.soft(phone.midlet.backCommand).until(3, 80);
        assertEquals(1, phone.canvas.vibrationSetting);
        assertEquals(3, phone.canvas.volumeIndex);
        phone.stop();

        phone = toOptions();
        pick(phone, 1, 22);
        assertEquals("vibration on highlighted", 1, phone.canvas.selection);
        phone.key(Phone.BACK).until(23, 80).settle();
        pick(phone, 2, 25);
        assertEquals("volume high highlighted", 3, phone.canvas.selection);
        assertEquals(1, phone.canvas.vibrationSetting);
        assertEquals(3, phone.canvas.volumeIndex);
        phone.stop();
    }
}
