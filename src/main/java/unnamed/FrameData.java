package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One frame of a sprite. Stream order: duration as a short (above 0), the masked flag, a piece
 * count as a short, then per piece the tileset index as a byte and the tile index, x and y as
 * shorts. Tiles are numbered row-major across the tileset image.
 */
public final class FrameData
{
    public short duration;
    public boolean masked;
    private byte[] tilesetIndexes;
    private short[] tileIndexes;
    private short[] pieceXs;
    private short[] pieceYs;

    /**
     * The frame is read in the order given above. A negative piece count makes the array
     * allocation throw.
     */
    public FrameData(final DataInputStream dataInputStream) throws IOException {
        this.duration = dataInputStream.readShort();
        this.masked = dataInputStream.readBoolean();
        final int pieces = dataInputStream.readShort();
        this.tilesetIndexes = new byte[pieces];
        this.tileIndexes = new short[pieces];
        this.pieceXs = new short[pieces];
        this.pieceYs = new short[pieces];
        for (int i = 0; i < pieces; ++i) {
            this.tilesetIndexes[i] = dataInputStream.readByte();
            this.tileIndexes[i] = dataInputStream.readShort();
            this.pieceXs[i] = dataInputStream.readShort();
            this.pieceYs[i] = dataInputStream.readShort();
        }
    }

    /**
     * Draws every piece with its top-left corner at x, y plus the piece offset.
     */
    public final void paint(final Graphics graphics, final AnimatedSprite sprite, final int x, final int y, final int transform) {
        for (int i = 0; i < this.tileIndexes.length; ++i) {
            // tilesetIndexes holds signed bytes, so only indexes 0 to 127 can reach the sprite's
            // tilesets.
            final Tileset tileset = sprite.tilesets[this.tilesetIndexes[i]];
            final Image image = tileset.getImage();
            // Example: a 64-pixel-wide image with 16-pixel tiles has 4 columns, so tile 6 is cut
            // from x 32, y 16 (row 1, column 2).
            final int columns = image.getWidth() / tileset.tileWidth;
            graphics.drawRegion(image, this.tileIndexes[i] % columns * tileset.tileWidth,
                    this.tileIndexes[i] / columns * tileset.tileHeight, tileset.tileWidth, tileset.tileHeight,
                    Sprite.TRANS_NONE, x + this.pieceXs[i], y + this.pieceYs[i], Graphics.TOP | Graphics.LEFT);
        }
    }
}
