/*
 * Generates the game's binary resources from code: small helpers (le16, le32, cat) turn ints,
 * arrays and lists into byte arrays, and write puts each file under OUT, adding the lengths of
 * listed files to the shared lengths map. A Level collects objects, subtrees, states and texts as
 * the builders below append them, and Level.write lays those parts out as one menu binary plus one
 * text table per language. main runs every writer and must write flen.txt last, since it is built
 * from lengths after all listed files exist.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources: the four menu levels and their text tables
 * in five languages, the font, the placeholder art and sounds, the angle table, the link data and
 * flen.txt. Run by hand from the project's root, not by the build:
 *   javac -d target/tools tools/MenuData.java && java -cp target/tools MenuData
 * The formats are the ones LevelEngine, GameState.loadLevel, Sprite and ResourceLoader read.
 */
public class MenuData {
  static final String OUT = "src/main/resources/";
  /**
   * Language order: index k is column k of every t(...) row and the k in each menu0N_<lang>.txb
   * name; the first-start menu stores the same index in register 0.
   */
  static final String[] LANGS = {"en", "fr", "it", "de", "es"};
  /**
   * File name to byte count of every listed file; a TreeMap, so flen.txt comes out sorted by name,
   * and a name written twice keeps its last length.
   */
  static final Map<String, Integer> lengths = new TreeMap<>();

  // Key bits of the script records: 0 left, 1 right, 2 up, 3 down, 5 right soft key, 6 select.
  static final int LEFT = 0, RIGHT = 1, SOFT_RIGHT = 5, SELECT = 6;

  /**
   * The writers are independent except for flen.txt, which reads lengths and so has to come after
   * every call that writes a listed file.
   */
  public static void main(String[] args) throws IOException {
    writeFont();
    writeArt();
    writeSounds();
    writeAngles();
    writeLinks();
    level1();
    level2();
    level3();
    level4();
    StringBuilder flen = new StringBuilder();
    for (Map.Entry<String, Integer> e : lengths.entrySet()) {
      // Each flen.txt line is the name, a space and the decimal length, ended by CR LF; flen.txt
      // itself is not listed.
      flen.append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
    }
    write("/flen.txt", flen.toString().getBytes("ISO-8859-1"), false);
  }

  /**
   * Names start with '/': substring(1) drops it, so "/font.bin" lands at
   * src/main/resources/font.bin while the map keeps the slashed name.
   */
  static void write(String name, byte[] data, boolean listed) throws IOException {
    try (FileOutputStream out = new FileOutputStream(OUT + name.substring(1))) {
      out.write(data);
    }
    if (listed) {
      lengths.put(name, data.length);
    }
  }

  /**
   * Two bytes per value, low byte first; bits above 16 are lost and negatives come out in two's
   * complement, so 0x1234 gives 34 12 and -1 gives FF FF.
   */
  static byte[] le16(int... values) {
    byte[] out = new byte[values.length * 2];
    for (int i = 0; i < values.length; i++) {
      out[2 * i] = (byte) values[i];
      out[2 * i + 1] = (byte) (values[i] >> 8);
    }
    return out;
  }

  /**
   * Flattens its arguments in order: byte arrays as they are, an Integer or each int of an int[]
   * as its low byte only (300 becomes 44), and a List by flattening each element; any other type
   * adds nothing, so strings must be passed as byte arrays.
   */
  static byte[] cat(Object... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object p : parts) {
      if (p instanceof byte[]) {
        out.write((byte[]) p, 0, ((byte[]) p).length);
      } else if (p instanceof Integer) {
        out.write((Integer) p);
      } else if (p instanceof int[]) {
        for (int v : (int[]) p) {
          out.write(v);
        }
      } else if (p instanceof List) {
        for (Object o : (List<?>) p) {
          byte[] b = cat(o);
          out.write(b, 0, b.length);
        }
      }
    }
    return out.toByteArray();
  }

  // ---------------------------------------------------------------- font and art

  static final int FONT_HEIGHT = 13, FONT_ASCENT = 11;
  // Glyphs of the font beside ASCII; the accents close the table in charMap's order.
  static final char[] EXTRA = {'\u00c7', '\u00d1', '\u00df', '\u00bf', '\u00a1'};
  /**
   * With 95 ASCII glyphs (32 to 126) and five EXTRA ones, the accents take glyph indices 100 to
   * 104.
   */
  static final char[] ACCENTS = {'\u00b4', '`', '^', '~', '\u00a8'};

  /**
   * Draws every glyph into a grid of 16 cells a row, 12 by FONT_HEIGHT pixels each, and builds
   * font.bin: a 256-byte map from character code to glyph index, then six bytes a glyph holding
   * width, height, cell x, cell y, a zero and the ascent.
   */
  static void writeFont() throws IOException {
    Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    // The one-pixel probe image only supplies FontMetrics for the glyph widths.
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    List<Character> chars = new ArrayList<>();
    for (char c = 32; c < 127; c++) {
      chars.add(c);
    }
    for (char c : EXTRA) {
      chars.add(c);
    }
    int n = chars.size() + ACCENTS.length;
    // n is 105, so the grid has ceil(105 / 16) = 7 rows: 192 by 91 pixels.
    BufferedImage img = new BufferedImage(16 * 12, ((n + 15) / 16) * FONT_HEIGHT, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    // Without antialiasing every glyph pixel is fully on or off.
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(font);
    g.setColor(Color.WHITE);
    // Codes with no glyph keep 255 in the map; a glyph index is one byte, so the set has to stay
    // below 255 glyphs to be told apart from that marker.
    byte[] table = new byte[256 + 6 * n];
    for (int i = 0; i < 256; i++) {
      table[i] = (byte) 255;
    }
    for (int i = 0; i < n; i++) {
      // Cell origin of glyph i: glyph 17 sits at x 12, y 13.
      int sx = (i % 16) * 12, sy = (i / 16) * FONT_HEIGHT;
      int e = 256 + 6 * i;
      if (i < chars.size()) {
        char c = chars.get(i);
        table[c] = (byte) i;
        // The clip keeps a glyph wider than its cell out of its neighbour, and the stored width is
        // capped at 12 to match.
        g.setClip(sx, sy, 12, FONT_HEIGHT);
        g.drawString(String.valueOf(c), sx, sy + FONT_ASCENT);
        table[e] = (byte) Math.min(12, fm.charWidth(c));
        table[e + 1] = (byte) FONT_HEIGHT;
        table[e + 5] = (byte) FONT_ASCENT;
      } else {
        // An accent is cut to its ink and sits just above a capital letter.
        char c = ACCENTS[i - chars.size()];
        // The accent is drawn alone on a 12 by 20 scratch image with its baseline at y 15, and its
        // inked box is found by scanning the alpha channel.
        BufferedImage cell = new BufferedImage(12, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D cg = cell.createGraphics();
        cg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        cg.setFont(font);
        cg.setColor(Color.WHITE);
        cg.drawString(String.valueOf(c), 1, 15);
        int top = 99, bottom = -1, left = 99, right = -1;
        for (int y = 0; y < 20; y++) {
          for (int x = 0; x < 12; x++) {
            if ((cell.getRGB(x, y) >>> 24) != 0) {
              top = Math.min(top, y);
              bottom = Math.max(bottom, y);
              left = Math.min(left, x);
              right = Math.max(right, x);
            }
          }
        }
        int w = right - left + 1, h = bottom - top + 1;
        g.setClip(null);
        // Only the inked rectangle is copied, to the top left of the glyph's cell, so the stored
        // width and height are the accent's own.
        g.drawImage(cell.getSubimage(left, top, w, h), sx, sy, null);
        table[e] = (byte) w;
        table[e + 1] = (byte) h;
        // Byte 5 of an accent is its ascent: the cap height of E plus one plus its own height,
        // which puts its bottom one pixel above a capital; a cap height of 8 and a 3-pixel accent
        // give 12.
        int capHeight = (int) Math.ceil(-font.createGlyphVector(g.getFontRenderContext(), "E").getVisualBounds().getY());
        table[e + 5] = (byte) (capHeight + 1 + h);
      }
      // Cell positions fit a byte: x is at most 180 and y at most 78.
      table[e + 2] = (byte) sx;
      table[e + 3] = (byte) sy;
    }
    // Only font.bin enters flen.txt; the PNG is written directly.
    ImageIO.write(img, "png", new File(OUT + "font.png"));
    write("/font.bin", table, true);
  }

  /**
   * Writes a plain backdrop and the bars strip: rows 0 to 17 of bars.png are a translucent band,
   * rows 18 and 19 opaque grey. Each of the 16 four-byte frame records matches that layout, 4 by
   * 18 at 0,0 for frames 0 to 2 and 2 by 2 at 0,18 for the rest.
   */
  static void writeArt() throws IOException {
    BufferedImage back = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = back.createGraphics();
    g.setColor(new Color(0x1c2a3a));
    g.fillRect(0, 0, 176, 220);
    ImageIO.write(back, "png", new File(OUT + "back.png"));
    // Bar frames: 0-2 the selection band, 3-15 plain 2x2 pieces of the bars and arrows.
    BufferedImage bars = new BufferedImage(4, 20, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < 20; y++) {
      for (int x = 0; x < 4; x++) {
        bars.setRGB(x, y, y < 18 ? 0x50e0b040 : 0xffa0a0a0);
      }
    }
    ImageIO.write(bars, "png", new File(OUT + "bars.png"));
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    for (int f = 0; f < 16; f++) {
      frames.write(f < 3 ? new byte[]{4, 18, 0, 0} : new byte[]{2, 2, 0, 18}, 0, 4);
    }
    write("/bars.bin", frames.toByteArray(), true);
  }

  /**
   * Writes a short silent WAV and a silent MIDI file, neither of them listed in flen.txt.
   */
  static void writeSounds() throws IOException {
    int samples = 800;
    ByteArrayOutputStream wav = new ByteArrayOutputStream();
    wav.write("RIFF".getBytes(), 0, 4);
    // The RIFF size counts everything after its own field: 36 header bytes plus the 800 samples.
    wav.write(le32(36 + samples), 0, 4);
    wav.write("WAVEfmt ".getBytes(), 0, 8);
    // PCM (1), one channel, 8000 Hz, 8000 bytes a second, one byte a frame, 8 bits: the 800
    // samples last a tenth of a second.
    byte[] format = cat(le32(16), le16(1, 1), le32(8000), le32(8000), le16(1, 8));
    wav.write(format, 0, format.length);
    wav.write("data".getBytes(), 0, 4);
    wav.write(le32(samples), 0, 4);
    for (int i = 0; i < samples; i++) {
      // 128 is the midpoint of unsigned 8-bit samples, so the data is silence.
      wav.write(128);
    }
    write("/sound0.wav", wav.toByteArray(), false);
    // One track: a single silent note (velocity 0) held for 20 seconds at 480 ticks a beat.
    byte[] track = cat(0, 0x90, 60, 0, 0x83, 0xcb, 0x00, 0x80, 60, 0, 0, 0xff, 0x2f, 0);
    // Format 0, one track, 0x01E0 = 480 ticks a beat. The delay before the note-off is the
    // variable-length number 83 CB 00, (3 × 128 + 75) × 128 = 58752 ticks. The track length goes
    // out as one byte, so the track must stay under 256 bytes.
    byte[] midi = cat("MThd".getBytes(), new int[]{0, 0, 0, 6, 0, 0, 0, 1, 1, 0xe0},
    "MTrk".getBytes(), new int[]{0, 0, 0, track.length}, track);
    write("/song0.mid", midi, false);
  }

  /**
   * Four bytes, low byte first.
   */
  static byte[] le32(int v) {
    return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
  }

  /**
   * 2056 angles in 4096ths of a turn, counter-clockwise from +x: index bits 1024 negative y, 512
   * negative x, 256 swapped axes, low 8 bits the ratio small*256/large; from 2048 the diagonals.
   */
  static void writeAngles() throws IOException {
    int[] table = new int[2056];
    for (int i = 0; i < 2056; i++) {
      // Below 2048 the octant bits come from the index and the ratio from its low byte; entries
      // 2048 to 2055 take the octant bits from i - 2048 and a 45-degree base.
      int bits = i < 2048 ? i & 0x700 : (i - 2048) << 8;
      double a = i < 2048 ? Math.atan((i & 255) / 256.0) : Math.PI / 4;
      if ((bits & 256) != 0) {
        // Swapped axes reflect about the diagonal, then negative x reflects about the y axis, then
        // negative y mirrors below the x axis; each step acts on the angle the previous one
        // produced, so their order matters.
        a = Math.PI / 2 - a;
      }
      if ((bits & 512) != 0) {
        a = Math.PI - a;
      }
      if ((bits & 1024) != 0) {
        a = -a;
      }
      // Radians times 2048/pi give 4096ths of a turn, and adding 4096 before the modulo maps
      // negatives into 0 to 4095. Index 384 (swapped, ratio 128): atan 0.5 = 0.4636, pi/2 minus
      // that is 1.1071, stored as 722; index 1088 (negative y, ratio 64) gives -160, stored as
      // 3936.
      table[i] = ((int) Math.round(a * 2048 / Math.PI) + 4096) % 4096;
    }
    write("/angle.bin", le16(table), true);
  }

  // 256 bytes a language: kind (0 none, 1 a link to open, 2 a notice), then a 0-ended text.
  static void writeLinks() throws IOException {
    // Five 256-byte blocks in LANGS order: English gets kind 1 with its text from byte 1, German
    // kind 2 with an empty text, and the rest stay zero. The zeroed array supplies each text's
    // ending 0, so a text must stay under 255 bytes.
    byte[] data = new byte[256 * 5];
    data[0] = 1;
    byte[] url = "http://localhost:8080/".getBytes("ISO-8859-1");
    System.arraycopy(url, 0, data, 1, url.length);
    data[256 * 3] = 2;
    write("/link.bin", data, true);
  }

  // ---------------------------------------------------------------- menu builder

  /** One menu level: objects, subtrees, states and texts, written as /menu0N.bin and .txb. */
  static class Level {
    /**
     * Menu number: it names the files and picks the backdrop and button styles of levels 1 and 2
     * against 3 and 4.
     */
    final int number;
    /**
     * Object byte strings; a list index is the object number that leaves and patch commands carry
     * in one byte.
     */
    final List<byte[]> objects = new ArrayList<>();
    final List<byte[]> subtrees = new ArrayList<>();
    /**
     * States by id; write gives every id from 0 to the largest a slot, so unused ids in between
     * get a zero offset.
     */
    final TreeMap<Integer, byte[]> states = new TreeMap<>();
    /**
     * Texts by id; a missing id below the largest becomes a single empty line in every language.
     */
    final TreeMap<Integer, String[][]> texts = new TreeMap<>();
    /**
     * Raw blocks copied into the file as they are; every level assigns sets and fonts before
     * write.
     */
    byte[] sets;
    byte[] fonts;
    /**
     * When set, the text buffers are sized for at least 1024 characters.
     */
    boolean output;

    Level(int number) {
      this.number = number;
    }

    /**
     * Returns the new object's index, which leaf and patch commands use.
     */
    int obj(int... bytes) {
      objects.add(cat(bytes));
      return objects.size() - 1;
    }

    /**
     * A subtree is a 0 byte, its alternate patches (Rows uses them to switch the highlight on for
     * the selected row) and its node; the returned index is what ref takes.
     */
    int subtree(byte[] altPatches, byte[] node) {
      subtrees.add(cat(0, altPatches, node));
      return subtrees.size() - 1;
    }

    // Each line in five languages.
    void text(int id, String[]... lines) {
      texts.put(id, lines);
    }

    /**
     * Lays the file out as five le16 offsets (sets, state table, subtree index, object chunk, end
     * of chunk), then the sets, state table, subtree index, state bodies, subtree bodies, object
     * chunk and font record. Positions are computed before any body is written, so the
     * concatenation at the end must keep this order.
     */
    void write() throws IOException {
      // The chunk holds a two-byte address per object followed by the objects.
      int chunkSize = 2 * objects.size();
      for (byte[] o : objects) {
        chunkSize += o.length;
      }
      // One count byte and one two-byte offset per state id; the count is a byte, so ids must stay
      // below 255.
      byte[] stateTable = new byte[1 + 2 * (states.lastKey() + 1)];
      int setsPos = 10;
      int tablePos = setsPos + sets.length;
      int indexPos = tablePos + stateTable.length;
      // A 12-byte sets block puts the state table at 22; states up to 18 make it 39 bytes, so the
      // index starts at 61, and ten subtrees put the first body at 81.
      int pos = indexPos + 2 * subtrees.size();
      ByteArrayOutputStream bodies = new ByteArrayOutputStream();
      stateTable[0] = (byte) (states.lastKey() + 1);
      for (Map.Entry<Integer, byte[]> s : states.entrySet()) {
        // State and subtree offsets are absolute file positions, taken from the running size of
        // bodies.
        stateTable[1 + 2 * s.getKey()] = (byte) (pos + bodies.size());
        stateTable[2 + 2 * s.getKey()] = (byte) ((pos + bodies.size()) >> 8);
        bodies.write(s.getValue(), 0, s.getValue().length);
      }
      int[] index = new int[subtrees.size()];
      for (int i = 0; i < index.length; i++) {
        index[i] = pos + bodies.size();
        bodies.write(subtrees.get(i), 0, subtrees.get(i).length);
      }
      int chunkStart = pos + bodies.size();
      int[] addresses = new int[objects.size()];
      // Object addresses are relative to the chunk start: three objects of 15, 9 and 9 bytes get
      // 6, 21 and 30.
      int address = 2 * objects.size();
      for (int i = 0; i < addresses.length; i++) {
        addresses[i] = address;
        address += objects.get(i).length;
      }
      byte[] data = cat(le16(setsPos, tablePos, indexPos, chunkStart, chunkStart + chunkSize), sets,
      stateTable, le16(index), bodies.toByteArray(), le16(addresses), objects, fonts);
      MenuData.write("/menu0" + number + ".bin", data, true);
      // The text buffers are sized from bytes 6-7: the longest line of all languages, or room for
      // the output entries where the level shows them.
      int longest = output ? 1024 : 0;
      for (String[][] lines : texts.values()) {
        for (String[] line : lines) {
          for (String l : line) {
            // Each line counts one more than its length; the strings are written as ISO-8859-1, so
            // characters equal bytes.
            longest = Math.max(longest, l.length() + 1);
          }
        }
      }
      // One .txb per language, with absolute offsets past the 8-byte header and a two-byte entry
      // per id. An entry is a line-count byte, then each line as an le16 byte length and its
      // bytes.
      for (int lang = 0; lang < 5; lang++) {
        int count = texts.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int id = 0; id < count; id++) {
          offsets[id] = 8 + 2 * count + body.size();
          String[][] lines = texts.containsKey(id) ? texts.get(id) : new String[][]{{"", "", "", "", ""}};
          body.write(lines.length);
          for (String[] line : lines) {
            // A character outside ISO-8859-1 would be written as '?'.
            byte[] b = line[lang].getBytes("ISO-8859-1");
            body.write(le16(b.length), 0, 2);
            body.write(b, 0, b.length);
          }
        }
        // Header: the le16 count in bytes 0-1, the fixed bytes 6, 0, 0, 0, and longest in bytes
        // 6-7.
        byte[] txb = cat(le16(count), 6, 0, 0, 0, le16(longest), le16(offsets), body.toByteArray());
        MenuData.write("/menu0" + number + "_" + LANGS[lang] + ".txb", txb, true);
      }
    }
  }

  /**
   * A count byte of pairs, then a type byte and a 0-ended name each; the position of the font set
   * in this list is the set number font() takes, so level 2, listing bars first, uses font(1).
   */
  static byte[] sets(Object... typeAndName) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(typeAndName.length / 2);
    for (int i = 0; i < typeAndName.length; i += 2) {
      out.write((Integer) typeAndName[i]);
      byte[] name = ((String) typeAndName[i + 1]).getBytes("ISO-8859-1");
      out.write(name, 0, name.length);
      out.write(0);
    }
    return out.toByteArray();
  }

  // A font record: glyph set, height, ascent, spacing, line gap, style flag (255: image 0 only).
  static byte[] font(int set) {
    return cat(set, FONT_HEIGHT, FONT_ASCENT, 0, 2, 255);
  }

  /**
   * Object type 5: flags, width, height, fill and border as RGB bytes, three zeros, 4 and alpha;
   * width and height are single bytes. Patch offsets count from the byte after the type, so offset
   * 0 is the flags byte that Rows sets to 1.
   */
  static int rect(Level l, int flags, int w, int h, int fill, int border, int alpha) {
    return l.obj(5, flags, w, h, fill >> 16 & 255, fill >> 8 & 255, fill & 255,
    border >> 16 & 255, border >> 8 & 255, border & 255, 0, 0, 0, 4, alpha);
  }

  /**
   * Text object: type (7 for the one-line texts here, 8 for the wrapped boxes), 1, width, height,
   * text id and line, so patch offset 3 is the id and 4 the line. States 2, 9, 11 and 18 pass id
   * 255 where an output entry is shown.
   */
  static int text(Level l, int type, int w, int h, int id, int line) {
    return l.obj(type, 1, w, h, id, line, 0, 0, 0);
  }

  // Nodes: a group (type 0, 128 with an object), a leaf (2), a reference (3, 128 with a script).
  static byte[] group(int x, int y, int w, int h, byte[]... children) {
    // Group node: type 0, x, y, width and height as le16, a child count byte, then the children.
    return cat(0, le16(x, y, w, h), children.length, list(children));
  }

  /**
   * Clipped group: type 32, with one extra 0 byte after the child count; level 1 wraps its sliding
   * main-menu rows in one.
   */
  static byte[] clip(int x, int y, int w, int h, byte[]... children) {
    return cat(32, le16(x, y, w, h), children.length, 0, list(children));
  }

  /**
   * Leaf: type 2, its rectangle, the object index and a style byte, which also carries markers
   * such as 40, 88 and 132.
   */
  static byte[] leaf(int x, int y, int w, int h, int object, int style) {
    return cat(2, le16(x, y, w, h), object, style);
  }

  /**
   * Reference: type 3, or 131 when a script follows, then the rectangle, the subtree index and the
   * patches applied to that subtree's objects for this use.
   */
  static byte[] ref(int x, int y, int w, int h, int subtree, byte[] patches, byte[] script) {
    return cat(script == null ? 3 : 131, le16(x, y, w, h), subtree, patches, script == null ? new byte[0] : script);
  }

  static List<byte[]> list(byte[]... parts) {
    List<byte[]> l = new ArrayList<>();
    for (byte[] p : parts) {
      l.add(p);
    }
    return l;
  }

  // Patch commands: literal bytes, or one byte from a flag.
  static byte[] patches(byte[]... commands) {
    return cat(commands.length, list(commands));
  }

  /**
   * Object, offset, 1, then the byte to store.
   */
  static byte[] lit(int object, int offset, int value) {
    return cat(object, offset, 1, value);
  }

  /**
   * Object, offset, 0x81, then the flag whose value is stored.
   */
  static byte[] fromFlag(int object, int offset, int flag) {
    return cat(object, offset, 0x81, flag);
  }

  static byte[] script(int up, int down, int left, int right, int command, byte[]... records) {
    // Four 6-bit steps and the command packed into an le32, a step of -1 becoming 63: the first of
    // five rows with command 255 steps only down, giving 64 | 255 << 24. The records' length
    // follows as one byte, so they stay under 256 bytes.
    int header = (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18 | command << 24;
    byte[] body = cat(list(records));
    return cat(le32(header), body.length, body);
  }

  /**
   * Opcode in the low nibble, key bit in the high one: op(6, SELECT, 11) is 0x66, 11. In these
   * menus code 1 moves to the state its value names and code 6 runs the numbered action.
   */
  static byte[] op(int code, int key, int value) {
    return cat(code | key << 4, value);
  }

  /**
   * Code 7 stores value in register; the first-start menu puts the chosen language in register 0
   * this way.
   */
  static byte[] setRegister(int key, int value, int register) {
    return cat(7 | key << 4, value, register);
  }

  // An action that becomes alternate when the flag is 0.
  static byte[] actionIf(int key, int value, int flag, int alternate) {
    // Bit 7 set, then the flag and alternate follow: actionIf(SELECT, 3, 20, 0) is 0xE6, 3, 20, 0.
    return cat(6 | key << 4 | 128, value, flag, alternate);
  }

  /**
   * Six bytes a record: flag, kind byte and the register as le32.
   */
  static byte[] flags(int[]... records) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int[] r : records) {
      out.write(r[0]);
      out.write(r[1]);
      out.write(le32(r[2]), 0, 4);
    }
    return out.toByteArray();
  }

  // A flag bound to a register: count values, wrapping.
  static int[] bound(int flag, int count, int register) {
    // The value count sits in the low 6 bits beside bits 6 and 7, so bound(2, 5, 0) gives kind
    // 0xC5 and counts must stay below 64.
    return new int[]{flag, count | 64 | 128, register};
  }

  static byte[] slider(int max, int window, int[] table) {
    // A length byte (3 + 2 per position), the slide limit, the window height and each row's
    // position: eight rows give 19 bytes.
    return cat(3 + 2 * table.length, max, le16(window), le16(table));
  }

  /**
   * State body: two zeros, left and right (the menus pass common text ids: 1 Select, 2 Back, 4
   * empty), the background object (255 in levels 1 and 2, the bottom bar in 3 and 4), 0x44, page
   * size, the flag block's length byte and block, three zeros, the slider or a single 0, then the
   * root node.
   */
  static byte[] state(int left, int right, int background, int pageSize, byte[] flags, byte[] slider, byte[] node) {
    return cat(0, 0, left, right, background, 0x44, pageSize, flags.length, flags, 0, 0, 0,
    slider == null ? new byte[]{0} : slider, node);
  }

  // Steps for item i of n in a vertical (or horizontal) list.
  static byte[] item(int i, int n, boolean horizontal, int command, byte[]... records) {
    // No step before the first row and none after the last, so focus stops at both ends: item(0,
    // 5) only steps forward, item(4, 5) only back.
    int back = i > 0 ? -1 : 0, next = i < n - 1 ? 1 : 0;
    return horizontal ? script(0, 0, back, next, command, records) : script(back, next, 0, 0, command, records);
  }

  static String[] t(String en, String fr, String it, String de, String es) {
    return new String[]{en, fr, it, de, es};
  }

  static String[] same(String s) {
    return t(s, s, s, s, s);
  }

  // '{', kind 1, flag + 1: the flag's value as a number.
  static String flagNumber(int flag) {
    return "{" + (char) 1 + (char) (flag + 1);
  }

  /**
   * Ids 0 to 4 are the same in every level; 4 is an empty line.
   */
  static void commonTexts(Level l) {
    l.text(0, t("Adventure", "Aventure", "Avventura", "Abenteuer", "Aventura"));
    l.text(1, t("Select", "Choisir", "Scegli", "W\u00e4hlen", "Elegir"));
    l.text(2, t("Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"));
    l.text(3, t("Menu", "Menu", "Menu", "Men\u00fc", "Men\u00fa"));
    l.text(4, same(""));
  }

  static String[][] onOff() {
    return new String[][]{t("Off", "Non", "No", "Aus", "No"), t("On", "Oui", "S\u00ec", "An", "S\u00ed")};
  }

  static String[][] optionNames(boolean language) {
    String[][] names = {t("Sound", "Son", "Audio", "Ton", "Sonido"),
    t("Vibration", "Vibreur", "Vibrazione", "Vibration", "Vibraci\u00f3n"),
    t("Hints", "Aides", "Aiuti", "Tipps", "Pistas"),
    t("Subtitles", "Sous-titres", "Sottotitoli", "Untertitel", "Subt\u00edtulos"),
    t("Language", "Langue", "Lingua", "Sprache", "Idioma")};
    if (!language) {
      String[][] four = new String[4][];
      System.arraycopy(names, 0, four, 0, 4);
      return four;
    }
    return names;
  }

  static String[][] languageNames() {
    // The same text in every language; line k names language k of LANGS.
    return new String[][]{same("English"), same("Fran\u00e7ais"), same("Italiano"), same("Deutsch"), same("Espa\u00f1ol")};
  }

  /**
   * A list of selectable rows drawn from one subtree: a highlight that the selected row switches
   * on, and a text whose id or line each row patches. Levels 1 and 2 add the icon marker 10.
   */
  static class Rows {
    /**
     * Object indices of the row's highlight and label, and the subtree every row of the list
     * references.
     */
    final int highlight, label, subtree;

    Rows(Level l, int textId, boolean marker) {
      highlight = rect(l, 0, 150, 18, 0x40506a, 0xe0c060, 255);
      label = text(l, 7, 140, 14, textId, 0);
      // The highlight is built with flags 0 and the subtree's alternate patch sets it to 1; with
      // marker, the label's leaf gets style 40.
      subtree = l.subtree(patches(lit(highlight, 0, 1)), group(0, 0, 176, 20,
      leaf(24, 1, 146, 18, highlight, 0), leaf(32, 3, 136, 14, label, marker ? 40 : 0)));
    }

    byte[] row(int y, byte[] patch, byte[] script) {
      // A full-width 20-pixel row; each call is a new reference to the same subtree.
      return ref(0, y, 176, 20, subtree, patch, script);
    }

    byte[] line(int y, int line, byte[] script) {
      return row(y, patches(lit(label, 4, line)), script);
    }
  }

  static byte[] groupOf(int x, int y, int w, int h, List<byte[]> children) {
    return group(x, y, w, h, children.toArray(new byte[0][]));
  }

  /** A screen: backdrop (levels 1, 2: the bars' marker 22; 3, 4: a panel), title, content. */
  static byte[] screen(Level l, int titleId, List<byte[]> content) {
    // Every call appends two new objects, the backdrop and the title, so each screen owns its own;
    // levels 1 and 2 use an empty 1 by 1 rectangle as backdrop, levels 3 and 4 a bordered panel.
    List<byte[]> nodes = new ArrayList<>();
    if (l.number <= 2) {
      nodes.add(leaf(0, 0, 176, 220, rect(l, 0, 1, 1, 0, 0, 255), 88));
    } else {
      nodes.add(leaf(0, 0, 176, 220, rect(l, 1, 176, 220, 0x101828, 0x607090, 255), 0));
    }
    nodes.add(leaf(0, 16, 176, 14, text(l, 7, 176, 14, titleId, 0), 2));
    nodes.addAll(content);
    return groupOf(0, 0, 176, 220, nodes);
  }

  /** Options: flags 0, 1, 3, 4 bound to registers 1-4 with commands 31-35; level 1 adds the language. */
  static byte[] options(Level l, boolean language, int background) {
    // The rows share one subtree of highlight, name and value; each row patches the name's line to
    // its index and the value's line from its flag, so a flag of 0 or 1 shows Off or On.
    int names = text(l, 7, 90, 14, 6, 0);
    int value = text(l, 7, 60, 14, 7, 0);
    int highlight = rect(l, 0, 156, 18, 0x40506a, 0xe0c060, 255);
    int marker = language ? 40 : 0;
    int sub = l.subtree(patches(lit(highlight, 0, 1)), group(0, 0, 176, 20,
    leaf(24, 1, 146, 18, highlight, 0), leaf(32, 3, 80, 14, names, marker), leaf(110, 3, 60, 14, value, 0)));
    int[] flagOf = {0, 1, 3, 4};
    int[] commands = {31, 32, 34, 35};
    int n = language ? 6 : 5;
    int top = 50;
    List<byte[]> rows = new ArrayList<>();
    // Row i uses flag flagOf[i] and command commands[i]; right runs op 4 and left op 5 on that
    // flag, the right soft key op 2.
    for (int i = 0; i < 4; i++) {
      rows.add(ref(0, top + 20 * i, 176, 20, sub, patches(lit(names, 4, i), fromFlag(value, 4, flagOf[i])),
      item(i, n, false, commands[i], op(4, RIGHT, flagOf[i]), op(5, LEFT, flagOf[i]), op(2, SOFT_RIGHT, 0))));
    }
    if (language) {
      // the same row, its value text switched to the language names (text 8)
      rows.add(ref(0, top + 80, 176, 20, sub, patches(lit(names, 4, 4), lit(value, 3, 8), fromFlag(value, 4, 2)),
      item(4, n, false, 255, op(4, RIGHT, 2), op(5, LEFT, 2), op(2, SOFT_RIGHT, 0))));
    }
    Rows back = new Rows(l, 2, language);
    // Back is the last row, at top + 20 × (n - 1): y 130 with the language row, 110 without.
    rows.add(back.line(top + 20 * (n - 1), 0, item(n - 1, n, false, 255, op(2, SELECT, 0), op(2, SOFT_RIGHT, 0))));
    // Flags 0, 1, 3 and 4 take two values each, kept in registers 1 to 4; the language flag 2
    // takes five, kept in register 0 and wrapping, so Left from English gives Spanish.
    byte[] flagBlock = flags(bound(0, 2, 1), bound(1, 2, 2), bound(3, 2, 3), bound(4, 2, 4));
    if (language) {
      flagBlock = cat(flagBlock, flags(bound(2, 5, 0)));
    }
    // The page size n counts every row, Back included; the title is text 9.
    return state(1, 2, background, n, flagBlock, null, screen(l, 9, rows));
  }

  // A text object drawn through a reference, so that its bytes can be patched from flags.
  static byte[] patched(Level l, int x, int y, int w, int h, int object, int style, byte[] patches) {
    // Makes a one-leaf subtree with no alternate patches and references it with the given patches;
    // every call adds a subtree.
    return ref(x, y, w, h, l.subtree(patches(), leaf(0, 0, w, h, object, style)), patches, null);
  }

  // Two buttons side by side at the bottom: left/right move between them.
  static List<byte[]> buttons(Level l, int textA, int lineA, byte[] recordsA, int textB, int lineB, byte[] recordsB) {
    // Both buttons reference one subtree and patch the label's id and line each; A only steps
    // right, B only left, and both run command 255 with their own records.
    int highlight = rect(l, 0, 80, 18, 0x40506a, 0xe0c060, 255);
    int label = text(l, 7, 80, 14, textA, 0);
    int sub = l.subtree(patches(lit(highlight, 0, 1)), group(0, 0, 88, 20,
    leaf(4, 1, 80, 18, highlight, 0), leaf(4, 3, 80, 14, label, l.number <= 2 ? 42 : 2)));
    return list(ref(0, 178, 88, 20, sub, patches(lit(label, 3, textA), lit(label, 4, lineA)), script(0, 0, 0, 1, 255, recordsA)),
    ref(88, 178, 88, 20, sub, patches(lit(label, 3, textB), lit(label, 4, lineB)), script(0, 0, -1, 0, 255, recordsB)));
  }

  static List<byte[]> with(List<byte[]> a, byte[]... more) {
    List<byte[]> l = new ArrayList<>(a);
    for (byte[] m : more) {
      l.add(m);
    }
    return l;
  }

  static int wrapBox(Level l, int id, int line) {
    // A 150 by 90 wrapped text box (type 8).
    return text(l, 8, 150, 90, id, line);
  }

  // The scroll bar of level 3's text pages: decoration marker 33 on an empty object.
  static byte[] scrollBar(Level l, int height) {
    return leaf(162, 44, 8, height, rect(l, 0, 1, 1, 0, 0, 255), 132);
  }

  static int bottomBar(Level l) {
    // Type 5 like rect, but with 0 instead of 4 before alpha; levels 3 and 4 pass its index as
    // every state's background.
    return l.obj(5, 1, 176, 18, 0x20, 0x30, 0x48, 0x60, 0x70, 0x90, 0, 0, 0, 0, 255);
  }

  // ---------------------------------------------------------------- level 1: main menu

  static void level1() throws IOException {
    Level l = new Level(1);
    // Font first and bars second, so the font record names glyph set 0; output reserves buffer
    // room for output entries.
    l.sets = sets(2, "font", 2, "bars");
    l.fonts = font(0);
    l.output = true;
    commonTexts(l);
    l.text(5, t("New game", "Nouvelle partie", "Nuova partita", "Neues Spiel", "Nueva partida"),
    t("Journal", "Journal", "Diario", "Tagebuch", "Diario"), t("Notes", "Notes", "Appunti", "Notizen", "Notas"),
    t("Chapters", "Chapitres", "Capitoli", "Kapitel", "Cap\u00edtulos"), t("Mini-games", "Mini-jeux", "Minigiochi", "Minispiele", "Minijuegos"),
    t("Options", "Options", "Opzioni", "Optionen", "Opciones"), t("Extras", "Bonus", "Extra", "Extras", "Extras"),
    t("More games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "M\u00e1s juegos"));
    l.text(6, optionNames(true));
    l.text(7, onOff());
    l.text(8, languageNames());
    l.text(9, t("Options", "Options", "Opzioni", "Optionen", "Opciones"));
    l.text(10, t("Finish the story to open the extras.", "Finissez l'histoire pour ouvrir les bonus.",
    "Finisci la storia per aprire gli extra.", "Beende die Geschichte, um die Extras zu \u00f6ffnen.",
    "Termina la historia para abrir los extras."));
    l.text(11, t("Puzzle", "Puzzle", "Puzzle", "Puzzle", "Puzle"));
    l.text(12, t("Race", "Course", "Corsa", "Rennen", "Carrera"));
    l.text(13, t("Memory", "M\u00e9moire", "Memoria", "Ged\u00e4chtnis", "Memoria"));
    l.text(14, t("Target", "Cible", "Bersaglio", "Zielscheibe", "Diana"));
    l.text(15, t("Well done: the story is over. Thank you for playing!", "Bravo : l'histoire est finie. Merci d'avoir jou\u00e9 !",
    "Bravo: la storia \u00e8 finita. Grazie per aver giocato!", "Gut gemacht: die Geschichte ist zu Ende. Danke f\u00fcrs Spielen!",
    "Bien hecho: la historia ha terminado. \u00a1Gracias por jugar!"));
    l.text(16, t("Chapter 1", "Chapitre 1", "Capitolo 1", "Kapitel 1", "Cap\u00edtulo 1"), t("Chapter 2", "Chapitre 2", "Capitolo 2", "Kapitel 2", "Cap\u00edtulo 2"),
    t("Chapter 3", "Chapitre 3", "Capitolo 3", "Kapitel 3", "Cap\u00edtulo 3"), t("Chapter 4", "Chapitre 4", "Capitolo 4", "Kapitel 4", "Cap\u00edtulo 4"),
    t("Locked", "Verrouill\u00e9", "Bloccato", "Gesperrt", "Bloqueado"));
    l.text(17, t("Mini-games", "Mini-jeux", "Minigiochi", "Minispiele", "Minijuegos"));
    l.text(18, t("Chapters", "Chapitres", "Capitoli", "Kapitel", "Cap\u00edtulos"));
    l.text(19, t("Best time", "Meilleur temps", "Tempo migliore", "Bestzeit", "Mejor tiempo"));
    l.text(20, t("Open this link?", "Ouvrir ce lien ?", "Aprire il link?", "Link \u00f6ffnen?", "\u00bfAbrir el enlace?"),
    t("Coming soon.", "Bient\u00f4t.", "Prossimamente.", "Demn\u00e4chst.", "Pr\u00f3ximamente."));
    l.text(21, t("Open", "Ouvrir", "Apri", "\u00d6ffnen", "Abrir"));
    l.text(22, t("Play", "Jouer", "Gioca", "Spielen", "Jugar"));
    l.text(23, t("Extras", "Bonus", "Extra", "Extras", "Extras"));
    l.text(24, t("More games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "M\u00e1s juegos"));
    l.text(25, t("Start over?", "Recommencer ?", "Ricominciare?", "Neu anfangen?", "\u00bfEmpezar de nuevo?"));
    l.text(26, t("Yes", "Oui", "S\u00ec", "Ja", "S\u00ed"), t("No", "Non", "No", "Nein", "No"));
    // The mini-game rows take their text id from flags 10 to 13, so a locked game shows text 46
    // instead of its name.
    l.text(46, t("Locked", "Verrouill\u00e9", "Bloccato", "Gesperrt", "Bloqueado"));

    Rows main = new Rows(l, 5, true);
    // New game: action 11 starts one when none is saved (flag 40, register 101, is 0); with a saved
    // game the record goes to state 4 to ask first, and action 11 does nothing.
    byte[][] scripts = {cat(op(6, SELECT, 11), cat(1 | SELECT << 4 | 128, 4, 40, 0)), op(6, SELECT, 7), op(6, SELECT, 8),
    op(1, SELECT, 17), op(1, SELECT, 14), op(1, SELECT, 5), op(6, SELECT, 13)};
    // State 0 has seven rows and state 1 adds row 7, which runs command 36; rows sit at y 20 × k
    // inside the clip.
    for (int withLink = 0; withLink < 2; withLink++) {
      int n = 7 + withLink;
      List<byte[]> rows = new ArrayList<>();
      int[] ys = new int[n];
      for (int k = 0; k < n; k++) {
        ys[k] = 20 * k;
        rows.add(main.line(ys[k], k, k < 7 ? item(k, n, false, 255, scripts[k]) : item(k, n, false, 36)));
      }
      // Six rows show in a 120-pixel window that slides with the selection.
      l.states.put(withLink, state(1, 4, 255, n, flags(bound(40, 2, 101)), slider(n - 6, 120, ys),
      screen(l, 0, list(clip(0, 40, 176, 120, rows.toArray(new byte[0][]))))));
    }
    // State 4, start over: Yes runs action 9; No and the right soft key run code 3.
    Rows answers = new Rows(l, 26, true);
    l.states.put(4, state(1, 2, 255, 2, new byte[0], null, screen(l, 25, list(
    answers.line(70, 0, item(0, 2, false, 255, op(6, SELECT, 9), op(3, SOFT_RIGHT, 0))),
    answers.line(90, 1, item(1, 2, false, 255, op(3, SELECT, 0), op(3, SOFT_RIGHT, 0)))))));
    Rows rows = new Rows(l, 2, true);
    // State 2 shows output entry 0; Open runs action 2, Back and the right soft key action 1.
    l.states.put(2, state(1, 2, 255, 2, new byte[0], null, screen(l, 20, list(
    leaf(0, 70, 176, 14, text(l, 7, 176, 14, 255, 0), 2),
    new Rows(l, 21, true).line(120, 0, item(0, 2, false, 255, op(6, SELECT, 2), op(6, SOFT_RIGHT, 1))),
    rows.line(140, 0, item(1, 2, false, 255, op(6, SELECT, 1), op(6, SOFT_RIGHT, 1)))))));
    l.states.put(3, state(1, 2, 255, 1, new byte[0], null, screen(l, 24, list(
    leaf(0, 70, 176, 14, text(l, 7, 176, 14, 20, 1), 2),
    rows.line(140, 0, item(0, 1, false, 255, op(6, SELECT, 1), op(6, SOFT_RIGHT, 1)))))));
    l.states.put(5, options(l, true, 255));
    // Runs for 13 and 16 only: 13 shows text 10 and 16 text 15, each with Back to state 0.
    for (int s = 13; s <= 16; s += 3) {
      l.states.put(s, state(1, 2, 255, 1, new byte[0], null, screen(l, 23, list(
      leaf(13, 50, 150, 90, wrapBox(l, s == 13 ? 10 : 15, 0), 0),
      rows.line(178, 0, item(0, 1, false, 255, op(1, SELECT, 0), op(1, SOFT_RIGHT, 0)))))));
    }
    Rows games = new Rows(l, 46, true);
    int[] actions = {3, 4, 6, 5};
    List<byte[]> gameRows = new ArrayList<>();
    for (int k = 0; k < 4; k++) {
      // Row k takes its label id from flag 10 + k (registers 53 to 56); Select runs actions[k]
      // only while flag 20 + k (registers 107 to 110) is nonzero, otherwise action 0.
      gameRows.add(games.row(40 + 20 * k, patches(fromFlag(games.label, 3, 10 + k)),
      item(k, 5, false, 255, actionIf(SELECT, actions[k], 20 + k, 0), op(1, SOFT_RIGHT, 0))));
    }
    // back to the main menu by number: leaveSlot also opens this list
    gameRows.add(rows.line(120, 0, item(4, 5, false, 255, op(1, SELECT, 0), op(1, SOFT_RIGHT, 0))));
    l.states.put(14, state(1, 2, 255, 5, flags(bound(10, 1, 53), bound(11, 1, 54), bound(12, 1, 55), bound(13, 1, 56),
    bound(20, 2, 107), bound(21, 2, 108), bound(22, 2, 109), bound(23, 2, 110)), null, screen(l, 17, gameRows)));
    Rows chapters = new Rows(l, 16, true);
    List<byte[]> chapterRows = new ArrayList<>();
    for (int k = 0; k < 4; k++) {
      chapterRows.add(chapters.row(40 + 20 * k, patches(fromFlag(chapters.label, 4, 10 + k)),
      item(k, 5, false, 255, setRegister(SELECT, k, 30), op(6, SELECT, 10), op(1, SOFT_RIGHT, 0))));
    }
    chapterRows.add(rows.line(120, 0, item(4, 5, false, 255, op(1, SELECT, 0), op(1, SOFT_RIGHT, 0))));
    l.states.put(17, state(1, 2, 255, 5, flags(bound(10, 5, 31), bound(11, 5, 32), bound(12, 5, 33), bound(13, 5, 34)),
    null, screen(l, 18, chapterRows)));
    // State 18 shows output entry 0; Play runs action 12, and Back and the right soft key return
    // to state 17.
    l.states.put(18, state(1, 2, 255, 2, new byte[0], null, screen(l, 19, list(
    leaf(0, 70, 176, 14, text(l, 7, 176, 14, 255, 0), 2),
    new Rows(l, 22, true).line(120, 0, item(0, 2, false, 255, op(6, SELECT, 12), op(1, SOFT_RIGHT, 17))),
    rows.line(140, 0, item(1, 2, false, 255, op(1, SELECT, 17), op(1, SOFT_RIGHT, 17)))))));
    l.write();
  }

  // ---------------------------------------------------------------- level 2: first start

  static void level2() throws IOException {
    Level l = new Level(2);
    // Bars come before the font here, so the font record names glyph set 1.
    l.sets = sets(2, "bars", 2, "font");
    l.fonts = font(1);
    commonTexts(l);
    l.text(5, t("Language", "Langue", "Lingua", "Sprache", "Idioma"));
    l.text(6, languageNames());
    l.text(7, t("Sound?", "Son ?", "Audio?", "Ton?", "\u00bfSonido?"));
    l.text(8, t("Yes", "Oui", "S\u00ec", "Ja", "S\u00ed"), t("No", "Non", "No", "Nein", "No"));
    Rows languages = new Rows(l, 6, true);
    List<byte[]> rows = new ArrayList<>();
    for (int k = 0; k < 5; k++) {
      // Row k stores k in register 0 and moves to state 1, the sound question.
      rows.add(languages.line(50 + 20 * k, k, item(k, 5, false, 255, setRegister(SELECT, k, 0), op(1, SELECT, 1))));
    }
    l.states.put(0, state(1, 4, 255, 5, new byte[0], null, screen(l, 5, rows)));
    Rows answers = new Rows(l, 8, true);
    // Yes stores 1 and No 0 in register 1, the register the sound flag is bound to in options;
    // both then run action 0.
    l.states.put(1, state(1, 4, 255, 2, new byte[0], null, screen(l, 7, list(
    answers.line(70, 0, item(0, 2, false, 255, setRegister(SELECT, 1, 1), op(6, SELECT, 0))),
    answers.line(90, 1, item(1, 2, false, 255, setRegister(SELECT, 0, 1), op(6, SELECT, 0)))))));
    l.write();
  }

  // ---------------------------------------------------------------- level 3: story menu

  static void level3() throws IOException {
    Level l = new Level(3);
    l.sets = sets(2, "font", 2, "bars", 2, "bars");
    l.fonts = font(0);
    l.output = true;
    commonTexts(l);
    l.text(5, t("Resume", "Reprendre", "Riprendi", "Weiter", "Continuar"), t("Journal", "Journal", "Diario", "Tagebuch", "Diario"),
    t("Level", "Niveau", "Livello", "Level", "Nivel"), t("Map", "Carte", "Mappa", "Karte", "Mapa"),
    t("Options", "Options", "Opzioni", "Optionen", "Opciones"), t("Help", "Aide", "Aiuto", "Hilfe", "Ayuda"),
    t("Main menu", "Menu principal", "Menu principale", "Hauptmen\u00fc", "Men\u00fa principal"));
    l.text(6, optionNames(false));
    l.text(7, onOff());
    l.text(8, t("Items", "Objets", "Oggetti", "Gegenst\u00e4nde", "Objetos"), t("Levels", "Niveaux", "Livelli", "Level", "Niveles"));
    l.text(9, t("Options", "Options", "Opzioni", "Optionen", "Opciones"));
    String[][] journal = new String[25][];
    String[][] names = {t("Gate", "Porte", "Cancello", "Tor", "Puerta"), t("Hall", "Salle", "Sala", "Halle", "Sala"),
    t("Well", "Puits", "Pozzo", "Brunnen", "Pozo"), t("Tower", "Tour", "Torre", "Turm", "Torre")};
    for (int e = 0; e < 16; e++) {
      String[] n = names[e & 3];
      journal[e] = t(n[0] + " " + (e + 1), n[1] + " " + (e + 1), n[2] + " " + (e + 1), n[3] + " " + (e + 1), n[4] + " " + (e + 1));
    }
    String[][] details = {t("A key opens it.", "Une cl\u00e9 l'ouvre.", "Una chiave lo apre.", "Ein Schl\u00fcssel \u00f6ffnet es.", "Una llave lo abre."),
    t("Look behind the wall.", "Voyez derri\u00e8re le mur.", "Guarda dietro il muro.", "Schau hinter die Mauer.", "Mira detr\u00e1s del muro."),
    t("Mind the water.", "Attention \u00e0 l'eau.", "Attento all'acqua.", "Vorsicht, Wasser.", "Cuidado con el agua."),
    t("Climb to the top.", "Montez au sommet.", "Sali in cima.", "Kletter nach oben.", "Sube a la cima.")};
    for (int d = 0; d < 8; d++) {
      journal[16 + d] = details[d & 3];
    }
    journal[24] = t("(done)", "(fait)", "(fatto)", "(erledigt)", "(hecho)");
    l.text(10, journal);
    l.text(11, t("Up and down scroll the text. Fire chooses, the right soft key goes back. The journal keeps the items "
    + "you found and the places of each level. Open it from the pause menu.",
    "Haut et bas font d\u00e9filer le texte. Feu choisit, la touche droite revient. Le journal garde les objets "
    + "trouv\u00e9s et les lieux de chaque niveau. Ouvrez-le depuis la pause.",
    "Su e gi\u00f9 scorrono il testo. Fuoco sceglie, il tasto destro torna indietro. Il diario tiene gli oggetti "
    + "trovati e i luoghi di ogni livello. Aprilo dalla pausa.",
    "Hoch und runter bl\u00e4ttern den Text. Feuer w\u00e4hlt, die rechte Taste geht zur\u00fcck. Das Tagebuch h\u00e4lt die "
    + "gefundenen Gegenst\u00e4nde und die Orte jedes Levels. \u00d6ffne es in der Pause.",
    "Arriba y abajo desplazan el texto. Fuego elige, la tecla derecha vuelve. El diario guarda los objetos "
    + "encontrados y los lugares de cada nivel. \u00c1brelo desde la pausa."));
    l.text(12, t("Use", "Utiliser", "Usa", "Benutzen", "Usar"));
    l.text(13, t("Journal", "Journal", "Diario", "Tagebuch", "Diario"));
    l.text(14, t("Level", "Niveau", "Livello", "Level", "Nivel"));
    l.text(15, t("Pause", "Pause", "Pausa", "Pause", "Pausa"));
    l.text(16, t("Item", "Objet", "Oggetto", "Gegenstand", "Objeto"));
    l.text(17, t("Help", "Aide", "Aiuto", "Hilfe", "Ayuda"));
    String[][] levels = new String[10][];
    for (int v = 0; v < 10; v++) {
      levels[v] = t("Level " + (v + 1), "Niveau " + (v + 1), "Livello " + (v + 1), "Level " + (v + 1), "Nivel " + (v + 1));
    }
    l.text(21, levels);
    l.text(22, t("Chapter 1", "Chapitre 1", "Capitolo 1", "Kapitel 1", "Cap\u00edtulo 1"), t("Chapter 2", "Chapitre 2", "Capitolo 2", "Kapitel 2", "Cap\u00edtulo 2"),
    t("Chapter 3", "Chapitre 3", "Capitolo 3", "Kapitel 3", "Cap\u00edtulo 3"), t("Chapter 4", "Chapitre 4", "Capitolo 4", "Kapitel 4", "Cap\u00edtulo 4"));
    String[][] items = {t("Torch", "Torche", "Torcia", "Fackel", "Antorcha"), t("Old key", "Vieille cl\u00e9", "Vecchia chiave", "Alter Schl\u00fcssel", "Llave vieja"),
    t("Rope", "Corde", "Corda", "Seil", "Cuerda"), t("Map piece", "Bout de carte", "Pezzo di mappa", "Kartenst\u00fcck", "Trozo de mapa"),
    t("Coin", "Pi\u00e8ce", "Moneta", "M\u00fcnze", "Moneda"), t("Lens", "Lentille", "Lente", "Linse", "Lente"),
    t("Idol", "Idole", "Idolo", "G\u00f6tze", "\u00cddolo"), t("Crystal", "Cristal", "Cristallo", "Kristall", "Cristal"),
    t("Note", "Note", "Nota", "Notiz", "Nota")};
    l.text(23, items);
    String[][] about = new String[9][];
    // Page k describes item k of text 23; state 6 takes the line from flag 6.
    for (int k = 0; k < 9; k++) {
      String[] n = items[k];
      about[k] = t(n[0] + ": found on the way. It may help later, so keep it safe until the right place is reached.",
      n[1] + " : trouv\u00e9 en chemin. Il servira peut-\u00eatre plus tard, gardez-le jusqu'au bon endroit.",
      n[2] + ": trovato per strada. Potr\u00e0 servire pi\u00f9 avanti, tienilo fino al posto giusto.",
      n[3] + ": unterwegs gefunden. Es hilft vielleicht sp\u00e4ter, bewahre es bis zum richtigen Ort auf.",
      n[4] + ": encontrado en el camino. Quiz\u00e1 sirva m\u00e1s tarde, gu\u00e1rdalo hasta el lugar correcto.");
    }
    l.text(25, about);
    int bar = bottomBar(l);
    Rows rows = new Rows(l, 5, false);
    // Row k of the pause menu runs pause[k]; the right soft key on any row runs action 3.
    byte[][] pause = {op(6, SELECT, 0), op(6, SELECT, 6), op(1, SELECT, 12), op(6, SELECT, 2), op(1, SELECT, 2),
    op(1, SELECT, 7), op(6, SELECT, 1)};
    List<byte[]> pauseRows = new ArrayList<>();
    for (int k = 0; k < 7; k++) {
      pauseRows.add(rows.line(40 + 20 * k, k, item(k, 7, false, 255, pause[k], op(6, SOFT_RIGHT, 3))));
    }
    l.states.put(0, state(1, 2, bar, 7, new byte[0], null, screen(l, 15, pauseRows)));
    l.states.put(2, options(l, false, bar));
    // State 6: an item's page, its text and line from registers 20 and 21.
    int page = wrapBox(l, 25, 0);
    // Use (text 12) runs action 4 and Back action 6; the right soft key on either runs action 6.
    l.states.put(6, state(1, 2, bar, 2, flags(bound(5, 1, 20), bound(6, 1, 21)), null, screen(l, 16, with(
    buttons(l, 12, 0, cat(op(6, SELECT, 4), op(6, SOFT_RIGHT, 6)), 2, 0, cat(op(6, SELECT, 6), op(6, SOFT_RIGHT, 6))),
    patched(l, 8, 44, 150, 90, page, 0, patches(fromFlag(page, 3, 5), fromFlag(page, 4, 6))), scrollBar(l, 90)))));
    Rows back = new Rows(l, 2, false);
    l.states.put(7, state(1, 2, bar, 0, new byte[0], null, screen(l, 17, list(
    leaf(8, 44, 150, 90, wrapBox(l, 11, 0), 0), scrollBar(l, 90),
    back.line(178, 0, item(0, 1, false, 255, op(3, SELECT, 0), op(3, SOFT_RIGHT, 0)))))));
    Rows views = new Rows(l, 8, false);
    // State 8: Items runs action 8, Levels action 9, Back returns to state 0.
    l.states.put(8, state(1, 2, bar, 3, new byte[0], null, screen(l, 13, list(
    views.line(50, 0, item(0, 3, false, 255, op(6, SELECT, 8), op(1, SOFT_RIGHT, 0))),
    views.line(70, 1, item(1, 3, false, 255, op(6, SELECT, 9), op(1, SOFT_RIGHT, 0))),
    back.line(90, 0, item(2, 3, false, 255, op(1, SELECT, 0), op(1, SOFT_RIGHT, 0)))))));
    // State 9: five rows of output entry 0; command 36 scrolls past them.
    Rows list = new Rows(l, 255, false);
    List<byte[]> listRows = new ArrayList<>();
    for (int k = 0; k < 5; k++) {
      // Row k shows line k of output entry 0; Select runs action 10, the right soft key action 11.
      listRows.add(list.line(50 + 20 * k, k, item(k, 5, false, 36, op(6, SELECT, 10), op(6, SOFT_RIGHT, 11))));
    }
    l.states.put(9, state(1, 2, bar, 5, new byte[0], null, screen(l, 13, listRows)));
    // State 11: a level's entries, up to two with their extra line: 8 lines of 15 pixels, as each
    // name and detail fits one line in every language.
    l.states.put(11, state(1, 2, bar, 0, new byte[0], null, screen(l, 13, list(
    leaf(8, 44, 150, 120, text(l, 8, 150, 120, 255, 0), 0), scrollBar(l, 120),
    back.line(178, 0, item(0, 1, false, 255, op(6, SELECT, 7), op(6, SOFT_RIGHT, 7)))))));
    int levelName = text(l, 7, 176, 14, 21, 0);
    l.states.put(12, state(1, 2, bar, 2, new byte[0], null, screen(l, 14, list(
    patched(l, 0, 60, 176, 14, levelName, 2, patches(fromFlag(levelName, 4, 0))),
    rows.line(120, 3, item(0, 2, false, 255, op(6, SELECT, 5), op(1, SOFT_RIGHT, 0))),
    back.line(140, 0, item(1, 2, false, 255, op(1, SELECT, 0), op(1, SOFT_RIGHT, 0)))))));
    l.write();
  }

  // ---------------------------------------------------------------- level 4: mini-game menu

  static void level4() throws IOException {
    Level l = new Level(4);
    // The font is the only set, glyph set 0.
    l.sets = sets(2, "font");
    l.fonts = font(0);
    commonTexts(l);
    l.text(5, t("Resume", "Reprendre", "Riprendi", "Weiter", "Continuar"), t("Save", "Sauver", "Salva", "Speichern", "Guardar"),
    t("Options", "Options", "Opzioni", "Optionen", "Opciones"), t("Info", "Infos", "Info", "Info", "Info"),
    t("Play on", "Continuer", "Continua", "Weiterspielen", "Seguir"), t("Quit", "Quitter", "Esci", "Beenden", "Salir"),
    t("Quit and read", "Quitter et lire", "Esci e leggi", "Beenden und lesen", "Salir y leer"),
    t("Main menu", "Menu principal", "Menu principale", "Hauptmen\u00fc", "Men\u00fa principal"));
    l.text(6, optionNames(false));
    l.text(7, onOff());
    l.text(8, t("Won!", "Gagn\u00e9 !", "Vinto!", "Gewonnen!", "\u00a1Ganado!"), t("Not won", "Perdu", "Perso", "Verloren", "Perdido"));
    l.text(9, t("Options", "Options", "Opzioni", "Optionen", "Opciones"));
    // Each language embeds flag 2's value as a number after the word.
    l.text(21, t("Game " + flagNumber(2), "Jeu " + flagNumber(2), "Gioco " + flagNumber(2), "Spiel " + flagNumber(2), "Juego " + flagNumber(2)));
    l.text(10, t("Restart", "Recommencer", "Ricomincia", "Neu starten", "Reiniciar"), t("Next level", "Niveau suivant", "Livello successivo", "N\u00e4chstes Level", "Siguiente nivel"));
    l.text(11, t("All levels done!", "Tous les niveaux finis !", "Tutti i livelli finiti!", "Alle Level geschafft!", "\u00a1Todos los niveles hechos!"));
    l.text(12, t("Reset", "Remettre \u00e0 z\u00e9ro", "Azzera", "Zur\u00fccksetzen", "Reiniciar"));
    l.text(13, same("OK"));
    l.text(14, t("Target", "Cible", "Bersaglio", "Zielscheibe", "Diana"));
    l.text(15, t("Race", "Course", "Corsa", "Rennen", "Carrera"));
    l.text(16, t("Puzzle", "Puzzle", "Puzzle", "Puzzle", "Puzle"));
    l.text(17, t("Memory", "M\u00e9moire", "Memoria", "Ged\u00e4chtnis", "Memoria"));
    l.text(18, t("Pause", "Pause", "Pausa", "Pause", "Pausa"));
    l.text(19, t("Result", "R\u00e9sultat", "Risultato", "Ergebnis", "Resultado"));
    l.text(20, t("Info", "Infos", "Info", "Info", "Info"));
    l.text(28, t("Target: hit the marks before time runs out.", "Cible : touchez les marques avant la fin du temps.",
    "Bersaglio: colpisci i segni prima che scada il tempo.", "Zielscheibe: triff die Marken, bevor die Zeit abl\u00e4uft.",
    "Diana: acierta las marcas antes de que acabe el tiempo."));
    l.text(29, t("Memory: find the pairs.", "M\u00e9moire : trouvez les paires.", "Memoria: trova le coppie.",
    "Ged\u00e4chtnis: finde die Paare.", "Memoria: encuentra las parejas."));
    l.text(30, t("Race: reach the end first.", "Course : arrivez le premier.", "Corsa: arriva primo.",
    "Rennen: sei zuerst am Ziel.", "Carrera: llega el primero."));
    l.text(31, t("Puzzle: put the pieces in place.", "Puzzle : placez les pi\u00e8ces.", "Puzzle: metti i pezzi al loro posto.",
    "Puzzle: setze die Teile ein.", "Puzle: coloca las piezas."));
    int bar = bottomBar(l);
    Rows rows = new Rows(l, 5, false);
    byte[][] pause = {op(6, SELECT, 0), op(6, SELECT, 5), op(1, SELECT, 5), op(1, SELECT, 6), op(6, SELECT, 8),
    op(6, SELECT, 2), op(6, SELECT, 7), op(6, SELECT, 1)};
    List<byte[]> pauseRows = new ArrayList<>();
    for (int k = 0; k < 8; k++) {
      // Eight rows 18 pixels apart from y 36, the last at 162.
      pauseRows.add(rows.line(36 + 18 * k, k, item(k, 8, false, 255, pause[k], op(6, SOFT_RIGHT, 0))));
    }
    l.states.put(0, state(1, 2, bar, 8, new byte[0], null, screen(l, 18, pauseRows)));
    int result = text(l, 7, 176, 14, 8, 0);
    int name = text(l, 7, 176, 14, 14, 0);
    Rows choices = new Rows(l, 10, false);
    // State 3, result: flag 0 (register 50) gives the game name's text id, flag 1 (register 51)
    // picks Won or Not won, flag 2 (register 57) fills text 21's number; Restart runs action 3,
    // Next level action 4.
    l.states.put(3, state(1, 4, bar, 2, flags(bound(0, 1, 50), bound(1, 2, 51), bound(2, 1, 57)), null, screen(l, 19, list(
    patched(l, 0, 50, 176, 14, name, 2, patches(fromFlag(name, 3, 0))),
    patched(l, 0, 70, 176, 14, result, 2, patches(fromFlag(result, 4, 1))),
    leaf(0, 90, 176, 14, text(l, 7, 176, 14, 21, 0), 2),
    choices.line(130, 0, item(0, 2, false, 255, op(6, SELECT, 3))),
    choices.line(150, 1, item(1, 2, false, 255, op(6, SELECT, 4)))))));
    // State 4 shows text 11 and an OK row running action 2.
    l.states.put(4, state(1, 4, bar, 1, new byte[0], null, screen(l, 19, list(
    leaf(0, 70, 176, 14, text(l, 7, 176, 14, 11, 0), 2),
    new Rows(l, 13, false).line(130, 0, item(0, 1, false, 255, op(6, SELECT, 2)))))));
    l.states.put(5, options(l, false, bar));
    int about = wrapBox(l, 28, 0);
    // State 6: the info box's text id comes from flag 0 (register 52); Reset (text 12) runs action
    // 6, Back runs code 3.
    l.states.put(6, state(1, 2, bar, 2, flags(bound(0, 1, 52)), null, screen(l, 20, with(
    buttons(l, 12, 0, cat(op(6, SELECT, 6), op(3, SOFT_RIGHT, 0)), 2, 0, cat(op(3, SELECT, 0), op(3, SOFT_RIGHT, 0))),
    patched(l, 8, 44, 150, 90, about, 0, patches(fromFlag(about, 3, 0)))))));
    l.write();
  }
}
