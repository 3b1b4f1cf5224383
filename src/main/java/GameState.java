import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's state and is its Canvas: a loop thread turns key presses into LevelEngine's
 * key bits, runs the open menu and paints it. Almost all state is static, like LevelEngine's.
 */
final class GameState extends Canvas implements Runnable {
  static GameMidlet midlet;
  static int clock;
  static int keys;
  static boolean menuOpen;
  // A menu level asked for, loaded by the loop before its next step: actions ask for menus from
  // inside LevelEngine.runScript, which still uses the current level afterwards.
  private static int pendingLevel;
  private static int pendingState;
  static int gameState;
  static int screen;
  static int returnScreen;
  static int queuedScreen = -1;
  static char[] scratchText;
  static byte[] linkData;
  static boolean optionFlag3;
  static boolean optionFlag4;

  // Story: pairs of (level, stage played); a pair (-1, next chapter) ends a chapter, (-1, -1) the table.
  static int[] chapterTable = {0, 0, 1, 1, 2, 2, -1, 1, 3, 3, 4, 4, -1, 2, 5, 5, 6, 6, -1, 3, 7, 7, 8, 8, 9, 9, -1, -1};
  /**
   * Set from an end pair's second value; the table gives chapters of levels 0-2, 3-4, 5-6 and 7-9.
   */
  static int chapterNumber;
  static int chapterEntry;
  static int currentLevel;
  static int levelProgress;
  static int stage;
  static int chapterStart;
  static boolean levelWon;

  // Items: kind, -, name text id, name line, level. Kinds 2 and 3 are not listed.
  static int[][] itemInfo = new int[63][5];
  static boolean[] itemUnlocked = new boolean[63];
  static int[][] itemTable = new int[63][4];
  static int selectedItem = -1;
  // Journal entries: name line, detail line, group (the level they belong to).
  static int[][] entryTable = new int[16][3];
  static boolean[] entrySeen = new boolean[16];
  static int[] listItems = new int[63 + 10];
  static int listSize;
  static int listOffset;
  static int viewMode;
  static boolean detailShown;

  // Mini-games: slots 1 to 4, progress 0 to 24 per slot.
  static int activeSlot;
  static int[] slotProgress = new int[5];
  static int slotLevel;
  static int savedSlot;
  static int restartFlag;
  static int subState;

  private static long startTime;
  static Image screenImage;
  private static Graphics screenGraphics;
  private volatile Thread thread;

  static {
    for (int item = 0; item < 63; item++) {
      // Items 0 to 7 alternate kinds 0 and 1, item 28 is kind 2, and every other item is kind 3.
      itemInfo[item][0] = item < 8 ? item & 1 : item == 28 ? 2 : 3;
      itemInfo[item][2] = 23;
      itemInfo[item][3] = item < 8 ? item : 8;
      itemInfo[item][4] = item < 8 ? item : 0;
      itemTable[item][3] = -1;
    }
    // Only items 1 and 2 get a value in this column; all others keep -1.
    itemTable[1][3] = 38;
    itemTable[2][3] = 37;
    for (int item = 0; item < 4; item++) {
      // The first four items start unlocked.
      itemUnlocked[item] = true;
    }
    for (int entry = 0; entry < 16; entry++) {
      entryTable[entry][0] = entry;
      entryTable[entry][1] = 16 + (entry & 7);
      // This spreads 16 entries over groups 0 to 9: entry 8 is in group 80 / 16 = 5, and entry 15
      // in group 9.
      entryTable[entry][2] = entry * 10 / 16;
    }
  }

  GameState(GameMidlet midlet) {
    GameState.midlet = midlet;
    setFullScreenMode(true);
    startTime = System.currentTimeMillis();
    // All drawing goes to this 176x220 image, and paint only copies it to the screen.
    screenGraphics = (screenImage = Image.createImage(176, 220)).getGraphics();
    linkData = ResourceLoader.loadBytes("/link.bin");
    byte[] record = ResourceLoader.loadRecord("progress");
    // Reads five big-endian ints, 20 bytes, one per slot, as saveProgress writes them. With no
    // record, all slots stay 0.
    for (int slot = 0; record != null && slot < 5; slot++) {
      slotProgress[slot] = (record[slot << 2] & 255) << 24 | (record[(slot << 2) + 1] & 255) << 16
      | (record[(slot << 2) + 2] & 255) << 8 | record[(slot << 2) + 3] & 255;
    }
  }

  void start() {
    thread = new Thread(this);
    thread.start();
  }

  // The loop ends after its current frame; a later start runs a new one.
  void stop() {
    thread = null;
  }

  public void run() {
    // The loop runs only while it is the current thread: start makes a new one, and stop clears
    // it, so the old loop quits.
    Thread self = Thread.currentThread();
    long last = System.currentTimeMillis();
    while (thread == self) {
      long now = System.currentTimeMillis();
      // Keys, the menu and the drawing change only under this lock, which keyPressed and the tests
      // also take.
      synchronized (GameState.class) {
        clock = (int) (now - startTime);
        int pressed = keys;
        // Keys are taken once per frame, so two presses of one key between frames count as one.
        keys = 0;
        // A menu asked for during the last step is loaded here, before the script runs on it.
        if (pendingLevel != 0) {
          loadLevel();
        }
        if (menuOpen) {
          LevelEngine.runScript(pressed);
          // The script may have closed the menu, so it is checked again before animating. A true
          // result asks for one redraw.
          if (menuOpen && LevelEngine.advanceAnimation(LevelEngine.levelNumber, (int) (now - last))) {
            LevelEngine.redrawCount = 1;
          }
        } else {
          gameKeys(pressed);
        }
        if (menuOpen) {
          screenGraphics.setClip(0, 0, 176, 220);
          LevelEngine.render(screenGraphics);
        } else {
          drawGame(screenGraphics);
        }
      }
      last = now;
      repaint();
      try {
        // At most about 25 frames a second, plus the time each frame's own work takes.
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    int bit = 0;
    // Key bits: left 1, right 2, up 4, down 8, fire 16, right soft key (-7) 32, left soft key (-6)
    // 64.
    if (keyCode == -6) {
      bit = 64;
    } else if (keyCode == -7) {
      bit = 32;
    } else {
      switch (getGameAction(keyCode)) {
        case UP:
        bit = 4;
        break;
        case DOWN:
        bit = 8;
        break;
        case LEFT:
        bit = 1;
        break;
        case RIGHT:
        bit = 2;
        break;
        case FIRE:
        bit = 16;
      }
    }
    synchronized (GameState.class) {
      // OR-ed in, so keys pressed before the next frame reach it together.
      keys |= bit;
    }
  }

  static void clearInput() {
    keys = 0;
  }

  // Shows menu level 1 to 4 at a state; the loop loads it before its next step.
  static void openMenu(int level, int state) {
    // Only records the request; the loop treats level 0 as no request.
    pendingLevel = level;
    pendingState = state;
    menuOpen = true;
  }

  /**
   * Releases the old menu level, loads the asked one's data, image sets, fonts and texts, sizes
   * the engine's buffers from them and enters the asked state.
   */
  private static void loadLevel() {
    int level = pendingLevel;
    // Cleared before the load, so a menu asked for while entering the state stays pending for the
    // next frame.
    pendingLevel = 0;
    // The old level's buffers are released before the new file is read.
    LevelEngine.releaseResources();
    LevelEngine.levelNumber = level;
    byte[] data = LevelEngine.resourceData = ResourceLoader.loadBytes("/menu0" + level + ".bin");
    // Bytes 0-1 point at the image sets: a count, then per set a sprite type and a 0-ended name.
    LevelEngine.readPos = data[0] & 255 | (data[1] & 255) << 8;
    int sets = LevelEngine.readStreamByte();
    LevelEngine.images = new Image[sets][];
    LevelEngine.glyphTables = new byte[sets][];
    LevelEngine.glyphStride = new byte[sets];
    for (int set = 0; set < sets; set++) {
      int type = LevelEngine.readStreamByte();
      Sprite sprite = Sprite.load(type, LevelEngine.readString(LevelEngine.textBuffer));
      LevelEngine.images[set] = sprite.frames;
      LevelEngine.glyphTables[set] = sprite.frameData;
      // Flag bit 2 marks sprites whose frame entries take 6 bytes instead of 4.
      LevelEngine.glyphStride[set] = (byte) ((sprite.flags & 2) != 0 ? 6 : 4);
    }
    // Only menu levels 1 and 2 get the backdrop.
    if (level <= 2) {
      LevelEngine.overlayImage = GraphicsUtil.loadImage("/back.png");
    }
    // The chunk size is the gap between the offsets in bytes 6-7 and 8-9: for example, 0x0140 and
    // 0x0200 give 192.
    int chunkSize = (data[8] & 255 | (data[9] & 255) << 8) - (data[6] & 255 | (data[7] & 255) << 8);
    LevelEngine.frameBuffer = new byte[chunkSize];
    LevelEngine.layoutBuffer = new byte[chunkSize];
    LevelEngine.flagValues = new int[256];
    LevelEngine.flagTypes = new byte[256];
    LevelEngine.loadTextTable();
    int length = LevelEngine.textChars.length;
    // The text buffers are sized from textChars, which loadTextTable has just set.
    LevelEngine.charBuf = new char[length + 11];
    LevelEngine.lineLengths = new int[length];
    LevelEngine.outBuffers = new byte[2][length + 3];
    scratchText = new char[length];
    LevelEngine.setLayoutConstants();
    // No state is current when enterState runs.
    LevelEngine.stateId = -1;
    LevelEngine.enterState(pendingState);
  }

  static void setMode(int mode) {
    // Only mode 6 has an effect: the main menu, with no game running.
    switch (mode) {
      case 6:
      gameState = 0;
      openMenu(1, 0);
    }
  }

  static void setOverlay(int overlay) {
    // 1 saves and returns to the main menu, 4 leaves the mini-game for it, and 8 hides the menu.
    // Other values do nothing.
    switch (overlay) {
      case 1:
      LevelEngine.saveTables();
      setMode(6);
      break;
      case 4:
      activeSlot = 0;
      setMode(6);
      break;
      case 8:
      hideMenu();
    }
  }

  private static void hideMenu() {
    menuOpen = false;
    // A screen queued while the menu was open is entered when the menu closes.
    if (queuedScreen >= 0) {
      setScreen(queuedScreen);
      queuedScreen = -1;
    }
    // Screen 4 is the mini-game list, which is the main menu's state 14.
    if (screen == 4) {
      openMenu(1, 14);
    }
  }

  static void closeMenu() {
    hideMenu();
    resumeGame();
  }

  static void resumeGame() {
    gameState = 1;
  }

  // The map (screen 3) goes back to the screen that showed when it opened.
  static void setScreen(int n) {
    // Opening the map from the map keeps the first return screen.
    if (n == 3 && screen != 3) {
      returnScreen = screen;
    }
    screen = n;
    // Screens 12 and 15 set view mode 1 and screen 13 sets 0; all other screens keep the mode.
    if (n == 12 || n == 15) {
      viewMode = 1;
    } else if (n == 13) {
      viewMode = 0;
    }
    // Any screen change closes the menu.
    menuOpen = false;
  }

  static void queueScreen(int n) {
    queuedScreen = n;
  }

  /**
   * Loads the story menu for the game to come: page 0 starts at the first level, page 1 at
   * currentLevel.
   */
  static void loadMenuPage(int page) {
    if (page == 0) {
      chapterNumber = 0;
      chapterEntry = 0;
      currentLevel = chapterTable[0];
      levelProgress = 0;
    }
    // The second value of the current pair: chapterEntry 2 reads index 5, stage 2.
    stage = chapterTable[(chapterEntry << 1) + 1];
    // The chapter's time is counted in clock milliseconds from here.
    chapterStart = clock;
    levelWon = false;
    openMenu(3, 0);
  }

  /**
   * The chapter whose part of chapterTable holds the level; -1 when none does.
   */
  static int categoryOf(int level) {
    int chapter = 0;
    // Stops at the (-1, -1) pair, and each (-1, n) pair before it starts the next chapter, so
    // level 4 gives chapter 1.
    for (int pos = 0; chapterTable[pos] != -1 || chapterTable[pos + 1] != -1; pos += 2) {
      if (chapterTable[pos] == -1) {
        chapter++;
      } else if (chapterTable[pos] == level) {
        return chapter;
      }
    }
    return -1;
  }

  static int currentCategory() {
    return categoryOf(currentLevel);
  }

  /**
   * Opens the story menu's text page for item n: registers 20 and 21 give the text and line that
   * the page's flags read.
   */
  static void showEntry(int n) {
    selectedItem = n;
    LevelEngine.registers[20] = 25;
    LevelEngine.registers[21] = itemInfo[n][3];
    gameState = 3;
    // Enters the state at once only when the story menu is already loaded and no other load is
    // pending.
    if (LevelEngine.levelNumber == 3 && pendingLevel == 0 && menuOpen) {
      LevelEngine.enterState(6);
    } else {
      openMenu(3, 6);
    }
  }

  // The selected item is used up.
  static void useItem(int action) {
    if (selectedItem >= 0) {
      itemUnlocked[selectedItem] = false;
      selectedItem = -1;
    }
  }

  // The item list shows the change.
  static void updateInventory() {
    LevelEngine.registers[24] = 0;
    LevelEngine.refreshList();
  }

  static int stringLength(byte[] data, int offset) {
    int length = 0;
    // The bytes must contain a 0 at or after offset.
    while (data[offset + length] != 0) {
      length++;
    }
    return length;
  }

  static int softKeyStyleOverride() {
    // Over the game the soft keys use the font's first image.
    return LevelEngine.levelNumber >= 3 ? 0 : -1;
  }

  static void selectGameMode(int slot, boolean restart) {
    activeSlot = slot;
    restartFlag = restart ? 1 : 0;
    // Runs before the setup, so savedSlot holds the slot's stored progress. A slot outside 1 to 4
    // is only prepared.
    prepareSlot();
    switch (slot) {
      case 1:
      setupFirstSlot(slotProgress[slot]);
      break;
      case 2:
      setupSecondSlot(slotProgress[slot]);
      break;
      case 3:
      setupThirdSlot(slotProgress[slot]);
      finishThirdSlot();
      break;
      case 4:
      setupFourthSlot(slotProgress[slot]);
    }
  }

  static void setSubState(int n) {
    subState = n;
  }

  // A new round of the active mini-game: not won yet, its level kept for a restart.
  static void prepareSlot() {
    levelWon = false;
    savedSlot = slotProgress[activeSlot];
  }

  static void setupFirstSlot(int level) {
    startSlot(1, level);
  }

  static void setupSecondSlot(int level) {
    startSlot(2, level);
  }

  static void setupThirdSlot(int level) {
    startSlot(3, level);
  }

  static void setupFourthSlot(int level) {
    startSlot(4, level);
  }

  private static void startSlot(int slot, int level) {
    activeSlot = slot;
    slotLevel = level;
  }

  // The third mini-game starts one phase on.
  static void finishThirdSlot() {
    subState = 1;
  }

  static void restoreSlot(int saved, int level) {
    savedSlot = saved;
    slotLevel = level;
  }

  // The active game's next round plays the new progress.
  static void setSlotProgress(int slot, int progress) {
    slotProgress[slot] = progress;
    if (slot == activeSlot) {
      // The active game's level and its restart level both follow the new progress.
      savedSlot = slotLevel = progress;
    }
  }

  static boolean canAdvance() {
    return levelWon;
  }

  static void saveProgress() {
    // Five ints, 20 bytes, as the constructor reads them back.
    ResourceLoader.saveRecord("progress", slotProgress, 5);
  }

  // Back to the main menu's mini-game list.
  static void leaveSlot() {
    activeSlot = 0;
    gameState = 0;
    openMenu(1, 14);
  }

  // ---------------------------------------------------------------------------------------------
  // Stand-in for the gameplay, which is not part of this project: a plain screen that tells what
  // runs. Its left soft key opens the game's menu, fire ends the level as won.

  private static void gameKeys(int pressed) {
    if ((pressed & 64) != 0) {
      gameState = 2;
      // Opens menu 4 in a mini-game and the story's menu 3 otherwise.
      openMenu(activeSlot != 0 ? 4 : 3, 0);
    } else if ((pressed & 16) != 0) {
      if (screen == 3) {
        screen = returnScreen;
      } else if (activeSlot != 0) {
        levelWon = true;
        gameState = 2;
        openMenu(4, 3);
      } else if (screen == 12 || screen == 15) {
        winStoryLevel();
      }
    }
  }

  /**
   * Moves the story on: the next level of the chapter, or at a chapter's end the chapter's time,
   * its mini-game and the count of chapters done; then the registers are saved.
   */
  static void winStoryLevel() {
    int[] registers = LevelEngine.registers;
    registers[101] = 1;
    // Index of the next pair: entry 2 gives 6, the (-1, 1) pair that ends chapter 0.
    int next = (chapterEntry + 1) << 1;
    if (chapterTable[next] == -1) {
      int chapter = categoryOf(currentLevel);
      // Register 100 keeps the highest count of chapters done, so replaying an earlier chapter
      // never lowers it.
      if (registers[100] < chapter + 1) {
        registers[100] = chapter + 1;
      }
      // One register per chapter 0 to 3: the time in 103 to 106 and the done flag in 107 to 110.
      registers[103 + chapter] = clock - chapterStart;
      registers[107 + chapter] = 1;
      // At (-1, -1) the story is over: register 102 is set, and the position stays on the last
      // level.
      if (chapterTable[next + 1] == -1) {
        registers[102] = 1;
        next = -1;
      } else {
        chapterNumber = chapterTable[next + 1];
        chapterStart = clock;
        // Skips the end pair to the new chapter's first level.
        next += 2;
      }
    }
    if (next >= 0) {
      chapterEntry = next >> 1;
      currentLevel = chapterTable[next];
      stage = chapterTable[next + 1];
      levelProgress = 0;
    }
    // Saved on every win, not only at chapter ends.
    LevelEngine.saveTables();
  }

  private static void drawGame(Graphics g) {
    g.setClip(0, 0, 176, 220);
    g.setColor(0x102030);
    g.fillRect(0, 0, 176, 220);
    g.drawImage(LevelEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    g.drawString("Screen " + screen, 88, 50, Graphics.TOP | Graphics.HCENTER);
    String running = activeSlot != 0 ? "Mini-game " + activeSlot + ", level " + slotLevel
    : "Story level " + currentLevel + (LevelEngine.registers[102] != 0 ? " (story done)" : "");
    g.drawString(running, 88, 80, Graphics.TOP | Graphics.HCENTER);
    g.drawString("Fire: win the level", 88, 110, Graphics.TOP | Graphics.HCENTER);
    // The soft keys are drawn only once a menu has loaded the texts.
    if (LevelEngine.textChars != null) {
      LevelEngine.graphics = g;
      LevelEngine.setSoftKeys(3, 4);
      LevelEngine.drawSoftKeys(0, 0, 255, 0x24, true);
    }
  }
}
