/**
 * A map tile: its cell position, layer, tile value and layer type.
 */
public class Bounds {
	/**
	 * layerType starts at 0; the other fields start at Java's default of 0.
	 */
	public int x, y, layer, tile, layerType = 0;
}
