package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite {
    public int posX;
    public int posY;
    private double offsetX;
    private double offsetY;
    public byte row;
    private byte column;
    private byte column2;
    private byte speed;
    private byte state;
    public byte stage;
    public byte mode;
    int tickCount;
    private int period;

    public MovingSprite(int row, int column, int column2, int speed, int extra) {
        this.speed = (byte) speed;
        this.row = (byte) row;
        this.column = (byte) column;
        this.column2 = (byte) column2;
        this.stage = 0;
        this.mode = 0;
        this.tickCount = 0;
        this.period = 4;
    }

    public final void draw(Graphics graphics, AnimatedSprite[][] sprites, AnimatedSprite[][] sprites2, int x, int y, boolean still) {
        short targetX = LevelTable.levels[this.stage][1][0];
        short targetY = LevelTable.levels[this.stage][1][1];
        
        // Step the offset towards the stage's target point
        if (!still && this.tickCount % (this.period + 2) == 0) {
            double dx = this.posX - targetX;
            double dy = this.posY - targetY;
            // Dividing by the distance gives a unit direction, so each step moves exactly speed
            // pixels towards the target.
            double len = Math.sqrt(dx * dx + dy * dy);
            this.offsetX -= dx / len * this.speed;
            this.offsetY -= dy / len * this.speed;
        }
        
        sprites[this.row][this.column].setPosition(x + this.posX - 9 + (int) this.offsetX, y + this.posY + (int) this.offsetY - 18);
        AnimatedSprite front = sprites[this.row][this.column];
        byte frontState = this.state;
        front.frame = frontState;
        sprites[this.row][this.column].paint(graphics);
        
        // The second layer gets the same position and frame as the first, so the two layers always
        // stay aligned.
        sprites2[this.row][this.column2].setPosition(x + this.posX - 9 + (int) this.offsetX, y + this.posY + (int) this.offsetY - 18);
        AnimatedSprite back = sprites2[this.row][this.column2];
        byte backState = this.state;
        back.frame = backState;
        sprites2[this.row][this.column2].paint(graphics);
        
        // The counter advances only when not still. A still sprite therefore freezes both its
        // movement and its frame cycling.
        if (!still) {
            this.tickCount++;
        }
    }

    /**
     * Returns false while the sprite is still on the expected side of the limit, and picks frame
     * group 0 or 4 by direction. Returns true otherwise.
     */
    public final boolean checkEdge(LevelTable data) {
        boolean result = true;
        short limit = LevelTable.levels[this.stage][1][0];
        if ((int) this.offsetX >= 0 && this.posX + (int) this.offsetX < limit) {
            this.setState(0);
            result = false;
        } else if ((int) this.offsetX <= 0 && this.posX + (int) this.offsetX > limit) {
            this.setState(4);
            result = false;
        }
        return result;
    }

    // Cycles through the four animation frames starting at newState
    private void setState(int newState) {
        // A state outside newState..newState+3 jumps straight to newState. Otherwise the frame
        // advances once every period ticks. With period 4 and base 0, the frames run 0,1,2,3,0.
        if (this.state < newState || this.state > newState + 3) {
            this.state = (byte) newState;
        } else if (this.state > newState + 2) {
            if (this.tickCount % this.period == 0) {
                this.state = (byte) newState;
            }
        } else if (this.tickCount % this.period == 0) {
            this.state++;
        }
    }
}
