/*
 * Hides the canvas during play by showing another Form, then shows the canvas again. It checks the
 * volume is stashed and muted, and that a notice waits for a key before the volume comes back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Hidden, the game is muted; shown again during play, a notice waits for a key. */
public class HideShowTest {
  @Test
  public void hidingMutesAndShowingDuringPlayShowsTheNotice() throws Exception {
    Emulator.toMainMenu();
    Emulator.newGame();
    Display display = Display.getDisplay(Emulator.start());
    display.setCurrent(new Form("other"));
    // Hiding is seen once savedVolume holds the former volume 1, with volume itself set to 0.
    Emulator.waitFor(() -> ((Integer) Emulator.get("SoundManager", "savedVolume")).intValue() == 1, 5000);
    assertEquals(0, Emulator.get("SoundManager", "volume"));
    display.setCurrent(Emulator.canvas());
    Emulator.waitFor(() -> Emulator.get("GameView", "messageLines") != null, 5000);
    String[] lines = (String[]) Emulator.get("GameView", "messageLines");
    assertEquals(Emulator.string(20) + " " + Emulator.string(21), String.join(" ", lines));
    // Any key, here '1', clears the notice; savedVolume returns to -1 and the volume to 1.
    Emulator.press('1');
    assertNull(Emulator.get("GameView", "messageLines"));
    assertEquals(-1, Emulator.get("SoundManager", "savedVolume"));
    assertEquals(1, Emulator.get("SoundManager", "volume"));
  }
}
