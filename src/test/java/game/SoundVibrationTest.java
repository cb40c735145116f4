/*
 * Plays through the menus and two races on one game in memory storage, watching the canvas's
 * sound, volume and vibration fields. recordVolume swaps the first player for a proxy, so every
 * volume level the game sets lands in level. musicPlays waits for the menu sound, and race drives
 * from the main menu into a race with the steering held. The first race runs with vibration off,
 * and the second runs after vibration is switched on through the options.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * Job 11: menu music S0 plays in the menus, the volume screen previews each level and Back
 * restores the saved one; vibration on locked tracks and off-road only when it is on.
 */
public class SoundVibrationTest {
    /**
     * Starts at -1, so only a setLevel call can make it equal the saved level in the check after
     * entering the volume screen.
     */
    private final int[] level = {-1};

    /** Puts a player in place of S0 that passes everything on and records the volume level set. */
    private void recordVolume(GameCanvas c) {
        final Player real = c.players[0];
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {VolumeControl.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setLevel")) {
                        level[0] = (Integer) args[0];
                    }
                    // isMuted answers false; every other call, getLevel included, gets the last
                    // level set, and the proxy ignores the Integer returned for a void method.
                    return method.getName().equals("isMuted") ? (Object) Boolean.FALSE : (Object) level[0];
                });
        c.players[0] = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    try {
                        // getControl gets the recording VolumeControl whatever type is asked for;
                        // everything else goes to the real player, with the cause unwrapped so
                        // callers see the player's own exception.
                        return method.getName().equals("getControl") ? volume : method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static boolean musicPlays(Phone phone) {
        // Steps up to 40 frames until getSoundState(0) gives 400, then also requires sound 0 to be
        // the current one.
        for (int i = 0; i < 40 && phone.canvas.getSoundState(0) != 400; i++) {
            phone.frames(1);
        }
        return phone.canvas.currentSound == 0 && phone.canvas.getSoundState(0) == 400;
    }

    /** From the main menu to the race on track 0, pressing select on the locked track 3 on the way. */
    private static void race(Phone phone, int vibrating) {
        LanguageTest.pick(phone, 0, 6).key(Phone.SELECT).until(7, 80).settle();
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(0, phone.canvas.vibrating);
        phone.key(Phone.SELECT);
        assertTrue("the locked track shakes", phone.canvas.shakeTimer > 0);
        assertEquals("vibration on the locked track", vibrating, phone.canvas.vibrating);
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.LEFT);
        }
        phone.key(Phone.SELECT).until(8, 80).settle().key(Phone.SELECT).until(0, 80);
        // Waits up to 1 s for the locked track's vibration to end, so it can't be mistaken for
        // vibration during the race.
        for (int i = 0; i < 100 && phone.canvas.vibrating != 0; i++) {
            Phone.sleep(10);
        }
        // UP and LEFT stay held into the race; the caller later finds bit 2 of car 0's flags,
        // off-road.
        phone.hold(Phone.UP).hold(Phone.LEFT);
    }

    @Test
    public void musicVolumePreviewAndVibration() {
        Phone phone = new Phone("memory");
        GameCanvas c = phone.canvas;
        phone.until(2, 80).key(Phone.SELECT).until(30, 40).settle();
        LanguageTest.pick(phone, 0, 3);
        assertTrue("menu music", musicPlays(phone));
        Phone.sleep(2500);
        assertTrue("menu music still playing after S0's length", musicPlays(phone));
        // The player is swapped inside run, between frames of the game loop.
        phone.run(() -> recordVolume(c));
        LanguageTest.pick(phone, 3, 23);
        LanguageTest.pick(phone, 2, 25);
        int saved = GameCanvas.VOLUME_LEVELS[c.volumeIndex];
        assertEquals(saved, level[0]);
        for (int i = 0; i < 3; i++) {
            // Each DOWN moves the highlight, and the recorded level must already match the newly
            // highlighted entry.
            phone.key(Phone.DOWN).frames(1);
            assertEquals("preview", GameCanvas.VOLUME_LEVELS[c.selection], level[0]);
        }
        phone.key(Phone.BACK).until(23, 80).settle();
        assertTrue("menu music after the volume screen", musicPlays(phone));
        assertEquals("the saved volume restored", saved, level[0]);

        phone.key(Phone.BACK).until(3, 80).settle();
        race(phone, 0);
        for (int i = 0; i < 120; i++) {
            assertEquals("no vibration when off", 0, phone.frames(1).canvas.vibrating);
        }
        assertTrue("off-road", (c.carStates[9] & 2) != 0);
        // In a race keys are read as held, so the pause menu's keys are held for a frame each.
        phone.release(Phone.UP).release(Phone.LEFT).soft(phone.midlet.pauseCommand);
        phone.hold(Phone.DOWN).frames(2).release(Phone.DOWN).hold(Phone.SELECT).frames(2).release(Phone.SELECT);
        phone.until(3, 80).settle();
        LanguageTest.pick(phone, 3, 23);
        LanguageTest.pick(phone, 1, 22);
        LanguageTest.pick(phone, 1, 23);
        phone.key(Phone.BACK).until(3, 80).settle();
        race(phone, 1);
        for (int i = 0; i < 200 && c.vibrating == 0; i++) {
            phone.frames(1);
        }
        assertEquals("vibration off-road", 1, c.vibrating);
        phone.stop();
    }
}
