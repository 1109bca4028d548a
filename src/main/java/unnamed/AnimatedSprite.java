/*
 * Loads a multi-frame sprite from a binary resource and plays it. readFrom fills tilesets, hit
 * boxes, frame data and optional sequences, each sequence being a list of frame indices with
 * per-entry x and y offsets. play selects a sequence, advance and update step through its entries,
 * and paintAt draws the current entry's frame at the stored position plus that entry's offset.
 * Frames marked as masked are first drawn into a private off-screen buffer and then redrawn as a
 * single-colour silhouette. The copy constructor shares every loaded array with its source while
 * keeping position and timing separate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    /**
     * Sprite bounds in pixels, used for the clip rectangle and the mask buffer size; both default
     * to 100 and are replaced by the stream values.
     */
    private short width;
    private short height;
    public Tileset[] tilesets;
    /**
     * Addressed by index: sequences store indices into this array, not the frames themselves.
     */
    private FrameData[] frames;
    public HitBox[] hitBoxes;
    private boolean clipEnabled;
    /**
     * One slot per stream sequence, indexed by play's argument, with the X and Y offset arrays
     * parallel to it. A slot stays null when the stream gave that sequence zero or negative
     * length.
     */
    private short[][] frameSequences;
    private short[][] frameXOffsets;
    private short[][] frameYOffsets;
    private int posX;
    private int posY;
    /**
     * Index into sequence, not into frames.
     */
    public int frame;
    /**
     * The active list of frame indices; offsetXs and offsetYs are either parallel to it or null.
     */
    public short[] sequence;
    private short[] offsetXs;
    private short[] offsetYs;
    private boolean visible;
    private boolean useBuffer;
    /**
     * buffer, bufferGraphics and pixels are created together on the first masked paint and reused
     * afterwards.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int[] pixels;
    private int maskColor;
    private int elapsedTicks;
    /**
     * Last index passed to play, narrowed to a byte; returned by getState.
     */
    public byte mode;
    /**
     * Time collected by update toward the current frame's duration.
     */
    private int accumulatedTime;
    
    /**
     * Builds from a stream positioned at the sprite data. readFrom is passed false rather than
     * alternate, so tilesets come from Tileset.load.
     */
    private AnimatedSprite(final DataInputStream dataInputStream, final String path, final boolean alternate) {
        this.width = 100;
        this.height = 100;
        this.visible = true;
        this.useBuffer = true;
        this.maskColor = -1;
        this.elapsedTicks = 0;
        this.accumulatedTime = 0;
        this.readFrom(dataInputStream, path, false);
        // Starts on sequence 0 when sequences exist and it has entries. Otherwise it plays every
        // frame once in order with no offsets.
        if (this.frameSequences != null) {
            this.play(0);
            // play(0) leaves sequence null when the stream gave sequence 0 no entries, which is
            // why the identity list is built here too.
            if (this.sequence == null) {
                this.sequence = new short[this.frames.length];
                for (int i = 0; i < this.sequence.length; ++i) {
                    this.sequence[i] = (short)i;
                }
                this.offsetXs = null;
                this.offsetYs = null;
            }
        }
        else {
            this.sequence = new short[this.frames.length];
            for (int j = 0; j < this.sequence.length; ++j) {
                this.sequence[j] = (short)j;
            }
            this.offsetXs = null;
            this.offsetYs = null;
        }
    }
    
    /**
     * Shares the source's frames, tilesets, hit boxes and sequence arrays. Position, timing,
     * visibility, mask colour and paint buffer start fresh. mode is not copied and
     * stays 0 even when the source's entries are from another sequence.
     */
    public AnimatedSprite(final AnimatedSprite animatedSprite) {
        this.width = 100;
        this.height = 100;
        this.visible = true;
        this.useBuffer = true;
        this.maskColor = -1;
        this.elapsedTicks = 0;
        this.accumulatedTime = 0;
        this.width = animatedSprite.width;
        this.height = animatedSprite.height;
        this.tilesets = animatedSprite.tilesets;
        this.frames = animatedSprite.frames;
        this.hitBoxes = animatedSprite.hitBoxes;
        this.clipEnabled = animatedSprite.clipEnabled;
        this.frameSequences = animatedSprite.frameSequences;
        this.frameXOffsets = animatedSprite.frameXOffsets;
        this.frameYOffsets = animatedSprite.frameYOffsets;
        this.sequence = animatedSprite.sequence;
        // The current entry index is copied as well, so the copy resumes at the source's entry,
        // but its timer starts at zero.
        this.frame = animatedSprite.frame;
        this.offsetXs = animatedSprite.offsetXs;
        this.offsetYs = animatedSprite.offsetYs;
    }
    
    /**
     * Stream layout, big-endian: short width, short height, byte tileset count then one int id per
     * tileset (loaded by its decimal text from path), short hit-box count then each box, short
     * frame count then each frame, a clip flag and a byte sequence count. Each sequence is a UTF
     * name that is read and dropped, a short length, then that many triples of frame index, x
     * offset and y offset. An IOException is printed and leaves later fields as they were.
     */
    private void readFrom(final DataInputStream dataInputStream, final String path, final boolean alternate) {
        try {
            this.width = dataInputStream.readShort();
            this.height = dataInputStream.readShort();
            this.tilesets = new Tileset[dataInputStream.readByte()];
            for (int i = 0; i < this.tilesets.length; ++i) {
                if (alternate) {
                    this.tilesets[i] = Tileset.loadAlternate(String.valueOf(dataInputStream.readInt()), path);
                }
                else {
                    this.tilesets[i] = Tileset.load(String.valueOf(dataInputStream.readInt()), path);
                }
            }
            this.hitBoxes = new HitBox[dataInputStream.readShort()];
            for (int i = 0; i < this.hitBoxes.length; ++i) {
                this.hitBoxes[i] = new HitBox(dataInputStream);
            }
            this.frames = new FrameData[dataInputStream.readShort()];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = new FrameData(dataInputStream);
            }
            this.clipEnabled = dataInputStream.readBoolean();
            final byte sequenceCount;
            // A count of zero leaves frameSequences null, which the constructor treats as having
            // no sequences.
            if ((sequenceCount = dataInputStream.readByte()) > 0) {
                this.frameSequences = new short[sequenceCount][];
                this.frameXOffsets = new short[sequenceCount][];
                this.frameYOffsets = new short[sequenceCount][];
                for (int i = 0; i < sequenceCount; ++i) {
                    dataInputStream.readUTF();
                    final short sequenceLength;
                    // Zero or negative length leaves this slot null.
                    if ((sequenceLength = dataInputStream.readShort()) > 0) {
                        final short[] frameSequences = new short[sequenceLength];
                        final short[] frameXOffsets = new short[frameSequences.length];
                        final short[] frameYOffsets = new short[frameSequences.length];
                        for (int j = 0; j < frameSequences.length; ++j) {
                            frameSequences[j] = dataInputStream.readShort();
                            frameXOffsets[j] = dataInputStream.readShort();
                            frameYOffsets[j] = dataInputStream.readShort();
                        }
                        this.frameSequences[i] = frameSequences;
                        this.frameXOffsets[i] = frameXOffsets;
                        this.frameYOffsets[i] = frameYOffsets;
                    }
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * When sequences exist, index must name a valid one, and playback restarts at entry 0.
     * mode is stored either way.
     */
    public final void play(final int index) {
        this.mode = (byte)index;
        if (this.frameSequences != null) {
            this.sequence = this.frameSequences[index];
            this.offsetXs = this.frameXOffsets[index];
            this.offsetYs = this.frameYOffsets[index];
            this.frame = 0;
        }
    }
    
    public final int getState() {
        return this.mode;
    }
    
    /**
     * Moves to the next entry, wrapping to 0, and returns true only on the wrap. Example with 4
     * entries: frame 3 becomes 4, is stored as 0, and true is returned.
     */
    public final boolean advance() {
        final int frame;
        this.frame = (frame = this.frame + 1) % this.sequence.length;
        return frame >= this.sequence.length;
    }
    
    /**
     * Adds delta to the timer and, once it is strictly above the current frame's duration, keeps
     * the remainder and advances one entry. Example: duration 100, timer 90, delta 30 gives 120,
     * remainder 20, one step. A delta spanning several durations still moves only one entry.
     * Returns advance's wrap flag, otherwise false.
     */
    public final boolean update(final long delta) {
        this.accumulatedTime += (int)delta;
        if (this.accumulatedTime > this.currentFrame().duration) {
            // The remainder is taken against the frame being left, before advance changes the
            // entry.
            this.accumulatedTime %= this.currentFrame().duration;
            return this.advance();
        }
        return false;
    }
    
    public final void setFrame(final int frame) {
        this.frame = frame;
    }
    
    public final int getFrame() {
        return this.frame;
    }
    
    /**
     * Resolves the current entry to its frame data through sequence. An out-of-range index prints
     * the frame count, sequence length and entry index, then returns null.
     */
    private FrameData currentFrame() {
        try {
            return this.frames[this.sequence[this.frame]];
        }
        catch (Exception ex) {
            System.out.println(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(this.frames.length)).append(" ").append(this.sequence.length).append(" ").append(this.frame))));
            return null;
        }
    }
    
    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * Draws the current frame at (x, y) plus the entry offset; unmasked frames go straight to
     * graphics with posX and posY added. The caller's clip is saved first and restored at the end
     * because clipEnabled narrows it to the width-by-height box at posX, posY.
     */
    public final void paintAt(final Graphics graphics, final int x, final int y) {
        if (this.visible) {
            final int drawX = x + this.frameOffsetX();
            final int drawY = y + this.frameOffsetY();
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (this.clipEnabled) {
                graphics.setClip(this.posX, this.posY, this.width, this.height);
            }
            final FrameData currentFrame = this.currentFrame();
            // The buffer is allocated once at the sprite's size and cleared with the buffer
            // graphics' current colour before each masked paint, so earlier frames do not show
            // through.
            if (this.useBuffer && currentFrame.masked) {
                if (this.buffer == null) {
                    this.buffer = Image.createImage(this.width, this.height);
                    this.bufferGraphics = this.buffer.getGraphics();
                    this.pixels = new int[this.width * this.height];
                }
                this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            }
            if (this.useBuffer && currentFrame.masked) {
                // Inside the buffer the frame is placed relative to the sprite origin, without
                // posX and posY; the whole buffer is placed at posX, posY afterwards.
                currentFrame.paint(this.bufferGraphics, this, drawX, drawY, 0);
            }
            else {
                currentFrame.paint(graphics, this, this.posX + drawX, this.posY + drawY, 0);
            }
            // Masked frames are drawn as a solid silhouette in maskColor.
            if (this.useBuffer && currentFrame.masked) {
                this.buffer.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
                for (int i = 0; i < this.pixels.length; ++i) {
                    final int pixel;
                    // Pixels equal to this value become 0, which drawRGB with alpha processing
                    // draws as fully transparent; every other pixel takes maskColor.
                    if ((pixel = this.pixels[i]) == -16777216) {
                        this.pixels[i] = 0;
                    }
                    else {
                        this.pixels[i] = this.maskColor;
                    }
                }
                graphics.drawRGB(this.pixels, 0, this.buffer.getWidth(), this.posX, this.posY, this.buffer.getWidth(), this.buffer.getHeight(), true);
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Same as paintAt with a zero base point, so only posX, posY and the entry offset place the
     * frame.
     */
    public final void paint(final Graphics graphics) {
        this.paintAt(graphics, 0, 0);
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    /**
     * Left edge of the current entry as paint draws it: posX plus the entry's x offset.
     */
    public final int getX() {
        return this.posX + this.frameOffsetX();
    }
    
    public final int getY() {
        return this.posY + this.frameOffsetY();
    }
    
    /**
     * Offsets belong to sequence entries and are read at the current entry index; with no offset
     * arrays the offset is 0.
     */
    private int frameOffsetX() {
        if (this.offsetXs != null) {
            return this.offsetXs[this.frame];
        }
        return 0;
    }
    
    private int frameOffsetY() {
        if (this.offsetYs != null) {
            return this.offsetYs[this.frame];
        }
        return 0;
    }
    
    /**
     * Counts entries in the active sequence, which may repeat or skip frames, so it can differ
     * from the number of loaded frames.
     */
    public final int getFrameCount() {
        return this.sequence.length;
    }
    
    /**
     * Opens the resource at path concatenated with name, parses it and closes the stream; path is
     * also the folder tilesets load from. A missing resource prints the name and returns null
     * instead of throwing.
     */
    public static AnimatedSprite load(final String name, final String path) {
        final InputStream resourceAsStream;
        if ((resourceAsStream = AnimatedSprite.class.getResourceAsStream(path + name)) != null) {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final AnimatedSprite animatedSprite = new AnimatedSprite(dataInputStream, path, false);
            try {
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return animatedSprite;
        }
        System.out.println("newsprite error " + name);
        return null;
    }
}
