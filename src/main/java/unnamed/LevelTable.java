package unnamed;

public final class LevelTable
{
    public static short[][][] levels;
    
    /**
     * Every construction replaces the shared static table.
     */
    LevelTable() {
        LevelTable.levels = new GameData().levels;
    }
}
