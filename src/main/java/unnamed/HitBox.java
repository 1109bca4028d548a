package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One hit box of a sprite: x, y, width and height, each stored as a short.
 */
public final class HitBox
{
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * The fields are read in declaration order, and each is a signed 16-bit value.
     */
    public HitBox(final DataInputStream dataInputStream) throws IOException {
        this.x = dataInputStream.readShort();
        this.y = dataInputStream.readShort();
        this.width = dataInputStream.readShort();
        this.height = dataInputStream.readShort();
    }
}
