/*
 * Copies PNG bytes into a buffer and finds the PLTE chunk, then writes a new CRC for that chunk
 * and makes an Image from the buffer. load must come first, because it sets the buffer and palette
 * bounds that buildImage reads. Palette bytes edited in the caller's buffer between the two calls
 * end up in the image. buildImage drops the buffer, so each image needs a fresh load.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngLoader {
    private byte[] bytes;
    private int paletteOffset;
    private int paletteEnd;
    private int paletteSize;

    public final void load(byte[] dst, int offset, byte[] src) {
        int i = 0;
        while (i < src.length) {
            dst[offset + i] = src[i];
            i++;
        }
        this.bytes = dst;
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data,
        // then a 4-byte CRC.
        int pos = 8;
        
        // Walk the PNG chunks until the "PLTE" chunk is found
        while (true) {
            if (this.bytes[pos + 4] == 80 && this.bytes[pos + 5] == 76 && this.bytes[pos + 6] == 84 && this.bytes[pos + 7] == 69) {
                int length = this.readInt(pos);
                // Each palette entry is 3 bytes (RGB).
                this.paletteSize = length / 3;
                this.paletteOffset = pos + 8;
                this.paletteEnd = pos + 8 + length;
                return;
            }
            // Moves past the length, type and CRC (12 bytes) plus the data. If there is no PLTE
            // chunk, the walk runs past the array and throws.
            pos += this.readInt(pos) + 8 + 4;
        }
    }

    public final Image buildImage() {
        // Recompute the palette chunk's CRC over its type and data
        int crc = Crc32.compute(this.bytes, this.paletteOffset - 4, this.paletteSize * 3 + 4);
        // The CRC is stored big-endian right after the palette data, where the chunk's CRC field
        // sits.
        this.bytes[this.paletteEnd] = (byte) (crc >>> 24);
        this.bytes[this.paletteEnd + 1] = (byte) (crc >> 16);
        this.bytes[this.paletteEnd + 2] = (byte) (crc >> 8);
        this.bytes[this.paletteEnd + 3] = (byte) crc;
        Image image = Image.createImage(this.bytes, 0, this.bytes.length);
        this.bytes = null;
        return image;
    }

    /**
     * Reads a big-endian 32-bit value, as PNG chunk lengths are stored.
     */
    private int readInt(int pos) {
        return (this.bytes[pos] & 255) << 24 | (this.bytes[pos + 1] & 255) << 16 | (this.bytes[pos + 2] & 255) << 8 | this.bytes[pos + 3] & 255;
    }
}
