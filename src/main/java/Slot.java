/**
 * A type byte, starting at -1, with an int and a string value.
 */
public class Slot {
	public byte type = -1;
	public int intValue;
	public String strValue = null;
	
	public Slot() {
	}
}
