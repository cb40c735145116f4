/*
 * Opens both help topics and the about page from the main menu. Each page is checked by the size
 * its single text block should have, which the test measures with the same wrapped-text layout the
 * menus use. The test also checks that scrolling keys leave a page that fits unmoved.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: the two help topics and the about page. A page is a single text block; it is identified
 * by its size, which is that of its text laid out as the menus lay it out. Up/down scroll the page
 * (the pages of these texts fit the screen, so they stay put); other keys go back.
 */
public class HelpAboutTest {
    private static void assertPage(final Phone phone, final int text) {
        final GameCanvas c = phone.canvas;
        phone.run(new Runnable() {
            public void run() {
                // A null graphics argument is passed, so the text is only measured; the height
                // comes back and the widest line is left in maxLineWidth.
                int height = GameCanvas.drawWrappedText(c.texts[text], null, 120, 0, 17, 0, 0, 16, 24, 230, -1, 0, 0);
                // Addition binds before the shifts, so a widest line of 100 gives 113, rounded
                // down to 112.
                assertEquals("width of page " + text, GameCanvas.maxLineWidth + 13 >> 3 << 3, c.blockSizes[0]);
                // A height of 90 gives 98, rounded down to 96.
                assertEquals("height of page " + text, height + 8 >> 3 << 3, c.blockSizes[1]);
            }
        });
    }

    @Test
    public void helpTopicsAndAboutPage() {
        Phone phone = new Phone("memory");
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        LanguageTest.pick(phone, 0, 3);
        // Main menu item 4 opens the help list (19); its topics 0 and 1 show texts 33 and 34.
        LanguageTest.pick(phone, 4, 19);
        for (int topic = 0; topic < 2; topic++) {
            LanguageTest.pick(phone, topic, 20);
            assertPage(phone, 33 + topic);
            phone.key(Phone.DOWN).key(Phone.UP).frames(5);
            assertEquals(20, phone.canvas.appState);
            assertEquals(0, phone.canvas.scrollY);
            phone.key(Phone.SELECT).until(19, 80).settle();
        }
        phone.soft(phone.midlet.backCommand).until(3, 80).settle();
        // Item 5 opens the about page (4) with text 35.
        LanguageTest.pick(phone, 5, 4);
        assertPage(phone, 35);
        phone.key(Phone.DOWN).frames(5);
        assertEquals(4, phone.canvas.appState);
        phone.soft(phone.midlet.backCommand).until(3, 80);
        phone.stop();
    }
}
