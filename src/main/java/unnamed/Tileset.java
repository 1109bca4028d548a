package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A tile sheet read from the resource path + id: tile width and height as shorts, the PNG's
 * length as an int, then the PNG itself.
 */
public final class Tileset
{
    public int tileWidth;
    public int tileHeight;
    private Image image;

    public static Tileset load(final String id, final String path) {
        return read(id, path, false);
    }

    /**
     * Same as load, but the image is built through PngLoader, which rewrites the palette CRC.
     */
    public static Tileset loadAlternate(final String id, final String path) {
        return read(id, path, true);
    }

    /**
     * Returns null only when the resource is missing. A short stream is printed, and the tileset
     * comes back with a null image.
     */
    private static Tileset read(final String id, final String path, final boolean alternate) {
        final InputStream in = Tileset.class.getResourceAsStream(path + id);
        if (in == null) {
            System.out.println("tileset error " + id);
            return null;
        }
        final Tileset tileset = new Tileset();
        try {
            final DataInputStream dataInputStream = new DataInputStream(in);
            tileset.tileWidth = dataInputStream.readShort();
            tileset.tileHeight = dataInputStream.readShort();
            // readFully throws an EOFException when fewer bytes follow than the length says.
            final byte[] png = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(png);
            dataInputStream.close();
            if (alternate) {
                final PngLoader loader = new PngLoader();
                loader.load(new byte[png.length], 0, png);
                tileset.image = loader.buildImage();
            }
            else {
                tileset.image = Image.createImage(png, 0, png.length);
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return tileset;
    }

    public final Image getImage() {
        return this.image;
    }
}
