/**
 * Rectangle as origin plus size, not two corners.
 */
public class IntRect {
    public int left;
    public int top;
    public int width;
    public int height;
}
