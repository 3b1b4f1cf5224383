import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest extends GameTest {

  @BeforeClass
  public static void chooseEnglishWithSound() throws Exception {
    startGame();
    press(FIRE, FIRE);
  }

  /**
   * A saved game makes New game ask first, so the second Fire is only pressed when a menu opened.
   */
  static void newGame() throws InterruptedException {
    mainMenu();
    // main menu row 0: new game; with a saved game it asks first, and yes is action 9
    press(FIRE);
    if (GameState.menuOpen) {
      press(FIRE);
    }
  }

  /**
   * Counts pure white pixels (the text colour) in [x0, x1) by [y0, y1) of the 176x220 screen.
   */
  static int textPixels(int x0, int y0, int x1, int y1) {
    int[] argb = new int[176 * 220];
    synchronized (GameState.class) {
      GameState.screenImage.getRGB(argb, 0, 176, 0, 0, 176, 220);
    }
    int count = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        count += (argb[y * 176 + x] & 0xffffff) == 0xffffff ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  public void chapterStartLandsOnEachChaptersFirstLevel() throws Exception {
    // Chapters begin at levels 0, 3, 5 and 7. Register 100 at 4 opens every chapter.
    int[] firstLevels = {0, 3, 5, 7};
    LevelEngine.registers[100] = 4;
    for (int chapter = 0; chapter < 4; chapter++) {
      LevelEngine.registers[30] = chapter;
      openMenu(1, 18);
      press(FIRE);
      assertEquals(firstLevels[chapter], GameState.currentLevel);
      assertEquals(chapter, GameState.categoryOf(GameState.currentLevel));
      assertEquals(chapter, GameState.chapterNumber);
      // Only the last chapter starts on screen 15.
      assertEquals(chapter == 3 ? 15 : 12, GameState.screen);
      assertFalse(GameState.menuOpen);
    }
    // Level 10 lies past the last chapter and belongs to none.
    assertEquals(-1, GameState.categoryOf(10));
  }

  @Test
  public void wonLevelsMoveTheStoryOnAndAreSaved() throws Exception {
    LevelEngine.registers[100] = 0;
    LevelEngine.registers[102] = 0;
    LevelEngine.registers[107] = 0;
    newGame();
    assertEquals(12, GameState.screen);
    assertEquals(0, GameState.currentLevel);
    // Two won levels reach level 2, and the first win marks a saved game in register 101.
    press(FIRE, FIRE);
    assertEquals(2, GameState.currentLevel);
    assertEquals(1, LevelEngine.registers[101]);
    assertEquals(0, LevelEngine.registers[100]);
    // the chapter's last level
    press(FIRE);
    assertEquals(3, GameState.currentLevel);
    assertEquals(1, LevelEngine.registers[100]);
    assertEquals(1, LevelEngine.registers[107]);
    assertTrue(LevelEngine.registers[103] > 0);
    assertEquals(1, ResourceLoader.loadRecord("tomb8_3djava")[100 * 4 + 3]);
    press(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
    assertEquals(9, GameState.currentLevel);
    assertEquals(0, LevelEngine.registers[102]);
    // Winning level 9 finishes all four chapters, sets register 102 and unlocks the fourth
    // mini-game (register 110).
    press(FIRE);
    assertEquals(4, LevelEngine.registers[100]);
    assertEquals(1, LevelEngine.registers[102]);
    assertEquals(1, LevelEngine.registers[110]);
  }

  @Test
  public void mapFromTheLevelPageGoesBackToTheStory() throws Exception {
    newGame();
    // pause row 2: the level page, whose first row opens the map
    press(SOFT_LEFT, DOWN, DOWN, FIRE, FIRE);
    assertEquals(3, GameState.screen);
    press(FIRE);
    assertEquals(12, GameState.screen);
    press(FIRE);
    assertEquals(1, GameState.currentLevel);
  }

  @Test
  public void levelDetailShowsAllItsLinesAtOnce() throws Exception {
    newGame();
    press(FIRE);
    // pause row 1: the journal; its menu's row 1: the levels, the current one first
    press(SOFT_LEFT, DOWN, FIRE, SOFT_RIGHT, DOWN, FIRE, DOWN, FIRE);
    assertTrue(outputLine(0), outputLine(0).startsWith("1) Gate 1"));
    // two entries of four lines of 15 pixels, each with its extra line: the last one is line 7
    assertTrue(textPixels(8, 44, 158, 59) > 0);
    assertTrue(textPixels(8, 134, 158, 149) > 0);
  }

  @Test
  public void pauseMenuListsItemsAndUsesOne() throws Exception {
    // Item 1 must be unlocked for the Old key to be listed between Torch and Rope.
    GameState.itemUnlocked[1] = true;
    newGame();
    press(SOFT_LEFT);
    assertEquals(3, LevelEngine.levelNumber);
    assertEquals(2, GameState.gameState);
    // pause row 1: journal, the items of the current chapter
    press(DOWN, FIRE);
    assertEquals(3, GameState.listSize);
    assertEquals("Torch", outputLine(0));
    assertEquals("Old key", outputLine(1));
    // the old key's page, then use
    press(DOWN, FIRE);
    assertEquals(1, GameState.selectedItem);
    assertEquals(3, GameState.gameState);
    press(FIRE);
    assertFalse(GameState.itemUnlocked[1]);
    // Using the key removes it, so Rope moves up to row 1.
    assertEquals(2, GameState.listSize);
    assertEquals("Rope", outputLine(1));
    // back up to the journal's menu, then to the pause menu, and resume
    press(SOFT_RIGHT, SOFT_RIGHT, FIRE);
    assertFalse(GameState.menuOpen);
    assertEquals(1, GameState.gameState);
  }

  @Test
  public void downStopsOnTheLastItemOfTheList() throws Exception {
    GameState.itemUnlocked[1] = true;
    newGame();
    // Torch, Old key, Rope: the third Down would pass the end
    press(SOFT_LEFT, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
    assertEquals(3, GameState.gameState);
    assertEquals(2, GameState.selectedItem);
  }

  @Test
  public void usingTheLastItemAtTheLastLevelQueuesTheEnding() throws Exception {
    GameState.itemUnlocked[1] = true;
    // the last chapter starts at level 7; two won levels reach level 9
    LevelEngine.registers[100] = 4;
    LevelEngine.registers[30] = 3;
    openMenu(1, 18);
    press(FIRE, FIRE, FIRE);
    assertEquals(9, GameState.currentLevel);
    mainMenu();
    // main menu row 2: the journal at the current level, outside play
    press(DOWN, DOWN, FIRE);
    assertEquals(13, GameState.screen);
    assertEquals(0, GameState.viewMode);
    assertEquals(9, GameState.stage);
    press(SOFT_LEFT, DOWN, FIRE);
    press(DOWN, FIRE, FIRE);
    assertFalse(GameState.itemUnlocked[1]);
    // leaving the list goes to the categories outside play; then close from the pause menu
    press(SOFT_RIGHT);
    // Register 24 at 2 is the journal's category list outside play.
    assertEquals(2, LevelEngine.registers[24]);
    assertEquals("Chapter 4", outputLine(0));
    press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
    assertFalse(GameState.menuOpen);
    assertEquals(17, GameState.screen);
  }

  @Test
  public void textPageRevealsItsTextAndScrollsBetweenItsEnds() throws Exception {
    newGame();
    // pause row 5: help, a text page longer than its box
    press(SOFT_LEFT, DOWN, DOWN, DOWN, DOWN, DOWN);
    // The key is sent without press() so the page is sampled two frames in, while its text is
    // still being revealed.
    gameCanvas().keyPressed(FIRE);
    frames(2);
    int early = textPixels(8, 44, 158, 134);
    synchronized (GameState.class) {
      for (int i = 0; i < 10; i++) {
        // Ten large animation steps finish the reveal before the page is drawn again.
        LevelEngine.advanceAnimation(3, 2000);
      }
      LevelEngine.redrawCount = 1;
    }
    frames(3);
    int full = textPixels(8, 44, 158, 134);
    // Fewer than a quarter of the full page's pixels show early on.
    assertTrue(early + " of " + full, early * 4 < full);
    // the last line of the box is filled
    assertTrue(textPixels(8, 119, 158, 134) > 0);
    // At the top, flag 251 is 0 and 252 is 1. At the bottom they swap.
    assertEquals(0, LevelEngine.flagValues[251]);
    assertEquals(1, LevelEngine.flagValues[252]);
    for (int i = 0; i < 6; i++) {
      press(DOWN);
    }
    assertEquals(1, LevelEngine.flagValues[251]);
    assertEquals(0, LevelEngine.flagValues[252]);
    int bottom = textPixels(8, 44, 158, 134);
    press(DOWN);
    // Down at the bottom does not move the text.
    assertEquals(bottom, textPixels(8, 44, 158, 134));
    for (int i = 0; i < 6; i++) {
      press(UP);
    }
    assertEquals(0, LevelEngine.flagValues[251]);
    // Six Ups return to the top, which draws exactly as before.
    assertEquals(full, textPixels(8, 44, 158, 134));
  }
}
