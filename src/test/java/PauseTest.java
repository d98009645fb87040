/*
 * Pauses play with '#' and checks the pause menu's items. Back returns to play; Exit opens the
 * confirmation with string 22 while the game screen stays, and confirming leads to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause: '#' opens credits, settings and exit; exit asks string 22 and returns to the menu. */
public class PauseTest {
  @Test
  public void hashPausesAndExitAsksBeforeReturningToTheMainMenu() throws Exception {
    Emulator.toMainMenu();
    Emulator.newGame();
    Emulator.press('#');
    assertEquals(1, Emulator.get("GameView", "subState"));
    Object menu = Emulator.get("GameView", "pauseMenu");
    // Three items: Credits, Settings and, after them, Exit.
    assertEquals(3, Emulator.call(menu, "getItemCount"));
    Emulator.assertLabel("Credits", Emulator.call(menu, "getItem", 0));
    Emulator.assertLabel("Settings", Emulator.call(menu, "getItem", 1));
    Emulator.press(-7); // back to play
    assertEquals(0, Emulator.get("GameView", "subState"));
    Emulator.press('#');
    Emulator.choose("pauseMenu", "Exit");
    assertEquals(Emulator.string(22), String.join(" ", (String[]) Emulator.get("GameView", "messageLines")));
    assertEquals(5, Emulator.screen());
    // -6 confirms the question; the main menu shows once screen 3 is reached.
    Emulator.press(-6);
    Emulator.waitScreen(3);
  }
}
