import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest extends GameTest {

  @Test
  public void soundOptionAndQueueWhileTheSongPlays() throws Exception {
    startGame();
    press(FIRE, FIRE);
    assertTrue(SoundManager.enabled);
    openMenu(1, 5);
    // sound off, then on: the song starts and the menu's effect queues behind it
    press(RIGHT);
    assertFalse(SoundManager.enabled);
    press(RIGHT);
    assertTrue(SoundManager.enabled);
    // Players[1] holds the song.
    assertEquals(Player.STARTED, SoundManager.players[1].getState());
    assertEquals(1, SoundManager.queueSize);

    synchronized (GameState.class) {
      // effects queue behind the song up to three; a repeat of a full queue is dropped
      SoundManager.queueSize = 0;
      // While the song plays, playMidi queues it (id 1) again. Of the three effects, two fit and
      // the third is dropped.
      SoundManager.playMidi();
      SoundManager.play(0);
      SoundManager.play(0);
      SoundManager.play(0);
      assertEquals(3, SoundManager.queueSize);
      assertArrayEquals(new int[]{1, 0, 0}, SoundManager.queue);

      // when a sound ends, the oldest queued one starts (here the song again) and the rest move up
      Player song = SoundManager.players[1];
      song.stop();
      // The listener is called directly with end-of-media, as the player would call it when an
      // effect ends.
      new PlaybackEndListener().playerUpdate(SoundManager.players[0], PlayerListener.END_OF_MEDIA, null);
      // The song is dequeued into a new player, not restarted in the old one.
      assertNotSame(song, SoundManager.players[1]);
      assertEquals(Player.STARTED, SoundManager.players[1].getState());
      assertEquals(2, SoundManager.queueSize);
      assertEquals(0, SoundManager.queue[0]);
    }

    // sound off stops the song and empties the queue; nothing plays then
    press(LEFT);
    assertFalse(SoundManager.enabled);
    assertTrue(SoundManager.players[1].getState() != Player.STARTED);
    assertEquals(0, SoundManager.queueSize);
    Player effect = SoundManager.players[0];
    // With sound off, play() leaves the effect player as it was.
    SoundManager.play(0);
    assertSame(effect, SoundManager.players[0]);
  }
}
