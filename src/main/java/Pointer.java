import java.util.Vector;

/**
 * An object that follows a queue of waypoints across the map and keeps an
 * attached widget positioned with it.
 */
public class Pointer {
	public String name;
	public String label;
	private final Position curPos = new Position();
	public final Position size = new Position();
	public final Position moveStart = new Position();
	public boolean active;
	public boolean walking = false, paused = false;
	public Vector waypoints = new Vector(); // Queue of waypoints to move to
	public int dirX = 0;
	public int portrait = 0;
	public int dirY = 1;
	public int speed = 0;
	public IntRect bounds;
	public Animator sprite;
	public Widget widget = null;
	public boolean autoAnimate = true;
	public boolean shadow = true;
	
	/**
	 * Creates a pointer with a default 32×32 hit-box.
	 */
	
	public Pointer() {
		// The default size is 32 by 32, and it also sets the hit-box size.
		this.size.column = 32;
		this.size.row = 32;
		this.speed = 1;
		this.bounds = new IntRect();
		this.setBounds(0, 0, this.size.column, this.size.row);
	}
	
	public void queueMove(Position position, int speed) {
		MoveCommand mc = new MoveCommand();
		mc.position = position;
		mc.speed = speed;
		this.waypoints.addElement(mc);
		this.walking = true;
	}
	
	public void removeMove(int index) {
		this.waypoints.removeElementAt(index);
	}
	
	/**
	 * Sets the pointer's hit-box geometry.
	 * @param x left edge
	 * @param y top edge
	 * @param width hit-box width
	 * @param height hit-box height
	 */
	
	public void setBounds(int x, int y, int width, int height) {
		// IntRect holds the box's edges, as scaleRect fills it.
		this.bounds.left = x;
		this.bounds.right = x + width;
		this.bounds.top = y;
		this.bounds.bottom = y + height;
	}
	
	// Moves toward the first queued waypoint and keeps the widget in sync
	public void update(GameMap map) {
		if (this.waypoints.size() > 0) {
			MoveCommand move = (MoveCommand) this.waypoints.elementAt(0);
			// While paused is set, the waypoint queue does not advance.
			if (!this.paused) {
				// moveStart snaps to the waypoint only when moveActor reports arrival, and that
				// waypoint is then removed.
				if (Utils.moveActor(this, this.moveStart, move.position, move.speed, map.getTileWidth(), map.getTileHeight(), map)) {
					this.moveStart.column = move.position.column;
					this.moveStart.row = move.position.row;
					this.removeMove(0);
				}

				if (this.widget != null) {
					// The widget follows curPos, not moveStart, converted with the map tile size.
					this.widget.layoutX = TileCollider.mulFixed(this.curPos.column, map.getTileWidth());
					this.widget.layoutY = TileCollider.mulFixed(this.curPos.row, map.getTileHeight());
				}
			}
		} else {
			// walking is cleared once the queue is empty; queueMove sets it again.
			this.walking = false;
		}

	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public int getStep() {
		return TileCollider.scaleForDensity(this.speed);
	}
	
	public void moveTo(int column, int row, GameMap map) {
		this.curPos.column = column;
		this.curPos.row = row;
		if (this.widget != null) {
			this.widget.layoutX = TileCollider.mulFixed(this.curPos.column, map.getTileWidth());
			this.widget.layoutY = TileCollider.mulFixed(this.curPos.row, map.getTileHeight());
		}
	}
	
	public void moveToX(int column, GameMap map) {
		this.curPos.column = column;
		if (this.widget != null) {
			this.widget.layoutX = TileCollider.mulFixed(this.curPos.column, map.getTileWidth());
		}
	}
	
	public void moveToY(int row, GameMap map) {
		this.curPos.row = row;
		if (this.widget != null) {
			this.widget.layoutY = TileCollider.mulFixed(this.curPos.row, map.getTileHeight());
		}
	}
	
	public int getX() {
		return this.curPos.column;
	}
	
	public int getY() {
		return this.curPos.row;
	}
}
