/*
 * Converts a two-dimensional short array to big-endian bytes in row order and back; the
 * constructor only requests a garbage collection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ShortArrayCodec
{
    public ShortArrayCodec() {
        System.gc();
    }
    
    /**
     * Returns null if writing fails.
     */
    public static byte[] toBytes(final short[][] values) {
        byte[] bytes = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < values.length; ++i) {
                // Every row is written with the length of row 0, so rows must share that length;
                // an empty outer array writes nothing.
                for (int j = 0; j < values[0].length; ++j) {
                    dataOutputStream.writeShort(values[i][j]);
                }
            }
            bytes = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return bytes;
    }
    
    /**
     * Reads rows times columns shorts in row order; if the bytes run out, the exception is printed
     * and the remaining cells stay 0. Example: 6 bytes with 2 rows and 2 columns fill row 0 and
     * the first cell of row 1.
     */
    public static short[][] toShorts(final byte[] bytes, final int rows, final int columns) {
        final short[][] values = new short[rows][columns];
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    values[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return values;
    }
}
