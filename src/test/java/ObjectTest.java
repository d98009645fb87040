/*
 * Starts a new game, walks to the door and runs each of its actions through the action column. It
 * checks the dialog texts, the speaker, a choice row and the inventory after TAKE. The game's
 * state field tells which mode play is in: 1 when play takes input, 3 with the column open, and 4
 * while a dialog shows.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The door: the action column runs its Function in 1.msx; dialogs, choices and TAKE. */
public class ObjectTest {
  private static int state(Object game) throws Exception {
    return ((Integer) Emulator.get(game, "state")).intValue();
  }

  /**
   * String.valueOf turns the boxed action type into text, so it can be compared with "0" or "1"
   * whatever its boxed type.
   */
  private static String action(Object game) throws Exception {
    return String.valueOf(Emulator.get(Emulator.get(game, "pendingAction"), "type"));
  }

  @Test
  public void actionsOnTheDoorRunItsFunction() throws Exception {
    Emulator.toMainMenu();
    Object game = Emulator.newGame();
    Emulator.walkToDoor(game);
    assertEquals("door", Emulator.get(Emulator.get(Emulator.get(game, "currentMap"), "selectedObject"), "caption"));
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals(3, state(game));
    assertEquals("0", action(game)); // opens on LOOKAT
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals(4, state(game));
    assertEquals("A wooden door.", Emulator.dialogText(game));
    // The dialog entry's owner is the speaking object, whose label names the speaker.
    Object speaker = Emulator.get(Emulator.call(Emulator.get(game, "dialogQueue"), "current"), "owner");
    assertEquals("Hero", Emulator.get(speaker, "label"));
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals(1, state(game));

    // USE sits below LOOKAT in the column (drawn bottom-up, lowest bit lowest)
    Emulator.openActions(game);
    // One step down moves from LOOKAT (type 0) to USE (type 1).
    Emulator.press(Emulator.code(Canvas.DOWN));
    assertEquals("1", action(game));
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("It is locked.", Emulator.dialogText(game));
    Emulator.press(Emulator.code(Canvas.FIRE));

    // TALKTO offers a choice; the chosen choice's function runs
    Emulator.openActions(game);
    // cursorTo presses down at most five times until the pending action has type 3.
    Emulator.cursorTo(game, 3);
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("Hello? Anybody there?", Emulator.dialogText(game));
    Object entry = Emulator.call(Emulator.get(game, "dialogQueue"), "current");
    assertEquals("[Knock, Leave]", Emulator.get(entry, "rows").toString());
    // Confirming at once picks the first row, Knock, whose function gives the next line.
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("Knock knock. Nobody answers.", Emulator.dialogText(game));
    Emulator.press(Emulator.code(Canvas.FIRE));

    // TAKE puts the coin into the inventory
    Emulator.openActions(game);
    Emulator.cursorTo(game, 4);
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("I found a coin under the door.", Emulator.dialogText(game));
    Emulator.press(Emulator.code(Canvas.FIRE));
    Vector inventory = (Vector) Emulator.call(Emulator.get(game, "constants"), "getInventory");
    // Two items: the one the game starts with at index 0 and the coin just taken at index 1.
    assertEquals(2, inventory.size());
    assertEquals("coin", Emulator.get(inventory.elementAt(1), "key"));
  }
}
