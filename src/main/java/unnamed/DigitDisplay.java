/*
 * Draws an integer as a row of digit frames from a caller-supplied Sprite, whose frames 0 to 9 are
 * used for the digits of the same value. setValue splits a value into five digits for later draw
 * calls, while drawAt splits and draws a seven-digit value in one call with a leading symbol and
 * separators. Both paths skip leading zeros and draw a single 0 when the value is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class DigitDisplay
{
    /**
     * Digits from the last setValue, most significant first.
     */
    private int[] fiveDigits;
    private int[] sevenDigits;
    
    /**
     * Only one buffer is allocated. Size 5 enables setValue and draw, and any other size
     * enables drawAt. Calling the other pair reaches a null array.
     */
    public DigitDisplay(final int size) {
        if (size == 5) {
            this.fiveDigits = new int[5];
        }
        else {
            this.sevenDigits = new int[7];
        }
    }
    
    /**
     * Keeps the last five decimal digits, most significant first. Example: 123456 gives 2, 3, 4,
     * 5, 6 and 42 gives 0, 0, 0, 4, 2. A negative value yields digits of zero or less, so draw
     * shows at most a single 0 for it.
     */
    public final void setValue(final int value) {
        this.fiveDigits[0] = value % 1000000 % 100000 / 10000;
        this.fiveDigits[1] = value % 1000000 % 100000 % 10000 / 1000;
        this.fiveDigits[2] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        this.fiveDigits[3] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        this.fiveDigits[4] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
    }
    
    /**
     * Draws from the first non-zero digit on, one sprite width apart. With alignment 0 each digit
     * keeps its fixed column, right-aligning the number in a five-digit field; any other alignment
     * shifts them left so the first drawn digit sits at x. Example: 42 with width w draws 4 at
     * x+3w and 2 at x+4w for alignment 0, or at x and x+w otherwise.
     */
    public final void draw(final Graphics graphics, final Sprite sprite, final int x, final int y, final int alignment) {
        if (this.fiveDigits[0] > 0) {
            for (int i = 0; i < 5; ++i) {
                sprite.setFrame(this.fiveDigits[i]);
                sprite.setPosition(x + i * sprite.getWidth(), y);
                sprite.paint(graphics);
            }
        }
        else if (this.fiveDigits[1] > 0) {
            for (int j = 1; j < 5; ++j) {
                sprite.setFrame(this.fiveDigits[j]);
                if (alignment == 0) {
                    sprite.setPosition(x + j * sprite.getWidth(), y);
                }
                else {
                    sprite.setPosition(x + (j - 1) * sprite.getWidth(), y);
                }
                sprite.paint(graphics);
            }
        }
        else if (this.fiveDigits[2] > 0) {
            for (int k = 2; k < 5; ++k) {
                sprite.setFrame(this.fiveDigits[k]);
                if (alignment == 0) {
                    sprite.setPosition(x + k * sprite.getWidth(), y);
                }
                else {
                    sprite.setPosition(x + (k - 2) * sprite.getWidth(), y);
                }
                sprite.paint(graphics);
            }
        }
        else if (this.fiveDigits[3] > 0) {
            for (int l = 3; l < 5; ++l) {
                sprite.setFrame(this.fiveDigits[l]);
                if (alignment == 0) {
                    sprite.setPosition(x + l * sprite.getWidth(), y);
                }
                else {
                    sprite.setPosition(x + (l - 3) * sprite.getWidth(), y);
                }
                sprite.paint(graphics);
            }
        }
        else if (this.fiveDigits[4] >= 0) {
            sprite.setFrame(this.fiveDigits[4]);
            if (alignment == 0) {
                sprite.setPosition(x + 4 * sprite.getWidth(), y);
            }
            else {
                sprite.setPosition(x, y);
            }
            sprite.paint(graphics);
        }
    }
    
    // Frame 10 is the leading symbol, frame 11 the thousands separator.
    public final void drawAt(final Graphics graphics, final Sprite sprite, final int x, final int y, final int value) {
        this.sevenDigits[0] = value / 1000000;
        this.sevenDigits[1] = value % 1000000 / 100000;
        this.sevenDigits[2] = value % 1000000 % 100000 / 10000;
        this.sevenDigits[3] = value % 1000000 % 100000 % 10000 / 1000;
        this.sevenDigits[4] = value % 1000000 % 100000 % 10000 % 1000 / 100;
        this.sevenDigits[5] = value % 1000000 % 100000 % 10000 % 1000 % 100 / 10;
        this.sevenDigits[6] = value % 1000000 % 100000 % 10000 % 1000 % 100 % 10;
        if (this.sevenDigits[0] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x, y);
            sprite.paint(graphics);
            for (int i = 0; i < 7; ++i) {
                sprite.setFrame(this.sevenDigits[i]);
                sprite.setPosition(x + 10 + i * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[1] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 11, y);
            sprite.paint(graphics);
            for (int j = 1; j < 7; ++j) {
                sprite.setFrame(this.sevenDigits[j]);
                sprite.setPosition(x + 10 + j * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[2] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 22, y);
            sprite.paint(graphics);
            for (int k = 2; k < 7; ++k) {
                sprite.setFrame(this.sevenDigits[k]);
                sprite.setPosition(x + 10 + k * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[3] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 33, y);
            sprite.paint(graphics);
            for (int l = 3; l < 7; ++l) {
                sprite.setFrame(this.sevenDigits[l]);
                sprite.setPosition(x + 10 + l * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[4] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 44, y);
            sprite.paint(graphics);
            for (int digit = 4; digit < 7; ++digit) {
                sprite.setFrame(this.sevenDigits[digit]);
                sprite.setPosition(x + 10 + digit * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[5] > 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 55, y);
            sprite.paint(graphics);
            for (int digit = 5; digit < 7; ++digit) {
                sprite.setFrame(this.sevenDigits[digit]);
                sprite.setPosition(x + 10 + digit * (sprite.getWidth() - 1), y);
                sprite.paint(graphics);
            }
        }
        else if (this.sevenDigits[6] >= 0) {
            sprite.setFrame(10);
            sprite.setPosition(x + 66, y);
            sprite.paint(graphics);
            sprite.setFrame(this.sevenDigits[6]);
            sprite.setPosition(x + 10 + 6 * (sprite.getWidth() - 1), y);
            sprite.paint(graphics);
        }
        // Above 999999 two separators are drawn, at x+16 and x+49, four pixels below the digits'
        // top.
        if (value > 999999) {
            sprite.setFrame(11);
            sprite.setPosition(x + 16, y + 4);
            sprite.paint(graphics);
            sprite.setFrame(11);
            sprite.setPosition(x + 49, y + 4);
            sprite.paint(graphics);
        }
        // From 1000 to 999999 only the separator at x+49 is drawn.
        if (value > 999 && value <= 999999) {
            sprite.setFrame(11);
            sprite.setPosition(x + 49, y + 4);
            sprite.paint(graphics);
        }
    }
}
