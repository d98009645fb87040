public class Slot {
	/**
	 * -1 is the starting type before one is assigned.
	 */
	public byte type = -1;
	public int index;
	public String label = null;
	
	public Slot() {
	}
}
