/*
 * Moves a sprite along a path entry from LevelTable.paths and draws it as a body sprite and a head
 * sprite that share one position and frame. The movement offset builds up in doubles toward the
 * path's second point, and the whole part is cut off only when it is drawn. draw steps the
 * movement once every period+2 ticks and counts ticks while not still. checkEdge tests x against
 * the target and picks frames 0–3 or 4–7 through cycleFrames. That one tick counter times both the
 * movement and the frame changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite {
    public int posX;
    public int posY;
    /**
     * Builds up fractional movement, so steps smaller than a pixel add together over many ticks.
     */
    private double offsetX;
    private double offsetY;
    public byte kind;
    private byte body;
    private byte head;
    private byte speed;
    private byte frame;
    public byte path;
    public byte mode;
    int tickCount;
    private int period;

    public MovingSprite(int kind, int body, int head, int speed, int extra) {
        this.speed = (byte) speed;
        this.kind = (byte) kind;
        this.body = (byte) body;
        this.head = (byte) head;
        this.path = 0;
        this.mode = 0;
        this.tickCount = 0;
        // With period 4, movement steps every 6 ticks and frames change every 4 ticks.
        this.period = 4;
    }

    public final void draw(Graphics graphics, AnimatedSprite[][] bodies, AnimatedSprite[][] heads, int x, int y, boolean still) {
        short targetX = LevelTable.paths[this.path][1][0];
        short targetY = LevelTable.paths[this.path][1][1];
        
        // Step the offset towards the path's target point
        if (!still && this.tickCount % (this.period + 2) == 0) {
            // The direction comes from posX/posY alone and not from the offset, so it stays the
            // same. Example: pos (0,0), target (30,40), speed 5 gives len 50, and each step adds
            // (3,4).
            double dx = this.posX - targetX;
            double dy = this.posY - targetY;
            double len = Math.sqrt(dx * dx + dy * dy);
            this.offsetX -= dx / len * this.speed;
            this.offsetY -= dy / len * this.speed;
        }
        
        bodies[this.kind][this.body].setPosition(x + this.posX - 9 + (int) this.offsetX, y + this.posY + (int) this.offsetY - 18);
        bodies[this.kind][this.body].frame = this.frame;
        bodies[this.kind][this.body].paint(graphics);
        
        heads[this.kind][this.head].setPosition(x + this.posX - 9 + (int) this.offsetX, y + this.posY + (int) this.offsetY - 18);
        heads[this.kind][this.head].frame = this.frame;
        heads[this.kind][this.head].paint(graphics);
        
        // A still sprite keeps its tick count, so its movement and frame timing pause together.
        if (!still) {
            this.tickCount++;
        }
    }

    public final boolean checkEdge(LevelTable pathTable) {
        boolean result = true;
        short limit = LevelTable.paths[this.path][1][0];
        // False means the target x is not reached yet. Frames 0–3 are used when the offset is not
        // negative, and 4–7 when it is not positive.
        if ((int) this.offsetX >= 0 && this.posX + (int) this.offsetX < limit) {
            this.cycleFrames(0);
            result = false;
        } else if ((int) this.offsetX <= 0 && this.posX + (int) this.offsetX > limit) {
            this.cycleFrames(4);
            result = false;
        }
        return result;
    }

    // Cycles through the four animation frames starting at first
    private void cycleFrames(int first) {
        // A frame outside first..first+3 jumps straight to first. Otherwise the frame
        // advances once every period ticks. With period 4 and base 0, the frames run 0,1,2,3,0.
        if (this.frame < first || this.frame > first + 3) {
            this.frame = (byte) first;
        } else if (this.frame > first + 2) {
            if (this.tickCount % this.period == 0) {
                this.frame = (byte) first;
            }
        } else if (this.tickCount % this.period == 0) {
            this.frame++;
        }
    }
}
