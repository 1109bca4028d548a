/*
 * Constructing one copies GameData's paths table into the static paths field.
 */
package unnamed;

public final class LevelTable
{
    public static short[][][] paths;
    
    LevelTable() {
        LevelTable.paths = new GameData().paths;
    }
}
