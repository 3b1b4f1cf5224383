import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {

  @Test
  public void firstStartChoosesLanguageAndSoundThenShowsMainMenu() throws Exception {
    startGame();
    // the canvas is shown, and an empty record store leaves the language unchosen
    assertTrue(gameCanvas().isShown());
    // -1 means no language has been chosen yet, so the first-start menu (level 2) opens.
    assertEquals(-1, LevelEngine.registers[0]);
    assertEquals(2, LevelEngine.levelNumber);
    assertEquals(0, LevelEngine.stateId);

    // Italiano, then sound: no
    press(DOWN, DOWN, FIRE);
    assertEquals(1, LevelEngine.stateId);
    assertEquals(2, LevelEngine.registers[0]);
    press(DOWN, FIRE);
    assertTrue(GameState.menuOpen);
    assertEquals(1, LevelEngine.levelNumber);
    assertFalse(SoundManager.enabled);

    // The record keeps 4 bytes per register. Byte 4n+3 is the lowest byte of register n: 3 for the
    // language, 7 for sound.
    byte[] record = ResourceLoader.loadRecord("tomb8_3djava");
    assertEquals(2, record[3]);
    assertEquals(0, record[7]);
    // the texts now come from the Italian table
    assertEquals("Nuova partita", text(5, 0));
    // options and back by its row: the main menu opened by the first-start menu knows its state
    assertEquals(0, LevelEngine.stateId);
    press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(5, LevelEngine.stateId);
    press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(0, LevelEngine.stateId);

    // a restart reads the choices back and opens the main menu
    restart();
    assertEquals(2, LevelEngine.registers[0]);
    assertEquals(1, LevelEngine.levelNumber);
    assertFalse(SoundManager.enabled);
  }

  /**
   * The buffer is as long as the engine's own text buffer. expandText returns the number of chars
   * written.
   */
  static String text(int id, int line) {
    char[] chars = new char[LevelEngine.textChars.length];
    return new String(chars, 0, LevelEngine.expandText(chars, 0, id, line));
  }
}
