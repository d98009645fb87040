/**
 * Plain mutable holder with public fields; index starts at -1, values null, duration zero.
 */
public class PlayerState {
    public boolean enabled = false;
    public int index = -1;
    public int[] values = null;
    public int count = 0;
    public int level = 0;
    public long timestamp = 0;
    public long duration;
}
