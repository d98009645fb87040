/*
 * Starts a game and then reports a failure through MainMidlet.setError. It checks that the display
 * switches to an Alert holding string 31 and that no thread still runs the game loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** A failure during play shows the alert with string 31; its command ends the app. */
public class ErrorAlertTest {
  @Test
  public void aFailureShowsTheAlertAndItsCommandEndsTheApp() throws Exception {
    Emulator.toMainMenu();
    Emulator.newGame();
    Display display = Display.getDisplay(Emulator.start());
    Emulator.call("MainMidlet", "setError", new RuntimeException("test failure"));
    Emulator.waitFor(() -> display.getCurrent() instanceof Alert, 5000);
    Alert alert = (Alert) display.getCurrent();
    assertEquals(Emulator.string(31), alert.getString());
    assertFalse(Emulator.gameLoopRunning());
    CommandListener listener = (CommandListener) Emulator.get(alert, "listener");
    // Calls the alert's listener directly with DISMISS_COMMAND; the app's ending then shows as a
    // sound clip stop in the captured output.
    listener.commandAction(Alert.DISMISS_COMMAND, (Displayable) alert);
    Emulator.waitFor(() -> Emulator.out.toString().contains("AudioClip.stop /"), 5000);
  }
}
