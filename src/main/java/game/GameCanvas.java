/*
 * Runs a pseudo-3D racing game and its menus on one MIDP Canvas. Each paint call is one frame: it
 * takes key bits from queues filled by keyPressed and keyReleased. It then either steps four
 * racers and up to eight objects through updateEntity and updateSprites and draws the road,
 * sprites and HUD, or runs the menu screen chosen by appState with slide transitions. Nearly all
 * state lives in public fields shared by every method, above all carStates (19 ints per record),
 * the per-row projection arrays lineX, lineWidth and lineDepth, and the track tables that
 * loadTrack builds. initialize must run before the first paint and loadTrack before the first race
 * frame; sound uses a small array of MMAPI players, and progress is kept in three RecordStore
 * records that each begin with their own length.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
  {
     /**
      * Frame counter, bumped at the start of every paint. Screens run their one-time setup when it
      * reads 0, which happens after a state change or a pause; code that wants the next frame to
      * count as a first frame sets it to -1.
      */
     public int drawTick = 0;
     /**
      * Graphics of the paint call in progress. paint sets it on entry and nulls it on exit, so the
      * drawing helpers work only during paint.
      */
     public Graphics scr;

     // sound players
     public Player players[];
     /**
      * Index of the player last started by playSound, or -1 when none; stopSound, setVolume and
      * getSoundState act on that player.
      */
     public byte currentSound;
     /**
      * Number of slots in players, set by initPlayers; playSound refuses any index at or above it.
      */
     public int soundCount = 0;
    /**
     * Volume levels picked by volumeIndex. A level of 0 makes playSound return at once, so index 0
     * plays no music.
     */
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};

     // vibration
     public int vibrationSetting = 0;
     /**
      * Wall-clock time in milliseconds after which updateVibration calls stopVibrate.
      */
     public long vibrationEndTime;
     /**
      * 1 from vibrate until stopVibrate, read through isVibrating.
      */
     public int vibrating = 0;

     // text rendering
     public static Font textFont;
     /**
      * Widest line in pixels from the last drawWrappedText pass that laid text out; addTextBlock
      * sizes its boxes from it.
      */
     public static int maxLineWidth;
     /**
      * Twenty strings substituted for "&n" placeholders in texts, with n counting from 1, so "&1"
      * reads menuTexts[0].
      */
     public static StringBuffer menuTexts[];

     // key buffering
     public int keyReadIndex;
     /**
      * Read slot of the 16-entry key ring; advanceKeys moves it on only while it trails
      * keyWriteIndex.
      */
     public int keyWriteIndex;
     /**
      * Key bits currently down: 1 left, 2 right, 4 up, 8 down, 16 select, 32 the 0 key, 64 only
      * together with 16 for FIRE, and 128 the back and pause key.
      */
     public int heldKeys;
     /**
      * Key state rebuilt one ring slot at a time by advanceKeys, so menus see each tap even when
      * its press and release land in the same frame.
      */
     public int bufferedKeys;
     /**
      * Ring of 16 slots. A press ORs its bits into pressedKeyQueue at keyWriteIndex and a release
      * uses the next slot of releasedKeyQueue, so the order of events is kept.
      */
     public int pressedKeyQueue[];
     public int releasedKeyQueue[];
     /**
      * Key bits in effect this frame: from heldKeys during a race, from bufferedKeys in menus.
      */
     public int currentKeys;
     /**
      * currentKeys of the previous frame, kept to find new presses.
      */
     public int previousKeys;
     /**
      * Bits that went down this frame; menus react to these so a held key acts once.
      */
     public int pressedKeys;
     /**
      * Code of the last key pressed; editName reads it to tell digit keys from directions.
      */
     public int keyCode;
     /**
      * drawTick at the last key press.
      */
     public int lastKeyTick;
     /**
      * Count of back-to-back presses of the same key code, restarted at 0 when a different key
      * comes; editName uses it to cycle through a digit key's letters.
      */
     public int keyRepeatCount;
     /**
      * The 76 strings of the loaded language, indexed by menu code; null after freeTexts until
      * loadTextTable runs again.
      */
     public StringBuffer texts[];
     /**
      * The first eight entries of texts, kept for the pause screen. freeTexts does not clear this
      * array, so it still holds its strings during a race after texts has been released.
      */
     public StringBuffer pauseTexts[];

     // sprite frames
     public int frameCount;
    public int[] spriteWidth;             // width per sprite frame
     /**
      * Height of each frame, used across the code to centre and stack sprites.
      */
     public int spriteHeight[];
     /**
      * Hotspot of each frame. drawSpriteRect subtracts these from the requested point, so x and y
      * name the hotspot rather than the top-left corner.
      */
     public int frameOffsetsX[];
     public int frameOffsetsY[];
     /**
      * Image table followed by encoded images: entry n has its byte offset at n * 8 and its length
      * at n * 8 + 4, both little-endian, as loadImage reads them.
      */
     public byte imageData[];
     /**
      * Frame position inside the shared sheet when bit 15 of frameXs is set; otherwise the frame
      * is a separate image.
      */
     public int frameXs[];
     public int frameYs[];
     /**
      * Image-table entry 1, decoded on first use by drawSpriteRect and kept until loadSprites runs
      * again.
      */
     public Image spriteSheet;
     /**
      * Cache for one stand-alone frame image; loadedSprite names the frame it holds, so
      * alternating between two such frames decodes an image on every draw.
      */
     public Image spriteImage;
     public Image backgroundImage = null;
     public String spriteName;
     /**
      * Seeded from block or depth numbers when drawing roadside objects and road texture, so those
      * patterns stay attached to the road; other code draws small jitters from it between reseeds.
      */
     public Random random;
     private GameMidlet midlet;
	/**
	 * 0 while racing. 1 and up is the highlighted pause item, and any nonzero value shows the
	 * pause screen instead of the race.
	 */
	public int pauseSelection = 0;
	public int loadedSprite;
	/**
	 * Road width in whole lateral units: the stored byte times 3/2, so 100 becomes 150. Lateral
	 * positions in carStates use this unit shifted left by 8.
	 */
	public int roadWidth;
    /**
     * One signed curvature value per track entry; positive and negative values bend opposite ways,
     * and reversed tracks flip the sign.
     */
    public byte[] roadProfile;
	/**
	 * Per-entry flags: bits 5-7 are the left edge kind, bits 0-2 the right edge kind and bits 3-4
	 * the surface style (0, 8, 16 or 24). Edge kinds pick sideImages and decide where racers can
	 * fall off.
	 */
	public byte[] tileFlags;
	/**
	 * Six 240-pixel-wide gradients, one per edge kind, drawn beside the road.
	 */
	public Image[] sideImages;
	/**
	 * Scratch list of item types that passed the weighted roll.
	 */
	public int[] candidates;
	/**
	 * Frames since the race began. The first 48 are the countdown, and finish times are counted
	 * from the end of it.
	 */
	public int raceTick;
	/**
	 * 1 once racer 0 has finished; from then on the AI drives it and the results list is shown.
	 */
	public int playerFinished;
	public int finishedCount;
	/**
	 * Record indexes in finishing order, -1 for places not yet taken.
	 */
	public int[] finishOrder;
	/**
	 * Lateral camera position in 8.8 units, easing a quarter of the way to the watched racer each
	 * frame.
	 */
	public int cameraX;
	/**
	 * Track position the view is drawn from, in the same 16.16 lap units as carStates[3].
	 */
	public int cameraPos;
	public int cameraSpeed;
	public int currentY;
	/**
	 * Record index the camera follows; item sounds and vibration fire for this racer.
	 */
	public int cameraRacer;
	/**
	 * Vertical offset added to every HUD row.
	 */
	public int hudY;
	/**
	 * Countdown started at 72 by item 2. While it runs, racers without flag 0x800 move and drift
	 * at half rate and are drawn smaller.
	 */
	public int coins;
	/**
	 * Sprite frame of the horizon backdrop: 102 plus the track's scenery value.
	 */
	public int backdropSprite;
	/**
	 * Fill colour above the backdrop, picked from the scenery value.
	 */
	public int skyColor;
	// 19 ints of state per car, 12 cars
    // Entity records of 19 ints each: [0] type, [1] x, [2] height, [3] track position (Integer.MIN_VALUE when inactive)
    /**
     * 19 ints per racer, racer i at i * 19. 0 indexes topSpeeds and cupPoints and picks portrait
     * 105 + value. 1 is the x the camera follows. 3 is the position in the lap (16.16 over track
     * entries). 4 drives the backdrop scroll. 6 is copied to cameraSpeed. 8 is the distance since
     * the start. 9 holds flags. 15 is the HUD x in 8.8. 17 is the finish place, or -1 while
     * driving. 18 is the finish time in ticks.
     */
	public int[] carStates;     // 19 ints per entity
	/**
	 * All 12 record indexes, sorted each frame by track position with the farthest first, so free
	 * records (position Integer.MIN_VALUE) fall to the end.
	 */
	public int[] drawOrder;
	/**
	 * The four racers sorted by position within the lap, farthest first.
	 */
	public int[] trackOrder;
	/**
	 * The four racers sorted by total distance, leader first. It is updated while the HUD is drawn
	 * and gives the place used to choose item weights.
	 */
	public int[] ranking;
	/**
	 * Six roadside objects rebuilt each frame: even slots right of the road, odd slots left, two
	 * per block of 42 units.
	 */
	public int[] roadsidePositions;
	public int[] roadsideXs;
	public int[] roadsideSprites;

    // Event pairs: track position, then packed x (bits 24-31), type (16-23),
    // width (8-15) and length (0-7).
    public int[] trackEvents;
    public int[] cooldowns;    // tick from which each obstacle is active again
	/**
	 * Per car kind, the speed at which accelTable first gives 0, found as the count of nonzero
	 * leading entries shifted left by 6.
	 */
	public int[] topSpeeds;
	/**
	 * Four rows of 65 unsigned bytes, one row per car kind; accelTable[kind][speed >> 6] is added
	 * to the speed on each accelerating tick.
	 */
	public int[][] accelTable;
	/**
	 * Eight 16-bit values read from Data.dat, two per car kind.
	 */
	public int[] steeringTable;

    /**
     * Item weights, one row per race place plus row 4 for the AI. A roll r in [0, row maximum)
     * keeps every item whose weight is above r. Row 0 has maximum 0x23; r = 12 keeps items 1, 3
     * and 4, and one of those is then picked at even odds.
     */
    public static final byte[][] spawnWeights = {
        {0x0a, 0x14, 0x05, 0x23, 0x1e},
        {0x23, 0x19, 0x05, 0x0f, 0x14},
        {0x1e, 0x14, 0x1e, 0x0f, 0x05},
        {0x19, 0x14, 0x28, 0x0a, 0x05},
        {0x1e, 0x19, 0x05, 0x1e, 0x0a}
    };
    /**
     * Reseeded every race frame from sparkleSeed for the road sparkle pattern; item rolls and AI
     * choices draw from the same sequence.
     */
    public Random effectRandom;
    public int volumeIndex = 2;
    /**
     * Same Graphics as scr during paint; drawSpriteRect clips one and draws through the other.
     */
    public Graphics offScr;
    /**
     * Topmost screen row the road projection filled this frame; each frame starts it at 267, below
     * the screen, as a sentinel.
     */
    public int horizonY;
    /**
     * Left edge of the road in pixels on each of the 267 screen rows.
     */
    public int[] lineX;
    /**
     * Road width in pixels per row. 0 marks a row the projection skipped, which is filled in later
     * by interpolation.
     */
    public int[] lineWidth;
    /**
     * Track depth shown on each row, in 1/256-entry units; the low 8 bits give the place within
     * the entry.
     */
    public int[] lineDepth;
    /**
     * Depth steps left before the next track entry starts, from 1 to 256.
     */
    public int segmentRemainder;
    /**
     * Slope of the bend at the end of the current entry, so the next entry's bend carries on from
     * where this one stops.
     */
    public int curveSlope;
    /**
     * Bend accumulated over the rest of the current entry: (r + 1) * r * curvature / 2 for r =
     * segmentRemainder.
     */
    public int curveOffset;
    /**
     * Display names of the five languages, read after the five text blocks in Data.dat.
     */
    public StringBuffer[] languageNames;
    public int musicMode = 1;
    /**
     * Track 0 to 11: track >> 2 is the group and its image, and track & 3 plus 1 is the number
     * shown within the group.
     */
    public int track = 1;
    /**
     * Chosen character kind, 0 to 3; it is also the car kind of racer 0.
     */
    public int character = 0;
    /**
     * 0 in single races, otherwise the cup being run, 1 to 3.
     */
    public int cupMode = 0;
    public int hintCount = 0;
    /**
     * 0 while a screen is still building its text blocks; showMenu adds one block per frame until
     * this becomes 1.
     */
    public byte menuReady = 0;
    public byte language = 0;
    /**
     * Screen shown by paint: 0 is the race, and every other value is a menu or picture screen.
     */
    public byte appState = 1;
    /**
     * 0 while blocks slide in, 1 while the screen takes input, 2 while the blocks slide out before
     * appState switches.
     */
    public byte transitionPhase = 0;
    /**
     * Frames since the current slide began; inward slides take 10 frames and outward slides 5.
     */
    public int transitionTick = 0;
    /**
     * Cursor of the current menu; -1 makes the screen a scrolling text page with no cursor.
     */
    public int selection = 1;
    /**
     * First y below the header where blocks may be placed.
     */
    public int contentTop = 0;
    public int textBlockCount = 0;
    /**
     * Home x and y of each text block, two ints per block for up to 15 blocks.
     */
    public int[] blockPositions;
    /**
     * Last drawn x and y of each block without scrollY, used to place sprites beside blocks.
     */
    public int[] anchorPositions;
    public Image[] blockImages;
    public int[] blockSizes;
    /**
     * Remembered cursor per appState value, stored when a screen is left and restored by showMenu.
     */
    public int[] stateSelections;
    /**
     * Slide direction for new blocks: 3 from the right, 2 from the left, 0 from above, 1 from
     * below.
     */
    public int textEffect = 2;
    /**
     * Off-screen starting point of each block's slide.
     */
    public int[] blockStarts;
    /**
     * Vertical scroll of the current screen; scrollTarget is where it eases to.
     */
    public int scrollY;
    public int scrollTarget;
    /**
     * Displayed lengths of the three stat bars, easing toward characterStats.
     */
    public int[] barValues;
    /**
     * Character kind shown beside each record line.
     */
    public byte[] recordCharacters;
    /**
     * Character kinds sorted by cupPoints, leader first.
     */
    public int[] cupOrder;
    public int cursorPosition;
    /**
     * Working copy of the name being typed.
     */
    public StringBuffer nameBuffer;
    public int digitKeyTick;
    public int lastDigitKey;
    /**
     * Number of cups offered when starting a cup, 1 to 3.
     */
    public int cupsUnlocked = 1;
    /**
     * Races already run in the current cup.
     */
    public int cupRace = 0;
    /**
     * Cup points per character kind.
     */
    public int[] cupPoints;
    /**
     * Set when a race result arrives; the standings screen adds points only while it is 1, then
     * clears it.
     */
    public int resultPending = 0;
    /**
     * Bit n set means track n can be picked; starting at 7 opens tracks 0 to 2.
     */
    public int unlockMask;
    public char[] playerName;
    /**
     * Best-time tables of 12 tracks by 5 places, holding a character, a three-letter name and a
     * time in ticks, with -1 for an empty place.
     */
    public byte[][] recordCharacterTable;
    public char[][][] recordNames;
    public int[][] recordTimes;
    /**
     * Set by hideNotify; the next paint resets the keys and opens the pause screen.
     */
    public boolean paused = false;
    public int index = 0;
    /**
     * Depth of the row at horizonY.
     */
    public int horizonDepth;
    /**
     * Screen y of the top of the backdrop.
     */
    public int skyLineY;
    /**
     * Backdrop scroll in 8.8 pixels. It wraps at 51200, which is 200 pixels, the spacing of the
     * three backdrop copies.
     */
    public int backgroundScroll = 0;
    /**
     * Seed for the sparkle pattern, changed only on even drawTicks.
     */
    public int sparkleSeed = 0;
    /**
     * Cloud layer scrolls in 8.8 pixels, each wrapping at 45056, which is 176 pixels, the spacing
     * of a layer's three copies.
     */
    public int cloudScroll1 = 0;
    public int cloudScroll2 = 0;
    public int cloudScroll3 = 0;
    /**
     * appState seen by the previous paint; a mismatch makes paint reset the keys and drawTick.
     */
    public byte lastAppState = 0;
    /**
     * State the current screen has asked for; when it differs from appState the screen slides out
     * and then switches.
     */
    public byte appStatePending = 1;
    /**
     * State shown before the current one; screens use it to choose where Back leads.
     */
    public byte appStatePrev;
    /**
     * Frames since the last preview buzz on the vibration screen; at 20 another buzz starts.
     */
    public byte vibrationPulse;
    /**
     * When nonzero, updateEntity drives racer 0 with the AI.
     */
    public byte autoDrive = 0;
    /**
     * 32x32 two-tone checker tile drawn behind the menus.
     */
    public Image tileImage;
    /**
     * Header slide offset: minus the header height when hidden, 0 when fully shown.
     */
    public int headerOffset = 0;
    public int headerInSpeed;
    public int headerOutSpeed;
    /**
     * Frames spent in menus; drives the background scroll and the arrow wobble.
     */
    public int menuTick = 0;
    public int drawHeader;
    /**
     * selection as of the end of the previous frame; screens compare the two to spot cursor moves.
     */
    public int lastSelection = 1;
    /**
     * Track whose record table is shown, which lags the cursor during a slide.
     */
    public int displayedSelection = 1;
    /**
     * ARGB fill colours of the three stat bars.
     */
    public int[] barColors = {-65536, -16711936, -16776961};
    /**
     * Three stat values per character, 0 to 255; a bar is value * barWidth >> 8 pixels long.
     */
    public int[] characterStats = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    /**
     * Frames left of the shake shown when a locked track is picked.
     */
    public int shakeTimer = 0;
    /**
     * Place 0 to 4 where the new time went in the record table, or 5 when it did not place.
     */
    public int recordRank;

     /**
      * Allocates the player slots. With maxPlayers at 0 or below nothing is allocated and players
      * stays null.
      */
     public void initPlayers(int channels,int maxPlayers)
     {
       if(maxPlayers<=0)
         return;

       players = new Player[maxPlayers];

       soundCount = maxPlayers;

       // No player is current until playSound starts one.
       currentSound = -1;

       for(int i=0;i<soundCount;i++)
         players[i] = null;
     }

    /**
     * Replaces slot index with a MIDI player built from the resource "S" plus the index, so index
     * 2 reads "S2". The old player in the slot is stopped and closed first, and exceptions are
     * swallowed.
     */
    public void loadSound(byte index) throws IOException
     {
    	if (players[index] != null) { stopSound(index); players[index].close(); }

        try {
            InputStream is=getClass().getResourceAsStream("S"+index);

            players[index] = Manager.createPlayer(is,"audio/midi");

            // The loop spins until realizing has finished.
            players[index].realize();

            // wait until REALIZED
            while(players[index].getState() != Player.REALIZED)
            {
            }

          } catch (Exception e) {
          }
     }

    /**
     * Starts slot index with loopCount repeats (-1 loops forever under MMAPI), then applies the
     * volume. Starting a different sound stops the current one and prefetches the new one;
     * restarting the current one only stops it first. Any failure leaves no current sound.
     */
    public void playSound(byte index, int channel, int volume,int loopCount)
     {
    	 if (volume == 0)
     	        return;

         if(index >= soundCount)
        	 return;

         if (players[index]==null) return ;

       try {
           if(index != currentSound)
           {
        	   // Must run before currentSound changes, because stopSound acts on currentSound.
        	   stopSound(channel);

	            players[index].prefetch();

	            // wait until PREFETCHED
	            while(players[index].getState() != Player.PREFETCHED)
	            {
	            }
           }
           else
        	   players[index].stop();

            players[index].setLoopCount(loopCount);
   		    players[index].start();

            // Set before setVolume, which finds the player through currentSound.
            currentSound = index;

   		    setVolume(channel, volume);

            } catch (Exception e) {
            	currentSound = -1;
            }
         }

    /**
     * Mutes at 0 and otherwise sets the MMAPI level (0 to 100) on the current player; it returns
     * quietly when no player is current or the control call fails.
     */
    public void setVolume(int channel, int volume)
    {
 	    if (currentSound == -1) return ;

 	    if (players[currentSound]==null) return ;

 	    try {
	           VolumeControl volumeCtrl =(VolumeControl) players[currentSound].getControl("VolumeControl");
 		       if (volume == 0)
 		          volumeCtrl.setMute(true);
 		       else
 		          volumeCtrl.setMute(false);

 		       volumeCtrl.setLevel(volume);
        } catch (Exception e) {
        }
    }

    public int getSoundState(int channel)
    {
        int nState;

        // UNREALIZED is reported when nothing is current. REALIZED and PREFETCHED both report 0,
        // so 0 means stopped and STARTED means started.
        if (currentSound == -1) return Player.UNREALIZED;

       try {
	       // An empty current slot reports 0, the same as a stopped player.
	       if (players[currentSound] == null) return 0 ;
           nState = players[currentSound].getState();

	       if (nState == Player.REALIZED) return 0;
	       else if (nState == Player.PREFETCHED) return 0;
	       else return nState;

       } catch (Exception e) {
    	      // scr must already be set here.
    	      scr.setColor(0x00ffffff);
    	      scr.drawString("GetSoundState Exception!!!", 120, 133, Graphics.TOP | Graphics.HCENTER );
       }
       return 0;
    }

    /**
     * Stops the current player and steps it back to REALIZED, waiting at each step, so playSound
     * can prefetch it again later. currentSound is cleared even if a step throws.
     */
    public void stopSound(int channel)
    {
 	    if (currentSound == -1) return ;

       try {
    	       if (players[currentSound] != null)
    	       {
    	           players[currentSound].stop();
    	           while(players[currentSound].getState() != Player.PREFETCHED);

    	           players[currentSound].deallocate();
    	           while(players[currentSound].getState() != Player.REALIZED);
    	       }
       } catch (Exception e) {
       }

       currentSound = -1;
    }

    /**
     * Starts the display's vibrator for duration milliseconds and records when it should end.
     * Nothing happens while vibrationSetting is 0.
     */
    public void vibrate(int i,long duration)
    {
       if (vibrationSetting == 0) return;

       try {
    	     midlet.display.vibrate((int)duration);
       }
       catch(Exception e) {}

       // Recorded even when the vibrate call throws, so updateVibration still ends the period.
       vibrationEndTime = duration + System.currentTimeMillis();

       vibrating = 1;
    }

    /**
     * Clears the flag first, so isVibrating reads 0 even if switching the vibrator off throws.
     */
    public void stopVibrate()
    {
    	vibrating = 0;

        try {
      	     midlet.display.vibrate(0);
        }
        catch(Exception e) {}
    }

    /**
     * Called at the end of each paint; switches the vibrator off once vibrationEndTime has passed.
     */
    public void updateVibration()
    {
     if (vibrating == 1)
     {
   	   		if(System.currentTimeMillis()>vibrationEndTime)
   	   		stopVibrate();
     }
    }

    public int isVibrating()
    {
    	return vibrating;
    }

    // little-endian 32-bit value
    public static int readInt(byte[] data,int ptr)
    {
      // The low three bytes are made unsigned by adding 256; the top byte keeps its sign, which
      // the shift places in bits 24-31. Bytes E7 01 00 00 give 0x1E7, which is 487.
      int value;
      int temp=0;

      temp = data[ptr++];
      if(temp<0)
        temp=256+temp;
      value = temp;

      temp = data[ptr++];
      if(temp<0)
        temp=256+temp;
      value |= temp<<8;

      temp = data[ptr++];
      if(temp<0)
        temp=256+temp;
      value |= temp<<16;

      value |= data[ptr]<<24;

      return value;
    }

   /**
    * Stores value at ptr as four little-endian bytes and returns ptr + 4, the next free offset.
    */
   public static int writeInt(int value,byte[] data, int ptr)
    {
      data[ptr++] = (byte)(value&0xFF);
      data[ptr++] = (byte)((value>>8)&0xFF);
      data[ptr++] = (byte)((value>>16)&0xFF);
      data[ptr++] = (byte)((value>>24)&0xFF);

      return ptr;
    }

   /**
    * Writes size bytes of data to slot index of the named store, creating the store when needed.
    * Returns size on success and -1 when space is short or the store fails, so callers compare the
    * result with the size they asked for.
    */
   public static int saveRecord(String storeName,int index, int size, byte[] data)
   {
      int length;
      // RecordStore ids start at 1, so slot 0 is record 1.
      index++;

   RecordStore record = null;
   try   {
      record = RecordStore.openRecordStore(storeName, true);
      // Pads the store with empty records until the record exists; for a new store and slot 0, one
      // empty record is added.
      for (int count = record.getNumRecords(); count < index; count++)
      {
    	 record.addRecord(null, 0, 0);
      }

      // The old record's bytes are freed by the overwrite, so they count toward the space
      // available.
      if (record.getSizeAvailable() + record.getRecordSize(index) < size)
      {
          record.closeRecordStore();
          return -1;
      }

      record.setRecord(index,data, 0,size);
      length = size;

      if(record!=null)
         record.closeRecordStore();

      return length;
   }catch (RecordStoreException e2) {
      length = -1;
      try { if (record != null) record.closeRecordStore(); } catch (RecordStoreException e3) { }
   }

      return length;
   }

   /**
    * Returns the bytes of record index + 1 of the named store, or null when the store does not
    * exist, has too few records or fails. The store is not created.
    */
   public static byte[] loadRecord(String storeName,int index)
   {
      byte[] data;
      index++;

     try
       {
           RecordStore record = RecordStore.openRecordStore(storeName,false);
           if(record.getNumRecords()<index)
           { record.closeRecordStore(); return null; }
           data=record.getRecord(index);

           if(record!=null)
             record.closeRecordStore();
       }
       catch (RecordStoreException e){ data=null; }

      return data;
    }

   /**
    * Draws the text at all nine points of a 3x3 square around x, y in the current colour. Callers
    * then draw it once more at x, y in the text colour, leaving a 1-pixel outline.
    */
   public static void drawOutlinedString(String text, Graphics graphics, int x, int y,int anchor)
   {
		for(int dx = -1; dx < 2; dx++)
		{
			for(int dy = -1; dy < 2; dy++)
				graphics.drawString(text, x + dx, y + dy, anchor);
		}
   }

   /**
    * Draws text wrapped to a maximum line width. The part of a word before an '@' ends
    * the line; a word "&n" is replaced by menuTexts[n-1].
    * With (mode & 1) each line is first drawn outlined in outlineColor; with (mode & 2)
    * the text is measured first and then drawn vertically centred on y.
    *
    * @return the y coordinate below the last line
    */
   public static int drawWrappedText(StringBuffer stringbuffer, Graphics g, int x, int y, int anchor,
                                     int face, int style, int size, int lineHeight, int maxWidth, int color, int mode, int outlineColor)
   {
      String text = stringbuffer.toString();

  	  // Kept in the static textFont, which the name-entry cursor in paint also measures with.
  	  textFont = Font.getFont(face, style, size);

  	  if (g!=null) g.setFont(textFont);

      // pos is the next unread index in text. laidOut counts characters already drawn or dropped,
      // and the loop ends when it reaches textLength.
      int pos = 0;
      int laidOut = 0;
      int textLength = text.length();

      StringBuffer sb = new StringBuffer();

      maxLineWidth = 0;

      // Kept for the centring pass, which needs the requested y.
      int startY = y;

      // measuring pass starts at 0
      if ((mode&0x02) != 0)
         y = 0;

      while (laidOut < textLength){
    	  // A word runs up to and including the next space; the last word runs to the end of the
    	  // text.
    	  int space = text.indexOf(" ", pos);
          if (space == -1){
             space = text.length()-1;
          }

          String word = text.substring(pos, space+1);

          // An '@' forces a line break after the part of the word before it.
          int breakAt = word.indexOf("@");
          if (breakAt != -1)
          {
             word = word.substring(0, breakAt);
             // Counts the '@' itself, which is never drawn.
             laidOut++;
          }
          else if (word.indexOf("&") != -1){
        	  // extract argument number
        	  int argIndex = 0;
        	  int digitEnd;
        	  // Reads the decimal digits after '&'. For "&12 " the loop reads 1 and 2, leaving
        	  // argIndex 12 and digitEnd 3, so "&12" is replaced and the space stays.
        	  for (digitEnd = 1; digitEnd < word.trim().length(); digitEnd++){
        		  argIndex = 10 * argIndex + (word.charAt(digitEnd) - 48);
        	  }

        	  String replaceString = menuTexts[argIndex-1].toString();

        	  // The placeholder is replaced in text itself and pos does not move, so the next pass
        	  // reads the argument as ordinary words. The removed characters are counted in
        	  // laidOut instead of being taken off textLength, which keeps the two in step. Each
        	  // referenced menuTexts entry must be set before drawing, and loadTextTable leaves them
        	  // all null.
        	  text = text.substring(0, pos) + replaceString + text.substring(pos+digitEnd);
        	  laidOut += digitEnd;
        	  textLength += replaceString.length();
        	  word = "";
          }
          else {
        	  // Only plain words move pos here; '@' words move it further down once they are
        	  // placed.
        	  pos += word.length();
          }

    	  // A line is flushed when the next word would overflow maxWidth, when nothing is left to
    	  // lay out, or at an '@'.
    	  if(textFont.stringWidth(word+sb.toString()) > maxWidth
    			  || laidOut+sb.length() >= textLength || breakAt!=-1)
          {
             if (breakAt!=-1){
               if (textFont.stringWidth(word+sb.toString()) < maxWidth)
               {
            	 // word still fits on this line
            	 sb.append(word);
            	 // Skips past the '@'. When the piece does not fit, pos stays where it was, so the
            	 // same word is read again and opens the next line.
            	 pos += breakAt+1;
               }
               word = "";
             }

    	     // The measuring pass only counts lines in y.
    	     if((mode&0x02) == 0)
             {
                if (g != null){
                    if ((mode & 0x01)!= 0){
                       g.setColor(outlineColor);
                       drawOutlinedString(sb.toString(), g, x, y, anchor);
                    }
                    g.setColor(color);
                    g.drawString(sb.toString(), x, y, anchor);
                }

                // Measured even when g is null, which lets callers size text without drawing it.
                int lineLen = textFont.stringWidth(sb.toString());

                if (lineLen > maxLineWidth){
                    maxLineWidth = lineLen;
                }
             }

             // sb holds exactly the flushed characters, so adding its length keeps laidOut in step
             // with the text.
             laidOut += sb.length();
             sb.setLength(0);
             y += lineHeight;
          }

          sb.append(word);
      }

      if ((mode&0x02) != 0){
    	  // After measuring, y equals the total height, so starting at startY minus half of it
    	  // centres the block; the XOR clears bit 2 so the second pass draws. Three lines of 24
    	  // pixels centred on 130 start at 94.
    	  return drawWrappedText(stringbuffer,g,x,startY-(y>>1),anchor,face,style,size,lineHeight,maxWidth,color,mode^0x02,outlineColor);
      }

      return y;
   }

 /**
  * Maps the released key to the same bits keyPressed sets and clears them through releaseKey.
  */
 public void keyReleased(int code)
 {
     // Number keys form a direction pad: 2, 8, 4 and 6 are up 4, down 8, left 1 and right 2, while
     // 1, 3, 7 and 9 combine two, so 9 gives 10 (right and down). 5 is select 16, 0 is 32, pound
     // is 128 and star is 48 (16 plus 32).
     if (code==Canvas.KEY_NUM1)
         releaseKey(5);
     else if (code==Canvas.KEY_NUM2)
         releaseKey(4);
     else if (code==Canvas.KEY_NUM3)
         releaseKey(6);
     else if (code==Canvas.KEY_NUM4)
         releaseKey(1);
     else if (code==Canvas.KEY_NUM5)
         releaseKey(16);
     else if (code==Canvas.KEY_NUM6)
         releaseKey(2);
     else if (code==Canvas.KEY_NUM7)
         releaseKey(9);
     else if (code==Canvas.KEY_NUM8)
         releaseKey(8);
     else if (code==Canvas.KEY_NUM9)
         releaseKey(10);
     else if (code==Canvas.KEY_NUM0)
         releaseKey(32);
     else if (code==Canvas.KEY_POUND)
         releaseKey(128);
     else if (code==Canvas.KEY_STAR)
         releaseKey(48);
     else
     {
          // Keys other than digits, star and pound go through the device's game-action mapping;
          // FIRE gives 80, select plus 64, and GAME_A to GAME_D give select.
          int gameAction=getGameAction(code);
          if (gameAction == Canvas.UP)
             releaseKey(4);
          else if (gameAction == Canvas.DOWN)
             releaseKey(8);
          else if (gameAction == Canvas.LEFT)
             releaseKey(1);
          else if (gameAction == Canvas.RIGHT)
             releaseKey(2);
          else if (gameAction == Canvas.FIRE)
             releaseKey(80);
          else if (gameAction == Canvas.GAME_A)
             releaseKey(16);
          else if (gameAction == Canvas.GAME_B)
             releaseKey(16);
          else if (gameAction == Canvas.GAME_C)
             releaseKey(16);
          else if (gameAction == Canvas.GAME_D)
             releaseKey(16);
     }
 }

/**
 * Records repeat and timing data for editName, then sets the bits that keyReleased clears.
 */
public void keyPressed(int code)
    {
     // Recorded before any mapping, so it also covers keys that set no bits.
     lastKeyTick=drawTick;

		 // Counts repeated presses of one key; a different key starts the count again at 0.
		 if (keyCode == code)
		 	 keyRepeatCount++;
         else
			 keyRepeatCount=0;

		 	keyCode=code;

            if (code==Canvas.KEY_NUM1)
            	pressKey(5);
            else if (code==Canvas.KEY_NUM2)
            	pressKey(4);
            else if (code==Canvas.KEY_NUM3)
            	pressKey(6);
            else if (code==Canvas.KEY_NUM4)
            	pressKey(1);
            else if (code==Canvas.KEY_NUM5)
            	pressKey(16);
            else if (code==Canvas.KEY_NUM6)
            	pressKey(2);
            else if (code==Canvas.KEY_NUM7)
            	pressKey(9);
            else if (code==Canvas.KEY_NUM8)
            	pressKey(8);
            else if (code==Canvas.KEY_NUM9)
            	pressKey(10);
            else if (code==Canvas.KEY_NUM0)
            	pressKey(32);
            else if (code==Canvas.KEY_POUND)
            	pressKey(128);
            else if (code==Canvas.KEY_STAR)
            	pressKey(48);
            else
            {
                int gameAction=getGameAction(code);
                if (gameAction == Canvas.UP)
                	pressKey(4);
                else if (gameAction == Canvas.DOWN)
                	pressKey(8);
                else if (gameAction == Canvas.LEFT)
                	pressKey(1);
                else if (gameAction == Canvas.RIGHT)
                	pressKey(2);
                else if (gameAction == Canvas.FIRE)
                	pressKey(80);
                else if (gameAction == Canvas.GAME_A)
                	pressKey(16);
                else if (gameAction == Canvas.GAME_B)
                	pressKey(16);
                else if (gameAction == Canvas.GAME_C)
                	pressKey(16);
                else if (gameAction == Canvas.GAME_D)
                	pressKey(16);
            }
    }

    /**
     * Marks bits as held and logs them in the press ring slot at keyWriteIndex. The index wraps
     * after 15, so a seventeenth unread event is ORed into the oldest slot.
     */
    public void pressKey(int bits)
    {
    	heldKeys |= bits;
    	pressedKeyQueue[keyWriteIndex++] |= bits;

        keyWriteIndex &=0x000f;
    }

    /**
     * Each release takes its own ring slot after any press, so a quick tap becomes a press slot
     * followed by a release slot.
     */
    public void releaseKey(int bits)
    {
    	// 255-bits clears only the given bits while bits stays within 0..255.
    	heldKeys &= 255-bits;

    	releasedKeyQueue[keyWriteIndex++] |= bits;

        keyWriteIndex &= 0x000f;
    }

    /**
     * Race input: samples heldKeys directly, so steering follows the keys as they are held right
     * now.
     */
    public void updateKeys()
    {
    	// A key code posted by the midlet is pressed, sampled and released at once, so it shows as
    	// held for this frame only and also ends up in the rings.
    	if (midlet.pendingKey!=0)
        {
           keyPressed(midlet.pendingKey);
           currentKeys=heldKeys;
           keyReleased(midlet.pendingKey);
           midlet.pendingKey=0;
        }
        else
		   currentKeys=heldKeys;

        // pressedKeys holds bits set now but not last frame: previous 4 and current 6 give 2.
        pressedKeys = (currentKeys^previousKeys)&currentKeys;

        previousKeys = currentKeys;
    }

    // takes one buffered key event per call so that quick taps are not lost
    public void advanceKeys()
	{
       if (midlet.pendingKey!=0)
       {
          keyPressed(midlet.pendingKey);
          keyReleased(midlet.pendingKey);
          midlet.pendingKey=0;
       }

	   // Releases logged in this slot are applied before presses.
	   bufferedKeys &= 255-releasedKeyQueue[keyReadIndex];
	   bufferedKeys |= pressedKeyQueue[keyReadIndex];

	   pressedKeyQueue[keyReadIndex] = 0;
	   releasedKeyQueue[keyReadIndex] = 0;

	   // While the ring is empty the read index stays and the cleared slot is read again, leaving
	   // bufferedKeys unchanged. After clearPressedUntilReleased (read 15, write 0), the first
	   // call reads the empty slot 15 and moves to 0, so a new press is seen one frame after it is
	   // queued.
	   if (keyReadIndex != keyWriteIndex)
	      keyReadIndex = keyReadIndex+1 & 0x000f;

	   currentKeys=bufferedKeys;
	   pressedKeys = (currentKeys^previousKeys)&currentKeys;
	   previousKeys = currentKeys;
	}

    /**
     * Empties both rings and every key field, so no press or hold carries into the next screen or
     * frame.
     */
    public void clearPressedUntilReleased()
    {
        drawTick = 0;
        // drawTick serves as the loop counter and is left at 16.
        while (drawTick < 16)
        {
        	releasedKeyQueue[drawTick] = 0;
        	pressedKeyQueue[drawTick] = 0;
        	drawTick++;
        }

        keyRepeatCount = 0;
        lastKeyTick = 0;
        keyCode = 0;
        pressedKeys = 0;
        previousKeys = 0;
        currentKeys = 0;
        bufferedKeys = 0;
        heldKeys = 0;
        keyWriteIndex = 0;
        // Puts the read index one behind the write index, the state of an empty ring.
        keyReadIndex = 15;
    }

	/**
	 * Drops all text so it can be collected. The loop bounds match the sizes loadTextTable
	 * allocates, and pauseTexts is left alone.
	 */
	public void freeTexts()
	{
	  textFont=null;

	  if(texts!=null)
	  {
	     for(int j=0;j<76;j++)
	        texts[j]=null;
	     texts=null;
	  }

	  if (menuTexts!=null){
		  for(int j=0;j<20;j++)
		        menuTexts[j]=null;
		     menuTexts=null;
	  }

	  System.gc();
	}

	/**
	 * Loads the 76 strings of one language from Data.dat, which starts with blocks of 76
	 * zero-terminated strings, one byte per character, one block per language. Language n is
	 * reached by skipping n whole blocks. The pause texts, twenty empty argument slots and the
	 * midlet's commands are then rebuilt from the new strings.
	 */
	public void loadTextTable(int language)
	{
	  freeTexts();

	  try {
		  InputStream is = getClass().getResourceAsStream("Data.dat");
		  texts = new StringBuffer[76];

		  // skip unwanted languages
		  for (; language>0; language--) {
			  for (int c=0; c<76; c++){
				  // skip to next NULL-terminated string
				  for (int ch = is.read(); ch!=0; ch=is.read()) {}
			  }
		  }

		  for (int c=0; c<76; c++){
			  texts[c] = new StringBuffer();
			  for (int ch = is.read(); ch!=0; ch=is.read()){
				  texts[c].append((char)ch);
			  }
		  }

		  is.close();
	  }catch(IOException e){}

	  // Nulled before the collector runs so the old array can be freed.
	  pauseTexts = null;
	  System.gc();
	  // The first eight texts are shared into pauseTexts, not copied.
	  pauseTexts = new StringBuffer[8];
	  for (int c=0; c<8; c++)
		  pauseTexts[c] = texts[c];

	  // New empty slots; any screen that shows an "&n" text must fill menuTexts[n - 1] first.
	  menuTexts = new StringBuffer[20];

	  // Soft keys are cleared before the commands they may show are replaced.
	  midlet.setSoftKeys(null, null);
	  // Entries 4 to 7 and 0 give the command labels, so every language block needs them.
	  midlet.selectCommand = new Command(texts[4].toString(), Command.OK, 1);
	  midlet.exitCommand = new Command(texts[5].toString(), Command.EXIT, 1);
	  midlet.startCommand = new Command(texts[6].toString(), Command.OK, 1);
	  midlet.backCommand = new Command(texts[7].toString(), Command.BACK, 1);
	  midlet.pauseCommand = new Command(texts[0].toString(), Command.STOP, 1);
	}

	/**
	 * Reads the frame table of the sprite set at offset in fileName, plus the image data that goes
	 * with it, replacing all earlier sprite state, and returns the frame count. Each frame takes
	 * 12 bytes: x, y, width and height as unsigned 16-bit values, then the hotspot x and y as
	 * signed 16-bit values, all little-endian.
	 */
	public int loadSprites(String fileName, String name, int offset)
	{
	  imageData = null;
	  frameOffsetsY = null;
	  frameOffsetsX = null;
	  spriteHeight = null;
	  spriteWidth = null;
	  frameYs = null;
	  frameXs = null;
	  spriteImage = null;
	  spriteSheet = null;
	  // Old tables and images are dropped before the new ones are allocated.
	  System.gc();

	  this.spriteName = name;

	  try {
		  InputStream is = getClass().getResourceAsStream(fileName);
		  is.skip(offset);
		  // Four header bytes before the frame count are skipped.
		  is.read();
		  is.read();
		  is.read();
		  is.read();

		  frameCount = is.read();
		  frameCount |= is.read() << 8;
		  frameCount |= is.read() << 16;
		  frameCount |= is.read() << 24;

		  frameXs = new int[frameCount];
		  frameYs = new int[frameCount];
		  spriteWidth = new int[frameCount];
		  spriteHeight = new int[frameCount];
		  frameOffsetsX = new int[frameCount];
		  frameOffsetsY = new int[frameCount];

		  for (int f=0; f<frameCount; f++){
			  frameXs[f] = is.read();
			  frameXs[f] |= is.read() << 8;
			  frameYs[f] = is.read();
			  frameYs[f] |= is.read() << 8;
			  spriteWidth[f] = is.read();
			  spriteWidth[f] |= is.read() << 8;
			  spriteHeight[f] = is.read();
			  spriteHeight[f] |= is.read() << 8;

			  // offsets are signed 16-bit
			  frameOffsetsX[f] = is.read();
			  // Sign-extends the high byte: bytes F6 FF give 0xF6 | -256, which is -10.
			  int high = is.read();
			  if (high > 127)
				  high -= 256;
			  frameOffsetsX[f] |= high << 8;

			  frameOffsetsY[f] = is.read();
			  high = is.read();
			  if (high > 127)
				  high -= 256;
			  frameOffsetsY[f] |= high << 8;
		  }

		  is.close();

		  // the size field counts its own 4 bytes
		  InputStream dataStream = getClass().getResourceAsStream("a");
		  // A size field of 1004 is followed by 1000 stored bytes.
		  int size = dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16
				  | dataStream.read() << 24;
		  imageData = new byte[size - 4];
		  int ptr = 0;
		  for (; size > 4; size--)
			  imageData[ptr++] = (byte)dataStream.read();

		  dataStream.close();
	  }catch(IOException e){}

	  return frameCount;
	}

	/**
	 * Draws frame at x, y at its full size; a negative frame number selects the same frame as its
	 * absolute value.
	 */
	public void drawSprite(int x, int y, int frame, int flags, Graphics g, Graphics backGraphics, int offsetX, int offsetY)
	{
	  int index = Math.abs(frame);
	  drawSpriteRect(x, y, frame, spriteWidth[index], spriteHeight[index], flags, g, backGraphics, offsetX, offsetY);
	}

	/**
	 * Draws a w-by-h part of frame index with its hotspot at x, y, cut to the clip of
	 * clipGraphics, then restores the clip. A w smaller than the frame width shows only the
	 * frame's left part, as the countdown bar does; nothing is drawn when no part is visible.
	 */
	public void drawSpriteRect(int x, int y, int index, int w, int h, int spare, Graphics clipGraphics, Graphics target, int spare1, int spare2) {
		if (index < 0) {
			index = -index;
		}

		// Top-left corner of the frame on screen.
		int sx = x - frameOffsetsX[index];
		int sy = y - frameOffsetsY[index];

		int clipX = clipGraphics.getClipX();
		int clipY = clipGraphics.getClipY();
		int clipWidth = clipGraphics.getClipWidth();
		int clipHeight = clipGraphics.getClipHeight();

		int left = sx;
		int top = sy;
		int dw = w;
		int dh = h;

		// Trims the right and bottom edges to the clip, then the left and top; with a clip at
		// 0..240 and a 40-pixel frame at x -10, dw becomes 30 and left 0.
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

		// Narrows the clip to the frame's rectangle. In paint, clipGraphics and target are the
		// same Graphics, so this also limits the drawImage below.
		clipGraphics.setClip(left, top, dw, dh);

		// Bit 15 set means the frame lives in the shared sheet (image entry 1): the low 15 bits
		// give its x in the sheet and frameYs its y, so the whole sheet is drawn shifted and
		// the clip cuts out the frame.
		if ((frameXs[index] & 32768) == 32768) {
			if (spriteSheet == null) {
				spriteSheet = loadImage(spriteSheet, 1);
			}
			int imgX = sx - (frameXs[index] & 32767);
			int imgY = sy - frameYs[index];
			target.drawImage(spriteSheet, imgX, imgY, 0);
		} else {
			// One stand-alone frame is cached; any other index decodes a new image.
			if (spriteImage == null || loadedSprite != index) {
				loadedSprite = index;
				// Stand-alone frames start at image-table entry 2, so frame f is entry f + 2.
				spriteImage = loadImage(spriteImage, index + 2);
			}
			target.drawImage(spriteImage, sx, sy, 0);
		}

		clipGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns a new mutable image of the given size on every call.
	 */
	public Image createBlankImage(Image image, int width, int height) {
		return Image.createImage(width, height);
	}

	/**
	 * Decodes image-table entry index: an offset and a length read at index * 8, then that byte
	 * range of imageData.
	 */
	public Image loadImage(Image image, int index) {
		int offset = readInt(imageData, index * 8 + 0);
		int size = readInt(imageData, index * 8 + 4);
		return Image.createImage(imageData, offset, size);
	}

	/**
	 * Builds the six side gradients with the same projection as the road. Each is 240 by 60
	 * pixels, since the horizon is 95 * 380 / 607 = 59. Depth i from 0 to 95 maps to row 59 - i *
	 * 380 / (i + 512), and each new row gets the base colour plus i / 2 on every channel, so
	 * farther rows are lighter. The six blocks differ only in their base colour.
	 */
	public void buildGradients() {
		int horizon = 95 * 380 / (95 + 512);
		sideImages = new Image[6];
		for (int index = 0; index < 6; index++) {
			sideImages[index] = createBlankImage(sideImages[index], 240, horizon + 1);
		}

		Graphics g = sideImages[0].getGraphics();
		int y = horizon + 1;
		for (int i = 0; i < 96; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			// A row is drawn only when the projection moves up, so each row is drawn once, at the
			// first depth that reaches it.
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(2122752 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = sideImages[1].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 96; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(207 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = sideImages[2].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 96; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(11612 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = sideImages[3].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 96; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(11441437 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = sideImages[4].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 96; i++) {
			int yy = horizon - (i * 380) / (i + 512);
			if (yy >= 0 && y > yy) {
				y = yy;
				g.setColor(1006592 + ((i >> 1) << 16 | (i >> 1) << 8 | (i >> 1)));
				g.drawLine(0, y, 240, y);
			}
		}
		g = null;
		System.gc();

		g = sideImages[5].getGraphics();
		y = horizon + 1;
		for (int i = 0; i < 96; i++) {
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

	/**
	 * Builds all race state for track 0 to 11. It reads the physics tables and the selected track
	 * from Data.dat, reverses the track if needed, places four racers on the grid, clears the
	 * object slots and builds the gradients. Releasing images and texts first frees memory for the
	 * new tables.
	 */
	public void loadTrack(int track, int playerCharacter) {
		int selectedTrack = track;
		int useReversedTrack = 0;
		int forcedTileFlags = -1;

		releaseImages();
		backdropSprite = -1;

		// Twelve track numbers map to nine stored tracks, three of them reversed. 0-2 stay 0-2; 3
		// is stored track 3 reversed with forced flags and scenery 1; 4 to 6 are 3 to 5; 7 is 5
		// reversed; 8 to 10 are 6 to 8; 11 is 8 reversed.
		if (selectedTrack >= 3) {
			selectedTrack--;
			if (selectedTrack == 2) {
				selectedTrack = 3;
				useReversedTrack = 1;
				forcedTileFlags = 82;
				backdropSprite = 1;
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
			// The tables start at this fixed byte offset in Data.dat.
			stream.skip(8437);

			// Eight little-endian 16-bit values.
			steeringTable = new int[4 * 2];
			for (int i = 0; i < steeringTable.length; i++) {
				steeringTable[i] = stream.read();
				steeringTable[i] |= (stream.read() << 8);
			}

			accelTable = new int[4][];
			for (int i = 0; i < accelTable.length; i++) {
				// 65 unsigned bytes per car kind.
				accelTable[i] = new int[64 + 1];
				for (int j = 0; j < accelTable[i].length; j++) {
					accelTable[i][j] = stream.read();
				}
			}

			int i = 0, j = 0;
			byte[] tempRoadProfile = new byte[64];
			byte[] tempTileFlags = new byte[64];
			int[] tempEvents = new int[64 * 4];
			int k = 0;

			// tracks are stored one after another; read up to the selected one
			for (i = 0, j = 0; i <= selectedTrack; i++) {
				// Tracks are read in full one after another, and only the arrays of the last one
				// read, the selected track, are kept. The first byte of each track is its scenery
				// value, which sets backdropSprite unless the mapping above forced one.
				int trackInfo = stream.read();
				if (i == selectedTrack) {
					if (backdropSprite < 0) {
						backdropSprite = trackInfo;
					}
					if (backdropSprite == 0) {
						skyColor = 12231935;
					} else if (backdropSprite == 1) {
						skyColor = 12290099;
					} else {
						skyColor = 10253044;
					}
					// The colour is chosen from the raw scenery value before the 102 offset is added.
					backdropSprite += 102;
				}

				// Stored width scaled by 3/2: a byte of 100 becomes 150.
				roadWidth = stream.read();
				if (roadWidth < 0) {
					roadWidth += 256;
				}
				roadWidth = (roadWidth * 3) >> 1;

				int unusedByte = stream.read();
				if (unusedByte > 127) {
					unusedByte -= 256;
				}

				j = 0;
				k = 0;
				int ch = 0;
				// Entry loop. Each entry is one flags byte, and the byte after it is the next
				// entry's curvature, an event code from 60 up, or 127 to end the track. The first
				// entry gets curvature 0 from ch's starting value.
				while (ch != 127) {
					tempRoadProfile[j] = (byte) ch;
					tempTileFlags[j] = (byte) stream.read();

					ch = stream.read();
					if (ch > 127) {
						ch -= 256;
					}

					while (ch >= 60 && ch != 127) {
						// Codes map to event types: 61 is type 6, 62 is type 127, and any other
						// code from 60 up is type 5.
						final int code = ch == 61 ? 6 : (ch == 62) ? 127 : 5;
						k++;
						// Events are pairs: the even slot holds the position and the odd slot the
						// packed fields. k is bumped first so the odd slot is written, then the
						// even one at k - 1.
						tempEvents[k] = code << 16;

						ch = stream.read();
						if (ch < 0) {
							ch += 256;
						}
						// Position in 1/256-entry units: the entry number times 256 plus an offset
						// byte, so entry 3 with offset 128 is 896.
						tempEvents[k - 1] = j * 256 + ch;

						ch = stream.read();
						if (ch > 128) {
							ch -= 256;
						}

						// x is a signed byte scaled by 3/2 like the road width and kept as its low
						// 8 bits, which >> 24 later sign-extends.
						ch = ch * 3 / 2 & 255;
						tempEvents[k] |= ch << 24;

						// Only types 5 and 6 carry width and length; type 127 leaves both at 0,
						// which marks it as a sprite in renderFrame.
						if (code > 4 && code < 7) {
							ch = stream.read();
							if (ch < 0) {
								ch += 256;
							}
							tempEvents[k] |= ((ch * 3) >> 1) << 8;

							ch = stream.read();
							if (ch < 0) {
								ch += 256;
							}
							tempEvents[k] |= ch;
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
			// Sized for the selected track, the last one read.
			roadProfile = new byte[j];
			tileFlags = new byte[j];
			trackEvents = new int[k];

			if (useReversedTrack == 0) {
				for (i = 0; i < j; i++) {
					roadProfile[i] = tempRoadProfile[i];
					tileFlags[i] = tempTileFlags[i];
				}
				for (i = 0; i < k; i += 2) {
					trackEvents[i + 0] = tempEvents[i + 0];
					trackEvents[i + 1] = tempEvents[i + 1];
				}
			} else {
				for (i = 0; i < j; i++) {
					// A reversed track runs its entries backwards with the bends mirrored.
					roadProfile[i] = (byte) -tempRoadProfile[j - 1 - i];
					if (forcedTileFlags < 0) {
						// Swaps the left-edge field (bits 5-7) with the right-edge field (bits
						// 0-2) and keeps the style bits 3-4, so 0x41 becomes 0x22.
						tileFlags[i] = (byte) (
								((tempTileFlags[j - 1 - i] & 7) >> 0 << 5) | (tempTileFlags[j - 1 - i] & 24) |
										((tempTileFlags[j - 1 - i] & 224) >> 5 << 0));
					} else {
						tileFlags[i] = (byte) forcedTileFlags;
					}
				}
				for (i = 0; i < k; i += 2) {
					// Mirrors positions as j * 256 minus the original and writes the pairs from
					// the end, so the list stays in ascending position order. x is negated; for
					// type 6 the width is added first so the strip covers the mirrored span.
					trackEvents[k - 2 - (i - 0)] = j * 256 - tempEvents[i + 0];
					if (((tempEvents[i + 1] >> 16) & 255) == 6) {
						trackEvents[k - 2 - (i - 1)] = -((tempEvents[i + 1] >> 24) + ((tempEvents[i + 1] >> 8) & 255)) << 24 | (tempEvents[i + 1] & 16777215);
					} else {
						trackEvents[k - 2 - (i - 1)] = -(tempEvents[i + 1] >> 24) << 24 | (tempEvents[i + 1] & 16777215);
					}
				}
			}

			// One entry per event pair; 0 makes every event active from the start.
			cooldowns = new int[trackEvents.length / 2];
			for (int index = 0; index < cooldowns.length; index++) {
				cooldowns[index] = 0;
			}

			tempRoadProfile = null;
			tempTileFlags = null;
			tempEvents = null;
			System.gc();

			stream.close();
		} catch (IOException e) {
		}

		// 12 records of 19 ints: 0 to 3 are racers, 4 to 11 object slots.
		this.carStates = new int[228];
		drawOrder = new int[12];
		trackOrder = new int[4];
		ranking = new int[4];

		int i = 0;
		for (i = 0; i < 4; i++) {
			trackOrder[i] = i;
			ranking[i] = i;
			drawOrder[i] = i;

			// spriteWidth must be filled before this runs.
			this.carStates[i * 19 + 15] = -spriteWidth[105] << 8;
			// With roadWidth 150, even cars start at -37 and odd ones at 38, shifted left by 8.
			this.carStates[i * 19 + 1] = ((-roadWidth / 4) + ((roadWidth / 2) * (i & 1))) << 8;
			// Racers 2 and 3 start 10240 ahead of racers 0 and 1, two rows of the grid.
			this.carStates[i * 19 + 8] = 5120 * (i & 2);

			// Wraps the distance into the lap; adding a lap first keeps the remainder
			// non-negative.
			this.carStates[i * 19 + 3] = (this.carStates[i * 19 + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);
			// Racer i is character (playerCharacter + i) % 4, so racer 0 is the chosen character
			// and each of the four kinds is used once.
			this.carStates[i * 19 + 0] = (playerCharacter + 0 + i) % 4;
			if (this.carStates[i * 19 + 0] == 0) {
				// Kinds 0 and 3 get AI flags 0x18000 (bits 15 and 16), kinds 1 and 2 only bit 16.
				// Bit 13 is added to all four and holds them still until raceTick 36.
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

			// -1 means still racing.
			this.carStates[i * 19 + 17] = -1;
		}
		candidates = new int[5];
		// the remaining slots hold no car
		for (; i < 12; i++) {
			drawOrder[i] = i;

			// Integer.MIN_VALUE as the position marks the slot free and sorts it last in
			// drawOrder.
			this.carStates[i * 19 + 3] = Integer.MIN_VALUE;
		}

		topSpeeds = new int[4];
		for (int l = 0; l < 4; l++) {
			int count = 0;
			// If the first 40 entries of a row are nonzero, that kind's top speed is 40 << 6 =
			// 2560.
			for (count = 0; count < accelTable[l].length && accelTable[l][count] != 0; count++) {
			}
			topSpeeds[l] = count << 6;
		}

		coins = 0;

		roadsidePositions = new int[6];
		roadsideXs = new int[6];
		roadsideSprites = new int[6];

		playerFinished = 0;

		finishedCount = 0;

		raceTick = 0;

		finishOrder = new int[4];
		for (int slot = 0, c = finishOrder.length; slot < c; slot++) {
			finishOrder[slot] = -1;
		}

		// The camera starts on racer 0.
		cameraRacer = 0;
		this.currentY = 0;

		this.cameraSpeed = 0;

		// Places the camera 5120 behind racer 0, with the same wrap the per-frame camera code in
		// paint uses.
		int relativeX = this.carStates[cameraRacer * 19 + 3] - 10240 + 5120;
		if (relativeX < 0) {
			relativeX += roadProfile.length << 16;
		}
		this.cameraPos = (relativeX + (roadProfile.length << 16)) % (roadProfile.length << 16);

		this.cameraX = this.carStates[cameraRacer * 19 + 1];

		hudY = 0;

		buildGradients();

		this.pauseSelection = 0;

		System.gc();
	}


    /**
     * Runs one tick for the record at carIndex: item roulette, steering, item use, timers,
     * falling, speed limits, movement, obstacles, then collisions with lower-index records. Human
     * input is read from currentKeys only when aiControlled is 0.
     */
    public void updateEntity(int carIndex, int aiControlled) {
        // Start of this record in carStates.
        int stride = carIndex * 19;

        // ── Item roulette ─────────────────────────────────────────────────
        if ((carStates[stride + 9] & 0x40) != 0) {
            // The low byte of [16] is the spin countdown; bits 8 and up hold the item type shown.
            if ((carStates[stride + 16] & 0xFF) == 0) {
                // Roulette stopped → pick an item type weighted by the spawnWeights row.
                carStates[stride + 9] &= ~0x40;
                carStates[stride + 9] |= 0x80;

                // Row = the car's place in ranking (0-3); AI (aiControlled != 0) uses row [4]
                int itemRow;
                // A racer not found in ranking keeps row 4.
                for (itemRow = 0; itemRow < 4; itemRow++) {
                    if (ranking[itemRow] == carIndex) break;
                }
                if (aiControlled != 0) itemRow = 4;  // AI always uses the last row
                byte maxWeight = 0;
                for (int i = 0; i < 5; i++) {
                    if (spawnWeights[itemRow][i] > maxWeight) {
                        maxWeight = spawnWeights[itemRow][i];
                    }
                }
                // Picks r below the row's largest weight, so at least one item always qualifies.
                int r = Math.abs(effectRandom.nextInt()) % maxWeight;
                int k = 0;
                for (int i = 0; i < 5; i++) {
                    if (r < spawnWeights[itemRow][i]) candidates[k++] = i;
                }
                // Stores the chosen item in bits 8 and up with a countdown of 0.
                carStates[stride + 16] = (candidates[Math.abs(effectRandom.nextInt()) % k] << 8);
            } else {
                // Still spinning → decrement countdown, advance index by 1–3 mod 5.
                carStates[stride + 16]--;
                // Moves the shown item on by 1 to 3 places; at item 3 a step of 3 gives (3 + 3) %
                // 5 = 1.
                int idx = ((carStates[stride + 16] >> 8) + 1 + Math.abs(effectRandom.nextInt()) % 3) % 5;
                carStates[stride + 16] &= 0xFF;
                carStates[stride + 16] |= (idx << 8);
            }
        }

        // ── Input / AI steering ───────────────────────────────────────────
        carStates[stride + 13] = carStates[stride + 1];
        // Old x and position are kept for the collision code, which uses them to tell how two
        // records met.
        carStates[stride + 14] = carStates[stride + 3];
        // Player branch. Up holds the throttle flag (bit 5); left or right also set it at speeds
        // under 1024; down brakes by 128 per tick. The flag is dropped only when speed reaches 0.
        if (aiControlled == 0) {
            if (carStates[stride + 6] <= 0) carStates[stride + 9] &= ~(1<<5);
            if ((currentKeys & 4) != 0 || ((currentKeys & (2 + 1)) != 0 && carStates[stride + 6] < 1024)) {
                carStates[stride + 9] |= (1<<5);
            } else {
                if ((currentKeys & 8) != 0) carStates[stride + 6] -= 128;
            }
            // steeringTable holds two ints per car kind: the steering step, then the lateral speed
            // cap used further down.
            if ((currentKeys & 1) != 0) carStates[stride + 4] -= steeringTable[(carStates[stride + 0]<<1) + 0];
            else if ((currentKeys & 2) != 0) carStates[stride + 4] += steeringTable[(carStates[stride + 0]<<1) + 0];
            // Accelerates only with the throttle flag set and down released. The table index is
            // speed >> 6, so speed 640 reads entry 10, and a speed past the table's end adds
            // nothing. Fire then asks to use the item (bit 8) when one is held and either no coin
            // countdown is running or this racer owns it.
            if ((currentKeys & 8) == 0 && ((carStates[stride + 9] & (1<<5)) != 0 && carStates[stride + 6] >= 0) && (carStates[stride + 6] >> 6) < accelTable[carStates[stride + 0]].length) carStates[stride + 6] += accelTable[carStates[stride + 0]][carStates[stride + 6] >> 6];

            // Use the held item on key press
            if ((pressedKeys & 0x10) != 0 && (carStates[stride + 9] & (1<<7)) != 0 && (coins == 0 || (carStates[stride + 9] & (1<<11)) != 0)) carStates[stride + 9] |= (1<<8);
        } else {
            // The AI does nothing while fallen (bit 2) or recovering (bit 14).
            if ((carStates[stride + 9] & ((1 << 2) | (1 << 14))) != 0) {

            } else {
                int accelMode = 0;
                int targetFound = 0;        // set once a steering target has been found
                int targetX = carStates[stride + 1];
                // Hazard avoidance runs only for racers with bit 15, and only while they are
                // behind racer 0 in distance.
                if ((carStates[stride + 9] & (1 << 15)) != 0 && carStates[stride + 8] < carStates[8]) {

                    int aheadIndex;
                    for (aheadIndex = 0; aheadIndex < 12; aheadIndex++) {
                        if (drawOrder[aheadIndex] == carIndex) break;
                    }
                    // Starts from the record drawn just ahead of this one.
                    aheadIndex--;
                    for (; aheadIndex >= 0 && carStates[drawOrder[aheadIndex] * 19 + 3] == Integer.MIN_VALUE && (carStates[drawOrder[aheadIndex] * 19 + 9] & (1<<2)) != 0 && carStates[stride + 6] < carStates[drawOrder[aheadIndex] * 19 + 6]; aheadIndex--) {}
                    if (aheadIndex >= 0) {
                        int ahead = drawOrder[aheadIndex] * 19;
                        // Kind 134 is the object dropped by item 4. It counts as in the way when
                        // its distance is less than this racer's plus 21504 and it lies within
                        // 15360 sideways.
                        if (carStates[ahead + 0] == 134 && carStates[stride + 8] + 18432 > carStates[ahead + 8] - 3072 && carStates[stride + 1] - 5120 - 5120 < carStates[ahead + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 + 5120 > carStates[ahead + 1] - 5120) {
                            targetFound = 1;
                            if (carStates[stride + 1] < carStates[ahead + 1]) {
                                // Pass 20480 to one side, switching sides if that target lies
                                // beyond the steering limit of roadWidth/2 - 24 whole units.
                                targetX = carStates[ahead + 1] - 10240 - 10240;
                                if ((targetX >> 8) < -(roadWidth / 2) + 24) {
                                    targetX = carStates[ahead + 1] + 10240 + 10240;
                                }
                            } else {
                                targetX = carStates[ahead + 1] + 10240 + 10240;
                                if ((targetX >> 8) > (roadWidth / 2) - 24) {
                                    targetX = carStates[ahead + 1] - 10240 - 10240;
                                }
                            }
                        }
                    }
                    if (targetFound == 0) {
                        int eventIndex;
                        // Walks down from the end, so trackEvents must be sorted by ascending
                        // position. The limit is (pos + 18432) >> 8, because + binds tighter than
                        // >>.
                        for (eventIndex = trackEvents.length - 2; eventIndex >= 0 && trackEvents[eventIndex] > carStates[stride + 3] + 18432 >> 8; eventIndex -= 2) {}
                        // The nearest active event between this position and 72 units ahead
                        // becomes the target when it is type 6 (sets speed 0x1000 on contact) or
                        // type 127 (starts the item roulette).
                        if (eventIndex >= 0 && cooldowns[eventIndex >> 1] - raceTick <= 0 && trackEvents[eventIndex] > carStates[stride + 3] >> 8) {
                            // The top byte is the signed x in whole units, moved into 8.8.
                            int eventX = trackEvents[eventIndex + 1] >> 24 << 8;
                            if ((trackEvents[eventIndex + 1] >> 16 & 0xff) == 6) {
                                // Shifts the width byte down to half the width in 8.8: width 40
                                // gives 5120, so the target is the middle of the strip.
                                int halfWidth = trackEvents[eventIndex + 1] >> 1 & 0x7f80;
                                targetX = eventX + halfWidth;
                                targetFound = 1;
                            } else if ((trackEvents[eventIndex + 1] >> 16 & 0xff) == 127) {
                                // Type 0x7F: steer to the obstacle's x position.
                                targetX = eventX;
                                targetFound = 1;
                            }
                        }
                    }
                }
                if (targetFound == 0) {
                    // Look for a car ahead in the race order to overtake or follow.
                    int laneOrderIndex;
                    // trackOrder holds the four racers in race order; step to the one just ahead,
                    // skipping fallen cars faster than this one.
                    for (laneOrderIndex = 0; laneOrderIndex < 4 && trackOrder[laneOrderIndex] != carIndex; laneOrderIndex++) {}
                    laneOrderIndex--;
                    for (; laneOrderIndex >= 0 && (carStates[trackOrder[laneOrderIndex] * 19 + 9] & (1<<2)) != 0 && carStates[stride + 6] < carStates[trackOrder[laneOrderIndex] * 19 + 6]; laneOrderIndex--) {}
                    if (laneOrderIndex >= 0) {
                        int rival = trackOrder[laneOrderIndex] * 19;
                        // Without the coin flag the AI passes the rival at 20480 to one side; with
                        // it, the AI steers straight at a rival other than racer 0.
                        if ((carStates[stride + 9] & (1<<11)) == 0) {
                            // Same box as the object check above: a distance gap under 21504 and a
                            // lateral gap under 15360.
                            if (carStates[stride + 8] + 18432 > carStates[rival + 8] - 3072 && carStates[stride + 1] - 5120 - 5120 < carStates[rival + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 + 5120 > carStates[rival + 1] - 5120) {
                                targetFound = 1;
                                if (carStates[stride + 1] < carStates[rival + 1]) {
                                    targetX = carStates[rival + 1] - 10240 - 10240;
                                    if ((targetX >> 8) < -(roadWidth / 2) + 24) {
                                        targetX = carStates[rival + 1] + 10240 + 10240;
                                    }
                                } else {
                                    targetX = carStates[rival + 1] + 10240 + 10240;
                                    if ((targetX >> 8) > (roadWidth / 2) - 24) {
                                        targetX = carStates[rival + 1] - 10240 - 10240;
                                    }
                                }
                            }
                        } else {
                            if (rival != 0 && carStates[stride + 8] + 18432 > carStates[rival + 8] - 3072) {
                                targetFound = 1;
                                targetX = carStates[rival + 1];
                            }
                        }
                    }
                }
                // With nothing else targeted, racers with bit 16 line up for the coming bend. Past
                // the middle of an entry they look at the next entry, and a curvature beyond ±9
                // sends them toward the road side 36 units in from the edge, with positive
                // curvature meaning positive x.
                if (targetFound == 0 && ((carStates[stride + 9] & (1 << 16)) != 0)) {
                    if ((carStates[stride + 8] & 0xFF00) < 0x8000) {
                        if (roadProfile[(carStates[stride + 8] >> 16) % roadProfile.length] > 0x9) targetX = ((roadWidth / 2) - 0x24) << 8;
                        else if (roadProfile[(carStates[stride + 8] >> 16) % roadProfile.length] < -0x9) targetX = -((roadWidth / 2) - 0x24) << 8;
                    } else {
                        if (roadProfile[(carStates[stride + 8] + 0x10000 >> 16) % roadProfile.length] > 0x9) targetX = ((roadWidth / 2) - 0x24) << 8;
                        else if (roadProfile[(carStates[stride + 8] + 0x10000 >> 16) % roadProfile.length] < -0x9) targetX = -((roadWidth / 2) - 0x24) << 8;
                    }
                    if (carStates[stride + 6] != 0) {
                        // Spreads the move over the ticks left before the half-entry point. At
                        // 0x2000 into the entry half and speed 0x800 that is (0x8000 - 0x2000) /
                        // 0x800 = 12 ticks, so a twelfth of the gap is added per tick.
                        int ticksToBoundary = (0x8000 - (carStates[stride + 8] & 0x7FFF)) / carStates[stride + 6];
                        if (ticksToBoundary != 0) {
                            carStates[stride + 4] += (targetX - carStates[stride + 1]) / ticksToBoundary;
                        }
                    }
                    // With the target set to its own x, the steering step below adds nothing
                    // unless the racer is past the left limit.
                    targetX = carStates[stride + 1];
                }
                // Steers right when the target is to the right and the racer is not past the right
                // limit; a racer at its target moves only when it is beyond the left limit. Every
                // other case steers left.
                if ((targetX >= carStates[stride + 1] && (carStates[stride + 1] >> 8) <= (roadWidth / 2) - 24)) {
                    if (targetX > carStates[stride + 1] || (carStates[stride + 1] >> 8) < -(roadWidth / 2) + 24) {
                        carStates[stride + 4] += steeringTable[(carStates[stride + 0]<<1) + 0];
                    }
                } else {
                    carStates[stride + 4] -= steeringTable[(carStates[stride + 0]<<1) + 0];
                }
                // The AI accelerates on every tick it is below its table's end, using the same
                // table as the player.
                if ((accelMode == 0 || (accelMode == 1 && carStates[stride + 6] < 0x400)) && (carStates[stride + 6] >= 0) && (carStates[stride + 6] >> 6) < accelTable[carStates[stride + 0]].length) carStates[stride + 6] += accelTable[carStates[stride + 0]][carStates[stride + 6] >> 6];
                // While still racing, an AI holding an item uses it on most ticks: the check
                // passes when |nextInt()| exceeds 2^28, about seven ticks in eight.
                if (carStates[stride + 17] == -1 && Math.abs(effectRandom.nextInt()) > 268435456 && (carStates[stride + 9] & (1<<7)) != 0 && (coins == 0 || (carStates[stride + 9] & (1<<11)) != 0)) carStates[stride + 9] |= (1<<8);
            }
        }

        // Bits 13 (start hold) and 14 (recovery) pin the racer in place.
        if ((carStates[stride + 9] & ((1<<13)+(1<<14))) != 0) {
            carStates[stride + 6] = 0;
            carStates[stride + 5] = carStates[stride + 4] = 0;
        }
        // ── Use the held item ─────────────────────────────────────────────
        if ((carStates[stride + 9] & 0x6100) == (1<<8)) {
            // Runs when use was asked (bit 8) and neither bit 13 nor bit 14 is set; both the item
            // and the request are spent.
            carStates[stride + 9] &= ~((1<<8)+(1<<7));
            int itemType = carStates[stride + 16] >> 8;
            if (itemType == 0) {
                // Item 0 is a boost of 48 timer ticks; racer 0 burns one per tick and the other
                // racers two.
                carStates[stride + 9] |= (1<<9);
                carStates[stride + 11] = 48;
            } else if (itemType == 2) {
                // Item 2 moves the coin flag (bit 11) to this racer alone and starts a 72-tick
                // countdown that slows everyone else.
                for (int car = 0; car < 4; car++) {
                    carStates[car * 19 + 9] &= ~(1<<11);
                }
                carStates[stride + 9] |= (1<<11);
                coins = 72;
                if (carIndex != cameraRacer && playerFinished == 0) playSound((byte)0x02, 0x01, VOLUME_LEVELS[volumeIndex], 1);
            } else if (itemType == 3) {
                // Item 3 is a shield (bit 12) lasting 96 ticks.
                carStates[stride + 9] |= (1<<12);
                carStates[stride + 12] = 3 * 32;
                if (carIndex == cameraRacer && playerFinished == 0) playSound((byte)0x02, 0x01, VOLUME_LEVELS[volumeIndex], 1);
            } else if (itemType == 1 || itemType == 4) {
                // Items 1 and 4 put an object in the first free slot; with all eight slots taken
                // the item is lost.
                int freeSlot;
                // Records 4 to 11 are object slots; position Integer.MIN_VALUE marks a slot as free.
                for (freeSlot = 4; freeSlot < 12 && carStates[freeSlot * 19 + 3] != Integer.MIN_VALUE; freeSlot++) {}
                if (freeSlot < 12) {
                    int spawnOffset;
                    carStates[freeSlot * 19 + 1] = carStates[stride + 1];
                    carStates[freeSlot * 19 + 2] = carStates[freeSlot * 19 + 4] = carStates[freeSlot * 19 + 5] = carStates[freeSlot * 19 + 6] = carStates[freeSlot * 19 + 9] = carStates[freeSlot * 19 + 10] = carStates[freeSlot * 19 + 11] = carStates[freeSlot * 19 + 12] = carStates[freeSlot * 19 + 13] = carStates[freeSlot * 19 + 14] = carStates[freeSlot * 19 + 15] = carStates[freeSlot * 19 + 16] = 0;
                    // Item 4 drops a still object 3584 behind that lasts 360 ticks. Item 1
                    // launches kind 142 3584 ahead at height 256 and speed 0xe00; it lasts 72
                    // ticks and homes in through updateSprites.
                    if (carStates[stride + 16] >> 8 == 4) {
                        carStates[freeSlot * 19 + 0] = 134;
                        carStates[freeSlot * 19 + 10] = 360;
                        spawnOffset = -3584;
                    } else {
                        carStates[freeSlot * 19 + 0] = 142;
                        carStates[freeSlot * 19 + 10] = 72;
                        carStates[freeSlot * 19 + 2] = 256;
                        carStates[freeSlot * 19 + 6] = 0xe00;
                        spawnOffset = 3584;
                    }
                    int spawnPosition = spawnOffset + carStates[stride + 3];
                    // A fresh object's distance is kept within the lap, since it has no laps of
                    // its own.
                    if (spawnPosition < 0) {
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
            // Shield timer; the flag stays until the count drops below 0, 97 ticks after a start
            // at 96.
            carStates[stride + 12]--;
            if (carStates[stride + 12] < 0) {
                carStates[stride + 12] = 0;
                carStates[stride + 9] &= ~(1<<12);
            }
        }
        if ((carStates[stride + 9] & (1<<14)) != 0) {
            // Recovery timer for bit 14, 12 ticks long, during which drawUnit makes the racer
            // blink and collisions skip it.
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
            // low bits equal 1. Either counts only beyond roadWidth/2 + 12 whole units.
            if ((carStates[stride + 1] < -(roadWidth<<7) - 3072 && (edgeTile & 0xe0) == 32) || (carStates[stride + 1] > (roadWidth<<7) + 3072 && (edgeTile & 7) == 1)) {
                // Falls: speed, steering and timer are cleared and bit 2 is set. With roadWidth
                // 150 the edge test sits at ±(19200 + 3072), 87 whole units.
                carStates[stride + 10] = carStates[stride + 6] = carStates[stride + 4] = 0;
                carStates[stride + 9] |= (1<<2);
                if (carIndex == cameraRacer && playerFinished == 0) playSound((byte)0x02, 0x01, VOLUME_LEVELS[volumeIndex], 1);
            }
        } else {
            // Fallen: wait, then put the car back on the road
            carStates[stride + 6] = carStates[stride + 4] = 0;
            // A fallen racer loses its bump, boost and shield bits (4, 9 and 12).
            carStates[stride + 9] &= ~0x1210;
            // Fell off an edge (bit 3 clear): after seven ticks it is put back at x 0 with 12
            // recovery ticks.
            if ((carStates[stride + 9] & (1<<3)) == 0) {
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
            // Counts ticks spent down.
            carStates[stride + 10]++;
        }

        // ── Speed limits: player (index 0) vs AI ─────────────────────────
        if (carIndex == 0) {
            // Above its kind's topSpeeds cap, car 0 loses 0x20 speed per tick.
            if (carStates[0 * 19 + 6] > topSpeeds[carStates[0 * 19 + 0]]) carStates[0 * 19 + 6] -= 0x20;
            // Boost for racer 0 while it is not fallen: speed is held at 0xe00 and bit 10 is set
            // on each tick the boost lasts.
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
            // AI pacing against racer 0 while on the ground. More than 0x6000 ahead, it drops
            // toward 0x780; more than 0x6000 behind, it gains 0x20 a tick up to 0xa00; otherwise
            // it settles toward 0x800.
            if (carStates[stride + 2] <= 0) {
                if ((carStates[stride + 8] - 0x6000) > carStates[8]) {
                    if (carStates[stride + 6] > 0x780) carStates[stride + 6] -= 0x40;
                } else if (carStates[stride + 8] < carStates[8] - 0x6000) {
                    if (carStates[stride + 6] < 0xa00) carStates[stride + 6] += 0x20;
                } else {
                    if (carStates[stride + 6] > 0x800) carStates[stride + 6] -= 0x40;
                }
            }
            // AI boost runs at 0xc00 and burns two timer ticks per tick.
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
        // Lateral speed may not exceed four times forward speed, so a stopped racer cannot slide.
        if (Math.abs(carStates[stride + 4]) > carStates[stride + 6] * 4) if (carStates[stride + 4] < 0) carStates[stride + 4] = -carStates[stride + 6] * 4; else carStates[stride + 4] = carStates[stride + 6] * 4;
        // Friction takes a quarter each tick: 1000 becomes 750.
        carStates[stride + 4] -= carStates[stride + 4]>>2;
        // Then the second steeringTable value of the kind caps lateral speed.
        if (Math.abs(carStates[stride + 4]) > steeringTable[carStates[stride + 0] * 2 + 1]) if (carStates[stride + 4] < 0) carStates[stride + 4] = -steeringTable[carStates[stride + 0] * 2 + 1]; else carStates[stride + 4] = steeringTable[carStates[stride + 0] * 2 + 1];

        // Outward push of the bend: curvature times speed / 16, so curvature 10 at speed 2048
        // pushes 1280 per tick.
        int curveDrift = roadProfile[(carStates[stride + 3] >> 16) % roadProfile.length] * carStates[stride + 6] / 16;
        // Racers slowed by the coin countdown steer and drift at half rate.
        if (!((carStates[stride + 9] & (1<<11)) != 0 || coins == 0)) {
            carStates[stride + 1] += carStates[stride + 4]>>1;
            curveDrift >>= 1;
        } else carStates[stride + 1] += carStates[stride + 4];
        // Lean shown by drawUnit.
        carStates[stride + 7] = carStates[stride + 4];
        // Players always feel the drift; an AI with bit 17 ignores it and shows it as lean when
        // not steering.
        if (aiControlled == 0 || (carStates[stride + 9] & 0x20000) == 0) carStates[stride + 1] -= curveDrift; else { if (carStates[stride + 4] == 0) carStates[stride + 7] = curveDrift; }
        // Hard road limit of roadWidth/2 + 36 whole units; outward lateral speed is dropped there.
        if (Math.abs(carStates[stride + 1]) > ((roadWidth/2)+0x24)<<8) {
            if (carStates[stride + 1] > 0) {
                carStates[stride + 1] = ((roadWidth/2)+0x24)<<8;
                if (carStates[stride + 4] > 0) carStates[stride + 4] = 0;
            } else {
                carStates[stride + 1] = -(((roadWidth/2)+0x24)<<8);
                if (carStates[stride + 4] < 0) carStates[stride + 4] = 0;
            }
        }

        // Skid: on the ground, steering with more than twice the kind's step in the direction of
        // the drift, while the drift is above half the lateral speed, sets bit 0 and costs 0x40
        // speed.
        if (carStates[stride + 2] == 0 && (((curveDrift > 0 && carStates[stride + 4] > ((steeringTable[carStates[stride + 0] << 1] << 1))) && curveDrift > (carStates[stride + 4] >> 1)) || (curveDrift < 0 && carStates[stride + 4] < -((steeringTable[carStates[stride + 0] << 1] << 1)) && curveDrift < (carStates[stride + 4] >> 1)))) {
            carStates[stride + 9] |= (1);
            carStates[stride + 6] -= 0x40;
        }
        // Past roadWidth/2 whole units the car is off-road (bit 1) and slows by 0x80 steps while
        // above 0x300.
        if (Math.abs(carStates[stride + 1]>>7) > roadWidth) {
            carStates[stride + 9] |= (1<<1);
            if (carStates[stride + 6] > 0x300) carStates[stride + 6] -= 0x80;
            // Off-road rumble on about half the ticks, only for the watched racer still driving.
            if (carIndex == cameraRacer && playerFinished == 0 && (carStates[stride + 9] & (1<<2)) == 0 && carStates[stride + 6] > 0 && (effectRandom.nextInt() & 1) != 0) vibrate(100, 166L);
        }
        if (carStates[stride + 6] < 0) carStates[stride + 6] = 0;
        // Gravity takes 0x300 a tick from vertical speed, and landing halves it and turns it
        // upward. A launch at 0xd00 peaks after four ticks at height 5632, which is 22 pixels, and
        // lands on the eighth.
        carStates[stride + 5] -= 0x300;
        carStates[stride + 2] += carStates[stride + 5];
        if (carStates[stride + 2] < 0) {
            carStates[stride + 2] = 0;
            carStates[stride + 5] = -carStates[stride + 5] / 2;
        }
        // Distance along the race; halved on the ground for racers slowed by the coin countdown.
        if (carStates[stride + 2] <= 0 && !((carStates[stride + 9] & (1<<11)) != 0 || coins == 0)) carStates[stride + 8] += carStates[stride + 6]>>1; else carStates[stride + 8] += carStates[stride + 6];
        carStates[stride + 3] = (carStates[stride + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);

        // ── Obstacles under the car ───────────────────────────────────────
        int obstacleIndex;
        // Starts from the last event beginning at or before 12 units ahead; + binds before >>.
        for (obstacleIndex = trackEvents.length - 2; obstacleIndex >= 0 && trackEvents[obstacleIndex] > carStates[stride + 3] + 3072 >> 8; obstacleIndex -= 2) {}
        // Then walks back over every event whose end reaches past 12 units behind.
        for (; obstacleIndex >= 0 && trackEvents[obstacleIndex] + (trackEvents[obstacleIndex + 1] & 0xff) > carStates[stride + 3] - 3072 >> 8; obstacleIndex -= 2) {
            // Events on cooldown are skipped.
            if (cooldowns[obstacleIndex >> 1] - raceTick <= 0) {
                int obstacleX = trackEvents[obstacleIndex + 1] >> 24 << 8;
                int obstacleType = trackEvents[obstacleIndex + 1] >> 16 & 0xff;
                int obstacleWidth;
                if (obstacleType == 5) {
                    // Type 5 spans the whole road, from -roadWidth/2 with width roadWidth.
                    obstacleX = -roadWidth / 2 << 8;
                    obstacleWidth = roadWidth;
                } else if (obstacleType == 6) {
                    obstacleWidth = trackEvents[obstacleIndex + 1] >> 8 & 0xff;
                } else {
                    obstacleWidth = spriteWidth[obstacleType];
                }
                obstacleWidth <<= 8;
                int obstacleEnd = trackEvents[obstacleIndex] + (trackEvents[obstacleIndex + 1] & 0xff);
                if (obstacleType == 5) {
                    if (carStates[stride + 1] - 5120 < obstacleX + obstacleWidth && carStates[stride + 1] - 5120 + 10240 > obstacleX && carStates[stride + 2] == 0 && (carStates[stride + 3] >> 8) < trackEvents[obstacleIndex] + (trackEvents[obstacleIndex + 1] & 0xff) / 4) {
                        if (carStates[stride + 6] < 2560) carStates[stride + 6] = 2560;
                        carStates[stride + 5] = 0xd00;
                    } else if (carStates[stride + 2] == 0) {
                        if ((carStates[stride + 9] & (1<<2)) == 0) {
                            if ((carStates[stride + 3] >> 8) < trackEvents[obstacleIndex] + (trackEvents[obstacleIndex + 1] & 0xff) / 4) {
                                carStates[stride + 3] = trackEvents[obstacleIndex] + (trackEvents[obstacleIndex + 1] & 0xff) / 4 << 8;
                                carStates[stride + 8] = carStates[stride + 8] / (roadProfile.length << 16) * (roadProfile.length << 16) + carStates[stride + 3];
                            }
                            carStates[stride + 10] = 0;
                            carStates[stride + 6] = 0;
                            carStates[stride + 4] = 0;
                            carStates[stride + 9] &= ~0x1218;
                            carStates[stride + 9] |= (1<<2);
                            if (carIndex == cameraRacer && playerFinished == 0) playSound((byte)0x02, 0x01, VOLUME_LEVELS[volumeIndex], 1);
                        } else {
                            carStates[stride + 6] = 0;
                            carStates[stride + 4] = 0;
                            if (carStates[stride + 10] > 6) {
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
                        break;
                    }
                    if (obstacleType == 127 && (carStates[stride + 9] & 0xc0) == 0) {
                        cooldowns[obstacleIndex >> 1] = raceTick + 3*16;
                        carStates[stride + 9] |= (1<<6);
                        carStates[stride + 16] = 12;
                        if (carIndex == cameraRacer && playerFinished == 0) playSound((byte)0x01, 0x01, VOLUME_LEVELS[volumeIndex], 1);
                    }
                    break;
                }
            }
        }

        // ── Pairwise collision resolution ─────────────────────────────────
        for (int otherIndex = 0; otherIndex < carIndex; otherIndex++) {
            int other = otherIndex * 19;
            if (((carStates[stride + 9] & ((1<<14)+(1<<2))) == 0 && (carStates[other + 9] & ((1<<14)+(1<<2))) == 0) && carStates[stride + 3] + 3072 > carStates[other + 3] - 3072 && carStates[stride + 3] - 3072 < carStates[other + 3] + 3072 && carStates[stride + 1] - 5120 < carStates[other + 1] - 5120 + 10240 && carStates[stride + 1] - 5120 + 10240 > carStates[other + 1] - 5120) {
                int bumpKind;
                if (coins == 0 || ((carStates[stride + 9] & ((1<<11)))) == (carStates[other + 9] & ((1<<11)))) {

                    carStates[stride + 9] |= (1<<4);
                    carStates[other + 9] |= (1<<4);

                    if (carStates[stride + 13] - 5120 < carStates[other + 13] - 5120 + 10240 && carStates[stride + 13] - 5120 + 10240 > carStates[other + 13] - 5120) {
                        if (carStates[stride + 14] + 3072 > carStates[other + 14] - 3072 && carStates[stride + 14] - 3072 < carStates[other + 14] + 3072) {
                            bumpKind = 3;
                        } else {
                            bumpKind = 1;
                        }
                    } else {
                        bumpKind = 2;
                    }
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
                        if (carIndex == cameraRacer && playerFinished == 0) vibrate(100, 166L);
                    }
                    if ((bumpKind & 1) != 0) {
                        if (carStates[stride + 3] > carStates[other + 3]) {carStates[other + 6] = carStates[stride + 6] - 128; carStates[stride + 3] = carStates[other + 3] + 3072 + 3072 + 2;}
                        else { carStates[stride + 6] = carStates[other + 6] - 128; carStates[other + 3] = carStates[stride + 3] + 3072 + 3072 + 2;}
                        if (carStates[other + 6] < 0) carStates[other + 6] = 0;
                        if (carStates[stride + 6] < 0) carStates[stride + 6] = 0;
                    }
                    if ((bumpKind & 2) != 0) {
                        if (Math.abs(carStates[stride + 4]) < Math.abs(carStates[other + 4])) {
                            if (stride == 0) carStates[stride + 4] = carStates[other + 4];
                            else carStates[stride + 4] = carStates[other + 4]<<2;
                            carStates[other + 4] = -(carStates[other + 4]>>1);
                            if (carStates[stride + 1] < carStates[other + 1]) carStates[stride + 1] = carStates[other + 1] - 10240 - 2;
                            else carStates[stride + 1] = carStates[other + 1] + 10240 + 2;
                        } else {
                            if (otherIndex == 0) carStates[other + 4] = carStates[stride + 4];
                            else carStates[other + 4] = carStates[stride + 4]<<2;
                            carStates[stride + 4] = -(carStates[stride + 4]>>1);
                            if (carStates[other + 1] < carStates[stride + 1]) carStates[other + 1] = carStates[stride + 1] - 10240 - 2;
                            else carStates[other + 1] = carStates[stride + 1] + 10240 + 2;
                        }
                    }
                } else {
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

    public void updateSprites() {
        for (int sprite = 4; sprite < 12; sprite++) {
            int base = sprite * 19;
            if (this.carStates[base + 3] != Integer.MIN_VALUE) {
                if (this.carStates[base + 0] == 142) {
                    // Steer towards the nearest player entity ahead in draw order
                    int target;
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
                    this.carStates[base + 3] = (this.carStates[base + 8] + (roadProfile.length << 16)) % (roadProfile.length << 16);
                }
                // Find a player entity colliding with this one
                int player;
                for (player = 0; player < 4 && ((this.carStates[player * 19 + 9] & 0x4004) != 0
                        || this.carStates[base + 3] <= this.carStates[player * 19 + 3] - 3072
                        || this.carStates[base + 3] >= this.carStates[player * 19 + 3] + 3072
                        || this.carStates[base + 1] >= this.carStates[player * 19 + 1] - 5120 + 10240
                        || this.carStates[base + 1] <= this.carStates[player * 19 + 1] - 5120); player++) {
                }
                if (player < 4) {
                    this.carStates[base + 3] = Integer.MIN_VALUE;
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
            lineLength = (lineLength << 8) - ((lineStart << 8) - cameraPos) / 3 >> 8;
        }
        if (lineStart < lineDepth[horizonY] % (roadProfile.length << 8) && lineStart + lineLength >= lineDepth[265] % (roadProfile.length << 8)) {
            int row;
            for (row = horizonY; row < 266 && lineDepth[row] > lineStart + lineLength; row++) {
            }
            for (; row < 266 && lineDepth[row] >= lineStart; row++) {
                scr.setColor(0xFFFFFF);
                scr.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                scr.setColor(0);
                int stripe;
                if (lineLength > 3) {
                    stripe = lineDepth[row] / (lineLength / 4) & 1;
                } else {
                    stripe = 0;
                }
                for (; stripe < 8; stripe += 2) {
                    scr.drawLine(lineX[row] + (lineWidth[row] * stripe >> 3), row, lineX[row] + (lineWidth[row] * (stripe + 1) >> 3), row);
                }
            }
        }
        int feature;
        for (feature = trackEvents.length - 2; feature >= 0 && trackEvents[feature] > (cameraPos >> 8) + 96; feature -= 2) {
        }
        for (int index = feature; index >= 0; index -= 2) {
            if (trackEvents[index] + (trackEvents[index + 1] & 0xFF) < cameraPos >> 8) {
                for (; index > 0 && trackEvents[index] + (roadProfile.length << 8) + (trackEvents[index + 1] & 0xFF) - 96 >= cameraPos >> 8; index -= 2) {
                }
            }
            // A feature is shown once raceTick has reached its cooldowns entry, which is indexed
            // per pair. Zero-length features are sprites and are left to the merge loop below.
            if ((trackEvents[index + 1] & 0xFF) != 0 && cooldowns[index >> 1] - raceTick <= 0) {
                int start = trackEvents[index];
                int offset = trackEvents[index + 1] >> 24;
                int length = trackEvents[index + 1] & 0xFF;
                int param = trackEvents[index + 1] >> 8 & 0xFF;
                if (start < cameraPos >> 8 && start + length < cameraPos >> 8) {
                    start += roadProfile.length << 8;
                }
                if (start > cameraPos >> 8) {
                    length = (length << 8) - ((start << 8) - cameraPos) / 2 >> 8;
                }
                if (start < lineDepth[horizonY] && start + length >= lineDepth[265]) {
                    if ((trackEvents[index + 1] & 0xFF0000) == 327680) {
                        int row;
                        for (row = horizonY; row < 266 && lineDepth[row] > start + length; row++) {
                        }
                        if (param == 0) {
                            scr.setColor(0);
                            for (; row < 266 && lineDepth[row] >= start + length / 4; row++) {
                                scr.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                            }
                        } else if (param == 1) {
                            for (; row < 266 && lineDepth[row] >= start + length / 4; row++) {
                                int depth = lineDepth[row] - (cameraPos >> 8);
                                scr.setColor(207 + (depth >> 1 << 16 | depth >> 1 << 8 | depth >> 1));
                                scr.drawLine(0, row, 240, row);
                                int shade = (effectRandom.nextInt() & 0x3F) + 192;
                                scr.setColor(shade << 16 | shade << 8 | 0xFF);
                                int sparkleX = effectRandom.nextInt() % 240;
                                scr.drawLine(sparkleX, row, sparkleX, row);
                            }
                        }
                        for (; row < 266 && lineDepth[row] >= start; row++) {
                            int phase = lineDepth[row] - raceTick * 4;
                            int green;
                            // Triangle wave over 32 steps: rising 128..248, then falling back.
                            // Phase 5 gives 168 and phase 21 gives 208. raceTick * 4 makes it
                            // scroll.
                            if ((phase & 0x10) == 0) {
                                green = 128 + ((phase & 0xF) << 3);
                            } else {
                                green = 248 - ((phase & 0xF) << 3);
                            }
                            scr.setColor(green << 8);
                            scr.drawLine(lineX[row], row, lineX[row] + lineWidth[row], row);
                        }
                    } else {
                        int row;
                        for (row = horizonY; row < 266 && lineDepth[row] > start + length; row++) {
                        }
                        for (; row < 266 && lineDepth[row] >= start; row++) {
                            // roadWidth divides here and at the roadside distance, so it must be
                            // at least 2.
                            int left = lineX[row] + (lineWidth[row] >> 1) + offset * lineWidth[row] / roadWidth;
                            int width = param * lineWidth[row] / roadWidth;
                            int phase = lineDepth[row] - raceTick * 4;
                            int red;
                            if ((phase & 0x10) == 0) {
                                red = 128 + ((phase & 0xF) << 3);
                            } else {
                                red = 248 - ((phase & 0xF) << 3);
                            }
                            scr.setColor(red << 16);
                            scr.drawLine(left, row, left + width, row);
                        }
                    }
                }
            }
        }
        // Roadside objects, placed pseudo-randomly per block of the track
        int spacing = 42;
        for (int slot = 0; slot < 6 && (tileFlags[0] & 0x18) != 24; ++slot) {
            int block = (cameraPos >> 8) / spacing + (slot >> 1);
            random.setSeed(block);
            int position = block * spacing + Math.abs(random.nextInt()) % spacing;
            roadsidePositions[slot] = position << 8;
            byte flags = tileFlags[(position >> 8) % roadProfile.length];
            int distance = Math.abs(random.nextInt()) % (roadWidth * 6 / 8);
            if ((slot & 1) == 0) {
                // The shift applies after the sum, so this is (distance + roadWidth / 2 + 36) in
                // 8.8 fixed point.
                roadsideXs[slot] = distance + (roadWidth / 2 + 36) << 8;
                if ((flags & 7) == 0 || (flags & 7) == 3) {
                    roadsideSprites[slot] = 81;
                } else if ((flags & 7) == 2 || (flags & 7) == 4 || (flags & 7) == 5) {
                    roadsideSprites[slot] = 95;
                    roadsidePositions[slot] = block * spacing + (spacing >> 1) << 8;
                    roadsideXs[slot] = (roadWidth / 2 + 36) + ((roadWidth / 2 + 36) >> 1) << 8;
                } else {
                    roadsideSprites[slot] = 74;
                }
                continue;
            }
            roadsideXs[slot] = -distance - (roadWidth / 2 + 36) << 8;
            if ((flags & 0xE0) == 0 || (flags & 0xE0) == 96) {
                roadsideSprites[slot] = 81;
            } else if ((flags & 0xE0) == 64 || (flags & 0xE0) == 128 || (flags & 0xE0) == 160) {
                roadsideSprites[slot] = 88;
                roadsidePositions[slot] = block * spacing + (spacing >> 1) << 8;
                roadsideXs[slot] = -(roadWidth / 2 + 36 + ((roadWidth / 2 + 36) >> 1) << 8);
            } else {
                roadsideSprites[slot] = 74;
            }
            if (roadsidePositions[slot] <= roadsidePositions[slot - 1]) continue;
            int swap = roadsidePositions[slot];
            roadsidePositions[slot] = roadsidePositions[slot - 1];
            roadsidePositions[slot - 1] = swap;
        }
        for (int first = 0; first < 12; ++first) {
            for (int second = first + 1; second < 12; ++second) {
                if (!(carStates[drawOrder[first] * 19 + 3] < carStates[drawOrder[second] * 19 + 3])) continue;
                int swap = drawOrder[first];
                drawOrder[first] = drawOrder[second];
                drawOrder[second] = swap;
            }
        }
        for (int first = 0; first < 4; ++first) {
            for (int second = first + 1; second < 4; ++second) {
                if (!(carStates[trackOrder[first] * 19 + 3] < carStates[trackOrder[second] * 19 + 3])) continue;
                int swap = trackOrder[first];
                trackOrder[first] = trackOrder[second];
                trackOrder[second] = swap;
            }
        }
        // Draw track features, entities and roadside objects back to front
        int sprite = 0;
        int roadside = 5;
        while (feature >= 0) {
            if (trackEvents[feature] + (trackEvents[feature + 1] & 0xFF) < cameraPos >> 8) {
                while (feature > 0 && trackEvents[feature] + (roadProfile.length << 8) + (trackEvents[feature + 1] & 0xFF) - 96 >= cameraPos >> 8) {
                    feature -= 2;
                }
            }
            // Only zero-length features that raceTick has reached are drawn as sprites here.
            // Features with a length are road bands, drawn above.
            if ((trackEvents[feature + 1] & 0xFF) != 0 || cooldowns[feature >> 1] - raceTick > 0) {
                feature -= 2;
                continue;
            }
            int position = trackEvents[feature] << 8;
            if (position < cameraPos) {
                position += roadProfile.length << 8;
            }
            int x = trackEvents[feature + 1] >> 24 << 8;
            int height = (trackEvents[feature + 1] >> 8 & 0xFF) << 8;
            int type = trackEvents[feature + 1] >> 16 & 0xFF;
            int source = 0;
            if (sprite < 12 && carStates[drawOrder[sprite] * 19 + 3] < cameraPos + 24576 && carStates[drawOrder[sprite] * 19 + 3] >> 8 > position) {
                position = carStates[drawOrder[sprite] * 19 + 3];
                x = carStates[drawOrder[sprite] * 19 + 1];
                height = carStates[drawOrder[sprite] * 19 + 2];
                type = carStates[drawOrder[sprite] * 19 + 0];
                source = 1;
            }
            if (roadside >= 0 && roadsidePositions[roadside] > position && (tileFlags[0] & 0x18) != 24) {
                position = roadsidePositions[roadside];
                x = roadsideXs[roadside];
                height = 0;
                type = roadsideSprites[roadside];
                source = 2;
            }
            if (type > 3 || type < 0) {
                if (type == 127) {
                    // Type 127 bobs over an 8-frame cycle, adding 1,2,3,4,5,4,3,2 pixels in 8.8
                    // units. For example, raceTick 6 adds 3 << 8.
                    if ((raceTick & 4) == 0) {
                        height += 1 + (raceTick & 3) << 8;
                    } else {
                        height += 5 - (raceTick & 3) << 8;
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
            int position = roadsidePositions[roadside];
            int x = roadsideXs[roadside];
            int height = 0;
            int type = roadsideSprites[roadside];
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
                    if ((raceTick & 4) == 0) {
                        height += 1 + (raceTick & 3) << 8;
                    } else {
                        height += 5 - (raceTick & 3) << 8;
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
            int scale = distance / 13;
            if (scale < 0) {
                scale = 0;
            } else if (scale > 6) {
                scale = 6;
            }
            int segment = (position >> 16) % roadProfile.length;
            int groundY = 266 - distance * 380 / (distance + 512);
            int spriteY = groundY - ((height >> 8) - (height >> 8) * distance / 112);
            int lateral = x >> 8;
            // Curvature accumulates quadratically. Past segmentRemainder it continues from curveOffset
            // with slope curveSlope. The result is shifted down by 10 to get pixels.
            int curve = distance < segmentRemainder ? (distance + 1) * (distance * this.roadProfile[segment]) / 2 : (distance + 1 - segmentRemainder) * ((distance - segmentRemainder) * this.roadProfile[segment]) / 2 + curveOffset + curveSlope * (distance - segmentRemainder);
            // Road centre is x = 120 on the 240-wide screen, shifted by cameraX. Lateral offsets
            // narrow towards distance 112.
            int screenX = 120 - (cameraX >> 8) + (curve >> 10) + (lateral - lateral * distance / 112);
            // Shadow on the ground when the sprite is in the air
            if (groundY != spriteY) {
                this.drawSprite(screenX, groundY, 16 + scale, 0, this.scr, this.offScr, 240, 266);
            }
            if (spriteId < 0) {
                this.drawSprite(screenX, spriteY, spriteId - scale, 0, this.scr, this.offScr, 240, 266);
            } else {
                this.drawSprite(screenX, spriteY, spriteId + scale, 0, this.scr, this.offScr, 240, 266);
            }
        }
    }

    public void drawUnit(int unit) {
        int base = unit * 19;
        // Units with bit 0x4000 set are drawn only on even raceTick values, which makes them
        // blink.
        if ((carStates[base + 9] & 0x4000) == 0 || (raceTick & 1) == 0) {
            int dist = carStates[base + 3] - cameraPos >> 8;
            if (dist < 0) {
                dist += roadProfile.length << 8;
            }
            if (dist < 96) {
                int level = dist / 13;
                level--;
                if (coins != 0 && (carStates[base + 9] & 0x800) == 0 && (72 - coins > 10 && coins > 10 || (raceTick & 1) == 0)) {
                    level += 3;
                }
                if (level < 0) {
                    level = 0;
                } else if (level > 6) {
                    level = 6;
                }
                int roadIndex = (carStates[base + 3] >> 16) % roadProfile.length;
                int baseY = 266 - dist * 380 / (dist + 512);
                int wheelY = baseY - ((carStates[base + 2] >> 8) - (carStates[base + 2] >> 8) * dist / 112);
                int lateral = carStates[base + 1] >> 8;
                int curve;
                // Road bend offset. Before segmentRemainder it grows with the square of the distance;
                // after it, a new square term is added to curveOffset plus a linear curveSlope term.
                if (dist < segmentRemainder) {
                    curve = (dist + 1) * (dist * roadProfile[roadIndex]) / 2;
                } else {
                    curve = (dist + 1 - segmentRemainder) * ((dist - segmentRemainder) * roadProfile[roadIndex]) / 2 + curveOffset + curveSlope * (dist - segmentRemainder);
                }
                int x = 120 - (cameraX >> 8) + (curve >> 10) + (lateral - lateral * dist / 112);
                if ((carStates[base + 9] & 4) != 0 && (carStates[base + 9] & 8) == 0) {
                    int variant = carStates[base + 10] >> 1;
                    if ((tileFlags[0] & 0x18) == 24) {
                        if (variant < 3) {
                            drawSprite(x, baseY, 166 + variant, 0, scr, offScr, 240, 266);
                        }
                    } else if (variant < 3) {
                        drawSprite(x, baseY, 161 + variant, 0, scr, offScr, 240, 266);
                    }
                } else {
                    if (level < 1) {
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
                                    wheelY += random.nextInt() % bob % 2;
                                }
                                bob = random.nextInt() % bob % 2;
                            }
                        } else if (carStates[base + 5] > 0) {
                            bob = 1;
                        } else {
                            bob = -1;
                        }
                        drawSprite(x, baseY, 16 + level, 0, scr, offScr, 240, 266);
                        int shift = carStates[base + 7] >> 8;
                        if (shift > 9) {
                            shift = 9;
                        }
                        if (shift < -9) {
                            shift = -9;
                        }
                        drawSprite(x + shift, wheelY, 11 + level, 0, scr, offScr, 240, 266);
                        drawSprite(x, wheelY + bob, carStates[base + 0] * 11 + 23 + 2 + variant + level * 5, 0, scr, offScr, 240, 266);
                        if ((carStates[base + 9] & 0x1000) != 0 && (96 - carStates[base + 12] > 10 && carStates[base + 12] > 10 || (raceTick & 1) == 0)) {
                            drawSprite(x, wheelY, 67 + level, 0, scr, offScr, 240, 266);
                        } else {
                            drawSprite(x, wheelY, 1 + level, 0, scr, offScr, 240, 266);
                        }
                        if (carStates[base + 6] != 0) {
                            int cycle = topSpeeds[carStates[base + 0]] - carStates[base + 6] >> 8;
                            if (cycle < 1) {
                                cycle = 1;
                            }
                            if ((raceTick / cycle & 1) != 0) {
                                drawSprite(x, wheelY, 0 + level, 0, scr, offScr, 240, 266);
                            }
                        }
                        if ((carStates[base + 9] & 1) != 0) {
                            if (carStates[base + 7] > 0) {
                                drawSprite(x, wheelY, 8 + level + raceTick % 3, 0, scr, offScr, 240, 266);
                            } else {
                                drawSprite(x, wheelY, 12 + level + raceTick % 3, 0, scr, offScr, 240, 266);
                            }
                        }
                        if ((carStates[base + 9] & 2) != 0 && carStates[base + 6] != 0) {
                            int cycle = topSpeeds[carStates[base + 0]] - carStates[base + 6] >> 8;
                            if (cycle < 1) {
                                cycle = 1;
                            }
                            if ((raceTick / cycle & 1) != 0) {
                                if ((raceTick & 2) != 2) {
                                    drawSprite(x, wheelY, 8 + level + raceTick % 3, 0, scr, offScr, 240, 266);
                                } else {
                                    drawSprite(x, wheelY, 12 + level + raceTick % 3, 0, scr, offScr, 240, 266);
                                }
                            }
                        }
                        if ((carStates[base + 9] & 0x6404) == 1024 && (raceTick & 1) == 0) {
                            drawSprite(x, wheelY, 15 + level, 0, scr, offScr, 240, 266);
                        }
                    } else {
                        drawSprite(x, baseY, 16 + level, 0, scr, offScr, 240, 266);
                        drawSprite(x, wheelY, carStates[base + 0] * 11 + 23 + 5 - 1 + level, 0, scr, offScr, 240, 266);
                        if ((carStates[base + 9] & 0x1000) != 0) {
                            drawSprite(x, wheelY, 67 + level, 0, scr, offScr, 240, 266);
                        } else {
                            drawSprite(x, wheelY, 1 + level, 0, scr, offScr, 240, 266);
                        }
                        if ((carStates[base + 9] & 0x200) != 0 && level < 3 && (raceTick & 1) == 0) {
                            drawSprite(x, wheelY, 15, 0, scr, offScr, 240, 266);
                        }
                    }
                    if ((carStates[base + 9] & 4) != 0 && (carStates[base + 9] & 8) != 0) {
                        int variant = 149 + level + (raceTick & 1);
                        if (variant > 155) {
                            variant = 155;
                        }
                        drawSprite(x + effectRandom.nextInt() % 12, wheelY + effectRandom.nextInt() % 5, variant, 0, scr, offScr, 240, 266);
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
        data[7] = (byte) volumeIndex;
        data[6] = (byte) hintCount;
        data[5] = (byte) vibrationSetting;
        data[8] = language;
        writeInt(9, data, 0);
        if (saveRecord("S0", 0, 9, data) != 9) {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings() {
        byte[] data = loadRecord("S0", 0);
        if (data != null && (readSaveFlags() & 1) != 0) {
            musicMode = data[4];
            volumeIndex = data[7];
            hintCount = data[6];
            vibrationSetting = data[5];
            language = data[8];
        } else {
            musicMode = 1;
            volumeIndex = 1;
            hintCount = 1;
            vibrationSetting = 0;
        }
    }

    public void saveTables() {
        // Layout: 0..3 length 487; 4..6 playerName; 7..246 recordTimes (60 ints); 247..426 recordNames
        // (60 x 3 chars); 427..486 recordCharacterTable (60 bytes). The cells are stored row-major with n =
        // row * 5 + col.
        byte[] data = new byte[487];
        for (int k = 0; k < 3; k++) {
            data[4 + k] = (byte) playerName[k];
        }
        int n = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                writeInt(recordTimes[row][col], data, 7 + 4 * col + row * 4 * 5);
                data[427 + n] = recordCharacterTable[row][col];
                for (int k = 0; k < 3; k++) {
                    data[247 + n * 3 + k] = (byte) recordNames[row][col][k];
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
                playerName[k] = (char) data[4 + k];
            }
            int n = 0;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 5; col++) {
                    recordTimes[row][col] = readInt(data, 7 + 4 * col + row * 4 * 5);
                    recordCharacterTable[row][col] = data[427 + n];
                    for (int k = 0; k < 3; k++) {
                        recordNames[row][col][k] = (char) data[247 + n * 3 + k];
                    }
                    n++;
                }
            }
            return;
        }
        // With no valid record, every cell becomes -1 with empty text. playerName is left as it
        // was.
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 5; col++) {
                recordTimes[row][col] = -1;
                recordCharacterTable[row][col] = 0;
                for (int k = 0; k < 3; k++) {
                    recordNames[row][col][k] = '\0';
                }
            }
        }
    }

    public void saveProgress() {
        // Layout: 0..3 length 32; 4..6 cupMode, cupRace, character; 7..22 cupPoints;
        // 23..26 cupOrder; 27..30 unlockMask; 31 cupsUnlocked.
        byte[] data = new byte[32];
        data[4] = (byte) cupMode;
        data[5] = (byte) cupRace;
        data[6] = (byte) character;
        for (int k = 0; k < 4; k++) {
            writeInt(cupPoints[k], data, 7 + 4 * k);
            data[23 + k] = (byte) cupOrder[k];
        }
        writeInt(unlockMask, data, 27);
        data[31] = (byte) cupsUnlocked;
        writeInt(32, data, 0);
        if (saveRecord("S2", 0, 32, data) != 32) {
            writeInt(0, data, 0);
            saveRecord("S2", 0, 4, data);
        }
    }

    public void loadProgress() {
        byte[] data = loadRecord("S2", 0);
        if (data != null && (readSaveFlags() & 4) != 0) {
            cupMode = data[4];
            cupRace = data[5];
            character = data[6];
            for (int k = 0; k < 4; k++) {
                cupPoints[k] = readInt(data, 7 + 4 * k);
                cupOrder[k] = data[23 + k];
            }
            unlockMask = readInt(data, 27);
            cupsUnlocked = data[31];
        } else {
            cupMode = 0;
            cupRace = 0;
            character = 0;
            for (int k = 0; k < 4; k++) {
                cupPoints[k] = 0;
                cupOrder[k] = k;
            }
        }
        // resultPending is reset whether or not the record loaded.
        resultPending = 0;
    }

    public void releaseImages() {
        for (int k = 0; k < 15; k++) {
            blockImages[k] = null;
        }
        freeTexts();
        System.gc();
    }

    public int addTextBlock(Graphics graphics, int index, int row, int rowY, int extra1, int extra2, int color, int align, int width) {
        int textHeight = drawWrappedText(texts[index], null, 120, 0, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE, 24, width, -1, 0, 0) + 1;
        int lineHeight = textHeight + 2;
        int paddedHeight = textHeight + 7 >> 3 << 3;
        int textY = paddedHeight - lineHeight >> 1;
        // Every item's width comes from the static maxLineWidth plus a 6-pixel margin, rounded up
        // to a multiple of 8. It does not depend on this call's result.
        int itemWidth = maxLineWidth + 6 + 7 >> 3 << 3;
        if (align == 0) {
            blockPositions[row << 1] = 15;
        } else if (align == 2) {
            blockPositions[row << 1] = 230 - itemWidth - 5;
        } else {
            blockPositions[row << 1] = 5 + (width - itemWidth >> 1);
        }
        blockPositions[(row << 1) + 1] = rowY;
        blockImages[row] = createBlankImage(blockImages[row], itemWidth, paddedHeight);
        Graphics itemGraphics = blockImages[row].getGraphics();
        itemGraphics.setColor(color);
        itemGraphics.fillRect(0, 0, blockImages[row].getWidth(), blockImages[row].getHeight());
        itemGraphics.setColor(0);
        itemGraphics.drawRect(0, 0, blockImages[row].getWidth() - 1, blockImages[row].getHeight() - 1);
        drawWrappedText(texts[index], itemGraphics, blockImages[row].getWidth() >> 1, textY + 1, Graphics.TOP | Graphics.HCENTER, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE, 24, width, -1, 1, 0);
        blockStarts[row << 1] = blockPositions[row << 1];
        blockStarts[(row << 1) + 1] = blockPositions[(row << 1) + 1];
        // Starting point for the slide-in animation: off the right edge (3), off the left edge
        // (2), above the top (0) or below y 266 (1). The home position stays in blockPositions.
        if (textEffect == 3) {
            blockStarts[row << 1] = 10 + width;
        } else if (textEffect == 2) {
            blockStarts[row << 1] = -itemWidth;
        } else if (textEffect == 0) {
            blockStarts[(row << 1) + 1] = -paddedHeight;
        } else if (textEffect == 1) {
            blockStarts[(row << 1) + 1] = 266;
        }
        blockSizes[row << 1] = itemWidth;
        blockSizes[(row << 1) + 1] = paddedHeight;
        return paddedHeight;
    }

    public void drawTextBlock(int index, boolean highlight) {
        int x = blockPositions[index << 1];
        int y = blockPositions[(index << 1) + 1];
        if (transitionPhase == 0) {
            // Mode 0 slides from the start point to home over transitionTick 0..10. Mode 2 slides
            // from home back toward the start point over 0..5.
            x = blockStarts[index << 1] + transitionTick * (x - blockStarts[index << 1]) / 10;
            y = blockStarts[(index << 1) + 1] + transitionTick * (y - blockStarts[(index << 1) + 1]) / 10;
        } else if (transitionPhase == 2) {
            x += transitionTick * (blockStarts[index << 1] - x) / 5;
            y += transitionTick * (blockStarts[(index << 1) + 1] - y) / 5;
        }
        if (highlight && index == selection) {
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
        scr.drawImage(blockImages[index], x, y + scrollY, 0);
        // Recorded positions leave out scrollY.
        anchorPositions[index << 1] = x;
        anchorPositions[(index << 1) + 1] = y;
    }

    public int showMenu(Graphics graphics, int baseIndex, int itemTotal, int extra1, int extra2, int color, int align) {
        if (menuReady == 0) {
            if (drawTick == 0) {
                for (int clearIndex = 0; clearIndex < 15; clearIndex++) {
                    blockImages[clearIndex] = null;
                }
                textBlockCount = 0;
            }
            System.gc();
            int top = this.contentTop;
            if (textBlockCount != 0) {
                top = blockPositions[1 + (textBlockCount - 1 << 1)] + blockSizes[1 + (textBlockCount - 1 << 1)] + 2;
            }
            selection = stateSelections[appState];
            addTextBlock(graphics, baseIndex + textBlockCount, textBlockCount, top, extra1, extra2, color, align, 230);
            scrollY = 0;
            scrollTarget = 0;
            textBlockCount++;
            if (textBlockCount != itemTotal) {
                return 128;
            }
            int limit = 261;
            // If the finished list ends above y 261, it is moved down by half the free space so it
            // sits centred in the area below contentTop.
            if (blockPositions[1 + (textBlockCount - 1 << 1)] + blockSizes[1 + (textBlockCount - 1 << 1)] < limit) {
                int shift = limit - this.contentTop - (blockPositions[1 + (textBlockCount - 1 << 1)] + blockSizes[1 + (textBlockCount - 1 << 1)] - blockPositions[1]);
                for (int k = 0; k < textBlockCount; k++) {
                    blockPositions[1 + (k << 1)] += shift >> 1;
                    if (textEffect == 2 || textEffect == 3) {
                        blockStarts[1 + (k << 1)] += shift >> 1;
                    }
                }
            }
            menuReady = 1;
            transitionTick = 0;
        }
        // scrollY moves half of the remaining distance toward scrollTarget on each call.
        // scrollTarget scrolls up just enough to keep the cursor's item above y 261.
        if (transitionPhase == 1) {
            if (selection != -1) {
                scrollTarget = 0;
                if (blockPositions[(selection << 1) + 1] + blockSizes[(selection << 1) + 1] > 261) {
                    scrollTarget = 261 - (blockPositions[(selection << 1) + 1] + blockSizes[(selection << 1) + 1]);
                }
            }
            int scrollDelta = scrollY - scrollTarget;
            if (scrollDelta != 0) {
                scrollY -= scrollDelta >> 1;
            }
        }
        for (int k = 0; k < textBlockCount; k++) {
            drawTextBlock(k, true);
        }
        // Return codes: -1 for flag 0x80, the cursor index on select (0x10), otherwise selection |
        // 0x80 while browsing. The cursor wraps at both ends.
        if (selection != -1) {
            if ((pressedKeys & 0x80) != 0) {
                return -1;
            }
            if ((pressedKeys & 8) != 0) {
                selection++;
            } else if ((pressedKeys & 4) != 0) {
                selection--;
            } else if ((pressedKeys & 0x10) != 0) {
                return selection;
            }
            if (selection < 0) {
                selection = itemTotal - 1;
            } else if (selection == itemTotal) {
                selection = 0;
            }
            return selection | 0x80;
        }
        if ((pressedKeys & 4) != 0) {
            scrollTarget += 8;
        } else if ((pressedKeys & 8) != 0) {
            scrollTarget -= 8;
        } else if ((currentKeys & 4) != 0) {
            scrollTarget += 2;
        } else if ((currentKeys & 8) != 0) {
            scrollTarget -= 2;
        } else if (pressedKeys != 0) {
            return -1;
        }
        // Free scrolling is allowed only when the first item is taller than the space below
        // contentTop. The offset is kept between 0 and the value that puts that item's bottom at y
        // 261.
        if (blockSizes[1] > 266 - this.contentTop) {
            if (scrollTarget + blockPositions[1] + blockSizes[1] + 5 < 266) {
                scrollTarget = 261 - blockPositions[1] - blockSizes[1];
            }
            if (scrollTarget > 0) {
                scrollTarget = 0;
            }
        } else {
            scrollTarget = 0;
        }
        return 0;
    }

    // Text entry: digit keys cycle through their character tables, directions move or change the current character.
    public int editName(char[] chars, int maxLength) {
        if (drawTick == 0) {
            cursorPosition = 0;
            nameBuffer = new StringBuffer().append(chars);
            return 0;
        }
        if (pressedKeys != 0) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                // Digit keys '0'..'9' use texts[65..74].
                StringBuffer digitChars = texts[keyCode - Canvas.KEY_NUM0 + 65];
                if (lastDigitKey != keyCode) {
                    if (lastDigitKey != 0 && cursorPosition < maxLength - 1) {
                        cursorPosition++;
                    }
                    keyRepeatCount = 0;
                    lastDigitKey = keyCode;
                    // digitKeyTick records when the digit key was pressed, and the idle timeout below
                    // is measured from it.
                    digitKeyTick = drawTick;
                }
                nameBuffer.setCharAt(cursorPosition, digitChars.charAt(keyRepeatCount % digitChars.length()));
                return 0;
            }
            lastDigitKey = 0;
            if (keyCode == Canvas.KEY_POUND) {
                return -1;
            }
            if (keyCode == Canvas.KEY_STAR) {
                return 1;
            }
            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                return 1;
            }
            String symbols = texts[64].toString();
            // Canvas game actions: LEFT and RIGHT move the edit position, and UP and DOWN step
            // through texts[64], wrapping at both ends.
            if (cursorPosition > 0 && gameAction == Canvas.LEFT) {
                cursorPosition--;
            }
            if (cursorPosition < maxLength - 1 && gameAction == Canvas.RIGHT) {
                cursorPosition++;
            }
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                int index = symbols.indexOf(nameBuffer.charAt(cursorPosition));
                index++;
                if (gameAction == Canvas.DOWN) {
                    index -= 2;
                }
                if (index >= symbols.length()) {
                    index = 0;
                }
                if (index < 0) {
                    index = symbols.length() - 1;
                }
                nameBuffer.setCharAt(cursorPosition, symbols.charAt(index));
                return 0;
            }
        } else if (drawTick - digitKeyTick > 15 && cursorPosition < maxLength - 1 && lastDigitKey != 0) {
            lastDigitKey = 0;
            keyRepeatCount = 0;
            cursorPosition++;
        }
        return 128;
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        setVolume(0, 0);
        setVolume(1, 0);
        stopSound(0);
        stopSound(1);
        stopVibrate();
        paused = true;
        System.gc();
    }

    public void showNotify() {
        System.gc();
    }

    public void initialize() {
        initPlayers(2, 5);
        try {
            loadSound((byte) 0);
            loadSound((byte) 1);
            loadSound((byte) 2);
            loadSound((byte) 3);
            loadSound((byte) 4);
        } catch (Exception e) {}
        pressedKeyQueue = new int[16];
        releasedKeyQueue = new int[16];
        clearPressedUntilReleased();
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("Data.dat");
            // Skips 5 x 76 zero-terminated strings at the start of the file, then reads the next
            // five as languageNames.
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 76; col++) {
                    for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {}
                }
            }
            languageNames = new StringBuffer[5];
            for (int row = 0; row < 5; row++) {
                languageNames[row] = new StringBuffer();
                for (int read = resourceAsStream.read(); read != 0; read = resourceAsStream.read()) {
                    languageNames[row].append((char) read);
                }
            }
            resourceAsStream.close();
        } catch (IOException e) {}
        loadTextTable(midlet.getAppProperty("Kaolink-Language").charAt(0) - 48);
        loadSprites("Data.dat", "", 6053);
        stateSelections = new int[32];
        blockPositions = new int[30];
        blockStarts = new int[30];
        anchorPositions = new int[30];
        blockSizes = new int[30];
        blockImages = new Image[15];
        barValues = new int[3];
        recordCharacters = new byte[5];
        unlockMask = 7;
        playerName = new char[3];
        recordCharacterTable = new byte[12][5];
        recordNames = new char[12][5][3];
        recordTimes = new int[12][5];
        playerName[0] = '.';
        playerName[1] = '.';
        playerName[2] = '.';
        cupPoints = new int[4];
        cupOrder = new int[4];
        character = 0;
        track = 0;
        loadSettings();
        lineX = new int[267];
        lineWidth = new int[267];
        lineDepth = new int[267];
        random = new Random();
        effectRandom = new Random();
        midlet.state = 0;
    }

    // Canvas of the game: draws the race and the menus, and steps between the screens.

    public void paint(Graphics g) {
        drawTick++;
        if (paused) {
            clearPressedUntilReleased();
            pauseSelection = 1;
            drawTick = 0;
        }
        paused = false;
        scr = g;
        offScr = g;
        if (lastAppState != appState) {
            clearPressedUntilReleased();
            appStatePrev = lastAppState;
            lastAppState = appState;
            drawTick = 0;
        }
        if (appState == 0) {
            updateKeys();
        } else {
            advanceKeys();
        }
        if (appState == 0) {
            if (pauseSelection == 0) {
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 1;
                    clearPressedUntilReleased();
                }
                midlet.updateInterval = 83L;
                updateEntity(0, playerFinished | autoDrive);
                updateEntity(1, 1);
                updateEntity(2, 1);
                updateEntity(3, 1);
                updateSprites();
                // When coins runs out, flag 0x800 is cleared on all racers together.
                if (coins != 0) {
                    coins--;
                    if (coins == 0) {
                        for (int racer = 0; racer < 4; racer++) {
                            carStates[racer * 19 + 9] &= ~0x800;
                        }
                    }
                }
                // camera follows the watched racer along the track
                int targetZ = carStates[cameraRacer * 19 + 3] - 5120;
                // Positions are 16.16 over track entries, so a lap is roadProfile.length << 16.
                // Example: 40 entries give a lap of 2621440. The camera aims 5120 behind the
                // watched racer, wrapping across the lap start.
                if (targetZ < 0) {
                    targetZ += roadProfile.length << 16;
                }
                int lead = targetZ - cameraPos;
                if (lead < 0) {
                    lead += roadProfile.length << 16;
                }
                if (lead > topSpeeds[carStates[cameraRacer * 19 + 0]] && lead < 24576) {
                    targetZ = cameraPos + topSpeeds[carStates[cameraRacer * 19 + 0]] + (lead - topSpeeds[carStates[cameraRacer * 19 + 0]]) / 4;
                }
                int deltaX = carStates[cameraRacer * 19 + 1] - cameraX;
                cameraX += deltaX / 4;
                // Keeps cameraPos in [0, lap length). Adding one lap first makes the remainder
                // non-negative.
                cameraPos = (targetZ + (roadProfile.length << 16)) % (roadProfile.length << 16);
                cameraSpeed = carStates[cameraRacer * 19 + 6];
                int clearRow = 0;
                while (clearRow < 266) {
                    lineWidth[clearRow++] = 0;
                }
                horizonY = 267;
                horizonDepth = 106;
                int depthBase = cameraPos >> 8;
                segmentRemainder = 256 - (depthBase & 0xff);
                curveSlope = segmentRemainder * roadProfile[(depthBase >> 8) % roadProfile.length];
                curveOffset = (segmentRemainder + 1) * (segmentRemainder * roadProfile[(depthBase >> 8) % roadProfile.length]) / 2;
                int depth = 0;
                // project road lines, coarser steps farther away
                for (; depth < 24; depth += 1) {
                    int segment = (depth + depthBase >> 8) % roadProfile.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * roadProfile[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * roadProfile[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 36; depth += 2) {
                    int segment = (depth + depthBase >> 8) % roadProfile.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * roadProfile[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * roadProfile[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 48; depth += 3) {
                    int segment = (depth + depthBase >> 8) % roadProfile.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * roadProfile[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * roadProfile[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                for (; depth < 96; depth += 4) {
                    int segment = (depth + depthBase >> 8) % roadProfile.length;
                    int screenY = 266 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int bend;
                        if (depth < segmentRemainder) {
                            bend = (depth + 1) * (depth * roadProfile[segment]) / 2;
                        } else {
                            bend = (depth + 1 - segmentRemainder) * ((depth - segmentRemainder) * roadProfile[segment]) / 2 + curveOffset + curveSlope * (depth - segmentRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 120 - (cameraX >> 8) + (bend >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + depthBase;
                    }
                }
                int lastDepth = 95;
                int lastSegment = (lastDepth + depthBase >> 8) % roadProfile.length;
                int lastScreenY = 266 - lastDepth * 380 / (lastDepth + 512);
                if (lastScreenY >= 0 && horizonY > lastScreenY) {
                    int lastBend;
                    if (lastDepth < segmentRemainder) {
                        lastBend = (lastDepth + 1) * (lastDepth * roadProfile[lastSegment]) / 2;
                    } else {
                        lastBend = (lastDepth + 1 - segmentRemainder) * ((lastDepth - segmentRemainder) * roadProfile[lastSegment]) / 2 + curveOffset + curveSlope * (lastDepth - segmentRemainder);
                    }
                    horizonY = lastScreenY;
                    horizonDepth = lastDepth;
                    lineWidth[lastScreenY] = roadWidth - roadWidth * lastDepth / 112;
                    lineX[lastScreenY] = 120 - (cameraX >> 8) + (lastBend >> 10) - lineWidth[lastScreenY] / 2;
                    lineDepth[lastScreenY] = lastDepth + depthBase;
                }
                skyLineY = lastScreenY - spriteHeight[backdropSprite];
                backgroundScroll -= carStates[cameraRacer * 19 + 4];
                if (backgroundScroll < 0) {
                    backgroundScroll += 51200;
                } else if (backgroundScroll >= 51200) {
                    backgroundScroll -= 51200;
                }
                if ((tileFlags[0] & 0x18) == 24) {
                    skyLineY += 10;
                    scr.setColor(0);
                    int groundTop = skyLineY + spriteHeight[backdropSprite];
                    scr.fillRect(0, groundTop, 240, 266 - groundTop);
                }
                drawSprite(-200 + (backgroundScroll >> 8), skyLineY, backdropSprite, 0, scr, offScr, 240, 266);
                drawSprite(backgroundScroll >> 8, skyLineY, backdropSprite, 0, scr, offScr, 240, 266);
                drawSprite(200 + (backgroundScroll >> 8), skyLineY, backdropSprite, 0, scr, offScr, 240, 266);
                scr.setColor(skyColor);
                scr.fillRect(0, 0, 240, skyLineY);
                // effectRandom is reseeded every frame but its seed changes only on even
                // drawTicks, so each sparkle pattern holds for two frames.
                if ((drawTick & 1) == 0) {
                    sparkleSeed = effectRandom.nextInt();
                }
                effectRandom.setSeed(sparkleSeed);
                int stripeBit = lineDepth[horizonY] ^ 0x100;
                // 65280 lies outside the byte range, so it never equals a tileFlags entry and the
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
                    if (done != 0 || blockDepth != (lineDepth[row] & ~0xff)) {
                        if (stripeBit != (lineDepth[blockStart] & 0x100)) {
                            stripeBit = lineDepth[blockStart] & 0x100;
                            if (segmentFlags != tileFlags[(lineDepth[blockStart] >> 8) % roadProfile.length]) {
                                segmentFlags = tileFlags[(lineDepth[blockStart] >> 8) % roadProfile.length];
                                widthJitter = 0;
                                shiftJitter = 0;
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
                                leftImage = (segmentFlags & 0xe0) >> 5;
                                rightImage = (segmentFlags & 7) >> 0;
                                if ((segmentFlags & 0x18) == 0) {
                                    roadColor = 11248711;
                                } else if ((segmentFlags & 0x18) == 8) {
                                    roadColor = 13546813;
                                }
                            }
                        }
                        // When tileFlags[0] has style 24, no side images are drawn on any block.
                        // The black ground fill done earlier stands in for them.
                        if ((tileFlags[0] & 0x18) != 24) {
                            scr.setClip(0, blockStart, blockRight, row);
                            scr.drawImage(sideImages[leftImage], 0, horizonY, 0);
                            scr.setClip(blockRight, blockStart, 240 - blockRight, row);
                            scr.drawImage(sideImages[rightImage], 0, horizonY, 0);
                        }
                        scr.setClip(0, 0, 240, 266);
                        for (int y = blockStart; y < row + done; y++) {
                            random.setSeed(lineDepth[y] / 2);
                            int jitter = random.nextInt() % 10 * lineWidth[y] / roadWidth;
                            int shade = lineDepth[y] - (cameraPos >> 8);
                            int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                            int left = lineX[y] + jitter * shiftJitter;
                            int width = lineWidth[y] + jitter * widthJitter;
                            if ((segmentFlags & 0x18) == 16) {
                                if (y < 265 && (lineDepth[y] & 0x10) != (lineDepth[y + 1] & 0x10)) {
                                    scr.setColor(5263440 + shadeColor - 2105376);
                                    scr.drawLine(left, y, left + width, y);
                                } else {
                                    scr.setColor(5263440 + shadeColor);
                                    scr.drawLine(left, y, left + width, y);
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
                                }
                            } else if ((segmentFlags & 0x18) == 24) {
                                if (y < 265 && (lineDepth[y] & 0x10) != (lineDepth[y + 1] & 0x10)) {
                                    scr.setColor(13586448 + shadeColor - 2105360);
                                } else {
                                    scr.setColor(13586448 + shadeColor);
                                }
                                scr.drawLine(left, y, left + width, y);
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
                            if ((segmentFlags & 0x18) != 24 && ((segmentFlags & 0xe0) == 32 || (segmentFlags & 7) == 1)) {
                                int brightness = (effectRandom.nextInt() & 0x3f) + 192;
                                scr.setColor(brightness << 16 | brightness << 8 | 0xff);
                                if ((segmentFlags & 0xe0) == 32) {
                                    int sparkleX = left + effectRandom.nextInt() % 10 * width / roadWidth;
                                    int sparkleLength = effectRandom.nextInt() % 6 * width / roadWidth;
                                    scr.drawLine(sparkleX - sparkleLength, y, sparkleX + sparkleLength, y);
                                    int dotX = effectRandom.nextInt() % 240;
                                    if (dotX < sparkleX) {
                                        scr.drawLine(dotX, y, dotX, y);
                                    }
                                }
                                if ((segmentFlags & 7) == 1) {
                                    int sparkleX = left + width - effectRandom.nextInt() % 10 * width / roadWidth;
                                    int sparkleLength = effectRandom.nextInt() % 6 * width / roadWidth;
                                    scr.drawLine(sparkleX - sparkleLength, y, sparkleX + sparkleLength, y);
                                    int dotX = effectRandom.nextInt() % 240;
                                    if (dotX > sparkleX) {
                                        scr.drawLine(dotX, y, dotX, y);
                                    }
                                }
                            }
                        }
                        blockDepth = lineDepth[row] & ~0xff;
                        blockStart = row;
                        blockRight = 0;
                    }
                    if (lineX[row] > blockRight) {
                        blockRight = lineX[row];
                    }
                    row++;
                }
                renderFrame();
                cloudScroll1 -= carStates[cameraRacer * 19 + 4] / 2;
                cloudScroll2 -= carStates[cameraRacer * 19 + 4] / 3;
                cloudScroll3 -= carStates[cameraRacer * 19 + 4] / 4;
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
                if (track < 4) {
                    layerSprite = 184;
                } else {
                    layerSprite = 181;
                }
                int layerY1 = skyLineY - spriteHeight[layerSprite] - 24;
                drawSprite(-176 + (cloudScroll1 >> 8), layerY1, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(cloudScroll1 >> 8, layerY1, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (cloudScroll1 >> 8), layerY1, layerSprite, 0, scr, offScr, 240, 266);
                layerSprite--;
                int layerY2 = layerY1 - spriteHeight[layerSprite];
                drawSprite(-176 + (cloudScroll2 >> 8), layerY2, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(cloudScroll2 >> 8, layerY2, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (cloudScroll2 >> 8), layerY2, layerSprite, 0, scr, offScr, 240, 266);
                layerSprite--;
                int layerY3 = layerY2 - spriteHeight[layerSprite];
                drawSprite(-176 + (cloudScroll3 >> 8), layerY3, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(cloudScroll3 >> 8, layerY3, layerSprite, 0, scr, offScr, 240, 266);
                drawSprite(176 + (cloudScroll3 >> 8), layerY3, layerSprite, 0, scr, offScr, 240, 266);
                if (playerFinished == 0) {
                    int lap = carStates[cameraRacer * 19 + 8] / (roadProfile.length << 16);
                    if (lap > 2) {
                        lap = 2;
                    }
                    drawSprite(208, hudY + 27, 115 + lap, 0, scr, offScr, 240, 266);
                    drawSprite(218, hudY + 27, 125, 0, scr, offScr, 240, 266);
                    drawSprite(228, hudY + 27, 117, 0, scr, offScr, 240, 266);
                    if ((carStates[cameraRacer * 19 + 9] & 0xc0) != 0) {
                        drawSprite(2, hudY + 27, 109 + (carStates[cameraRacer * 19 + 16] >> 8), 0, scr, offScr, 240, 266);
                    }
                    // order racers by distance covered
                    for (int first = 0; first < 4; first++) {
                        for (int second = first + 1; second < 4; second++) {
                            if (carStates[ranking[first] * 19 + 8] < carStates[ranking[second] * 19 + 8]) {
                                int held = ranking[first];
                                ranking[first] = ranking[second];
                                ranking[second] = held;
                            }
                        }
                    }
                    for (int place = 0; place < 4; place++) {
                        int base = ranking[place] * 19;
                        int slide = (50 + 35 * place << 8) - carStates[base + 15];
                        carStates[base + 15] += slide / 4;
                        drawSprite(carStates[base + 15] >> 8, hudY + 2, 105 + carStates[base + 0], 0, scr, offScr, 240, 266);
                        if ((raceTick & 1) == 0 && (carStates[base + 9] & 0xc) == 12) {
                            drawSprite((carStates[base + 15] >> 8) + 11, hudY + 2 + 10, 149, 0, scr, offScr, 240, 266);
                        }
                    }
                    scr.setColor(16777215);
                    scr.fillRect(2 + spriteWidth[109] + 2, hudY + (27 + spriteHeight[109] / 2) - 2,
                            240 - (2 + spriteWidth[109] + 2) - 10 - 10 - 10 - 2 - 2, 6);
                    scr.setColor(0);
                    scr.fillRect(2 + spriteWidth[109] + 2, hudY + (27 + spriteHeight[109] / 2),
                            240 - (2 + spriteWidth[109] + 2) - 10 - 10 - 10 - 2 - 2, 2);
                    for (int racer = 0; racer < 4; racer++) {
                        if (racer != cameraRacer && carStates[cameraRacer * 19 + 8] / (roadProfile.length << 16) == carStates[racer * 19 + 8] / (roadProfile.length << 16)) {
                            int markerX = (carStates[racer * 19 + 3] >> 8)
                                    * (240 - (2 + spriteWidth[109] + 2) - 10 - 10 - 10 - 2 - 2 - spriteWidth[169])
                                    / (roadProfile.length << 8);
                            drawSprite(2 + spriteWidth[109] + 2 + markerX, hudY + (27 + spriteHeight[109] / 2), 170, 0, scr, offScr, 240, 266);
                        }
                    }
                    if ((raceTick & 1) == 0) {
                        int markerX = (carStates[cameraRacer * 19 + 3] >> 8)
                                * (240 - (2 + spriteWidth[109] + 2) - 10 - 10 - 10 - 2 - 2 - spriteWidth[169])
                                / (roadProfile.length << 8);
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
                            drawSprite(rowX + spriteWidth[114] * 4 + 4, hudY + rowY, 105 + carStates[finishOrder[place] * 19 + 0], 0, scr, offScr, 240, 266);
                        }
                    } else {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int rowX = (240 - spriteWidth[114] * 9 - spriteWidth[105] - 4) / 2;
                            int rowY = (266 - hudY - (spriteHeight[105] + 2) * 4) / 2 + place * (spriteHeight[105] + 2);
                            int ticks = carStates[finishOrder[place] * 19 + 18];
                            if (ticks > 71999) {
                                ticks = 71999;
                            }
                            drawSprite(rowX, hudY + rowY, 105 + carStates[finishOrder[place] * 19 + 0], 0, scr, offScr, 240, 266);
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
                            for (int place = 1; place <= 4; place++) {
                                if (carStates[ranking[place - 1] * 19 + 17] == -1) {
                                    finishOrder[finishedCount] = ranking[place - 1];
                                    carStates[ranking[place - 1] * 19 + 17] = finishedCount++;
                                    carStates[ranking[place - 1] * 19 + 18] = ((roadProfile.length << 16) * 3 - carStates[ranking[place - 1] * 19 + 8])
                                            / topSpeeds[carStates[ranking[place - 1] * 19 + 0]] + raceTick - 48;
                                }
                            }
                        }
                        appState = 10;
                        appStatePending = 10;
                    }
                }
                if (raceTick >= 48) {
                    for (int racer = 0; racer < 4; racer++) {
                        if (carStates[racer * 19 + 17] == -1 && carStates[racer * 19 + 8] / (roadProfile.length << 16) >= 3
                                && carStates[racer * 19 + 3] > 36864) {
                            finishOrder[finishedCount] = racer;
                            carStates[racer * 19 + 17] = finishedCount++;
                            carStates[racer * 19 + 18] = raceTick - 48;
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
                    if (raceTick == 36) {
                        for (int racer = 0; racer < 4; racer++) {
                            carStates[racer * 19 + 9] &= ~0x2000;
                        }
                    }
                    drawSprite(120, hudY + (266 - hudY) / 2, 177, 0, scr, offScr, 240, 266);
                    int countdownSprite = 178;
                    int countdownStep = 1 + raceTick / 12;
                    drawSpriteRect(120, hudY + (266 - hudY) / 2, countdownSprite, spriteWidth[countdownSprite] * countdownStep / 4, spriteHeight[countdownSprite], 0, scr, offScr, 240, 266);
                }
                // After the player finishes, sound 0 is started on channel 0 whenever neither
                // channel reports STARTED.
                if (playerFinished == 1 && getSoundState(1) != Player.STARTED && getSoundState(0) != Player.STARTED) {
                    playSound((byte) 0, 0, VOLUME_LEVELS[volumeIndex], -1);
                }
                raceTick++;
            } else {
                midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                int itemCount;
                if (cupMode != 0) {
                    itemCount = 4;
                } else {
                    itemCount = 3;
                }
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 0;
                    midlet.setSoftKeys(midlet.pauseCommand, null);
                    clearPressedUntilReleased();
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
                        midlet.setSoftKeys(midlet.pauseCommand, null);
                        clearPressedUntilReleased();
                        drawTick = -1;
                    } else if (pauseSelection == 2) {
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
                scr.drawString(pauseTexts[0].toString(), 120, textY, Graphics.TOP | Graphics.HCENTER);
                textY += 48;
                for (int item = 1; item < itemCount; item++) {
                    if (item == pauseSelection) {
                        scr.setColor(16777215);
                    } else {
                        scr.setColor(7368816);
                    }
                    scr.drawString(pauseTexts[0 + item].toString(), 120, textY, Graphics.TOP | Graphics.HCENTER);
                    textY += 24;
                }
            }
        } else {
            if (appState == 10) {
                resultPending = 1;
                if (cupMode != 0) {
                    cupRace++;
                    lastAppState = 14;
                    appStatePending = 14;
                    appState = 14;
                } else {
                    // find the place of the new time among the best times of the track
                    recordRank = 0;
                    while (recordRank < 5 && recordTimes[track][recordRank] != -1 && recordTimes[track][recordRank] <= carStates[18]) {
                        recordRank++;
                    }
                    if (recordRank != 5) {
                        for (int slot = 4; slot > recordRank; slot--) {
                            recordTimes[track][slot] = recordTimes[track][slot - 1];
                            recordCharacterTable[track][slot] = recordCharacterTable[track][slot - 1];
                            for (int letter = 0; letter < 3; letter++) {
                                recordNames[track][slot][letter] = recordNames[track][slot - 1][letter];
                            }
                        }
                        recordTimes[track][recordRank] = carStates[18];
                        recordCharacterTable[track][recordRank] = (byte) character;
                        for (int letter = 0; letter < 3; letter++) {
                            recordNames[track][recordRank][letter] = playerName[letter];
                        }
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
                    int languageCode = (stateSelections[30] & 0x7f) + 48;
                    loadTextTable(midlet.getAppProperty("Kaolink-Language").indexOf(languageCode));
                }
                transitionTick = 0;
                if (appStatePrev == 2 || appStatePrev == 0 || appStatePrev == -1) {
                    tileImage = createBlankImage(tileImage, 32, 32);
                    Graphics tileGraphics = tileImage.getGraphics();
                    tileGraphics.setColor(-2963713);
                    tileGraphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                    tileGraphics.setColor(-4873729);
                    tileGraphics.fillRect(0, 0, 16, 16);
                    tileGraphics.fillRect(16, 16, 16, 16);
                    headerOffset = -spriteHeight[165];
                    this.contentTop = spriteHeight[165] + spriteHeight[172] + 5;
                    menuTick = 0;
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
                        if (headerOffset >= 0 || pressedKeys != 0) {
                            transitionPhase = 1;
                            headerOffset = 0;
                            pressedKeys = 0;
                        }
                    }
                } else if (transitionPhase == 2) {
                    headerOffset -= headerOutSpeed;
                    if (headerOffset <= -spriteHeight[165] || pressedKeys != 0) {
                        headerOffset = -spriteHeight[165];
                        transitionTick = 5;
                        pressedKeys = 0;
                    }
                } else if (drawTick != 0) {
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
                    midlet.setSoftKeys(null, null);
                    scr.setColor(-1);
                    scr.fillRect(0, 0, 240, 266);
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
                    midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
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
                    midlet.setSoftKeys(midlet.startCommand, null);
                    scr.setColor(-6314504);
                    scr.fillRect(0, 0, 240, 266);
                    drawSprite(240 - spriteWidth[187] >> 1, 266 - spriteHeight[187] >> 1, 187, 0, scr, offScr, 240, 266);
                }
                if (pressedKeys != 0) {
                    if (appStatePrev == 3) {
                        appStatePending = 3;
                    } else {
                        appStatePending = 30;
                    }
                }
            } else if (appState == 30) {
                if (drawTick == 0) {
                    stateSelections[appState] = language;
                    StringBuffer languageList = new StringBuffer().append(midlet.getAppProperty("Kaolink-Language"));
                    for (int item = 0; item < 5; item++) {
                        menuTexts[item] = new StringBuffer().append((Object) languageNames[languageList.charAt(item) - 48]);
                    }
                    if (appStatePrev == 23) {
                        midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                    } else {
                        midlet.setSoftKeys(midlet.selectCommand, null);
                    }
                }
                int choice = showMenu(scr, 20, 5, 0, 0, 2147448320, 1);
                if (choice == -1 && appStatePrev == 23) {
                    appStatePending = 23;
                } else if ((choice & 0x80) == 0) {
                    language = (byte) (choice & 0x7f);
                    loadTextTable(midlet.getAppProperty("Kaolink-Language").indexOf(language + 48));
                    if (appStatePrev == 23) {
                        appStatePending = 23;
                    } else {
                        appStatePending = 3;
                    }
                    saveSettings();
                }
            } else if (appState == 3) {
                if (transitionPhase == 0 && drawTick == 0) {
                    midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                    loadTables();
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
                    midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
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
                    barX = 240 + transitionTick * (barX - 240) / 10;
                } else if (transitionPhase == 2) {
                    barX += transitionTick * (240 - barX) / 5;
                }
                int gap = 266 - this.contentTop - spriteHeight[160] - 5 - 3 * (spriteHeight[173] + spriteHeight[156]) >> 2;
                int barY = this.contentTop + spriteHeight[160] + gap;
                for (int stat = 0; stat < 3; stat++) {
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
                    midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                    menuReady = 1;
                    selection = track;
                    textEffect = 0;
                    menuTexts[0] = new StringBuffer().append((selection & 3) + 1);
                    addTextBlock(scr, 45 + (selection >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 230);
                    shakeTimer = 0;
                }
                drawTextBlock(0, false);
                drawSprite(anchorPositions[0] - (spriteWidth[160] >> 1) - 2 - (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 160, 0, scr, offScr, 240, 266);
                drawSprite(anchorPositions[0] + blockSizes[0] + (spriteWidth[160] >> 1) + 2 + (menuTick & 3), anchorPositions[1] + (spriteHeight[160] >> 1), 159, 0, scr, offScr, 240, 266);
                int lockSprite = -1;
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
                        midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                    }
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
                        midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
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
                        midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                        stopSound(0);
                        stateSelections[appState] = vibrationSetting;
                        vibrationPulse = 0;
                    }
                    int choice = showMenu(scr, 43, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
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
                        midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                        stateSelections[25] = volumeIndex;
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
                            midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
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
                            midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                        }
                        int choice = showMenu(scr, 54, cupsUnlocked, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            appStatePending = 6;
                        } else if ((choice & 0x80) == 0) {
                            cupMode = choice + 1;
                            cupRace = 0;
                            for (int slot = 0; slot < 4; slot++) {
                                cupPoints[slot] = 0;
                                cupOrder[slot] = character + slot & 3;
                            }
                            appStatePending = 14;
                        }
                    } else if (appState == 14) {
                        if (drawTick == 0) {
                            midlet.setSoftKeys(midlet.selectCommand, midlet.backCommand);
                        }
                        if (menuReady == 0) {
                            textEffect = 0;
                            addTextBlock(scr, 54 + (cupMode - 1), textBlockCount++, this.contentTop, 0, 0, 2147448320, 1, 230);
                            textEffect = 0;
                            menuTexts[0] = new StringBuffer().append(cupRace).append("/3");
                            addTextBlock(scr, 57, textBlockCount++, this.contentTop + blockSizes[1] + 5, 0, 0, 2147448320, 1, 230);
                            if (cupRace != 0 && resultPending == 1) {
                                // award cup points for the last race and re-sort the standings
                                int points = 4;
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[carStates[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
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
                        } else if ((currentKeys & 8) != 0) {
                            scrollY -= 2;
                        } else if ((pressedKeys & 4) != 0) {
                            scrollY += 8;
                        } else if ((currentKeys & 4) != 0) {
                            scrollY += 2;
                        }
                        if (scrollY <= 266 - listBottom - spriteHeight[105]) {
                            scrollY = 266 - listBottom - spriteHeight[105];
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                    } else if (appState == 15) {
                        if (drawTick == 0) {
                            midlet.setSoftKeys(midlet.selectCommand, null);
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
                            if (cupPoints[cupOrder[place]] == cupPoints[cupOrder[0]]) {
                                tie = 1;
                                if (cupOrder[place] == character) {
                                    won = 1;
                                }
                            }
                        }
                        if (won == 1) {
                            menuTexts[0] = texts[60];
                            winBit = 7 << (cupMode - 1 << 2);
                            if (cupsUnlocked < nextCup && nextCup <= 3) {
                                menuTexts[itemCount] = texts[61];
                                itemCount++;
                            }
                            if (tie == 0) {
                                soleWinBit = 8 << (cupMode - 1 << 2);
                            }
                            if (winBit != 0 && (unlockMask & winBit) == 0) {
                                menuTexts[itemCount] = texts[62];
                                itemCount++;
                            } else if (soleWinBit != 0 && (unlockMask & soleWinBit) == 0) {
                                menuTexts[itemCount] = texts[63];
                                itemCount++;
                            }
                        } else {
                            menuTexts[0] = texts[59];
                            nextCup = cupsUnlocked;
                        }
                        int choice = showMenu(scr, 20, itemCount, 0, 0, 2147448320, 1);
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
                            midlet.setSoftKeys(midlet.selectCommand, null);
                            scr.setColor(-6314504);
                            scr.fillRect(0, 0, 240, 266);
                            drawSprite(240 - spriteWidth[188] >> 1, 266 - spriteHeight[188] >> 1, 188, 0, scr, offScr, 240, 266);
                        }
                        if (pressedKeys != 0) {
                            appStatePending = 3;
                        }
                    } else if (appState == 8) {
                        if (drawTick == 0) {
                            midlet.setSoftKeys(midlet.startCommand, midlet.backCommand);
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
                        midlet.setSoftKeys(midlet.backCommand, null);
                    }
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
                    midlet.setSoftKeys(midlet.selectCommand, null);
                    editName(playerName, 3);
                    stateSelections[26] = track;
                } else {
                    midlet.setSoftKeys(midlet.selectCommand, null);
                }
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
                        // The drawn time has five digits and two separators. The centring of the
                        // name rows assumes the same widths.
                        int tenthsX = dotX + spriteWidth[114 + dotSprite];
                        drawSprite(tenthsX, y + 4, 114 + ticks % 12 * 1000 / 12 / 100, 0, scr, offScr, 240, 266);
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
                            } else if ((currentKeys & 4) != 0) {
                                scrollTarget += 2;
                            } else if ((currentKeys & 8) != 0) {
                                scrollTarget -= 2;
                            } else if ((pressedKeys & 0x10) != 0) {
                                appStatePending = 3;
                            }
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
                                int textWidth = textFont.stringWidth(nameBuffer.toString());
                                int cursorOffset = textFont.stringWidth(nameBuffer.toString().substring(0, cursorPosition));
                                int cursorX = (blockSizes[2 + recordRank << 1] - textWidth >> 1) + blockPositions[2 + recordRank << 1] + cursorOffset - 1;
                                int cursorY = blockPositions[(2 + recordRank << 1) + 1] + 1 + scrollY;
                                scr.setColor(-1);
                                scr.drawRect(cursorX, cursorY, textFont.stringWidth(nameBuffer.toString().substring(cursorPosition, cursorPosition + 1)) + 2,
                                        blockSizes[(2 + recordRank << 1) + 1] - 2);
                            }
                            if (scrollTarget + blockPositions[1 + (recordRank + 2 << 1)] + blockSizes[1 + (recordRank + 2 << 1)] + 5 > 266) {
                                scrollTarget -= 2;
                            }
                            int result = editName(playerName, 3);
                            if ((result & 0x80) == 0) {
                                int textY = blockPositions[3] + blockSizes[3] + (2 + recordRank) * 5 + recordRank * spriteHeight[105] + rowOffset;
                                textEffect = 2;
                                menuTexts[2 + recordRank] = nameBuffer;
                                addTextBlock(scr, 22 + recordRank, 2 + recordRank, textY, 0, 0, 2147448320, 0, 240);
                                int blockLeft = 240 - blockSizes[2 + recordRank << 1] - 5 * spriteWidth[114] - 2 * spriteWidth[124] - spriteWidth[105] - 4 >> 1;
                                blockPositions[2 + recordRank << 1] = blockLeft + spriteWidth[105];
                            }
                            if (result == 1 || result == -1) {
                                playerName[0] = recordNames[selection][recordRank][0] = nameBuffer.charAt(0);
                                playerName[1] = recordNames[selection][recordRank][1] = nameBuffer.charAt(1);
                                playerName[2] = recordNames[selection][recordRank][2] = nameBuffer.charAt(2);
                                saveTables();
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
                    scrollY >>= 1;
                    if (transitionTick == 5) {
                        scrollY = 0;
                        menuReady = 0;
                        appStatePrev = appState;
                        appState = appStatePending;
                        transitionTick = 0;
                        transitionPhase = 0;
                        textBlockCount = 0;
                        textEffect = random.nextInt() % 4;
                        if (textEffect < 0) {
                            textEffect = -textEffect;
                        }
                    }
                }
            }
            if (volumeIndex != 0 && appState != 1 && appState != 22 && appState != 25 && appState != 24 && appState != 0 && getSoundState(0) != Player.STARTED) {
                loadSettings();
                playSound((byte) 0, 0, VOLUME_LEVELS[volumeIndex], -1);
            }
            transitionTick++;
            if (appState == 0) {
                stopSound(0);
                tileImage = null;
                System.gc();
                midlet.setSoftKeys(midlet.pauseCommand, null);
                releaseImages();
                if (appStatePrev != 9) {
                    lastAppState = 0;
                    loadTrack(track, character);
                    drawTick = -1;
                }
            } else if (appStatePending != appState) {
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
                displayedSelection = lastSelection;
                lastSelection = selection;
            }
        }
        updateVibration();
        scr = null;
        offScr = null;
        midlet.busy = 0;
    }
}
