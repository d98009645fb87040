import static org.junit.Assert.*;

import org.junit.Test;

/** With a save, the main menu lists Continue first and New game asks string 23 first. */
public class SavedGameMenuTest {
  @Test
  public void continueIsListedFirstAndNewGameAsksBeforeStarting() throws Exception {
    Emulator.toMainMenu();
    Object menu = Emulator.get("GameView", "mainMenu");
    // Five items without a save.
    assertEquals(5, Emulator.call(menu, "getItemCount"));
    Emulator.newGame();
    Emulator.leaveGame();
    // Leaving saved, so Continue is added at index 0.
    assertEquals(6, Emulator.call(menu, "getItemCount"));
    Emulator.assertLabel("Continue", Emulator.call(menu, "getItem", 0));
    Emulator.choose("mainMenu", "New game");
    Emulator.waitFor(() -> Emulator.get("GameView", "messageLines") != null, 5000);
    String[] lines = (String[]) Emulator.get("GameView", "messageLines");
    assertEquals(Emulator.string(23), String.join(" ", lines));
    // The question shows over the main menu, screen 3.
    assertEquals(3, Emulator.screen());
    Emulator.press(-7); // cancel keeps the menu
    assertNull(Emulator.get("GameView", "messageLines"));
    Emulator.press(-6); // asks again
    Emulator.press(-6); // confirmed
    Emulator.waitScreen(5);
    // A confirmed New game does not restore the save.
    assertEquals(Boolean.FALSE, Emulator.get("GameView", "restoreRequested"));
  }
}
