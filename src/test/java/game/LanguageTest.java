/*
 * Checks that choosing a language changes the texts at once, both on the first start and from the
 * options screen. A restart on the same storage must reopen the language screen at the saved
 * choice and keep it. pick() is shared with other tests for moving the cursor and waiting for the
 * next screen.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the chosen language shows at once, on first start and from the options, and is kept. */
public class LanguageTest {
    /** Moves the cursor to item and selects it, then waits for the next screen to settle. */
    static Phone pick(Phone phone, int item, int next) {
        // At most eight Downs; the assert then fails if the item was never reached.
        for (int i = 0; i < 8 && phone.canvas.selection != item; i++) {
            phone.key(Phone.DOWN);
        }
        assertEquals(item, phone.canvas.selection);
        return phone.key(Phone.SELECT).until(next, 80).settle();
    }

    @Test
    public void chosenLanguageShowsAtOnceAndAfterRestart() {
        Phone.wipe();
        Phone phone = new Phone("file");
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        // Item 2 on the first-start language screen leads to the main menu with its texts already
        // changed.
        pick(phone, 2, 3);
        assertEquals("Einzelrennen", phone.canvas.texts[13].toString());
        // Main menu item 3 opens options (23); its item 0 reopens the language screen, and item 3
        // there returns to options with new texts.
        pick(phone, 3, 23);
        pick(phone, 0, 30);
        pick(phone, 3, 23);
        assertEquals("Idioma", phone.canvas.texts[36].toString());
        assertEquals("Carrera simple", phone.canvas.texts[13].toString());
        phone.stop();

        // Same storage without a wipe: the language screen still shows, with language 3 and the
        // cursor on it, and one Select keeps those texts.
        phone = new Phone("file");
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        assertEquals(3, phone.canvas.language);
        assertEquals(3, phone.canvas.selection);
        phone.key(Phone.SELECT).until(3, 80);
        assertEquals("Carrera simple", phone.canvas.texts[13].toString());
        phone.stop();
    }
}
