import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in process, as the phone does, and gives keys to its canvas.
 */
abstract class GameTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void startGame() throws Exception {
    Headless.main(new String[]{"--usesystemclassloader", "GameMidlet"});
    // Waits up to 200 x 25 ms, 5 s, for the canvas to be shown.
    for (int i = 0; i < 200 && gameCanvas() == null; i++) {
      Thread.sleep(25);
    }
    frames(2);
  }

  /** Stops the MIDlet and starts it again: the helpers and records are read anew. */
  static void restart() throws Exception {
    synchronized (GameState.class) {
      // Held under the lock, so the loop cannot run a frame between the stop and the start.
      GameState.midlet.destroyApp(true);
      GameState.midlet.startApp();
    }
    frames(2);
  }

  // Waits until the loop has run count more frames: each sets a new clock.
  static GameState gameCanvas() {
    if (GameState.midlet == null || !(Display.getDisplay(GameState.midlet).getCurrent() instanceof GameState)) {
      return null;
    }
    return (GameState) Display.getDisplay(GameState.midlet).getCurrent();
  }

  static void frames(int count) throws InterruptedException {
    // Gives up after 400 x 10 ms, 4 s, if the clock stops changing.
    for (int i = 0, last = GameState.clock; count > 0 && i < 400; i++) {
      Thread.sleep(10);
      if (GameState.clock != last) {
        last = GameState.clock;
        count--;
      }
    }
  }

  static void press(int... keyCodes) throws InterruptedException {
    for (int i = 0; i < keyCodes.length; i++) {
      gameCanvas().keyPressed(keyCodes[i]);
      frames(2);
      // a move of the selection ignores keys for 150 ms
      Thread.sleep(170);
    }
  }

  static void openMenu(int level, int state) throws InterruptedException {
    synchronized (GameState.class) {
      GameState.openMenu(level, state);
    }
    frames(2);
  }

  static void mainMenu() throws InterruptedException {
    synchronized (GameState.class) {
      GameState.setMode(6);
    }
    frames(2);
  }

  static String outputLine(int line) {
    char[] text = new char[300];
    int length;
    synchronized (GameState.class) {
      // expandText returns the count of chars it wrote into text.
      length = LevelEngine.expandText(text, 0, 255, line);
    }
    return new String(text, 0, length);
  }
}
