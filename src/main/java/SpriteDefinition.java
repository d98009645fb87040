public class SpriteDefinition {
    public int[][][] frameData;
    public String[] stateNames;
    public short cellWidth;
    public short cellHeight;
    public int frameDelay = 0;
    public SpriteSheet sheet;
    public String name;
    public String basePath;

    // searches outward from direction (wrapping over 8 slots) for a non-empty entry
    public int findDirection(int state, int direction)
    {
        int prev, next;
        int maxDistance = 4;
        
        // At each distance the lower slot is tried before the higher one, and i = 0 tests direction
        // twice. If nothing within 4 either way has entries, direction itself is returned.
        for (int i = 0; i <= maxDistance; i++)
        {
            prev = Utils.mod(direction - i, 8);
            
            if (frameData[state][prev].length > 0)
                return prev;
            
            next = Utils.mod(direction + i, 8);        
            
            if (frameData[state][next].length > 0)
                return next;
        }
            
        return direction;
    }
}
