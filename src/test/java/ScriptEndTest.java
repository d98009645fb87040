/*
 * Runs the cutscene function and checks that while it lasts, held keys do not move the player and
 * the bars slide in, and that walking works once it ends. It then leaves, continues the save and
 * runs the ending function, following the fade to the main menu and checking that the save is
 * gone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** startCutscene/endCutscene and endGame, run by the test map's script. */
public class ScriptEndTest {
  @Test
  public void cutsceneThenEndGame() throws Exception {
    Object game = Emulator.scriptGame();
    Emulator.run(game, "cutscene");
    assertEquals(Boolean.TRUE, Emulator.get(game, "cutscene"));
    int[] at = Emulator.playerPosition(game);
    // Key events go straight to the canvas, and RIGHT is held for 500 ms, long enough to move the
    // player if input were accepted.
    Emulator.call(Emulator.canvas(), "keyPressed", Emulator.code(Canvas.RIGHT));
    Thread.sleep(500);
    Emulator.call(Emulator.canvas(), "keyReleased", Emulator.code(Canvas.RIGHT));
    assertArrayEquals(at, Emulator.playerPosition(game)); // no input
    assertTrue(((Integer) Emulator.get(game, "barOffset")).intValue() > 0); // the bars closed in
    Emulator.waitVar(game, "cutsceneDone", 1);
    assertEquals(Boolean.FALSE, Emulator.get(game, "cutscene"));
    Emulator.holdUntil(Emulator.code(Canvas.RIGHT), () -> Emulator.playerPosition(game)[0] > at[0]);

    // endGame over a saved game: fade-out, string 4, main menu, the save cleared
    Emulator.leaveGame();
    Object restored = Emulator.continueGame();
    Emulator.run(restored, "ending");
    // Waits until fadeStep drops below a quarter of the screen height, for example under 80 on a
    // 320-pixel screen.
    Emulator.waitFor(() -> ((Integer) Emulator.get(restored, "fadeStep")).intValue() < (Integer) Emulator.get("GameView", "screenHeight") / 4, 5000);
    assertEquals(5, Emulator.screen());
    Emulator.waitScreen(3);
    assertEquals(Boolean.FALSE, Emulator.get("GameView", "hasSave"));
    // load returns null once the game has cleared this record.
    assertNull(Emulator.call("SaveStore", "load", "DDF5_REMOVED"));
    assertEquals(5, Emulator.call(Emulator.get("GameView", "mainMenu"), "getItemCount")); // no Continue
  }
}
