package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
    public int bufferIndex = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public byte currentPlayer;
    public int choice = 0;
    public long lastTickTime;
    public int itemCount = 0;
    public static int maxTextWidth;
    public int[] itemLengths;
    public int[] keyQueueRelease;
    public int heldKeys;
    public int lastKeys;
    public int flags;
    public int keyCode;
    public int focus;
    public int charIndex;
    public int cursorIndex = 0;
    public StringBuffer[] labels;
    public StringBuffer[] charTables;
    public int[] heights;
    public int musicMode = 1;
    public byte[] roadProfile;
    public byte[] tileFlags;
    public int[] columnTops;
    public int[] columnBottoms;
    public int[] columnRight;
    public int curveSegment;
    public int curveStep;
    public int baseCurve;
    public int[] candidates;
    public int lives = 1;
    public int difficulty = 0;
    public int unlockedLevel = 0;
    public int bossHealth;
    public int bulletY;
    public int cameraPos;
    public Random random;
    public Random effectRandom;
    public int coins;
    public int[] carStates;
    public int[] animFrames;
    public int difficulty2 = 2;
    public int hintCount = 0;
    public byte entered = 0;
    public byte lastCharIndex = 0;
    public byte currentState = 1;
    public byte scrollMode = 0;
    public int scrollProgress = 0;
    public int cursor = 1;
    public int menuTop = 0;
    public int fadeTicks = 0;
    public int[] colorIndexes;
    public int[] drawnPositions;
    public Image[] itemImages;
    public int[] itemSizes;
    public int[] cursorFrames;
    public int drawMode = 2;
    public int[] pathX;
    public int listScroll;
    public int chainCount;
    public int[] rowFlashes;
    public byte[] compressedData;
    public int[] decodedSizes;
    public int attackTimer;
    public StringBuffer inputBuffer;
    public int bestScore;
    public int lastDigitKey;
    public int hintLevel = 1;
    public int idleTicks = 0;
    public int[] itemCounts;
    public int pageIndex = 0;
    public int kills;
    public char[] charBuffer;
    public byte[][] byteRows;
    public char[][][] charGrid;
    public int[][] intGrid;
    private GameMidlet midlet;
    public boolean hidden = false;

    public void drawUnit(int unit) {
        // Each unit occupies 19 consecutive ints in carStates, so unit n starts at n * 19.
        int base = unit * 19;
        // Units with bit 0x4000 set are drawn only on even bossHealth values, which makes them
        // blink.
        if ((carStates[base + 9] & 0x4000) == 0 || (bossHealth & 1) == 0) {
            // Distance ahead of the camera in whole units (the positions carry 8 fraction bits). A
            // negative result means the unit has wrapped past the end of the road, so one road
            // length is added back.
            int dist = carStates[base + 3] - cameraPos >> 8;
            if (dist < 0) {
                dist += roadProfile.length << 8;
            }
            // Units 96 or more ahead are not drawn at all.
            if (dist < 96) {
                // Size level, one step per 13 units of distance minus one, clamped to 0..6 below.
                // For example, dist 40 gives level 2.
                int level = dist / 13;
                level--;
                if (coins != 0 && (carStates[base + 9] & 0x800) == 0 && (72 - coins > 10 && coins > 10 || (bossHealth & 1) == 0)) {
                    level += 3;
                }
                if (level < 0) {
                    level = 0;
                } else if (level > 6) {
                    level = 6;
                }
                int roadIndex = (carStates[base + 3] >> 16) % roadProfile.length;
                // Perspective: dist 0 gives screen y 266, and dist 96 gives 266 - 96 * 380 / 608 =
                // 206.
                int baseY = 266 - dist * 380 / (dist + 512);
                // The unit's height above the road shrinks linearly with distance and reaches zero
                // at dist 112.
                int wheelY = baseY - ((carStates[base + 2] >> 8) - (carStates[base + 2] >> 8) * dist / 112);
                int slope = carStates[base + 1] >> 8;
                int height;
                // Road bend offset. Before curveSegment it grows with the square of the distance;
                // after it, a new square term is added to baseCurve plus a linear curveStep term.
                if (dist < curveSegment) {
                    height = (dist + 1) * (dist * roadProfile[roadIndex]) / 2;
                } else {
                    height = (dist + 1 - curveSegment) * ((dist - curveSegment) * roadProfile[roadIndex]) / 2 + baseCurve + curveStep * (dist - curveSegment);
                }
                int x = 120 - (bulletY >> 8) + (height >> 10) + (slope - slope * dist / 112);
                if ((carStates[base + 9] & 4) != 0 && (carStates[base + 9] & 8) == 0) {
                    int variant = carStates[base + 10] >> 1;
                    if ((tileFlags[0] & 0x18) == 24) {
                        if (variant < 3) {
                            drawSprite(x, baseY, 166 + variant, 0, screenGraphics, bufferGraphics, 240, 266);
                        }
                    } else if (variant < 3) {
                        drawSprite(x, baseY, 161 + variant, 0, screenGraphics, bufferGraphics, 240, 266);
                    }
                } else {
                    if (level < 1) {
                        // Picks one of five steering frames from -2 to 2. Adding 1 before halving
                        // rounds toward the larger value.
                        int variant = (carStates[base + 7] >> 8) + 1 >> 1;
                        if (variant < -2) {
                            variant = -2;
                        }
                        if (variant > 2) {
                            variant = 2;
                        }
                        int bob;
                        if (carStates[base + 2] == 0) {
                            bob = carStates[base + 6] >> 9;
                            if (bob != 0) {
                                if ((carStates[base + 9] & 2) != 0) {
                                    // random.nextInt() % bob % 2 is -1, 0 or 1, which gives a
                                    // small random jitter.
                                    wheelY += random.nextInt() % bob % 2;
                                }
                                bob = random.nextInt() % bob % 2;
                            }
                        } else if (carStates[base + 5] > 0) {
                            bob = 1;
                        } else {
                            bob = -1;
                        }
                        drawSprite(x, baseY, 16 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        int shift = carStates[base + 7] >> 8;
                        if (shift > 9) {
                            shift = 9;
                        }
                        if (shift < -9) {
                            shift = -9;
                        }
                        drawSprite(x + shift, wheelY, 11 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        drawSprite(x, wheelY + bob, carStates[base + 0] * 11 + 23 + 2 + variant + level * 5, 0, screenGraphics, bufferGraphics, 240, 266);
                        if ((carStates[base + 9] & 0x1000) != 0 && (96 - carStates[base + 12] > 10 && carStates[base + 12] > 10 || (bossHealth & 1) == 0)) {
                            drawSprite(x, wheelY, 67 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        } else {
                            drawSprite(x, wheelY, 1 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        }
                        if (carStates[base + 6] != 0) {
                            // The flash period gets shorter as carStates[base + 6] grows, and it
                            // never drops below 1, so the division stays defined.
                            int cycle = animFrames[carStates[base + 0]] - carStates[base + 6] >> 8;
                            if (cycle < 1) {
                                cycle = 1;
                            }
                            if ((bossHealth / cycle & 1) != 0) {
                                drawSprite(x, wheelY, 0 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                            }
                        }
                        if ((carStates[base + 9] & 1) != 0) {
                            if (carStates[base + 7] > 0) {
                                drawSprite(x, wheelY, 8 + level + bossHealth % 3, 0, screenGraphics, bufferGraphics, 240, 266);
                            } else {
                                drawSprite(x, wheelY, 12 + level + bossHealth % 3, 0, screenGraphics, bufferGraphics, 240, 266);
                            }
                        }
                        if ((carStates[base + 9] & 2) != 0 && carStates[base + 6] != 0) {
                            int cycle = animFrames[carStates[base + 0]] - carStates[base + 6] >> 8;
                            if (cycle < 1) {
                                cycle = 1;
                            }
                            if ((bossHealth / cycle & 1) != 0) {
                                if ((bossHealth & 2) != 2) {
                                    drawSprite(x, wheelY, 8 + level + bossHealth % 3, 0, screenGraphics, bufferGraphics, 240, 266);
                                } else {
                                    drawSprite(x, wheelY, 12 + level + bossHealth % 3, 0, screenGraphics, bufferGraphics, 240, 266);
                                }
                            }
                        }
                        if ((carStates[base + 9] & 0x6404) == 1024 && (bossHealth & 1) == 0) {
                            drawSprite(x, wheelY, 15 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        }
                    } else {
                        drawSprite(x, baseY, 16 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        drawSprite(x, wheelY, carStates[base + 0] * 11 + 23 + 5 - 1 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        if ((carStates[base + 9] & 0x1000) != 0) {
                            drawSprite(x, wheelY, 67 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        } else {
                            drawSprite(x, wheelY, 1 + level, 0, screenGraphics, bufferGraphics, 240, 266);
                        }
                        if ((carStates[base + 9] & 0x200) != 0 && level < 3 && (bossHealth & 1) == 0) {
                            drawSprite(x, wheelY, 15, 0, screenGraphics, bufferGraphics, 240, 266);
                        }
                    }
                    if ((carStates[base + 9] & 4) != 0 && (carStates[base + 9] & 8) != 0) {
                        int variant = 149 + level + (bossHealth & 1);
                        if (variant > 155) {
                            variant = 155;
                        }
                        drawSprite(x + effectRandom.nextInt() % 12, wheelY + effectRandom.nextInt() % 5, variant, 0, screenGraphics, bufferGraphics, 240, 266);
                    }
                }
            }
        }
    }

    // Each record starts with its own length; a bit is set for every record of the expected size.
    public int readSaveFlags() {
        int flagBits = 0;
        byte[] saveData = loadRecord("S0", 0);
        if (saveData != null && readInt(saveData, 0) == 9) {
            flagBits |= 1;
        }
        byte[] saveData1 = loadRecord("S1", 0);
        if (saveData1 != null && readInt(saveData1, 0) == 487) {
            flagBits |= 2;
        }
        byte[] saveData2 = loadRecord("S2", 0);
        if (saveData2 != null && readInt(saveData2, 0) == 32) {
            flagBits |= 4;
        }
        return flagBits;
    }

    public void saveSettings() {
        byte[] data = new byte[9];
        data[4] = (byte) musicMode;
        data[7] = (byte) difficulty2;
        data[6] = (byte) hintCount;
        data[5] = (byte) choice;
        data[8] = lastCharIndex;
        writeInt(9, data, 0);
        // If the full write fails, a 4-byte record with length 0 is written, so readSaveFlags
        // rejects it and loadSettings falls back to defaults.
        if (saveRecord("S0", 0, 9, data) != 9) {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings() {
        byte[] data = loadRecord("S0", 0);
        // readSaveFlags loads all three records again just to check this record's length field.
        if (data != null && (readSaveFlags() & 1) != 0) {
            musicMode = data[4];
            difficulty2 = data[7];
            hintCount = data[6];
            choice = data[5];
            lastCharIndex = data[8];
        } else {
            musicMode = 1;
            difficulty2 = 1;
            hintCount = 1;
            choice = 0;
        }
    }

    public void saveTables() {
        // Layout: 0..3 length 487; 4..6 charBuffer; 7..246 intGrid (60 ints); 247..426 charGrid
        // (60 x 3 chars); 427..486 byteRows (60 bytes). The cells are stored row-major with n =
        // row * 5 + col.
        byte[] data = new byte[487];
        for (int k = 0; k < 3; k++) {
            data[4 + k] = (byte) charBuffer[k];
        }
        int n = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                writeInt(intGrid[row][col], data, 7 + 4 * col + row * 4 * 5);
                data[427 + n] = byteRows[row][col];
                for (int k = 0; k < 3; k++) {
                    data[247 + n * 3 + k] = (byte) charGrid[row][col][k];
                }
                n++;
            }
        }
        writeInt(487, data, 0);
        if (saveRecord("S1", 0, 487, data) != 487) {
            writeInt(0, data, 0);
            saveRecord("S1", 0, 4, data);
        }
    }

    public void loadTables() {
        byte[] data = loadRecord("S1", 0);
        if (data != null && (readSaveFlags() & 2) != 0) {
            for (int k = 0; k < 3; k++) {
                // Characters are stored as single signed bytes, so only chars 0..127 survive a
                // save and load.
                charBuffer[k] = (char) data[4 + k];
            }
            int n = 0;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 5; col++) {
                    intGrid[row][col] = readInt(data, 7 + 4 * col + row * 4 * 5);
                    byteRows[row][col] = data[427 + n];
                    for (int k = 0; k < 3; k++) {
                        charGrid[row][col][k] = (char) data[247 + n * 3 + k];
                    }
                    n++;
                }
            }
            return;
        }
        // With no valid record, every cell becomes -1 with empty text. charBuffer is left as it
        // was.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                intGrid[row][col] = -1;
                byteRows[row][col] = 0;
                for (int k = 0; k < 3; k++) {
                    charGrid[row][col][k] = '\0';
                }
            }
        }
    }

    public void saveProgress() {
        // Layout: 0..3 length 32; 4..6 unlockedLevel, idleTicks, difficulty; 7..22 itemCounts;
        // 23..26 decodedSizes; 27..30 kills; 31 hintLevel.
        byte[] data = new byte[32];
        data[4] = (byte) unlockedLevel;
        data[5] = (byte) idleTicks;
        data[6] = (byte) difficulty;
        for (int k = 0; k < 4; k++) {
            writeInt(itemCounts[k], data, 7 + 4 * k);
            data[23 + k] = (byte) decodedSizes[k];
        }
        writeInt(kills, data, 27);
        data[31] = (byte) hintLevel;
        writeInt(32, data, 0);
        if (saveRecord("S2", 0, 32, data) != 32) {
            writeInt(0, data, 0);
            saveRecord("S2", 0, 4, data);
        }
    }

    public void loadProgress() {
        byte[] data = loadRecord("S2", 0);
        if (data != null && (readSaveFlags() & 4) != 0) {
            unlockedLevel = data[4];
            idleTicks = data[5];
            difficulty = data[6];
            for (int k = 0; k < 4; k++) {
                itemCounts[k] = readInt(data, 7 + 4 * k);
                decodedSizes[k] = data[23 + k];
            }
            kills = readInt(data, 27);
            hintLevel = data[31];
        } else {
            unlockedLevel = 0;
            idleTicks = 0;
            difficulty = 0;
            for (int k = 0; k < 4; k++) {
                itemCounts[k] = 0;
                decodedSizes[k] = k;
            }
        }
        // pageIndex is reset whether or not the record loaded.
        pageIndex = 0;
    }

    public void releaseImages() {
        for (int k = 0; k < 15; k++) {
            itemImages[k] = null;
        }
        releaseResources();
        System.gc();
    }

    public int createMenuItem(Graphics graphics, int index, int row, int rowY, int extra1, int extra2, int color, int align, int width) {
        // The first call only measures the text (no Graphics). Its result plus 1 is used as the
        // item's height.
        int textWidth = drawWrappedText(charTables[index], null, 120, 0, 17, 0, 0, 16, 24, width, -1, 0, 0) + 1;
        int lineHeight = textWidth + 2;
        // Rounds up to a multiple of 8. For example, 17 becomes 24.
        int paddedHeight = textWidth + 7 >> 3 << 3;
        int textY = paddedHeight - lineHeight >> 1;
        // Every item's width comes from the static maxTextWidth plus a 6-pixel margin, rounded up
        // to a multiple of 8. It does not depend on this call's result.
        int itemWidth = maxTextWidth + 6 + 7 >> 3 << 3;
        if (align == 0) {
            colorIndexes[row << 1] = 15;
        } else if (align == 2) {
            colorIndexes[row << 1] = 230 - itemWidth - 5;
        } else {
            colorIndexes[row << 1] = 5 + (width - itemWidth >> 1);
        }
        colorIndexes[(row << 1) + 1] = rowY;
        itemImages[row] = createBlankImage(itemImages[row], itemWidth, paddedHeight);
        Graphics itemGraphics = itemImages[row].getGraphics();
        itemGraphics.setColor(color);
        itemGraphics.fillRect(0, 0, itemImages[row].getWidth(), itemImages[row].getHeight());
        itemGraphics.setColor(0);
        itemGraphics.drawRect(0, 0, itemImages[row].getWidth() - 1, itemImages[row].getHeight() - 1);
        drawWrappedText(charTables[index], itemGraphics, itemImages[row].getWidth() >> 1, textY + 1, 17, 0, 0, 16, 24, width, -1, 1, 0);
        pathX[row << 1] = colorIndexes[row << 1];
        pathX[(row << 1) + 1] = colorIndexes[(row << 1) + 1];
        // Starting point for the slide-in animation: off the right edge (3), off the left edge
        // (2), above the top (0) or below y 266 (1). The home position stays in colorIndexes.
        if (drawMode == 3) {
            pathX[row << 1] = 10 + width;
        } else if (drawMode == 2) {
            pathX[row << 1] = -itemWidth;
        } else if (drawMode == 0) {
            pathX[(row << 1) + 1] = -paddedHeight;
        } else if (drawMode == 1) {
            pathX[(row << 1) + 1] = 266;
        }
        itemSizes[row << 1] = itemWidth;
        itemSizes[(row << 1) + 1] = paddedHeight;
        return paddedHeight;
    }

    public void drawItem(int index, boolean highlight) {
        int x = colorIndexes[index << 1];
        int y = colorIndexes[(index << 1) + 1];
        if (scrollMode == 0) {
            // Mode 0 slides from the start point to home over scrollProgress 0..10. Mode 2 slides
            // from home back toward the start point over 0..5.
            x = pathX[index << 1] + scrollProgress * (x - pathX[index << 1]) / 10;
            y = pathX[(index << 1) + 1] + scrollProgress * (y - pathX[(index << 1) + 1]) / 10;
        } else if (scrollMode == 2) {
            x += scrollProgress * (pathX[index << 1] - x) / 5;
            y += scrollProgress * (pathX[(index << 1) + 1] - y) / 5;
        }
        if (highlight && index == cursor) {
            // The highlighted item shakes by -1, 0 or 1 pixel on each axis.
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
        screenGraphics.drawImage(itemImages[index], x, y + listScroll, 0);
        // Recorded positions leave out listScroll.
        drawnPositions[index << 1] = x;
        drawnPositions[(index << 1) + 1] = y;
    }

    public int updateMenu(Graphics graphics, int baseIndex, int itemTotal, int extra1, int extra2, int color, int align) {
        // While building, one item is created per call and 128 is returned until all itemTotal
        // items exist. This spreads image creation over several frames.
        if (entered == 0) {
            if (bufferIndex == 0) {
                for (int clearIndex = 0; clearIndex < 15; clearIndex++) {
                    itemImages[clearIndex] = null;
                }
                fadeTicks = 0;
            }
            System.gc();
            int top = this.menuTop;
            if (fadeTicks != 0) {
                // Each new item is placed 2 pixels below the bottom of the previous one.
                top = colorIndexes[1 + (fadeTicks - 1 << 1)] + itemSizes[1 + (fadeTicks - 1 << 1)] + 2;
            }
            cursor = cursorFrames[currentState];
            createMenuItem(graphics, baseIndex + fadeTicks, fadeTicks, top, extra1, extra2, color, align, 230);
            listScroll = 0;
            chainCount = 0;
            fadeTicks++;
            if (fadeTicks != itemTotal) {
                return 128;
            }
            int limit = 261;
            // If the finished list ends above y 261, it is moved down by half the free space so it
            // sits centred in the area below menuTop.
            if (colorIndexes[1 + (fadeTicks - 1 << 1)] + itemSizes[1 + (fadeTicks - 1 << 1)] < limit) {
                int shift = limit - this.menuTop - (colorIndexes[1 + (fadeTicks - 1 << 1)] + itemSizes[1 + (fadeTicks - 1 << 1)] - colorIndexes[1]);
                for (int k = 0; k < fadeTicks; k++) {
                    colorIndexes[1 + (k << 1)] += shift >> 1;
                    if (drawMode == 2 || drawMode == 3) {
                        pathX[1 + (k << 1)] += shift >> 1;
                    }
                }
            }
            entered = 1;
            scrollProgress = 0;
        }
        // listScroll moves half of the remaining distance toward chainCount on each call.
        // chainCount scrolls up just enough to keep the cursor's item above y 261.
        if (scrollMode == 1) {
            if (cursor != -1) {
                chainCount = 0;
                if (colorIndexes[(cursor << 1) + 1] + itemSizes[(cursor << 1) + 1] > 261) {
                    chainCount = 261 - (colorIndexes[(cursor << 1) + 1] + itemSizes[(cursor << 1) + 1]);
                }
            }
            int scrollDelta = listScroll - chainCount;
            if (scrollDelta != 0) {
                listScroll -= scrollDelta >> 1;
            }
        }
        for (int k = 0; k < fadeTicks; k++) {
            drawItem(k, true);
        }
        // Return codes: -1 for flag 0x80, the cursor index on select (0x10), otherwise cursor |
        // 0x80 while browsing. The cursor wraps at both ends.
        if (cursor != -1) {
            if ((flags & 0x80) != 0) {
                return -1;
            }
            if ((flags & 8) != 0) {
                cursor++;
            } else if ((flags & 4) != 0) {
                cursor--;
            } else if ((flags & 0x10) != 0) {
                return cursor;
            }
            if (cursor < 0) {
                cursor = itemTotal - 1;
            } else if (cursor == itemTotal) {
                cursor = 0;
            }
            return cursor | 0x80;
        }
        // With no cursor, the keys scroll the view freely: 8 pixels per press or 2 per frame while
        // a key is held.
        if ((flags & 4) != 0) {
            chainCount += 8;
        } else if ((flags & 8) != 0) {
            chainCount -= 8;
        } else if ((heldKeys & 4) != 0) {
            chainCount += 2;
        } else if ((heldKeys & 8) != 0) {
            chainCount -= 2;
        } else if (flags != 0) {
            return -1;
        }
        // Free scrolling is allowed only when the first item is taller than the space below
        // menuTop. The offset is kept between 0 and the value that puts that item's bottom at y
        // 261.
        if (itemSizes[1] > 266 - this.menuTop) {
            if (chainCount + colorIndexes[1] + itemSizes[1] + 5 < 266) {
                chainCount = 261 - colorIndexes[1] - itemSizes[1];
            }
            if (chainCount > 0) {
                chainCount = 0;
            }
        } else {
            chainCount = 0;
        }
        return 0;
    }

    // Text entry: digit keys cycle through their character tables, directions move or change the current character.
    public int editText(char[] chars, int maxLength) {
        Object placeholder = null;
        if (bufferIndex == 0) {
            attackTimer = 0;
            inputBuffer = new StringBuffer().append(chars);
            return 0;
        }
        if (flags != 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                // Digit keys '0'..'9' (48..57) use charTables[65..74].
                StringBuffer digitChars = charTables[keyCode - 48 + 65];
                if (lastDigitKey != keyCode) {
                    // Pressing a different digit key moves to the next position, but only if a
                    // digit character was already entered.
                    if (lastDigitKey != 0 && attackTimer < maxLength - 1) {
                        attackTimer++;
                    }
                    charIndex = 0;
                    lastDigitKey = keyCode;
                    // bestScore records when the digit key was pressed, and the idle timeout below
                    // is measured from it.
                    bestScore = bufferIndex;
                }
                inputBuffer.setCharAt(attackTimer, digitChars.charAt(charIndex % digitChars.length()));
                return 0;
            }
            lastDigitKey = 0;
            // '#' cancels, while '*' and FIRE accept.
            if (keyCode == 35) {
                return -1;
            }
            if (keyCode == 42) {
                return 1;
            }
            int gameAction = ((Canvas) this).getGameAction(keyCode);
            if (gameAction == 8) {
                return 1;
            }
            String symbols = charTables[64].toString();
            // Canvas game actions: LEFT (2) and RIGHT (5) move the edit position, and UP (1) and
            // DOWN (6) step through charTables[64], wrapping at both ends.
            if (attackTimer > 0 && gameAction == 2) {
                attackTimer--;
            }
            if (attackTimer < maxLength - 1 && gameAction == 5) {
                attackTimer++;
            }
            if (gameAction == 1 || gameAction == 6) {
                // If the current character is not in the symbol table, indexOf returns -1. UP then
                // gives the first symbol and DOWN wraps to the last.
                int index = symbols.indexOf(inputBuffer.charAt(attackTimer));
                index++;
                if (gameAction == 6) {
                    index -= 2;
                }
                if (index >= symbols.length()) {
                    index = 0;
                }
                if (index < 0) {
                    index = symbols.length() - 1;
                }
                inputBuffer.setCharAt(attackTimer, symbols.charAt(index));
                return 0;
            }
        } else if (bufferIndex - bestScore > 15 && attackTimer < maxLength - 1 && lastDigitKey != 0) {
            lastDigitKey = 0;
            charIndex = 0;
            attackTimer++;
        }
        return 128;
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        // Both sound channels are muted and stopped, and vibration ends, while the canvas is
        // hidden.
        setVolume(0, 0);
        setVolume(1, 0);
        stopSound(0);
        stopSound(1);
        stopVibrate();
        hidden = true;
        System.gc();
    }

    public void showNotify() {
        System.gc();
    }

    public void initialize() {
        initPlayers(2, 5);
        // Sounds that fail to load are skipped, and startup continues.
        try {
            loadSound((byte) 0);
            loadSound((byte) 1);
            loadSound((byte) 2);
            loadSound((byte) 3);
            loadSound((byte) 4);
        } catch (Exception e) {}
        itemLengths = new int[16];
        keyQueueRelease = new int[16];
        resetKeys();
        try {
            InputStream resourceAsStream = ((Object) this).getClass().getResourceAsStream("Data.dat");
            // Skips 5 x 76 zero-terminated strings at the start of the file, then reads the next
            // five as labels.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 76; col++) {
                    for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {}
                }
            }
            labels = new StringBuffer[5];
            for (int row = 0; row < 5; row++) {
                labels[row] = new StringBuffer();
                for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {
                    labels[row].append((char) read);
                }
            }
            resourceAsStream.close();
        } catch (IOException e) {}
        // The first character of the property is a digit, so '2' selects table 2.
        loadTextTable(((MIDlet) midlet).getAppProperty("Kaolink-Language").charAt(0) - 48);
        loadDataFile("Data.dat", "", 6053);
        cursorFrames = new int[32];
        colorIndexes = new int[30];
        pathX = new int[30];
        drawnPositions = new int[30];
        itemSizes = new int[30];
        itemImages = new Image[15];
        rowFlashes = new int[3];
        compressedData = new byte[5];
        kills = 7;
        charBuffer = new char[3];
        byteRows = new byte[12][5];
        charGrid = new char[12][5][3];
        intGrid = new int[12][5];
        // Default characters, in place until loadTables replaces them.
        charBuffer[0] = '.';
        charBuffer[1] = '.';
        charBuffer[2] = '.';
        itemCounts = new int[4];
        decodedSizes = new int[4];
        difficulty = 0;
        lives = 0;
        loadSettings();
        // One entry per screen row, 0..266.
        columnTops = new int[267];
        columnBottoms = new int[267];
        columnRight = new int[267];
        random = new Random();
        effectRandom = new Random();
        midlet.state = 0;
    }
}
