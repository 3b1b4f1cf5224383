/*
 * Tests the helper classes on resources built at run time. writeData starts the game, copies the
 * shipped flen.txt into flen, writes PNG and binary files beside the test classes and adds each
 * listed one to flen, then writes the combined list and builds a new ResourceLoader so it reads
 * the list before the list is deleted. Drawing tests paint on a 40 by 40 black image and check
 * single pixels. removeData deletes every file written, including images that tests write later.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite, GraphicsUtil and ResourceLoader on data made here: the files are written beside the
 * test classes, listed in a flen.txt that the loader reads once and that is then removed.
 */
public class HelperTest extends GameTest {
  /**
   * Pure colours, so they match pixel()'s masked result exactly.
   */
  static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;
  static File root;
  /**
   * Holds every file that file() and png() create, so removeData can remove all of them.
   */
  static List<File> written = new ArrayList<File>();
  /**
   * Starts as a copy of the shipped list, so the shipped resources stay listed once the test files
   * are added.
   */
  static StringBuffer flen = new StringBuffer();

  /**
   * Each listed file adds a line "/name length" ending in CRLF; unlisted.bin is written but not
   * listed, so loadBytes returns null for it.
   */
  static void file(String name, byte[] data, boolean listed) throws Exception {
    File f = new File(root, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
    written.add(f);
    if (listed) {
      flen.append('/').append(name).append(' ').append(data.length).append("\r\n");
    }
  }

  // An image of vertical stripes, one colour per column group of the given width.
  static void png(String name, int width, int height, int[] colours) throws Exception {
    // Each colour fills a band of the given width: with width 4 and two colours, columns 0 to 3
    // are the first colour and 4 to 7 the second.
    BufferedImage image = new BufferedImage(width * colours.length, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < height; y++) {
        image.setRGB(x, y, colours[x / width]);
      }
    }
    File f = new File(root, name);
    ImageIO.write(image, "png", f);
    written.add(f);
  }

  /**
   * Each int is cast to a byte, so values such as 0xc0, 0xff or -6 fit, and tables stay short to
   * write.
   */
  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  @BeforeClass
  public static void writeData() throws Exception {
    startGame();
    // The directory that holds the test classes is on the classpath, so files written there load
    // as "/name".
    root = new File(HelperTest.class.getResource("/HelperTest.class").toURI()).getParentFile();
    InputStream main = GameMidlet.class.getResourceAsStream("/flen.txt");
    for (int c; (c = main.read()) >= 0; ) {
      flen.append((char) c);
    }
    png("spr.png", 4, 4, new int[]{RED, GREEN});
    file("spr.bin", bytes(4, 4, 0, 0, 4, 4, 4, 0), true);
    png("anchored.png", 4, 4, new int[]{RED, GREEN});
    file("anchored.bin", bytes(68, 2, 0, 0, 0, 0, 4, 4, 4, 0, 2, 2), true);
    png("multi0.png", 4, 4, new int[]{RED});
    png("multi1.png", 4, 4, new int[]{BLUE});
    // two frames after the count at bytes 2-3: frame 0 one layer at offset 10; frame 1 two layers
    // at offset 10, the second from image 1 moved 6 to the left
    file("multi.mbn", bytes(0, 0, 2, 0, 1, 10, 0, 2, 10, 0, 0, 0, 0, 4, 4, 0, 0, 1, 0, 0, 4, 4, -6, 0), true);
    // three frames: one part; a mirrored reference to the first; two parts
    file("frames.bin", bytes(0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 4, 4, 2, 3, 0xc0, 0, 10, 0,
    2, 0, 0, 0, 4, 4, 0, 0, 0, 0, 4, 4, 0, 0), true);
    png("parts.png", 2, 4, new int[]{RED, GREEN});
    file("header.bin", bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), true);
    // Little-endian shorts: bytes 0x34, 0x12 read as 0x1234 and the last pair 0xfe, 0xff as -2; 80
    // bytes give 40 entries.
    byte[] shorts = new byte[80];
    shorts[0] = 0x34;
    shorts[1] = 0x12;
    shorts[78] = (byte) 0xfe;
    shorts[79] = (byte) 0xff;
    file("shorts.bin", shorts, true);
    // Five bytes: readShortArray gives two shorts and drops the odd last byte.
    file("odd.bin", bytes(1, 0, 2, 0, 3), true);
    file("unlisted.bin", bytes(1, 2, 3), false);
    // a text table of one text whose bytes 6-7 give the longest text's length, 5
    file("menu99_en.txb", bytes(1, 0, 6, 0, 0, 0, 5, 0, 10, 0, 1, 5, 0, 'H', 'e', 'l', 'l', 'o'), true);
    File list = new File(root, "flen.txt");
    FileOutputStream out = new FileOutputStream(list);
    out.write(flen.toString().getBytes("ISO-8859-1"));
    out.close();
    // Has to come after the list is written and before it is deleted.
    new ResourceLoader(GameState.midlet);
    list.delete();
  }

  @AfterClass
  public static void removeData() {
    // Runs once after all tests; it also removes bar.png, which a test wrote.
    for (int i = 0; i < written.size(); i++) {
      written.get(i).delete();
    }
  }

  /**
   * Black background, so any pixel the draw leaves untouched reads 0.
   */
  static Image canvas() {
    Image image = Image.createImage(40, 40);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 40, 40);
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] argb = new int[1];
    image.getRGB(argb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so results compare with the plain RGB constants.
    return argb[0] & 0xffffff;
  }

  @Test
  public void spriteLoadsItsFrameDataAndImages() throws Exception {
    Sprite plain = Sprite.load(2, "spr");
    assertEquals(2, plain.type);
    assertEquals(0, plain.flags);
    assertEquals(8, plain.frameData.length);
    Sprite anchored = Sprite.load(2, "anchored");
    assertEquals(6, anchored.flags);
    Sprite multi = Sprite.load(2, "multi");
    // Loaded with type 2, but the .mbn file makes it report type 3.
    assertEquals(3, multi.type);
    assertEquals(2, multi.frames.length);
    assertNull(Sprite.load(2, "missing"));
  }

  @Test
  public void spriteDrawsEachType() throws Exception {
    Image image = canvas();
    // Type 1 draws the whole image from (3, 4): red covers columns 3 to 6, green starts at 7, and
    // row 8 lies below the 4-pixel height.
    Sprite.load(1, "spr").draw(image.getGraphics(), 3, 4, 0, 0);
    assertEquals(RED, pixel(image, 3, 4));
    assertEquals(GREEN, pixel(image, 7, 4));
    assertEquals(0, pixel(image, 3, 8));

    // type 2, stride 4: frame 1 is the green half
    image = canvas();
    Sprite.load(2, "spr").draw(image.getGraphics(), 10, 10, 1, 0);
    assertEquals(GREEN, pixel(image, 10, 10));
    assertEquals(GREEN, pixel(image, 13, 13));
    assertEquals(0, pixel(image, 14, 10));
    // stride 6: the anchor moves it up and left
    image = canvas();
    Sprite.load(2, "anchored").draw(image.getGraphics(), 10, 10, 1, 0);
    assertEquals(GREEN, pixel(image, 8, 8));
    assertEquals(0, pixel(image, 12, 12));
    // type 3: layers from two images, the second one's offset signed
    image = canvas();
    Sprite.load(2, "multi").draw(image.getGraphics(), 10, 10, 1, 0);
    assertEquals(RED, pixel(image, 10, 10));
    assertEquals(BLUE, pixel(image, 4, 13));
    assertEquals(0, pixel(image, 8, 10));

    // clipped: only column 12 of the frame at 10..13 is inside
    image = canvas();
    // The four extra arguments clip the draw; only column 12 falls inside.
    Sprite.load(2, "spr").draw(image.getGraphics(), 10, 10, 0, 12, 0, 13, 100);
    assertEquals(RED, pixel(image, 12, 11));
    assertEquals(0, pixel(image, 11, 11));
    assertEquals(0, pixel(image, 13, 11));
  }

  @Test
  public void atan2ReadsTheShippedTable() {
    // Arguments run (y, x); a full turn is 4096, so each quarter adds 1024.
    assertEquals(0, GraphicsUtil.atan2(0, 5));
    assertEquals(1024, GraphicsUtil.atan2(5, 0));
    assertEquals(2048, GraphicsUtil.atan2(0, -5));
    assertEquals(3072, GraphicsUtil.atan2(-5, 0));
    assertEquals(512, GraphicsUtil.atan2(3, 3));
    assertEquals(1536, GraphicsUtil.atan2(3, -3));
    assertEquals(2560, GraphicsUtil.atan2(-3, -3));
    assertEquals(3584, GraphicsUtil.atan2(-3, 3));
    // atan(1/2) is 0.4636 rad, 302 of 4096
    assertEquals(302, GraphicsUtil.atan2(1, 2));
    // Swapping the arguments mirrors the angle about 1024: 1024 - 302 = 722.
    assertEquals(1024 - 302, GraphicsUtil.atan2(2, 1));
  }

  @Test
  public void isqrtGivesTheFloorRoot() {
    // Floor roots: 8 gives 2 and 24 gives 4.
    assertEquals(1, GraphicsUtil.isqrt(1));
    assertEquals(3, GraphicsUtil.isqrt(9));
    assertEquals(10, GraphicsUtil.isqrt(100));
    assertEquals(2, GraphicsUtil.isqrt(8));
    assertEquals(3, GraphicsUtil.isqrt(15));
    assertEquals(4, GraphicsUtil.isqrt(24));
    assertEquals(1, GraphicsUtil.isqrt(3));
    // Zero and negative input both give 1.
    assertEquals(1, GraphicsUtil.isqrt(0));
    assertEquals(1, GraphicsUtil.isqrt(-4));
  }

  @Test
  public void nextRandomStepsTheSeed() {
    // A fixed seed makes the sequence repeat, so the three values pin down the generator's step.
    GraphicsUtil.seed = 42;
    assertEquals(707209, GraphicsUtil.nextRandom());
    assertEquals(-1058815351, GraphicsUtil.nextRandom());
    assertEquals(-522011739, GraphicsUtil.nextRandom());
  }

  @Test
  public void framePartsAreIndexedAndDrawnPlainAndMirrored() {
    // The index holds the offset of each frame's parts: 10, 18 and 22 for the three frames.
    byte[] data = GraphicsUtil.buildFrameIndex("/frames.bin");
    assertEquals(10, data[4]);
    assertEquals(18, data[6]);
    assertEquals(22, data[8]);
    // the top two bits of byte 3 count one to four layers
    assertEquals(1, GraphicsUtil.getLayerCount(data));
    assertEquals(4, GraphicsUtil.getLayerCount(bytes(0, 0, 0, 0xc0)));
    Image[] images = {Image.createImage(1, 1)};
    images[0] = GraphicsUtil.loadImage("/parts.png");
    Image image = canvas();
    // Frame 0 at (20, 20): parts.png's red band shows at x 22 and its green band at x 24, with
    // nothing at 21.
    GraphicsUtil.drawParts(image.getGraphics(), images, 1, data, 0, 20, 20);
    assertEquals(RED, pixel(image, 22, 23));
    assertEquals(GREEN, pixel(image, 24, 23));
    assertEquals(0, pixel(image, 21, 23));
    image = canvas();
    // Frame 1 is the mirrored reference: the colours swap order and move left of x 20, green at 14
    // and red at 16.
    GraphicsUtil.drawParts(image.getGraphics(), images, 1, data, 1, 20, 20);
    assertEquals(GREEN, pixel(image, 14, 23));
    assertEquals(RED, pixel(image, 16, 23));
    assertEquals(0, pixel(image, 18, 23));
  }

  @Test
  public void drawRepeatedFillsFromCapToCap() throws Exception {
    png("bar.png", 2, 1, new int[]{RED, GREEN, BLUE});
    // start 2 wide (red), middle 2 wide (green), end 2 wide (blue)
    byte[] frames = bytes(2, 1, 0, 0, 2, 1, 2, 0, 2, 1, 4, 0);
    Image image = canvas();
    // Draws at x 10, y 5 with width 11, so the last painted column is 20.
    GraphicsUtil.drawRepeated(image.getGraphics(), GraphicsUtil.loadImage("/bar.png"), frames, 0, 1, 2, 10, 5, 11, 4);
    assertEquals(RED, pixel(image, 11, 5));
    assertEquals(GREEN, pixel(image, 12, 5));
    // the middle repeats while its left edge is before 10 + 11 - 2, and the cap at 19 overlaps
    // its last piece, so the bar ends at the width asked
    assertEquals(GREEN, pixel(image, 18, 5));
    assertEquals(BLUE, pixel(image, 19, 5));
    assertEquals(BLUE, pixel(image, 20, 5));
    assertEquals(0, pixel(image, 21, 5));
  }

  @Test
  public void createImageFromBytesSwapsAChunkOfThePng() throws Exception {
    byte[] palette = {(byte) 255, 0, 0, 0, 0, (byte) 255};
    BufferedImage indexed = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_BINARY,
    new IndexColorModel(1, 2, new byte[]{(byte) 255, 0}, new byte[]{0, 0}, new byte[]{0, (byte) 255}));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(indexed, "png", out);
    byte[] dest = out.toByteArray();
    // Index of the chunk type in the encoded PNG; plus 4 it is where the palette data starts.
    int plte = new String(dest, "ISO-8859-1").indexOf("PLTE");
    // frame 1 swaps the palette's two colours: pixel 0 turns blue
    byte[] src = new byte[8 + 2 * 10];
    src[0] = (byte) (plte + 4);
    src[4] = 10;
    for (int frame = 0; frame < 2; frame++) {
      byte[] chunk = frame == 0 ? palette : new byte[]{0, 0, (byte) 255, (byte) 255, 0, 0};
      // The CRC covers the chunk type and data and is written big-endian after the data, so the
      // rebuilt PNG checks out.
      CRC32 crc = new CRC32();
      crc.update("PLTE".getBytes("ISO-8859-1"));
      crc.update(chunk);
      System.arraycopy(chunk, 0, src, 8 + 10 * frame, 6);
      long c = crc.getValue();
      for (int i = 0; i < 4; i++) {
        src[8 + 10 * frame + 6 + i] = (byte) (c >> (24 - 8 * i));
      }
    }
    // The last argument picks the frame whose palette goes into the copy.
    assertEquals(RED, pixel(GraphicsUtil.createImageFromBytes(dest, src, dest.length, 0), 0, 0));
    assertEquals(BLUE, pixel(GraphicsUtil.createImageFromBytes(dest, src, dest.length, 1), 0, 0));
  }

  @Test
  public void fixedSizeReadsPadOrTakeTheirCount() {
    // Reads of fixed size pad with zeros: ten file bytes in a 256-byte header.
    byte[] header = GraphicsUtil.readHeader("/header.bin", 0);
    assertEquals(256, header.length);
    assertEquals(10, header[9]);
    assertEquals(0, header[10]);
    assertEquals(0, header[255]);
    short[] table = GraphicsUtil.readShortTable("/shorts.bin", 0);
    assertEquals(40, table.length);
    assertEquals(0x1234, table[0]);
    assertEquals(-2, table[39]);
  }

  @Test
  public void theLongestTextExpandsIntoTheTextBuffer() {
    synchronized (GameState.class) {
      int level = LevelEngine.levelNumber;
      // Level 99 selects menu99_en.txb; the finally block restores the level and reloads its table
      // so later tests read the real texts.
      LevelEngine.levelNumber = 99;
      try {
        LevelEngine.loadTextTable();
        assertEquals(5, LevelEngine.expandText(LevelEngine.textChars, 0, 0, 0));
        assertEquals("Hello", new String(LevelEngine.textChars, 0, 5));
      } finally {
        LevelEngine.levelNumber = level;
        LevelEngine.loadTextTable();
      }
    }
  }

  @Test
  public void resourceLoaderNeedsFlenAndReadsShortsAndRecords() {
    assertNull(ResourceLoader.loadBytes("/unlisted.bin"));
    assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), ResourceLoader.loadBytes("/header.bin"));
    assertArrayEquals(new short[]{1, 2}, ResourceLoader.readShortArray("/odd.bin"));

    // Saving again under the same name replaces the record: three bytes come back, not four.
    assertTrue(ResourceLoader.saveRecord("bytes", bytes(9, 9, 9, 9), 4));
    assertTrue(ResourceLoader.saveRecord("bytes", bytes(1, 2, 3), 3));
    assertArrayEquals(bytes(1, 2, 3), ResourceLoader.loadRecord("bytes"));
    // Ints are stored big-endian, four bytes each, so -2 reads back as ff ff ff fe.
    assertTrue(ResourceLoader.saveRecord("ints", new int[]{0x01020304, -2}, 2));
    assertArrayEquals(bytes(1, 2, 3, 4, 0xff, 0xff, 0xff, 0xfe), ResourceLoader.loadRecord("ints"));
    // A name never saved gives null.
    assertNull(ResourceLoader.loadRecord("none"));
    // A String source is not saved and gives false.
    assertFalse(ResourceLoader.saveRecord("other", "text", 4));
  }
}
