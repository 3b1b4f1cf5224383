/*
 * Loads a sprite's frame table and PNG images by name and draws its frames according to type: type
 * 1 draws one image whole, type 2 clips one region of a single image per frame, and type 3
 * composes each frame from layers cut from several images. Flag bit 1 means the frame table is
 * held as 16-bit values in frameShorts instead of bytes in frameData, and bit 2 means frame
 * records have six entries with an anchor instead of four. The second draw method also intersects
 * a type-2 frame with a caller's clip rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background and sprite image rendering class.
 *
 */
final class Sprite {
  int type;

  Image[] frames;
  private int frameCount;

  byte[] frameData;
  short[] frameShorts;

  int flags;

  private Sprite() {
    type = 0;
    frames = null;
    frameCount = 0;
    frameData = null;
    frameShorts = null;
    flags = 0;
  }

  /**
   * Peeks two bytes of /name.bin, falling back to /name.mbn, which forces type 3. A first byte of
   * 68 picks flags from the second byte, so 3 gives flags 5 and the table is read as shorts;
   * otherwise type 4 gets flags 2 and other types 0. Images are /name0.png onward when frameCount
   * exceeds one, which only type 3 sets, else /name.png; if any image fails, null is returned.
   */
  public static Sprite load(int spriteType, String spriteName) {
    boolean isType5 = false;

    if (spriteType == 5) {
      spriteType = 2;  // type 5 is loaded as type 2
      isType5 = true;  // and gets flag 2 once its images are loaded
    }

    Sprite spriteObj = new Sprite();
    spriteObj.type = spriteType;

    loadHeader:
    if (spriteObj.type == 2 || spriteObj.type == 3 || spriteObj.type == 4) {
      String resourcePath = "/" + spriteName + ".bin";
      byte[] spriteData = ResourceLoader.readResource
      (
      resourcePath, 2
      );
      if (spriteData == null) {

        resourcePath = "/" + spriteName + ".mbn";
        spriteData = ResourceLoader.readResource
        (
        resourcePath, 2
        );
        if (spriteData == null) {
          // no frame data: only the images are loaded
          break loadHeader;
        }
        spriteObj.type = 3;
      }

      int headerByte0 = spriteData[0] & 0xFF;
      int headerByte1 = spriteData[1] & 0xFF;

      if (headerByte0 == 68) {
        spriteObj.type = 2;
        switch (headerByte1) {
          case 1:
          spriteObj.flags = 4;
          break;
          case 2:
          spriteObj.flags = 6;
          break;
          case 3:
          spriteObj.flags = 5;
          break;
          case 4:
          spriteObj.flags = 7;
          break;
          case 5:
          spriteObj.flags = 6;
          spriteObj.type = 4;
          break;
          default:
          spriteObj.flags = 4;
        }
        if ((spriteObj.flags & 1) != 0) {

          spriteObj.frameShorts =
          ResourceLoader.readShortArray(resourcePath);
        } else {
          spriteObj.frameData = ResourceLoader.loadBytes(resourcePath);
        }
      } else {

        if (spriteObj.type == 4) {
          spriteObj.flags = 2;
        } else {
          spriteObj.flags = 0;
        }
        spriteObj.frameData = ResourceLoader.loadBytes(resourcePath);
      }

      // Frame count is a little-endian value after the header, shifted one slot for shorts or two
      // bytes when flag 4 is set. For example flags 4 without flag 1 read bytes 4 and 5.
      if (spriteObj.type == 3) {
        int headerOffset = 2;
        if ((spriteObj.flags & 4) != 0) {
          if ((spriteObj.flags & 1) != 0) {
            headerOffset += 1;
          } else {
            headerOffset += 2;
          }
        }

        if ((spriteObj.flags & 1) != 0) {
          spriteObj.frameCount = spriteObj.frameShorts[headerOffset];
        } else {
          spriteObj.frameCount = (spriteObj.frameData[headerOffset] & 0xFF) | ((spriteObj.frameData[headerOffset + 1] & 0xFF) << 8);
        }
      }
    }

    try {
      if (spriteObj.frameCount > 1) {

        spriteObj.frames = new Image[spriteObj.frameCount];
        for (int i = 0; i < spriteObj.frameCount; ++i) {
          spriteObj.frames[i] = Image.createImage
          (
          "/" + spriteName + i + ".png"
          );
        }
      } else {

        spriteObj.frames = new Image[1];
        spriteObj.frames[0] = Image.createImage
        (
        "/" + spriteName + ".png"
        );
      }
      if (isType5) {
        spriteObj.flags |= 2;
      }
    } catch (Exception e) {
      spriteObj.frames = null;
      spriteObj = null;
    }
    return spriteObj;
  }

  /**
   * Type 1 ignores the frame and draws image 0 at the point under a fixed 176 by 220 clip.
   */
  public final void draw(Graphics g, int xPos, int yPos,
  int frameIdx, int flagsByte) {
    switch (type) {
      case 1:
      g.setClip(0, 0, 176, 220);
      g.drawImage(frames[0], xPos, yPos, Graphics.TOP | Graphics.LEFT);
      return;
      case 2:

      // Record i starts at i times the stride: width, height, source x, source y, then with stride
      // 6 an anchor subtracted from the point. Short tables use the values as they are; the byte
      // path reads width and source unsigned and the anchor as signed bytes.
      int frameStride = (flags & 2) != 0 ? 6 : 4;
      if ((flags & 1) != 0) {

        int srcOffset = frameIdx * frameStride;

        int drawX = xPos;
        int drawY = yPos;
        if (frameStride == 6) {
          drawX -= frameShorts[srcOffset + 4];
          drawY -= frameShorts[srcOffset + 5];
        }
        g.setClip(drawX, drawY, frameShorts[srcOffset], frameShorts[srcOffset + 1]);
        g.drawImage(
        frames[0], drawX - frameShorts[srcOffset + 2], drawY - frameShorts[srcOffset + 3], Graphics.TOP | Graphics.LEFT
        );
        return;
      }

      int srcOffset = frameIdx * frameStride;

      int drawX = xPos;
      int drawY = yPos;
      if (frameStride == 6) {
        drawX -= frameData[srcOffset + 4];
        drawY -= frameData[srcOffset + 5];
      }

      int regionW = frameData[srcOffset] & 0xFF;
      int regionH = frameData[srcOffset + 1] & 0xFF;
      g.setClip(drawX, drawY, regionW, regionH);
      int imgOffsetX = frameData[srcOffset + 2] & 0xFF;
      int imgOffsetY = frameData[srcOffset + 3] & 0xFF;
      g.drawImage(
      frames[0], drawX - imgOffsetX, drawY - imgOffsetY, Graphics.TOP | Graphics.LEFT
      );
      return;
      case 3:

      // Type 3 keeps a 3-byte entry per frame from byte 4: layer count, then the little-endian
      // offset of its layers, so frame 2's entry is at 10. Each layer is 7 bytes: image index,
      // source x and y, width, height and signed dx, dy from the point.
      int layerEntryBase = 4 + frameIdx * 3;
      int layerCount = frameData[layerEntryBase];
      int dataStart = (frameData[layerEntryBase + 2] & 0xFF) << 8 | (frameData[layerEntryBase + 1] & 0xFF);

      for (int i = 0; i < layerCount; ++i) {

        int entryOffset = dataStart + i * 7;
        int imgIndex = frameData[entryOffset];
        int imgOffX = frameData[entryOffset + 1] & 0xFF;
        int imgOffY = frameData[entryOffset + 2] & 0xFF;
        int imgW = frameData[entryOffset + 3] & 0xFF;
        int imgH = frameData[entryOffset + 4] & 0xFF;
        int dx = frameData[entryOffset + 5];
        int dy = frameData[entryOffset + 6];

        g.setClip(xPos + dx, yPos + dy, imgW, imgH);
        // MIDP treats anchor 0 as top-left.
        g.drawImage(frames[imgIndex], xPos - imgOffX + dx, yPos - imgOffY + dy, 0);
      }
      return;
    }
  }

  /**
   * Draws a sprite frame clipped to a given clip rectangle.
   * @param g           graphics context
   * @param xPos        X draw position
   * @param yPos        Y draw position
   * @param frameIdx    frame index
   * @param clipX       clip region left X
   * @param clipY       clip region top Y
   * @param clipRight   clip region right edge
   * @param clipBottom  clip region bottom edge
   */
  public final void draw(Graphics g, int xPos, int yPos,
  int frameIdx,
  int clipX, int clipY, int clipRight, int clipBottom) {
    // Only type 2 draws here; every other type returns without drawing.
    switch (type) {
      case 1:
      return;
      case 2:

      // Only the byte table is read here, with the same stride and anchor rules as the other draw.
      int srcOffset;
      if ((flags & 2) != 0) {
        srcOffset = 6 * frameIdx;
        xPos -= frameData[srcOffset + 4];
        yPos -= frameData[srcOffset + 5];
      } else {
        srcOffset = frameIdx << 2;
      }

      int regionW = frameData[srcOffset] & 0xFF;
      int regionH = frameData[srcOffset + 1] & 0xFF;

      // Intersects the frame rectangle with the clip rectangle, whose right and bottom are edges,
      // not sizes. With xPos 10, clipX 20, width 30 and clipRight 35, the left edge stays at 20
      // and the width shrinks to 20 and then to 15.
      if (xPos < clipX) {
        regionW += xPos - clipX;
      } else {
        clipX = xPos;
      }
      if (clipX + regionW > clipRight) {
        regionW = clipRight - clipX;
      }

      if (yPos < clipY) {
        regionH += yPos - clipY;
      } else {
        clipY = yPos;
      }
      if (clipY + regionH > clipBottom) {
        regionH = clipBottom - clipY;
      }

      g.setClip(clipX, clipY, regionW, regionH);

      int imgOffX = frameData[srcOffset + 2] & 0xFF;
      int imgOffY = frameData[srcOffset + 3] & 0xFF;
      g.drawImage(frames[0], xPos - imgOffX, yPos - imgOffY, Graphics.TOP | Graphics.LEFT);
      return;
    }
  }
}
