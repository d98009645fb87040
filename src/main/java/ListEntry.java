import java.util.Vector;

/**
 * A keyed list entry holding a vector of items.
 */
public class ListEntry {

  // Attributes:
  public int index = 0;
  public final String key;
  public final String value;
  public int selectedIndex = -1;
  public Vector items = new Vector();
  /**
   * count is a per-instance field starting at 0, so it is always 1 after construction.
   */
  public int count = 0;
  public int lastIndex = -1;

  /**
   * Constructor.
   *
   * @param ix0 the index
   * @param key0 the key
   * @param value0 the value
   */
  public ListEntry(int ix0, String key0, String value0) {
    index = ix0;
    key = key0;
    value = value0;
    count++;
  }
}
