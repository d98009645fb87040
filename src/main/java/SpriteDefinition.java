public class SpriteDefinition {
    public int[][][] frameData;
    public String[] stateNames;
    public short cellWidth;
    public short cellHeight;
    public int version = 0;
    public SpriteSheet sheet;
    public String name;
    public String basePath;

    // searches outward from pos (wrapping over 8 slots) for a non-empty entry
    public int getSequenceIndex(int tileSet, int pos)
    {
        int prev, next;
        int offset = 4;
        
        // At each distance the lower slot is tried before the higher one, and i = 0 tests pos
        // twice. If nothing within 4 either way has entries, pos itself is returned.
        for (int i = 0; i <= offset; i++)
        {
            prev = Utils.mod(pos - i, 8);
            
            if (frameData[tileSet][prev].length > 0)
                return prev;
            
            next = Utils.mod(pos + i, 8);        
            
            if (frameData[tileSet][next].length > 0)
                return next;
        }
            
        return pos;
    }
}
