/**
 * Holds a box's position, size and a state value.
 */
public class Bounds {
	/**
	 * state starts at 0; the other fields start at Java's default of 0.
	 */
	public int x, y, width, height, state = 0;
}
