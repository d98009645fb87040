/**
 * A menu item that can be switched on or off.
 */
public class ToggleItem extends MenuItem {

  // Attributes:
  public boolean selected = false;

}
