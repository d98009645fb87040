import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TouchPad {

  private final Vector tiles = new Vector();
  public boolean dragging = false;
  public IntRect hitBox;
  public boolean moving = false;
  public Widget object = null;
  public final String name;
  public boolean blocked = false;
  private boolean paused = false;
  public final Vector moves = new Vector();
  public boolean pushableX = false;
  public boolean pushableY = false;
  private int primaryIndex = 0;
  public boolean hideable;
  public boolean moveable;
  public boolean active = true;
  public boolean solid = false;
  public final Position moveStart = new Position();

  public TouchPad(String name, Widget widget) {
    this.name = name;
    hitBox = new IntRect();
    setHitBox(2, 2, 30, 30);
    moveable = false;
    paused = false;
    hideable = false;
    object = widget;
  }

  /**
   * Touch coordinates are stored as fixed point with 8 fractional bits; tile carries the point's
   * tile value, which selects its frame sequence.
   */
  public void addDownPoint(int touchX, int touchY, int tile) {
    Bounds point = new Bounds();
    point.layerType = 0;
    point.x = touchX << 8;
    point.y = touchY << 8;
    point.tile = tile;
    tiles.addElement(point);
    updatePrimary();
  }

  public void addUpPoint(int touchX, int touchY, int tile) {
    Bounds point = new Bounds();
    point.layerType = 1;
    point.x = touchX << 8;
    point.y = touchY << 8;
    point.tile = tile;
    tiles.addElement(point);
    updatePrimary();
  }

  /**
   * The primary point ends up as one that is at or above and left of the earlier primary in both
   * axes; ties move it to the later point.
   */
  private void updatePrimary() {
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      Bounds primary = (Bounds) tiles
              .elementAt(primaryIndex);
      if (point.x <= primary.x && point.y <= primary.y) {
        primaryIndex = i;
      }
    }
  }

  public Position hitTest(int testX, int testY, GameMap map) {
    int boundX = 0;
    int boundY = 0;
    Position result = null;
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      boundX = point.x;
      boundY = point.y;
      // 256 is one whole unit in the fixed-point scale, so each point covers a one-tile square.
      if (testX >= boundX && testX <= boundX + 256
          && testY >= boundY && testY <= boundY + 256) {
        return new Position();
      }
    }
    // With no touch points the object's layout box, converted to tile units, is tested
    // instead.
    if (tiles.size() == 0) {
      boundX = TileCollider.divFixed(object.layoutX, map
              .getTileWidth());
      boundY = TileCollider.divFixed(object.layoutY, map
              .getTileHeight());
      if (testX >= boundX
          && testX <= boundX + object.width / map.getTileWidth()
                  * 256 && testY >= boundY
          && testY <= boundY + object.height / map.getTileHeight()
                  * 256) {
        return new Position();
      }
    }
    return result;
  }

  public void moveAll(int deltaX, int deltaY, int scaleX, int scaleY) {
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      point.x += deltaX;
      point.y += deltaY;
    }
    // With points present the object follows the primary point scaled by scaleX and scaleY;
    // otherwise it moves by the raw delta.
    if (tiles.size() > 0) {
      Bounds point = (Bounds) tiles.elementAt(primaryIndex);
      object.layoutX = TileCollider.mulFixed(point.x, scaleX);
      object.layoutY = TileCollider.mulFixed(point.y, scaleY);
    }
    else {
      object.layoutX += deltaX;
      object.layoutY += deltaY;
    }
  }

  public void placeAll(int startX, int startY, int scaleX, int scaleY) {
    Position start = getPrimaryPoint();
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      // Points keep their offsets from the primary point while the group is moved to start at
      // startX, startY.
      point.x = startX + (point.x - start.column);
      point.y = startY + (point.y - start.row);
    }
    if (tiles.size() > 0) {
      Bounds point = (Bounds) tiles.elementAt(primaryIndex);
      object.layoutX = TileCollider.mulFixed(point.x, scaleX);
      object.layoutY = TileCollider.mulFixed(point.y, scaleY);
    }
    else {
      object.layoutX = startX;
      object.layoutY = startY;
    }
  }

  public Vector getTiles() {
    return tiles;
  }

  public void drawDownPoints(Graphics graphics, SpriteSheet sheet,
          GameMap map) {
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      // Only down points with a tile above 0 are drawn; tile 0 means no sprite.
      if (point.layerType != 0 || point.tile <= 0) {
        continue;
      }
      drawPoint(graphics, map, sheet, point);
    }
  }

  public void drawPoint(Graphics g, GameMap map, SpriteSheet sheet,
          Bounds point) {
    int baseFrame = point.tile;
    // Fixed point times tile size, shifted down 8, gives pixels; e.g. x 384 with 16-pixel tiles is
    // 24.
    int screenX = (point.x * map.getTileWidth() >> 8) + map.offsetX;
    int screenY = (point.y * map.getTileHeight() >> 8) + map.offsetY;
    if (Utils.isOnScreen(screenX, screenY, map.getTileWidth(), map
            .getTileHeight())) {
      // Tiles are 1-based indexes into map.tileAnimations; an animated one draws its current
      // frame, otherwise tile minus 1 is the frame.
      if (map.tileAnimations[baseFrame - 1].values != null
              && map.tileAnimations[baseFrame - 1].values.length > 0) {
        sheet.drawFrame(g, screenX, screenY, map.tileAnimations[baseFrame - 1].values[map.tileAnimations[baseFrame - 1].level]);
      }
      else {
        sheet.drawFrame(g, screenX, screenY, baseFrame - 1);
      }
    }
  }

  public void drawUpPoints(Graphics graphics, SpriteSheet sheet, GameMap map) {
    for (int i = 0; i < tiles.size(); i++) {
      Bounds point = (Bounds) tiles.elementAt(i);
      if (point.layerType != 1 || point.tile <= 0) {
        continue;
      }
      drawPoint(graphics, map, sheet, point);
    }
  }

  public void queueMove(Position target, int speed) {
    MoveCommand entry = new MoveCommand();
    entry.position = target;
    entry.speed = speed;
    moves.addElement(entry);
    moving = true;
  }

  public void processMoves(GameMap map) {
    // Only the head move is worked on; it is removed once moveBody reports arrival, and the
    // position is then snapped to the target.
    if (moves.size() > 0 && !paused) {
      MoveCommand entry = (MoveCommand) moves
              .elementAt(0);
      if (moving
              && Utils.moveBody(this, moveStart,
                      entry.position, entry.speed, map
                              .getTileWidth(), map.getTileHeight())) {
        moveStart.column = entry.position.column;
        moveStart.row = entry.position.row;
        removeMove(0);
      }
    }
    else {
      // Emptying the queue or pausing clears moving, so a later queueMove must set it
      // again.
      moving = false;
    }
  }

  public void removeMove(int index) {
    moves.removeElementAt(index);
  }

  public boolean hasMoves() {
    return moves.size() > 0;
  }

  public Position getPrimaryPoint() {
    if (tiles.size() > 0) {
      Position result = new Position();
      Bounds point = (Bounds) tiles.elementAt(primaryIndex);
      result.column = point.x;
      result.row = point.y;
      return result;
    }
    // Without touch points the primary point is the object's layout position.
    return new Position(object.layoutX, object.layoutY);
  }

  public void resume() {
    paused = false;
  }

  public void pause() {
    paused = true;
  }

  public void setHitBox(int left, int top, int right, int bottom) {
    hitBox.left = left;
    hitBox.top = top;
    hitBox.right = right;
    hitBox.bottom = bottom;
  }
}
