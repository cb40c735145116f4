package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Canvas of the game: draws the race and the menus, and steps between the screens.
public class GameCanvas extends Canvas {
    public int pauseSelection = 0;
    public int drawTick = 0;
    public Graphics scr;
    public Graphics offScr;
    public byte status;
    public int counter = 0;
    /**
     * Volume per volumeIndex. Index 0 is silent.
     */
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};
    public int vibrationSetting = 0;
    public long lastTime;
    public int step = 0;
    public static Font font;
    public static StringBuffer[] menuTexts;
    public int keyCode;
    public int heldKeys;
    public int pressedKeys;
    public int keyFlags;
    public int offset;
    public int index = 0;
    public StringBuffer[] languageNames;
    public StringBuffer[] texts;
    public StringBuffer[] pauseTexts;
    public int[] spriteWidth;
    public int[] spriteHeight;
    public int roadWidth;
    public int horizonY;
    public int horizonDepth;
    /**
     * One entry per 65536 units of track position. This is each entry's curvature, and the length
     * is the lap length in entries.
     */
    public byte[] trackCurves;
    public byte[] trackFlags;
    /**
     * Per screen row, 0 to 266: road left x, road width, and absolute depth. Width 0 marks a row
     * not yet projected this frame.
     */
    public int[] lineX;
    public int[] lineWidth;
    public int[] lineDepth;
    public int segmentRemainder;
    public int curveSlope;
    public int curveOffset;
    public Image[] sideImages;
    public int[] values;
    public int track = 1;
    public int character = 0;
    public int cupMode = 0;
    public int raceTicks;
    public int playerFinished;
    public int finishedCount;
    public int[] finishOrder;
    public int cameraX;
    public int cameraZ;
    public int cameraLean;
    public int cameraRacer;
    public int skyLineY;
    public int backgroundScroll = 0;
    public int sparkleSeed = 0;
    public int cloudScroll1 = 0;
    public int cloudScroll2 = 0;
    public int cloudScroll3 = 0;
    public Random random;
    public Random sparkleRandom;
    public int hudY;
    public int effectTimer;
    public int backgroundSprite;
    public int skyColor;
    /**
     * 19 ints per racer, racer i at i * 19. 0 indexes topSpeeds and cupPoints and picks portrait
     * 105 + value. 1 is the x the camera follows. 3 is the position in the lap (16.16 over track
     * entries). 4 drives the backdrop scroll. 6 is copied to cameraLean. 8 is the distance since
     * the start. 9 holds flags. 15 is the HUD x in 8.8. 17 is the finish place, or -1 while
     * driving. 18 is the finish time in ticks.
     */
    public int[] racers;
    public int[] ranking;
    public int[] topSpeeds;
    public int volumeIndex = 2;
    public byte menuReady = 0;
    public byte language = 0;
    public byte appState = 1;
    public byte lastAppState = 0;
    public byte appStatePending = 1;
    public byte appStatePrev;
    public byte transitionPhase = 0;
    public int transitionTick = 0;
    public byte vibrationPulse;
    public byte autoDrive = 0;
    public Image tileImage;
    public int headerOffset = 0;
    public int headerInSpeed;
    public int headerOutSpeed;
    public int menuTick = 0;
    public int drawHeader;
    public int selection = 1;
    public int lastSelection = 1;
    public int displayedSelection = 1;
    public int contentTop = 0;
    public int textBlockCount = 0;
    /**
     * Pairs per text block: x at 2 * block, y at 2 * block + 1. blockSizes and anchorPositions use
     * the same layout.
     */
    public int[] blockPositions;
    public int[] anchorPositions;
    public int[] blockSizes;
    /**
     * The last selection per app state, indexed by state number.
     */
    public int[] stateSelections;
    public int textEffect = 2;
    public int scrollY;
    public int scrollTarget;
    public int[] barValues;
    public int[] barColors = {-65536, -16711936, -16776961};
    public int[] characterStats = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    public int shakeTimer = 0;
    public byte[] recordCharacters;
    public int[] cupOrder;
    public int nameCursor;
    public StringBuffer nameBuffer;
    public int cupsUnlocked = 1;
    public int cupRace = 0;
    /**
     * Points per character (field 0 of a racer). cupOrder holds the characters sorted by these
     * points.
     */
    public int[] cupPoints;
    public int resultPending = 0;
    /**
     * One bit per track, 0 to 11, set when that track is unlocked.
     */
    public int unlockMask;
    public int recordRank;
    public char[] playerName;
    public byte[][] recordCharacterTable;
    public char[][][] recordNames;
    /**
     * Per track, five best times in ticks, fastest first. -1 marks an empty slot, and no entries
     * follow it.
     */
    public int[][] recordTimes;
    private GameMidlet midlet;
    public boolean paused = false;

    /**
     * Runs one frame: in the race (appState 0) it steps the racers and draws the road, HUD and
     * pause menu; otherwise it runs the menu state machine. Screens change through appStatePending
     * and a slide-out lasting five transitionTicks, so a new state takes effect at least one frame
     * after it is requested.
     */
    public void paint(Graphics g) {
        drawTick++;
        // On the first frame after a pause, the pause menu opens on item 1 and keys still held are
        // ignored until released.
        if (paused) {
            clearPressedUntilReleased();
            pauseSelection = 1;
            drawTick = 0;
        }
        paused = false;
        // The Graphics is held only during paint and cleared at the end, so drawing helpers called
        // from elsewhere see null.
        scr = g;
        offScr = g;
        // First frame of a new screen: held keys are cleared, the previous state is remembered in
        // appStatePrev, and drawTick restarts at 0. Screens use drawTick == 0 for their setup.
        if (lastAppState != appState) {
            clearPressedUntilReleased();
            appStatePrev = lastAppState;
            lastAppState = appState;
            drawTick = 0;
        }
        if (appState == 0) {
            pollKeyInput();
        } else {
            getAndResetPressedKeys();
        }
        if (appState == 0) {
            if (pauseSelection == 0) {
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 1;
                    clearPressedUntilReleased();
                }
                // The race clock counts 12 ticks per second, and 83 is 1000 / 12 rounded down.
                // Menus use 66.
                midlet.updateInterval = 83L;
                updateEntity(0, playerFinished | autoDrive);
                updateEntity(1, 1);
                updateEntity(2, 1);
                updateEntity(3, 1);
                updateSprites();
                // When effectTimer runs out, flag 0x800 is cleared on all racers together.
                if (effectTimer != 0) {
                    effectTimer--;
                    if (effectTimer == 0) {
                        for (int racer = 0; racer < 4; racer++) {
                            racers[racer * 19 + 9] &= ~0x800;
                        }
                    }
                }
                // camera follows the watched racer along the track
                int targetZ = racers[cameraRacer * 19 + 3] - 5120;
                // Positions are 16.16 over track entries, so a lap is trackCurves.length << 16.
                // Example: 40 entries give a lap of 2621440. The camera aims 5120 behind the
                // watched racer, wrapping across the lap start.
                if (targetZ < 0) {
                    targetZ += trackCurves.length << 16;
                }
                // Distance the camera must cover, taken forward around the lap, so it is never
                // negative.
                int lead = targetZ - cameraZ;
                if (lead < 0) {
                    lead += trackCurves.length << 16;
                }
                // When the camera lags by more than the racer's top speed but less than 24576, it
                // moves top speed plus a quarter of the excess, closing the gap over a few frames.
                // Larger gaps (for example at the start) snap straight to the target.
                if (lead > topSpeeds[racers[cameraRacer * 19 + 0]] && lead < 24576) {
                    targetZ = cameraZ + topSpeeds[racers[cameraRacer * 19 + 0]] + (lead - topSpeeds[racers[cameraRacer * 19 + 0]]) / 4;
                }
                int deltaX = racers[cameraRacer * 19 + 1] - cameraX;
                // Sideways the camera closes a quarter of the gap per frame. Integer division
                // means a gap under 4 is never closed.
                cameraX += deltaX / 4;
                // Keeps cameraZ in [0, lap length). Adding one lap first makes the remainder
                // non-negative.
                cameraZ = (targetZ + (trackCurves.length << 16)) % (trackCurves.length << 16);
                cameraLean = racers[cameraRacer * 19 + 6];
                int step1 = 1;
                int step2 = 2;
                int step3 = 3;
                int step4 = 4;
                int clearRow = 0;
                while (clearRow < 266) {
                    lineWidth[clearRow++] = 0;
                }
                // Starts one below the bottom row so depth 0 (row 266) is accepted. The line
                // arrays are therefore indexed up to 266 and need at least 267 entries. Row 266 is
                // not cleared above but is rewritten every frame, and the gap filling below reads
                // it as its lower end.
                horizonY = 267;
                horizonDepth = 106;
                // depthBase counts 256 per track entry. depthBase >> 8 is the entry and the low
                // byte is the position within it. segmentRemainder (1 to 256) is how much depth is
                // left before the next entry.
                int depthBase = cameraZ >> 8;
                segmentRemainder = 256 - (depthBase & 0xff);
                curveSlope = segmentRemainder * trackCurves[(depthBase >> 8) % trackCurves.length];
                // Bend and slope reached at the end of the current entry. The projection passes
                // continue from them past the boundary.
                curveOffset = (segmentRemainder + 1) * (segmentRemainder * trackCurves[(depthBase >> 8) % trackCurves.length]) / 2;
                int depth = 0;
                int spareDepth = 0;
                // project road lines, coarser steps farther away
                for (; depth < 24; depth += step1) {
                    int segment = (depth + depthBase >> 8) % trackCurves.length;
                    // Perspective row: depth 0 gives row 266, depth 12 gives row 258, depth 24
                    // gives row 249, depth 95 gives row 207. A row is written only if it lies
                    // above every row written so far, so the nearest depth claims each row and
                    // repeats are skipped.
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        // Lateral bend is a running sum of curvature. Inside the current entry it
                        // is the triangular number depth * (depth + 1) / 2 times the curve. Past
                        // the entry boundary the next entry's triangular term is added to the
                        // offset and slope carried from the current one. Depth stays under 96 and
                        // an entry spans 256, so at most one boundary is crossed. Example: curve 4
                        // at depth 90 in one entry gives 91 * 360 / 2 = 16380, and >> 10 gives a
                        // 15 px shift.
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * trackCurves[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        // Road width shrinks linearly with depth and would reach 0 at depth 112.
                        // Depth stops at 95, where 17/112 of roadWidth is left.
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        // 120 is the centre of the 240-wide view. The camera's x is 8.8 fixed
                        // point, and the bend adds bend >> 10 pixels.
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 36; depth += step2) {
                    int segment = (depth + depthBase >> 8) % trackCurves.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * trackCurves[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 48; depth += step3) {
                    int segment = (depth + depthBase >> 8) % trackCurves.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * trackCurves[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 96; depth += step4) {
                    int segment = (depth + depthBase >> 8) % trackCurves.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * trackCurves[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                // The step-4 pass stops at 92, so depth 95 is projected separately. This puts the
                // horizon at the farthest depth. skyLineY below is measured from this row.
                int lastDepth = 95;
                int lastSegment = (lastDepth + depthBase >> 8) % trackCurves.length;
                int lastScreenY = 266 - lastDepth * 380 / (lastDepth + 512);
                if (lastScreenY >= 0 && horizonY > lastScreenY) {
                    int lastBend;
                    if (lastDepth < segmentRemainder) {
                        lastBend = (lastDepth + 1) * (lastDepth * trackCurves[lastSegment]) / 2;
                    } else {
                        lastBend = (lastDepth + 1 - segmentRemainder) * ((lastDepth - segmentRemainder) * trackCurves[lastSegment]) / 2 + curveOffset + curveSlope * (lastDepth - segmentRemainder);
                    }
                    horizonY = lastScreenY;
                    horizonDepth = lastDepth;
                    lineWidth[lastScreenY] = roadWidth - roadWidth * lastDepth / 112;
                    lineX[lastScreenY] = 120 - (cameraX >> 8) + (lastBend >> 10) - lineWidth[lastScreenY] / 2;
                    lineDepth[lastScreenY] = lastDepth + depthBase;
                }
                skyLineY = lastScreenY - spriteHeight[backgroundSprite];
                // The backdrop repeats every 51200, which is 200 px after >> 8, matching the three
                // copies drawn at -200, 0 and +200. A single wrap step is enough only while the
                // speed field stays under 51200.
                backgroundScroll -= racers[cameraRacer * 19 + 4];
                if (backgroundScroll < 0) {
                    backgroundScroll += 51200;
                } else if (backgroundScroll >= 51200) {
                    backgroundScroll -= 51200;
                }
                // Style 24 on the first entry lowers the skyline by 10 and fills everything from
                // the backdrop's bottom to the screen bottom with black before the road is drawn.
                if ((trackFlags[0] & 0x18) == 24) {
                    skyLineY += 10;
                    scr.setColor(0);
                    int groundTop = skyLineY + spriteHeight[backgroundSprite];
                    scr.fillRect(0, groundTop, 240, 266 - groundTop);
                }
                drawSprite(-200 + (backgroundScroll >> 8), skyLineY, backgroundSprite, 0, scr, offScr, 240, 266);
                drawSprite(backgroundScroll >> 8, skyLineY, backgroundSprite, 0, scr, offScr, 240, 266);
                drawSprite(200 + (backgroundScroll >> 8), skyLineY, backgroundSprite, 0, scr, offScr, 240, 266);
                scr.setColor(skyColor);
                scr.fillRect(0, 0, 240, skyLineY);
                // sparkleRandom is reseeded every frame but its seed changes only on even
                // drawTicks, so each sparkle pattern holds for two frames.
                if ((drawTick & 1) == 0) {
                    sparkleSeed = sparkleRandom.nextInt();
                }
                sparkleRandom.setSeed(sparkleSeed);
                // Starts as the inverse of the horizon row's 0x100 bit, so the first block always
                // counts as a change and loads its segment flags.
                int stripeBit = lineDepth[horizonY] ^ 0x100;
                // 65280 lies outside the byte range, so it never equals a trackFlags entry and the
                // first comparison below always reloads the flags.
                int segmentFlags = 65280;
                int roadColor = 0;
                int rightImage = 0;
                int leftImage = 0;
                int widthJitter = 0;
                int shiftJitter = 0;
                int firstRow = horizonY;
                int firstStripe = lineDepth[firstRow] & 0x10;
                int blockDepth = lineDepth[horizonY] & ~0xff;
                int blockStart = horizonY;
                int blockRight = 0;
                int done = 0;
                int row = horizonY;
                // draw the road from the horizon down, one block of equal depth at a time
                while (done == 0) {
                    if (row < 266) {
                        if (lineWidth[row] == 0) {
                            int next;
                            for (next = row + 1; next < 266 && lineWidth[next] == 0; next++) {}
                            // Rows the projection skipped hold width 0. They are filled by
                            // straight-line interpolation between the last written row above (row
                            // - 1, always written because the walk starts at the horizon) and the
                            // next written row. Example: rows 210 and 214 written gives span 4, so
                            // rows 211 to 213 get 1/4, 2/4 and 3/4 of the way.
                            int span = next - row + 1;
                            int part = 1;
                            int fill = row;
                            while (fill < next) {
                                lineWidth[fill] = lineWidth[row - 1] + (lineWidth[next] - lineWidth[row - 1]) * part / span;
                                lineX[fill] = lineX[row - 1] + (lineX[next] - lineX[row - 1]) * part / span;
                                lineDepth[fill] = lineDepth[row - 1] + (lineDepth[next] - lineDepth[row - 1]) * part / span;
                                fill++;
                                part++;
                            }
                        }
                    } else {
                        row--;
                        done = 1;
                    }
                    // Rows are grouped into blocks sharing one track entry (depth & ~0xff). A
                    // block is painted when the entry changes, or at the bottom, where done makes
                    // the loop include row 265.
                    if (done != 0 || blockDepth != (lineDepth[row] & ~0xff)) {
                        // Consecutive entries always differ in bit 0x100, so this test passes on
                        // every block change. The flags are reread only when the entry's value
                        // differs from the one already loaded.
                        if (stripeBit != (lineDepth[blockStart] & 0x100)) {
                            stripeBit = lineDepth[blockStart] & 0x100;
                            if (segmentFlags != trackFlags[(lineDepth[blockStart] >> 8) % trackCurves.length]) {
                                segmentFlags = trackFlags[(lineDepth[blockStart] >> 8) % trackCurves.length];
                                widthJitter = 0;
                                shiftJitter = 0;
                                // Edge wobble per segment, where leftImage is bits 5-7 and
                                // rightImage bits 0-2. If both codes are 0 or 3, the whole road
                                // shifts. If only the left code is something else, the right edge
                                // moves (width jitter). If only the right code is, the left edge
                                // moves and the right stays put (shift +1, width -1). If both are
                                // other codes, there is no wobble.
                                if ((segmentFlags & 0xe7) != 0 && (segmentFlags & 0xe7) != 3 && (segmentFlags & 0xe7) != 96 && (segmentFlags & 0xe7) != 99) {
                                    if ((segmentFlags & 0xe0) != 0 && (segmentFlags & 0xe0) != 96) {
                                        if ((segmentFlags & 7) == 0 || (segmentFlags & 7) == 3) {
                                            widthJitter = 1;
                                        }
                                    } else {
                                        shiftJitter = 1;
                                        widthJitter = -1;
                                    }
                                } else {
                                    shiftJitter = 1;
                                }
                                // Bits 5-7 choose the side image left of the road and bits 0-2 the
                                // one right of it. Bits 3-4 (0, 8, 16 or 24) choose the surface
                                // style.
                                leftImage = (segmentFlags & 0xe0) >> 5;
                                rightImage = (segmentFlags & 7) >> 0;
                                // roadColor is set only for styles 0 and 8. Styles 16 and 24 use
                                // their own colours below.
                                if ((segmentFlags & 0x18) == 0) {
                                    roadColor = 11248711;
                                } else if ((segmentFlags & 0x18) == 8) {
                                    roadColor = 13546813;
                                }
                            }
                        }
                        // When trackFlags[0] has style 24, no side images are drawn on any block.
                        // The black ground fill done earlier stands in for them.
                        if ((trackFlags[0] & 0x18) != 24) {
                            // The split between the two side images is the rightmost road left
                            // edge in the block, so each image only shows on its own side of the
                            // road.
                            scr.setClip(0, blockStart, blockRight, row);
                            scr.drawImage(sideImages[leftImage], 0, horizonY, 0);
                            scr.setClip(blockRight, blockStart, 240 - blockRight, row);
                            scr.drawImage(sideImages[rightImage], 0, horizonY, 0);
                        }
                        scr.setClip(0, 0, 240, 266);
                        for (int y = blockStart; y < row + done; y++) {
                            // Seeding from depth ties the jitter and speck positions to the road,
                            // not to the frame, so they move with the track instead of flickering.
                            // Dividing by 2 makes each pair of depths share one pattern.
                            random.setSeed(lineDepth[y] / 2);
                            // The jitter is -9 to 9 px at full road width and scales down with the
                            // row's width toward the horizon. roadWidth must be nonzero here and
                            // in every scale below.
                            int jitter = random.nextInt() % 10 * lineWidth[y] / roadWidth;
                            // Depth ahead of the camera, up to about 95. Half of it is added to
                            // each colour channel, so farther rows are lighter. Example: shade 40
                            // adds 20 to red, green and blue.
                            int shade = lineDepth[y] - (cameraZ >> 8);
                            int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                            int left = lineX[y] + jitter * shiftJitter;
                            int width = lineWidth[y] + jitter * widthJitter;
                            if ((segmentFlags & 0x18) == 16) {
                                // On styles 16 and 24, a row where depth bit 0x10 differs from the
                                // next row is drawn darker, giving a cross line every 16 depth
                                // units.
                                if (y < 265 && (lineDepth[y] & 0x10) != (lineDepth[y + 1] & 0x10)) {
                                    scr.setColor(5263440 + shadeColor - 2105376);
                                    scr.drawLine(left, y, left + width, y);
                                } else {
                                    scr.setColor(5263440 + shadeColor);
                                    scr.drawLine(left, y, left + width, y);
                                    // Lane marks stay fixed across each 16-unit stretch of depth.
                                    // There are three, spaced roadWidth / 4 apart, starting
                                    // roadWidth / 8 plus a random amount into the road. The modulo
                                    // needs roadWidth of at least 4.
                                    random.setSeed(lineDepth[y] / 16);
                                    scr.setColor(5263440 + shadeColor - 2105376);
                                    int mark = Math.abs(random.nextInt()) % (roadWidth / 4) + roadWidth / 8;
                                    int markX = mark * width / roadWidth;
                                    scr.drawLine(left + markX, y, left + markX + (width >> 6), y);
                                    int mark2 = mark + roadWidth / 4;
                                    int markX2 = mark2 * width / roadWidth;
                                    scr.drawLine(left + markX2, y, left + markX2 + (width >> 6), y);
                                    int mark3 = mark2 + roadWidth / 4;
                                    int markX3 = mark3 * width / roadWidth;
                                    scr.drawLine(left + markX3, y, left + markX3 + (width >> 6), y);
                                    int mark4 = mark3 + roadWidth / 4;
                                }
                            } else if ((segmentFlags & 0x18) == 24) {
                                if (y < 265 && (lineDepth[y] & 0x10) != (lineDepth[y + 1] & 0x10)) {
                                    scr.setColor(13586448 + shadeColor - 2105360);
                                } else {
                                    scr.setColor(13586448 + shadeColor);
                                }
                                scr.drawLine(left, y, left + width, y);
                                // Specks only on depths whose bit 2 is clear, so they come in
                                // bands 4 units long. They continue the depth-seeded sequence, so
                                // their x stays put along the road.
                                if ((lineDepth[y] & 4) == 0) {
                                    scr.setColor(13586448 + shadeColor - 2105360);
                                    int speckX = Math.abs(random.nextInt()) % roadWidth * width / roadWidth;
                                    scr.drawLine(left + speckX, y, left + speckX + (width >> 6), y);
                                }
                            } else {
                                scr.setColor(roadColor + shadeColor);
                                scr.drawLine(left, y, left + width, y);
                                if ((lineDepth[y] & 4) == 0) {
                                    scr.setColor(11248711 + shadeColor - 2105376);
                                    int speckX = Math.abs(random.nextInt()) % roadWidth * width / roadWidth;
                                    scr.drawLine(left + speckX, y, left + speckX + (width >> 6), y);
                                }
                            }
                            // Sparkles need a side code of 1 on the left (bits 5-7) or the right
                            // (bits 0-2), and never appear on style 24. Their stray dots are kept
                            // to the outside of the road on that side.
                            if ((segmentFlags & 0x18) != 24 && ((segmentFlags & 0xe0) == 32 || (segmentFlags & 7) == 1)) {
                                int brightness = (sparkleRandom.nextInt() & 0x3f) + 192;
                                scr.setColor(brightness << 16 | brightness << 8 | 0xff);
                                if ((segmentFlags & 0xe0) == 32) {
                                    int sparkleX = left + sparkleRandom.nextInt() % 10 * width / roadWidth;
                                    int sparkleLength = sparkleRandom.nextInt() % 6 * width / roadWidth;
                                    scr.drawLine(sparkleX - sparkleLength, y, sparkleX + sparkleLength, y);
                                    int dotX = sparkleRandom.nextInt() % 240;
                                    if (dotX < sparkleX) {
                                        scr.drawLine(dotX, y, dotX, y);
                                    }
                                }
                                if ((segmentFlags & 7) == 1) {
                                    int sparkleX = left + width - sparkleRandom.nextInt() % 10 * width / roadWidth;
                                    int sparkleLength = sparkleRandom.nextInt() % 6 * width / roadWidth;
                                    scr.drawLine(sparkleX - sparkleLength, y, sparkleX + sparkleLength, y);
                                    int dotX = sparkleRandom.nextInt() % 240;
                                    if (dotX > sparkleX) {
                                        scr.drawLine(dotX, y, dotX, y);
                                    }
                                }
                            }
                        }
                        // Start the next block at the row that triggered the change, with its
                        // width tracking reset.
                        blockDepth = lineDepth[row] & ~0xff;
                        blockStart = row;
                        blockRight = 0;
                    }
                    if (lineX[row] > blockRight) {
                        blockRight = lineX[row];
                    }
                    row++;
                }
                drawWall();
                // The three cloud layers scroll at 1/2, 1/3 and 1/4 of the backdrop speed for
                // parallax. They wrap at 45056, which is 176 px and matches the copies at -176, 0
                // and +176.
                cloudScroll1 -= racers[cameraRacer * 19 + 4] / 2;
                cloudScroll2 -= racers[cameraRacer * 19 + 4] / 3;
                cloudScroll3 -= racers[cameraRacer * 19 + 4] / 4;
                if (cloudScroll1 < 0) {
                    cloudScroll1 += 45056;
                } else if (cloudScroll1 >= 45056) {
                    cloudScroll1 -= 45056;
                }
                if (cloudScroll2 < 0) {
                    cloudScroll2 += 45056;
                } else if (cloudScroll2 >= 45056) {
                    cloudScroll2 -= 45056;
                }
                if (cloudScroll3 < 0) {
                    cloudScroll3 += 45056;
                } else if (cloudScroll3 >= 45056) {
                    cloudScroll3 -= 45056;
                }
                int layerSprite;
                // Tracks 0 to 3 use layer sprites 182 to 184, the rest 179 to 181. Each layer sits
                // directly above the previous one, the first 24 px above the skyline.
                if (track < 4) {
                    layerSprite = 184;
                } else {
                    layerSprite = 181;
                }
                int scroll1 = cloudScroll1;
                int layerY1 = skyLineY - spriteHeight[layerSprite] - 24;
                drawSprite(-176 + (scroll1 >> 8), layerY1, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(scroll1 >> 8, layerY1, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (scroll1 >> 8), layerY1, layerSprite, 0, scr, offScr, 240, 266);
                layerSprite--;
                int scroll2 = cloudScroll2;
                int layerY2 = layerY1 - spriteHeight[layerSprite];
                drawSprite(-176 + (scroll2 >> 8), layerY2, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(scroll2 >> 8, layerY2, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (scroll2 >> 8), layerY2, layerSprite, 0, scr, offScr, 240, 266);
                layerSprite--;
                int scroll3 = cloudScroll3;
                int layerY3 = layerY2 - spriteHeight[layerSprite];
                drawSprite(-176 + (scroll3 >> 8), layerY3, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(scroll3 >> 8, layerY3, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (scroll3 >> 8), layerY3, layerSprite, 0, scr, offScr, 240, 266);
                if (playerFinished == 0) {
                    // Lap is distance / lap length, counting from 0. It is capped at 2 for
                    // display, since a racer finishes once this reaches 3.
                    int lap = racers[cameraRacer * 19 + 8] / (trackCurves.length << 16);
                    if (lap > 2) {
                        lap = 2;
                    }
                    drawSprite(208, hudY + 27, 115 + lap, 0, scr, offScr, 240, 266);
                    drawSprite(218, hudY + 27, 125, 0, scr, offScr, 240, 266);
                    drawSprite(228, hudY + 27, 117, 0, scr, offScr, 240, 266);
                    if ((racers[cameraRacer * 19 + 9] & 0xc0) != 0) {
                        drawSprite(2, hudY + 27, 109 + (racers[cameraRacer * 19 + 16] >> 8), 0, scr, offScr, 240, 266);
                    }
                    // order racers by distance covered
                    for (int first = 0; first < 4; first++) {
                        for (int second = first + 1; second < 4; second++) {
                            if (racers[ranking[first] * 19 + 8] < racers[ranking[second] * 19 + 8]) {
                                int held = ranking[first];
                                ranking[first] = ranking[second];
                                ranking[second] = held;
                            }
                        }
                    }
                    for (int place = 0; place < 4; place++) {
                        int base = ranking[place] * 19;
                        // Each portrait's x is 8.8 fixed point and eases a quarter of the way per
                        // frame toward 50 + 35 * place. Example: place 2 aims at 120 << 8.
                        int slide = (50 + 35 * place << 8) - racers[base + 15];
                        racers[base + 15] += slide / 4;
                        drawSprite(racers[base + 15] >> 8, hudY + 2, 105 + racers[base + 0], 0, scr, offScr, 240, 266);
                        if ((raceTicks & 1) == 0 && (racers[base + 9] & 0xc) == 12) {
                            drawSprite((racers[base + 15] >> 8) + 11, hudY + 2 + 10, 149, 0, scr, offScr, 240, 266);
                        }
                    }
                    scr.setColor(16777215);
                    // The progress bar spans from just right of sprite 109 to about 34 px from the
                    // right edge: 202 - spriteWidth[109] wide. Example: 20 gives 182.
                    scr.fillRect(2 + spriteWidth[109] + 2, hudY + (27 + spriteHeight[109] / 2) - 2,
                            240 - (2 + spriteWidth[109] + 2) + 240 - 240 - 10 - 10 - 10 - 2 - 2, 6);
                    scr.setColor(0);
                    scr.fillRect(2 + spriteWidth[109] + 2, hudY + (27 + spriteHeight[109] / 2),
                            240 - (2 + spriteWidth[109] + 2) + 240 - 240 - 10 - 10 - 10 - 2 - 2, 2);
                    for (int racer = 0; racer < 4; racer++) {
                        // Other racers get a marker only while on the same lap as the watched
                        // racer. A marker's x is its fraction of the lap times the bar width less
                        // the marker width.
                        if (racer != cameraRacer && racers[cameraRacer * 19 + 8] / (trackCurves.length << 16) == racers[racer * 19 + 8] / (trackCurves.length << 16)) {
                            int markerX = (racers[racer * 19 + 3] >> 8)
                                    * (240 - (2 + spriteWidth[109] + 2) + 240 - 240 - 10 - 10 - 10 - 2 - 2 - spriteWidth[169])
                                    / (trackCurves.length << 8);
                            drawSprite(2 + spriteWidth[109] + 2 + markerX, hudY + (27 + spriteHeight[109] / 2), 170, 0, scr, offScr, 240, 266);
                        }
                    }
                    // The watched racer's own marker blinks, drawn on even race ticks only.
                    if ((raceTicks & 1) == 0) {
                        int markerX = (racers[cameraRacer * 19 + 3] >> 8)
                                * (240 - (2 + spriteWidth[109] + 2) + 240 - 240 - 10 - 10 - 10 - 2 - 2 - spriteWidth[169])
                                / (trackCurves.length << 8);
                        drawSprite(2 + spriteWidth[109] + 2 + markerX, hudY + (27 + spriteHeight[109] / 2), 169, 0, scr, offScr, 240, 266);
                    }
                } else {
                    if (cupMode != 0) {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int rowX = (240 - spriteWidth[114] * 4 - spriteWidth[105] - 4) / 2;
                            int rowY = (266 - hudY - (spriteHeight[105] + 2) * 4) / 2 + place * (spriteHeight[105] + 2);
                            drawSprite(rowX, hudY + rowY + 4, 115 + place, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[114] * 1, hudY + rowY + 4, 126, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[114] * 2, hudY + rowY + 4, 126, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[114] * 3, hudY + rowY + 4, 126, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[114] * 4 + 4, hudY + rowY, 105 + racers[finishOrder[place] * 19 + 0], 0, scr, offScr, 240, 266);
                        }
                    } else {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int rowX = (240 - spriteWidth[114] * 9 - spriteWidth[105] - 4) / 2;
                            int rowY = (266 - hudY - (spriteHeight[105] + 2) * 4) / 2 + place * (spriteHeight[105] + 2);
                            int ticks = racers[finishOrder[place] * 19 + 18];
                            // 71999 is the last tick before 100 minutes at 12 ticks per second, so
                            // the two minute digits never overflow.
                            if (ticks > 71999) {
                                ticks = 71999;
                            }
                            drawSprite(rowX, hudY + rowY, 105 + racers[finishOrder[place] * 19 + 0], 0, scr, offScr, 240, 266);
                            int minuteTens = ticks / 12 / 60 / 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 0, hudY + rowY + 4, 114 + minuteTens, 0, scr, offScr, 240, 266);
                            int minuteOnes = ticks / 12 / 60 % 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 1, hudY + rowY + 4, 114 + minuteOnes, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 2, hudY + rowY + 4, 114 + 10, 0, scr, offScr, 240, 266);
                            int secondTens = ticks / 12 % 60 / 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 3, hudY + rowY + 4, 114 + secondTens, 0, scr, offScr, 240, 266);
                            int secondOnes = ticks / 12 % 60 % 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 4, hudY + rowY + 4, 114 + secondOnes, 0, scr, offScr, 240, 266);
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 5, hudY + rowY + 4, 114 + 10, 0, scr, offScr, 240, 266);
                            // Sub-second digits come from ticks % 12 converted to thousandths.
                            // Example: 1000 ticks gives 83 s, shown as 01:23, and remainder 4
                            // gives 333, so the full time is 01:23.333. Sprites from 114 on are
                            // picked by digit value, with 124 used for both separators.
                            int tenths = ticks % 12 * 1000 / 12 / 100;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 6, hudY + rowY + 4, 114 + tenths, 0, scr, offScr, 240, 266);
                            int hundredths = ticks % 12 * 1000 / 12 % 100 / 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 7, hudY + rowY + 4, 114 + hundredths, 0, scr, offScr, 240, 266);
                            int thousandths = ticks % 12 * 1000 / 12 % 100 % 10;
                            drawSprite(rowX + spriteWidth[105] + 4 + spriteWidth[114] * 8, hudY + rowY + 4, 114 + thousandths, 0, scr, offScr, 240, 266);
                        }
                    }
                    if ((pressedKeys & 0x10) != 0) {
                        // skip the rest of the race: estimate the times of those still driving
                        if (finishedCount != 4) {
                            for (int place = 4; place > 0; place--) {
                                if (racers[ranking[place - 1] * 19 + 17] == -1) {
                                    finishOrder[finishedCount] = ranking[place - 1];
                                    racers[ranking[place - 1] * 19 + 17] = finishedCount++;
                                    racers[ranking[place - 1] * 19 + 18] = ((trackCurves.length << 16) * 3 - racers[ranking[place - 1] * 19 + 8])
                                            / topSpeeds[racers[ranking[place - 1] * 19 + 0]] + raceTicks - 48;
                                }
                            }
                        }
                        appState = 10;
                        appStatePending = 10;
                    }
                }
                // The first 48 ticks are the countdown. Finish times are counted from tick 48,
                // which is why 48 is subtracted.
                if (raceTicks >= 48) {
                    for (int racer = 0; racer < 4; racer++) {
                        // A racer finishes when its distance shows three full laps and its lap
                        // position is past 36864. Field 17 != -1 keeps it from finishing twice.
                        if (racers[racer * 19 + 17] == -1 && racers[racer * 19 + 8] / (trackCurves.length << 16) >= 3
                                && racers[racer * 19 + 3] > 36864) {
                            finishOrder[finishedCount] = racer;
                            racers[racer * 19 + 17] = finishedCount++;
                            racers[racer * 19 + 18] = raceTicks - 48;
                            // Racer 0 is the player. Once it finishes, updateEntity gets 1 for it,
                            // as for racers 1 to 3. Sound 3 plays for first place and sound 4 for
                            // any other.
                            if (racer == 0) {
                                playerFinished = 1;
                                if (finishedCount == 1) {
                                    playSound((byte) 3, 1, VOLUME_LEVELS[volumeIndex], 1);
                                } else {
                                    playSound((byte) 4, 1, VOLUME_LEVELS[volumeIndex], 1);
                                }
                            }
                        }
                    }
                } else {
                    // Flag 0x2000 is cleared on every racer at tick 36, twelve ticks before the
                    // clock starts.
                    if (raceTicks == 36) {
                        for (int racer = 0; racer < 4; racer++) {
                            racers[racer * 19 + 9] &= ~0x2000;
                        }
                    }
                    drawSprite(120, hudY + (266 - hudY) / 2, 177, 0, scr, offScr, 240, 266);
                    int countdownSprite = 178;
                    // The countdown sprite is revealed in quarters: steps 1 to 4 over ticks 0 to
                    // 47, each step 12 ticks long.
                    int countdownStep = 1 + raceTicks / 12;
                    drawSpriteRegion(120, hudY + (266 - hudY) / 2, countdownSprite, spriteWidth[countdownSprite] * countdownStep / 4, spriteHeight[countdownSprite], 0, scr, offScr, 240, 266);
                }
                // After the player finishes, sound 0 is started on channel 0 whenever neither
                // channel reports state 400.
                if (playerFinished == 1 && getSoundState(1) != 400 && getSoundState(0) != 400) {
                    playSound((byte) 0, 0, VOLUME_LEVELS[volumeIndex], -1);
                }
                raceTicks++;
            } else {
                midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                // The pause menu has items 1 to 2, or 1 to 3 in a cup. Item 0 of pauseTexts is the
                // title, and selection wraps inside 1 to itemCount - 1.
                int itemCount;
                if (cupMode != 0) {
                    itemCount = 4;
                } else {
                    itemCount = 3;
                }
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 0;
                    midlet.playMedia(midlet.gameMedia, null);
                    clearPressedUntilReleased();
                    // Set to -1 so the increment at the top of the next paint makes it 0.
                    drawTick = -1;
                }
                if ((pressedKeys & 4) != 0) {
                    pauseSelection--;
                    if (pauseSelection < 1) {
                        pauseSelection = itemCount - 1;
                    }
                } else if ((pressedKeys & 8) != 0) {
                    pauseSelection++;
                    if (pauseSelection >= itemCount) {
                        pauseSelection = 1;
                    }
                } else if ((pressedKeys & 0x10) != 0) {
                    if (pauseSelection == 1) {
                        pauseSelection = 0;
                        midlet.playMedia(midlet.gameMedia, null);
                        clearPressedUntilReleased();
                        drawTick = -1;
                    } else if (pauseSelection == 2) {
                        // Leaving a cup race goes to the results if all four racers have finished,
                        // otherwise to the standings.
                        if (cupMode != 0) {
                            int finished;
                            for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                            if (finished == 4) {
                                appState = 10;
                                appStatePending = 10;
                            } else {
                                appState = 14;
                                appStatePending = 14;
                            }
                        } else {
                            appState = 3;
                            appStatePending = 3;
                        }
                    } else if (pauseSelection == 3) {
                        appState = 3;
                        appStatePending = 3;
                    }
                }
                scr.setColor(0);
                scr.fillRect(0, 0, 240, 266);
                scr.setColor(16776960);
                int textY = (266 - 24 * (itemCount + 1)) / 2;
                scr.drawString(pauseTexts[0].toString(), 120, textY, 17);
                textY += 48;
                for (int item = 1; item < itemCount; item++) {
                    if (item == pauseSelection) {
                        scr.setColor(16777215);
                    } else {
                        scr.setColor(7368816);
                    }
                    scr.drawString(pauseTexts[0 + item].toString(), 120, textY, 17);
                    textY += 24;
                }
            }
        } else {
            int start = 0;
            if (appState == 10) {
                resultPending = 1;
                if (cupMode != 0) {
                    cupRace++;
                    // The standings run in this same frame. Setting lastAppState to match stops
                    // the next frame from treating it as a new screen.
                    lastAppState = 14;
                    appStatePending = 14;
                    appState = 14;
                } else {
                    // find the place of the new time among the best times of the track
                    recordRank = 0;
                    // Best times are kept fastest first, with -1 marking empty slots. The new time
                    // goes before the first empty or slower entry. An equal time goes after the
                    // older one, and 5 means no record.
                    while (recordRank < 5 && recordTimes[track][recordRank] != -1 && recordTimes[track][recordRank] <= racers[18]) {
                        recordRank++;
                    }
                    if (recordRank != 5) {
                        // Shifts lower entries down one slot. The fifth is dropped.
                        for (int slot = 4; slot > recordRank; slot--) {
                            recordTimes[track][slot] = recordTimes[track][slot - 1];
                            recordCharacterTable[track][slot] = recordCharacterTable[track][slot - 1];
                            for (int letter = 0; letter < 3; letter++) {
                                recordNames[track][slot][letter] = recordNames[track][slot - 1][letter];
                            }
                        }
                        recordTimes[track][recordRank] = racers[18];
                        recordCharacterTable[track][recordRank] = (byte) character;
                        for (int letter = 0; letter < 3; letter++) {
                            recordNames[track][recordRank][letter] = playerName[letter];
                        }
                        // With a record, name entry (11) starts this same frame. Without one, the
                        // main menu (3) does.
                        lastAppState = 11;
                    } else {
                        lastAppState = 3;
                    }
                    appState = appStatePending = lastAppState;
                }
            }
            midlet.updateInterval = 66L;
            if (drawTick == 0) {
                if (texts == null) {
                    // Adding 48 gives the language's digit character, whose position in the
                    // language property is the index passed to loadTextTable.
                    int languageCode = (stateSelections[30] & 0x7f) + 48;
                    loadTextTable(((MIDlet) midlet).getAppProperty("Kaolink-Language").indexOf(languageCode));
                }
                transitionTick = 0;
                // The checkered tile and header slide are set up again only when coming from the
                // title, the race or state -1.
                if (appStatePrev == 2 || appStatePrev == 0 || appStatePrev == -1) {
                    tileImage = ensureImage(tileImage, 32, 32);
                    Graphics tileGraphics = tileImage.getGraphics();
                    tileGraphics.setColor(-2963713);
                    tileGraphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                    tileGraphics.setColor(-4873729);
                    tileGraphics.fillRect(0, 0, 16, 16);
                    tileGraphics.fillRect(16, 16, 16, 16);
                    Object none = null;
                    headerOffset = -spriteHeight[165];
                    this.contentTop = spriteHeight[165] + spriteHeight[172] + 5;
                    menuTick = 0;
                    // The header slides in over 10 frames and out over 5, matching the /10 and /5
                    // used by the other slide-ins and slide-outs.
                    headerInSpeed = spriteHeight[165] / 10;
                    headerOutSpeed = spriteHeight[165] / 5;
                }
            }
            if (appState != 1 && appState != 2 && appState != 18) {
                menuTick++;
                drawHeader = 1;
                if (transitionPhase == 0) {
                    if (menuReady == 1) {
                        headerOffset += headerInSpeed;
                        // The header slides in only once the screen's content is built (menuReady
                        // 1). Any key finishes the slide at once.
                        if (headerOffset >= 0 || pressedKeys != 0) {
                            transitionPhase = 1;
                            headerOffset = 0;
                            pressedKeys = 0;
                        }
                    }
                } else if (transitionPhase == 2) {
                    headerOffset -= headerOutSpeed;
                    // When the header is fully hidden, or a key is pressed, transitionTick is
                    // forced to 5, which makes the switch below happen this frame.
                    if (headerOffset <= -spriteHeight[165] || pressedKeys != 0) {
                        headerOffset = -spriteHeight[165];
                        transitionTick = 5;
                        pressedKeys = 0;
                    }
                } else if (drawTick != 0) {
                    // While idle, the header is drawn only on a screen's first frame. The clip
                    // below keeps the background off it.
                    drawHeader = 0;
                } else {
                    headerOffset = 0;
                }
                if (drawHeader == 1) {
                    scr.setColor(-7851077);
                    scr.fillRect(0, 0, 240, spriteHeight[165] + headerOffset);
                    scr.setColor(-16777216);
                    scr.drawLine(0, spriteHeight[165] + headerOffset - 1, 240, spriteHeight[165] + headerOffset - 1);
                    drawSprite(120, headerOffset + 1, 165, 0, scr, offScr, 240, 266);
                }
                scr.setClip(0, spriteHeight[165] + headerOffset, 240, 266);
                // scrolling checkered background
                int tileShift = -(menuTick & 0x1f);
                for (int tileX = 0; tileX < 272; tileX += 32) {
                    for (int tileY = 0; tileY < 298; tileY += 32) {
                        scr.drawImage(tileImage, tileShift + tileX, tileShift + tileY, 0);
                    }
                }
            }
            if (appState == 1) {
                if (drawTick == 0) {
                    midlet.playMedia(null, null);
                    scr.setColor(-1);
                    scr.fillRect(0, 0, 240, 266);
                    // The splash images are drawn only at ticks 0 and 24. After tick 48 the title
                    // follows.
                    drawSprite(240 - spriteWidth[185] >> 1, 266 - spriteHeight[185] >> 1, 185, 0, scr, offScr, 240, 266);
                } else if (drawTick == 24) {
                    scr.setColor(-1);
                    scr.fillRect(0, 0, 240, 266);
                    drawSprite(240 - spriteWidth[186] >> 1, 266 - spriteHeight[186] >> 1, 186, 0, scr, offScr, 240, 266);
                } else if (drawTick > 48) {
                    appStatePending = 2;
                    appState = 2;
                }
            } else if (appState == 9) {
                int itemCount = 2;
                if (drawTick == 0) {
                    midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                }
                if (cupMode != 0) {
                    itemCount++;
                }
                int choice = showMenu(scr, 1, itemCount, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    appStatePending = 0;
                } else if (choice == 0) {
                    appStatePending = 0;
                } else if (choice == 1) {
                    if (cupMode != 0) {
                        int finished;
                        for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                        if (finished == 4) {
                            appStatePending = 10;
                        } else {
                            appStatePending = 14;
                        }
                    } else {
                        appStatePending = 3;
                    }
                } else if (choice == 2) {
                    appStatePending = 3;
                }
            } else if (appState == 2) {
                if (drawTick == 0) {
                    midlet.playMedia(midlet.titleMedia, null);
                    scr.setColor(-6314504);
                    scr.fillRect(0, 0, 240, 266);
                    drawSprite(240 - spriteWidth[187] >> 1, 266 - spriteHeight[187] >> 1, 187, 0, scr, offScr, 240, 266);
                }
                if (pressedKeys != 0) {
                    // Coming back from the main menu returns there. Otherwise the language screen
                    // (30) is next.
                    if (appStatePrev == 3) {
                        appStatePending = 3;
                    } else {
                        appStatePending = 30;
                    }
                }
            } else if (appState == 30) {
                if (drawTick == 0) {
                    stateSelections[appState] = language;
                    StringBuffer languageList = new StringBuffer().append(((MIDlet) midlet).getAppProperty("Kaolink-Language"));
                    for (int item = 0; item < 5; item++) {
                        // Each of the five characters of the language property is a digit indexing
                        // languageNames, so the property needs at least five.
                        menuTexts[item] = new StringBuffer().append((Object) languageNames[languageList.charAt(item) - 48]);
                    }
                    if (appStatePrev == 23) {
                        midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    } else {
                        midlet.playMedia(midlet.menuMedia, null);
                    }
                }
                int choice = showMenu(scr, 20, 5, 0, 0, 2147448320, 1);
                // Back is honoured only when opened from the options. On first start a language
                // must be picked. Bit 0x80 in a result means no choice has been made yet, and -1
                // has that bit set.
                if (choice == -1 && appStatePrev == 23) {
                    appStatePending = 23;
                } else if ((choice & 0x80) == 0) {
                    language = (byte) (choice & 0x7f);
                    loadTextTable(((MIDlet) midlet).getAppProperty("Kaolink-Language").indexOf(language + 48));
                    if (appStatePrev == 23) {
                        appStatePending = 23;
                    } else {
                        appStatePending = 3;
                    }
                    saveSettings();
                }
            } else if (appState == 3) {
                if (transitionPhase == 0 && drawTick == 0) {
                    midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    loadMenuImages();
                    loadProgress();
                    loadSettings();
                }
                int choice = showMenu(scr, 13, 7, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    appStatePending = 2;
                } else if (choice == 0) {
                    cupMode = 0;
                    appStatePending = 6;
                } else if (choice == 1) {
                    // A cup already in progress (cupMode != 0) leads to the continue screen (12)
                    // instead of a new cup.
                    if (cupMode != 0) {
                        appStatePending = 12;
                    } else {
                        cupMode = 1;
                        appStatePending = 6;
                    }
                } else if (choice == 2) {
                    appStatePending = 26;
                } else if (choice == 3) {
                    appStatePending = 23;
                } else if (choice == 4) {
                    appStatePending = 19;
                } else if (choice == 5) {
                    appStatePending = 4;
                } else if (choice == 6) {
                    midlet.running = 0;
                }
            } else if (appState == 6) {
                if (menuReady == 0) {
                    midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    menuReady = 1;
                    selection = character;
                    textEffect = 0;
                    addTextBlock(scr, 48 + selection, 0, this.contentTop, 0, 0, 2147448320, 1, 230);
                    for (int stat = 0; stat < 3; stat++) {
                        barValues[stat] = 0;
                    }
                }
                drawTextBlock(0, false);
                drawSprite(anchorPositions[0] - (spriteWidth[160] >> 1) - 2 - (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 160, 0, scr, offScr, 240, 266);
                drawSprite(anchorPositions[0] + blockSizes[0] + (spriteWidth[160] >> 1) + 2 + (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 159, 0, scr, offScr, 240, 266);
                int barX = 180 - spriteWidth[173] / 2;
                if (transitionPhase == 0) {
                    // Slide-ins run from off-screen over 10 ticks, and slide-outs over 5.
                    barX = 240 + transitionTick * (barX - 240) / 10;
                } else if (transitionPhase == 2) {
                    barX += transitionTick * (240 - barX) / 5;
                }
                int gap = 266 - this.contentTop - spriteHeight[160] - 5 - 3 * (spriteHeight[173] + spriteHeight[156]) >> 2;
                int barY = this.contentTop + spriteHeight[160] + gap;
                for (int stat = 0; stat < 3; stat++) {
                    // Each bar closes half its gap per frame. Example: rising from 0 to 200 goes
                    // 100, 150, 175 and so on. The fill width is value * spriteWidth[173] >> 8, so
                    // 255 fills almost the whole frame.
                    int difference = barValues[stat] - characterStats[selection * 3 + stat];
                    if (difference != 0) {
                        barValues[stat] -= difference >> 1;
                    }
                    int fillWidth = barValues[stat] * spriteWidth[173] >> 8;
                    scr.setColor(barColors[stat]);
                    scr.fillRect(barX + 1, barY + 7, fillWidth - 2, spriteHeight[173] - 1);
                    drawSprite(barX, barY, 156 + stat, 0, scr, offScr, 240, 266);
                    drawSprite(barX, barY, 173, 0, scr, offScr, 240, 266);
                    barY += spriteHeight[173] + spriteHeight[156] + gap;
                }
                int lastBarY = barY - gap - (spriteHeight[173] >> 1);
                int portraitX = 60 - (spriteWidth[105] >> 1);
                if (transitionPhase == 0) {
                    portraitX = -(spriteWidth[105] >> 1) + transitionTick * (portraitX + (spriteWidth[105] >> 1)) / 10;
                } else if (transitionPhase == 2) {
                    portraitX -= transitionTick * (portraitX + (spriteWidth[105] >> 1)) / 5;
                }
                drawSprite(portraitX, (266 - this.contentTop - blockSizes[1] - spriteHeight[105] >> 1) + this.contentTop, 105 + selection, 0, scr, offScr, 240, 266);
                int carX = portraitX + (spriteWidth[105] >> 1);
                int carY = lastBarY;
                drawSprite(carX, carY + random.nextInt() % 2, 25 + selection * 11, 0, scr, offScr, 240, 266);
                drawSprite(carX, carY, 1, 0, scr, offScr, 240, 266);
                if ((drawTick & 1) == 0) {
                    drawSprite(carX, carY, 0, 0, scr, offScr, 240, 266);
                }
                if (transitionPhase == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        appStatePending = 3;
                    } else if ((pressedKeys & 1) != 0) {
                        selection--;
                    } else if ((pressedKeys & 2) != 0) {
                        selection++;
                    } else if ((pressedKeys & 0x10) != 0) {
                        character = selection;
                        if (cupMode == 0) {
                            appStatePending = 7;
                        } else {
                            appStatePending = 13;
                        }
                    }
                    // Four characters, wrapping 0 to 3. Three stats each in characterStats.
                    if (selection < 0) {
                        selection = 3;
                    } else if (selection == 4) {
                        selection = 0;
                    }
                    if (lastSelection != selection) {
                        textEffect = 0;
                        addTextBlock(scr, 48 + selection, 0, this.contentTop, 0, 0, 2147448320, 1, 230);
                    }
                }
            } else if (appState == 7) {
                if (menuReady == 0) {
                    midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    menuReady = 1;
                    selection = track;
                    textEffect = 0;
                    menuTexts[0] = new StringBuffer().append((selection & 3) + 1);
                    // Track selection >> 2 is the group (0 to 2), which picks the title text and
                    // sprite 174 + group. (selection & 3) + 1 is the number shown within the
                    // group.
                    addTextBlock(scr, 45 + (selection >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 230);
                    shakeTimer = 0;
                }
                drawTextBlock(0, false);
                drawSprite(anchorPositions[0] - (spriteWidth[160] >> 1) - 2 - (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 160, 0, scr, offScr, 240, 266);
                drawSprite(anchorPositions[0] + blockSizes[0] + (spriteWidth[160] >> 1) + 2 + (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 159, 0, scr, offScr, 240, 266);
                int lockSprite = -1;
                // unlockMask has one bit per track, 0 to 11. A locked track shakes for 10 frames
                // and vibrates instead of being picked.
                if ((unlockMask & 1 << selection) == 0) {
                    lockSprite = 164;
                }
                int shakeX = 0;
                int shakeY = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shakeX = random.nextInt() % 3;
                    shakeY = random.nextInt() % 3;
                }
                int trackX = 240 - spriteWidth[174] >> 1;
                int freeSpace = 266 - (blockPositions[1] + blockSizes[1] + 5 + 5) - spriteHeight[174];
                int trackY = blockPositions[1] + blockSizes[1] + 5 + (freeSpace >> 1);
                if (transitionPhase == 0) {
                    trackX = 240 + spriteWidth[174] + transitionTick * (trackX - 240 - spriteWidth[174]) / 10;
                } else if (transitionPhase == 2) {
                    trackX -= transitionTick * (trackX - 240 - spriteWidth[174]) / 5;
                }
                drawSprite(shakeX + trackX, shakeY + trackY, 174 + (selection >> 2), 0, scr, offScr, 240, 266);
                if (lockSprite != -1) {
                    drawSprite(shakeY + trackX, shakeX + trackY, lockSprite, 0, scr, offScr, 240, 266);
                }
                if (transitionPhase == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        appStatePending = 6;
                    } else if ((pressedKeys & 1) != 0) {
                        selection--;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 2) != 0) {
                        selection++;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 0x10) != 0) {
                        if (lockSprite == -1) {
                            track = selection;
                            appStatePending = 8;
                        } else {
                            shakeTimer = 10;
                            vibrate(50, 300L);
                        }
                    }
                    if (selection < 0) {
                        selection = 11;
                    } else if (selection == 12) {
                        selection = 0;
                    }
                    if (lastSelection != selection) {
                        textEffect = 0;
                        menuTexts[0] = new StringBuffer().append((selection & 3) + 1);
                        addTextBlock(scr, 45 + (selection >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 230);
                    }
                }
            } else if (appState != 26 && appState != 11) {
                if (appState == 23) {
                    if (drawTick == 0) {
                        midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    }
                    // Items 0, 1 and 2 are language, vibration and volume.
                    int itemCount = 0;
                    itemCount++;
                    int vibrationItem = itemCount;
                    itemCount++;
                    int volumeItem = itemCount;
                    itemCount++;
                    int choice = showMenu(scr, 36, itemCount, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        appStatePending = 3;
                    } else if (choice == 0) {
                        appStatePending = 30;
                    } else if (choice == vibrationItem) {
                        appStatePending = 22;
                    } else if (choice == volumeItem) {
                        appStatePending = 25;
                    }
                } else if (appState == 19) {
                    if (drawTick == 0) {
                        midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                    }
                    int choice = showMenu(scr, 31, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        appStatePending = 3;
                    } else if ((choice & 0x80) == 0) {
                        selection = choice & 0x7f;
                        appStatePending = 20;
                    }
                } else if (appState == 22) {
                    if (drawTick == 0) {
                        midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                        stopSound(0);
                        stateSelections[appState] = vibrationSetting;
                        vibrationPulse = 0;
                    }
                    int choice = showMenu(scr, 43, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        // Backing out restores the vibration setting saved on entry. While
                        // browsing, the highlighted setting is applied at once as a preview.
                        vibrationSetting = stateSelections[appState];
                        stopVibrate();
                        appStatePending = 23;
                    } else if ((choice & 0x80) == 0) {
                        vibrationSetting = selection;
                        appStatePending = 23;
                        stopVibrate();
                        saveSettings();
                    } else {
                        if (lastSelection != selection) {
                            vibrationSetting = selection;
                            if (selection == 0) {
                                stopVibrate();
                            } else {
                                vibrate(50, 300L);
                                vibrationPulse = 0;
                            }
                        }
                        // While setting 1 is shown, another 50/300 vibration starts every 20 idle
                        // frames.
                        if (selection == 1 && isVibrating() == 0) {
                            if (vibrationPulse == 20) {
                                vibrationPulse = 0;
                                vibrate(50, 300L);
                            }
                            vibrationPulse++;
                        }
                    }
                } else if (appState == 25) {
                    if (drawTick == 0) {
                        midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                        stateSelections[25] = volumeIndex;
                        // At level 0 the music still starts, at volume 1, so the preview has a
                        // sound to adjust.
                        if (VOLUME_LEVELS[volumeIndex] == 0) {
                            playSound((byte) 0, 0, 1, -1);
                        } else {
                            playSound((byte) 0, 0, VOLUME_LEVELS[volumeIndex], -1);
                        }
                        setVolume(0, VOLUME_LEVELS[volumeIndex]);
                    }
                    int choice = showMenu(scr, 39, 4, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        setVolume(1, VOLUME_LEVELS[volumeIndex]);
                        appStatePending = 23;
                        stopSound(1);
                    } else if ((choice & 0x80) == 0) {
                        volumeIndex = selection;
                        appStatePending = 23;
                        saveSettings();
                        stopSound(1);
                    } else if (lastSelection != selection) {
                        setVolume(0, VOLUME_LEVELS[selection & 0x7f]);
                    }
                } else if (appState != 20 && appState != 4) {
                    if (appState == 12) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                        }
                        int choice = showMenu(scr, 52, 2, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            appStatePending = 3;
                        } else if (choice == 0) {
                            appStatePending = 6;
                        } else if (choice == 1) {
                            appStatePending = 14;
                        }
                    } else if (appState == 13) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                        }
                        int choice = showMenu(scr, 54, cupsUnlocked, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            appStatePending = 6;
                        } else if ((choice & 0x80) == 0) {
                            // cupMode 1 to 3 is the chosen cup, and 0 means no cup.
                            cupMode = choice + 1;
                            cupRace = 0;
                            for (int slot = 0; slot < 4; slot++) {
                                cupPoints[slot] = 0;
                                // The standings start as a rotation beginning with the player.
                                // Example: character 2 gives 2, 3, 0, 1.
                                cupOrder[slot] = character + slot & 3;
                            }
                            appStatePending = 14;
                        }
                    } else if (appState == 14) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.menuMedia, midlet.backMedia);
                        }
                        if (menuReady == 0) {
                            textEffect = 0;
                            addTextBlock(scr, 54 + (cupMode - 1), textBlockCount++, this.contentTop, 0, 0, 2147448320, 1, 230);
                            textEffect = 0;
                            menuTexts[0] = new StringBuffer().append(cupRace).append("/3");
                            addTextBlock(scr, 57, textBlockCount++, this.contentTop + blockSizes[1] + 5, 0, 0, 2147448320, 1, 230);
                            // resultPending makes each finished race award points once. It is
                            // cleared even when nothing is awarded, so reopening the standings
                            // never awards twice.
                            if (cupRace != 0 && resultPending == 1) {
                                // award cup points for the last race and re-sort the standings
                                int points = 4;
                                // Places 1 to 4 earn 4, 2, 1 and 0 points, added to the slot given
                                // by each racer's field 0.
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[racers[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
                                // Bubble sort by points, highest first. Ties keep their earlier
                                // order.
                                int swapped = 1;
                                while (swapped == 1) {
                                    swapped = 0;
                                    for (int pos = 1; pos < 4; pos++) {
                                        if (cupPoints[cupOrder[pos - 1]] < cupPoints[cupOrder[pos]]) {
                                            int held = cupOrder[pos - 1];
                                            cupOrder[pos - 1] = cupOrder[pos];
                                            cupOrder[pos] = held;
                                            swapped = 1;
                                        }
                                    }
                                }
                            }
                            resultPending = 0;
                            menuReady = 1;
                            saveProgress();
                        }
                        for (int block = 0; block < textBlockCount; block++) {
                            drawTextBlock(block, false);
                        }
                        int rowY = blockPositions[3] + scrollY + blockSizes[3] + 5;
                        if (transitionPhase == 0) {
                            rowY = 266 + transitionTick * (rowY - 266) / 10;
                        } else if (transitionPhase == 2) {
                            rowY -= transitionTick * (rowY - 266) / 5;
                        }
                        for (int place = 0; place < 4; place++) {
                            int shake = 0;
                            if (cupOrder[place] == character) {
                                shake -= menuTick & 3;
                            }
                            int placeX = 240 - spriteWidth[114] * 5 - spriteWidth[105] - 20 >> 1;
                            drawSprite(placeX, rowY + 4, 115 + place, 0, scr, offScr, 240, 266);
                            int faceX = placeX + (spriteWidth[114] + 4);
                            drawSprite(faceX + shake, rowY, 105 + cupOrder[place], 0, scr, offScr, 240, 266);
                            int dashX1 = faceX + (spriteWidth[105] + 4);
                            drawSprite(dashX1, rowY, 126, 0, scr, offScr, 240, 266);
                            int dashX2 = dashX1 + (spriteWidth[114] + 4);
                            drawSprite(dashX2, rowY, 126, 0, scr, offScr, 240, 266);
                            int tensX;
                            // Three races give at most 12 points, so two digits are enough. A
                            // single digit is padded with sprite 126.
                            if (cupPoints[cupOrder[place]] > 9) {
                                tensX = dashX2 + (spriteWidth[114] + 4);
                                drawSprite(tensX, rowY, 114 + cupPoints[cupOrder[place]] / 10, 0, scr, offScr, 240, 266);
                            } else {
                                tensX = dashX2 + (spriteWidth[114] + 4);
                                drawSprite(tensX, rowY, 126, 0, scr, offScr, 240, 266);
                            }
                            drawSprite(tensX + (spriteWidth[114] + 4), rowY, 114 + cupPoints[cupOrder[place]] % 10, 0, scr, offScr, 240, 266);
                            rowY += spriteHeight[105] + 5;
                        }
                        int listBottom = rowY - (scrollY + 5);
                        if ((pressedKeys & 0x10) != 0) {
                            if (cupRace != 3) {
                                appStatePending = 8;
                            } else {
                                appStatePending = 15;
                            }
                        } else if ((pressedKeys & 0x80) != 0) {
                            appStatePending = 3;
                        } else if ((pressedKeys & 8) != 0) {
                            scrollY -= 8;
                        } else if ((heldKeys & 8) != 0) {
                            scrollY -= 2;
                        } else if ((pressedKeys & 4) != 0) {
                            scrollY += 8;
                        } else if ((heldKeys & 4) != 0) {
                            scrollY += 2;
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        // Scrolling stops once the last row is fully on screen, and never goes
                        // past the top.
                        if (scrollY <= 266 - listBottom - spriteHeight[105]) {
                            scrollY = 266 - listBottom - spriteHeight[105];
                        }
                    } else if (appState == 15) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.menuMedia, null);
                        }
                        int itemCount = 1;
                        int winBit = 0;
                        int soleWinBit = 0;
                        int nextCup = cupMode + 1;
                        int tie = 0;
                        int won = 0;
                        stateSelections[15] = 0;
                        if (cupOrder[0] == character) {
                            won = 1;
                        }
                        for (int place = 1; place < 4; place++) {
                            // A tie for first still counts as a win for the player, but rules out
                            // the outright-win bit.
                            if (cupPoints[cupOrder[place]] == cupPoints[cupOrder[0]]) {
                                tie = 1;
                                if (cupOrder[place] == character) {
                                    won = 1;
                                }
                            }
                        }
                        if (won == 1) {
                            menuTexts[0] = texts[60];
                            // Winning cup N sets the bits of the first three tracks of group N -
                            // 1. An outright win (no tie) also sets the fourth. Example: cup 2
                            // gives 0x70, plus 0x80 for an outright win.
                            winBit = 7 << (cupMode - 1 << 2);
                            if (cupsUnlocked < nextCup && nextCup <= 3) {
                                menuTexts[itemCount] = texts[61];
                                itemCount++;
                            }
                            if (tie == 0) {
                                soleWinBit = 8 << (cupMode - 1 << 2);
                            }
                            // At most one of the two unlock messages is listed, the three-track
                            // one first.
                            if (winBit != 0 && (unlockMask & winBit) == 0) {
                                menuTexts[itemCount] = texts[62];
                                itemCount++;
                            } else if (soleWinBit != 0 && (unlockMask & soleWinBit) == 0) {
                                menuTexts[itemCount] = texts[63];
                                itemCount++;
                            }
                        } else {
                            menuTexts[0] = texts[59];
                            // A loss unlocks no cup and never reaches 4, so the ending (18)
                            // follows only a win of cup 3.
                            nextCup = cupsUnlocked;
                        }
                        int choice = showMenu(scr, 20, itemCount, 0, 0, 2147448320, 1);
                        // Confirming or backing out both apply the unlocks and end the cup.
                        if (choice == -1 || (choice & 0x80) == 0) {
                            if (nextCup <= 3 && nextCup > cupsUnlocked) {
                                cupsUnlocked = nextCup;
                            }
                            unlockMask |= soleWinBit | winBit;
                            cupMode = 0;
                            saveProgress();
                            if (nextCup == 4) {
                                appStatePending = 18;
                            } else {
                                appStatePending = 3;
                            }
                        }
                    } else if (appState == 18) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.menuMedia, null);
                            scr.setColor(-6314504);
                            scr.fillRect(0, 0, 240, 266);
                            drawSprite(240 - spriteWidth[188] >> 1, 266 - spriteHeight[188] >> 1, 188, 0, scr, offScr, 240, 266);
                        }
                        if (pressedKeys != 0) {
                            appStatePending = 3;
                        }
                    } else if (appState == 8) {
                        if (drawTick == 0) {
                            midlet.playMedia(midlet.titleMedia, midlet.backMedia);
                        }
                        if (menuReady == 0) {
                            int top = this.contentTop;
                            int textId = 57;
                            textBlockCount = 0;
                            if (cupMode != 0) {
                                textEffect = 0;
                                addTextBlock(scr, 54 + (cupMode - 1), 0, top, 0, 0, 2147448320, 1, 230);
                                top += blockSizes[1] + 5;
                                textBlockCount++;
                                // In a cup, the track is fixed by cup and race: (cupMode - 1) * 4
                                // + cupRace.
                                track = (cupMode - 1 << 2) + cupRace;
                                textEffect = 0;
                                menuTexts[0] = new StringBuffer().append(cupRace + 1).append("/3");
                            } else {
                                textEffect = 0;
                                menuTexts[0] = new StringBuffer().append((track & 3) + 1);
                                textId = 45 + (track >> 2);
                            }
                            addTextBlock(scr, textId, textBlockCount, top, 0, 0, 2147448320, 1, 230);
                            textBlockCount++;
                            menuReady = 1;
                        }
                        int trackX = 120 - spriteWidth[174] >> 1;
                        int portraitX = 360 - spriteWidth[105] >> 1;
                        // blockPositions and blockSizes hold an x, y pair per text block at 2 *
                        // block, and width, height at the same indices. This reads the bottom of
                        // the last block.
                        int areaTop = blockPositions[1 + (textBlockCount - 1 << 1)] + blockSizes[1 + (textBlockCount - 1 << 1)] + 5;
                        int centerY = areaTop + (261 - areaTop >> 1);
                        if (transitionPhase == 0) {
                            trackX = -spriteWidth[174] + transitionTick * (trackX + spriteWidth[174]) / 10;
                            portraitX = 240 + transitionTick * (portraitX - 240) / 10;
                        } else if (transitionPhase == 2) {
                            trackX -= transitionTick * (trackX + (spriteWidth[174] << 1)) / 5;
                            portraitX -= transitionTick * (portraitX - (240 + spriteWidth[105])) / 5;
                        }
                        drawSprite(trackX, centerY - (spriteHeight[174] >> 1), 174 + (track >> 2), 0, scr, offScr, 240, 266);
                        drawSprite(portraitX, centerY - (spriteHeight[105] >> 1), 105 + character, 0, scr, offScr, 240, 266);
                        for (int block = 0; block < textBlockCount; block++) {
                            drawTextBlock(block, false);
                        }
                        if (pressedKeys != 0) {
                            if ((pressedKeys & 0x80) != 0) {
                                if (cupMode != 0) {
                                    appStatePending = 14;
                                } else {
                                    appStatePending = 7;
                                }
                            } else {
                                appStatePending = 0;
                            }
                        }
                    }
                } else {
                    if (drawTick == 0) {
                        if (appState == 4) {
                            selection = 2;
                        }
                        midlet.playMedia(midlet.backMedia, null);
                    }
                    // Text page 33 + selection: 35 for state 4, or the page chosen in state 19.
                    stateSelections[appState] = -1;
                    if (showMenu(scr, 33 + selection, 1, 0, 0, 2147448320, 1) == -1) {
                        if (appState == 4) {
                            appStatePending = 3;
                        } else {
                            appStatePending = 19;
                        }
                    }
                }
            } else {
                if (appState == 11 && drawTick == 0) {
                    midlet.playMedia(midlet.menuMedia, null);
                    editName(playerName, 3);
                    stateSelections[26] = track;
                } else {
                    midlet.playMedia(midlet.menuMedia, null);
                }
                // Centres a text line vertically against a portrait row.
                int rowOffset = spriteHeight[105] - blockSizes[1] >> 1;
                if (menuReady != 0 || transitionPhase != 0) {
                    int scrollDelta = scrollY - scrollTarget;
                    if (scrollDelta != 0) {
                        scrollY -= scrollDelta >> 1;
                    }
                    for (int block = 0; block < textBlockCount; block++) {
                        drawTextBlock(block, false);
                    }
                    if (appState == 26) {
                        drawSprite(anchorPositions[0] - (spriteWidth[160] >> 1) - 2 - (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1) + scrollY, 160, 0, scr, offScr, 240,
                                266);
                        drawSprite(anchorPositions[0] + blockSizes[0] + (spriteWidth[160] >> 1) + 2 + (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1) + scrollY, 159, 0, scr,
                                offScr, 240, 266);
                    }
                    // Rows stop at the first empty slot. In name entry, rows start at block 2
                    // because block 1 is the extra heading.
                    for (int row = 0; row < 5 && recordTimes[displayedSelection][row] != -1; row++) {
                        int x;
                        int y;
                        if (appState == 11) {
                            x = anchorPositions[row + 2 << 1] - spriteWidth[105];
                            y = anchorPositions[1 + (row + 2 << 1)] + scrollY - rowOffset;
                            if (row == recordRank) {
                                x -= menuTick & 3;
                            }
                        } else {
                            x = anchorPositions[row + 1 << 1] - spriteWidth[105];
                            y = anchorPositions[1 + (row + 1 << 1)] + scrollY - rowOffset;
                        }
                        // recordCharacters is filled one entry per block while the list is built,
                        // so it matches the rows shown.
                        drawSprite(x, y, 105 + recordCharacters[row], 0, scr, offScr, 240, 266);
                        if (row == recordRank && appState == 11) {
                            x += menuTick & 3;
                        }
                        int nameX = x + (spriteWidth[105] + 2);
                        int timeX;
                        if (appState == 11) {
                            timeX = nameX + blockSizes[row + 2 << 1];
                        } else {
                            timeX = nameX + blockSizes[row + 1 << 1];
                        }
                        if (transitionPhase == 0) {
                            timeX = 240 + transitionTick * (timeX - 240) / 10;
                        } else if (transitionPhase == 2) {
                            timeX -= transitionTick * (timeX - 240) / 5;
                        }
                        int ticks = recordTimes[displayedSelection][row];
                        if (ticks > 71999) {
                            ticks = 71999;
                        }
                        drawSprite(timeX, y + 4, 114 + ticks / 12 / 60 / 10, 0, scr, offScr, 240, 266);
                        int minuteOnesX = timeX + spriteWidth[114];
                        drawSprite(minuteOnesX, y + 4, 114 + ticks / 12 / 60 % 10, 0, scr, offScr, 240, 266);
                        int colonX = minuteOnesX + spriteWidth[114];
                        int colonSprite = 10;
                        drawSprite(colonX, y + 4, 114 + colonSprite, 0, scr, offScr, 240, 266);
                        int secondTensX = colonX + spriteWidth[114 + colonSprite];
                        drawSprite(secondTensX, y + 4, 114 + ticks / 12 % 60 / 10, 0, scr, offScr, 240, 266);
                        int secondOnesX = secondTensX + spriteWidth[114];
                        drawSprite(secondOnesX, y + 4, 114 + ticks / 12 % 60 % 10, 0, scr, offScr, 240, 266);
                        int dotX = secondOnesX + spriteWidth[114];
                        int dotSprite = 10;
                        drawSprite(dotX, y + 4, 114 + dotSprite, 0, scr, offScr, 240, 266);
                        // The drawn time has five digits and two separators. The centring at 1528
                        // and 1575 assumes the same widths.
                        int tenthsX = dotX + spriteWidth[114 + dotSprite];
                        drawSprite(tenthsX, y + 4, 114 + ticks % 12 * 1000 / 12 / 100, 0, scr, offScr, 240, 266);
                        int endX = tenthsX + spriteWidth[114];
                    }
                    if (transitionPhase == 1) {
                        if (appState == 26) {
                            if ((pressedKeys & 0x80) != 0) {
                                appStatePending = 3;
                            } else if ((pressedKeys & 1) != 0) {
                                selection--;
                            } else if ((pressedKeys & 2) != 0) {
                                selection++;
                            } else if ((pressedKeys & 4) != 0) {
                                scrollTarget += 8;
                            } else if ((pressedKeys & 8) != 0) {
                                scrollTarget -= 8;
                            } else if ((heldKeys & 4) != 0) {
                                scrollTarget += 2;
                            } else if ((heldKeys & 8) != 0) {
                                scrollTarget -= 2;
                            } else if ((pressedKeys & 0x10) != 0) {
                                appStatePending = 3;
                            }
                            // Keeps the last block's bottom at or above 261 and never scrolls past
                            // the top.
                            if (scrollTarget + blockPositions[1 + (textBlockCount - 1 << 1)] + blockSizes[1 + (textBlockCount - 1 << 1)] + 5 < 266) {
                                scrollTarget = 261 - blockPositions[1 + (textBlockCount - 1 << 1)] - blockSizes[1 + (textBlockCount - 1 << 1)];
                            }
                            if (scrollTarget > 0) {
                                scrollTarget = 0;
                            }
                            if (selection < 0) {
                                selection = 11;
                            } else if (selection == 12) {
                                selection = 0;
                            }
                            // Changing track slides the list out, keeps drawing the old track
                            // (displayedSelection) until the switch, and rebuilds from
                            // stateSelections[26].
                            if (lastSelection != selection) {
                                scrollTarget = 0;
                                menuReady = 0;
                                transitionPhase = 2;
                                transitionTick = 0;
                                displayedSelection = lastSelection;
                                stateSelections[26] = selection;
                            }
                        } else {
                            // blinking cursor around the letter being edited
                            if ((drawTick & 2) == 2) {
                                int textWidth = font.stringWidth(nameBuffer.toString());
                                int cursorOffset = font.stringWidth(nameBuffer.toString().substring(0, nameCursor));
                                int cursorX = (blockSizes[2 + recordRank << 1] - textWidth >> 1) + blockPositions[2 + recordRank << 1] + cursorOffset - 1;
                                int cursorY = blockPositions[(2 + recordRank << 1) + 1] + 1 + scrollY;
                                scr.setColor(-1);
                                scr.drawRect(cursorX, cursorY, font.stringWidth(nameBuffer.toString().substring(nameCursor, nameCursor + 1)) + 2,
                                        blockSizes[(2 + recordRank << 1) + 1] - 2);
                            }
                            // Scrolls 2 px per frame until the edited row is on screen.
                            if (scrollTarget + blockPositions[1 + (recordRank + 2 << 1)] + blockSizes[1 + (recordRank + 2 << 1)] + 5 > 266) {
                                scrollTarget -= 2;
                            }
                            int result = editName(playerName, 3);
                            // A result with bit 0x80 clear means the name text changed, so that
                            // row's block is rebuilt and re-centred.
                            if ((result & 0x80) == 0) {
                                int textY = blockPositions[3] + blockSizes[3] + (2 + recordRank) * 5 + recordRank * spriteHeight[105] + rowOffset;
                                textEffect = 2;
                                menuTexts[2 + recordRank] = nameBuffer;
                                addTextBlock(scr, 22 + recordRank, 2 + recordRank, textY, 0, 0, 2147448320, 0, 240);
                                int blockLeft = 240 - blockSizes[2 + recordRank << 1] - 5 * spriteWidth[114] - 2 * spriteWidth[124] - spriteWidth[105] - 4 >> 1;
                                blockPositions[2 + recordRank << 1] = blockLeft + spriteWidth[105];
                            }
                            // 1 or -1 ends entry. The name is stored for this record and as the
                            // player's default, and the records are saved.
                            if (result == 1 || result == -1) {
                                playerName[0] = recordNames[selection][recordRank][0] = nameBuffer.charAt(0);
                                playerName[1] = recordNames[selection][recordRank][1] = nameBuffer.charAt(1);
                                playerName[2] = recordNames[selection][recordRank][2] = nameBuffer.charAt(2);
                                saveRecords();
                                appStatePending = 26;
                            }
                        }
                    }
                } else {
                    // build the record list one line per frame
                    transitionTick = 0;
                    if (appState == 11) {
                        selection = track;
                    } else {
                        selection = stateSelections[26];
                    }
                    displayedSelection = selection;
                    scrollY = 0;
                    scrollTarget = 0;
                    if (textBlockCount == 0) {
                        textEffect = 0;
                        int top = this.contentTop;
                        menuTexts[0] = new StringBuffer().append((selection & 3) + 1);
                        addTextBlock(scr, 45 + (selection >> 2), textBlockCount++, top, 0, 0, 2147448320, 1, 230);
                        if (appState == 11) {
                            int newRecordTop = top + (blockSizes[1] + 2);
                            addTextBlock(scr, 58, textBlockCount++, newRecordTop, 0, 0, 2147448320, 1, 230);
                        }
                    } else {
                        int recordIndex = textBlockCount - 1;
                        if (appState == 11) {
                            recordIndex--;
                        }
                        if (recordTimes[selection][recordIndex] != -1) {
                            int textY;
                            if (appState == 11) {
                                textY = blockPositions[3] + blockSizes[3] + textBlockCount * 5 + (textBlockCount - 2) * spriteHeight[105] + rowOffset;
                            } else {
                                textY = blockPositions[1] + blockSizes[1] + textBlockCount * 5 + (textBlockCount - 1) * spriteHeight[105] + rowOffset;
                            }
                            textEffect = 2;
                            menuTexts[textBlockCount] = new StringBuffer().append(recordNames[selection][recordIndex]);
                            addTextBlock(scr, 20 + textBlockCount, textBlockCount, textY, 0, 0, 2147448320, 0, 240);
                            // Centres portrait, name and time as one row, then stores the name's x
                            // just right of the portrait.
                            int blockLeft = 240 - blockSizes[textBlockCount << 1] - 5 * spriteWidth[114] - 2 * spriteWidth[124] - spriteWidth[105] - 4 >> 1;
                            blockPositions[textBlockCount << 1] = blockLeft + spriteWidth[105];
                            recordCharacters[recordIndex] = recordCharacterTable[selection][recordIndex];
                            textBlockCount++;
                            if (recordIndex == 4) {
                                menuReady = 1;
                            }
                        } else {
                            menuReady = 1;
                        }
                    }
                }
            }
            if (appState != 1 && appState != 2 && appState != 18) {
                scr.setColor(-16777216);
                scr.drawLine(0, spriteHeight[165] + headerOffset + 1, 240, spriteHeight[165] + headerOffset + 1);
                drawSprite(120, headerOffset + 1, 172, 0, scr, offScr, 240, 266);
                if (transitionPhase == 2) {
                    // Halving scrollY each frame lets the list settle toward the top while sliding
                    // out.
                    scrollY >>= 1;
                    if (transitionTick == 5) {
                        scrollY = 0;
                        menuReady = 0;
                        appStatePrev = appState;
                        appState = appStatePending;
                        transitionTick = 0;
                        transitionPhase = 0;
                        textBlockCount = 0;
                        // Picks the next screen's text effect, 0 to 3. nextInt() % 4 can be
                        // negative, so the sign is dropped.
                        textEffect = random.nextInt() % 4;
                        if (textEffect < 0) {
                            textEffect = -textEffect;
                        }
                    }
                }
            }
            if (volumeIndex != 0 && appState != 1 && appState != 22 && appState != 25 && appState != 24 && appState != 0 && getSoundState(0) != 400) {
                loadSettings();
                playSound((byte) 0, 0, VOLUME_LEVELS[volumeIndex], 1);
            }
            transitionTick++;
            if (appState == 0) {
                stopSound(0);
                // The menu tile is dropped and memory collected before the track images load.
                tileImage = null;
                System.gc();
                midlet.playMedia(midlet.gameMedia, null);
                releaseImages();
                // Coming back from state 9 resumes the race without reloading the track.
                if (appStatePrev != 9) {
                    // lastAppState is set to 0 so the next frame is not seen as a state change.
                    // drawTick -1 becomes 0 there.
                    lastAppState = 0;
                    loadTrack(track, character);
                    drawTick = -1;
                }
            } else if (appStatePending != appState) {
                // The full-screen pictures (2, 18) switch at once. Other screens remember their
                // selection and slide out first.
                if (appState != 2 && appState != 18) {
                    displayedSelection = selection;
                    stateSelections[appState] = selection;
                    if (transitionPhase != 2) {
                        transitionPhase = 2;
                        transitionTick = 0;
                    }
                } else {
                    menuReady = 0;
                    appState = appStatePending;
                    transitionTick = 0;
                    transitionPhase = 0;
                    textBlockCount = 0;
                    textEffect = random.nextInt() % 4;
                    if (textEffect < 0) {
                        textEffect = -textEffect;
                    }
                }
            } else if (selection != lastSelection) {
                // lastSelection catches up one frame after selection, so screens can compare the
                // two within a frame to spot a change.
                displayedSelection = lastSelection;
                lastSelection = selection;
            }
        }
        updateVibration();
        scr = null;
        offScr = null;
        // Cleared as the last step of every paint.
        midlet.busy = 0;
    }
}
