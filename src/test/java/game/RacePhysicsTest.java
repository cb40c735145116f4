/*
 * Tests the car rules by calling updateEntity and updateSprites by hand inside Phone.run, on one
 * game that is started once in memory storage and left at the main menu. Each test loads a track
 * with load, places cars with put straight into carStates, and reads the results back from the
 * same array. The array holds 19 ints per car, and slot 4 is used by the thrown or dropped item.
 * flags reads a car's bit field at offset 9.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** updateEntity / updateSprites rules, run on the event thread while the game sits on the main menu. */
public class RacePhysicsTest {
    static Phone p;
    static GameCanvas c;
    static int[] s;

    @BeforeClass
    public static void start() {
        p = Phone.atMenu("memory");
        c = p.canvas;
    }

    @AfterClass
    public static void stop() {
        p.stop();
    }

    /** Loads a track; all four cars far apart, still, on the ground, at x 40 units apart. */
    private static void load(int track) {
        c.loadTrack(track, 0);
        s = c.carStates;
        c.currentKeys = c.pressedKeys = 0;
        for (int car = 0; car < 4; car++) {
            // Cars 0 to 3 start at distances 2, 7, 12 and 17 (in 1 << 16 units) and at x -60, -20,
            // 20 and 60.
            put(car, (car * 5 + 2) << 16, car * 40 - 60, 0);
            s[car * 19 + 9] &= ~0x2000;
        }
    }

    private static void put(int car, int dist, int x, int speed) {
        s[car * 19 + 8] = dist;
        // Offsets 3 and 14 take the distance wrapped onto the track, whose length is
        // roadProfile.length << 16, while offset 8 keeps it unwrapped. For example, 384 << 8 is
        // 98304, which is 1.5 << 16, halfway through segment 1.
        s[car * 19 + 3] = s[car * 19 + 14] = dist % (c.roadProfile.length << 16);
        s[car * 19 + 1] = s[car * 19 + 13] = x << 8;
        s[car * 19 + 6] = speed;
    }

    private static void use(int car, int item) {
        s[car * 19 + 16] = item << 8;
        // Sets 0x80, the held bit the roulette test waits for, together with 0x100, then runs one
        // update.
        s[car * 19 + 9] |= 0x180;
        c.updateEntity(car, 0);
    }

    private static int flags(int car) {
        return s[car * 19 + 9];
    }

    @Test
    public void itemBoxStartsRouletteThatStopsOnAnItem() {
        p.run(() -> {
            load(0);
            put(0, 384 << 8, -12, 600); // the middle box of segment 1
            c.updateEntity(0, 0);
            assertEquals(0x40, flags(0) & 0xc0);
            // The low byte of offset 16 starts at 12; after 13 more updates the test expects an
            // item index from 0 to 4 in the high byte and an empty low byte.
            assertEquals(12, s[16]);
            assertEquals(c.raceTick + 48, c.cooldowns[1]);
            for (int i = 0; i < 13; i++) {
                c.updateEntity(0, 0);
            }
            assertEquals("held, roulette stopped", 0x80, flags(0) & 0xc0);
            assertTrue(s[16] >> 8 >= 0 && s[16] >> 8 < 5 && (s[16] & 0xff) == 0);
        });
    }

    @Test
    public void boostHoldsTopSpeedFor48Ticks() {
        p.run(() -> {
            load(0);
            put(0, 2 << 16, 0, 1000);
            use(0, 0);
            assertEquals(0xe00, s[6]);
            assertEquals(0x600, flags(0) & 0x780);
            for (int i = 0; i < 48; i++) {
                c.updateEntity(0, 0);
            }
            assertEquals(0, flags(0) & 0x200);
            assertTrue(s[6] < 0xe00);
        });
    }

    @Test
    public void missileKnocksDownTheCarAheadUnlessShielded() {
        p.run(() -> {
            load(0);
            put(0, 2 << 16, 0, 0);
            put(3, (2 << 16) + 30000, 0, 1500);
            use(0, 1);
            // Slot 4 takes kind 142 at car 0's distance plus 3584 (0xe00, the boost speed above);
            // car 3, 30000 ahead at speed 1500, must be reached within 12 sprite steps.
            assertEquals(142, s[4 * 19]);
            assertEquals((2 << 16) + 3584, s[4 * 19 + 3]);
            for (int i = 0; i < 12 && s[4 * 19 + 3] != Integer.MIN_VALUE; i++) {
                c.updateSprites();
            }
            assertEquals("missile used up", Integer.MIN_VALUE, s[4 * 19 + 3]);
            assertEquals(0xc, flags(3) & 0xc);
            assertEquals(0, s[3 * 19 + 6]);
            // knocked down: flies, lands, gets up protected
            for (int i = 0; i < 30 && (flags(3) & 0xc) != 0; i++) {
                c.updateEntity(3, 0);
            }
            assertEquals(0x4000, flags(3) & 0x400c);
            // Replaces all of car 3's flags with the shield bit alone, dropping the 0x4000
            // protection it got up with, so the second missile meets only the shield.
            s[3 * 19 + 9] = 0x1000;
            use(0, 1);
            for (int i = 0; i < 12 && s[4 * 19 + 3] != Integer.MIN_VALUE; i++) {
                c.updateSprites();
            }
            assertEquals("shield absorbed the hit", 0, flags(3) & 0x100c);
        });
    }

    @Test
    public void droppedObstacleKnocksDownTheCarBehind() {
        p.run(() -> {
            load(0);
            put(1, 5 << 16, 20, 1000);
            use(1, 4);
            assertEquals(134, s[4 * 19]);
            // The obstacle lies 3584 behind car 1, and the step right after the drop must not
            // knock car 1 itself down.
            assertEquals((5 << 16) - 3584, s[4 * 19 + 3]);
            c.updateSprites();
            assertEquals(0, flags(1) & 0xc);
            // Car 0 starts 1000 behind the obstacle at speed 1200, more than that gap in one
            // update.
            put(0, (5 << 16) - 3584 - 1000, 20, 1200);
            c.updateSprites();
            assertEquals(0xc, flags(0) & 0xc);
            assertEquals(Integer.MIN_VALUE, s[4 * 19 + 3]);
        });
    }

    @Test
    public void coinsSlowTheOthersAndTheirHolderKnocksThemDown() {
        p.run(() -> {
            load(0);
            // Car 2 gets the coin bit beforehand, so the assertion below shows that using coins
            // takes it off the other cars.
            s[2 * 19 + 9] |= 0x800;
            use(1, 2);
            assertEquals(72, c.coins);
            assertEquals(0x800, flags(1) & 0x800);
            assertEquals(0, flags(2) & 0x800);
            put(0, 9 << 16, 0, 1600);
            c.updateEntity(0, 0);
            // Car 0 gains 800 from speed 1600, so that update moves it half its speed.
            assertEquals("half speed", (9 << 16) + 800, s[8]);
            put(1, (9 << 16) + 2000, 0, 0);
            c.updateEntity(1, 0);
            assertEquals(0xc, flags(0) & 0xc);
            assertEquals(0, flags(1) & 0xc);
        });
    }

    @Test
    public void shieldKnocksDownTheCarItBumps() {
        p.run(() -> {
            load(0);
            use(0, 3);
            assertEquals(0x1000, flags(0) & 0x1000);
            // Car 1 stands 3000 ahead of car 0 at the same x, -60, so its update meets the
            // shielded car.
            put(1, s[8] + 3000, -60, 0);
            c.updateEntity(1, 0);
            assertEquals(0xc, flags(1) & 0xc);
            assertEquals("shield used up", 0, flags(0) & 0x100c);
        });
    }

    @Test
    public void rearBumpPushesTheFrontCarAndSlowsTheRearOne() {
        p.run(() -> {
            load(0);
            put(0, 9 << 16, 0, 2000);
            // put made offsets 3 and 14 equal; moving car 0's offset 14 back by 20000 gives it a
            // previous distance well behind car 1.
            s[14] = (9 << 16) - 20000;
            put(1, (9 << 16) + 4000, 0, 1000);
            c.updateEntity(1, 0);
            assertEquals(0x10, flags(1) & 0x10);
            assertEquals(s[19 + 6] - 128, s[6]);
            assertEquals(s[3] + 6146, s[19 + 3]);
        });
    }

    @Test
    public void boostStripSetsSpeed() {
        p.run(() -> {
            load(0);
            // One segment is 1 << 16, which is 256 << 8, so segment 4 spans 1024 << 8 to 1280 << 8
            // and 1124 << 8 lies 100 units into it.
            put(0, 1124 << 8, 0, 1000); // strip of segment 4
            c.updateEntity(0, 0);
            assertEquals(0x1000, s[6]);
            assertEquals(0x400, flags(0) & 0x400);
        });
    }

    @Test
    public void rampLaunchesOverTheGap() {
        p.run(() -> {
            load(1);
            put(0, 1121 << 8, 0, 1000); // gap of segment 4: 1120 to 1160
            c.updateEntity(0, 0);
            assertEquals("launched", 0xd00, s[5]);
            assertEquals(2560, s[6]);
            c.updateEntity(0, 0);
            // The loop ends once offset 2 is 0 or below, with at most 30 updates allowed.
            for (int i = 0; i < 30 && s[2] > 0; i++) {
                c.updateEntity(0, 0);
            }
            assertTrue("landed past the gap", s[3] >> 8 >= 1160);
            assertEquals(0, flags(0) & 0x4);
        });
    }

    @Test
    public void gapDropsAGroundedCarAndPutsItBackPastTheEnd() {
        p.run(() -> {
            load(1);
            put(0, 1140 << 8, 0, 1000);
            c.updateEntity(0, 0);
            assertEquals(0x4, flags(0) & 0x4);
            assertEquals(0, s[6]);
            for (int i = 0; i < 12 && (flags(0) & 0x4) != 0; i++) {
                c.updateEntity(0, 0);
            }
            assertEquals(0x4000, flags(0) & 0x4004);
            assertTrue(s[3] >> 8 > 1160);
        });
    }

    @Test
    public void openEdgeDropsTheCarThatComesBackInTheMiddle() {
        p.run(() -> {
            load(0);
            // In << 8 units this is half of roadWidth << 8, plus 3072 and 256; put takes plain
            // units, so edge >> 8 is passed.
            int edge = (c.roadWidth << 7) + 3072 + 256;
            put(0, (2 << 16) + 1000, -(edge >> 8), 1000); // segment 2: right open, left closed
            c.updateEntity(0, 0);
            assertEquals(0, flags(0) & 0x4);
            put(0, (2 << 16) + 1000, edge >> 8, 1000);
            c.updateEntity(0, 0);
            assertEquals(0x4, flags(0) & 0x4);
            for (int i = 0; i < 12 && (flags(0) & 0x4) != 0; i++) {
                c.updateEntity(0, 0);
            }
            assertEquals(0x4000, flags(0) & 0x4004);
            assertEquals(0, s[1]);
            for (int i = 0; i < 14; i++) {
                c.updateEntity(0, 0);
            }
            assertEquals("protection ends", 0, flags(0) & 0x4000);
        });
    }
}
