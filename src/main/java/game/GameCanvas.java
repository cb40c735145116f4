package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
  {
     public int menuState = 0;
     public int tick = 0;
     public Graphics graphics;
     public Graphics bufferGraphics;

     // sound players
     public Player players[];
     public byte currentSound;
     public int soundCount = 0;
     public static final int VOLUME_LEVELS[] = {0, 50, 70, 99};

     // vibration
     public int vibrationEnabled = 0;
     public long vibrationEndTime;
     public int vibrating = 0;

     // text rendering
     public static Font textFont;
     public static int maxLineWidth;
     public static StringBuffer textArgs[];

     // key buffering
     public int keyReadIndex;
     public int keyWriteIndex;
     public int heldKeys;
     public int bufferedKeys;
     public int pressedKeyQueue[];
     public int releasedKeyQueue[];
     public int currentKeys;
     public int previousKeys;
     public int newKeys;
     public int lastKeyCode;
     public int lastKeyTick;
     public int keyRepeatCount;

     public int selectedIndex = 0;
     public StringBuffer messageTexts[];
     public StringBuffer texts[];
     public StringBuffer menuTexts[];

     // sprite frames
     public int frameCount;
     public int frameWidths[];
     public int frameHeights[];
     public int frameOffsetsX[];
     public int frameOffsetsY[];
     public byte spriteData[];
     public int frameXs[];
     public int frameYs[];
     public int scrollOffset;
     public Image spriteImage;
     public Image spriteMask;
     public Image backgroundImage = null;
     public String spriteName;

     public int level = 1;
     public int score;
     public int highScore;
     public int lives;
     public byte mapData[];
     public byte saveData[];
     public int tileTypes[];
     public int tileStates[];
     public int tileTimers[];
     public int cursorX;
     public int cursorY;
     public int moveCount;
     public Image tileImages[];
     /**
      * Each of the five rows sums to 100.
      */
     public static final byte CHANCE_TABLE[][] = {{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5},
             {25, 20, 40, 10, 5}, {30, 25, 5, 30, 10}};
     public int counters[];
     public int stage = 1;
     public int timer = 0;
     public int bonus = 0;
     public int combo;
     public int maxCombo;
     public int targetScore;
     public int stageScores[];
     public int boardWidth;
     public int boardHeight;
     public int boardX;
     public int boardY;
     public int cellSize;
     public int animationFrame;
     public int animationTimer = 0;
     public int shakeTimer = 0;
     public int flashTimer = 0;
     public int fadeLevel = 0;
     public int pauseTimer = 0;
     public Random random;
     public Random stageRandom;
     public int selectedX;
     public int selectedY;
     public int targetX;
     public int targetY;
     public int itemXs[];
     public int itemYs[];
     public int itemTypes[];
     public int itemStates[];
     public int itemTimers[];
     public int effectXs[];
     public int effectYs[];
     public int effectTypes[];
     public int effectTimers[];
     public int particleXs[];
     public int grid[][];
     public int particleYs[];
     public int speed = 2;
     public int menuIndex = 0;
     public byte difficulty = 0;
     public byte gameMode = 0;
     public byte soundEnabled = 1;
     public byte paused = 0;
     public byte musicEnabled = 1;
     public byte language;
     public byte tutorialShown = 0;
     public int loadingStep = 0;
     public byte playerIndex;
     public byte resultType = 0;
     public Image logoImage;
     public int scrollY = 0;
     public int messageX;
     public int messageY;
     public int messageTimer = 0;
     public int pageCount;
     public int currentPage = 1;
     public int unlockedStage = 1;
     public int unlockedLevel = 1;
     public int totalScore = 0;
     public int playTime = 0;
     public int rankScores[];
     public int rankLevels[];
     public Image iconImages[];
     public int bonusXs[];
     public int bonusYs[];
     public int bombCount = 2;
     public int hintCells[];
     public int hintTimer;
     public int hintIndex;
     public int colorCounts[];
     public int primaryColors[] = {-65536, -16711936, -16776961};
     public int paletteRgb[] = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
     public int paletteIndex = 0;
     public byte levelData[];
     public int goalCounts[];
     public int goalType;
     public StringBuffer textBuffer;
     public int textScroll;
     public int textLines;
     public int textPage = 1;
     public int blinkTimer = 0;
     public int starCounts[];
     public int loadProgress = 0;
     public int keyDelay;
     public int repeatDelay;
     public char nameChars[];
     public byte levelMaps[][];
     public char charTables[][][];
     public int scoreTable[][];
     private GameMidlet midlet;
     public boolean initialized = false;

     public void initPlayers(int timeOut,int maxPlayers)
     {
       // A count of zero or less leaves players as it was.
       if(maxPlayers<=0)
         return;

       players = new Player[maxPlayers];

       soundCount = maxPlayers;

       currentSound = -1;

       for(int i=0;i<soundCount;i++)
         players[i] = null;
     }

    public void loadSound(byte index) throws IOException
     {
    	// stopSound stops whichever sound is current, whatever index is passed.
    	if (players[index] != null) stopSound(index);

        try {
            InputStream is=getClass().getResourceAsStream("S"+index);

            players[index] = Manager.createPlayer(is,"audio/midi");

            // 200 is Player.REALIZED; the loop spins until realizing has finished.
            players[index].realize();

            // wait until REALIZED
            while(players[index].getState() != 200)
            {
            }

          } catch (Exception e) {
          }
     }

    public void playSound(byte index, int timeOut, int volume,int bRepeat)
     {
    	 // A volume of 0 skips playing and leaves any current sound running.
    	 if (volume == 0)
     	        return;

         if(index > soundCount)
        	 return;

         if (players[index]==null) return ;

       try {
           if(index != currentSound)
           {
        	   // The previous sound is stopped and deallocated before the new one is prefetched. A
        	   // sound that is already current is only stopped and restarted.
        	   stopSound(timeOut);

	            // 300 is Player.PREFETCHED.
	            players[index].prefetch();

	            // wait until PREFETCHED
	            while(players[index].getState() != 300)
	            {
	            }
           }
           else
        	   players[index].stop();

            // A loop count of -1 repeats without end; 0 is rejected and ends in the catch,
            // clearing currentSound.
            players[index].setLoopCount(bRepeat);
   		    players[index].start();

            // This must be set before setVolume, which acts only on currentSound.
            currentSound = index;

   		    setVolume(timeOut, volume);

            } catch (Exception e) {
            	currentSound = -1;
            }
         }

    public void setVolume(int i, int volume)
    {
 	    if (currentSound == -1) return ;

 	    if (players[currentSound]==null) return ;

 	    try {
	           VolumeControl volumeCtrl =(VolumeControl)((Controllable) players[currentSound]).getControl("VolumeControl");
 		       // VolumeControl levels run 0 to 100, and 0 also mutes.
 		       if (volume == 0)
 		          volumeCtrl.setMute(true);
 		       else
 		          volumeCtrl.setMute(false);

 		       volumeCtrl.setLevel(volume);
        } catch (Exception e) {
        }
    }

    public int getSoundState(int timeOut)
    {
        int nState;

        // 100 is the UNREALIZED value, reported when nothing is current. REALIZED and PREFETCHED
        // both report 0, so 0 means stopped and 400 means started.
        if (currentSound == -1) return 100 ;

       try {
	       if (players[currentSound] == null) return 0 ;
           nState = players[currentSound].getState();

	       if (nState == 200) return 0;	//REALIZED
	       else if (nState == 300) return 0;//PREFETCHED
	       else return nState;

       } catch (Exception e) {
    	      // graphics must already be set here.
    	      graphics.setColor(0x00ffffff);
    	      graphics.drawString("GetSoundState Exception!!!", 120, 133, Graphics.TOP | Graphics.HCENTER );
       }
       return 0;
    }

    /**
     * The argument is unused; this always stops currentSound. stop returns the player to
     * PREFETCHED and deallocate to REALIZED, and each is waited for before going on.
     */
    public void stopSound(int i)
    {
 	    if (currentSound == -1) return ;

       try {
    	       if (players[currentSound] != null)
    	       {
    	           players[currentSound].stop();
    	           while(players[currentSound].getState() != 300);

    	           players[currentSound].deallocate();
    	           while(players[currentSound].getState() != 200);
    	       }
       } catch (Exception e) {
       }

       // This is cleared even when stopping threw.
       currentSound = -1;
    }

    public void vibrate(int i,long t)
    {
       if (vibrationEnabled == 0) return;

       try {
    	     midlet.display.vibrate((int)t);
       }
       catch(Exception e) {}

       // The end time is set even if vibrate failed. updateVibration must run regularly for the
       // vibration to stop.
       vibrationEndTime = t + System.currentTimeMillis();

       vibrating = 1;
    }

    public void stopVibrate()
    {
    	vibrating = 0;

        try {
      	     midlet.display.vibrate(0);
        }
        catch(Exception e) {}
    }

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

      // The top byte needs no unsigned fix because its sign-extended bits are shifted out. Bytes
      // 10 00 00 80 (hex) read as 0x80000010.
      value |= data[ptr]<<24;

      return value;
    }

   /**
    * This writes the low byte first, matching readInt, and returns ptr advanced by 4 for chaining.
    */
   public static int writeInt(int value,byte[] data, int ptr)
    {
      data[ptr++] = (byte)(value&0xFF);
      data[ptr++] = (byte)((value>>8)&0xFF);
      data[ptr++] = (byte)((value>>16)&0xFF);
      data[ptr++] = (byte)((value>>24)&0xFF);

      return ptr;
    }

   public static int saveRecord(String esiRecord,int index, int size, byte[] rs)
   {
      int length;
      // Record IDs in a RecordStore start at 1, so slot index is stored as record index+1.
      index++;

   try   {
      RecordStore record = RecordStore.openRecordStore(esiRecord, true);
      // Empty records are added until the target ID exists, since setRecord needs an existing ID.
      for (int count = record.getNumRecords(); count < index; count++)
      {
    	 record.addRecord(null, 0, 0);
      }

      // The old record's size counts as free because setRecord replaces it. The method returns -1
      // when the data would not fit.
      if (record.getSizeAvailable() + record.getRecordSize(index) < size)
      {
          record.closeRecordStore();
          return -1;
      }

      record.setRecord(index,rs, 0,size);
      length = size;

      if(record!=null)
         record.closeRecordStore();

      return length;
   }catch (RecordStoreException e2) { length = -1; }

      return length;
   }

   public static byte[] loadRecord(String esiRecord,int length)
   {
      byte[] rs;
      // This uses the same +1 shift as saveRecord. It returns null if the store or the record does
      // not exist.
      length++;

     try
       {
           RecordStore record = RecordStore.openRecordStore(esiRecord,false);
           if(record.getNumRecords()<length)
             return null;
           rs=record.getRecord(length);

           if(record!=null)
             record.closeRecordStore();
       }
       catch (RecordStoreException e){ rs=null; }

      return rs;
    }

   public static void drawOutlinedString(String a, Graphics graphics, int i, int j,int k)
   {
		// This draws at all nine offsets from -1 to 1, centre included, and the caller then draws
		// over it in the main colour.
		for(int l = -1; l < 2; l++)
		{
			for(int i1 = -1; i1 < 2; i1++)
				graphics.drawString(a, i + l, j + i1, k);
		}
   }

   /**
    * Draws text wrapped to a maximum line width. The part of a word before an '@' ends
    * the line; a word "&n" is replaced by textArgs[n-1].
    * With (mode & 1) each line is first drawn outlined in outlineColor; with (mode & 2)
    * the text is measured first and then drawn vertically centred on y.
    *
    * @return the y coordinate below the last line
    */
   public static int drawWrappedText(StringBuffer stringbuffer, Graphics g, int x, int y, int anchor,
                                     int face, int style, int size, int lineHeight, int maxWidth, int color, int mode, int outlineColor)
   {
      String text = stringbuffer.toString();

  	  textFont = Font.getFont(face, style, size);

  	  // With g null the call only measures.
  	  if (g!=null) g.setFont(textFont);

      int pos = 0;
      int laidOut = 0;
      int textLength = text.length();

      StringBuffer sb = new StringBuffer();

      maxLineWidth = 0;

      int startY = y;

      // measuring pass starts at 0
      if ((mode&0x02) != 0)
         y = 0;

      while (laidOut < textLength){
    	  int space = text.indexOf(" ", pos);
          if (space == -1){
             // With no following space, the last word runs to the end of the text.
             space = text.length()-1;
          }

          String word = text.substring(pos, space+1);

          int breakAt = word.indexOf("@");
          if (breakAt != -1)
          {
             word = word.substring(0, breakAt);
             // This counts the '@' itself, which is never appended to a line.
             laidOut++;
          }
          else if (word.indexOf("&") != -1){
        	  // extract argument number
        	  int argIndex = 0;
        	  int digitEnd;
        	  for (digitEnd = 1; digitEnd < word.length(); digitEnd++){
        		  argIndex = 10 * argIndex + (word.charAt(digitEnd) - 48);
        	  }

        	  String replaceString = textArgs[argIndex-1].toString();

        	  // The placeholder is replaced in text itself and pos does not move, so the next pass
        	  // reads the argument as ordinary words. The removed characters are counted in
        	  // laidOut instead of being taken off textLength, which keeps the two in step. Each
        	  // referenced textArgs entry must be set before drawing, and loadTexts leaves them
        	  // all null.
        	  text = text.substring(0, pos) + replaceString + text.substring(pos+digitEnd);
        	  laidOut += digitEnd;
        	  textLength += replaceString.length();
        	  word = "";
          }
          else {
        	  pos += word.length();
          }

    	  // A line is flushed when adding the word would exceed maxWidth, when the text is used
    	  // up, or at an '@'. An overflowing word is appended after the flush, so it begins the
    	  // new line.
    	  if(textFont.stringWidth(word+sb.toString())+sb.length()*0 > maxWidth
    			  || laidOut+sb.length() >= textLength || breakAt!=-1)
          {
             if (breakAt!=-1){
               if (textFont.stringWidth(word+sb.toString())+sb.length()*0 < maxWidth)
               {
            	 // word still fits on this line
            	 sb.append(word);
            	 // If the part before '@' does not fit, pos stays put and the same word is read
            	 // again to start the next line.
            	 pos += breakAt+1;
               }
               word = "";
             }

    	     if((mode&0x02) == 0)
             {
                if (g != null){
                    if ((mode & 0x01)!= 0){
                       g.setColor(outlineColor);
                       if ((anchor&Graphics.HCENTER)!=0)
                          drawOutlinedString(sb.toString(), g, x-((sb.length()*0)>>1), y+0, anchor);
                       else
                          drawOutlinedString(sb.toString(), g, x, y+0, anchor);
                    }
                    g.setColor(color);

                    if ((anchor&Graphics.HCENTER)!=0)
                       g.drawString(sb.toString(), x-((sb.length()*0)>>1), y+0, anchor);
                    else
                       g.drawString(sb.toString(), x, y+0, anchor);
                }

                // maxLineWidth is updated only in the drawing pass, so after a centred call it
                // holds the widest drawn line.
                int lineLen = textFont.stringWidth(sb.toString())+(sb.length()*0);

                if (lineLen > maxLineWidth){
                    maxLineWidth = lineLen;
                }
             }

             laidOut += sb.length();
             sb.setLength(0);
             y += lineHeight;
          }

          sb.append(word);
      }

      if ((mode&0x02) != 0){
    	  // The measuring pass leaves y equal to the total height of the lines, so the drawing
    	  // pass starts half of it above the given y. Three lines at lineHeight 12 give 36 and
    	  // start 18 above startY. The XOR clears bit 2 so the recursion happens once.
    	  return drawWrappedText(stringbuffer,g,x,startY-(y>>1),anchor,face,style,size,lineHeight,maxWidth,color,mode^0x02,outlineColor);
      }

      return y;
   }

 public void keyReleased(int SCANCODE)
 {
     // Keys map to bits 1 left, 2 right, 4 up and 8 down. Corner digits combine two, so 1 gives
     // 4|1 = 5 and 9 gives 8|2 = 10. * sends 48 = 16|32 and FIRE sends 80 = 16|64. This must match
     // keyPressed bit for bit so a release clears what the press set.
     if (SCANCODE==49) // 1
         releaseKey(5);
     else if (SCANCODE==50) // 2
         releaseKey(4);
     else if (SCANCODE==51) // 3
         releaseKey(6);
     else if (SCANCODE==52) // 4
         releaseKey(1);
     else if (SCANCODE==53) // 5
         releaseKey(16);
     else if (SCANCODE==54) // 6
         releaseKey(2);
     else if (SCANCODE==55) // 7
         releaseKey(9);
     else if (SCANCODE==56) // 8
         releaseKey(8);
     else if (SCANCODE==57) // 9
         releaseKey(10);
     else if (SCANCODE==48) // 0
         releaseKey(32);
     else if (SCANCODE==35) // #
         releaseKey(128);
     else if (SCANCODE==42) // *
         releaseKey(48);
     else
     {
          int gameAction=getGameAction(SCANCODE);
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

public void keyPressed(int SCANCODE)
    {
     lastKeyTick=tick;

		 // keyRepeatCount counts consecutive presses of the same code and restarts at 0 on a
		 // different key.
		 if (lastKeyCode == SCANCODE)
		 	 keyRepeatCount++;
         else
			 keyRepeatCount=0;

		 	lastKeyCode=SCANCODE;

            if (SCANCODE==49) // 1
            	pressKey(5);
            else if (SCANCODE==50) // 2
            	pressKey(4);
            else if (SCANCODE==51) // 3
            	pressKey(6);
            else if (SCANCODE==52) // 4
            	pressKey(1);
            else if (SCANCODE==53) // 5
            	pressKey(16);
            else if (SCANCODE==54) // 6
            	pressKey(2);
            else if (SCANCODE==55) // 7
            	pressKey(9);
            else if (SCANCODE==56) // 8
            	pressKey(8);
            else if (SCANCODE==57) // 9
            	pressKey(10);
            else if (SCANCODE==48) // 0
            	pressKey(32);
            else if (SCANCODE==35) // #
            	pressKey(128);
            else if (SCANCODE==42) // *
            	pressKey(48);
            else
            {
                int gameAction=getGameAction(SCANCODE);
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

    public void pressKey(int keyCode)
    {
    	heldKeys |= keyCode;
    	// Presses and releases share keyWriteIndex, so each event takes its own slot of the
    	// 16-slot ring, and a tap within one frame fills two slots in order.
    	pressedKeyQueue[keyWriteIndex++] |= keyCode;

        keyWriteIndex &=0x000f;
    }

    public void releaseKey(int keyCode)
    {
    	// 255-keyCode clears only the given bits while keyCode stays within 0..255.
    	heldKeys &= 255-keyCode;

    	releasedKeyQueue[keyWriteIndex++] |= keyCode;

        keyWriteIndex &= 0x000f;
    }

    public void updateKeys()
    {
    	// A pending key is applied as a press then a release, with currentKeys taken in between,
    	// so it reads as held for exactly this frame.
    	if (midlet.pendingKey!=0)
        {
           keyPressed(midlet.pendingKey);
           currentKeys=heldKeys;
           keyReleased(midlet.pendingKey);
           midlet.pendingKey=0;
        }
        else
		   currentKeys=heldKeys;

        // newKeys holds bits set now but not last frame: previous 4 and current 6 give 2.
        newKeys = (currentKeys^previousKeys)&currentKeys;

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

	   // Release is applied before press, so a slot holding both leaves the key down.
	   bufferedKeys &= 255-releasedKeyQueue[keyReadIndex];
	   bufferedKeys |= pressedKeyQueue[keyReadIndex];

	   pressedKeyQueue[keyReadIndex] = 0;
	   releasedKeyQueue[keyReadIndex] = 0;

	   // Reading stops at the write index, so an empty ring rereads a cleared slot instead of
	   // passing the writer.
	   if (keyReadIndex != keyWriteIndex)
	      keyReadIndex = keyReadIndex+1 & 0x000f;

	   currentKeys=bufferedKeys;
	   newKeys = (currentKeys^previousKeys)&currentKeys;
	   previousKeys = currentKeys;
	}

    public void resetKeys()
    {
        tick = 0;
        // tick serves as the loop counter and is left at 16.
        while (tick < 16)
        {
        	releasedKeyQueue[tick] = 0;
        	pressedKeyQueue[tick] = 0;
        	tick++;
        }

        keyRepeatCount = 0;
        lastKeyTick = 0;
        lastKeyCode = 0;
        newKeys = 0;
        previousKeys = 0;
        currentKeys = 0;
        bufferedKeys = 0;
        heldKeys = 0;
        keyWriteIndex = 0;
        // Read starts one behind write, so the first call reads the empty slot 15 and then moves
        // to 0, where the first event lands.
        keyReadIndex = 15;
    }

	public void freeTexts()
	{
	  textFont=null;

	  if(texts!=null)
	  {
	     for(int j=0;j<76;j++)
	        texts[j]=null;
	     texts=null;
	  }

	  if (textArgs!=null){
		  for(int j=0;j<20;j++)
		        textArgs[j]=null;
		     textArgs=null;
	  }

	  System.gc();
	}

	public void loadTexts(int language)
	{
	  freeTexts();

	  try {
		  // Data.dat holds 76 NUL-terminated single-byte strings per language, with languages one
		  // after another. Language n skips n*76 strings.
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

	  menuTexts = null;
	  System.gc();
	  // The first eight texts are shared into menuTexts, not copied.
	  menuTexts = new StringBuffer[8];
	  for (int c=0; c<8; c++)
		  menuTexts[c] = texts[c];

	  textArgs = new StringBuffer[20];

	  midlet.setSoftKeys(null, null);
	  // Command labels come from texts 4 to 7 and 0, so every language needs these entries.
	  midlet.okCommand = new Command(texts[4].toString(), Command.OK, 1);
	  midlet.exitCommand = new Command(texts[5].toString(), Command.EXIT, 1);
	  midlet.confirmCommand = new Command(texts[6].toString(), Command.OK, 1);
	  midlet.backCommand = new Command(texts[7].toString(), Command.BACK, 1);
	  midlet.stopCommand = new Command(texts[0].toString(), Command.STOP, 1);
	}

	public int loadSprites(String fileName, String name, int offset)
	{
	  spriteData = null;
	  frameOffsetsY = null;
	  frameOffsetsX = null;
	  frameHeights = null;
	  frameWidths = null;
	  frameYs = null;
	  frameXs = null;
	  spriteMask = null;
	  spriteImage = null;
	  System.gc();

	  this.spriteName = name;

	  try {
		  InputStream is = getClass().getResourceAsStream(fileName);
		  // After the offset come 4 skipped bytes, a little-endian 32-bit frame count, then 12
		  // bytes per frame.
		  is.skip(offset);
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
		  frameWidths = new int[frameCount];
		  frameHeights = new int[frameCount];
		  frameOffsetsX = new int[frameCount];
		  frameOffsetsY = new int[frameCount];

		  for (int f=0; f<frameCount; f++){
			  frameXs[f] = is.read();
			  frameXs[f] |= is.read() << 8;
			  frameYs[f] = is.read();
			  frameYs[f] |= is.read() << 8;
			  frameWidths[f] = is.read();
			  frameWidths[f] |= is.read() << 8;
			  frameHeights[f] = is.read();
			  frameHeights[f] |= is.read() << 8;

			  // offsets are signed 16-bit
			  frameOffsetsX[f] = is.read();
			  // This turns the high byte into a signed value: F6 FF (hex) gives 246 | (-1<<8) =
			  // -10.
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
		  int size = dataStream.read() | dataStream.read() << 8 | dataStream.read() << 16
				  | dataStream.read() << 24;
		  // size counts its own 4 bytes, so 104 yields 100 data bytes.
		  spriteData = new byte[size - 4];
		  int ptr = 0;
		  for (; size > 4; size--)
			  spriteData[ptr++] = (byte)dataStream.read();

		  dataStream.close();
	  }catch(IOException e){}

	  return frameCount;
	}

	public void drawSprite(int x, int y, int frame, int flags, Graphics g, Graphics backGraphics, int offsetX, int offsetY)
	{
	  // frame may be negative. Only its magnitude picks the size, while the signed value is passed
	  // on.
	  int index = Math.abs(frame);
	  drawSpriteRect(x, y, frame, frameWidths[index], frameHeights[index], flags, g, backGraphics, offsetX, offsetY);
	}
}
