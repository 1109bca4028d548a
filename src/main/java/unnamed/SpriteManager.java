/*
 * Loads every body and head sprite from one resource folder, grouped into four categories, and
 * spawns moving characters onto a random path. Each spawned MovingSprite is filed in one of 32
 * vectors chosen by its starting y divided by 10.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class SpriteManager
{
    public AnimatedSprite[][] bodySprites;
    public AnimatedSprite[][] headSprites;
    public Vector[] itemBuckets;
    public LevelTable pathTable;
    private Random random;
    private String spritePath;
    
    public SpriteManager() {
        this.spritePath = "/file/newsprite/";
        this.random = new Random();
        // Rows are categories 0 to 3 holding 9, 9, 5 and 1 sprites; row 3 loads the same resource
        // as row 3 of the heads. A missing resource leaves a null entry.
        this.bodySprites = new AnimatedSprite[][] { { AnimatedSprite.load("bb0", this.spritePath), AnimatedSprite.load("bb1", this.spritePath), AnimatedSprite.load("bb2", this.spritePath), AnimatedSprite.load("bb3", this.spritePath), AnimatedSprite.load("bb4", this.spritePath), AnimatedSprite.load("bb5", this.spritePath), AnimatedSprite.load("bb6", this.spritePath), AnimatedSprite.load("bb7", this.spritePath), AnimatedSprite.load("bb8", this.spritePath) }, { AnimatedSprite.load("gb0", this.spritePath), AnimatedSprite.load("gb1", this.spritePath), AnimatedSprite.load("gb2", this.spritePath), AnimatedSprite.load("gb3", this.spritePath), AnimatedSprite.load("gb4", this.spritePath), AnimatedSprite.load("gb5", this.spritePath), AnimatedSprite.load("gb6", this.spritePath), AnimatedSprite.load("gb7", this.spritePath), AnimatedSprite.load("gb8", this.spritePath) }, { AnimatedSprite.load("cb0", this.spritePath), AnimatedSprite.load("cb1", this.spritePath), AnimatedSprite.load("cb2", this.spritePath), AnimatedSprite.load("cb3", this.spritePath), AnimatedSprite.load("cb4", this.spritePath) }, { AnimatedSprite.load("sale11", this.spritePath) } };
        this.headSprites = new AnimatedSprite[][] { { AnimatedSprite.load("bh0", this.spritePath), AnimatedSprite.load("bh1", this.spritePath), AnimatedSprite.load("bh2", this.spritePath), AnimatedSprite.load("bh3", this.spritePath), AnimatedSprite.load("bh4", this.spritePath) }, { AnimatedSprite.load("gh0", this.spritePath), AnimatedSprite.load("gh1", this.spritePath), AnimatedSprite.load("gh2", this.spritePath), AnimatedSprite.load("gh3", this.spritePath), AnimatedSprite.load("gh4", this.spritePath) }, { AnimatedSprite.load("ch0", this.spritePath), AnimatedSprite.load("ch1", this.spritePath), AnimatedSprite.load("ch2", this.spritePath) }, { AnimatedSprite.load("sale11", this.spritePath) } };
        // Indexed by starting y / 10, so bucket 31 covers y from 310 to 319.
        this.itemBuckets = new Vector[32];
        for (int i = 0; i < this.itemBuckets.length; ++i) {
            this.itemBuckets[i] = new Vector();
        }
        // spawn reads LevelTable.paths, which this construction fills.
        this.pathTable = new LevelTable();
        System.gc();
    }
    
    /**
     * nextInt % bound lies strictly between -bound and bound, and abs maps it into 0 to bound-1.
     * Example: -7 % 3 = -1, giving 1.
     */
    private int randomInt(final int bound) {
        return Math.abs(this.random.nextInt() % bound);
    }
    
    /**
     * Type 0 picks one of categories 0 to 2 at random, type 1 picks category 3, and any other type
     * gives category 0. Body and head indices are random within the category, followed by a random
     * value from 1 to 3 and a 0.
     */
    public final void spawn(int type) {
        if (type == 0) {
            type = this.randomInt(3);
        }
        else {
            type = ((type == 1) ? 3 : 0);
        }
        final MovingSprite movingSprite = new MovingSprite(type, this.randomInt(this.bodySprites[type].length), this.randomInt(this.headSprites[type].length), this.randomInt(3) + 1, 0);
        // The byte cast assumes at most 127 paths. The start point is entry 0 of the chosen
        // path.
        movingSprite.path = (byte)this.randomInt(LevelTable.paths.length);
        movingSprite.posX = LevelTable.paths[movingSprite.path][0][0];
        movingSprite.posY = LevelTable.paths[movingSprite.path][0][1];
        // A start y outside 0 to 319 has no bucket.
        this.itemBuckets[movingSprite.posY / 10].addElement(movingSprite);
        // Category 3 also sets the game-wide flag in GameView.
        if (type == 3) {
            GameView.saleSpawned = true;
        }
    }
}
