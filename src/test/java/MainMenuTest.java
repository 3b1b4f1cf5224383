import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest extends GameTest {

  /**
   * Both presses take the first row of the first-start menu: English, then sound yes.
   */
  @BeforeClass
  public static void chooseEnglishWithSound() throws Exception {
    startGame();
    press(FIRE, FIRE);
  }

  @Test
  public void optionCommandsChangeSettingsThatSurviveARestart() throws Exception {
    mainMenu();
    // main menu row 5: options
    press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    // Action 5 on the main menu's row 5 opens the options state, also numbered 5.
    assertEquals(5, LevelEngine.stateId);
    assertTrue(SoundManager.enabled);
    press(RIGHT);
    assertFalse(SoundManager.enabled);
    press(DOWN, RIGHT);
    assertEquals(0, GraphicsUtil.vibrateEnabled);
    press(DOWN, RIGHT);
    assertFalse(GameState.optionFlag3);
    press(DOWN, RIGHT);
    assertFalse(GameState.optionFlag4);
    // the language wraps from English back to Spanish
    press(DOWN, LEFT);
    assertEquals(4, LevelEngine.flagValues[2]);
    press(SOFT_RIGHT);
    // Texts are read from the new language's table at once, before any restart.
    assertEquals("Nueva partida", StartTest.text(5, 0));

    restart();
    // Register 0 holds the language index, read back from the record store.
    assertEquals(4, LevelEngine.registers[0]);
    assertFalse(SoundManager.enabled);
    assertEquals(0, GraphicsUtil.vibrateEnabled);
    assertFalse(GameState.optionFlag3);
    assertFalse(GameState.optionFlag4);
    // Registers 1 to 4 hold sound, vibration, hints and subtitles, and all four were switched off
    // above.
    assertEquals(0, LevelEngine.registers[1] | LevelEngine.registers[2] | LevelEngine.registers[3] | LevelEngine.registers[4]);
    // The class shares one running game, so the language is set back to English for the other
    // tests.
    LevelEngine.registers[0] = 0;
  }

  @Test
  public void miniGameItemsStartOnlyUnlockedGames() throws Exception {
    // Registers 107 and 108 unlock the first two mini-games. Only the first is unlocked here.
    LevelEngine.registers[0] = 0;
    LevelEngine.registers[107] = 1;
    LevelEngine.registers[108] = 0;
    openMenu(1, 14);
    // row 1 (the second game) is locked: its name is the locked text, and it starts nothing
    assertEquals(14, LevelEngine.flagValues[10]);
    assertEquals(46, LevelEngine.flagValues[11]);
    press(DOWN, FIRE);
    // A locked row's action becomes 0, so no slot starts and the menu stays open.
    assertEquals(0, GameState.activeSlot);
    assertTrue(GameState.menuOpen);
    press(UP, FIRE);
    assertEquals(4, GameState.activeSlot);
    assertEquals(6, GameState.screen);
    assertFalse(GameState.menuOpen);
    // Slot 4 is cleared so later tests do not start inside a mini-game.
    GameState.activeSlot = 0;
  }

  @Test
  public void chapterListShowsOnlyFinishedChapters() throws Exception {
    LevelEngine.registers[0] = 0;
    // Register 100 counts finished chapters. Register 103 + chapter holds a chapter's best time,
    // and 61000 shows as 00:01:01.
    LevelEngine.registers[100] = 2;
    LevelEngine.registers[104] = 61000;
    openMenu(1, 17);
    assertEquals(0, LevelEngine.flagValues[10]);
    assertEquals(1, LevelEngine.flagValues[11]);
    assertEquals(4, LevelEngine.flagValues[12]);
    assertEquals("Locked", StartTest.text(16, LevelEngine.flagValues[12]));
    // a locked chapter does not open
    press(DOWN, DOWN, FIRE);
    // The row stores its chapter in register 30 before action 10 runs, even when the action then
    // refuses.
    assertEquals(2, LevelEngine.registers[30]);
    assertTrue(GameState.menuOpen);
    // a finished one shows its best time (state 18, which the action entered)
    press(UP, FIRE);
    assertEquals(1, LevelEngine.registers[30]);
    assertEquals("00:01:01", outputLine(0));
  }

  @Test
  public void linkItemShowsTheLanguagesLink() throws Exception {
    LevelEngine.registers[0] = 0;
    mainMenu();
    // English has a link, so the main menu is state 1 with the link as its last row
    assertEquals(1, LevelEngine.stateId);
    // Seven Downs reach row 7, the link row, which only state 1 has.
    press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(2, LevelEngine.stateId);
    assertEquals("http://localhost:8080/", outputLine(0));
    press(DOWN, FIRE);
    assertEquals(1, LevelEngine.levelNumber);
    // German has a notice instead: the command opens state 3
    LevelEngine.registers[0] = 3;
    mainMenu();
    press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(3, LevelEngine.stateId);
    // French has neither: the main menu is state 0, without the row
    LevelEngine.registers[0] = 1;
    mainMenu();
    assertEquals(0, LevelEngine.stateId);
  }

  @Test
  public void newGameAsksFirstWhenAGameIsSaved() throws Exception {
    LevelEngine.registers[0] = 0;
    // Register 101 marks a saved game. It is bound to flag 40, which picks between starting at
    // once and asking.
    LevelEngine.registers[101] = 1;
    GameState.currentLevel = 5;
    mainMenu();
    press(FIRE);
    assertTrue(GameState.menuOpen);
    assertEquals(5, GameState.currentLevel);
    // no: back to the main menu
    press(DOWN, FIRE);
    assertEquals(1, LevelEngine.stateId);
    // yes: the story starts over
    press(FIRE, FIRE);
    assertFalse(GameState.menuOpen);
    assertEquals(12, GameState.screen);
    assertEquals(0, GameState.currentLevel);
    // with nothing saved it starts at once
    LevelEngine.registers[101] = 0;
    GameState.currentLevel = 5;
    mainMenu();
    press(FIRE);
    assertFalse(GameState.menuOpen);
    assertEquals(0, GameState.currentLevel);
  }
}
