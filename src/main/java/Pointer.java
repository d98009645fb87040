import java.util.Vector;

/**
 * An object that follows a queue of waypoints across the map and keeps an
 * attached widget positioned with it.
 */
public class Pointer {
	public String hint;
	public String label;
	private final Position curPos = new Position();
	public final Position scale = new Position();
	public final Position target = new Position();
	public boolean active;
	public boolean pending = false, paused = false;
	public Vector waypoints = new Vector(); // Queue of waypoints to move to
	public int elapsed = 0;
	public int delay = 0;
	public int speed = 1;
	public int viewY = 0;
	public IntRect bounds;
	public Animator anchor;
	public Widget widget = null;
	public boolean enabled = true;
	public boolean visible = true;
	
	/**
	 * Creates a pointer with a default 32×32 hit-box.
	 */
	
	public Pointer() {
		// The default scale is 32 by 32, and it also sets the hit-box size.
		this.scale.column = 32;
		this.scale.row = 32;
		this.viewY = 1;
		this.bounds = new IntRect();
		this.setBounds(0, 0, this.scale.column, this.scale.row);
	}
	
	public void queueMove(Position position, int step) {
		MoveCommand mc = new MoveCommand();
		mc.position = position;
		mc.index = step;
		this.waypoints.addElement(mc);
		this.pending = true;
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
				// newPos snaps to the target only when moveActor reports arrival, and that
				// waypoint is then removed.
				if (Utils.moveActor(this, this.target, move.position, move.index, map.getTileWidth(), map.getTileHeight(), map)) {
					this.target.column = move.position.column;
					this.target.row = move.position.row;
					this.removeMove(0);
				}

				if (this.widget != null) {
					// The widget follows curPos, not newPos, converted with the map tile size.
					this.widget.layoutX = TileCollider.mulFixed(this.curPos.column, map.getTileWidth());
					this.widget.layoutY = TileCollider.mulFixed(this.curPos.row, map.getTileHeight());
				}
			}
		} else {
			// pending is cleared once the queue is empty; queueMove sets it again.
			this.pending = false;
		}

	}
	
	public void setPhase(int viewY) {
		this.viewY = viewY;
	}
	
	public int getPhase() {
		return TileCollider.scaleForDensity(this.viewY);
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
