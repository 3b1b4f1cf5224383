import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest extends GameTest {

  @BeforeClass
  public static void chooseEnglishWithSound() throws Exception {
    startGame();
    // Two fire presses answer the first-start menu, as the method's name tells.
    press(FIRE, FIRE);
  }

  static boolean highlightBetween(int top, int bottom) {
    int[] argb = new int[176 * 220];
    synchronized (GameState.class) {
      GameState.screenImage.getRGB(argb, 0, 176, 0, 0, 176, 220);
    }
    // Rows from top up to bottom - 1 of the 176-pixel-wide image.
    for (int i = top * 176; i < bottom * 176; i++) {
      // Alpha is masked off before comparing with the highlight colour.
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
    // flagValues[253] is the list's offset in rows, per the step below.
    assertEquals(0, LevelEngine.flagValues[253]);
    // Row 5 lies at 40 + 5 * 20 = 140, still inside the window.
    assertTrue(highlightBetween(140, 160));
    // row 6 lies at the window's height: the list slides one row and shows it at the bottom
    press(DOWN);
    assertEquals(1, LevelEngine.flagValues[253]);
    assertTrue(highlightBetween(140, 160));
  }

  @Test
  public void aOneImageFontDrawsEveryImageIndexWithItsImage() throws Exception {
    openMenu(1, 0);
    // The menu's font has one image, so image index 1 must draw the same pixels as index 0.
    assertEquals(1, LevelEngine.images[0].length);
    int[] first = TextTest.draw("Abc", 0);
    int[] second = TextTest.draw("Abc", 1);
    assertArrayEquals(first, second);
  }

  static int objectMeasure(String name, byte[] objects) throws Exception {
    Method method = LevelEngine.class.getDeclaredMethod(name, int.class);
    method.setAccessible(true);
    synchronized (GameState.class) {
      byte[] frameBuffer = LevelEngine.frameBuffer;
      // The test bytes replace frameBuffer and are put back even when the call throws.
      LevelEngine.frameBuffer = objects;
      try {
        return (Integer) method.invoke(null, 0);
      } finally {
        LevelEngine.frameBuffer = frameBuffer;
      }
    }
  }

  @Test
  public void gridsWalkPartsOfEachSize() throws Exception {
    // a column (11) of: a row (10) of a text (9 bytes), a box (15) and a number (10); a box; a text
    byte[] grid = HelperTest.bytes(11, 1,
    10, 1, 7, 1, 20, 5, 0, 0, 0, 0, 0, 5, 1, 30, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 1, 40, 7, 0, 0, 0, 0, 0, 0,
    5, 1, 50, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1, 60, 9, 0, 0, 0, 0, 0);
    assertEquals(grid.length, objectMeasure("getObjectSize", grid));
    // the column is as wide as the row, 20 + 30 + 40, and as high as its three parts, 5 + 8 + 9
    assertEquals(90, objectMeasure("getObjectWidth", grid));
    assertEquals(22, objectMeasure("getObjectHeight", grid));
  }

  @Test
  public void aBoxBlendedInSoftwareIsDrawn() throws Exception {
    openMenu(3, 0);
    try {
      synchronized (GameState.class) {
        // the pause menu's panel, a shown box filled 0x101828, turns red at alpha 254
        byte[] data = LevelEngine.resourceData;
        int box = 0;
        // Finds the panel by its leading bytes; below, bytes 4-6 are its fill colour and byte 14
        // its alpha.
        while (data[box] != 5 || data[box + 1] != 1 || (data[box + 2] & 255) != 176 || (data[box + 3] & 255) != 220 || data[box + 4] != 0x10) {
          box++;
        }
        data[box + 4] = (byte) 255;
        data[box + 5] = 0;
        data[box + 6] = 0;
        data[box + 14] = (byte) 254;
        LevelEngine.softwareBlend = true;
        // Software blending draws through a full-screen pixel buffer.
        LevelEngine.pixelBuffer = new int[176 * 220];
        LevelEngine.redrawCount = 1;
      }
      frames(2);
      int[] argb = new int[1];
      synchronized (GameState.class) {
        GameState.screenImage.getRGB(argb, 0, 1, 4, 100, 1, 1);
      }
      // At alpha 254 red over the old picture stays close to pure red.
      assertTrue(Integer.toHexString(argb[0]), (argb[0] >> 16 & 255) > 0xf0 && (argb[0] >> 8 & 255) < 0x10);
    } finally {
      synchronized (GameState.class) {
        LevelEngine.softwareBlend = false;
        LevelEngine.pixelBuffer = null;
      }
      // The main menu is restored so the tests after this one start from it.
      mainMenu();
    }
  }
}
