import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The inventory: look, use, use-with and combine run the items' and the object's Functions. */
public class InventoryTest {
  private static Object game;

  /** Opens the inventory on a slot and an action type, confirms, and returns the line spoken. */
  private static String act(int slot, int actionType) throws Exception {
    // -7 opens the inventory from play; state 2 is the inventory.
    if (((Integer) Emulator.get(game, "state")).intValue() != 2) {
      Emulator.press(-7);
    }
    assertEquals(2, Emulator.get(game, "state"));
    Object carousel = Emulator.get(game, "scrollMenu");
    // At most four steps, the direction worked out anew each time toward the slot.
    for (int i = 0; i < 4 && ((Integer) Emulator.call(carousel, "getSelected")).intValue() != slot; i++) {
      boolean right = ((Integer) Emulator.call(carousel, "getSelected")).intValue() < slot;
      Emulator.press(Emulator.code(right ? Canvas.RIGHT : Canvas.LEFT));
    }
    Emulator.cursorTo(game, actionType);
    assertEquals(actionType, Emulator.actionType(game));
    Emulator.press(Emulator.code(Canvas.FIRE));
    // Read while the dialog shows; the second confirm closes it.
    String said = Emulator.dialogText(game);
    Emulator.press(Emulator.code(Canvas.FIRE));
    return said;
  }

  @Test
  public void itemActionsRunTheirFunctions() throws Exception {
    Emulator.toMainMenu();
    game = Emulator.newGame();
    Emulator.walkToDoor(game);
    Emulator.openActions(game);
    Emulator.cursorTo(game, 4);
    Emulator.press(Emulator.code(Canvas.FIRE)); // TAKE: the coin
    Emulator.press(Emulator.code(Canvas.FIRE));
    // slot 0 is the note, slot 1 the coin
    assertEquals("A shiny coin.", act(1, 0));
    assertEquals("I can't use the coin on its own.", act(1, 1));
    assertEquals("The coin does not fit the lock.", act(1, 2));
    String unanswered = act(0, 2);
    // Either line is accepted here.
    assertTrue(unanswered, Arrays.asList("That does not work.", "Nothing happens.").contains(unanswered));

    // an unanswered use-with comes back to the inventory; combine: the first confirm picks the
    // second item, the next runs both Functions
    assertEquals(2, Emulator.get(game, "state"));
    // After act(0, 2) the cursor sits on slot 0; RIGHT moves to the coin and 5 is combine.
    Emulator.press(Emulator.code(Canvas.RIGHT));
    Emulator.cursorTo(game, 5);
    Emulator.press(Emulator.code(Canvas.FIRE));
    // The first confirm only starts picking the second item.
    assertEquals(Boolean.TRUE, Emulator.get(game, "targetingMode"));
    // LEFT picks the note as the second item.
    Emulator.press(Emulator.code(Canvas.LEFT));
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("I fold the coin into the note.", Emulator.dialogText(game));
  }
}
