import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SlipTest extends GameTest {

  @BeforeClass
  public static void chooseEnglishWithSound() throws Exception {
    startGame();
    press(FIRE, FIRE);
  }

  static boolean highlightBetween(int top, int bottom) {
    int[] argb = new int[176 * 220];
    synchronized (GameState.class) {
      GameState.screenImage.getRGB(argb, 0, 176, 0, 0, 176, 220);
    }
    for (int i = top * 176; i < bottom * 176; i++) {
      if ((argb[i] & 0xffffff) == 0xe0c060) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void selectingTheRowJustBelowTheWindowSlidesTheList() throws Exception {
    // the main menu shows six 20-pixel rows in a 120-pixel window from y 40
    mainMenu();
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(0, LevelEngine.flagValues[253]);
    assertTrue(highlightBetween(140, 160));
    // row 6 lies at the window's height: the list slides one row and shows it at the bottom
    press(DOWN);
    assertEquals(1, LevelEngine.flagValues[253]);
    assertTrue(highlightBetween(140, 160));
  }

  @Test
  public void aOneImageFontDrawsEveryImageIndexWithItsImage() throws Exception {
    openMenu(1, 0);
    assertEquals(1, LevelEngine.images[0].length);
    int[] first = TextTest.draw("Abc", 0);
    int[] second = TextTest.draw("Abc", 1);
    assertArrayEquals(first, second);
  }
}
