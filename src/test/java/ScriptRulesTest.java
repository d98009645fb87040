import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the scene scripts rest on, run by the test map's function "rules". */
public class ScriptRulesTest {
  @Test
  public void nestingWaitsRepeatAndVariableArguments() throws Exception {
    Object game = Emulator.scriptGame();
    // The asserts follow run with no wait for a variable.
    Emulator.run(game, "rules");
    // if/else/endif: an inner block is skipped with its own else; the outer else pairs correctly
    assertArrayEquals(new int[] {2, 1, 2}, new int[] {Emulator.var(game, "r1"), Emulator.var(game, "r2"), Emulator.var(game, "r3")});
    // ifObjectPosition opens a block too: its endif does not close the false block around it
    assertEquals(0, Emulator.var(game, "r4"));
    // a wait in a function drops the rest of it; the caller goes on
    assertEquals(1, Emulator.var(game, "before"));
    assertEquals(0, Emulator.var(game, "after"));
    // repeat restarts a function until its step budget (6, the header's step included) is used up
    assertEquals(3, Emulator.var(game, "reps"));
    // #name reads an int variable, an absent one reads 0, any other text 0
    assertArrayEquals(new int[] {4, 8, 0, 0}, new int[] {Emulator.var(game, "x"), Emulator.var(game, "n"), Emulator.var(game, "y"), Emulator.var(game, "z")});
    // The player ends at tile (8, 3), at 256 per tile.
    assertArrayEquals(new int[] {8 * 256, 3 * 256}, Emulator.playerPosition(game));
  }
}
