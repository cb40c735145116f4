package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
	public int frameCounter = 0;
	public Graphics bufferGraphics;
	public Graphics screenGraphics;
	public StringBuffer[] charTables;
	public int[] speedTable;
	public int[] offsetsX;
	public int[] offsetsY;
	public byte[] imageData;
	public int[] frameIndexes;
	public int[] frameOffsets;
	public int currentCar;
	public Image backBuffer;
	public Image spriteImage;
	public int animTimer;
	public byte[] roadProfile;
	public byte[] tileFlags;
	public Image[] carSprites;
	public int[] currentStops;
	public int gameMode = 1;
	public int bossHealth;
	public int enemyCount;
	public int bulletCount;
	public int[] bulletX;
	public int lastX;
	public int currentSprite;
	public int level;
	public int currentY;
	public int currentX;
	public int dead;
	public int raceTimer;
	public int startLane;
	public int trackColor;
	// 19 ints of state per car, 12 cars
	public int[] carStates;
	public int[] drawOrder;
	public int[] laneOrder;
	public int[] startOrder;
	public int[] tileCounts;
	public int[] tileFlicker;
	public int[] tileFlash;
	public int[] moveSpeeds;
	public int[] cooldowns;
	public int[] topIndex;
	public int[][] accelTable;
	public int[] dataHeader;

	/**
	 * Draws sprite "index" at (x, y) minus its per-frame offset, clipped to the current clip of
	 * clipGraphics; a negative index is treated as its absolute value.
	 */
	public void drawSprite(int x, int y, int index, int w, int h, int spare, Graphics clipGraphics, Graphics target, int spare1, int spare2) {
		if (index < 0) {
			index = -index;
		}

		int sx = x - offsetsX[index];
		int sy = y - offsetsY[index];

		int clipX = clipGraphics.getClipX();
		int clipY = clipGraphics.getClipY();
		int clipWidth = clipGraphics.getClipWidth();
		int clipHeight = clipGraphics.getClipHeight();

		int left = sx;
		int top = sy;
		int dw = w;
		int dh = h;

		// Intersect the sprite rectangle with the clip; if nothing remains, draw nothing and leave
		// the clip as it was.
		if (left + dw > clipX + clipWidth) {
			dw = (clipX + clipWidth) - left;
		}
		if (top + dh > clipY + clipHeight) {
			dh = (clipY + clipHeight) - top;
		}

		if (left < clipX) {
			dw -= clipX - left;
			left = clipX;
		}
		if (top < clipY) {
			dh -= clipY - top;
			top = clipY;
		}

		if (dw <= 0 || dh <= 0) {
			return;
		}

		clipGraphics.setClip(left, top, dw, dh);

		// Bit 15 set means the frame lives in the shared sheet (image entry 1): the low 15 bits
		// give its x in the sheet and frameOffsets its y, so the whole sheet is drawn shifted and
		// the clip cuts out the frame.
		if ((frameIndexes[index] & 32768) == 32768) {
			if (backBuffer == null) {
				backBuffer = loadImage(backBuffer, 1);
			}
			int imgX = sx - (frameIndexes[index] & 32767);
			int imgY = sy - frameOffsets[index];
			target.drawImage(backBuffer, imgX, imgY, 0);
		} else {
			// Only one standalone sprite stays loaded; drawing a different index reloads it from
			// image entry index + 2.
			if (spriteImage == null || currentCar != index) {
				currentCar = index;
				spriteImage = loadImage(spriteImage, index + 2);
			}
			target.drawImage(spriteImage, sx, sy, 0);
		}

		// The caller's clip is restored, so drawing a sprite never narrows later drawing.
		clipGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public Image createBlankImage(Image image, int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * imageData starts with 8-byte entries: offset at +0, length at +4; entry 3 is read from bytes
	 * 24 to 31.
	 */
	public Image loadImage(Image image, int index) {
		int offset = readInt(imageData, index * 8 + 0);
		int size = readInt(imageData, index * 8 + 4);
		return Image.createImage(imageData, offset, size);
	}

	public void buildGradients() {
		// 95 * 380 / 607 = 59, so each band is 240 x 60.
		int horizon = 95 * 380 / (95 + 512);
		carSprites = new Image[6];
		for (int index = 0; index < 6; index++) {
			carSprites[index] = createBlankImage(carSprites[index], 240, horizon + 1);
		}

		Graphics g = carSprites[0].getGraphics();
		int y = horizon + 1;
		// For i = 0 to 95 the row falls from 59 to 0; each row is drawn once, by the first i that
		// reaches it, brightening every channel by i / 2 (up to 47) above the band's base colour.
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(2122752 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		// Dropping the Graphics and collecting between bands keeps peak memory down.
		g = null;
		System.gc();

		g = carSprites[1].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(207 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = carSprites[2].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(11612 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = carSprites[3].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(11441437 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = carSprites[4].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(1006592 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = carSprites[5].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 255 - 159; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(3510179 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();
	}

	public void loadTrack(int track, int carCount) {
		int selectedTrack = track;
		int useReversedTrack = 0;
		Object reader = null;
		int selectedTrackBeforeMapping = -1;

		releaseImages();
		startLane = -1;

		// Track numbers map to stored tracks: 3 plays stored 3 reversed with all tile flags 82, 7
		// plays stored 5 reversed, 11 and above play stored 8 reversed; 4 to 6 use 3 to 5, 8 to 10
		// use 6 to 8.
		if (selectedTrack >= 3) {
			selectedTrack--;
			if (selectedTrack == 2) {
				selectedTrack = 3;
				useReversedTrack = 1;
				selectedTrackBeforeMapping = 82;
				startLane = 1;
			} else if (selectedTrack >= 6) {
				selectedTrack--;
				if (selectedTrack == 5) {
					selectedTrack = 5;
					useReversedTrack = 1;
				} else if (selectedTrack >= 9) {
					selectedTrack = 8;
					useReversedTrack = 1;
				}
			}
		}

		try {
			InputStream stream = this.getClass().getResourceAsStream("Data.dat");
			stream.skip((long) 8437);

			// Eight 16-bit values, low byte first.
			dataHeader = new int[4 * 2];
			for (int i = 0; i < dataHeader.length; i++) {
				dataHeader[i] = stream.read();
				dataHeader[i] |= (stream.read() << 8);
			}

			accelTable = new int[4][];
			for (int i = 0; i < accelTable.length; i++) {
				// Four rows of 65 unsigned bytes.
				accelTable[i] = new int[64 + 1];
				for (int j = 0; j < accelTable[i].length; j++) {
					accelTable[i][j] = stream.read();
				}
			}

			int i = 0, j = 0;
			byte[] tempRoadProfile = new byte[64];
			byte[] tempTileFlags = new byte[64];
			int[] tempSpeedTable = new int[64 * 4];
			int k = 0;

			// tracks are stored one after another; read up to the selected one
			for (i = 0, j = 0; i <= selectedTrack; i++) {
				int trackInfo = stream.read();
				if (i == selectedTrack) {
					if (startLane < 0) {
						startLane = trackInfo;
					}
					if (startLane == 0) {
						trackColor = 12231935;
					} else if (startLane == 1) {
						trackColor = 12290099;
					} else {
						trackColor = 10253044;
					}
					// The colour is chosen from the raw lane value before the 102 offset is added.
					startLane += 2 * 51;
				}

				animTimer = stream.read();
				if (animTimer < 0) {
					animTimer += 256;
				}
				// Scaled by 1.5; a stored 100 becomes 150.
				animTimer = (animTimer * 3) >> 1;

				int sign4 = stream.read();
				if (sign4 > 127) {
					sign4 -= 256;
				}

				j = 0;
				k = 0;
				int ch = 0;
				// Segments run until byte 127; each segment's profile is the byte that ended the
				// previous one, 0 for the first.
				while (ch != 127) {
					tempRoadProfile[j] = (byte) ch;
					tempTileFlags[j] = (byte) stream.read();

					ch = stream.read();
					if (ch > 127) {
						ch -= 256;
					}

					// Bytes 60 and up add an event as two ints: position j * 256 + byte, then code
					// << 16 with the 1.5-scaled value in the top byte; codes 5 and 6 carry two
					// more bytes in bits 8-15 and 0-7.
					while (ch >= 60 && ch != 127) {
						final int code = ch == 61 ? 6 : (ch == 62) ? 127 : 5;
						k++;
						tempSpeedTable[k] = code << 16;

						ch = stream.read();
						if (ch < 0) {
							ch += 256;
						}
						tempSpeedTable[k - 1] = j * 256 + ch;

						ch = stream.read();
						if (ch > 128) {
							ch -= 256;
						}

						ch = ch * 3 / 2 & 255;
						tempSpeedTable[k] |= ch << 24;

						if (code > 4 && code < 7) {
							ch = stream.read();
							if (ch < 0) {
								ch += 256;
							}
							tempSpeedTable[k] |= ((ch * 3) >> 1) << 8;

							ch = stream.read();
							if (ch < 0) {
								ch += 256;
							}
							tempSpeedTable[k] |= ch;
						}

						ch = stream.read();
						if (ch > 127) {
							ch -= 256;
						}

						k++;
					}
					j++;
				}
			}
			// Only the last track read, the selected one, survives in the buffers; it must fit 64
			// segments and 128 events.
			roadProfile = new byte[j];
			tileFlags = new byte[j];
			moveSpeeds = new int[k];

			if (useReversedTrack == 0) {
				for (i = 0; i < j; i++) {
					roadProfile[i] = tempRoadProfile[i];
					tileFlags[i] = tempTileFlags[i];
				}
				for (i = 0; i < k; i += 2) {
					moveSpeeds[i + 0] = tempSpeedTable[i + 0];
					moveSpeeds[i + 1] = tempSpeedTable[i + 1];
				}
			} else {
				for (i = 0; i < j; i++) {
					// Reversal negates and mirrors the profile, swaps flag bits 0-2 with 5-7 (1
					// becomes 32), mirrors event positions to j * 256 - position and negates their
					// values.
					roadProfile[i] = (byte) -tempRoadProfile[j - 1 - i];
					if (selectedTrackBeforeMapping < 0) {
						tileFlags[i] = (byte) (
								((tempTileFlags[j - 1 - i] & 7) >> 0 << 5) | (tempTileFlags[j - 1 - i] & 24) |
										((tempTileFlags[j - 1 - i] & 224) >> 5 << 0));
					} else {
						tileFlags[i] = (byte) selectedTrackBeforeMapping;
					}
				}
				for (i = 0; i < k; i += 2) {
					moveSpeeds[k - 2 - (i - 0)] = j * 256 - tempSpeedTable[i + 0];
					if (((tempSpeedTable[i + 1] >> 16) & 255) == 6) {
						moveSpeeds[k - 2 - (i - 1)] = -((tempSpeedTable[i + 1] >> 24) + ((tempSpeedTable[i + 1] >> 8) & 255)) << 24 | (tempSpeedTable[i + 1] & 16777215);
					} else {
						moveSpeeds[k - 2 - (i - 1)] = -(tempSpeedTable[i + 1] >> 24) << 24 | (tempSpeedTable[i + 1] & 16777215);
					}
				}
			}

			cooldowns = new int[moveSpeeds.length / 2];
			for (int index = 0; index < cooldowns.length; index++) {
				cooldowns[index] = 0;
			}

			tempRoadProfile = null;
			tempTileFlags = null;
			tempSpeedTable = null;
			reader = null;
			System.gc();

			stream.close();
		} catch (IOException e) {
		}

		this.carStates = new int[228];
		drawOrder = new int[12];
		laneOrder = new int[4];
		startOrder = new int[4];

		int i = 0;
		for (i = 0; i < 4; i++) {
			laneOrder[i] = i;
			startOrder[i] = i;
			drawOrder[i] = i;

			// speedTable must be filled before this runs.
			this.carStates[i * 19 + 15] = -speedTable[105] << 8;
			// With animTimer 150, even cars start at -37 and odd ones at 38, shifted left by 8.
			this.carStates[i * 19 + 1] = ((-animTimer / 4) + ((animTimer / 2) * (i & 1))) << 8;
			this.carStates[i * 19 + 8] = 5120 * (i & 2);

			// Positions are 16.16 segments wrapped into the track length; cars 2 and 3 start 10240
			// ahead.
			this.carStates[i * 19 + 3] = (this.carStates[i * 19 + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);
			this.carStates[i * 19 + 0] = (carCount + 0 + i) % 4;
			if (this.carStates[i * 19 + 0] == 0) {
				// Types 0 and 3 get 1.5 in 16.16, types 1 and 2 get 1.0.
				this.carStates[i * 19 + 9] = 98304;
			} else if (this.carStates[i * 19 + 0] == 1) {
				this.carStates[i * 19 + 9] = 65536;
			} else if (this.carStates[i * 19 + 0] == 2) {
				this.carStates[i * 19 + 9] = 65536;
			} else {
				this.carStates[i * 19 + 9] = 98304;
			}
			this.carStates[i * 19 + 9] |= 8192;

			this.carStates[i * 19 + 10] = this.carStates[i * 19 + 11] = this.carStates[i * 19 + 12] = this.carStates[i * 19 + 18] = 0;
			this.carStates[i * 19 + 6] = 0;

			this.carStates[i * 19 + 17] = -1;
		}
		currentStops = new int[5];
		// the remaining slots hold no car
		for (; i < 12; i++) {
			drawOrder[i] = i;

			// Integer.MIN_VALUE as position marks a slot with no car.
			this.carStates[i * 19 + 3] = Integer.MIN_VALUE;
		}

		topIndex = new int[4];
		for (int l = 0; l < 4; l++) {
			int count = 0;
			for (count = 0; count < accelTable[l].length && accelTable[l][count] != 0; count++) {
			}
			// Leading nonzero entries times 64; 10 entries give 640.
			topIndex[l] = count << 6;
		}

		raceTimer = 0;

		tileCounts = new int[6];
		tileFlicker = new int[6];
		tileFlash = new int[6];

		enemyCount = 0;

		bulletCount = 0;

		bossHealth = 0;

		bulletX = new int[4];
		for (int slot = 0, c = bulletX.length; slot < c; slot++) {
			// -1 marks a free slot.
			bulletX[slot] = -1;
		}

		currentX = 0;
		this.currentY = 0;

		this.level = 0;

		// Car 0's position 5120 back, wrapped; from 0 it becomes length << 16 minus 5120.
		int relativeX = this.carStates[currentX * 19 + 3] - 10240 + 5120;
		if (relativeX < 0) {
			relativeX += roadProfile.length << 16;
		}
		this.currentSprite = (relativeX + (roadProfile.length << 16)) % (roadProfile.length << 16);

		this.lastX = this.carStates[currentX * 19 + 1];

		dead = 0;

		buildGradients();

		this.frameCounter = 0;

		System.gc();
	}


}
