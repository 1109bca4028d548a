/*
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, starting from all ones and
 * complemented at the end) over length bytes beginning at offset.
 */
package unnamed;

final class Crc32
{
    /**
     * Built on the first compute call and reused afterwards.
     */
    private static int[] crcTable;
    
    static int compute(final byte[] data, final int offset, final int length) {
        if (Crc32.crcTable == null) {
            Crc32.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int j = i;
                for (int k = 0; k < 8; ++k) {
                    if ((j & 0x1) == 0x1) {
                        j = 0xEDB88320 ^ j >>> 1;
                    }
                    else {
                        j >>>= 1;
                    }
                }
                Crc32.crcTable[i] = j;
            }
        }
        int crc = -1;
        for (int l = offset; l < length + offset; ++l) {
            crc = Crc32.crcTable[(crc ^ data[l]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc;
    }
}
