/*
 * Shuts the application down when an exit, OK or cancel command fires, by calling
 * destroyApp(false) on the object ErrorAlert.getOwner returns for the stored alert; other command
 * types are ignored.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class ExitCommandListener implements CommandListener {
  private final ErrorAlert owner;

  ExitCommandListener(ErrorAlert owner0) {
    owner = owner0;
  }

  public void commandAction(Command c, Displayable d) {
    switch (c.getCommandType()) {
    case Command.EXIT:
    case Command.OK:
    case Command.CANCEL:
      ErrorAlert.getOwner(owner).destroyApp(false);
      break;
    }
  }
}
