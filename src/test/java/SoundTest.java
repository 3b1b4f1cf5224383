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
    assertEquals(Player.STARTED, SoundManager.players[1].getState());
    assertEquals(1, SoundManager.queueSize);

    synchronized (GameState.class) {
      SoundManager.playMidi();
      SoundManager.play(0);
      // the queue is full: dropped
      SoundManager.play(0);
      assertEquals(3, SoundManager.queueSize);
      assertArrayEquals(new int[]{0, 1, 0}, SoundManager.queue);

      // the oldest queued sound starts when one ends, the rest move up
      SoundManager.players[1].stop();
      Player effect = SoundManager.players[0];
      new PlaybackEndListener().playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
      assertNotSame(effect, SoundManager.players[0]);
      assertEquals(2, SoundManager.queueSize);
      assertEquals(1, SoundManager.queue[0]);
      new PlaybackEndListener().playerUpdate(effect, PlayerListener.END_OF_MEDIA, null);
      assertEquals(Player.STARTED, SoundManager.players[1].getState());
      assertEquals(1, SoundManager.queueSize);
    }

    // sound off stops the song and empties the queue; nothing plays then
    press(LEFT);
    assertFalse(SoundManager.enabled);
    assertTrue(SoundManager.players[1].getState() != Player.STARTED);
    assertEquals(0, SoundManager.queueSize);
    Player effect = SoundManager.players[0];
    SoundManager.play(0);
    assertSame(effect, SoundManager.players[0]);
  }
}
