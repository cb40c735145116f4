/*
 * Starts the game and checks that the MIDlet's state is 0 at once, that appState then reaches 2,
 * and that it reaches 30 after select.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndTitleLeadToTheLanguageScreen() {
        Phone phone = new Phone("memory");
        assertEquals(0, phone.midlet.state);
        phone.until(2, 80);
        phone.key(Phone.SELECT).until(30, 40);
        phone.stop();
    }
}
