/*
 * Drives the canvas's key buffering directly on its own thread, one step at a time. Presses and
 * releases are queued in slots, and each advanceKeys reads one slot into currentKeys and
 * pressedKeys. The test checks that a tap within one frame is still seen, that a release and a
 * press in the same slot leave the key down, and that clearing ignores held keys until they are
 * pressed again. Soft keys become one-frame key bits.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The key buffering: taps within a frame, a slot with release and press, soft keys, clearing. */
public class KeyBufferTest {
    @Test
    public void keysReachTheFramesInOrder() {
        Phone phone = new Phone("memory");
        phone.until(2, 80);
        GameCanvas c = phone.canvas;
        GameMidlet m = phone.midlet;
        phone.run(() -> {
            // Digits 0 to 9, '#' and '*' each set a held bit on press and clear it on release.
            for (int code : new int[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42}) {
                c.keyPressed(code);
                assertNotEquals("key " + code + " pressed", 0, c.heldKeys);
                c.keyReleased(code);
                assertEquals("key " + code + " released", 0, c.heldKeys);
            }
            // A tap between two frames: seen pressed for one frame (after the empty slot read first).
            c.clearPressedUntilReleased();
            c.keyPressed(Phone.UP);
            c.keyReleased(Phone.UP);
            c.advanceKeys();
            c.advanceKeys();
            assertEquals("tap seen", 4, c.pressedKeys);
            // The slot after the tap carries its release.
            c.advanceKeys();
            assertEquals("then released", 0, c.currentKeys);

            // Held key, then a release and a new press landing in one slot: still down.
            c.pressKey(4);
            c.advanceKeys();
            assertEquals(4, c.currentKeys);
            // Puts a release straight into the slot being written, before pressKey adds a press to
            // that same slot.
            c.releasedKeyQueue[c.keyWriteIndex] = 4;
            c.pressKey(4);
            c.advanceKeys();
            assertEquals("release before press", 4, c.currentKeys);

            // A key held across clearPressedUntilReleased counts only when pressed again.
            c.clearPressedUntilReleased();
            c.advanceKeys();
            assertEquals(0, c.currentKeys);
            // Release then press of the held key counts as a fresh press.
            c.keyReleased(Phone.UP);
            c.keyPressed(Phone.UP);
            c.advanceKeys();
            c.advanceKeys();
            assertEquals("pressed again", 4, c.pressedKeys);

            // Soft keys: select in the menus, back in the race, each seen for one frame.
            c.clearPressedUntilReleased();
            m.commandAction(m.selectCommand, c);
            // The soft key only sets pendingKey; nothing reaches the canvas's keys before
            // advanceKeys.
            assertEquals(c.getKeyCode(Canvas.FIRE), m.pendingKey);
            c.advanceKeys();
            c.advanceKeys();
            assertEquals("soft select is FIRE", 80, c.pressedKeys);
            // The canvas clears pendingKey once it has applied it.
            assertEquals(0, m.pendingKey);
            c.advanceKeys();
            assertEquals(0, c.currentKeys);
            m.commandAction(m.pauseCommand, c);
            // A single updateKeys is enough for the pause command to show as pressed.
            c.updateKeys();
            assertEquals("soft back in a race", 128, c.pressedKeys);
            c.updateKeys();
            assertEquals(0, c.currentKeys);
        });
        phone.stop();
    }
}
