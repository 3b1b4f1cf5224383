import static org.junit.Assert.*;

import org.junit.Test;

public class MiniGameTest extends GameTest {

  @Test
  public void resultMenuAdvancesRestartsAndResetsTheProgress() throws Exception {
    startGame();
    press(FIRE, FIRE);
    // Register 107 unlocks the first mini-game, which runs in slot 4.
    LevelEngine.registers[107] = 1;
    openMenu(1, 14);
    press(FIRE);
    assertEquals(4, GameState.activeSlot);
    // won: the result state names the game and the slot
    press(FIRE);
    assertEquals(4, LevelEngine.levelNumber);
    assertEquals(0, LevelEngine.registers[51]);
    // Register 50 holds the game's name text id and register 51 the result line: 0 is the won
    // text.
    assertEquals(14, LevelEngine.registers[50]);
    assertEquals("Game 3", StartTest.text(21, 0));
    // next level
    press(DOWN, FIRE);
    assertEquals(1, GameState.slotProgress[4]);
    assertEquals(5, GameState.screen);
    assertFalse(GameState.menuOpen);
    // restart keeps the progress and replays the same level
    press(FIRE, FIRE);
    assertEquals(1, GameState.slotProgress[4]);
    assertEquals(1, GameState.slotLevel);
    assertEquals(1, GameState.restartFlag);
    // Restart keeps the progress but leaves no level to advance to.
    assertFalse(GameState.canAdvance());

    // the progress record is read back at start
    GameState.slotProgress[4] = 0;
    restart();
    assertEquals(1, GameState.slotProgress[4]);

    // past 24 the next level opens the all-done state and starts over
    GameState.setSlotProgress(4, 24);
    GameState.activeSlot = 4;
    // The screen is switched while holding the GameState class lock, like the other direct state
    // changes in these tests.
    synchronized (GameState.class) {
      GameState.setScreen(5);
    }
    // Fire leaves the game as won, then Down and Fire take Next level.
    press(FIRE, DOWN, FIRE);
    assertEquals(0, GameState.slotProgress[4]);
    assertTrue(GameState.menuOpen);
    assertEquals("All levels done!", StartTest.text(11, 0));
    // OK quits to the main menu's mini-game list
    press(FIRE);
    assertEquals(1, LevelEngine.levelNumber);
    assertEquals(0, GameState.activeSlot);
  }
}
