/*
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, start and final XOR with all
 * ones) over data[start..start+length-1]. The 256-entry table is built once in the static block. A
 * length of 0 returns 0.
 */
package unnamed;

public final class Crc32 {
   private static long[] crcTable = new long[256];

   public static int crc32(byte[] data, int start, int length) {
      long crc = 4294967295L;

      for (int i = start; i < start + length; i++) {
         long b = data[i] & 255L;
         int k = (int)((crc ^ b) & 255L);
         crc = crcTable[k] ^ crc >> 8;
      }

      return (int)(crc ^ 4294967295L);
   }

   static {
      for (int i = 0; i < 256; i++) {
         long crc = i;

         for (int j = 0; j < 8; j++) {
            if ((crc & 1L) != 0L) {
               crc = 3988292384L ^ crc >> 1;
            } else {
               crc >>= 1;
            }
         }

         crcTable[i] = crc;
      }
   }
}
