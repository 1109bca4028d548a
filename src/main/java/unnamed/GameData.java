package unnamed;

/**
 * The visitor paths in map pixels: [path][0] is where a visitor enters, [path][1] where it
 * heads. A start's y / 10 is its lane.
 */
public final class GameData
{
    public short[][][] levels = {
        { { 40, 40 }, { 330, 190 } },
        { { 330, 50 }, { 30, 200 } },
        { { 60, 120 }, { 320, 240 } },
        { { 320, 100 }, { 40, 250 } },
        { { 120, 200 }, { 300, 280 } },
        { { 280, 180 }, { 60, 290 } } };
}
