/*
 * Interprets the menu screens stored in resourceData. enterState selects a state record, clears
 * the screen's flags and reloads them through syncFlags, then makes a hidden layout pass
 * (initScene, layoutNode) that wraps text objects; render walks the same node tree with drawNode
 * to paint objects from frameBuffer, then draws the soft keys. Each walk copies the object chunk
 * into a buffer, patches it with per-node commands, and leaves the selected item's script offset
 * in selectedScript. runScript cuts the pressed keys to one, runs that script's entries and level
 * commands, then moves the selection, scrolls text and updates the two sliders. resourceData,
 * flagValues and flagTypes must be set before enterState, loadTextTable must run before any text
 * is expanded, and enterState must run before render or runScript.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the data-driven menu screens. A screen is a tree of nodes read from resourceData, drawn
 * with objects copied into frameBuffer or layoutBuffer, and scripted by key records in the same
 * data. Almost all state is static, so only one screen is live at a time.
 */
final class LevelEngine {
   private static Random rng;
   /**
    * render repaints only while this is positive and takes one off each time; enterState and any
    * key press in runScript set it to 1.
    */
   public static int redrawCount;
   /**
    * Picks the two-digit menu file in loadTextTable and the per-level branches in runScript,
    * enterState, releaseResources and the drawing hooks.
    */
   public static int levelNumber;
   static StringBuffer pathBuffer;
   static StringBuffer textBuffer;
   /**
    * Screen data. Bytes 2-3 give the state table offset, 4-5 the subtree index, 6-7 and 8-9 the
    * bounds of the object chunk, all little-endian. Six-byte font records start at chunkEnd: image
    * set, line height, ascent, signed spacing, line gap, and a byte that is 255 when only image 0
    * is used.
    */
   static byte[] resourceData;
   private static byte[] textTable;
   /**
    * Read cursor for the draw side: render, drawNode, readFrameCommands, syncFlags and readString
    * advance it.
    */
   static int readPos;
   /**
    * Read cursor for scripts and the layout pass: runScript, layoutNode, readLayoutCommands and
    * enterState advance it through readByte and readShort.
    */
   private static int dataPos;
   /**
    * Offset of a table of 16-bit little-endian start offsets, one per shared subtree number.
    */
   private static int indexOffset;
   /**
    * chunkStart..chunkEnd is the object chunk, copied whole into frameBuffer or layoutBuffer;
    * chunkEnd also starts the font records.
    */
   private static int chunkStart;
   private static int chunkEnd;
   /**
    * Offset of the current state's record, or -1 when the state number is beyond the table, in
    * which case render and initScene skip the node tree.
    */
   private static int stateOffset;
   /**
    * Position in textTable where the 16-bit per-text offsets begin, computed as byte 2 plus 2.
    */
   private static int textHeaderLen;
   /**
    * Working copy of the object chunk for drawing. It starts with a 16-bit address per object id,
    * and copyFrameData restores it around each subtree so one subtree's patches do not carry into
    * the next.
    */
   static byte[] frameBuffer;
   /**
    * Same role as frameBuffer for the layout pass, so layout can patch objects without disturbing
    * the draw copy.
    */
   static byte[] layoutBuffer;
   /**
    * Text ids of the left and right soft-key labels, read back as 0..255.
    */
   private static byte[] softKeyTexts = new byte[2];
   /**
    * Text buffer for the draw pass and soft keys; loadTextTable sizes it.
    */
   public static char[] textChars;
   /**
    * Text buffer for the layout pass, kept apart from textChars.
    */
   private static char[] textCharsTemp;
   public static Graphics graphics;
   static Image[][] images;
   /**
    * Per image set. For fonts, the first 256 bytes map a character code to a glyph number (255 for
    * none), followed by six bytes per glyph: width, height, source x, source y, x bearing, y
    * bearing. For frame objects, entries sit glyphStride bytes apart from offset 0 and begin with
    * width, height, source x, source y.
    */
   static byte[][] glyphTables;
   static byte[] glyphStride;
   /**
    * Shared scratch: writeDecimal leaves its digits here and wrapText holds the current line here
    * for measuring, so a call to one overwrites the other's data.
    */
   public static char[] charBuf;
   /**
    * Runtime texts in the text-table entry format: a line count byte, then per line a 16-bit
    * length and its bytes. expandText reads outBuffers[0] as text 255 and outBuffers[1] as text
    * 254.
    */
   public static byte[][] outBuffers;
   /**
    * Characters per wrapped line, counting the break character; bit 16 marks a line ended by a
    * backslash, whose last character is not drawn.
    */
   static int[] lineLengths;
   /**
    * Packs object address, text id and line as address<<16 | id<<8 | line; wrapText reruns only
    * when this changes, and -1 forces a rewrap.
    */
   private static int wrappedTextKey;
   /**
    * Number of lines in the text wrapped last; totalLines holds the same count for the scroll bar.
    */
   private static int lineCount;
   private static int totalLines;
   /**
    * First wrapped line shown.
    */
   private static int scrollOffset;
   /**
    * Lines moved per up or down key; 0 means a full page, filled in from visibleCount on first
    * use.
    */
   private static int scrollDelta;
   /**
    * Lines that fit in the text box, from its height and the font's line height plus gap.
    */
   private static int visibleCount;
   /**
    * Characters of wrapped text revealed so far; 16777215 shows everything and turns the down key
    * into plain paging.
    */
   private static int cursorPos;
   /**
    * Time gathered by the level 3 reveal, 50 units per character.
    */
   private static int elapsedTicks;
   /**
    * Characters of wrapped text up to the last line drawn; the upper bound of the reveal.
    */
   private static int totalChars;
   /**
    * 256 persistent values saved by saveTables. Register 0 holds the language, 24 the list mode
    * and 30 the chapter; script opcodes 7-9 and register-bound flags write here.
    */
   public static int[] registers;
   /**
    * Per-screen values, cleared by enterState and seeded by syncFlags. 251 and 252 tell whether
    * text or list can scroll up or down, 253 and 254 whether the vertical slider can step back or
    * forward.
    */
   public static int[] flagValues;
   /**
    * Per-flag type: the low six bits give the number of values, bit 7 wraps at the ends instead of
    * stopping, bit 6 binds the flag to the register named in its record.
    */
   static byte[] flagTypes;
   /**
    * findLineAt output: line number, its length and its first character position.
    */
   private static int[] lineInfo;
   /**
    * Selected item, counted in reading order over the nodes marked as items.
    */
   private static int selectedIndex;
   /**
    * Items per page from state record byte 6; 0 means the screen has no list.
    */
   private static int pageSize;
   /**
    * True only while drawNode is inside the selected item's subtree; it swaps in alternate objects
    * and enables the subtree's own patches.
    */
   private static boolean drawSelected;
   private static boolean layoutSelected;
   /**
    * Offset of the selected item's script record, captured by the draw and layout walks.
    */
   private static int selectedScript;
   /**
    * State that opcodes 2 and 3 return to.
    */
   private static int previousState;
   public static int stateId;
   /**
    * Two sliders of five ints at bases 0 and 5: current step, offset looked up for that step,
    * highest step or -1, a 16-bit value, and the offset of the step offset table. Slider 0 shifts
    * x; slider 1 shifts y, and its value at index 8 is the visible height.
    */
   private static int[] sliderState = new int[10];
   /**
    * Shared by every drawNode call. Slots 0-3 hold the node's x, y, width and height, slots 4-7 a
    * copy of the last container's box; nested calls overwrite it, so callers keep x and y in
    * locals.
    */
   private static int[] drawNodeRect = new int[8];
   private static int[] layoutNodeRect = new int[8];
   /**
    * When set, translucent rectangles are filled into pixelBuffer and drawn with alpha.
    */
   static boolean softwareBlend;
   /**
    * 176 by 20 strip holding the header text drawn by drawHeader.
    */
   static Image backBuffer;
   private static Graphics backGraphics;
   /**
    * Line height of font 0 recorded by drawHeader; 0 means no header has been drawn.
    */
   static int headerLineHeight;
   static int[] pixelBuffer;
   // pairs of (base letter, accent glyph offset) for characters 192..223
   private static byte[] charMap = new byte[]{65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, 0, 0, -57, 0, 69, 24, 69, 30, 69, 18, 69, 6, 73, 24, 73, 30, 73, 18, 73, 6, 0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0, 0, 0, 85, 24, 85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0};
   /**
    * First and one-past-last list rows, recorded when the visible rows are rebuilt and used for
    * the scroll limits.
    */
   private static int windowStart;
   private static int windowEnd;
   public static Image overlayImage;
   /**
    * Category that list mode 0 keeps; set when a category is picked in list mode 2, or taken from
    * the current category in view mode 1.
    */
   private static int filterCategory;
   /**
    * Group picked in list mode 1; its entries are listed in state 11.
    */
   private static int selectedGroup;
   /**
    * Y of each node marked with decoration 10, minus 6, indexed from the first visible item; the
    * animated icon moves between these.
    */
   private static int[] itemOffsets = new int[10];
   private static int iconX;
   private static int iconY;
   private static int prevY;
   /**
    * The icon moves from prevY to the selected item's offset between animStart and animEnd;
    * animTarget is the item it heads for, and -1 places it there directly.
    */
   private static int animStart;
   private static int animEnd;
   private static int animTarget;
   /**
    * firstVisibleItem is the vertical slider step at the start of a pass; nextMarkedItem counts
    * marker-10 nodes from it.
    */
   private static int firstVisibleItem;
   private static int nextMarkedItem;
   /**
    * Nonzero between decorations 30 and 31; nodes in that span shift left by slideShift.
    */
   private static int sliding;
   private static int slideShift;
   /**
    * Slide fraction in 256ths of the 176-pixel width.
    */
   public static int slideAmount;
   /**
    * 0 or 1, added to frame numbers so the bar and icon frames alternate during the icon move.
    */
   private static int bobOffset;
   private static int barX;
   private static int barY;
   private static int menuX;
   private static int menuY;
   public static int gameState;

   /**
    * Creates the header strip and fills the registers with defaults; loadTables then overwrites
    * them from the saved record if it can be read.
    */
   public LevelEngine() {
      rng = new Random();
      pathBuffer = new StringBuffer(32);
      textBuffer = new StringBuffer(32);
      backGraphics = (backBuffer = Image.createImage(176, 20)).getGraphics();
      registers = new int[256];

      for(int i = 0; i < 256; ++i) {
         registers[i] = 0;
      }

      // -1 in register 0 means no language chosen yet. getLanguageIndex and loadTextTable both
      // treat it as English (index 0).
      registers[0] = -1;
      registers[1] = 0;
      registers[2] = 1;
      registers[3] = 1;
      registers[4] = 1;
      lineInfo = new int[3];
      loadTables();
   }

   /**
    * Builds the file name from the language in register 0 and the two-digit levelNumber, then
    * loads the table and sizes both text buffers. For example, register 0 = 2 with levelNumber 3
    * gives /menu03_it.txb.
    */
   public static void loadTextTable() {
      pathBuffer.setLength(0);
      switch(registers[0]) {
      case -1:
      case 0:
         pathBuffer.insert(0, "/menu00_en.txb");
         break;
      case 1:
         pathBuffer.insert(0, "/menu00_fr.txb");
         break;
      case 2:
         pathBuffer.insert(0, "/menu00_it.txb");
         break;
      case 3:
         pathBuffer.insert(0, "/menu00_de.txb");
         break;
      case 4:
         pathBuffer.insert(0, "/menu00_es.txb");
      }

      // the two zeros in the file name are replaced by the menu number
      pathBuffer.setCharAt(5, (char)('0' + levelNumber / 10));
      pathBuffer.setCharAt(6, (char)('0' + levelNumber % 10));
      textTable = ResourceLoader.loadBytes(pathBuffer.toString());
      // The 16-bit text offsets start at this position, which expandText uses to find each text.
      textHeaderLen = (textTable[2] & 255) + 2;
      // Bytes 6-7 hold the longest text length (little-endian). Both char buffers are sized from
      // it. expandText also writes a terminating 0, so they take one slot more than the text.
      int textLength = textTable[6] & 255 | (textTable[7] & 255) << 8;
      textChars = new char[textLength + 1];
      textCharsTemp = new char[textLength + 1];
   }

   /**
    * drawHeader only repaints when headerLineHeight is still 0, so it is skipped once a header
    * exists.
    * Every table is then dropped so the heap can be reclaimed.
    */
   public static void releaseResources() {
      overlayImage = null;
      if (resourceData != null) {
         switch(levelNumber) {
         case 1:
            drawHeader(0, false);
            break;
         case 2:
            drawHeader(0, false);
            break;
         case 3:
            drawHeader(0, false);
            break;
         case 4:
            drawHeader(0, false);
         }
      }

      // Each image set is emptied and dropped together with its glyph table, so glyphTables needs
      // at least as many slots as images.
      if (images != null) {
         for(int set = 0; set < images.length; ++set) {
            if (images[set] != null) {
               for(int frame = 0; frame < images[set].length; ++frame) {
                  images[set][frame] = null;
               }
            }

            images[set] = null;
            glyphTables[set] = null;
         }
      }

      images = null;
      glyphTables = null;
      glyphStride = null;
      resourceData = null;
      textTable = null;
      textChars = null;
      textCharsTemp = null;
      frameBuffer = null;
      layoutBuffer = null;
      charBuf = null;
      lineLengths = null;
      flagValues = null;
      flagTypes = null;
      outBuffers = null;
      pixelBuffer = null;
      // Asks for a collection right after every table has been dropped.
      System.gc();
   }

   /**
    * One input step. The key mask is cut to a single key, the selected item's script runs, and
    * then list movement, text scrolling and the sliders follow. Key bits are 1, 2, 4, 8, 16, 32
    * and 64.
    */
   public static void runScript(int keys) {
      rng.nextInt();
      // only the key with the highest priority is handled
      if ((keys & 16) != 0) {
         keys |= 64;
      }

      if ((keys & 64) != 0) {
         keys = 64;
      } else if ((keys & 32) != 0) {
         keys = 32;
      } else if ((keys & 4) != 0) {
         keys = 4;
      } else if ((keys & 8) != 0) {
         keys = 8;
      } else if ((keys & 1) != 0) {
         keys = 1;
      } else if ((keys & 2) != 0) {
         keys = 2;
      }

      int activeKeys = keys;
      int changed = 0;
      // While the icon animation runs, keys do nothing here, but a press still requests a redraw
      // at the end.
      if (animEnd > GameState.clock) {
         activeKeys = 0;
      }

      script: {
         // selectedScript is the script of the selected item, found while the screen was drawn. It
         // is -1 after enterState, so nothing runs before the first draw.
         if (selectedScript > 0) {
            dataPos = selectedScript;
            int actionPending = 0;
            int actionId = 0;
            int nextState = -1;
            int handledKeys = 0;
            // Four-byte little-endian header: the low 24 bits are four signed 6-bit movement
            // steps, and the top byte is a command number, with 255 meaning none.
            int header = resourceData[dataPos] & 255 | (resourceData[dataPos + 1] & 255) << 8 | (resourceData[dataPos + 2] & 255) << 16 | (resourceData[dataPos + 3] & 255) << 24;
            dataPos += 4;
            int moveSteps = header;
            int command = header >> 24 & 255;

            // The length byte counts the entry bytes. Each entry is an op and a value, plus a
            // condition flag and an alternate value when op bit 7 is set, plus a register number
            // for opcodes 7-9; remaining drops by each extra byte read.
            for(int remaining = readByte(); remaining > 0; remaining -= 2) {
               int op = readByte();
               int value = readByte();
               int target = 0;
               if ((op & 128) != 0) {
                  int condition = readByte();
                  target = readByte();
                  remaining -= 2;
                  // A zero condition flag swaps in the alternate; op 0x84 with value 5, flag 3 and
                  // alternate 6 uses 6 while flag 3 is 0.
                  if (flagValues[condition] == 0) {
                     value = target;
                  }
               }

               int opCode = op & 15;
               // Bits 4-6 pick the key bit, so an entry fires for one of keys 1..64.
               int keyBit = op >> 4 & 7;
               if (opCode == 7 || opCode == 9 || opCode == 8) {
                  target = readByte();
                  --remaining;
               }

               // Several entries may share a key, and they all run in order.
               if ((activeKeys & 1 << keyBit) != 0) {
                  switch(opCode) {
                  case 0:
                     syncFlags(true);
                     // falls through
                  case 1:
                     previousState = stateId;
                     nextState = value;
                     break;
                  case 2:
                     syncFlags(true);
                     // falls through
                  case 3:
                     nextState = previousState;
                     break;
                  case 4:
                     // Increment by the flag's type. With six values, a flag at 5 goes to 0 when
                     // bit 7 wraps and stays at 5 otherwise.
                     flagValues[value]++;
                     if (flagValues[value] >= (flagTypes[value] & 63)) {
                        if ((flagTypes[value] & 128) == 0) {
                           flagValues[value] = (flagTypes[value] & 63) - 1;
                        } else {
                           flagValues[value] -= flagTypes[value] & 63;
                        }
                     }

                     changed = 1;
                     break;
                  case 5:
                     // Decrement mirrors case 4: below 0 it stops at 0, or with bit 7 wraps to the
                     // last value.
                     flagValues[value]--;
                     if (flagValues[value] < 0) {
                        if ((flagTypes[value] & 128) == 0) {
                           flagValues[value] = 0;
                        } else {
                           flagValues[value] = (flagTypes[value] & 63) - 1;
                        }
                     }

                     changed = 1;
                     break;
                  case 6:
                     // Actions run after all entries; flags bound to registers are stored first.
                     actionPending = 1;
                     actionId = value;
                     syncFlags(true);
                     break;
                  case 7:
                  case 8:
                  case 9:
                     // Writes value into the register named by the entry's extra byte.
                     registers[target] = value;
                  }

                  // Keys consumed by an entry are removed below, so they do not also move the
                  // selection.
                  handledKeys |= 1 << keyBit;
               }
            }

            // Level commands see the keys before consumed ones are removed. In levels 1, 3 and 4,
            // commands 31, 32, 34 and 35 push flags 0, 1, 3 and 4 out to sound, vibration and two
            // option switches on keys 1 or 2.
            if (command != 255) {
               switch(levelNumber) {
               case 1:
                  switch(command) {
                  case 31:
                     if ((activeKeys & 3) != 0) {
                        boolean soundOn = flagValues[0] == 1;
                        SoundManager.enabled = soundOn;
                        if (soundOn) {
                           SoundManager.playMidi();
                        } else {
                           SoundManager.stopMusic();
                        }
                     }
                     break;
                  case 32:
                     // The assignment stores flag 1 into vibrateEnabled, and vibration starts only
                     // when it is 1.
                     if ((activeKeys & 3) != 0 && (GraphicsUtil.vibrateEnabled = flagValues[1]) == 1) {
                        GraphicsUtil.startVibration(1000);
                     }
                     break;
                  case 34:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag3 = flagValues[3] != 0;
                     }
                     break;
                  case 35:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag4 = flagValues[4] != 0;
                     }
                     break;
                  case 36:
                     if ((activeKeys & 64) != 0) {
                        // linkData holds one 256-byte block per language. A first byte of 1 copies
                        // the following string into outBuffers[0] as a single-line text and goes
                        // to state 2; a first byte of 2 goes to state 3.
                        int offset = 256 * getLanguageIndex();
                        switch(GameState.linkData[offset]) {
                        case 1:
                           byte[] out = outBuffers[0];
                           int length = GameState.stringLength(GameState.linkData, offset + 1);
                           System.arraycopy(GameState.linkData, offset + 1, out, 3, length);
                           out[0] = 1;
                           out[1] = (byte)length;
                           out[2] = (byte)(length >> 8);
                           enterState(2);
                           break;
                        case 2:
                           enterState(3);
                        }
                     }
                  }
                  break;
               case 3:
                  switch(command) {
                  case 31:
                     if ((activeKeys & 3) != 0) {
                        boolean soundOn = flagValues[0] == 1;
                        SoundManager.enabled = soundOn;
                        if (soundOn) {
                           SoundManager.play(0);
                        } else {
                           SoundManager.stopMusic();
                        }
                     }
                     break;
                  case 32:
                     if ((activeKeys & 3) != 0 && (GraphicsUtil.vibrateEnabled = flagValues[1]) == 1) {
                        GraphicsUtil.startVibration(1000);
                     }
                     break;
                  case 34:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag3 = flagValues[3] != 0;
                     }
                     break;
                  case 35:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag4 = flagValues[4] != 0;
                     }
                     break;
                  case 36:
                     // Level 3 list: key 4 on the top row, or key 8 on the bottom row, moves the
                     // list window by one row.
                     if ((activeKeys & 4) != 0 && selectedIndex == 0 && windowStart > 0) {
                        scrollList(-1);
                     }

                     if ((activeKeys & 8) != 0 && windowStart + selectedIndex < windowEnd && selectedIndex == pageSize - 1) {
                        scrollList(1);
                     }
                  }
                  break;
               case 4:
                  switch(command) {
                  case 31:
                     if ((activeKeys & 3) != 0) {
                        boolean soundOn = flagValues[0] == 1;
                        SoundManager.enabled = soundOn;
                        if (soundOn) {
                           SoundManager.play(0);
                        } else {
                           SoundManager.stopMusic();
                        }
                     }
                     break;
                  case 32:
                     if ((activeKeys & 3) != 0 && (GraphicsUtil.vibrateEnabled = flagValues[1]) == 1) {
                        GraphicsUtil.startVibration(1000);
                     }
                     break;
                  case 34:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag3 = flagValues[3] != 0;
                     }
                     break;
                  case 35:
                     if ((activeKeys & 3) != 0) {
                        GameState.optionFlag4 = flagValues[4] != 0;
                     }
                  }
               }
            }

            activeKeys &= ~handledKeys;
            // A state change counts as a change for the click sound; nextState >= 0 also keeps the
            // movement below from running.
            if (nextState >= 0) {
               changed = 1;
               enterState(nextState);
            }

            if (actionPending != 0) {
               // -1 makes the next enterState skip its exit hook; a state the action enters stays.
               stateId = -1;
               GameState.clearInput();
               action:
               switch(levelNumber) {
               case 1:
                  // Only paths that leave this inner switch with a plain break reach
                  // setScreen(12): action 9, action 11 when register 101 is 0, and action 12 when
                  // the level is below 9 and the chapter is not 3.
                  switch(actionId) {
                  case 1:
                     GameState.setMode(6);
                     break action;
                  case 2: {
                     int offset = 256 * getLanguageIndex();
                     // Opens the language's link string, which follows the block's first byte,
                     // with platformRequest; failures are ignored and mode 6 is set either way.
                     try {
                        offset++;
                        GameState.midlet.platformRequest(new String(GameState.linkData, offset, GameState.stringLength(GameState.linkData, offset)));
                     } catch (Exception e) {
                     }

                     GameState.setMode(6);
                     break action;
                  }
                  case 3:
                     GameState.selectGameMode(4, false);
                     GameState.setSubState(0);
                     GameState.setScreen(6);
                     break action;
                  case 4:
                     GameState.selectGameMode(2, false);
                     GameState.setSubState(0);
                     GameState.setScreen(6);
                     break action;
                  case 5:
                     GameState.selectGameMode(1, false);
                     GameState.setSubState(0);
                     GameState.setScreen(6);
                     break action;
                  case 6:
                     GameState.selectGameMode(3, false);
                     GameState.setSubState(0);
                     GameState.setScreen(6);
                     break action;
                  case 7:
                     GameState.loadMenuPage(0);
                     GameState.setScreen(13);
                     break action;
                  case 8:
                     GameState.loadMenuPage(1);
                     GameState.setScreen(13);
                     break action;
                  case 9:
                     GameState.loadMenuPage(0);
                     break;
                  case 10:
                     if (registers[30] < registers[100]) {
                        enterState(18);
                     }
                     break action;
                  case 11:
                     if (registers[101] == 0) {
                        GameState.loadMenuPage(0);
                        break;
                     }
                     break action;
                  case 12: {
                     int chapter;
                     GameState.chapterNumber = chapter = registers[30];
                     // chapters are separated by a -1 entry, the table ends with two of them
                     int found = 0;
                     int pos = 0;
                     int entry;
                     // Finds the pair index where the chapter-th section starts. Pairs (4,x),
                     // (-1,0), (7,y) with chapter 1 give entry 2, whose first value 7 becomes the
                     // current level; a pair of two -1 ends the search.
                     while(true) {
                        if (found == chapter) {
                           entry = pos;
                           break;
                        }

                        if (GameState.chapterTable[pos << 1] == -1) {
                           if (GameState.chapterTable[(pos << 1) + 1] == -1) {
                              entry = -1;
                              break;
                           }

                           found++;
                        }

                        pos++;
                     }

                     GameState.chapterEntry = entry;
                     GameState.currentLevel = GameState.chapterTable[GameState.chapterEntry << 1];
                     GameState.levelProgress = 0;
                     if (GameState.currentLevel < 9) {
                        GameState.loadMenuPage(1);
                        if (registers[30] != 3) {
                           break;
                        }

                        GameState.setScreen(15);
                     }
                     break action;
                  }
                  case 13:
                     if (registers[102] == 0) {
                        enterState(13);
                        break action;
                     }

                     enterState(16);
                     break action;
                  default:
                     break action;
                  }

                  GameState.setScreen(12);
                  break;
               case 2:
                  switch(actionId) {
                  case 0:
                     GameState.setOverlay(1);
                     SoundManager.enabled = registers[1] == 1;
                  }
                  break;
               case 3:
                  switch(actionId) {
                  case 0:
                     GameState.setOverlay(8);
                     GameState.resumeGame();
                     break;
                  case 1:
                     GameState.setOverlay(4);
                     break;
                  case 2:
                     GameState.returnScreen = GameState.screen;
                     GameState.setScreen(3);
                     GameState.setOverlay(8);
                     GameState.resumeGame();
                     break;
                  case 3:
                     GameState.closeMenu();
                     break;
                  case 4:
                     // An item whose action slot is -1 closes the menu unless the screen is 14;
                     // any other action is applied and the inventory refreshed.
                     if (GameState.selectedItem != -1) {
                        int itemAction;
                        if ((itemAction = GameState.itemTable[GameState.selectedItem][3]) == -1) {
                           if (GameState.screen != 14) {
                              GameState.closeMenu();
                           }
                        } else {
                           GameState.useItem(itemAction);
                           GameState.updateInventory();
                           if (GameState.stage == 9 && itemAction == 38) {
                              GameState.queueScreen(17);
                           }
                        }
                     }
                     break;
                  case 5:
                     GameState.setScreen(3);
                     enterState(0);
                     GameState.resumeGame();
                     break;
                  case 6:
                     if (GameState.viewMode == 1) {
                        registers[24] = 0;
                     }

                     GameState.listOffset = 0;
                     refreshList();
                     break;
                  case 7:
                     GameState.listOffset = 0;
                     refreshList();
                     break;
                  case 8:
                     registers[24] = 0;
                     refreshList();
                     break;
                  case 9:
                     registers[24] = 1;
                     refreshList();
                     break;
                  case 10:
                     int item = GameState.listItems[selectedIndex + GameState.listOffset];
                     if (GameState.listSize > 0) {
                        // Confirming a row: mode 0 shows the item, mode 1 lists the group's
                        // entries in state 11, and mode 2 filters the item list by the chosen
                        // category.
                        switch(registers[24]) {
                        case 0:
                           GameState.showEntry(item);
                           break;
                        case 1:
                           selectedGroup = item;
                           int count = 0;
                           clearOutput();
                           registers[26] = selectedGroup;
                           GameState.detailShown = false;

                           for(int entry = 0; entry < 16; ++entry) {
                              if (GameState.entryTable[entry][2] == selectedGroup) {
                                 ++count;
                                 appendChar((char)('0' + count));
                                 appendChar(')');
                                 appendChar(' ');
                                 appendText(10, GameState.entryTable[entry][0]);
                                 appendChar('\\');
                                 appendChar('-');
                                 appendChar(' ');
                                 appendText(10, GameState.entryTable[entry][1]);
                                 appendChar('\\');
                                 if (GameState.entrySeen[entry] || GameState.entryTable[entry][2] < GameState.currentLevel) {
                                    appendText(10, 24);
                                    appendChar('\\');
                                 }

                                 appendChar('\\');
                              }
                           }

                           enterState(11);
                           break;
                        case 2:
                           registers[24] = 0;
                           filterCategory = item;
                           refreshList();
                        }
                     }
                     break;
                  case 11:
                     // Back from a list: list mode 0 outside view mode 1 switches to the category
                     // list, while modes 1 and 2, or view mode 1, go to state 8.
                     if (registers[24] != 2 && registers[24] != 1 && GameState.viewMode != 1) {
                        if (registers[24] == 0) {
                           registers[24] = 2;
                           refreshList();
                        }
                        break;
                     }

                     enterState(8);
                  }
                  break;
               case 4:
                  switch(actionId) {
                  case 0:
                     GameState.setOverlay(8);
                     GameState.resumeGame();
                     break;
                  case 1:
                     GameState.setOverlay(4);
                     break;
                  case 2:
                     GameState.setScreen(4);
                     GameState.leaveSlot();
                     break;
                  case 3:
                     // Reruns the active slot's setup and restores savedSlot into it; slot numbers
                     // outside 1-4 skip straight to screen 5.
                     int restarted = 0;
                     int saved = GameState.savedSlot;
                     switch(GameState.activeSlot) {
                     case 1:
                        GameState.prepareSlot();
                        GameState.setupFirstSlot(0);
                        restarted = 1;
                        break;
                     case 2:
                        GameState.prepareSlot();
                        GameState.setupSecondSlot(0);
                        restarted = 1;
                        break;
                     case 3:
                        GameState.prepareSlot();
                        GameState.setupThirdSlot(0);
                        GameState.finishThirdSlot();
                        restarted = 1;
                        break;
                     case 4:
                        GameState.prepareSlot();
                        GameState.setupFourthSlot(0);
                        restarted = 1;
                     }

                     if (restarted != 0) {
                        GameState.restartFlag = 1;
                        GameState.restoreSlot(saved, saved);
                     }

                     GameState.setScreen(5);
                     GameState.setOverlay(8);
                     break;
                  case 4:
                     int slot = GameState.activeSlot;
                     // At progress 24 or more, the slot's progress resets and state 4 opens;
                     // otherwise progress rises by one when canAdvance allows, and is then saved.
                     if (GameState.slotProgress[slot] >= 24 && GameState.canAdvance()) {
                        GameState.setSlotProgress(GameState.activeSlot, 0);
                        enterState(4);
                        break;
                     }

                     if (GameState.canAdvance()) {
                        GameState.setSlotProgress(GameState.activeSlot, GameState.slotProgress[GameState.activeSlot] + 1);
                     }

                     GameState.saveProgress();
                     GameState.setScreen(5);
                     GameState.setOverlay(8);
                     break;
                  case 5:
                     GameState.saveProgress();
                     GameState.setOverlay(8);
                     break;
                  case 6:
                     GameState.setSlotProgress(GameState.activeSlot, 0);
                     GameState.setSubState(0);
                     GameState.saveProgress();
                     GameState.setScreen(5);
                     GameState.setOverlay(8);
                     break;
                  case 7:
                     GameState.setScreen(4);
                     GameState.leaveSlot();
                     GameState.showEntry(28);
                     break;
                  case 8:
                     GameState.setScreen(5);
                  }
               }

               SoundManager.play(0);
               // break script skips list movement, scrolling and the slider updates for this step.
               break script;
            }

            if (changed != 0) {
               SoundManager.play(0);
            }

            int previousIndex = selectedIndex;
            // Movement applies only on list screens, and only when no state change happened.
            if (pageSize != 0 && nextState < 0) {
               // the header packs a signed 6 bit step for each direction key
               if ((activeKeys & 1) != 0) {
                  // Key 1 uses bits 12-17, key 2 bits 18-23, key 4 bits 0-5 and key 8 bits 6-11. A
                  // field of 0x3F reads as -1, so a low header byte of 0x3F subtracts one on key
                  // 4. Only level 3 state 9 checks the result.
                  selectedIndex += moveSteps << 14 >> 26;
               }

               if ((activeKeys & 2) != 0) {
                  selectedIndex += moveSteps << 8 >> 26;
               }

               if ((activeKeys & 4) != 0) {
                  selectedIndex += moveSteps << 26 >> 26;
               }

               if ((activeKeys & 8) != 0) {
                  selectedIndex += moveSteps << 20 >> 26;
               }

               int newIndex = selectedIndex;
               switch(levelNumber) {
               case 3:
                  switch(stateId) {
                  case 9:
                     // Level 3 list: stops the selection from passing the last row once the window
                     // shows the end, and sets flags 251 and 252 for the scroll arrows.
                     if (windowStart + pageSize >= windowEnd && windowStart + newIndex >= windowEnd) {
                        newIndex = previousIndex;
                     }

                     int visibleRange = pageSize - sliderState[7];
                     int sliderPos = sliderState[5];
                     int limit = pageSize;
                     if (windowEnd < pageSize) {
                        limit = windowEnd;
                     }

                     if (windowStart == 0 && sliderPos == 0) {
                        flagValues[251] = 0;
                     } else {
                        flagValues[251] = 1;
                     }

                     if (windowStart + pageSize >= windowEnd && sliderPos + visibleRange >= limit) {
                        flagValues[252] = 0;
                        break;
                     }

                     flagValues[252] = 1;
                  }
               }

               selectedIndex = newIndex;
               // Steps the vertical slider until the selected item's y, read from its offset
               // table, lies inside [offset, offset + visible height). With item y values 0, 20,
               // 40, 60 and height 40, selecting item 2 from offset 0 moves the slider to step 1,
               // offset 20.
               if (sliderState[7] > 0) {
                  int itemY = resourceData[sliderState[9] + (selectedIndex << 1)] & 255 | (resourceData[sliderState[9] + (selectedIndex << 1) + 1] & 255) << 8;

                  while(itemY < sliderState[6] && sliderState[5] > 0) {
                     sliderState[5]--;
                     sliderState[6] = resourceData[sliderState[9] + (sliderState[5] << 1)] & 255 | (resourceData[sliderState[9] + (sliderState[5] << 1) + 1] & 255) << 8;
                  }

                  while(itemY >= sliderState[6] + sliderState[8] && sliderState[5] < sliderState[7]) {
                     sliderState[5]++;
                     sliderState[6] = resourceData[sliderState[9] + (sliderState[5] << 1)] & 255 | (resourceData[sliderState[9] + (sliderState[5] << 1) + 1] & 255) << 8;
                  }
               }
            }
         }

         // Text scrolling runs only when the vertical slider is absent (-1).
         if (sliderState[7] < 0 && (activeKeys & 12) != 0) {
            if (scrollDelta == 0) {
               scrollDelta = visibleCount;
            }

            if ((activeKeys & 4) != 0) {
               scrollOffset -= scrollDelta;
               activeKeys ^= 4;
            }

            if ((activeKeys & 8) != 0) {
               // Fully revealed text pages down while lines remain below the view.
               if (cursorPos == 16777215) {
                  if (scrollOffset + visibleCount < lineCount) {
                     scrollOffset += scrollDelta;
                  }
               } else {
                  // During the reveal, key 8 scrolls one line if the cursor's line is below the
                  // view; otherwise it completes that line and scrolls only when the next line
                  // would be hidden.
                  findLineAt(lineInfo);
                  int lineBelow = lineInfo[0] - scrollOffset;
                  if (lineBelow >= visibleCount) {
                     ++scrollOffset;
                  } else {
                     // reveal the rest of the current line first
                     cursorPos = lineInfo[2] + lineInfo[1];
                     findLineAt(lineInfo);
                     int nextLineBelow = lineInfo[0] - scrollOffset;
                     if (totalLines >= visibleCount && nextLineBelow >= visibleCount) {
                        ++scrollOffset;
                     }
                  }

                  // Clamps so the last page stays full and the offset does not go negative.
                  if (scrollOffset + visibleCount > lineCount && (scrollOffset = lineCount - visibleCount) < 0) {
                     scrollOffset = 0;
                  }
               }

               activeKeys ^= 8;
            }

            if (scrollOffset <= 0) {
               scrollOffset = 0;
               flagValues[251] = 0;
            } else {
               flagValues[251] = 1;
            }

            if (scrollOffset + visibleCount < lineCount) {
               flagValues[252] = 1;
            } else {
               flagValues[252] = 0;
            }
         }

         // Slider 0 follows keys 1 and 2; slider 1 follows keys 4 and 8 only on screens without a
         // list, where those keys move no selection.
         updateSlider(activeKeys, 1, 0);
         if (pageSize == 0) {
            updateSlider(activeKeys, 4, 5);
         }

         if (sliderState[5] <= 0) {
            flagValues[253] = 0;
         } else {
            flagValues[253] = 1;
         }

         if (sliderState[5] >= sliderState[7]) {
            flagValues[254] = 0;
         } else {
            flagValues[254] = 1;
         }
      }

      // Any press, even one ignored during the animation, schedules one repaint.
      if (keys != 0) {
         redrawCount = 1;
      }

   }

   /**
    * Repaints once per pending redraw: backdrop, then the node tree, then soft keys. The state
    * record holds font (byte 0), soft-key style (1), background object (4), soft-key position (5)
    * and the flag block length (7); skipping that block, two more bytes and the two slider blocks
    * reaches the tree.
    */
   public static void render(Graphics graphics) {
      LevelEngine.graphics = graphics;
      if (redrawCount > 0) {
         --redrawCount;
         drawBackdrop(levelNumber, true);
         if (stateOffset >= 0) {
            readPos = stateOffset;
            int font = readStreamByte();
            int softKeyStyle = readStreamByte();
            readStreamByte();
            readStreamByte();
            int background = readStreamByte();
            int softKeyPos = readStreamByte();
            readStreamByte();
            int skip = readStreamByte();
            readPos += skip + 2;
            skip = readStreamByte();
            readPos += skip;
            skip = readStreamByte();
            readPos += skip;
            // The tree starts from the unpatched object chunk.
            copyFrameData();
            drawNode(0, 0, 0, 0, true);
            if (GameState.softKeyStyleOverride() != -1) {
               softKeyStyle = GameState.softKeyStyleOverride();
            }

            drawSoftKeys(font, softKeyStyle, background, softKeyPos, true);
         }

      }
   }

   /**
    * Layout pass matching render. The same record is skipped with dataPos, and layoutNode walks
    * the tree without painting, so wrapped text is measured before the first paint.
    */
   private static void initScene() {
      drawBackdrop(levelNumber, false);
      if (stateOffset >= 0) {
         dataPos = stateOffset;
         readByte();
         readByte();
         readByte();
         readByte();
         readByte();
         readByte();
         readByte();
         int skip = readByte();
         dataPos += skip + 2;
         skip = readByte();
         dataPos += skip;
         skip = readByte();
         dataPos += skip;
         copyLayoutData();
         layoutNode(0, 0, 0, 0);
      }
   }

   // layout pass over the node tree: only wraps the text of text boxes
   private static int layoutNode(int index, int flags, int offsetX, int offsetY) {
      // Same node format and walk as drawNode, read through dataPos into layoutBuffer; only type-8
      // text objects get wrapped.
      int[] rect = layoutNodeRect;
      int nodeType = readByte();

      for(int i = 0; i < 4; ++i) {
         rect[i] = readShort();
      }

      // The parent set bit 5, so this child moves by both slider offsets. With a vertical slider,
      // a child whose y falls outside 0..visible height gets flag 2, which hides its object while
      // its bytes are still read to keep the walk aligned.
      if ((flags & 1) != 0) {
         flags = 0;
         rect[0] -= sliderState[1];
         rect[1] -= sliderState[6];
         if (sliderState[7] > 0 && (rect[1] < 0 || rect[1] >= sliderState[8])) {
            flags = 2;
         }
      }

      rect[0] += offsetX;
      rect[1] += offsetY;
      int x = rect[0];
      int y = rect[1];
      int objectId;
      int childCount;
      int style;
      // Node types by the low bits: 0 or 1 is a box with children and an optional object (bit 7)
      // and alternate object (bit 6), 2 is a leaf with an object and style, and 3 refers to a
      // shared subtree.
      if ((nodeType & 3) < 2) {
         int altObject = 255;
         objectId = 255;
         childCount = readByte();
         if ((nodeType & 128) != 0) {
            objectId = readByte();
         }

         if ((nodeType & 64) != 0) {
            altObject = readByte();
         }

         if (layoutSelected && altObject != 255) {
            objectId = altObject;
         }

         if ((nodeType & 32) != 0) {
            readByte();
            flags = 1;
         }

         // Bit 4 shifts this node's children horizontally by slider 0.
         if ((nodeType & 16) != 0) {
            x -= sliderState[1];
         }

         System.arraycopy(rect, 0, rect, 4, 4);
         style = 0;
      } else {
         if ((nodeType & 3) == 3) {
            // Subtree reference: the node's own patch commands apply to a fresh copy. Bit 7 marks
            // it as a selectable item followed by its script (four-byte header, length byte,
            // entries), which index counts.
            int subtree = readByte();
            copyLayoutData();
            readLayoutCommands(true);
            if ((nodeType & 128) != 0) {
               // Only the selected item (or every item when the screen has no list) switches to
               // its alternate look. That item's script becomes selectedScript.
               if (pageSize == 0 || selectedIndex == index) {
                  layoutSelected = true;
                  selectedScript = dataPos;
               }

               dataPos += 4;
               int skip = readByte();
               dataPos += skip;
               ++index;
            }

            // Follows the subtree index and skips its first byte. The subtree's own patches apply
            // only for the selected item once the animation is over, and afterwards the buffer and
            // cursor are restored for the next sibling.
            int savedPos = dataPos;
            dataPos = resourceData[indexOffset + (subtree << 1)] & 255 | (resourceData[indexOffset + (subtree << 1) + 1] & 255) << 8;
            readByte();
            if (GameState.clock >= animEnd) {
               readLayoutCommands(layoutSelected);
            } else {
               readLayoutCommands(false);
            }

            layoutNode(index, flags, x, y);
            layoutSelected = false;
            copyLayoutData();
            dataPos = savedPos;
            return index;
         }

         objectId = readByte();
         style = readByte();
         childCount = 0;
      }

      // Objects hidden by flag 2 are not wrapped; wrappedTextKey stops a text that is already
      // wrapped from being wrapped again on every pass.
      if (objectId != 255 && (flags & 2) == 0) {
         int address = layoutBuffer[objectId << 1] & 255 | (layoutBuffer[(objectId << 1) + 1] & 255) << 8;
         drawDecoration(levelNumber, rect, style >> 2, false);
         int width = rect[2];
         int height = rect[3];
         if ((layoutBuffer[address] & 255) == 8 && layoutBuffer[address + 1] != 0) {
            int length = expandText(textCharsTemp, 0, layoutBuffer[address + 4] & 255, layoutBuffer[address + 5] & 255);
            if (wrappedTextKey != (address << 16 | ((layoutBuffer[address + 4] & 255) << 8 | layoutBuffer[address + 5] & 255))) {
               wrappedTextKey = address << 16 | ((layoutBuffer[address + 4] & 255) << 8 | layoutBuffer[address + 5] & 255);
               wrapText(layoutBuffer[address + 6] & 255, textCharsTemp, 0, length, width, height);
            }
         }
      }

      // index is threaded through the children, so items are numbered in reading order.
      for(int i = 0; i < childCount; ++i) {
         index = layoutNode(index, flags, x, y);
      }

      return index;
   }

   /**
    * Draws the background object full width at the bottom of the 176x220 screen, then the two
    * labels. position's low nibble is the side inset and its high nibble the baseline's distance
    * from the bottom; 0x23 puts the left label at x 3 and ends the right one at x 173, both on y
    * 218.
    */
   public static void drawSoftKeys(int font, int style, int background, int position, boolean visible) {
      if (background != 255) {
         copyFrameData();
         int address;
         int height = getObjectHeight(address = frameBuffer[background << 1] & 255 | (frameBuffer[(background << 1) + 1] & 255) << 8);
         drawObject(address, true, 0, 220 - height, 176, height, 0, true);
      }

      // The clip is reset because drawObject left it on the background's box.
      graphics.setClip(0, 0, 176, 220);
      int length = expandText(textChars, 0, softKeyTexts[0] & 255, 0);
      drawText(position & 15, 220 - (position >> 4), font, textChars, 0, length, style, Graphics.BOTTOM | Graphics.LEFT);
      length = expandText(textChars, 0, softKeyTexts[1] & 255, 0);
      drawText(176 - (position & 15), 220 - (position >> 4), font, textChars, 0, length, style, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Draws one line centred on x 88 in font 0, and leaves the given Graphics as the current
    * target.
    */
   public static void drawCenteredText(Graphics graphics, int y, int textId, int line) {
      LevelEngine.graphics = graphics;
      int length = expandText(textChars, 0, textId, line);
      drawText(88, y, 0, textChars, 0, length, 0, Graphics.HCENTER);
   }

   /**
    * Collects bytes at readPos up to a zero byte, which is consumed; inserting at count appends.
    */
   static String readString(StringBuffer buffer) {
      buffer.setLength(0);
      int count = 0;

      char c;
      while((c = (char)readStreamByte()) != 0) {
         buffer.insert(count, c);
         ++count;
      }

      return buffer.toString();
   }

   /**
    * Unsigned byte at dataPos.
    */
   private static int readByte() {
      int value = resourceData[dataPos] & 255;
      ++dataPos;
      return value;
   }

   /**
    * Unsigned 16-bit little-endian value at dataPos.
    */
   private static int readShort() {
      int value = resourceData[dataPos] & 255 | (resourceData[dataPos + 1] & 255) << 8;
      dataPos += 2;
      return value;
   }

   /**
    * Unsigned byte at readPos, the draw-side twin of readByte.
    */
   static int readStreamByte() {
      int value = resourceData[readPos] & 255;
      ++readPos;
      return value;
   }

   /**
    * Frame 0 gives the size of a set.
    */
   private static int imageWidth(int set) {
      return images[set][0].getWidth();
   }

   private static int imageHeight(int set) {
      return images[set][0].getHeight();
   }

   /**
    * The top edge sits at y, and anchor supplies the horizontal part.
    */
   private static void drawImage(int x, int y, int set, int frame, int anchor) {
      graphics.drawImage(images[set][frame], x, y, Graphics.TOP | anchor);
   }

   // copies text line 'line' of text 'textId' into out, expanding {..} references; returns the length
   public static int expandText(char[] out, int outPos, int textId, int line) {
      // Texts 254 and 255 come from outBuffers, all others through textTable's offset table. Each
      // text is a line count byte followed by lines of a 16-bit length and their bytes, and lines
      // before the requested one are skipped by their lengths.
      byte[] source;
      int pos;
      if (textId >= 254) {
         source = outBuffers[1 - (textId - 254)];
         pos = 0;
      } else {
         source = textTable;
         pos = textTable[textHeaderLen + (textId << 1)] & 255 | (textTable[textHeaderLen + (textId << 1) + 1] & 255) << 8;
      }

      int length = 0;
      // A line number at or beyond the count leaves out untouched and returns 0.
      int count = source[pos] & 255;
      ++pos;

      for(int index = 0; index < count; ++index) {
         int size = source[pos] & 255 | (source[pos + 1] & 255) << 8;
         pos += 2;
         if (index != line) {
            pos += size;
         } else {
            for(int consumed = 0; consumed < size; ++consumed) {
               // A reference takes three bytes: '{', a kind and a 1-based index. Kind 1 inserts
               // the decimal value of that flag, and any other kind inserts that line of text 255.
               // With flag 2 at 42, the bytes A { 1 3 become "A42".
               if (source[pos] == '{') {
                  int reference = source[pos + 2] - 1 & 255;
                  int inserted;
                  if (source[pos + 1] == 1) {
                     // Up to ten digits, without leading zeros.
                     inserted = writeDecimal(flagValues[reference], 10, 0);

                     for(int i = 0; i < inserted; ++i) {
                        out[outPos++] = charBuf[i];
                     }
                  } else {
                     inserted = expandText(out, outPos, 255, reference);
                     outPos += inserted;
                  }

                  length += inserted;
                  pos += 2;
                  consumed += 2;
               } else {
                  out[outPos++] = (char)(source[pos] & 255);
                  ++length;
               }

               ++pos;
            }

            // The terminating 0 is not counted in the length.
            out[outPos] = 0;
            break;
         }
      }

      return length;
   }

   /**
    * Sums each character's glyph width plus the font's signed spacing byte. Codes 192..252 are
    * measured as their base letter from charMap, and the & 31 makes 224..252 share entries with
    * 192..220. Characters without a glyph take the width of the glyph that code 101 maps to.
    */
   public static int measureText(int font, char[] text, int start, int count) {
      byte spacing = resourceData[chunkEnd + font * 6 + 3];
      byte[] glyphs = glyphTables[resourceData[chunkEnd + font * 6] & 255];
      int width = 0;

      while(count > 0) {
         int ch;
         if ((ch = text[start] & 255) >= 192 && ch <= 252) {
            ch = charMap[(ch - 192 & 31) << 1] & 255;
         }

         if ((glyphs[ch] & 255) != 255) {
            width += glyphs[(glyphs[ch] & 255) * 6 + 256] + spacing;
         } else {
            width += glyphs[(glyphs[101] & 255) * 6 + 256] + spacing;
         }

         ++start;
         --count;
      }

      return width;
   }

   /**
    * Anchor bits follow Graphics: RIGHT, HCENTER, and BOTTOM puts y on the baseline. Each glyph is
    * clipped out of one shared font image.
    */
   public static void drawText(int x, int y, int font, char[] text, int start, int count, int imageIndex, int anchor) {
      // Font record bytes: 0 is the image set, 2 the ascent, 3 the spacing, and 5 forces image 0
      // when it is 255.
      int ascent = resourceData[chunkEnd + font * 6 + 2] & 255;
      byte spacing = resourceData[chunkEnd + font * 6 + 3];
      if ((resourceData[chunkEnd + font * 6 + 5] & 255) == 255) {
         imageIndex = 0;
      }

      Image image = images[resourceData[chunkEnd + font * 6] & 255][imageIndex];
      byte[] glyphs;
      if ((glyphs = glyphTables[resourceData[chunkEnd + font * 6] & 255]) != null) {
         // Right and centre anchors need the full width first.
         if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int width = measureText(font, text, start, count);
            if ((anchor & Graphics.RIGHT) != 0) {
               x -= width;
            } else {
               x -= width >> 1;
            }
         }

         // BOTTOM lifts the top by the ascent, so y ends up on the baseline.
         if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ascent;
         }

         int tableLength = glyphs.length;
         int baseline = y + ascent;
         int pos = start;

         while(count > 0) {
            byte accent = 0;
            int ch;
            if ((ch = text[pos] & 255) >= 192 && ch <= 252) {
               int mapIndex = (ch - 192 & 31) << 1;
               accent = charMap[mapIndex + 1];
               ch = charMap[mapIndex] & 255;
            }

            if ((glyphs[ch] & 255) != 255) {
               int entry = (glyphs[ch] & 255) * 6 + 256;
               // Clips to the glyph's box at its bearings and draws the whole font image shifted
               // by the glyph's source position, so only that glyph shows. The clip is left on the
               // last glyph drawn.
               graphics.setClip(x - glyphs[entry + 4], baseline - glyphs[entry + 5], glyphs[entry], glyphs[entry + 1]);
               graphics.drawImage(image, x - glyphs[entry + 4] - (glyphs[entry + 2] & 255), baseline - glyphs[entry + 5] - (glyphs[entry + 3] & 255), Graphics.TOP | Graphics.LEFT);
               if (accent > 0) {
                  // Accent metrics are counted back from the end of the glyph table, and the
                  // accent is centred over the base glyph's width.
                  int accentEntry = tableLength - accent;
                  graphics.setClip(x - glyphs[entry + 4] + (glyphs[entry] - glyphs[accentEntry]) / 2, baseline - glyphs[accentEntry + 5], glyphs[accentEntry], glyphs[accentEntry + 1]);
                  graphics.drawImage(image, x - glyphs[entry + 4] + (glyphs[entry] - glyphs[accentEntry]) / 2 - (glyphs[accentEntry + 2] & 255), baseline - glyphs[accentEntry + 5] - (glyphs[accentEntry + 3] & 255), Graphics.TOP | Graphics.LEFT);
               }

               x += glyphs[entry] + spacing;
            } else {
               x += glyphs[(glyphs[101] & 255) * 6 + 256] + spacing;
            }

            ++pos;
            --count;
         }
      }

   }

   /**
    * Splits text into lines narrower than maxWidth, breaking after spaces, slashes and
    * backslashes, and sets lineCount and the scroll flags. With 10-pixel characters and maxWidth
    * 30, "ab cd" gives "ab " (3) and "cd" (2).
    */
   private static void wrapText(int font, char[] text, int start, int length, int maxWidth, int height) {
      // Lines that fit the box's height, using line height plus gap from the font record.
      visibleCount = height / ((resourceData[chunkEnd + font * 6 + 1] & 255) + resourceData[chunkEnd + font * 6 + 4]);
      int lineStart = 0;
      int breakPos = -1;
      int line = 0;
      int mustBreak = 0;

      for(int i = 0; i < length; ++i) {
         char c = (char)(text[i] & 255);
         if (i == length - 1 || c == ' ' || c == '\\' || c == '/') {
            // charBuf holds the line so far, so this measures it up to, but not including, the
            // current character.
            int width = measureText(font, charBuf, 0, i - lineStart);
            if (i == length - 1) {
               if (width >= maxWidth) {
                  mustBreak = 1;
               }
            } else if (width < maxWidth) {
               breakPos = i;
            } else {
               mustBreak = 1;
            }
         }

         // A backslash ends the line here whether or not it fits.
         if (c == '\\') {
            mustBreak = 1;
         }

         charBuf[i - lineStart] = c;
         if (mustBreak != 0) {
            if (breakPos == -1) {
               // no space to break at: cut the word where it still fits
               while(measureText(font, charBuf, 0, i - lineStart + 1) >= maxWidth) {
                  --i;
               }

               breakPos = i;
               c = (char)(text[i] & 255);
            }

            // The stored length runs through the break character; bit 16 flags a backslash so
            // drawing drops it.
            lineLengths[line] = breakPos - lineStart + 1;
            if (c == '\\') {
               lineLengths[line] |= 65536;
            }

            lineStart = breakPos + 1;
            // The scan restarts just after the break, so the characters after it are copied again
            // into the new line.
            i = breakPos;
            ++line;
            breakPos = -1;
            mustBreak = 0;
         }
      }

      // Text after the last break forms the final line.
      if (length - lineStart > 0) {
         lineLengths[line] = length - lineStart;
         ++line;
      }

      lineCount = line;
      totalLines = line;
      if (scrollOffset <= 0) {
         flagValues[251] = 0;
      } else {
         flagValues[251] = 1;
      }

      if (scrollOffset + visibleCount >= lineCount) {
         flagValues[252] = 0;
      } else {
         flagValues[252] = 1;
      }

   }

   /**
    * Line height plus gap of font 0.
    */
   public static int getLineHeight() {
      return (resourceData[chunkEnd + 1] & 255) + resourceData[chunkEnd + 4];
   }

   /**
    * Finds the line that contains cursorPos and fills result with its number, length and start;
    * result is left as it was when no line matches. Lines ended by a backslash are taken one
    * character shorter here.
    */
   private static void findLineAt(int[] result) {
      int pos = 0;

      for(int line = 0; line < lineCount; ++line) {
         int length;
         if (((length = lineLengths[line]) & 65536) != 0) {
            length = (length & 65535) - 1;
         }

         if (cursorPos >= pos && cursorPos < pos + length) {
            result[0] = line;
            result[1] = length;
            result[2] = pos;
         }

         pos += length;
      }

   }

   /**
    * Writes the last digits decimal places of value into charBuf, dropping leading zeros unless
    * started is nonzero, and returns the length. (7, 2, 1) gives "07", (305, 10, 0) gives "305",
    * and (123, 2, 1) keeps only "23".
    */
   public static int writeDecimal(int value, int digits, int started) {
      int pos = 0;
      if (value < 0) {
         charBuf[0] = '-';
         value = -value;
         pos = 1;
      }

      int divisor = 1;
      for(int i = digits - 1; i > 0; --i) {
         divisor *= 10;
      }

      for(int i = digits; i > 0; --i) {
         int digit = value / divisor % 10;
         // The ones digit is written even when it is zero.
         if (i == 1 || started != 0 || digit != 0) {
            charBuf[pos] = (char)('0' + digit);
            started = 1;
            ++pos;
         }

         divisor /= 10;
      }

      return pos;
   }

   // draws a grid of up to 3x3 parts, the middle row and column are stretched
   private static void drawGrid(int address, int x, int y, int width, int height, int columns, int rows) {
      int[] columnWidths = new int[]{0, 0, 0};
      int[] rowHeights = new int[]{0, 0, 0};
      int[] cells = new int[9];
      // Parts follow the two-byte header in row order; column widths come from the first row and
      // row heights from the first column.
      address += 2;

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            cells[row * 3 + column] = address;
            if (row == 0) {
               columnWidths[column] = getObjectWidth(address);
            }

            if (column == 0) {
               rowHeights[row] = getObjectHeight(address);
            }

            address += getObjectSize(address);
         }
      }

      int row = 0;
      int cellHeight;

      // Rows are laid top-down: the first row at its own height, then the middle row repeated,
      // with its last copy cut so the bottom row ends flush. With row heights 10, 8, 10 and height
      // 50, rows start at 0, 10, 18, 26, 34 (cut to 6) and 40.
      for(int cellY = y; row < rows && cellY < y + height; cellY += cellHeight) {
         int remainingHeight = height - (cellY - y);
         if (cellY == y + rowHeights[0]) {
            row = 1;
         }

         if (row == 1 && remainingHeight <= rowHeights[2]) {
            row = 2;
            cellY = y + height - rowHeights[2];
            cellHeight = rowHeights[2];
         } else if (row == 1 && remainingHeight <= rowHeights[1] + rowHeights[2]) {
            cellHeight = remainingHeight - rowHeights[2];
         } else {
            cellHeight = rowHeights[row];
         }

         int column = 0;
         int cellWidth;

         // Columns follow the same rule horizontally.
         for(int cellX = x; column < columns && cellX < x + width; cellX += cellWidth) {
            int remainingWidth = width - (cellX - x);
            if (cellX == x + columnWidths[0]) {
               column = 1;
            }

            if (column == 1 && remainingWidth <= columnWidths[2]) {
               column = 2;
               cellX = x + width - columnWidths[2];
               cellWidth = columnWidths[2];
            } else if (column == 1 && remainingWidth <= columnWidths[1] + columnWidths[2]) {
               cellWidth = remainingWidth - columnWidths[2];
            } else {
               cellWidth = columnWidths[column];
            }

            drawObject(cells[row * 3 + column], false, cellX, cellY, cellWidth, cellHeight, 0, true);
         }
      }

   }

   /**
    * Natural width by object type: 1 a glyph frame, 3 an image, 4 and 10 their first three parts
    * side by side, 5, 7, 8 and 12 a stored width byte, 6 an image repeated count times, 11 its
    * first part.
    */
   private static int getObjectWidth(int address) {
      int width = 0;
      switch(frameBuffer[address] & 255) {
      case 1:
         int table = frameBuffer[address + 2] & 255;
         int frame = frameBuffer[address + 3] & 255;
         width = glyphTables[table][glyphStride[table] * frame] & 255;
         break;
      case 3:
         width = imageWidth(frameBuffer[address + 2] & 255);
         break;
      case 4:
      case 10:
         address += 2;

         for(int i = 0; i < 3; ++i) {
            width += getObjectWidth(address);
            address += getObjectSize(address);
         }
         break;
      case 5:
         width = frameBuffer[address + 2] & 255;
         break;
      case 6:
         width = imageWidth(frameBuffer[address + 2] & 255) * (frameBuffer[address + 3] & 255);
         break;
      case 7:
      case 8:
      case 12:
         width = frameBuffer[address + 2] & 255;
         break;
      case 11:
         address += 2;
         width = getObjectWidth(address);
      }

      return width;
   }

   /**
    * Natural height: type 4 adds the first part of each row, stepping three parts per row; type 10
    * takes its first part, and type 11 stacks its three parts.
    */
   private static int getObjectHeight(int address) {
      int height = 0;
      switch(frameBuffer[address] & 255) {
      case 1:
         int table = frameBuffer[address + 2] & 255;
         int frame = frameBuffer[address + 3] & 255;
         height = glyphTables[table][glyphStride[table] * frame + 1] & 255;
         break;
      case 3:
         height = imageHeight(frameBuffer[address + 2] & 255);
         break;
      case 4:
         address += 2;

         for(int i = 0; i < 3; ++i) {
            height += getObjectHeight(address);

            for(int j = 0; j < 3; ++j) {
               address += getObjectSize(address);
            }
         }
         break;
      case 5:
         height = frameBuffer[address + 3] & 255;
         break;
      case 6:
         height = imageHeight(frameBuffer[address + 2] & 255);
         break;
      case 7:
      case 8:
      case 12:
         height = frameBuffer[address + 3] & 255;
         break;
      case 10:
         address += 2;
         height = getObjectHeight(address);
         break;
      case 11:
         address += 2;

         for(int i = 0; i < 3; ++i) {
            height += getObjectHeight(address);
            address += getObjectSize(address);
         }
      }

      return height;
   }

   /**
    * Byte 0 is the object type and byte 1 its visibility; align 0, 1 and 2 anchor left, right and
    * centre in the given box. With visible false nothing is drawn, and only type 8 text is wrapped
    * to the box.
    */
   private static void drawObject(int address, boolean useSize, int x, int y, int width, int height, int align, boolean visible) {
      if (visible) {
         graphics.setClip(x, y, width, height);
      }

      int anchor;
      if (align == 1) {
         x += width;
         anchor = Graphics.RIGHT;
      } else if (align == 2) {
         x += width / 2;
         anchor = Graphics.HCENTER;
      } else {
         anchor = Graphics.LEFT;
      }

      if (!visible) {
         if ((frameBuffer[address] & 255) == 8 && frameBuffer[address + 1] != 0) {
            int length = expandText(textChars, 0, frameBuffer[address + 4] & 255, frameBuffer[address + 5] & 255);
            if (wrappedTextKey != (address << 16 | ((frameBuffer[address + 4] & 255) << 8 | frameBuffer[address + 5] & 255))) {
               wrappedTextKey = address << 16 | ((frameBuffer[address + 4] & 255) << 8 | frameBuffer[address + 5] & 255);
               wrapText(frameBuffer[address + 6] & 255, textChars, 0, length, width, height);
            }
         }

         return;
      }

      switch(frameBuffer[address] & 255) {
      case 1:
         if (frameBuffer[address + 1] != 0) {
            int table = frameBuffer[address + 2] & 255;
            int frame = frameBuffer[address + 3] & 255;
            int imageIndex = frameBuffer[address + 4] & 255;
            byte[] glyphs = glyphTables[table];
            int entry = glyphStride[table] * frame;
            if ((anchor & Graphics.HCENTER) != 0) {
               x -= (glyphs[entry] & 255) >> 1;
            }

            graphics.clipRect(x, y, glyphs[entry] & 255, glyphs[entry + 1] & 255);
            graphics.drawImage(images[table][imageIndex], x - (glyphs[entry + 2] & 255), y - (glyphs[entry + 3] & 255), Graphics.TOP | Graphics.LEFT);
            return;
         }
         break;
      case 3:
         if (frameBuffer[address + 1] != 0) {
            drawImage(x, y, frameBuffer[address + 2] & 255, frameBuffer[address + 3] & 255, anchor);
            return;
         }
         break;
      case 4:
         if (frameBuffer[address + 1] != 0) {
            drawGrid(address, x, y, width, height, 3, 3);
            return;
         }
         break;
      // Rectangle: bytes 2-3 hold the natural size, 4-6 the fill colour, 7-9 the border colour,
      // 10-12 the shadow colour, 13 the corner arc with bit 7 for the shadow, and 14 the alpha.
      // Byte 1 bit 0 shows it and bit 2 rounds it.
      case 5:
         if ((frameBuffer[address + 1] & 1) != 0) {
            int radius = frameBuffer[address + 13] & 127;
            // Style 2 passes useSize false, so the rectangle keeps its own size instead of the
            // node's.
            if (!useSize) {
               width = frameBuffer[address + 2] & 255;
               height = frameBuffer[address + 3] & 255;
            }

            graphics.setClip(0, 0, 176, 220);
            // a set top bit of byte 13 adds a shadow
            if (frameBuffer[address + 13] < 0) {
               graphics.setColor(frameBuffer[address + 10] & 255, frameBuffer[address + 11] & 255, frameBuffer[address + 12] & 255);
               if ((frameBuffer[address + 1] & 4) == 0) {
                  graphics.fillRect(x + 1, y + 1, width, height);
               } else {
                  graphics.fillRoundRect(x + 1, y + 1, width, height, radius, radius);
               }
            }

            // With softwareBlend and alpha byte 14 below 255, the fill goes to pixelBuffer as
            // ARGB and is drawn blended. pixelBuffer must hold width*height ints.
            if (softwareBlend && (frameBuffer[address + 14] & 255) != 255) {
               for(int i = 0; i < width * height; ++i) {
                  pixelBuffer[i] = (frameBuffer[address + 14] & 255) << 24 | (frameBuffer[address + 4] & 255) << 16 | (frameBuffer[address + 5] & 255) << 8 | frameBuffer[address + 6] & 255;
               }

               graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
               break;
            }

            graphics.setColor(frameBuffer[address + 4] & 255, frameBuffer[address + 5] & 255, frameBuffer[address + 6] & 255);
            if ((frameBuffer[address + 1] & 4) == 0) {
               graphics.fillRect(x, y, width, height);
               graphics.setColor(frameBuffer[address + 7] & 255, frameBuffer[address + 8] & 255, frameBuffer[address + 9] & 255);
               graphics.drawRect(x, y, width - 1, height - 1);
               return;
            }

            graphics.fillRoundRect(x, y, width, height, radius, radius);
            graphics.setColor(frameBuffer[address + 7] & 255, frameBuffer[address + 8] & 255, frameBuffer[address + 9] & 255);
            graphics.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
            return;
         }
         break;
      // Bar of repeated frames: bytes 2 set, 3 count, 4 maximum, 5-8 a big-endian value, 9 frame.
      // A value below the maximum narrows the clip in proportion, so 4 of 10 in a 100-pixel box
      // shows 40 pixels.
      case 6:
         if (frameBuffer[address + 1] != 0) {
            int value;
            if ((value = (frameBuffer[address + 5] & 255) << 24 | (frameBuffer[address + 6] & 255) << 16 | (frameBuffer[address + 7] & 255) << 8 | frameBuffer[address + 8] & 255) < frameBuffer[address + 4]) {
               width = value * width / frameBuffer[address + 4];
            }

            graphics.setClip(x, y, width, height);

            for(int count = frameBuffer[address + 3] & 255; count > 0; --count) {
               drawImage(x, y, frameBuffer[address + 2] & 255, frameBuffer[address + 9] & 255, anchor);
               x += imageWidth(frameBuffer[address + 2] & 255);
            }
         }
         break;
      case 7:
         // Single-line text: bytes 4 text id, 5 line, 6 font, 7 image.
         if (frameBuffer[address + 1] != 0) {
            int length = expandText(textChars, 0, frameBuffer[address + 4] & 255, frameBuffer[address + 5] & 255);
            drawText(x, y, frameBuffer[address + 6] & 255, textChars, 0, length, frameBuffer[address + 7] & 255, Graphics.TOP | anchor);
            return;
         }
         break;
      // Wrapped text, drawn from scrollOffset for at most visibleCount lines.
      case 8:
         if (frameBuffer[address + 1] != 0) {
            int length = expandText(textChars, 0, frameBuffer[address + 4] & 255, frameBuffer[address + 5] & 255);
            if (wrappedTextKey != (address << 16 | ((frameBuffer[address + 4] & 255) << 8 | frameBuffer[address + 5] & 255))) {
               wrappedTextKey = address << 16 | ((frameBuffer[address + 4] & 255) << 8 | frameBuffer[address + 5] & 255);
               wrapText(frameBuffer[address + 6] & 255, textChars, 0, length, width, height);
            }

            int firstLine = scrollOffset;
            int font = frameBuffer[address + 6] & 255;
            char[] text = textChars;
            int imageIndex = frameBuffer[address + 7] & 255;
            int textAnchor = Graphics.TOP | anchor;
            int charPos = 0;
            int lineY = y;
            int lineHeight = (resourceData[chunkEnd + font * 6 + 1] & 255) + resourceData[chunkEnd + font * 6 + 4];
            int shown = 0;

            // text appears up to cursorPos characters
            for(int line = 0; line < lineCount && line < firstLine + visibleCount; ++line) {
               int lineLength;
               if (((lineLength = lineLengths[line]) & 65536) != 0) {
                  lineLength = (lineLength & 65535) - 1;
               }

               // Lines above the view count as revealed, so scrolling past the reveal point moves
               // cursorPos to the first visible line.
               if (line <= firstLine && cursorPos < charPos) {
                  cursorPos = charPos;
               }

               if (line >= firstLine && line < firstLine + visibleCount) {
                  // shown counts the revealed characters of earlier lines. A partly revealed line
                  // is cut to cursorPos - shown characters, and later lines go negative and are
                  // skipped.
                  if (lineLength + shown > cursorPos) {
                     lineLength = cursorPos - shown;
                  }

                  if (lineLength >= 0) {
                     drawText(x, lineY, font, text, charPos, lineLength, imageIndex, textAnchor);
                  }

                  lineY += lineHeight;
               }

               shown += lineLength;
               // charPos steps over the full stored length, break character included.
               charPos += lineLengths[line] & 65535;
            }

            // totalChars caps the typewriter reveal in advanceAnimation.
            if (charPos > totalChars) {
               totalChars = charPos;
            }

            return;
         }
         break;
      case 10:
         if (frameBuffer[address + 1] != 0) {
            drawGrid(address, x, y, width, height, 3, 1);
            return;
         }
         break;
      case 11:
         if (frameBuffer[address + 1] != 0) {
            drawGrid(address, x, y, width, height, 1, 3);
            return;
         }
         break;
      // Number: bytes 2 digit count, 3 leading-zero flag, 4 font, 5 image, 6-9 a big-endian value.
      case 12:
         if (frameBuffer[address + 1] != 0) {
            int length = writeDecimal((frameBuffer[address + 6] & 255) << 24 | (frameBuffer[address + 7] & 255) << 16 | (frameBuffer[address + 8] & 255) << 8 | frameBuffer[address + 9] & 255, frameBuffer[address + 2], frameBuffer[address + 3]);
            drawText(x, y, frameBuffer[address + 4] & 255, charBuf, 0, length, frameBuffer[address + 5] & 255, Graphics.TOP | anchor);
         }
      }

   }

   /**
    * Byte size of an object, so part lists can be walked. Grids add their two-byte header to the
    * sizes of their nine or three parts, and an unknown type has size 0.
    */
   private static int getObjectSize(int address) {
      int size = 0;
      switch(frameBuffer[address] & 255) {
      case 1:
         size = 5;
         break;
      case 3:
         size = 4;
         break;
      case 4:
         address += 2;
         size += 2;

         for(int i = 0; i < 9; ++i) {
            int partSize = getObjectSize(address);
            size += partSize;
            address += partSize;
         }
         break;
      case 5:
         size = 15;
         break;
      case 6:
         size = 10;
         break;
      case 7:
      case 8:
         size = 9;
         break;
      case 10:
      case 11:
         address += 2;
         size += 2;

         for(int i = 0; i < 3; ++i) {
            int partSize = getObjectSize(address);
            size += partSize;
            address += partSize;
         }
         break;
      case 12:
         size = 10;
      }

      return size;
   }

   /**
    * Restores the pristine object chunk, discarding earlier patches.
    */
   private static void copyFrameData() {
      int length = chunkEnd - chunkStart;
      System.arraycopy(resourceData, chunkStart, frameBuffer, 0, length);
   }

   // patches object bytes in the frame buffer with literal or flag values
   private static void readFrameCommands(boolean apply) {
      // Each command names an object, a byte offset and a mode. The mode's low three bits give the
      // byte count, bit 7 takes the bytes from a flag, big-endian, instead of the stream, and bit
      // 5 ORs instead of storing. Mode 0x82 with a flag of 0x1234 writes 0x12 then 0x34.
      int count = readStreamByte();

      for(int i = 0; i < count; ++i) {
         int objectId = readStreamByte();
         // The +1 makes offset 0 address the visibility byte, so a command can show or hide an
         // object.
         int offset = readStreamByte() + 1;
         int pos = offset + (frameBuffer[objectId << 1] & 255 | (frameBuffer[(objectId << 1) + 1] & 255) << 8);
         int mode = readStreamByte();
         int flagIndex = 0;
         if ((mode & 128) != 0) {
            flagIndex = readStreamByte();
         }

         for(int b = 0; b < (mode & 7); ++pos) {
            int value;
            if ((mode & 128) != 0) {
               value = flagValues[flagIndex] >> ((mode & 7) - 1 - b << 3) & 255;
            } else {
               value = readStreamByte();
            }

            // With apply false the bytes are still consumed, so readPos stays on the record.
            if (apply) {
               if ((mode & 32) != 0) {
                  frameBuffer[pos] |= value;
               } else {
                  frameBuffer[pos] = (byte)value;
               }
            }

            ++b;
         }
      }

   }

   /**
    * Layout-pass twin of copyFrameData.
    */
   private static void copyLayoutData() {
      int length = chunkEnd - chunkStart;
      System.arraycopy(resourceData, chunkStart, layoutBuffer, 0, length);
   }

   /**
    * Same format as readFrameCommands, read with dataPos into layoutBuffer.
    */
   private static void readLayoutCommands(boolean apply) {
      int count = readByte();

      for(int i = 0; i < count; ++i) {
         int objectId = readByte();
         int offset = readByte() + 1;
         int pos = offset + (layoutBuffer[objectId << 1] & 255 | (layoutBuffer[(objectId << 1) + 1] & 255) << 8);
         int mode = readByte();
         int flagIndex = 0;
         if ((mode & 128) != 0) {
            flagIndex = readByte();
         }

         for(int b = 0; b < (mode & 7); ++pos) {
            int value;
            if ((mode & 128) != 0) {
               value = flagValues[flagIndex] >> ((mode & 7) - 1 - b << 3) & 255;
            } else {
               value = readByte();
            }

            if (apply) {
               if ((mode & 32) != 0) {
                  layoutBuffer[pos] |= value;
               } else {
                  layoutBuffer[pos] = (byte)value;
               }
            }

            ++b;
         }
      }

   }

   /**
    * Draws a node and its children from readPos and returns the updated item count. The node
    * format is the one described in layoutNode, and both walks must read it identically.
    */
   private static int drawNode(int index, int flags, int offsetX, int offsetY, boolean visible) {
      int[] rect = drawNodeRect;
      int nodeType = readStreamByte();

      for(int i = 0; i < 4; ++i) {
         int value = resourceData[readPos] & 255 | (resourceData[readPos + 1] & 255) << 8;
         readPos += 2;
         rect[i] = value;
      }

      if ((flags & 1) != 0) {
         flags = 0;
         rect[0] -= sliderState[1];
         rect[1] -= sliderState[6];
         if (sliderState[7] > 0 && (rect[1] < 0 || rect[1] >= sliderState[8])) {
            flags = 2;
         }
      }

      rect[0] += offsetX;
      rect[1] += offsetY;
      int x = rect[0];
      int y = rect[1];
      int objectId;
      int childCount;
      int style;
      if ((nodeType & 3) < 2) {
         int altObject = 255;
         objectId = 255;
         childCount = readStreamByte();
         if ((nodeType & 128) != 0) {
            objectId = readStreamByte();
         }

         if ((nodeType & 64) != 0) {
            altObject = readStreamByte();
         }

         if (drawSelected && altObject != 255) {
            objectId = altObject;
         }

         if ((nodeType & 32) != 0) {
            readStreamByte();
            flags = 1;
         }

         if ((nodeType & 16) != 0) {
            x -= sliderState[1];
         }

         System.arraycopy(rect, 0, rect, 4, 4);
         style = 0;
      } else {
         if ((nodeType & 3) == 3) {
            int subtree = readStreamByte();
            copyFrameData();
            readFrameCommands(true);
            if ((nodeType & 128) != 0) {
               if (pageSize == 0 || selectedIndex == index) {
                  drawSelected = true;
                  // readPos points at the item's script header here.
                  selectedScript = readPos;
               }

               readPos += 4;
               int skip = readStreamByte();
               readPos += skip;
               ++index;
            }

            int savedPos = readPos;
            readPos = resourceData[indexOffset + (subtree << 1)] & 255 | (resourceData[indexOffset + (subtree << 1) + 1] & 255) << 8;
            readStreamByte();
            if (GameState.clock >= animEnd) {
               readFrameCommands(drawSelected);
            } else {
               readFrameCommands(false);
            }

            drawNode(index, flags, x, y, visible);
            drawSelected = false;
            copyFrameData();
            readPos = savedPos;
            return index;
         }

         objectId = readStreamByte();
         style = readStreamByte();
         childCount = 0;
      }

      if (objectId != 255 && (flags & 2) == 0) {
         int address = frameBuffer[objectId << 1] & 255 | (frameBuffer[(objectId << 1) + 1] & 255) << 8;
         // style's low two bits align the object, the value 2 also keeps its natural size, and the
         // upper bits pick a decoration marker.
         drawDecoration(levelNumber, rect, style >> 2, visible);
         drawObject(address, style != 2, rect[0], rect[1], rect[2], rect[3], style & 3, visible);
      }

      for(int i = 0; i < childCount; ++i) {
         index = drawNode(index, flags, x, y, visible);
      }

      return index;
   }

   // exchanges the screen's flags with the registers (store) or loads them
   private static void syncFlags(boolean store) {
      // The flag block sits at state record byte 7: a length byte, then six bytes per flag holding
      // number, type and a 32-bit little-endian value. Bound flags (type bit 6) copy to or from
      // the register the value names; others take the value as their start value on load and are
      // left alone on store. readPos is saved so this can run mid-walk.
      if (stateOffset >= 0) {
         int savedPos = readPos;
         readPos = stateOffset + 7;
         int count = readStreamByte() / 6;

         for(int i = 0; i < count; ++i) {
            int flag = readStreamByte();
            int type = readStreamByte();
            // Types are rewritten on every call, so a store also refreshes them.
            flagTypes[flag] = (byte)type;
            int value = resourceData[readPos] & 255 | (resourceData[readPos + 1] & 255) << 8 | (resourceData[readPos + 2] & 255) << 16 | (resourceData[readPos + 3] & 255) << 24;
            readPos += 4;
            if ((type & 64) != 0) {
               if (store) {
                  registers[value] = flagValues[flag];
               } else {
                  flagValues[flag] = registers[value];
               }
            } else if (!store) {
               flagValues[flag] = value;
            }
         }

         readPos = savedPos;
      }
   }

   public static void setSoftKeys(int left, int right) {
      softKeyTexts[0] = (byte)left;
      softKeyTexts[1] = (byte)right;
   }

   public static void enterState(int state) {
      // -1 (set when an action starts) skips the exit hooks.
      if (stateId != -1) {
         // Leaving certain states saves the registers. In levels 1 and 2 the text table is also
         // reloaded so a new register 0 takes effect, and level 1 redraws the header strip.
         switch(levelNumber) {
         case 1:
            switch(stateId) {
            case 5:
               saveTables();
               loadTextTable();
               drawHeader(0, true);
            }
            break;
         case 2:
            switch(stateId) {
            case 0:
               saveTables();
               loadTextTable();
            }
            break;
         case 3:
            switch(stateId) {
            case 2:
               saveTables();
            }
            break;
         case 4:
            switch(stateId) {
            case 5:
               saveTables();
            }
         }
      }

      animEnd = 0;
      animStart = 0;
      animTarget = -1;
      int target;
      // Level 1 state 0 becomes state 1 when the current language's link block has a nonzero first
      // byte.
      resolve: {
         switch(levelNumber) {
         case 1:
            switch(state) {
            case 0: {
               int offset = 256 * getLanguageIndex();
               if (GameState.linkData[offset] != 0) {
                  target = 1;
                  break resolve;
               }
            }
            }
         }

         target = state;
      }

      // Scroll, reveal, selection and the wrap cache are reset before the new record is read.
      scrollOffset = 0;
      scrollDelta = 0;
      visibleCount = 0;
      totalChars = 0;
      cursorPos = 16777215;
      selectedIndex = 0;
      drawSelected = false;
      layoutSelected = false;
      selectedScript = -1;
      wrappedTextKey = -1;
      stateId = target;
      redrawCount = 1;
      // Header offsets are read fresh from resourceData on each entry.
      indexOffset = resourceData[4] & 255 | (resourceData[5] & 255) << 8;
      chunkStart = resourceData[6] & 255 | (resourceData[7] & 255) << 8;
      chunkEnd = resourceData[8] & 255 | (resourceData[9] & 255) << 8;
      dataPos = resourceData[2] & 255 | (resourceData[3] & 255) << 8;
      // A state number beyond the table leaves the screen without a layout (stateOffset -1).
      if (stateId < (resourceData[dataPos] & 255)) {
         ++dataPos;
         // The state table is a count byte followed by a 16-bit offset per state.
         int offset = resourceData[dataPos + (stateId << 1)] & 255 | (resourceData[dataPos + (stateId << 1) + 1] & 255) << 8;
         stateOffset = offset;
         dataPos = offset + 6;
         pageSize = readByte();
         int skip = readByte();
         dataPos += skip + 2;
         // Soft-key labels come from record bytes 2 and 3.
         setSoftKeys(resourceData[stateOffset + 2], resourceData[stateOffset + 3]);
         int slider = 0;

         // two sliders of five values each
         for(int base = 0; slider < 2; base += 5) {
            sliderState[base] = 0;
            sliderState[base + 1] = 0;
            sliderState[base + 2] = -1;
            int size;
            // Slider block: a size byte, then, if nonzero, the highest step, a 16-bit value and
            // the step offset table, with size covering all of them.
            if ((size = readByte()) > 0) {
               sliderState[base + 2] = readByte();
               sliderState[base + 3] = readShort();
               sliderState[base + 4] = dataPos;
               dataPos += size - 3;
            }

            ++slider;
         }
      } else {
         stateOffset = -1;
      }

      // Flags missing from the state's block read as 0.
      for(int i = 0; i < 256; ++i) {
         flagValues[i] = 0;
         flagTypes[i] = 0;
      }

      switch(levelNumber) {
      case 1:
         switch(stateId) {
         case 14:
            for(int i = 1; i <= 4; ++i) {
               // Registers 53-56 get a fixed value per slot when registers 107-110 are set, or 46
               // when they are not.
               int register = 53 + i - 1;
               if (registers[107 + i - 1] == 0) {
                  registers[register] = 46;
               } else {
                  switch(i) {
                  case 1:
                     registers[register] = 14;
                     break;
                  case 2:
                     registers[register] = 12;
                     break;
                  case 3:
                     registers[register] = 13;
                     break;
                  case 4:
                     registers[register] = 11;
                  }
               }
            }
            break;
         case 17:
            // Registers 31-34 hold their own index for the first registers[100] slots and 4 for
            // the rest.
            for(int i = 0; i < 4; ++i) {
               if (i < registers[100]) {
                  registers[31 + i] = i;
               } else {
                  registers[31 + i] = 4;
               }
            }
            break;
         case 18:
            int chapter = registers[30];
            int time = registers[103 + chapter];
            clearOutput();
            formatTime(time, -1, 0, 1);
         }
         break;
      case 3:
         switch(stateId) {
         case 6:
         case 7:
            // These states reveal text from character 0 and scroll one line per key.
            scrollDelta = 1;
            elapsedTicks = 0;
            cursorPos = 0;
            break;
         case 12:
            flagValues[0] = GameState.currentLevel;
         }
         break;
      case 4:
         // Level 4 sets registers 50, 51, 52 and 57 from the active slot before the flags load, so
         // bound flags see them.
         switch(GameState.activeSlot) {
         case 1:
            registers[50] = 16;
            break;
         case 2:
            registers[50] = 15;
            break;
         case 3:
            registers[50] = 17;
            break;
         case 4:
            registers[50] = 14;
         }

         registers[57] = GameState.activeSlot - 1;
         switch(stateId) {
         case 3:
            if (GameState.canAdvance()) {
               registers[51] = 0;
               break;
            }

            registers[51] = 1;
            break;
         case 6:
            switch(GameState.activeSlot) {
            case 1:
               registers[52] = 31;
               break;
            case 2:
               registers[52] = 30;
               break;
            case 3:
               registers[52] = 29;
               break;
            case 4:
               registers[52] = 28;
            }
         }
      }

      // Flags load after the registers are set, and the layout pass then wraps text before the
      // first paint.
      syncFlags(false);
      initScene();
      if (sliderState[5] <= 0) {
         flagValues[253] = 0;
      } else {
         flagValues[253] = 1;
      }

      if (sliderState[5] >= sliderState[7]) {
         flagValues[254] = 0;
      } else {
         flagValues[254] = 1;
      }
   }

   /**
    * Moves a slider one step per press between 0 and its highest step, then looks up its offset;
    * decreaseKey steps back and twice decreaseKey steps forward, for example keys 4 and 8 for
    * slider 1. A highest step of 0 or -1 leaves the slider alone.
    */
   private static void updateSlider(int keys, int decreaseKey, int base) {
      if (sliderState[base + 2] > 0) {
         if ((keys & decreaseKey) != 0) {
            --sliderState[base];
            if (sliderState[base] < 0) {
               sliderState[base] = 0;
            }
         }

         if ((keys & decreaseKey + decreaseKey) != 0) {
            ++sliderState[base];
            if (sliderState[base] > sliderState[base + 2]) {
               sliderState[base] = sliderState[base + 2];
            }
         }

         sliderState[base + 1] = resourceData[sliderState[base + 4] + (sliderState[base] << 1)] & 255 | (resourceData[sliderState[base + 4] + (sliderState[base] << 1) + 1] & 255) << 8;
      }

   }

   /**
    * Reads the saved record as 256 big-endian ints into the registers. Returns 1 if reading
    * throws; registers filled before the exception keep their new values.
    */
   private static int loadTables() {
      int error = 0;

      try {
         byte[] record = ResourceLoader.loadRecord("tomb8_3djava");
         int pos = 0;

         for(int i = 0; i < 256; ++i) {
            registers[i] = (record[pos] & 255) << 24 | (record[pos + 1] & 255) << 16 | (record[pos + 2] & 255) << 8 | record[pos + 3] & 255;
            pos += 4;
         }
      } catch (Exception e) {
         error = 1;
      }

      System.gc();
      return error;
   }

   /**
    * Writes the 256 registers as 1024 big-endian bytes and returns 1 when the save reports
    * failure.
    */
   public static int saveTables() {
      int error = 0;
      System.gc();
      byte[] record = new byte[1024];
      int pos = 0;

      for(int i = 0; i < 256; ++i) {
         record[pos] = (byte)(registers[i] >> 24);
         record[pos + 1] = (byte)(registers[i] >> 16);
         record[pos + 2] = (byte)(registers[i] >> 8);
         record[pos + 3] = (byte)registers[i];
         pos += 4;
      }

      if (!ResourceLoader.saveRecord("tomb8_3djava", record, 1024)) {
         error = 1;
      }

      return error;
   }

   /**
    * Draws text 0 into the 176x20 strip. headerLineHeight marks it done, so it repaints only when
    * force is set.
    */
   private static void drawHeader(int level, boolean force) {
      if (headerLineHeight == 0 || force) {
         (graphics = backGraphics).setClip(0, 0, 176, 20);
         // graphics is left on the back buffer; render and drawCenteredText set it to their own
         // target again.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 20);
         int length = expandText(textChars, 0, 0, 0);
         drawText(88, 0, 0, textChars, 0, length, 0, Graphics.TOP | Graphics.HCENTER);
         headerLineHeight = (resourceData[chunkEnd + 1] & 255) + resourceData[chunkEnd + 4];
      }

   }

   /**
    * Starts a pass: marker counting restarts at the vertical slider step, and levels 1 and 2 paint
    * overlayImage when draw is set.
    */
   private static void drawBackdrop(int level, boolean draw) {
      nextMarkedItem = firstVisibleItem = sliderState[5];
      switch(level) {
      case 1:
      case 2:
         if (draw) {
            graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Markers come from a node's style >> 2 and act before its object is drawn. 10 records the
    * item's y for the icon; 30 starts shifting nodes left by slideAmount/256 of 176 (128 gives
    * -88) until 31; 22 draws the bar, menu strip and icon in levels 1 and 2; 33 draws the scroll
    * bar in level 3.
    */
   private static void drawDecoration(int level, int[] rect, int marker, boolean visible) {
      if (marker == 10) {
         itemOffsets[nextMarkedItem - firstVisibleItem] = rect[1] - 6;
         ++nextMarkedItem;
      }

      if (marker == 30) {
         sliding = 1;
         slideShift = -176 * slideAmount >> 8;
      } else if (marker == 31) {
         sliding = 0;
      }

      if (sliding != 0) {
         rect[0] += slideShift;
      }

      switch(level) {
      case 1:
      case 2:
         switch(marker) {
         case 22:
            if (visible) {
               int set;
               if (level == 1) {
                  set = 1;
               } else {
                  set = 0;
               }

               Image image = images[set][0];
               byte[] glyphs = glyphTables[set];
               int top = 12 + bobOffset;
               int middle = 10 + bobOffset;
               int bottom = 14 + bobOffset;
               int x = barX;
               int y = barY;
               byte stride = glyphStride[set];
               // The bar spans 112 pixels: a top frame, middle frames repeated by their own
               // height, and a bottom frame at the first step past the end.
               int end = y + 112 - (glyphs[stride * bottom + 1] & 255);
               GraphicsUtil.drawFrame(graphics, image, glyphs, top, x, y, stride);
               int pos = y + (glyphs[stride * top + 1] & 255);
               int step = glyphs[stride * middle + 1] & 255;

               for(; pos < end; pos += step) {
                  GraphicsUtil.drawFrame(graphics, image, glyphs, middle, x, pos, stride);
               }

               GraphicsUtil.drawFrame(graphics, image, glyphs, bottom, x, pos, stride);
               GraphicsUtil.drawRepeated(graphics, images[set][0], glyphTables[set], 5 + bobOffset, 3 + bobOffset, 7 + bobOffset, menuX, menuY, 112, glyphStride[set]);
               GraphicsUtil.drawRepeated(graphics, images[set][0], glyphTables[set], 0, 1, 2, iconX, iconY, 143, glyphStride[set]);
            }
         }
         return;
      case 3:
         switch(marker) {
         case 33:
            // scroll bar with arrows above and below the track
            if (visible) {
               int trackHeight = rect[3] - 8 - 2;
               int arrowY;
               int trackY;
               int bottomArrowY = (trackY = (arrowY = rect[1]) + 4 + 1) + trackHeight + 1;
               // Thumb position and size scale with the text: with a 100-pixel track, totalLines
               // 20, scrollOffset 5 and visibleCount 4, the thumb starts 25 down and is 20 tall.
               int thumbY = trackHeight * scrollOffset / totalLines + trackY;
               int thumbHeight = trackHeight * visibleCount / totalLines;
               int trackX = rect[0] + 1;
               int trackWidth = rect[2] - 2;
               // Arrow frames 14 and 15 become 12 and 13 when flags 251 and 252 are set.
               GraphicsUtil.drawFrame(graphics, images[2][0], glyphTables[2], 14 - (flagValues[251] << 1), rect[0], arrowY, glyphStride[2]);
               GraphicsUtil.drawFrame(graphics, images[2][0], glyphTables[2], 15 - (flagValues[252] << 1), rect[0], bottomArrowY, glyphStride[2]);
               graphics.setColor(0x0C3C44);
               graphics.setClip(0, 0, 176, 220);
               graphics.fillRect(trackX, trackY, trackWidth, trackHeight);
               // The thumb is trimmed to end at the bottom of the track.
               if (thumbY + thumbHeight >= trackY + trackHeight - 1) {
                  thumbHeight = trackY + trackHeight - thumbY;
               }

               graphics.setColor(0x589C94);
               graphics.fillRect(trackX, thumbY, trackWidth, thumbHeight);
            }
            return;
         default:
            return;
         }
      }

   }

   /**
    * Advances the per-level animation by the elapsed time, capped at 2000 per call; returns false
    * for levels other than 1-3.
    */
   public static boolean advanceAnimation(int level, int elapsed) {
      if (elapsed > 2000) {
         elapsed = 2000;
      }

      firstVisibleItem = sliderState[5];
      switch(level) {
      case 1:
      case 2:
         // The first call places the icon on the selected item without moving it.
         if (animTarget == -1) {
            animTarget = selectedIndex;
            iconY = itemOffsets[animTarget - firstVisibleItem];
         }

         // A new selection starts a 150-unit move from the icon's current position.
         if (selectedIndex != animTarget) {
            animTarget = selectedIndex;
            animStart = GameState.clock;
            animEnd = GameState.clock + 150;
            prevY = iconY;
         }

         if (GameState.clock < animEnd) {
            // 436/65536 is about 1/150 of the distance per unit: on a 40-pixel move, 75 units in
            // gives 19, so iconY is prevY + 19.
            iconY = (GameState.clock - animStart) * ((itemOffsets[animTarget - firstVisibleItem] - prevY) * 436) >> 16;
            iconY += prevY;
            // bobOffset flips roughly every 100 units (655/65536 per unit).
            bobOffset = (GameState.clock - animStart) * 655 >> 16 & 1;
         } else {
            iconY = itemOffsets[animTarget - firstVisibleItem];
         }

         return true;
      case 3:
         // Level 3 reveals 50 time units per character while gameState is 2 or 3, and a cursor
         // moved ahead by a key raises elapsedTicks to match. At 1000 units, 1000*1310>>16 gives
         // 19 characters.
         if (GameState.gameState == 2 || GameState.gameState == 3) {
            if (cursorPos * 50 > elapsedTicks) {
               elapsedTicks = cursorPos * 50;
            }

            if ((elapsedTicks += elapsed) > 1200000) {
               elapsedTicks = 1200000;
            }

            // Past the last character drawn, the time is pulled back to totalChars characters.
            if ((cursorPos = elapsedTicks * 1310 >> 16) > totalChars) {
               elapsedTicks = totalChars * 50;
            }
         }

         return true;
      default:
         return false;
      }
   }

   static void setLayoutConstants() {
      iconX = 16;
      barX = 26;
      barY = 54;
      menuX = 40;
      menuY = 181;
   }

   /**
    * -1 counts as language 0, which also picks the first 256-byte block of linkData.
    */
   private static int getLanguageIndex() {
      if (registers[0] == -1) {
         return 0;
      } else {
         return registers[0];
      }
   }

   /**
    * Rebuilds the list for the mode in register 24. Register 27 is set per mode, state 9 is
    * entered afresh, GameState.listItems is refilled, the visible rows are written to
    * outBuffers[0], and the layout pass reruns.
    */
   public static void refreshList() {
      switch(registers[24]) {
      case 0:
         registers[27] = 2;
         break;
      case 1:
         registers[27] = 1;
         break;
      case 2:
         registers[27] = 2;
      }

      enterState(9);
      GameState.detailShown = false;
      GameState.listSize = 0;
      switch(registers[24]) {
      case 0:
         if (GameState.viewMode == 1) {
            filterCategory = GameState.currentCategory();
         }

         // Mode 0 keeps unlocked items of kinds other than 2 and 3 whose category matches
         // filterCategory; categories 2 and 3 both pass filter 2.
         for(int item = 0; item < 63; ++item) {
            if (GameState.itemUnlocked[item] && GameState.itemInfo[item][0] != 2 && GameState.itemInfo[item][0] != 3) {
               int category = GameState.categoryOf(GameState.itemInfo[item][4]);
               int matches = 0;
               switch(category) {
               case 0:
                  matches = filterCategory == 0 ? 1 : 0;
                  break;
               case 1:
                  matches = filterCategory == 1 ? 1 : 0;
                  break;
               case 2:
                  matches = filterCategory == 2 ? 1 : 0;
                  break;
               case 3:
                  matches = filterCategory == 2 ? 1 : 0;
               }

               if (matches != 0) {
                  GameState.listItems[GameState.listSize] = item;
                  ++GameState.listSize;
               }
            }
         }
         break;
      case 1:
         // Mode 1 lists levels from the current one down to 0, and in view mode 1 only those in
         // the current level's category.
         if (GameState.viewMode == 1) {
            int category = GameState.categoryOf(GameState.currentLevel);

            for(int level = GameState.currentLevel; level >= 0; --level) {
               if (GameState.categoryOf(level) == category) {
                  GameState.listItems[GameState.listSize] = level;
                  ++GameState.listSize;
               }
            }
            break;
         }

         for(int level = GameState.currentLevel; level >= 0; --level) {
            GameState.listItems[GameState.listSize] = level;
            ++GameState.listSize;
         }
         break;
      case 2:
         // Mode 2 lists categories from the current one down to 0.
         int lastCategory = GameState.currentCategory();

         for(int category = lastCategory; category >= 0; --category) {
            GameState.listItems[GameState.listSize] = category;
            ++GameState.listSize;
         }
      }

      rebuildVisibleList();
      // Forces wrapText to run again on the new rows.
      wrappedTextKey = -1;
      initScene();
   }

   /**
    * Writes one line per visible row into outBuffers[0], starting after its count byte, so line k
    * of text 255 is row listOffset + k. Mode 0 uses the item's own text and line; modes 1 and 2
    * use line item of text 21 or 22.
    */
   private static void rebuildVisibleList() {
      int pos = 1;
      clearOutput();

      for(int row = GameState.listOffset; row < GameState.listSize && row < GameState.listOffset + pageSize; ++row) {
         int textId = 0;
         switch(registers[24]) {
         case 0:
            textId = GameState.itemInfo[GameState.listItems[row]][2];
            break;
         case 1:
            textId = 21;
            break;
         case 2:
            textId = 22;
         }

         int line = 0;
         switch(registers[24]) {
         case 0:
            line = GameState.itemInfo[GameState.listItems[row]][3];
            break;
         case 1:
            line = GameState.listItems[row];
            break;
         case 2:
            line = GameState.listItems[row];
         }

         pos = writeString(textId, line, pos);
      }

      windowStart = GameState.listOffset;
      windowEnd = GameState.listSize;
   }

   /**
    * Moves the window one row within 0..listSize - pageSize and rewrites the rows.
    */
   private static void scrollList(int direction) {
      if (direction < 0) {
         if (GameState.listOffset > 0) {
            --GameState.listOffset;
            rebuildVisibleList();
         }
      } else if (direction > 0) {
         if (GameState.listOffset + pageSize < GameState.listSize) {
            ++GameState.listOffset;
            rebuildVisibleList();
         }
      }

   }

   // appends an optional label and the time as hh:mm:ss to the output buffer
   public static int formatTime(int time, int textId, int line, int pos) {
      // Appends one line entry: an optional label and space, then hh:mm:ss from milliseconds, so
      // 3723000 gives 01:02:03. pos must be where the next entry starts (1 after clearOutput), and
      // the position after the entry is returned.
      int size = 8;
      int labelLength = 0;
      if (textId != -1) {
         labelLength = expandText(GameState.scratchText, 0, textId, line);
         size = 8 + (labelLength + 1);
      }

      int hours = time / 3600000;
      int rest;
      int minutes = (rest = time - hours * 1000 * 60 * 60) / 60000;
      int seconds = (rest - minutes * 1000 * 60) / 1000;
      // Times of 100 hours or more show 99:59:59.
      if (hours > 99) {
         hours = 99;
         minutes = 59;
         seconds = 59;
      }

      // The count byte is bumped for the new line.
      outBuffers[0][0]++;
      outBuffers[0][pos++] = (byte)size;
      outBuffers[0][pos++] = (byte)(size >> 8);
      if (textId != -1) {
         for(int i = 0; i < labelLength; ++i) {
            outBuffers[0][pos++] = (byte)GameState.scratchText[i];
         }

         outBuffers[0][pos++] = ' ';
      }

      writeDecimal(hours, 2, 1);

      for(int i = 0; i < 2; ++i) {
         outBuffers[0][pos++] = (byte)charBuf[i];
      }

      outBuffers[0][pos++] = ':';
      writeDecimal(minutes, 2, 1);

      for(int i = 0; i < 2; ++i) {
         outBuffers[0][pos++] = (byte)charBuf[i];
      }

      outBuffers[0][pos++] = ':';
      writeDecimal(seconds, 2, 1);

      for(int i = 0; i < 2; ++i) {
         outBuffers[0][pos++] = (byte)charBuf[i];
      }

      return pos;
   }

   /**
    * Appends line line of text textId as a new line entry at pos and returns the next free
    * position; each character is stored as its low byte.
    */
   public static int writeString(int textId, int line, int pos) {
      int length = expandText(GameState.scratchText, 0, textId, line);
      outBuffers[0][0]++;
      outBuffers[0][pos++] = (byte)length;
      outBuffers[0][pos++] = (byte)(length >> 8);

      for(int i = 0; i < length; ++i) {
         outBuffers[0][pos++] = (byte)GameState.scratchText[i];
      }

      return pos;
   }

   private static void appendText(int textId, int line) {
      int used = outBuffers[0][1] & 255 | (outBuffers[0][2] & 255) << 8;
      int length = expandText(GameState.scratchText, 0, 10, line);
      int pos = used + 3;
      int total = length + used;
      outBuffers[0][0] = 1;
      outBuffers[0][1] = (byte)total;
      outBuffers[0][2] = (byte)(total >> 8);

      for(int i = 0; i < length; ++i) {
         outBuffers[0][pos++] = (byte)GameState.scratchText[i];
      }

   }

   /**
    * Adds one byte to that same single line and raises its length.
    */
   private static void appendChar(char c) {
      int used;
      int pos = (used = outBuffers[0][1] & 255 | (outBuffers[0][2] & 255) << 8) + 3;
      outBuffers[0][0] = 1;
      outBuffers[0][pos] = (byte)c;
      ++used;
      outBuffers[0][1] = (byte)used;
      outBuffers[0][2] = (byte)(used >> 8);
   }

   /**
    * Empties outBuffers[0]: no lines, and zero length for the single-line appenders.
    */
   public static void clearOutput() {
      outBuffers[0][0] = 0;
      outBuffers[0][1] = 0;
      outBuffers[0][2] = 0;
   }
}
