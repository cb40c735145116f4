package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding the race state; each car or dropped object is a 19-int record in carStates, with
 * positions in fixed point with 8 fraction bits.
 */
public class GameCanvas extends Canvas {
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int[] speedTable;             // obstacle width per obstacle type
    public int heldKeys;
    public int flags;
    public StringBuffer[] textLines;

    public byte[] roadProfile;
    public byte[] tileFlags;

    public static final byte[][] spawnWeights = {
        {0x0a, 0x14, 0x05, 0x23, 0x1e},
        {0x23, 0x19, 0x05, 0x0f, 0x14},
        {0x1e, 0x14, 0x1e, 0x0f, 0x05},
        {0x19, 0x14, 0x28, 0x0a, 0x05},
        {0x1e, 0x19, 0x05, 0x1e, 0x0a}
    };
    public int[] candidates;
    public int bossHealth;
    public int enemyCount;
    public int currentIndex;
    public Random effectRandom;
    public int coins;
    public int animTimer;
    public int[] carStates;     // 19 ints per entity

    public int[] drawOrder;
    public int[] laneOrder;
    public int[] itemIds;

    // Obstacle pairs: track position, then packed x (bits 24-31), type (16-23),
    // width (8-15) and length (0-7).
    public int[] moveSpeeds;
    public int[] cooldowns;    // tick from which each obstacle is active again
    public int[] animFrames;
    public int[][] accelTable;
    public int[] dataHeader;
    public int difficulty2 = 2;
    public static final int[] THRESHOLDS = {0, 50, 70, 99};

    /**
     * Runs one tick for the record at carIndex: item roulette, steering, item use, timers,
     * falling, speed limits, movement, obstacles, then collisions with lower-index records. Human
     * input is read from heldKeys only when aiControlled is 0.
     */
    public void updateEntity(int carIndex, int aiControlled) {
        int stride = carIndex * 19;

        // ── Item roulette ─────────────────────────────────────────────────
        if ((carStates[stride + 9] & 0x40) != 0) {
            // Bit 0x40 means the roulette is spinning. The low byte of field 16 counts ticks down
            // and the bits above hold the shown item index.
            if ((carStates[stride + 16] & 0xFF) == 0) {
                // Roulette stopped → pick an item type weighted by the spawnWeights row.
                carStates[stride + 9] &= ~0x40;
                // Bit 0x80 marks an item as held; item use later clears it together with the use
                // request.
                carStates[stride + 9] |= 0x80;

                // Row = the car's place in itemIds (0-3); AI (aiControlled != 0) uses row [4]
                int itemRow;
                for (itemRow = 0; itemRow < 4; itemRow++) {
                    if (itemIds[itemRow] == carIndex) break;
                }
                if (aiControlled != 0) itemRow = 4;  // AI always uses the last row
                byte maxWeight = 0;
                for (int i = 0; i < 5; i++) {
                    if (spawnWeights[itemRow][i] > maxWeight) {
                        maxWeight = spawnWeights[itemRow][i];
                    }
                }
                // r is in [0, maxWeight) and the largest weight always exceeds it, so k is at
                // least 1. For row 0 {10,20,5,35,30}, r=12 keeps items 1, 3 and 4, so heavier
                // items survive more draws.
                int r = Math.abs(effectRandom.nextInt()) % maxWeight;
                int k = 0;
                for (int i = 0; i < 5; i++) {
                    if (r < spawnWeights[itemRow][i]) candidates[k++] = i;
                }
                // Low byte becomes 0, so the next tick takes the stopped branch only if 0x40 is
                // set again.
                carStates[stride + 16] = (candidates[Math.abs(effectRandom.nextInt()) % k] << 8);
            } else {
                // Still spinning → decrement countdown, advance index by 1–3 mod 5.
                carStates[stride + 16]--;
                // This branch runs only while the low byte is nonzero, so the decrement never
                // borrows into the index bits.
                int idx = ((carStates[stride + 16] >> 8) + 1 + Math.abs(effectRandom.nextInt()) % 3) % 5;
                carStates[stride + 16] &= 0xFF;
                carStates[stride + 16] |= (idx << 8);
            }
        }

        // ── Input / AI steering ───────────────────────────────────────────
        carStates[stride + 13] = carStates[stride + 1];
        carStates[stride + 14] = carStates[stride + 3];
        if (aiControlled == 0) {
            if (carStates[stride + 6] <= 0) carStates[stride + 9] &= ~(1<<5);
            // Key 4 always accelerates; keys 1 or 2 also accelerate, but only below speed 1024.
            // Key 8 brakes by 128 per tick when not accelerating.
            if ((heldKeys & 4) != 0 || ((heldKeys & (2 + 1)) != 0 && carStates[stride + 6] < 1024)) {
                carStates[stride + 9] |= (1<<5);
            } else {
                if ((heldKeys & 8) != 0) carStates[stride + 6] -= 128;
            }
            // dataHeader holds two ints per car kind: the steering step, then the lateral speed
            // cap used further down.
            if ((heldKeys & 1) != 0) carStates[stride + 4] -= dataHeader[(carStates[stride + 0]<<1) + 0];
            else if ((heldKeys & 2) != 0) carStates[stride + 4] += dataHeader[(carStates[stride + 0]<<1) + 0];
            // accelTable is indexed by speed/64, so a row of length L adds speed only below L*64;
            // negative speed is never accelerated.
            if ((heldKeys & 8) == 0 && ((carStates[stride + 9] & (1<<5)) != 0 && carStates[stride + 6] >= 0) && (carStates[stride + 6] >> 6) < accelTable[carStates[stride + 0]].length) carStates[stride + 6] += accelTable[carStates[stride + 0]][carStates[stride + 6] >> 6];

            // Use the held item on key press
            if ((flags & 0x10) != 0 && (carStates[stride + 9] & (1<<7)) != 0 && (coins == 0 || (carStates[stride + 9] & (1<<11)) != 0)) carStates[stride + 9] |= (1<<8);
        } else {
            // Fallen (bit 2) or respawn-protected (bit 14) AI cars do no steering or accelerating.
            if ((carStates[stride + 9] & ((1 << 2) | (1 << 14))) != 0) {

            } else {
                int accelMode = 0;
                int lka = 0;        // set once a steering target has been found
                int targetYOffset = carStates[stride + 1];
                // carStates[8] is car 0's distance; this avoidance runs only for bit-15 cars
                // behind car 0.
                if ((carStates[stride + 9] & (1 << 15)) != 0 && carStates[stride + 8] < carStates[8]) {

                    int activeObstacleSlotIdx;
                    for (activeObstacleSlotIdx = 0; activeObstacleSlotIdx < 12; activeObstacleSlotIdx++) {
                        if (drawOrder[activeObstacleSlotIdx] == carIndex) break;
                    }
                    activeObstacleSlotIdx--;
                    for (; activeObstacleSlotIdx >= 0 && carStates[drawOrder[activeObstacleSlotIdx] * 19 + 3] == 0x80000000 && (carStates[drawOrder[activeObstacleSlotIdx] * 19 + 9] & (1<<2)) != 0 && carStates[stride + 6] < carStates[drawOrder[activeObstacleSlotIdx] * 19 + 6]; activeObstacleSlotIdx--) {}
                    if (activeObstacleSlotIdx >= 0) {
                        int ahead = drawOrder[activeObstacleSlotIdx] * 19;
                        // Kind 134 is the object dropped by item 4. The box means up to 21504
                        // ahead and a lateral gap under 15360.
                        if (carStates[ahead + 0] == 134 && carStates[stride + 8] + 18432 > carStates[ahead + 8] - 3072 && carStates[stride + 1] - 5120 - 5120 < carStates[ahead + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 + 5120 > carStates[ahead + 1] - 5120) {
                            lka = 1;
                            if (carStates[stride + 1] < carStates[ahead + 1]) {
                                // Pass 20480 to one side, switching sides if that target lies
                                // beyond the steering limit of animTimer/2 - 24 whole units.
                                targetYOffset = carStates[ahead + 1] - 10240 - 10240;
                                if ((targetYOffset >> 8) < -(animTimer / 2) + 24) {
                                    targetYOffset = carStates[ahead + 1] + 10240 + 10240;
                                }
                            } else {
                                targetYOffset = carStates[ahead + 1] + 10240 + 10240;
                                if ((targetYOffset >> 8) > (animTimer / 2) - 24) {
                                    targetYOffset = carStates[ahead + 1] - 10240 - 10240;
                                }
                            }
                        }
                    }
                    if (lka == 0) {
                        int speedLookaheadIndex;
                        // Walks down from the end, so moveSpeeds must be sorted by ascending
                        // position. The limit is (pos + 18432) >> 8, because + binds tighter than
                        // >>.
                        for (speedLookaheadIndex = moveSpeeds.length - 2; speedLookaheadIndex >= 0 && moveSpeeds[speedLookaheadIndex] > carStates[stride + 3] + 18432 >> 8; speedLookaheadIndex -= 2) {}
                        // An obstacle counts only once its cooldown tick has been reached and its
                        // start is still ahead of the car.
                        if (speedLookaheadIndex >= 0 && cooldowns[speedLookaheadIndex >> 1] - bossHealth <= 0 && moveSpeeds[speedLookaheadIndex] > carStates[stride + 3] >> 8) {
                            int laneSafeYOffset = moveSpeeds[speedLookaheadIndex + 1] >> 24 << 8;
                            if ((moveSpeeds[speedLookaheadIndex + 1] >> 16 & 0xff) == 6) {
                                // Width bits shifted right by one give half the width in fixed
                                // point; for width 40 this is 5120, so the target is the
                                // obstacle's centre.
                                int laneYOffset = moveSpeeds[speedLookaheadIndex + 1] >> 1 & 0x7f80;
                                targetYOffset = laneSafeYOffset + laneYOffset;
                                lka = 1;
                            } else if ((moveSpeeds[speedLookaheadIndex + 1] >> 16 & 0xff) == 127) {
                                // Type 0x7F: steer to the obstacle's x position.
                                targetYOffset = laneSafeYOffset;
                                lka = 1;
                            }
                        }
                    }
                }
                if (lka == 0) {
                    // Look for a car ahead in the race order to overtake or follow.
                    int laneOrderIndex;
                    // laneOrder holds the four racers in race order; step to the one just ahead,
                    // skipping fallen cars faster than this one.
                    for (laneOrderIndex = 0; laneOrderIndex < 4 && laneOrder[laneOrderIndex] != carIndex; laneOrderIndex++) {}
                    laneOrderIndex--;
                    for (; laneOrderIndex >= 0 && (carStates[laneOrder[laneOrderIndex] * 19 + 9] & (1<<2)) != 0 && carStates[stride + 6] < carStates[laneOrder[laneOrderIndex] * 19 + 6]; laneOrderIndex--) {}
                    if (laneOrderIndex >= 0) {
                        int rival = laneOrder[laneOrderIndex] * 19;
                        if ((carStates[stride + 9] & (1<<11)) == 0) {
                            if (carStates[stride + 8] + 18432 > carStates[rival + 8] - 3072 && carStates[stride + 1] - 5120 - 5120 < carStates[rival + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 + 5120 > carStates[rival + 1] - 5120) {
                                lka = 1;
                                if (carStates[stride + 1] < carStates[rival + 1]) {
                                    targetYOffset = carStates[rival + 1] - 10240 - 10240;
                                    if ((targetYOffset >> 8) < -(animTimer / 2) + 24) {
                                        targetYOffset = carStates[rival + 1] + 10240 + 10240;
                                    }
                                } else {
                                    targetYOffset = carStates[rival + 1] + 10240 + 10240;
                                    if ((targetYOffset >> 8) > (animTimer / 2) - 24) {
                                        targetYOffset = carStates[rival + 1] - 10240 - 10240;
                                    }
                                }
                            }
                        } else {
                            // Cars holding bit 11 aim straight at the rival; rival 0 is car 0's
                            // record, which is never targeted.
                            if (rival != 0 && carStates[stride + 8] + 18432 > carStates[rival + 8] - 3072) {
                                lka = 1;
                                targetYOffset = carStates[rival + 1];
                            }
                        }
                    }
                }
                if (lka == 0 && ((carStates[stride + 9] & (1 << 16)) != 0)) {
                    // Uses the current road segment in its first half and the next segment in its
                    // second half. Segments are 0x10000 long.
                    if ((carStates[stride + 8] & 0xFF00) < 0x8000) {
                        if (roadProfile[(carStates[stride + 8] >> 16) % roadProfile.length] > 0x9) targetYOffset = ((animTimer / 2) - 0x24) << 8;
                        else if (roadProfile[(carStates[stride + 8] >> 16) % roadProfile.length] < -0x9) targetYOffset = -((animTimer / 2) - 0x24) << 8;
                    } else {
                        if (roadProfile[(carStates[stride + 8] + 0x10000 >> 16) % roadProfile.length] > 0x9) targetYOffset = ((animTimer / 2) - 0x24) << 8;
                        else if (roadProfile[(carStates[stride + 8] + 0x10000 >> 16) % roadProfile.length] < -0x9) targetYOffset = -((animTimer / 2) - 0x24) << 8;
                    }
                    if (carStates[stride + 6] != 0) {
                        // Ticks left to the next half-segment boundary; for low bits 0x2000 at
                        // speed 0x800 this is 12, spreading the lateral change over 12 ticks.
                        int entryFrameCount = (0x8000 - (carStates[stride + 8] & 0x7FFF)) / carStates[stride + 6];
                        if (entryFrameCount != 0) {
                            carStates[stride + 4] += (targetYOffset - carStates[stride + 1]) / entryFrameCount;
                        }
                    }
                    // Resetting the target leaves only the left-edge push-back to the generic
                    // steering below.
                    targetYOffset = carStates[stride + 1];
                }
                // Steer right toward a target on that side within the limit; at the target, nudge
                // right only when past the left limit. Otherwise steer left.
                if ((targetYOffset >= carStates[stride + 1] && (carStates[stride + 1] >> 8) <= (animTimer / 2) - 24)) {
                    if (targetYOffset > carStates[stride + 1] || (carStates[stride + 1] >> 8) < -(animTimer / 2) + 24) {
                        carStates[stride + 4] += dataHeader[(carStates[stride + 0]<<1) + 0];
                    }
                } else {
                    carStates[stride + 4] -= dataHeader[(carStates[stride + 0]<<1) + 0];
                }
                // accelMode stays 0 in this method, so AI cars accelerate by the same table as the
                // player.
                if ((accelMode == 0 || (accelMode == 1 && carStates[stride + 6] < 0x400)) && (carStates[stride + 6] >= 0) && (carStates[stride + 6] >> 6) < accelTable[carStates[stride + 0]].length) carStates[stride + 6] += accelTable[carStates[stride + 0]][carStates[stride + 6] >> 6];
                // Math.abs above 2^28 passes about 7 of 8 draws, so AI cars with field 17 at -1
                // use a held item almost at once.
                if (carStates[stride + 17] == -1 && Math.abs(effectRandom.nextInt()) > 268435456 && (carStates[stride + 9] & (1<<7)) != 0 && (coins == 0 || (carStates[stride + 9] & (1<<11)) != 0)) carStates[stride + 9] |= (1<<8);
            }
        }

        // Bits 13 and 14 freeze speed and both velocities.
        if ((carStates[stride + 9] & ((1<<13)+(1<<14))) != 0) {
            carStates[stride + 6] = 0;
            carStates[stride + 5] = carStates[stride + 4] = 0;
        }
        // ── Use the held item ─────────────────────────────────────────────
        if ((carStates[stride + 9] & 0x6100) == (1<<8)) {
            // The item is consumed even when item 1 or 4 finds no free slot.
            carStates[stride + 9] &= ~((1<<8)+(1<<7));
            int itemType = carStates[stride + 16] >> 8;
            if (itemType == 0) {
                carStates[stride + 9] |= (1<<9);
                // Boost timer: car 0 holds speed 0xe00 for 48 ticks; AI cars count down by 2, so
                // 24 ticks.
                carStates[stride + 11] = 48;
            } else if (itemType == 2) {
                // Only one of the four racers may hold bit 11 at a time.
                for (int car = 0; car < 4; car++) {
                    carStates[car * 19 + 9] &= ~(1<<11);
                }
                carStates[stride + 9] |= (1<<11);
                coins = 72;
                if (carIndex != currentIndex && enemyCount == 0) playSound((byte)0x02, 0x01, THRESHOLDS[difficulty2], 1);
            } else if (itemType == 3) {
                carStates[stride + 9] |= (1<<12);
                carStates[stride + 12] = 3 * 32;
                if (carIndex == currentIndex && enemyCount == 0) playSound((byte)0x02, 0x01, THRESHOLDS[difficulty2], 1);
            } else if (itemType == 1 || itemType == 4) {
                int freeSlot;
                // Records 4 to 11 are object slots; position 0x80000000 marks a slot as free.
                for (freeSlot = 4; freeSlot < 12 && carStates[freeSlot * 19 + 3] != 0x80000000; freeSlot++) {}
                if (freeSlot < 12) {
                    int spawnOffset;
                    carStates[freeSlot * 19 + 1] = carStates[stride + 1];
                    carStates[freeSlot * 19 + 2] = carStates[freeSlot * 19 + 4] = carStates[freeSlot * 19 + 5] = carStates[freeSlot * 19 + 6] = carStates[freeSlot * 19 + 9] = carStates[freeSlot * 19 + 10] = carStates[freeSlot * 19 + 11] = carStates[freeSlot * 19 + 12] = carStates[freeSlot * 19 + 13] = carStates[freeSlot * 19 + 14] = carStates[freeSlot * 19 + 15] = carStates[freeSlot * 19 + 16] = 0;
                    if (carStates[stride + 16] >> 8 == 4) {
                        carStates[freeSlot * 19 + 0] = 134;
                        carStates[freeSlot * 19 + 10] = 360;
                        // Item 4 leaves a stationary kind-134 object 3584 behind; item 1 sends a
                        // kind-142 object 3584 ahead at speed 0xe00.
                        spawnOffset = -3584;
                    } else {
                        carStates[freeSlot * 19 + 0] = 142;
                        carStates[freeSlot * 19 + 10] = 72;
                        carStates[freeSlot * 19 + 2] = 256;
                        carStates[freeSlot * 19 + 6] = 0xe00;
                        spawnOffset = 3584;
                    }
                    int spawnPosition = spawnOffset + carStates[stride + 3];
                    if (spawnPosition < 0) {
                        // Wraps a spawn behind the start line to the end of the track, which is
                        // roadProfile.length << 16 long.
                        spawnPosition += (roadProfile.length << 16);
                    }
                    carStates[freeSlot * 19 + 8] = spawnPosition;
                    carStates[freeSlot * 19 + 3] = (carStates[freeSlot * 19 + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);
                }
            }
        }

        // ── State timer decrement ─────────────────────────────────────────
        carStates[stride + 9] &= ~0x413;
        // Count down the 0x1000 and 0x4000 state timers
        if ((carStates[stride + 9] & (1<<12)) != 0) {
            carStates[stride + 12]--;
            if (carStates[stride + 12] < 0) {
                carStates[stride + 12] = 0;
                carStates[stride + 9] &= ~(1<<12);
            }
        }
        if ((carStates[stride + 9] & (1<<14)) != 0) {
            carStates[stride + 10]--;
            if (carStates[stride + 10] < 0) {
                carStates[stride + 10] = 0;
                carStates[stride + 9] &= ~(1<<14);
            }
        }
        // Falling off the road edge
        if ((carStates[stride + 9] & (1<<2)) == 0) {
            // On the road: driving past an open edge makes the car fall
            byte edgeTile = tileFlags[(carStates[stride + 3] >> 16) % roadProfile.length];
            // The left edge is open when the tile's top bits equal 32 and the right edge when its
            // low bits equal 1. Either counts only beyond animTimer/2 + 12 whole units.
            if ((carStates[stride + 1] < -(animTimer<<7) - 3072 && (edgeTile & 0xe0) == 32) || (carStates[stride + 1] > (animTimer<<7) + 3072 && (edgeTile & 7) == 1)) {
                carStates[stride + 10] = carStates[stride + 6] = carStates[stride + 4] = 0;
                carStates[stride + 9] |= (1<<2);
                if (carIndex == currentIndex && enemyCount == 0) playSound((byte)0x02, 0x01, THRESHOLDS[difficulty2], 1);
            }
        } else {
            // Fallen: wait, then put the car back on the road
            carStates[stride + 6] = carStates[stride + 4] = 0;
            // Falling drops bump, boost and bit-12 state.
            carStates[stride + 9] &= ~0x1210;
            if ((carStates[stride + 9] & (1<<3)) == 0) {
                // After more than 6 fallen ticks, the car returns to the centre with 12 ticks of
                // bit-14 protection.
                if (carStates[stride + 10] > 6) {
                    carStates[stride + 1] = 0;
                    carStates[stride + 9] &= ~(1<<2);
                    carStates[stride + 9] |= (1<<14);
                    carStates[stride + 10] = 12;
                }
            } else {
                // Knocked down: get back up once landed
                if (carStates[stride + 10] > 2 && carStates[stride + 2] == 0) {
                    carStates[stride + 9] &= ~((1<<3)|(1<<2));
                    carStates[stride + 9] |= (1<<14);
                    carStates[stride + 10] = 12;
                }
            }
            carStates[stride + 10]++;
        }

        // ── Speed limits: player (index 0) vs AI ─────────────────────────
        if (carIndex == 0) {
            // Above its kind's animFrames cap, car 0 loses 0x20 speed per tick.
            if (carStates[0 * 19 + 6] > animFrames[carStates[0 * 19 + 0]]) carStates[0 * 19 + 6] -= 0x20;
            // Boost applies only while not fallen. Bit 10 stays set during boost because the mask
            // clear above resets it every tick.
            if ((carStates[0 * 19 + 9] & ((1<<9)+0x4)) == (1<<9)) {
                carStates[0 * 19 + 6] = 0xe00;
                carStates[0 * 19 + 11]--;
                if (carStates[0 * 19 + 11] < 0) {
                    carStates[0 * 19 + 11] = 0;
                    carStates[0 * 19 + 9] &= ~(1<<9);
                } else {
                    carStates[0 * 19 + 9] |= (1<<10);
                }
            }
        } else {
            if (carStates[stride + 2] <= 0) {
                // AI speed depends on car 0's distance. More than 0x6000 ahead caps at 0x780, more
                // than 0x6000 behind speeds up to 0xa00, otherwise caps at 0x800.
                if ((carStates[stride + 8] - 0x6000) > carStates[8]) {
                    if (carStates[stride + 6] > 0x780) carStates[stride + 6] -= 0x40;
                } else if (carStates[stride + 8] < carStates[8] - 0x6000) {
                    if (carStates[stride + 6] < 0xa00) carStates[stride + 6] += 0x20;
                } else {
                    if (carStates[stride + 6] > 0x800) carStates[stride + 6] -= 0x40;
                }
            }
            if ((carStates[stride + 9] & ((1<<2)|(1<<9))) == (1<<9)) {
                carStates[stride + 6] = 0xc00;
                carStates[stride + 11] -= 2;
                if (carStates[stride + 11] < 0) {
                    carStates[stride + 11] = 0;
                    carStates[stride + 9] &= ~(1<<9);
                } else {
                    carStates[stride + 9] |= (1<<10);
                }
            }
        }

        if (carStates[stride + 6] < 0) carStates[stride + 6] = 0;
        // Lateral speed is capped at 4 times the forward speed, so a stopped car cannot slide.
        if (Math.abs(carStates[stride + 4]) > carStates[stride + 6] * 4) if (carStates[stride + 4] < 0) carStates[stride + 4] = -carStates[stride + 6] * 4; else carStates[stride + 4] = carStates[stride + 6] * 4;
        // Keeps three quarters each tick; 400 becomes 300.
        carStates[stride + 4] -= carStates[stride + 4]>>2;
        if (Math.abs(carStates[stride + 4]) > dataHeader[carStates[stride + 0] * 2 + 1]) if (carStates[stride + 4] < 0) carStates[stride + 4] = -dataHeader[carStates[stride + 0] * 2 + 1]; else carStates[stride + 4] = dataHeader[carStates[stride + 0] * 2 + 1];

        // Curve push scales with speed; profile 8 at speed 0x800 gives 1024.
        int curveDrift = roadProfile[(carStates[stride + 3] >> 16) % roadProfile.length] * carStates[stride + 6] / 16;
        // While coins is nonzero, cars without bit 11 move sideways and drift at half rate.
        if (!((carStates[stride + 9] & (1<<11)) != 0 || coins == 0)) {
            carStates[stride + 1] += carStates[stride + 4]>>1;
            curveDrift >>= 1;
        } else carStates[stride + 1] += carStates[stride + 4];
        carStates[stride + 7] = carStates[stride + 4];
        // AI cars with bit 17 ignore the curve push; with no steering they record it in field 7
        // instead.
        if (aiControlled == 0 || (carStates[stride + 9] & 0x20000) == 0) carStates[stride + 1] -= curveDrift; else { if (carStates[stride + 4] == 0) carStates[stride + 7] = curveDrift; }
        // Hard road limit of animTimer/2 + 36 whole units; outward lateral speed is dropped there.
        if (Math.abs(carStates[stride + 1]) > ((animTimer/2)+0x24)<<8) {
            if (carStates[stride + 1] > 0) {
                carStates[stride + 1] = ((animTimer/2)+0x24)<<8;
                if (carStates[stride + 4] > 0) carStates[stride + 4] = 0;
            } else {
                carStates[stride + 1] = -(((animTimer/2)+0x24)<<8);
                if (carStates[stride + 4] < 0) carStates[stride + 4] = 0;
            }
        }

        // A grounded car steering hard against the curve push skids (bit 0) and loses 0x40 speed.
        if (carStates[stride + 2] == 0 && (((curveDrift > 0 && carStates[stride + 4] > ((dataHeader[carStates[stride + 0] << 1] << 1))) && curveDrift > (carStates[stride + 4] >> 1)) || (curveDrift < 0 && carStates[stride + 4] < -((dataHeader[carStates[stride + 0] << 1] << 1)) && curveDrift < (carStates[stride + 4] >> 1)))) {
            carStates[stride + 9] |= (1);
            carStates[stride + 6] -= 0x40;
        }
        // Past animTimer/2 whole units the car is off-road (bit 1) and slows by 0x80 steps while
        // above 0x300.
        if (Math.abs(carStates[stride + 1]>>7) > animTimer) {
            carStates[stride + 9] |= (1<<1);
            if (carStates[stride + 6] > 0x300) carStates[stride + 6] -= 0x80;
            if (carIndex == currentIndex && enemyCount == 0 && (carStates[stride + 9] & (1<<2)) == 0 && carStates[stride + 6] > 0 && (effectRandom.nextInt() & 1) != 0) vibrate(100, 166L);
        }
        if (carStates[stride + 6] < 0) carStates[stride + 6] = 0;
        // Gravity of 0x300 per tick. On landing the car bounces at half speed, so vertical speed
        // -0x900 becomes 0x480.
        carStates[stride + 5] -= 0x300;
        carStates[stride + 2] += carStates[stride + 5];
        if (carStates[stride + 2] < 0) {
            carStates[stride + 2] = 0;
            carStates[stride + 5] = -carStates[stride + 5] / 2;
        }
        // Airborne cars always move at full speed; the coins slowdown applies only on the ground.
        if (carStates[stride + 2] <= 0 && !((carStates[stride + 9] & (1<<11)) != 0 || coins == 0)) carStates[stride + 8] += carStates[stride + 6]>>1; else carStates[stride + 8] += carStates[stride + 6];
        // Adding the track length first keeps field 3 non-negative for distances down to minus one
        // lap.
        carStates[stride + 3] = (carStates[stride + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);

        // ── Obstacles under the car ───────────────────────────────────────
        int obstacleIndex;
        // Same descending walk as the steering lookahead, over a window of 3072 on each side of
        // the car.
        for (obstacleIndex = moveSpeeds.length - 2; obstacleIndex >= 0 && moveSpeeds[obstacleIndex] > carStates[stride + 3] + 3072 >> 8; obstacleIndex -= 2) {}
        for (; obstacleIndex >= 0 && moveSpeeds[obstacleIndex] + (moveSpeeds[obstacleIndex + 1] & 0xff) > carStates[stride + 3] - 3072 >> 8; obstacleIndex -= 2) {
            if (cooldowns[obstacleIndex >> 1] - bossHealth <= 0) {
                int obstacleX = moveSpeeds[obstacleIndex + 1] >> 24 << 8;
                int obstacleType = moveSpeeds[obstacleIndex + 1] >> 16 & 0xff;
                int obstacleWidth;
                if (obstacleType == 5) {
                    // Type 5 spans the whole road, from -animTimer/2 with width animTimer.
                    obstacleX = -animTimer / 2 << 8;
                    obstacleWidth = animTimer;
                } else if (obstacleType == 6) {
                    obstacleWidth = moveSpeeds[obstacleIndex + 1] >> 8 & 0xff;
                } else {
                    obstacleWidth = speedTable[obstacleType];
                }
                obstacleWidth <<= 8;
                int obstacleEnd = moveSpeeds[obstacleIndex] + (moveSpeeds[obstacleIndex + 1] & 0xff);
                if (obstacleType == 5) {
                    // Grounded in the first quarter of its length: the car is launched at no less
                    // than speed 2560 with vertical speed 0xd00.
                    if (carStates[stride + 1] - 5120 < obstacleX + obstacleWidth && carStates[stride + 1] - 5120 + 10240 > obstacleX && carStates[stride + 2] == 0 && (carStates[stride + 3] >> 8) < moveSpeeds[obstacleIndex] + (moveSpeeds[obstacleIndex + 1] & 0xff) / 4) {
                        if (carStates[stride + 6] < 2560) carStates[stride + 6] = 2560;
                        carStates[stride + 5] = 0xd00;
                    } else if (carStates[stride + 2] == 0) {
                        if ((carStates[stride + 9] & (1<<2)) == 0) {
                            if ((carStates[stride + 3] >> 8) < moveSpeeds[obstacleIndex] + (moveSpeeds[obstacleIndex + 1] & 0xff) / 4) {
                                carStates[stride + 3] = moveSpeeds[obstacleIndex] + (moveSpeeds[obstacleIndex + 1] & 0xff) / 4 << 8;
                                // Keeps the whole laps in field 8 and replaces the position within
                                // the lap.
                                carStates[stride + 8] = carStates[stride + 8] / (roadProfile.length << 16) * (roadProfile.length << 16) + carStates[stride + 3];
                            }
                            carStates[stride + 10] = 0;
                            carStates[stride + 6] = 0;
                            carStates[stride + 4] = 0;
                            carStates[stride + 9] &= ~0x1218;
                            carStates[stride + 9] |= (1<<2);
                            if (carIndex == currentIndex && enemyCount == 0) playSound((byte)0x02, 0x01, THRESHOLDS[difficulty2], 1);
                        } else {
                            carStates[stride + 6] = 0;
                            carStates[stride + 4] = 0;
                            if (carStates[stride + 10] > 6) {
                                // After more than 6 ticks the car is put 6144 past the obstacle's
                                // end, at the centre.
                                carStates[stride + 3] = (obstacleEnd << 8) + 3072 + 3072;
                                carStates[stride + 8] = carStates[stride + 8] / (roadProfile.length << 16) * (roadProfile.length << 16) + carStates[stride + 3];
                                carStates[stride + 1] = 0;
                                carStates[stride + 9] &= ~(1<<2);
                                carStates[stride + 9] |= (1<<14);
                                carStates[stride + 10] = 12;
                            }
                            carStates[stride + 10]++;
                        }
                    }
                } else if (carStates[stride + 1] - 5120 < obstacleX + obstacleWidth && carStates[stride + 1] - 5120 + 10240 > obstacleX) {
                    if (obstacleType == 6) {
                        if (carStates[stride + 2] == 0) {
                            carStates[stride + 6] = 0x1000;
                            carStates[stride + 9] |= (0x400);
                        }
                        // Only the nearest overlapping obstacle acts; the scan stops here.
                        break;
                    }
                    // Item boxes work only with no roulette and no held item. They then stay
                    // inactive for 48 ticks and start a 12-tick roulette.
                    if (obstacleType == 127 && (carStates[stride + 9] & 0xc0) == 0) {
                        cooldowns[obstacleIndex >> 1] = bossHealth + 3*16;
                        carStates[stride + 9] |= (1<<6);
                        carStates[stride + 16] = 12;
                        if (carIndex == currentIndex && enemyCount == 0) playSound((byte)0x01, 0x01, THRESHOLDS[difficulty2], 1);
                    }
                    break;
                }
            }
        }

        // ── Pairwise collision resolution ─────────────────────────────────
        for (int collisionStride = 0; collisionStride < carIndex; collisionStride++) {
            int other = collisionStride * 19;
            // Overlap box is under 6144 along the track and under 10240 across, with neither car
            // fallen or protected.
            if (((carStates[stride + 9] & ((1<<14)+(1<<2))) == 0 && (carStates[other + 9] & ((1<<14)+(1<<2))) == 0) && carStates[stride + 3] + 3072 > carStates[other + 3] - 3072 && carStates[stride + 3] - 3072 < carStates[other + 3] + 3072 && carStates[stride + 1] - 5120 < carStates[other + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 > carStates[other + 1] - 5120) {
                int bumpKind;
                if (coins == 0 || ((carStates[stride + 9] & ((1<<11)))) == (carStates[other + 9] & ((1<<11)))) {

                    carStates[stride + 9] |= (1<<4);
                    carStates[other + 9] |= (1<<4);

                    // From last tick's positions: side overlap with track overlap is 3, side
                    // overlap only is 1 (rear hit), and no side overlap is 2 (side hit).
                    if (carStates[stride + 13] - 5120 < carStates[other + 13] - 5120 + 10240 && carStates[stride + 13] - 5120 + 10240 > carStates[other + 13] - 5120) {
                        if (carStates[stride + 14] + 3072 > carStates[other + 14] - 3072 && carStates[stride + 14] - 3072 < carStates[other + 14] + 3072) {
                            bumpKind = 3;
                        } else {
                            bumpKind = 1;
                        }
                    } else {
                        bumpKind = 2;
                    }
                    // A bit-12 car knocks down one without bit 12 and uses up its bit 12; if both
                    // or neither hold it, both lose it.
                    if ((carStates[stride + 9] & ((1<<12))) != 0 && (carStates[other + 9] & ((1<<12))) == 0) {
                        carStates[stride + 9] &= ~((1<<4)|(1<<12));
                        carStates[other + 6] = carStates[other + 4] = 0;
                        carStates[other + 9] |= (1<<2)|(1<<3);
                        carStates[other + 10] = 0;
                        carStates[other + 5] = 0xd00;
                        bumpKind = 0;
                    } else if ((carStates[stride + 9] & ((1<<12))) == 0 && (carStates[other + 9] & ((1<<12))) != 0) {
                        carStates[other + 9] &= ~((1<<4)|(1<<12));
                        carStates[stride + 6] = carStates[stride + 4] = 0;
                        carStates[stride + 9] |= (1<<2)|(1<<3);
                        carStates[stride + 10] = 0;
                        carStates[stride + 5] = 0xd00;
                        bumpKind = 0;
                    } else {
                        carStates[stride + 9] &= ~((1<<12));
                        carStates[other + 9] &= ~((1<<12));
                    }

                    if ((bumpKind & 3) != 0) {
                        if (carIndex == currentIndex && enemyCount == 0) vibrate(100, 166L);
                    }
                    if ((bumpKind & 1) != 0) {
                        // The front car is pushed to 6146 ahead, just clear of the box. The rear
                        // car takes the front car's speed minus 128.
                        if (carStates[stride + 3] > carStates[other + 3]) {carStates[other + 6] = carStates[stride + 6] - 128; carStates[stride + 3] = carStates[other + 3] + 3072 + 3072 + 2;}
                        else { carStates[stride + 6] = carStates[other + 6] - 128; carStates[other + 3] = carStates[stride + 3] + 3072 + 3072 + 2;}
                        if (carStates[other + 6] < 0) carStates[other + 6] = 0;
                        if (carStates[stride + 3] < 0) carStates[stride + 3] = 0;
                    }
                    if ((bumpKind & 2) != 0) {
                        // The slower sideways car takes the other's lateral speed, four times over
                        // unless it is car 0. The hitter bounces back at half speed, 10242 apart.
                        if (Math.abs(carStates[stride + 4]) < Math.abs(carStates[other + 4])) {
                            if (stride == 0) carStates[stride + 4] = carStates[other + 4];
                            else carStates[stride + 4] = carStates[other + 4]<<2;
                            carStates[other + 4] = -(carStates[other + 4]>>1);
                            if (carStates[stride + 1] < carStates[other + 1]) carStates[stride + 1] = carStates[other + 1] - 10240 - 2;
                            else carStates[stride + 1] = carStates[other + 1] + 10240 + 2;
                        } else {
                            if (collisionStride == 0) carStates[other + 4] = carStates[stride + 4];
                            else carStates[other + 4] = carStates[stride + 4]<<2;
                            carStates[stride + 4] = -(carStates[stride + 4]>>1);
                            if (carStates[other + 1] < carStates[stride + 1]) carStates[other + 1] = carStates[stride + 1] - 10240 - 2;
                            else carStates[other + 1] = carStates[stride + 1] + 10240 + 2;
                        }
                    }
                } else {
                    // Cars that differ in bit 11 while coins is nonzero: the bit-11 car knocks
                    // down the other, unless only the other holds bit 12.
                    if ((carStates[stride + 9] & (1<<11)) != 0) {
                        if ((carStates[other + 9] & (1<<12)) != 0 && ((carStates[other + 9] & (1<<12)) == 0 || (carStates[stride + 9] & (1<<12)) == 0)) {
                            carStates[other + 9] &= ~(1<<12);
                            carStates[stride + 6] = carStates[stride + 4] = 0;
                            carStates[stride + 9] |= (1<<2)|(1<<3);
                            carStates[stride + 10] = 0;
                            carStates[stride + 5] = 0xd00;
                        } else {
                            if ((carStates[other + 9] & (1<<12)) != 0) {
                                carStates[stride + 9] &= ~(1<<12);
                                carStates[other + 9] &= ~(1<<12);
                            }
                            carStates[other + 6] = carStates[other + 4] = 0;
                            carStates[other + 9] |= (1<<2)|(1<<3);
                            carStates[other + 10] = 0;
                            carStates[other + 5] = 0xd00;
                        }
                    } else if ((carStates[stride + 9] & (1<<12)) != 0 && ((carStates[stride + 9] & (1<<12)) == 0 || (carStates[other + 9] & (1<<12)) == 0)) {
                        carStates[stride + 9] &= ~(1<<12);
                        carStates[other + 6] = carStates[other + 4] = 0;
                        carStates[other + 9] |= (1<<2)|(1<<3);
                        carStates[other + 10] = 0;
                        carStates[other + 5] = 0xd00;
                    } else {
                        if ((carStates[stride + 9] & (1<<12)) != 0) {
                            carStates[other + 9] &= ~(1<<12);
                            carStates[stride + 9] &= ~(1<<12);
                        }
                        carStates[stride + 6] = carStates[stride + 4] = 0;
                        carStates[stride + 9] |= (1<<2)|(1<<3);
                        carStates[stride + 10] = 0;
                        carStates[stride + 5] = 0xd00;
                    }
                }
            }
        }
    }
}
