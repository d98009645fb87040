import static org.junit.Assert.*;

import org.junit.Test;

/** New game: map 1 loads and its title shows for a few seconds. */
public class NewGameTest {
  @Test
  public void newGameLoadsMapOneAndShowsItsTitleForAFewSeconds() throws Exception {
    Emulator.toMainMenu();
    // Map 1's title is "Room".
    Object game = Emulator.newGame();
    Object map = Emulator.get(game, "currentMap");
    assertEquals(1, Emulator.get(map, "id"));
    assertEquals("Room", Emulator.call(Emulator.get(Emulator.get(game, "dialogQueue"), "texts"), "getTitle"));
    assertEquals(Boolean.TRUE, Emulator.get(game, "titleVisible"));
    // Still shown after 2 s, gone within the 4 s that follow.
    Thread.sleep(2000);
    assertEquals(Boolean.TRUE, Emulator.get(game, "titleVisible"));
    Emulator.waitFor(() -> !((Boolean) Emulator.get(game, "titleVisible")).booleanValue(), 4000);

    // a new screen size reaches the map's view on the next paint
    int height = ((Integer) Emulator.get("GameView", "screenHeight")).intValue() - 20;
    Emulator.call(Emulator.canvas(), "sizeChanged", Emulator.get("GameView", "screenWidth"), height);
    // pendingHeight back at 0 means a paint has taken the new size.
    Emulator.waitFor(() -> ((Integer) Emulator.get("GameView", "pendingHeight")).intValue() == 0, 2000);
    assertEquals(height, Emulator.get(map, "regionHeight"));
  }
}
