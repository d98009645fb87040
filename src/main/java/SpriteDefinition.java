public class SpriteDefinition {
    public int[][][] tileData;
    public String[] tileNames;
    public short columnCount;
    public short rowCount;
    public int version = 0;
    public SpriteSheet tileset;
    public String mapName;
    public String mapLabel;

    // searches outward from pos (wrapping over 8 slots) for a non-empty entry
    public int findNearestTile(int tileSet, int pos)
    {
        int prev, next;
        int offset = 4;
        
        // At each distance the lower slot is tried before the higher one, and i = 0 tests pos
        // twice. If nothing within 4 either way has entries, pos itself is returned.
        for (int i = 0; i <= offset; i++)
        {
            prev = Utils.mod(pos - i, 8);
            
            if (tileData[tileSet][prev].length > 0)
                return prev;
            
            next = Utils.mod(pos + i, 8);        
            
            if (tileData[tileSet][next].length > 0)
                return next;
        }
            
        return pos;
    }
}
