package unnamed;

/**
 * The mall's grid and every table the game reads. tiles holds what stands on each cell (0 free,
 * -1 a shop, -2 and -3 locked, 1xx to 3xx a building head of size 1 to 3 with item xx, -5 and
 * -6 its further cells, 4xx a shop on sale); layout gives each building cell its floor (the
 * hundreds digit) and slot 0 to 23. Item tables are [side][item]: side 0 is the left wing (floors
 * 1 and 2, money), side 1 the right wing (floors 3 and 4, gold).
 */
public final class MapData
{
    /**
     * The grid is indexed [row][column], 32 rows by 24 columns. Every building cell sits on an
     * even row and an even column.
     */
    public static short[][] tiles = new short[32][24];
    public static short[][] layout = new short[32][24];

    static {
        // floor, row and column of its first building cell, cell count, first slot
        final int[][] floors = { { 1, 0, 8, 5, 0 }, { 2, 4, 4, 7, 5 }, { 3, 10, 2, 7, 12 }, { 4, 18, 2, 5, 19 } };
        // Each floor's cells run diagonally, two rows and two columns apart. Example: floor 2
        // starts at row 4, column 4, slot 5, so its cell i = 2 is layout[8][8] = 207.
        for (int f = 0; f < floors.length; f++) {
            for (int i = 0; i < floors[f][3]; i++) {
                layout[floors[f][1] + 2 * i][floors[f][2] + 2 * i] = (short) (floors[f][0] * 100 + floors[f][4] + i);
            }
        }
        // These four cells lie off the diagonals and take the slot just past their floor's run.
        // With them the grid has 28 building cells: 5 + 7 + 7 + 5 on the diagonals, plus these 4.
        layout[10][18] = 105;
        layout[18][18] = 212;
        layout[8][0] = 319;
        layout[16][0] = 424;
    }

    /**
     * Indexed [side][item], with six items per side, like every other [side][item] table here.
     */
    public static String[][] buildingSpriteNames = { { "shop0", "shop1", "shop2", "shop3", "shop4", "shop5" },
            { "cab0", "cab1", "cab2", "cab3", "cab4", "cab5" } };
    public static String[][] overlaySpriteNames = { { "", "", "light", "", "", "light" }, { "", "", "light", "", "", "light" } };
    // highest item index for stage 0, 1 and 2 or 3
    public static int[][] maxItemIndex = { { 2, 4, 5 }, { 2, 4, 5 } };
    /**
     * This is the number of cells a building takes. Its head cell reads size * 100 + item, for
     * example 201 for item 1.
     */
    public static int[][] sizes = { { 1, 2, 3, 1, 2, 3 }, { 1, 2, 3, 1, 2, 3 } };
    /**
     * Buying subtracts prices[side][item] from GameView.reserve on either side.
     */
    public static int[][] prices = { { 3000, 8000, 15000, 12000, 25000, 45000 }, { 4000, 10000, 18000, 15000, 30000, 50000 } };
    public static int[][] incomes = { { 120, 300, 600, 450, 900, 1500 }, { 150, 350, 700, 500, 1000, 1800 } };
    /**
     * Every sell value is exactly half its price. For example, item 1 on side 0 costs 8000 and
     * sells for 4000.
     */
    public static int[][] sellValues = { { 1500, 4000, 7500, 6000, 12500, 22500 }, { 2000, 5000, 9000, 7500, 15000, 25000 } };
    public static int[][] ppRatings = { { 1, 2, 3, 2, 4, 5 }, { 1, 2, 3, 2, 4, 5 } };
    public static int[][] incomeRatings = { { 1, 2, 3, 3, 4, 5 }, { 1, 2, 3, 3, 4, 5 } };

    // [ppMode][type][item]: mode 0 earns, modes 1 to 3 lose
    public static int[][][] incomeRange = {
        { { 40, 80, 160, 120, 240, 400 }, { 50, 90, 180, 130, 260, 450 } },
        { { 10, 20, 30, 20, 40, 60 }, { 10, 20, 30, 20, 40, 60 } },
        { { 20, 30, 40, 30, 50, 70 }, { 20, 30, 40, 30, 50, 70 } },
        { { 30, 40, 50, 40, 60, 80 }, { 30, 40, 50, 40, 60, 80 } } };
    /**
     * Every minimum is exactly half its incomeRange entry, in all four modes.
     */
    public static int[][][] incomeMin = {
        { { 20, 40, 80, 60, 120, 200 }, { 25, 45, 90, 65, 130, 225 } },
        { { 5, 10, 15, 10, 20, 30 }, { 5, 10, 15, 10, 20, 30 } },
        { { 10, 15, 20, 15, 25, 35 }, { 10, 15, 20, 15, 25, 35 } },
        { { 15, 20, 25, 20, 30, 40 }, { 15, 20, 25, 20, 30, 40 } } };
    // [ppMode - 1][type][item]
    public static int[][][] modeRate = {
        { { 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1 } },
        { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } },
        { { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 } } };
    public static int[][] reserveRate = { { 2, 2, 3, 2, 3, 4 }, { 2, 2, 3, 2, 3, 4 } };
    // seconds
    public static int[][] buildDuration = { { 6, 9, 12, 6, 9, 12 }, { 6, 9, 12, 6, 9, 12 } };
    public static int[][] upkeepCost = { { 100, 250, 500, 400, 800, 1500 }, { 100, 250, 500, 400, 800, 1500 } };
    public static int[][] incomeIntervalRange = { { 10, 12, 15, 10, 12, 15 }, { 10, 12, 15, 10, 12, 15 } };
    /**
     * Each interval minimum is half its range, rounded up, so a range of 15 gives 8.
     */
    public static int[][] incomeIntervalMin = { { 5, 6, 8, 5, 6, 8 }, { 5, 6, 8, 5, 6, 8 } };
    // [0] the daily sum up to which a building keeps look 1, [1] up to which it shows look 3
    public static int[][][] upgradeThresholds = {
        { { 500, 1000, 2000, 1500, 3000, 5000 }, { 500, 1000, 2000, 1500, 3000, 5000 } },
        { { 2000, 4000, 8000, 6000, 12000, 20000 }, { 2000, 4000, 8000, 6000, 12000, 20000 } } };
    // [visitor level 0 to 6, 7 the extra during a sale][day phase]
    public static int[][] visitorCounts = { { 4, 6, 4 }, { 6, 8, 6 }, { 8, 10, 8 }, { 10, 14, 10 }, { 4, 4, 4 }, { 2, 4, 2 },
            { 2, 2, 2 }, { 6, 8, 6 } };
    // [0] the all-shop sale by discount, [1] a left shop's sale, [2] a right shop's sale
    public static int[][] saleBonusRange = { { 20, 40, 60 }, { 10, 20, 30, 40 }, { 10, 20, 30, 40 } };
    /**
     * These are again half of each range entry. Row 0 has three discounts and the shop rows have
     * four.
     */
    public static int[][] saleBonusMin = { { 10, 20, 30 }, { 5, 10, 15, 20 }, { 5, 10, 15, 20 } };
    /**
     * Row 0 carries a fourth entry of 0, so all three rows have length 4.
     */
    public static int[][] saleCosts = { { 6000, 12000, 20000, 0 }, { 2000, 4000, 6000, 8000 }, { 2000, 4000, 6000, 8000 } };
    // [0] reserve change, [1] money or gold change, [2] the open sprite shown, [3] the label frame;
    // then [answer][event]
    public static int[][][] eventTable = {
        { { -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750, -1000, -1250, -1500, -1750 },
          { 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600, 700, 500, 600 } },
        { { 1500, 2000, 2500, 3000, 3500, 1500, 2000, 2500, 3000, 3500, 1500, 2000, 2500, 3000, 3500, 1500, 2000, 2500, 3000, 3500, 1500, 2000, 2500, 3000, 3500, 1500, 2000, 2500, 3000, 3500, 1500, 2000 },
          { -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600, -300, -400, -500, -600 } },
        { { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 },
          { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 } },
        { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 } }
    };
}
