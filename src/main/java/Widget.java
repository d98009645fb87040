import java.util.Vector;

/**
 * A positioned game object with a caption, options and attached bounds.
 */
public class Widget {

  // Attributes:
  public int posX;
  public int posY;
  public int layoutX = 0;
  public int layoutY = 0;
  public String caption = "";
  public String label = "";
  public boolean visible = false;
  public int depth = 0;
  public Vector options = new Vector();
  public boolean enabled = true;
  private final Vector listeners;

  public boolean focused = false;

  /**
   * Constructor
   */
  public Widget() {
    listeners = new Vector();
  }

  /**
   * Add a listener
   *
   * @param l
   *          the listener (a {@link Bounds} object)
   */
  public void addListener(Bounds l) {
    listeners.addElement(l);
  }

  /**
   * Layout a object.
   *
   * @param map
   *          map reference for dimension information
   * @param newX
   *          the x-position in the map
   * @param newY
   *          the y-position in the map
   * @param section
   *          the value written to the previous positions
   */
  public void layout(GameMap map, int newX, int newY, int section) {
    // Each bound clears its old cells with section, then marks the new cells, unless the new
    // position is negative.
    for (int i = 0; i < listeners.size(); i++) {
      Bounds l = ((Bounds)listeners.elementAt(i));
      int lastX = l.x;
      int lastY = l.y;
      l.x = newX;
      l.y = newY;
      map.setTile(lastX, lastY, section, l.width);
      if (newX >= 0 && newY >= 0)
        map.setTile(l.x, l.y, l.height, l.width);
    }
    // Pixel layout comes from the cell position times the tile size.
    layoutX = newX * map.getTileWidth();
    layoutY = newY * map.getTileHeight();
  }

  /**
   * Check if the object has the specified option. For performance, use an integer as flag.
   *
   * @param key
   *          the option flag
   * @return true if object has the option
   */
  public boolean hasAction(int key) {
    for (int i = 0; i < options.size(); i++) {
      if (((ActionEntry)options.elementAt(i)).type == key)
        return true;
    }
    return false;
  }

  /**
   * Get the x-coordinate of the cell this object is within
   *
   * @param map
   *          map reference for dimension information
   * @return the x-coordinate
   */
  public int getCellX(GameMap map) {
    // Rounds to the nearest cell, with halves away from zero for negative positions. Example: tile
    // width 16, layoutX 24 gives 2; -24 gives -2.
    return layoutX >= 0 ? (layoutX + map.getTileWidth() / 2) / map.getTileWidth(): (layoutX - map.getTileWidth() / 2) / map.getTileWidth();
  }

  /**
   * Get the y-coordinate of the cell this object is within
   *
   * @param map
   *          map reference for dimension information
   * @return the y-coordinate
   */
  public int getCellY(GameMap map) {
    return layoutY >= 0 ? (layoutY + map.getTileHeight() / 2) / map.getTileHeight(): (layoutY - map.getTileHeight() / 2) / map.getTileHeight();
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object compare) {
    if (compare == null)
      return false;
    // Equality is by caption only; hashCode is not overridden to match.
    return caption.compareTo(((Widget)compare).caption) == 0;
  }
  
}
