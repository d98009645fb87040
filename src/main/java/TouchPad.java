import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TouchPad {

  private final Vector touchPoints = new Vector();
  public boolean dragging = false;
  public IntRect viewport;
  public boolean scrollPending = false;
  public Widget cursorState = null;
  public final String name;
  public boolean pressed = false;
  private boolean paused = false;
  public final Vector pendingActions = new Vector();
  public boolean hovered = false;
  public boolean focused = false;
  private int primaryIndex = 0;
  public boolean enabled;
  public boolean visible;
  public boolean active = true;
  public boolean locked = false;
  public final Position scrollPosition = new Position();

  public TouchPad(String name, Widget state) {
    this.name = name;
    viewport = new IntRect();
    setViewport(2, 2, 30, 30);
    visible = false;
    paused = false;
    enabled = false;
    cursorState = state;
  }

  /**
   * Touch coordinates are stored as fixed point with 8 fractional bits; height carries the point's
   * type, which selects its frame sequence.
   */
  public void addDownPoint(int touchX, int touchY, int type) {
    Bounds point = new Bounds();
    point.state = 0;
    point.x = touchX << 8;
    point.y = touchY << 8;
    point.height = type;
    touchPoints.addElement(point);
    updatePrimary();
  }

  public void addUpPoint(int touchX, int touchY, int type) {
    Bounds point = new Bounds();
    point.state = 1;
    point.x = touchX << 8;
    point.y = touchY << 8;
    point.height = type;
    touchPoints.addElement(point);
    updatePrimary();
  }

  /**
   * The primary point ends up as one that is at or above and left of the earlier primary in both
   * axes; ties move it to the later point.
   */
  private void updatePrimary() {
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      Bounds primary = (Bounds) touchPoints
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
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      boundX = point.x;
      boundY = point.y;
      // 256 is one whole unit in the fixed-point scale, so each point covers a one-tile square.
      if (testX >= boundX && testX <= boundX + 256
          && testY >= boundY && testY <= boundY + 256) {
        return new Position();
      }
    }
    // With no touch points the cursor widget's layout box, converted to tile units, is tested
    // instead.
    if (touchPoints.size() == 0) {
      boundX = TileCollider.divFixed(cursorState.layoutX, map
              .getTileWidth());
      boundY = TileCollider.divFixed(cursorState.layoutY, map
              .getTileHeight());
      if (testX >= boundX
          && testX <= boundX + cursorState.posX / map.getTileWidth()
                  * 256 && testY >= boundY
          && testY <= boundY + cursorState.posY / map.getTileHeight()
                  * 256) {
        return new Position();
      }
    }
    return result;
  }

  public void moveAll(int deltaX, int deltaY, int scaleX, int scaleY) {
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      point.x += deltaX;
      point.y += deltaY;
    }
    // With points present the cursor follows the primary point scaled by scaleX and scaleY;
    // otherwise it moves by the raw delta.
    if (touchPoints.size() > 0) {
      Bounds point = (Bounds) touchPoints.elementAt(primaryIndex);
      cursorState.layoutX = TileCollider.mulFixed(point.x, scaleX);
      cursorState.layoutY = TileCollider.mulFixed(point.y, scaleY);
    }
    else {
      cursorState.layoutX += deltaX;
      cursorState.layoutY += deltaY;
    }
  }

  public void placeAll(int startX, int startY, int scaleX, int scaleY) {
    Position start = getPrimaryPoint();
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      // Points keep their offsets from the primary point while the group is moved to start at
      // startX, startY.
      point.x = startX + (point.x - start.column);
      point.y = startY + (point.y - start.row);
    }
    if (touchPoints.size() > 0) {
      Bounds point = (Bounds) touchPoints.elementAt(primaryIndex);
      cursorState.layoutX = TileCollider.mulFixed(point.x, scaleX);
      cursorState.layoutY = TileCollider.mulFixed(point.y, scaleY);
    }
    else {
      cursorState.layoutX = startX;
      cursorState.layoutY = startY;
    }
  }

  public Vector getTouchPoints() {
    return touchPoints;
  }

  public void drawDownPoints(Graphics graphics, SpriteSheet sheet,
          GameMap map) {
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      // Only down points with a type above 0 are drawn; type 0 means no sprite.
      if (point.state != 0 || point.height <= 0) {
        continue;
      }
      drawPoint(graphics, map, sheet, point);
    }
  }

  public void drawPoint(Graphics g, GameMap map, SpriteSheet sheet,
          Bounds point) {
    int baseFrame = point.height;
    // Fixed point times tile size, shifted down 8, gives pixels; e.g. x 384 with 16-pixel tiles is
    // 24.
    int screenX = (point.x * map.getTileWidth() >> 8) + map.offsetX;
    int screenY = (point.y * map.getTileHeight() >> 8) + map.offsetY;
    if (Utils.isOnScreen(screenX, screenY, map.getTileWidth(), map
            .getTileHeight())) {
      // Types are 1-based indexes into map.sequences; an animated sequence draws its current
      // frame, otherwise type minus 1 is the frame.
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
    for (int i = 0; i < touchPoints.size(); i++) {
      Bounds point = (Bounds) touchPoints.elementAt(i);
      if (point.state != 1 || point.height <= 0) {
        continue;
      }
      drawPoint(graphics, map, sheet, point);
    }
  }

  public void queueAction(Position target, int speed) {
    MoveCommand entry = new MoveCommand();
    entry.position = target;
    entry.speed = speed;
    pendingActions.addElement(entry);
    scrollPending = true;
  }

  public void processActions(GameMap map) {
    // Only the head action is worked on; it is removed once moveBody reports arrival, and the
    // position is then snapped to the target.
    if (pendingActions.size() > 0 && !paused) {
      MoveCommand entry = (MoveCommand) pendingActions
              .elementAt(0);
      if (scrollPending
              && Utils.moveBody(this, scrollPosition,
                      entry.position, entry.speed, map
                              .getTileWidth(), map.getTileHeight())) {
        scrollPosition.column = entry.position.column;
        scrollPosition.row = entry.position.row;
        removeAction(0);
      }
    }
    else {
      // Emptying the queue or pausing clears scrollPending, so a later queueAction must set it
      // again.
      scrollPending = false;
    }
  }

  public void removeAction(int eventIndex) {
    pendingActions.removeElementAt(eventIndex);
  }

  public boolean hasActions() {
    return pendingActions.size() > 0;
  }

  public Position getPrimaryPoint() {
    if (touchPoints.size() > 0) {
      Position result = new Position();
      Bounds point = (Bounds) touchPoints.elementAt(primaryIndex);
      result.column = point.x;
      result.row = point.y;
      return result;
    }
    // Without touch points the primary point is the cursor widget's layout position.
    return new Position(cursorState.layoutX, cursorState.layoutY);
  }

  public void resume() {
    paused = false;
  }

  public void pause() {
    paused = true;
  }

  public void setViewport(int left, int top, int right, int bottom) {
    viewport.left = left;
    viewport.top = top;
    viewport.right = right;
    viewport.bottom = bottom;
  }
}
