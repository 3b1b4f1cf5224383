/**
 * Array helpers for the record code.
 *
 */
final class ArrayUtil {

  /**
   * Copies byteCount bytes of an int[] as big-endian bytes, four per int, the layout that
   * LevelEngine.saveTables uses. srcPos counts bytes in that layout.
   */
  public static void copyToBytes(byte[] dest, int destPos, Object src, int srcPos, int byteCount) {
    int[] ints = (int[]) src;
    for (int i = 0; i < byteCount; i++) {
      int pos = srcPos + i;
      // Byte 0 of each int is its top byte: pos 5 reads ints[1] shifted right by 24 - 8 = 16.
      dest[destPos + i] = (byte) (ints[pos >> 2] >> (24 - ((pos & 3) << 3)));
    }
  }
}
