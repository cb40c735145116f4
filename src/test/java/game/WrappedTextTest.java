/*
 * Checks drawWrappedText's layout on the event thread of a started game, drawing into an offscreen
 * image whose drawString records each line as its trimmed text plus " @" and its y.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Text layout in drawWrappedText: '@' breaks, '&n' arguments, wrapping, centring, measuring. */
public class WrappedTextTest {
    private final List<String> lines = new ArrayList<String>();

    private int draw(String text, boolean measure, int y, int maxWidth, int mode) {
        J2SEMutableImage image = new J2SEMutableImage(240, 266);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String s, int x, int y, int anchor) {
                lines.add(s.trim() + " @" + y);
            }
        };
        lines.clear();
        // Passing null graphics only measures: the same height comes back and nothing is recorded.
        return GameCanvas.drawWrappedText(new StringBuffer(text), measure ? null : g, 120, y, 17, 0, 0, 16, 20, maxWidth, -1, mode, 0);
    }

    @Test
    public void breaksArgumentsWrappingAndCentring() {
        Phone phone = new Phone("memory");
        phone.until(2, 80);
        phone.run(() -> {
            // &1 takes menuTexts[0], so "&1" becomes "X Y" in the expected line.
            GameCanvas.menuTexts[0] = new StringBuffer("X Y");
            // Lines fall 20 apart, at 10 and 30, and 50 is returned, where a third line would
            // start.
            assertEquals(50, draw("one two@three &1 four", false, 10, 230, 0));
            assertEquals(Arrays.asList("one two @10", "three X Y four @30"), lines);
            assertEquals("measured without drawing", 50, draw("one two@three &1 four", true, 10, 230, 0));
            assertEquals(0, lines.size());
            Font font = Font.getFont(0, 0, 16);
            assertEquals("widest line", font.stringWidth("three X Y four"), GameCanvas.maxLineWidth);

            // maxWidth is exactly the width of "aaaa bbbb ", so "cccc" starts the second line; in
            // mode 2 the two lines sit at 80 and 100 for y 100.
            draw("aaaa bbbb cccc dddd", false, 100, font.stringWidth("aaaa bbbb "), 2);
            assertEquals("wrapped and centred on y", Arrays.asList("aaaa bbbb @80", "cccc dddd @100"), lines);
        });
        phone.stop();
    }
}
