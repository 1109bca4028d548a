/*
 * Builds one tiled map layer from a stream and draws it with placed animated sprites. load reads a
 * tileset id, the grid, a movement mode and a list of placed sprites, caching tilesets under
 * "layer"+id and sprite prototypes under "mapthing"+name in the caller's Hashtable so layers
 * sharing it load each resource once. paint positions the grid by animMode, draws it, then draws
 * each placed sprite relative to the grid's corner and advances its animation. The static screen
 * size and offsets are shared by every layer and feed only mode 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapLayer
{
    public static short screenWidth;
    public static short screenHeight;
    public static short offsetX;
    public static short offsetY;
    TiledLayer tiledLayer;
    /**
     * 0 follows the paint coordinates, 1 scrolls by itself, 2 scales the coordinates; any other
     * value leaves the position unchanged.
     */
    private byte animMode;
    /**
     * Amount of delta that must be exceeded before a mode-1 step; moveX and moveY are that step in
     * pixels.
     */
    private short loopLength;
    private short moveX;
    private short moveY;
    private int elapsed;
    private Tileset tileset;
    private AnimatedSprite[] mapThings;
    
    static {
        MapLayer.screenWidth = 240;
        MapLayer.screenHeight = 320;
        MapLayer.offsetX = 0;
        MapLayer.offsetY = 0;
    }
    
    public MapLayer(final DataInputStream dataInputStream, final String path, final Hashtable hashtable, final boolean alternate) {
        this.load(dataInputStream, path, hashtable, alternate);
    }
    
    /**
     * Stream layout: short tileset id, short rows, short columns, rows times columns tile shorts
     * row by row, byte mode, short loop length, short moveX, short moveY, short sprite count, then
     * per sprite a UTF name, short sequence, short x and short y. Any exception is printed and
     * stops loading at that point.
     */
    private void load(final DataInputStream dataInputStream, final String path, final Hashtable hashtable, final boolean alternate) {
        try {
            final short tilesetId = dataInputStream.readShort();
            final String tilesetKey = "layer" + String.valueOf(tilesetId);
            if (hashtable.containsKey(tilesetKey)) {
                this.tileset = (Tileset)hashtable.get(tilesetKey);
            }
            else {
                if (alternate) {
                    this.tileset = Tileset.loadAlternate(String.valueOf(tilesetId), path);
                }
                else {
                    this.tileset = Tileset.load(String.valueOf(tilesetId), path);
                }
                hashtable.put(tilesetKey, this.tileset);
            }
            final short rows = dataInputStream.readShort();
            final short columns = dataInputStream.readShort();
            this.tiledLayer = new TiledLayer(columns, rows, this.tileset.getImage(), this.tileset.tileWidth, this.tileset.tileHeight);
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < columns; ++j) {
                    final int tile;
                    // Stored values are shifted up by one, and only stored values above 0 fill a
                    // cell, so 0 and negatives leave it empty. Example: stored 3 sets tile index
                    // 4.
                    if ((tile = dataInputStream.readShort() + 1) > 1) {
                        this.tiledLayer.setCell(j, i, tile);
                    }
                }
            }
            this.animMode = dataInputStream.readByte();
            this.loopLength = dataInputStream.readShort();
            this.moveX = dataInputStream.readShort();
            this.moveY = dataInputStream.readShort();
            final short thingCount;
            if ((thingCount = dataInputStream.readShort()) > 0) {
                this.mapThings = new AnimatedSprite[thingCount];
                for (int k = 0; k < thingCount; ++k) {
                    final String thingName = dataInputStream.readUTF();
                    final short sequence = dataInputStream.readShort();
                    final short thingX = dataInputStream.readShort();
                    final short thingY = dataInputStream.readShort();
                    final String thingKey = "mapthing" + thingName;
                    AnimatedSprite prototype;
                    if (hashtable.containsKey(thingKey)) {
                        prototype = (AnimatedSprite)hashtable.get(thingKey);
                    }
                    else {
                        prototype = AnimatedSprite.load(thingName, path);
                        hashtable.put(thingKey, prototype);
                    }
                    (this.mapThings[k] = new AnimatedSprite(prototype)).setPosition(thingX, thingY);
                    if (sequence >= 0) {
                        this.mapThings[k].play(sequence);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paint(final Graphics graphics, final int x, final int y, final long delta) {
        switch (this.animMode) {
            case 0: {
                this.tiledLayer.setPosition(x, y);
                break;
            }
            case 1: {
                this.elapsed += (int)delta;
                if (this.elapsed > this.loopLength) {
                    this.elapsed %= this.loopLength;
                    this.tiledLayer.move(this.moveX, this.moveY);
                    break;
                }
                break;
            }
            case 2: {
                // Multiplies before dividing. Example with the default 240 width and 0 offset and
                // a layer 480 wide: x = 120 gives 120 * -240 / 240 = -120.
                this.tiledLayer.setPosition(x * (MapLayer.screenWidth - this.tiledLayer.getWidth()) / (MapLayer.screenWidth - MapLayer.offsetX), y * (MapLayer.screenHeight - this.tiledLayer.getHeight()) / (MapLayer.screenHeight - MapLayer.offsetY));
                break;
            }
        }
        this.tiledLayer.paint(graphics);
        if (this.mapThings != null) {
            for (int i = 0; i < this.mapThings.length; ++i) {
                // Sprites follow the grid's current corner and are updated after drawing, so a
                // frame change shows on the next paint.
                this.mapThings[i].paintAt(graphics, this.tiledLayer.getX(), this.tiledLayer.getY());
                this.mapThings[i].update(delta);
            }
        }
    }
    
    public final int getWidth() {
        return this.tiledLayer.getWidth();
    }
    
    public final int getHeight() {
        return this.tiledLayer.getHeight();
    }
}
