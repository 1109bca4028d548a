/*
 * Consumes a UTF string and four shorts from the stream, discarding every value so the stream is
 * left just past them; a read error is printed.
 */
package unnamed;

import java.io.DataInputStream;

public final class HeaderReader
{
    public HeaderReader(final DataInputStream dataInputStream) {
        try {
            dataInputStream.readUTF();
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
