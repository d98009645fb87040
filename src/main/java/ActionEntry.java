/**
 * Immutable action record: a caption, a visibility flag, and type and icon values narrowed to
 * bytes, so ints outside -128..127 wrap.
 */
public class ActionEntry
{
    public ActionEntry(String caption, int value, boolean hidden, int order)
    {
        this.name = caption;
        this.type = (byte)value;
        this.visible = hidden;
        this.icon = (byte)order;
    }
    
    public final String name;
    public final byte type;
    public final boolean visible;
    public final byte icon;
}
