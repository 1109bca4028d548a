package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A map read from path + name: a header that HeaderReader skips, a layer count as a byte, then
 * each MapLayer. The layers share one tileset and map-thing cache.
 */
public final class TileMap
{
    public MapLayer[] layers;

    /**
     * Returns null only when the resource is missing. A read error is printed, and the partly
     * filled map is returned.
     */
    public static TileMap load(final String name, final String path, final int screenWidth, final int screenHeight) {
        final InputStream in = TileMap.class.getResourceAsStream(path + name);
        if (in == null) {
            System.out.println("map error " + name);
            return null;
        }
        // The screen size is static and is set before the layers are built, so the last load sets
        // it for every map. Values above 32767 would wrap.
        MapLayer.screenWidth = (short)screenWidth;
        MapLayer.screenHeight = (short)screenHeight;
        final TileMap map = new TileMap();
        final DataInputStream dataInputStream = new DataInputStream(in);
        new HeaderReader(dataInputStream);
        final Hashtable cache = new Hashtable();
        try {
            // The count is a signed byte, so at most 127 layers. A negative count throws before
            // any layer is read.
            map.layers = new MapLayer[dataInputStream.readByte()];
            for (int i = 0; i < map.layers.length; ++i) {
                map.layers[i] = new MapLayer(dataInputStream, path, cache, false);
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Where the last paint put the layers; layer 0 stands for them all.
     */
    public final int getX() {
        // All four getters need at least one layer, and they read layer 0 only.
        return this.layers[0].tiledLayer.getX();
    }

    public final int getY() {
        return this.layers[0].tiledLayer.getY();
    }

    public final int getWidth() {
        return this.layers[0].getWidth();
    }

    public final int getHeight() {
        return this.layers[0].getHeight();
    }
}
