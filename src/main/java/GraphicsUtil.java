/*
 * Static helpers for a MIDlet: reading fixed-size resources into byte and short arrays, drawing
 * sprite frames described by packed byte tables, a linear congruential random generator, an
 * integer square root and a table-driven atan2. The constructor stores the MIDlet whose class
 * opens resources and whose Display vibrates, so it must run before readHeader, readShortTable or
 * startVibration. buildFrameIndex rewrites a part table's offset slots in place so that drawParts
 * can jump straight to each frame's record.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Graphics utility class.
 * Handles resource loading, rendering, vibration and math.
 *
 */
final class GraphicsUtil {
  private static MIDlet midlet;
  /**
   * Shared state of nextRandom; each call replaces it, and it is never masked, so it wraps as a
   * 64-bit long.
   */
  static long seed;
  /**
   * Must be filled before atan2 is called; atan2 indexes up to 2054, so it needs at least 2055
   * entries.
   */
  static short[] angleTable;
  public static int[] intTable;
  /**
   * Zero turns startVibration into a no-op; any other value allows vibration.
   */
  public static int vibrateEnabled = 1;

  public GraphicsUtil(MIDlet midlet) {
    GraphicsUtil.midlet = midlet;
  }

  /**
   * read may return fewer bytes than asked, so this loops until the count is met or the stream
   * ends; on an early end or an exception the rest of the buffer keeps its old contents.
   */
  private static void readFully(InputStream inputStream, byte[] buffer, int offset, int remainingBytes) {
    try {
      while (remainingBytes > 0) {
        int bytesRead = inputStream.read(buffer, offset, remainingBytes);
        if (bytesRead < 0) {
          break;
        }
        offset += bytesRead;
        remainingBytes -= bytesRead;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the first 256 bytes of the resource, zero-padded if it is shorter, or null after
   * printing the error if it cannot be opened.
   */
  public static byte[] readHeader(String resourceName, int unused) {
    byte[] headerData = null;
    try {
      InputStream resourceStream = midlet.getClass().getResourceAsStream(resourceName);

      headerData = new byte[256];
      readFully(resourceStream, headerData, 0, 256);
      resourceStream.close();
    } catch (Exception e) {
      System.out.println(
      "error loading " + resourceName + "   " + e
      );
      e.printStackTrace();
      headerData = null;
    }
    return headerData;
  }

  /**
   * Decodes exactly 40 little-endian 16-bit values, so bytes 0x34, 0x12 give 0x1234; a resource
   * that cannot be opened yields null.
   */
  public static short[] readShortTable(String resourceName, int unused) {
    short[] shortData = null;

    byte[] shortBytes = new byte[2];

    try {
      InputStream resourceStream = midlet.getClass().getResourceAsStream(resourceName);

      shortData = new short[40];
      for (int i = 0; i < 40; i++) {
        readFully(resourceStream, shortBytes, 0, 2);
        shortData[i] = (short) (shortBytes[0] & 255 | (shortBytes[1] & 255) << 8);
      }

      resourceStream.close();
    } catch (Exception e) {
      shortData = null;
    }
    return shortData;
  }

  public static void startVibration(int durationMs) {
    if (vibrateEnabled == 0) {
      return;
    }
    try {
      Display.getDisplay(midlet).vibrate(durationMs);
    } catch (Exception e) {
    }
  }

  /**
   * Linear congruential step on the shared seed, returning bits 16 and up truncated to int; from
   * seed 1 the seed becomes 1103527590 and the result is 16838.
   */
  public static int nextRandom() {
    seed = 1103515245L * seed + 12345L;
    return (int) (seed >> 16);
  }

  /**
   * Newton iteration starting from the value itself, stopping once the estimate no longer
   * decreases; for 10 the estimates run 10, 5, 3, 3, so it returns 3.
   */
  public static int isqrt(int value) {
    if (value <= 0) {
      return 1;
    }
    int guess = value;
    int tempSqrt;
    do {
      tempSqrt = guess;
      guess = tempSqrt + value / tempSqrt >> 1;
    } while (guess < tempSqrt && guess > 0);
    return tempSqrt;
  }

  /**
   * Folds the point into the first octant and records the fold in lookupAngle: 1024 for negative
   * y, 512 for negative x, 256 when y and x are swapped, giving eight 256-entry blocks. The ratio
   * (y << 8) / x stays below 256 because y is smaller than x there. For y = -3, x = 6 the index is
   * 768 / 6 + 1024 = 1152.
   */
  public static int atan2(int y, int x) {
    int lookupAngle = 0;

    if (y < 0) {
      y = -y;
      lookupAngle = 1024;
    }
    if (x < 0) {
      x = -x;
      lookupAngle |= 0x200;
    }

    short angleValue;
    // Equal magnitudes use a separate entry per quadrant at 2048 plus 0, 2, 4 or 6, since the swap
    // bit is never set on this path.
    if (y == x) {
      angleValue = angleTable[2048 + (lookupAngle >> 8)];
    } else {
      if (x < y) {
        int tmp = x;
        x = y;
        y = tmp;
        lookupAngle |= 0x100;
      }
      if (x == 0) {
        angleValue = angleTable[lookupAngle];
      } else {
        angleValue = angleTable[(y << 8) / x + lookupAngle];
      }
    }
    return angleValue;
  }

  /**
   * Patches one frame's bytes into a template image buffer and decodes it. src bytes 0-1 give the
   * little-endian write position in dest, bytes 4-5 the frame length, and frames follow from byte
   * 8, so frame 2 of length 48 is copied from offset 104. dest is changed in place, so each call
   * overwrites the previous frame.
   */
  public static Image createImageFromBytes(byte[] dest, byte[]src, int imageLength,
  int frameIndex) {
    int headerOffset = 8;
    int chunkLength = (src[4] & 255) | ((src[5] & 255) << 8);
    int writePos = (src[0] & 255) | ((src[1] & 255) << 8);
    System.arraycopy(
    src, headerOffset + chunkLength * frameIndex,
    dest, writePos, chunkLength
    );
    return Image.createImage(dest, 0, imageLength);
  }

  public static Image loadImage(String resourcePath) {
    Image resultImage = null;
    try {
      resultImage = Image.createImage(resourcePath);
    } catch (Exception e) {
      resultImage = null;
    }
    return resultImage;
  }

  /**
   * Clips to the frame's width and height at the draw point, then draws the whole image shifted
   * back by the source x and y so only that region shows. With stride 6, bytes 4 and 5 are an
   * anchor subtracted from the point first.
   */
  public static void drawFrame(Graphics g, Image img, byte[] frameData,
  int frameIdx, int xPos, int yPos, int frameStride) {

    int frameDataOffset = frameIdx * frameStride;

    int drawX = xPos;
    int drawY = yPos;
    if (frameStride == 6) {
      drawX -= frameData[frameDataOffset + 4] & 255;
      drawY -= frameData[frameDataOffset + 5] & 255;
    }

    int regionWidth = frameData[frameDataOffset] & 255;
    int regionHeight = frameData[frameDataOffset + 1] & 255;
    g.setClip(drawX, drawY, regionWidth, regionHeight);
    int originX = frameData[frameDataOffset + 2] & 255;
    int originY = frameData[frameDataOffset + 3] & 255;
    g.drawImage(
    img, drawX - originX, drawY - originY, Graphics.TOP | Graphics.LEFT
    );
  }

  /**
   * The frame count is the little-endian value at bytes 1-2, the two-byte slots from byte 4 are
   * overwritten with each record's offset, and records begin right after the slots. A record whose
   * first byte has bit 7 set is 4 bytes long, otherwise 2 plus 6 per part; with 3 frames the first
   * record is at 10, and a 2-part record there puts the next one at 24.
   */
  public static byte[] buildFrameIndex(String resourcePath) {
    byte[] combinedData = ResourceLoader.loadBytes(resourcePath);
    int frameCount = (combinedData[1] & 255) | ((combinedData[2] & 255) << 8);
    int frameIdx = 4 + (frameCount << 1);

    for (int i = 0; i < frameCount; ++i) {
      combinedData[4 + (i << 1)] = (byte) frameIdx;
      combinedData[4 + (i << 1) + 1] = (byte) (frameIdx >> 8);

      if ((combinedData[frameIdx] & 128) != 0) {
        frameIdx += 4;
      } else {
        frameIdx += 2 + (combinedData[frameIdx] & 63) * 6;
      }
    }

    return combinedData;
  }

  /**
   * Top two bits of byte 3 plus one, so 1 to 4; 0xC0 gives 4.
   */
  public static int getLayerCount(byte[] frameData) {
    return ((frameData[3] & 192) >> 6) + 1;
  }

  /**
   * Expects a table built by buildFrameIndex. A record's first byte holds the part count in its
   * low 6 bits, with bit 7 marking a reference to the record whose offset is in bytes 2-3 and bit
   * 6 mirroring it; the referring record's signed shift in byte 1 still applies.
   */
  public static void drawParts(Graphics g, Image[] images, int imageCount,
  byte[] data, int frameIdx, int xPos, int yPos) {

    int slotIdx = 4 + (frameIdx << 1);
    int slotOffset = ((data[slotIdx + 1] & 255) << 8) | (data[slotIdx] & 255);
    int partCount = data[slotOffset];
    int mirrored = 0;
    int shiftX = data[slotOffset + 1];

    boolean isExtended = (partCount & 128) != 0;

    if (isExtended) {
      // the frame reuses the parts of another entry, optionally mirrored
      mirrored = ((partCount & 64) != 0) ? 1 : 0;

      slotOffset = ((data[slotOffset + 3] & 255) << 8) | (data[slotOffset + 2] & 255);
      partCount = data[slotOffset];
    }

    partCount &= 63;

    slotOffset += 2;

    // Each part is 6 bytes: source x and y, width and height in the low 7 bits, and signed x and y
    // offsets. The high bits of the width and height bytes form the image index 0 to 3.
    for (int i = 0; i < partCount; ++i) {
      int srcX = data[slotOffset] & 255;
      int srcY = data[slotOffset + 1] & 255;
      int srcW = data[slotOffset + 2] & 127;
      int srcH = data[slotOffset + 3] & 127;

      int partX = data[slotOffset + 4];
      int destY = yPos + data[slotOffset + 5];

      int imageIdx = ((data[slotOffset + 2] & 128) >> 6)
      | ((data[slotOffset + 3] & 128) >> 7);

      // Mirrored parts are reflected about xPos: with xPos 50, offset 10, shift 4 and width 20,
      // the plain part spans 56 to 76 and the mirrored one 24 to 44.
      if (mirrored != 0) {
        g.setClip(0, 0, 176, 220);
        g.drawRegion(images[imageIdx],
        srcX, srcY, srcW, srcH, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, xPos - srcW - partX + shiftX, destY, Graphics.TOP | Graphics.LEFT
        );
      } else {
        int destX = xPos + partX - shiftX;
        g.setClip(destX, destY, srcW, srcH);
        g.drawImage(
        images[imageIdx], destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT
        );
      }

      slotOffset += 6;
    }
  }

  /**
   * Draws a start cap at startX, middle segments from the end of that cap, and an end cap ending
   * at startX + totalWidth, using each frame's byte-0 width. With widths 8, 10 and 6 and
   * totalWidth 40 from 0, the middles go at 8, 18 and 28 and the end cap at 34; if the caps fill
   * the width, no middle is drawn.
   */
  public static void drawRepeated(Graphics g, Image img, byte[] frameData,
  int frameStart, int frameMid, int frameEnd,
  int startX, int yPos, int totalWidth, int frameStride) {

    // The middle segment repeats until its left edge reaches the point where the end cap still
    // fits, so the last segment may overlap the cap, which ends at the total width.
    int xLimit = startX + totalWidth - (frameData[frameEnd * frameStride] & 255);

    drawFrame(g, img, frameData, frameStart, startX, yPos, frameStride);

    int advanceX = startX + (frameData[frameStart * frameStride] & 255);

    int segmentWidth = frameData[frameMid * frameStride] & 255;
    while (advanceX < xLimit) {
      drawFrame(g, img, frameData, frameMid, advanceX, yPos, frameStride);
      advanceX += segmentWidth;
    }

    drawFrame(g, img, frameData, frameEnd, xLimit, yPos, frameStride);
  }
}
