import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Main menu: up and down move the selection; fire opens credits, settings, about, new game. */
public class MainMenuTest {
  private static int selected() throws Exception {
    return ((Integer) Emulator.call(Emulator.get("GameView", "mainMenu"), "selectedIndex")).intValue();
  }

  @Test
  public void cursorMovesAndEachItemOpensItsScreen() throws Exception {
    Emulator.toMainMenu();
    // Assumes no save, so New game is 0 and Exit 4 of five items.
    assertEquals(0, selected());
    Emulator.press(Emulator.code(Canvas.DOWN));
    assertEquals(1, selected());
    Emulator.press(Emulator.code(Canvas.UP));
    Emulator.press(Emulator.code(Canvas.UP));
    assertEquals(4, selected()); // wraps round to Exit
    // Back on New game, since choose only moves down.
    Emulator.press(Emulator.code(Canvas.DOWN));
    Emulator.choose("mainMenu", "Credits");
    Emulator.waitScreen(6);
    // -7 leaves each screen back to the menu (3).
    Emulator.press(-7);
    Emulator.waitScreen(3);
    Emulator.choose("mainMenu", "Settings");
    Emulator.waitScreen(4);
    Emulator.press(-7);
    Emulator.waitScreen(3);
    Emulator.choose("mainMenu", "About");
    Emulator.waitScreen(7);
    Emulator.press(-7);
    Emulator.waitScreen(3);
    Emulator.press(Emulator.code(Canvas.DOWN)); // wraps from Exit to New game
    Emulator.choose("mainMenu", "New game");
    Emulator.waitScreen(5);
  }
}
