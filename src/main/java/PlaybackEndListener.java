/*
 * Attached to each wave player; when one reaches end of media with sounds queued, it starts the
 * oldest queued index and shifts the remaining entries down one place, so the queue plays first
 * in, first out.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens for Player events. Starts the next queued sound when playback ends.
 *
 */
public final class PlaybackEndListener implements PlayerListener {

  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      if (event.equals(PlayerListener.END_OF_MEDIA) && SoundManager.queueSize > 0) {

        SoundManager.startPlayer(SoundManager.queue[0]);

        if (SoundManager.queueSize > 1) {
          for (int i = 1; i < SoundManager.queueSize; ++i) {
            SoundManager.queue[i - 1] = SoundManager.queue[i];
          }
        }
        --SoundManager.queueSize;
      }
    } catch (Exception e) {
    }
  }
}
