package unnamed;

/**
 * The visitor paths in map pixels: [path][0] is where a visitor enters, [path][1] where it
 * heads. A start's y / 10 is its lane.
 */
public final class GameData
{
    /**
     * Path 2 starts at y 120, which is lane 12. Every target lies 60 px across and 30 px down from
     * its start.
     */
    public short[][][] paths = {
        { { 40, 40 }, { 100, 70 } },
        { { 330, 50 }, { 270, 80 } },
        { { 60, 120 }, { 120, 150 } },
        { { 320, 100 }, { 260, 130 } },
        { { 120, 200 }, { 180, 230 } },
        { { 280, 180 }, { 220, 210 } } };
}
