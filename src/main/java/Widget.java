import java.util.Vector;

/**
 * A positioned game object with a caption, options and attached bounds.
 */
public class Widget {

  // Attributes:
  public int width;
  public int height;
  public int layoutX = 0;
  public int layoutY = 0;
  public String caption = "";
  public String label = "";
  public boolean nearby = false;
  public int depth = 0;
  public Vector options = new Vector();
  public boolean enabled = true;
  private final Vector tiles;

  public boolean over = false;

  /**
   * Constructor
   */
  public Widget() {
    tiles = new Vector();
  }

  /**
   * Add a map tile that moves with the object
   *
   * @param l
   *          the tile (a {@link Bounds} object)
   */
  public void addTile(Bounds tile) {
    tiles.addElement(tile);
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
   * @param clearValue
   *          the value written to the previous positions
   */
  public void layout(GameMap map, int newX, int newY, int clearValue) {
    // Each tile clears its old cells with clearValue, then marks the new cells, unless the new
    // position is negative.
    for (int i = 0; i < tiles.size(); i++) {
      Bounds tile = ((Bounds)tiles.elementAt(i));
      int lastX = tile.x;
      int lastY = tile.y;
      tile.x = newX;
      tile.y = newY;
      map.setTile(lastX, lastY, clearValue, tile.layer);
      if (newX >= 0 && newY >= 0)
        map.setTile(tile.x, tile.y, tile.tile, tile.layer);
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
