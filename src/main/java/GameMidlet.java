import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: makes the helpers, applies the saved settings and shows the game's
 * canvas with its loop running.
 */
public final class GameMidlet extends MIDlet {
  private GameState game;

  protected void startApp() {
    if (game == null) {
      // The helper instances are not kept here; LevelEngine must be made before the register reads
      // below.
      new GraphicsUtil(this);
      new ResourceLoader(this);
      new SoundManager(this);
      // loads the saved registers
      new LevelEngine();
      GraphicsUtil.angleTable = ResourceLoader.readShortArray("/angle.bin");
      loadSounds();
      // Registers 1 to 4 hold the saved settings: sound is on only when the register is 1,
      // vibration is taken as stored, and the two option flags are on when non-zero.
      SoundManager.enabled = LevelEngine.registers[1] == 1;
      GraphicsUtil.vibrateEnabled = LevelEngine.registers[2];
      GameState.optionFlag3 = LevelEngine.registers[3] != 0;
      GameState.optionFlag4 = LevelEngine.registers[4] != 0;
      // The GameState constructor reads link.bin and the progress record, so it comes after the
      // loader is made.
      game = new GameState(this);
      // Register 0 is the language; -1 means none chosen yet, so the first-start menu opens.
      if (LevelEngine.registers[0] == -1) {
        GameState.openMenu(2, 0);
      } else {
        GameState.setMode(6);
      }
    }
    // On a resume the existing game is kept, so only the canvas is shown again and a new loop
    // thread is started.
    Display.getDisplay(this).setCurrent(game);
    game.start();
  }

  // Effects first, then songs; each slot gets a player, which startPlayer replaces on every start.
  private void loadSounds() {
    String[] paths = {"/sound0.wav", "/song0.mid"};
    SoundManager.resourcePaths = paths;
    SoundManager.wavCount = 1;
    SoundManager.midiCount = 1;
    SoundManager.queue = new int[3];
    SoundManager.players = new Player[paths.length];
    for (int i = 0; i < paths.length; i++) {
      try {
        // A sound that fails to load leaves its slot null.
        SoundManager.players[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i]),
        i < SoundManager.wavCount ? "audio/x-wav" : "audio/midi");
      } catch (Exception e) {
      }
    }
  }

  protected void pauseApp() {
    game.stop();
    SoundManager.stopMusic();
  }

  protected void destroyApp(boolean unconditional) {
    if (game != null) {
      game.stop();
      game = null;
    }
    SoundManager.stopMusic();
  }
}
