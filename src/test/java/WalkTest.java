/*
 * Starts a new game and drives the hero with key events sent to the canvas, reading his position
 * in fixed point (256 per tile) and the sprite's state name and direction. Holding left must walk
 * him until a wall holds him inside column 0, and the digits 6 and 2 then walk him right and up
 * while the map's vertical offset follows.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Walking: keys move the player, walls block, Walk/Idle and the facing follow the movement. */
public class WalkTest {
  private static Object game, anchor;

  private static String stateName() throws Exception {
    String[] names = (String[]) Emulator.get(Emulator.get(anchor, "model"), "stateNames");
    // stateIndex indexes the model's stateNames, so the test compares names rather than raw
    // numbers.
    return names[((Integer) Emulator.get(anchor, "stateIndex")).intValue()];
  }

  @Test
  public void keysWalkTheHeroUntilAWallStopsHim() throws Exception {
    Emulator.toMainMenu();
    game = Emulator.newGame();
    anchor = Emulator.get(Emulator.get(Emulator.get(game, "constants"), "player"), "sprite");
    assertEquals("Idle", stateName());
    int[] start = Emulator.playerPosition(game);
    assertArrayEquals(new int[] {5 * 256, 8 * 256}, start);

    // held left: Walk, facing left, until the wall on layer index 1 stops him
    Emulator.call(Emulator.canvas(), "keyPressed", Emulator.code(Canvas.LEFT));
    Thread.sleep(300);
    assertEquals("Walk", stateName());
    assertEquals(2, Emulator.get(anchor, "direction"));
    // 2500 ms is enough to reach the wall; two readings taken 300 ms apart must match, which
    // proves he stopped.
    Thread.sleep(2500);
    int[] stopped = Emulator.playerPosition(game);
    Thread.sleep(300);
    assertArrayEquals(stopped, Emulator.playerPosition(game));
    Emulator.call(Emulator.canvas(), "keyReleased", Emulator.code(Canvas.LEFT));
    // A value strictly between 0 and 256 means he stopped within column 0, short of its left edge.
    assertTrue("stopped at " + stopped[0], stopped[0] > 0 && stopped[0] < 256);
    assertEquals(start[1], stopped[1]);
    Thread.sleep(200);
    assertEquals("Idle", stateName());
    assertEquals(2, Emulator.get(anchor, "direction")); // kept when he stops

    // digit 6 walks right, 2 up; the camera follows
    Object map = Emulator.get(game, "currentMap");
    int offsetY = ((Integer) Emulator.get(map, "offsetY")).intValue();
    Emulator.holdUntil('6', () -> Emulator.playerPosition(game)[0] > 2 * 256);
    assertEquals(6, Emulator.get(anchor, "direction"));
    // y falls when he walks up, so he must pass above row 3 (below 768).
    Emulator.holdUntil('2', () -> Emulator.playerPosition(game)[1] < 3 * 256);
    assertEquals(4, Emulator.get(anchor, "direction"));
    assertTrue(((Integer) Emulator.get(map, "offsetY")).intValue() > offsetY);
  }
}
