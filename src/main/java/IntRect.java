/**
 * Rectangle as its four edges, not origin plus size.
 */
public class IntRect {
    public int left;
    public int right;
    public int top;
    public int bottom;
}
