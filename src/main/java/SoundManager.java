/*
 * Keeps one player slot per sound: indices below wavCount are wave effects and index wavCount is
 * the MIDI song. One player plays at a time, and requests arriving while it is started wait in a
 * queue of up to three that PlaybackEndListener drains. players, resourcePaths and queue must be
 * filled before playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays sound effects and songs.
 * Uses javax.microedition.media.
 *
 */
final class SoundManager {

  static MIDlet midlet;
  static boolean enabled;

  static int wavCount;
  static int midiCount;

  /**
   * Index of the current player, or -1 when none is active.
   */
  private static int playing;

  static Player[] players;

  static String[] resourcePaths;

  static int[] queue;
  static int queueSize;

  public SoundManager(MIDlet midlet) {
    SoundManager.midlet = midlet;
    playing = -1;
    wavCount = 0;
    midiCount = 0;
    enabled = true;
  }

  public static void play(int soundIndex) {

    if (soundIndex < 0 || soundIndex >= wavCount) {
      return;
    }

    startPlayer(soundIndex);
  }

  public static void playMidi() {
    if (midiCount <= 0) {
      return;
    }
    startPlayer(wavCount);
  }

  public static void stopMusic() {
    try {
      if (playing >= 0 && players[playing] != null) {
        players[playing].stop();
        players[playing].deallocate();
      }

      playing = -1;
      queueSize = 0;
    } catch (Exception e) {
    }
  }

  /**
   * A MIDI request is always queued when there is room; a wave is queued unless it is the one
   * playing. A full queue or a repeat of the current wave drops the request.
   */
  static void startPlayer(int newIndex) {
    if (!enabled) {
      return;
    }

    if (players[newIndex] == null) {
      return;
    }
    try {
      // queue the sound while another one is playing
      if (playing >= 0 && players[playing].getState() == Player.STARTED) {
        if (queueSize < 3) {
          if (newIndex >= wavCount) {
            queue[queueSize] = newIndex;
            ++queueSize;

            return;
          } else if (newIndex != playing) {
            queue[queueSize] = newIndex;
            ++queueSize;

            return;
          }
        }
      } else {
        if (playing >= 0) {
          players[playing].stop();
          players[playing].deallocate();
          players[playing].close();
          playing = -1;
        }

        // Each start recreates the player from its resource; only wave players get the end
        // listener, so the queue advances only when a wave finishes.
        if (newIndex < wavCount) {
          players[newIndex].close();
          players[newIndex] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[newIndex]), "audio/x-wav");
          players[newIndex].addPlayerListener(new PlaybackEndListener());

          players[newIndex].realize();
        } else {
          players[newIndex].close();
          players[newIndex] = Manager.createPlayer(midlet.getClass().getResourceAsStream(resourcePaths[newIndex]), "audio/midi");
        }
        players[newIndex].prefetch();
        players[newIndex].start();

        playing = newIndex;
      }
    } catch (Exception e) {
    }
  }
}
