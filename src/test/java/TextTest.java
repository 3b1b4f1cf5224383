/*
 * Checks that an accented letter is drawn as its base glyph with an accent above it. draw renders
 * a string at 10,20 into a black 40 by 40 image through LevelEngine.drawText and returns its
 * pixels; the test first checks the widths match, then compares the pixels of E with those of é.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest extends GameTest {

  static int[] draw(String text, int imageIndex) {
    Image image = Image.createImage(40, 40);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 40, 40);
    char[] chars = text.toCharArray();
    // The GameState lock is held while LevelEngine.graphics is swapped, as the other tests do
    // around shared engine state.
    synchronized (GameState.class) {
      LevelEngine.graphics = g;
      LevelEngine.drawText(10, 20, 0, chars, 0, chars.length, imageIndex, 20);
    }
    int[] argb = new int[40 * 40];
    image.getRGB(argb, 0, 40, 0, 0, 40, 40);
    return argb;
  }

  @Test
  public void accentedLetterIsItsBaseGlyphWithTheAccentAbove() throws Exception {
    startGame();
    openMenu(1, 0);
    char[] letters = {'E', '\u00c9', '\u00e9'};
    assertEquals(LevelEngine.measureText(0, letters, 0, 1), LevelEngine.measureText(0, letters, 1, 1));
    assertEquals(LevelEngine.measureText(0, letters, 0, 1), LevelEngine.measureText(0, letters, 2, 1));
    int[] plain = draw("E", 0);
    int[] accented = draw("\u00e9", 0);
    // top starts at 40, below the image, and ends at the highest row the plain E inks; every pixel
    // only the accented glyph inks must lie above that row.
    int top = 40;
    for (int i = 0; i < plain.length; i++) {
      if ((plain[i] & 0xffffff) != 0) {
        assertTrue((accented[i] & 0xffffff) != 0);
        top = Math.min(top, i / 40);
      }
    }
    int extra = 0;
    for (int i = 0; i < accented.length; i++) {
      if ((accented[i] & 0xffffff) != 0 && (plain[i] & 0xffffff) == 0) {
        assertTrue(i / 40 < top);
        extra++;
      }
    }
    assertTrue(extra > 0);
  }
}
