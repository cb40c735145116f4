/*
 * Wraps a headless MicroEmulator run of the game for the tests. The constructor starts the MIDlet
 * and waits for its canvas. key, hold, release and soft feed input, while frames, until and settle
 * step paint by hand on the display's event thread through run. The strings drawn by the stepped
 * frames are kept in drawn for shows. Tests end each Phone with stop, and wipe clears the file
 * stores between runs.
 */
package game;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a player runs it: the built JAD started in MicroEmulator without a screen, keys
 * pressed through the emulator's display, soft keys through the command listener. Frames can be
 * stepped faster than real time through the same paint, on the display's event thread.
 */
class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, BACK = 35;

    final GameMidlet midlet;
    final GameCanvas canvas;
    /** The texts drawn by the frames stepped since the last {@link #frames}. */
    final List<String> drawn = new ArrayList<String>();
    private final J2SEDisplayGraphics graphics;

    /**
     * Starts the game with the record stores of rms: "memory", or "file", kept in user.home
     * (target/home) across restarts; {@link #wipe} clears them.
     */
    Phone(String rms) {
        // The bridge holds the current MIDlet statically, so it is cleared first; otherwise the
        // read after Headless.main could return the MIDlet of an earlier Phone in the same JVM.
        MIDletBridge.setCurrentMIDlet(null);
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--device",
                "org/microemu/device/large/device.xml", "game.GameMidlet", "--propertiesjad", "target/racer-1.0.0.jad"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 times 50 ms, so 5 s, for the game to set a displayable; if none comes,
        // canvas is left null.
        for (int i = 0; i < 100 && midlet.display.getCurrent() == null; i++) {
            sleep(50);
        }
        canvas = (GameCanvas) midlet.display.getCurrent();
        // An offscreen 240 by 266 image stands for the screen; frames paint into it, and the
        // subclass records each string before drawing it.
        J2SEMutableImage screen = new J2SEMutableImage(240, 266);
        Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
        awt.setClip(0, 0, 240, 266);
        graphics = new J2SEDisplayGraphics(awt, screen) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
                super.drawString(text, x, y, anchor);
            }
        };
    }

    /** Starts the game and goes through the splash, the title and the language screen (English) to the main menu. */
    static Phone atMenu(String rms) {
        return new Phone(rms).until(2, 80).key(SELECT).until(30, 40).settle().key(SELECT).until(3, 40).settle();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then lets two frames see it. */
    Phone key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        return frames(2);
    }

    Phone hold(int code) {
        display().keyPressed(code);
        return this;
    }

    Phone release(int code) {
        display().keyReleased(code);
        return this;
    }

    /** Chooses a soft key's command, as the emulator does when the player presses it. */
    Phone soft(Command command) {
        display().commandAction(command, canvas);
        return frames(2);
    }

    /** Steps n frames through paint, on the event thread, as the frame loop does. */
    Phone frames(final int n) {
        drawn.clear();
        return run(new Runnable() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    // The clip is reset before every frame, so a clip left by the previous paint
                    // can't cut off the next one.
                    graphics.setClip(0, 0, 240, 266);
                    canvas.paint(graphics);
                }
            }
        });
    }

    /**
     * Runs code on the display's event thread, between two frames of the frame loop, and passes
     * on what it throws.
     */
    Phone run(final Runnable code) {
        final boolean[] done = {false};
        final Throwable[] thrown = {null};
        // callSerially queues code on the event thread, and this thread waits on done in 100 ms
        // slices for at most 60 s.
        midlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 60000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Errors, including the AssertionErrors of asserts inside code, are rethrown unchanged so
        // JUnit reports them as they are; any other throwable is wrapped in an AssertionError.
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
        // Fails when the 60 s ran out before code finished.
        assertTrue("ran on the event thread", done[0]);
        return this;
    }

    /** Steps frames until the canvas shows state, failing after max frames. */
    Phone until(int state, int max) {
        // For example, until(2, 80) steps at most 80 single frames while appState isn't 2, asserts
        // that it is 2, then steps two more frames.
        for (int i = 0; i < max && canvas.appState != state; i++) {
            frames(1);
        }
        assertTrue("state " + state + " reached, at " + canvas.appState, canvas.appState == state);
        return frames(2);
    }

    /** Steps frames until the screen's content is built and its header has slid in. */
    Phone settle() {
        // Stops after 60 frames even if transitionPhase never reaches 1, without failing; the
        // final frame is always stepped.
        for (int i = 0; i < 60 && canvas.transitionPhase != 1; i++) {
            frames(1);
        }
        return frames(1);
    }

    boolean shows(String text) {
        return drawn.contains(text);
    }

    void stop() {
        // Leaves 300 ms after running is set to 0 before the caller goes on.
        midlet.running = 0;
        sleep(300);
    }

    /** Deletes the record stores kept in files. */
    static void wipe() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Deletes children depth-first, since File.delete fails on a directory that is not empty;
     * listFiles gives null for a plain file or a missing path, which ends the recursion.
     */
    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
