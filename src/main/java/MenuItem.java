/**
 * Holds a label, three zero-initialised integers and two initially null strings as public fields.
 */
public class MenuItem {
    public String label;
    public int current = 0;
    public int start = 0;
    public int end = 0;
    public String pendingAction = null;
    public String pendingCombine = null;
}
