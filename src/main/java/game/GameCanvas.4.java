package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int hold = 0;
    public int keyReadIndex;
    public int cursorIndex = 0;
    public int animTimer;
    public int firstRow;
    public byte[] roadProfile;
    public byte[] tileFlags;
    public int[] columnTops;
    public int[] columnBottoms;
    public int[] columnRight;
    public int curveSegment;
    public int curveStep;
    public int baseCurve;
    public int bossHealth;
    public int bulletY;
    public int cameraPos;
    public Random random;
    public Random effectRandom;
    // Entity records of 19 ints each: [0] type, [1] x, [2] height, [3] track position (Integer.MIN_VALUE when inactive)
    public int[] carStates;
    public int[] drawOrder;
    public int[] laneOrder;
    public int[] hpValues;
    public int[] keyValues;
    public int[] laneSpeed;
    public int[] moveSpeeds;
    public int[] cooldowns;

    public void updateSprites() {
        for (int sprite = 4; sprite < 12; sprite++) {
            int base = sprite * 19;
            if (this.carStates[base + 3] != Integer.MIN_VALUE) {
                if (this.carStates[base + 0] == 142) {
                    // Steer towards the nearest player entity ahead in draw order
                    int target;
                    // Walk back from this entity's slot in draw order to the nearest earlier
                    // player entry (index below 4). If there is none, wrap around and search from
                    // the end.
                    for (target = 0; target < 12 && drawOrder[target] != sprite; target++) {
                    }
                    target--;
                    for (; target >= 0 && drawOrder[target] >= 4; target--) {
                    }
                    if (target < 0) {
                        for (target = 11; target >= 0 && drawOrder[target] >= 4; target--) {
                        }
                    }
                    if (target >= 0) {
                        if (this.carStates[base + 1] < this.carStates[drawOrder[target] * 19 + 1]) {
                            this.carStates[base + 4] += 1152;
                            if (this.carStates[base + 4] > 2304) {
                                this.carStates[base + 4] = 2304;
                            }
                        } else {
                            this.carStates[base + 4] -= 1152;
                            if (this.carStates[base + 4] < -2304) {
                                this.carStates[base + 4] = -2304;
                            }
                        }
                    } else {
                        this.carStates[base + 4] = 0;
                    }
                    this.carStates[base + 1] += this.carStates[base + 4];
                    this.carStates[base + 8] += this.carStates[base + 6];
                    // Adding one lap before the modulo keeps the result non-negative when field 8
                    // has gone below zero by less than a lap.
                    this.carStates[base + 3] = (this.carStates[base + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);
                }
                // Find a player entity colliding with this one
                int player;
                // A player with any bit of 0x4004 set in record field 9 cannot be hit. Otherwise
                // the hit box is exclusive on both sides: track positions closer than 3072 and x
                // closer than 5120 either way.
                for (player = 0; player < 4 && ((this.carStates[player * 19 + 9] & 0x4004) != 0
                        || this.carStates[base + 3] <= this.carStates[player * 19 + 3] - 3072
                        || this.carStates[base + 3] >= this.carStates[player * 19 + 3] + 3072
                        || this.carStates[base + 1] >= this.carStates[player * 19 + 1] - 5120 + 10240
                        || this.carStates[base + 1] <= this.carStates[player * 19 + 1] - 5120); player++) {
                }
                if (player < 4) {
                    this.carStates[base + 3] = Integer.MIN_VALUE;
                    // Flag 0x1000 absorbs one hit and is cleared. Without it the player's speed
                    // fields are zeroed, flags 0xc are set and field 5 is loaded with 3328.
                    if ((this.carStates[player * 19 + 9] & 0x1000) != 0) {
                        this.carStates[player * 19 + 9] &= ~0x1000;
                    } else {
                        this.carStates[player * 19 + 6] = 0;
                        this.carStates[player * 19 + 4] = 0;
                        this.carStates[player * 19 + 9] |= 0xc;
                        this.carStates[player * 19 + 10] = 0;
                        this.carStates[player * 19 + 5] = 3328;
                    }
                }
                if (this.carStates[base + 0] == 142 || this.carStates[base + 0] == 134) {
                    if (this.carStates[base + 10] > 0) {
                        this.carStates[base + 10]--;
                    }
                    if (this.carStates[base + 10] <= 0) {
                        // Distance ahead of the camera in track units. A negative value means the
                        // entity has passed the lap boundary, so one lap is added. Anything beyond
                        // the 96-unit draw range is deactivated.
                        int distance = this.carStates[base + 3] - cameraPos >> 8;
                        if (distance < 0) {
                            distance += roadProfile.length << 8;
                        }
                        if (distance > 96) {
                            this.carStates[base + 3] = Integer.MIN_VALUE;
                        }
                    }
                }
            }
        }
    }

    public void renderFrame() {
        int lineStart = 128;
        int lineLength = 32;
        if (lineStart < cameraPos >> 8 && lineStart + lineLength < cameraPos >> 8) {
            lineStart += roadProfile.length << 8;
        }
        if (lineStart > cameraPos >> 8) {
            // Ahead of the camera the band is shortened by a third of its distance. For example,
            // with cameraPos = 120 << 8: 8192 - 2048 / 3 = 7510, and 7510 >> 8 = 29 rows of
            // length.
            lineLength = (lineLength << 8) - ((lineStart << 8) - cameraPos) / 3 >> 8;
        }
        if (lineStart < columnRight[firstRow] % (roadProfile.length << 8) && lineStart + lineLength >= columnRight[265] % (roadProfile.length << 8)) {
            int row;
            for (row = firstRow; row < 266 && columnRight[row] > lineStart + lineLength; row++) {
            }
            for (; row < 266 && columnRight[row] >= lineStart; row++) {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(columnTops[row], row, columnTops[row] + columnBottoms[row], row);
                screenGraphics.setColor(0);
                int stripe;
                // The divisor lineLength / 4 is zero below 4, so the stripe phase falls back to 0.
                if (lineLength > 3) {
                    stripe = columnRight[row] / (lineLength / 4) & 1;
                } else {
                    stripe = 0;
                }
                // Fills alternating eighths of the road width with black over the white line,
                // giving a checker pattern.
                for (; stripe < 8; stripe += 2) {
                    screenGraphics.drawLine(columnTops[row] + (columnBottoms[row] * stripe >> 3), row, columnTops[row] + (columnBottoms[row] * (stripe + 1) >> 3), row);
                }
            }
        }
        int feature;
        for (feature = moveSpeeds.length - 2; feature >= 0 && moveSpeeds[feature] > (cameraPos >> 8) + 96; feature -= 2) {
        }
        for (int index = feature; index >= 0; index -= 2) {
            if (moveSpeeds[index] + (moveSpeeds[index + 1] & 0xFF) < cameraPos >> 8) {
                for (; index > 0 && moveSpeeds[index] + (roadProfile.length << 8) + (moveSpeeds[index + 1] & 0xFF) - 96 >= cameraPos >> 8; index -= 2) {
                }
            }
            // A feature is shown once bossHealth has reached its cooldowns entry, which is indexed
            // per pair. Zero-length features are sprites and are left to the merge loop below.
            if ((moveSpeeds[index + 1] & 0xFF) != 0 && cooldowns[index >> 1] - bossHealth <= 0) {
                int start = moveSpeeds[index];
                // The packed word holds a signed lateral offset in bits 24-31, a type in bits
                // 16-23, a parameter in bits 8-15 and a length in bits 0-7.
                int offset = moveSpeeds[index + 1] >> 24;
                int length = moveSpeeds[index + 1] & 0xFF;
                int param = moveSpeeds[index + 1] >> 8 & 0xFF;
                if (start < cameraPos >> 8 && start + length < cameraPos >> 8) {
                    start += roadProfile.length << 8;
                }
                if (start > cameraPos >> 8) {
                    length = (length << 8) - ((start << 8) - cameraPos) / 2 >> 8;
                }
                if (start < columnRight[firstRow] && start + length >= columnRight[265]) {
                    if ((moveSpeeds[index + 1] & 0xFF0000) == 327680) {
                        int row;
                        for (row = firstRow; row < 266 && columnRight[row] > start + length; row++) {
                        }
                        if (param == 0) {
                            screenGraphics.setColor(0);
                            for (; row < 266 && columnRight[row] >= start + length / 4; row++) {
                                screenGraphics.drawLine(columnTops[row], row, columnTops[row] + columnBottoms[row], row);
                            }
                        } else if (param == 1) {
                            for (; row < 266 && columnRight[row] >= start + length / 4; row++) {
                                int depth = columnRight[row] - (cameraPos >> 8);
                                screenGraphics.setColor(207 + (depth >> 1 << 16 | depth >> 1 << 8 | depth >> 1));
                                screenGraphics.drawLine(0, row, 240, row);
                                int shade = (effectRandom.nextInt() & 0x3F) + 192;
                                screenGraphics.setColor(shade << 16 | shade << 8 | 0xFF);
                                int sparkleX = effectRandom.nextInt() % 240;
                                screenGraphics.drawLine(sparkleX, row, sparkleX, row);
                            }
                        }
                        for (; row < 266 && columnRight[row] >= start; row++) {
                            int phase = columnRight[row] - bossHealth * 4;
                            int green;
                            // Triangle wave over 32 steps: rising 128..248, then falling back.
                            // Phase 5 gives 168 and phase 21 gives 208. bossHealth * 4 makes it
                            // scroll.
                            if ((phase & 0x10) == 0) {
                                green = 128 + ((phase & 0xF) << 3);
                            } else {
                                green = 248 - ((phase & 0xF) << 3);
                            }
                            screenGraphics.setColor(green << 8);
                            screenGraphics.drawLine(columnTops[row], row, columnTops[row] + columnBottoms[row], row);
                        }
                    } else {
                        int row;
                        for (row = firstRow; row < 266 && columnRight[row] > start + length; row++) {
                        }
                        for (; row < 266 && columnRight[row] >= start; row++) {
                            // animTimer divides here and at the roadside distance, so it must be
                            // at least 2.
                            int left = columnTops[row] + (columnBottoms[row] >> 1) + offset * columnBottoms[row] / animTimer;
                            int width = param * columnBottoms[row] / animTimer;
                            int phase = columnRight[row] - bossHealth * 4;
                            int red;
                            if ((phase & 0x10) == 0) {
                                red = 128 + ((phase & 0xF) << 3);
                            } else {
                                red = 248 - ((phase & 0xF) << 3);
                            }
                            screenGraphics.setColor(red << 16);
                            screenGraphics.drawLine(left, row, left + width, row);
                        }
                    }
                }
            }
        }
        // Roadside objects, placed pseudo-randomly per block of the track
        int spacing = 42;
        // Roadside objects are off when bits 0x18 of tileFlags[0] are both set.
        for (int slot = 0; slot < 6 && (tileFlags[0] & 0x18) != 24; ++slot) {
            int block = (cameraPos >> 8) / spacing + (slot >> 1);
            // Seeding with the block number gives the same placement every frame for a given
            // block. Slots come in pairs over three consecutive blocks: even slots on the positive
            // side, odd slots on the negative side.
            random.setSeed(block);
            int position = block * spacing + Math.abs(random.nextInt()) % spacing;
            hpValues[slot] = position << 8;
            byte flags = tileFlags[(position >> 8) % roadProfile.length];
            int distance = Math.abs(random.nextInt()) % (animTimer * 6 / 8);
            if ((slot & 1) == 0) {
                // The shift applies after the sum, so this is (distance + animTimer / 2 + 36) in
                // 8.8 fixed point.
                keyValues[slot] = distance + (animTimer / 2 + 36) << 8;
                // Flag bits 0-2 choose the object on the positive side and bits 5-7 the one on the
                // negative side. Types 2, 4 and 5 sit at the block centre at a fixed distance.
                if ((flags & 7) == 0 || (flags & 7) == 3) {
                    laneSpeed[slot] = 81;
                } else if ((flags & 7) == 2 || (flags & 7) == 4 || (flags & 7) == 5) {
                    laneSpeed[slot] = 95;
                    hpValues[slot] = block * spacing + (spacing >> 1) << 8;
                    keyValues[slot] = (animTimer / 2 + 36) + ((animTimer / 2 + 36) >> 1) << 8;
                } else {
                    laneSpeed[slot] = 74;
                }
                continue;
            }
            keyValues[slot] = -distance - (animTimer / 2 + 36) << 8;
            if ((flags & 0xE0) == 0 || (flags & 0xE0) == 96) {
                laneSpeed[slot] = 81;
            } else if ((flags & 0xE0) == 64 || (flags & 0xE0) == 128 || (flags & 0xE0) == 160) {
                laneSpeed[slot] = 88;
                hpValues[slot] = block * spacing + (spacing >> 1) << 8;
                keyValues[slot] = -(animTimer / 2 + 36 + ((animTimer / 2 + 36) >> 1) << 8);
            } else {
                laneSpeed[slot] = 74;
            }
            if (hpValues[slot] <= hpValues[slot - 1]) continue;
            int swap = hpValues[slot];
            hpValues[slot] = hpValues[slot - 1];
            hpValues[slot - 1] = swap;
        }
        for (int first = 0; first < 12; ++first) {
            for (int second = first + 1; second < 12; ++second) {
                // Sorts descending by track position, so the farthest entity is drawn first.
                // Inactive entities hold Integer.MIN_VALUE and sink to the end.
                if (!(carStates[drawOrder[first] * 19 + 3] < carStates[drawOrder[second] * 19 + 3])) continue;
                int swap = drawOrder[first];
                drawOrder[first] = drawOrder[second];
                drawOrder[second] = swap;
            }
        }
        for (int first = 0; first < 4; ++first) {
            for (int second = first + 1; second < 4; ++second) {
                if (!(carStates[laneOrder[first] * 19 + 3] < carStates[laneOrder[second] * 19 + 3])) continue;
                int swap = laneOrder[first];
                laneOrder[first] = laneOrder[second];
                laneOrder[second] = swap;
            }
        }
        // Draw track features, entities and roadside objects back to front
        int sprite = 0;
        int roadside = 5;
        while (feature >= 0) {
            if (moveSpeeds[feature] + (moveSpeeds[feature + 1] & 0xFF) < cameraPos >> 8) {
                while (feature > 0 && moveSpeeds[feature] + (roadProfile.length << 8) + (moveSpeeds[feature + 1] & 0xFF) - 96 >= cameraPos >> 8) {
                    feature -= 2;
                }
            }
            // Only zero-length features that bossHealth has reached are drawn as sprites here.
            // Features with a length are road bands, drawn above.
            if ((moveSpeeds[feature + 1] & 0xFF) != 0 || cooldowns[feature >> 1] - bossHealth > 0) {
                feature -= 2;
                continue;
            }
            int position = moveSpeeds[feature] << 8;
            if (position < cameraPos) {
                position += roadProfile.length << 8;
            }
            int x = moveSpeeds[feature + 1] >> 24 << 8;
            int height = (moveSpeeds[feature + 1] >> 8 & 0xFF) << 8;
            int type = moveSpeeds[feature + 1] >> 16 & 0xFF;
            int source = 0;
            // Each pass draws the farthest of three candidates: the next feature, entity or
            // roadside object. Only the cursor of the chosen source advances. Entities 96 units or
            // more ahead (24576 = 96 << 8) are not taken here.
            if (sprite < 12 && carStates[drawOrder[sprite] * 19 + 3] < cameraPos + 24576 && carStates[drawOrder[sprite] * 19 + 3] >> 8 > position) {
                position = carStates[drawOrder[sprite] * 19 + 3];
                x = carStates[drawOrder[sprite] * 19 + 1];
                height = carStates[drawOrder[sprite] * 19 + 2];
                type = carStates[drawOrder[sprite] * 19 + 0];
                source = 1;
            }
            if (roadside >= 0 && hpValues[roadside] > position && (tileFlags[0] & 0x18) != 24) {
                position = hpValues[roadside];
                x = keyValues[roadside];
                height = 0;
                type = laneSpeed[roadside];
                source = 2;
            }
            if (type > 3 || type < 0) {
                if (type == 127) {
                    // Type 127 bobs over an 8-frame cycle, adding 1,2,3,4,5,4,3,2 pixels in 8.8
                    // units. For example, bossHealth 6 adds 3 << 8.
                    if ((bossHealth & 4) == 0) {
                        height += 1 + (bossHealth & 3) << 8;
                    } else {
                        height += 5 - (bossHealth & 3) << 8;
                    }
                }
                drawSprite(x, height, position, type);
            } else {
                drawUnit(drawOrder[sprite]);
            }
            if (source == 0) {
                feature -= 2;
                continue;
            }
            if (source == 1) {
                ++sprite;
                continue;
            }
            if (source != 2) continue;
            --roadside;
        }
        while (roadside >= 0 && (tileFlags[0] & 0x18) != 24) {
            int position = hpValues[roadside];
            int x = keyValues[roadside];
            int height = 0;
            int type = laneSpeed[roadside];
            int source = 2;
            if (sprite < 12 && carStates[drawOrder[sprite] * 19 + 3] < cameraPos + 24576 && carStates[drawOrder[sprite] * 19 + 3] >> 8 > position) {
                position = carStates[drawOrder[sprite] * 19 + 3];
                x = carStates[drawOrder[sprite] * 19 + 1];
                height = carStates[drawOrder[sprite] * 19 + 2];
                type = carStates[drawOrder[sprite] * 19 + 0];
                source = 1;
            }
            if (type > 3 || type < 0) {
                if (type == 127) {
                    if ((bossHealth & 4) == 0) {
                        height += 1 + (bossHealth & 3) << 8;
                    } else {
                        height += 5 - (bossHealth & 3) << 8;
                    }
                }
                drawSprite(x, height, position, type);
            } else {
                drawUnit(drawOrder[sprite]);
            }
            if (source == 1) {
                ++sprite;
                continue;
            }
            --roadside;
        }
        // Draws the remaining entities and stops at the first inactive one, which the sort placed
        // last.
        while (sprite < 12 && carStates[drawOrder[sprite] * 19 + 3] != Integer.MIN_VALUE) {
            int type = carStates[drawOrder[sprite] * 19 + 0];
            if (type <= 3) {
                drawUnit(drawOrder[sprite]);
            } else {
                int position = carStates[drawOrder[sprite] * 19 + 3];
                drawSprite(carStates[drawOrder[sprite] * 19 + 1], carStates[drawOrder[sprite] * 19 + 2], position, type);
            }
            ++sprite;
        }
    }

    public void drawSprite(int x, int height, int position, int spriteId) {
        int distance = position - cameraPos >> 8;
        if (distance < 0) {
            distance += roadProfile.length << 8;
        }
        if (distance < 96) {
            // Frame step by distance, 0..6. For example, distance 40 gives step 3. Negative sprite
            // ids step downward.
            int scale = distance / 13;
            if (scale < 0) {
                scale = 0;
            } else if (scale > 6) {
                scale = 6;
            }
            int segment = (position >> 16) % roadProfile.length;
            // Perspective row: distance 0 maps to row 266 and distance 95 to 266 - 36100 / 607 =
            // 207.
            int groundY = 266 - distance * 380 / (distance + 512);
            // Height shrinks linearly and reaches zero at distance 112.
            int spriteY = groundY - ((height >> 8) - (height >> 8) * distance / 112);
            int lateral = x >> 8;
            // Curvature accumulates quadratically. Past curveSegment it continues from baseCurve
            // with slope curveStep. The result is shifted down by 10 to get pixels.
            int curve = distance < curveSegment ? (distance + 1) * (distance * this.roadProfile[segment]) / 2 : (distance + 1 - curveSegment) * ((distance - curveSegment) * this.roadProfile[segment]) / 2 + baseCurve + curveStep * (distance - curveSegment);
            // Road centre is x = 120 on the 240-wide screen, shifted by bulletY. Lateral offsets
            // narrow towards distance 112.
            int screenX = 120 - (bulletY >> 8) + (curve >> 10) + (lateral - lateral * distance / 112);
            // Shadow on the ground when the sprite is in the air
            if (groundY != spriteY) {
                this.drawFrame(screenX, groundY, 16 + scale, 0, this.screenGraphics, this.bufferGraphics, 240, 266);
            }
            if (spriteId < 0) {
                this.drawFrame(screenX, spriteY, spriteId - scale, 0, this.screenGraphics, this.bufferGraphics, 240, 266);
            } else {
                this.drawFrame(screenX, spriteY, spriteId + scale, 0, this.screenGraphics, this.bufferGraphics, 240, 266);
            }
        }
    }

}
