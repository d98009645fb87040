/*
 * Takes the coin, leaves the game so it is saved and checks that both save records exist. It then
 * continues and compares the restored game's map, inventory, variable, position and player with
 * the state before leaving.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Leaving writes the save; Continue restores map, variables, inventory, positions, player. */
public class SaveContinueTest {
  /**
   * Lists the inventory items' keys in order, separated by single spaces.
   */
  private static String inventory(Object game) throws Exception {
    Vector items = (Vector) Emulator.call(Emulator.get(game, "constants"), "getInventory");
    String keys = "";
    for (int i = 0; i < items.size(); i++) {
      keys += Emulator.get(items.elementAt(i), "key") + " ";
    }
    return keys.trim();
  }

  @Test
  public void continueRestoresTheSavedGame() throws Exception {
    Emulator.toMainMenu();
    Object game = Emulator.newGame();
    Emulator.walkToDoor(game);
    Emulator.openActions(game);
    Emulator.cursorTo(game, 4);
    Emulator.press(Emulator.code(Canvas.FIRE)); // TAKE: the coin
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("note coin", inventory(game));
    int[] position = Emulator.playerPosition(game);
    Emulator.leaveGame();
    // Leaving writes both records; load returns null for a missing one.
    assertNotNull(Emulator.call("SaveStore", "load", "DDF5_SETTINGS"));
    assertNotNull(Emulator.call("SaveStore", "load", "DDF5_REMOVED"));

    Object restored = Emulator.continueGame();
    // Continue builds a new game object rather than resuming the old one, so equal values prove a
    // restore from the save.
    assertNotSame(game, restored);
    Object constants = Emulator.get(restored, "constants");
    assertEquals(1, Emulator.get(Emulator.get(restored, "currentMap"), "id"));
    assertEquals("note coin", inventory(restored));
    assertEquals(1, Emulator.call(Emulator.call(constants, "findInt", "gotCoin"), "intValue"));
    // Positions are 8.8 fixed point, so this compares the exact sub-tile position.
    assertArrayEquals(position, Emulator.playerPosition(restored));
    Object player = Emulator.get(constants, "player");
    assertEquals("hero", Emulator.get(player, "name"));
    assertEquals(Boolean.TRUE, Emulator.get(player, "active"));
  }
}
