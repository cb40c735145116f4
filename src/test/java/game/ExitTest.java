/*
 * Chooses the first language, then wraps the main menu cursor up to its last item (6) and selects
 * it. The test waits until the loop has cleared running and called notifyDestroyed. A private flag
 * on MIDlet is read by reflection and polled every 50 ms for up to about 5 seconds, because the
 * loop thread finishes on its own.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 10: the main menu's last item ends the loop and the MIDlet (notifyDestroyed). */
public class ExitTest {
    @Test
    public void lastMainMenuItemEndsTheProgram() throws Exception {
        Phone phone = new Phone("memory");
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        LanguageTest.pick(phone, 0, 3);
        phone.key(Phone.UP);
        // Up from item 0 wraps to the last item.
        assertEquals("the cursor wraps to the last item", 6, phone.canvas.selection);
        phone.key(Phone.SELECT);
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(phone.midlet); i++) {
            Phone.sleep(50);
        }
        assertEquals(0, phone.midlet.running);
        assertTrue("notifyDestroyed called", destroyed.getBoolean(phone.midlet));
    }
}
