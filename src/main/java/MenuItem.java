public class MenuItem {
    /**
     * Position and state are plain public fields, defaulting to 0 or null.
     */
    public String label;
    public int row = 0;
    public int column = 0;
    public int state = 0;
    public String iconPath = null;
    public String actionName = null;
}
