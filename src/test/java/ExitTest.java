/*
 * Chooses Exit from the main menu, then waits for the sound clip to stop, the exitRequested flag
 * and the game loop thread to end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit in the main menu ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    Emulator.toMainMenu();
    Emulator.choose("mainMenu", "Exit");
    Emulator.waitFor(() -> Emulator.out.toString().contains("AudioClip.stop /0.mmf"), 5000);
    assertEquals(Boolean.TRUE, Emulator.get("MainMidlet", "exitRequested"));
    Emulator.waitFor(() -> !Emulator.gameLoopRunning(), 5000);
  }
}
