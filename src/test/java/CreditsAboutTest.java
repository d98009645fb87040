/*
 * Drives the running game from the main menu into Credits and About and reads the lines the
 * GameView message box wrapped each item into. It then checks that the back key empties the box. A
 * second test calls the box controller's splitText directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Credits and About show their texts in the text box; the right soft key goes back. */
public class CreditsAboutTest {
  /** The lines that the text box wrapped item i into. */
  private static String text(int i) throws Exception {
    Object box = Emulator.get("GameView", "messageBox");
    // Joins item i's wrapped lines with '|', so an empty line shows up as '||' in the expected
    // text.
    return String.join("|", (String[]) Emulator.get(Emulator.call(box, "getItem", i), "values"));
  }

  @Test
  public void creditsShowString24AndAboutTheVersionFromTheJad() throws Exception {
    Emulator.toMainMenu();
    Emulator.choose("mainMenu", "Credits");
    Emulator.waitScreen(6);
    assertEquals("Credits||Game design and code:|The team||Thanks for playing!", text(0));
    // -7 is the key the class comment calls the right soft key; each screen is awaited before the
    // next menu choice.
    Emulator.press(-7);
    Emulator.waitScreen(3);
    Emulator.choose("mainMenu", "About");
    Emulator.waitScreen(7);
    assertEquals("Version 1.0.0", text(0));
    // Line breaks are turned back into spaces, so this check holds for any wrap width.
    assertEquals(Emulator.string(26), text(1).replace('|', ' '));
    Emulator.press(-7);
    Emulator.waitScreen(3);
    assertEquals(0, ((Integer) Emulator.call(Emulator.get("GameView", "messageBox"), "getItemCount")).intValue());
  }

  @Test(timeout = 20000)
  public void aCharacterWiderThanTheBoxTakesALineOfItsOwn() throws Exception {
    Emulator.start();
    Emulator.waitFor(() -> Emulator.get("GameView", "messageBox") != null, 10000);
    Object painter = Emulator.get(Emulator.get("GameView", "messageBox"), "controller");
    // With a width of 2 the two 'W's are split onto separate lines.
    assertEquals("[W, W]", Emulator.call(painter, "splitText", "WW", 2).toString());
  }
}
