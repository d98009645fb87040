/*
 * Drives each scene-script command family: every test runs one named function of the test map's
 * script on a single shared game, then checks what it left behind. Checks read script variables,
 * fields of actors, map objects and sprites, camera scroll values and the console output. Many
 * tests first wait on a flag the script sets, because walking, timers, dialogs and effects finish
 * after the run call returns. The game is static and shared, so tests see whatever state earlier
 * tests left, and mapObjects swaps in the game restored by continue. The small helpers wrap the
 * reflective lookups so the assertions stay short.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scene-script command families, each run by a function of the test map's script
 * (src/test/resources/scripts/1.txt) as a map load reaches it.
 */
public class ScriptCommandsTest {
  /**
   * The one game every test drives; mapObjects replaces it with the continued game, so any test
   * running after it uses that instance.
   */
  private static Object game;

  @BeforeClass
  public static void start() throws Exception {
    // Created once for the whole class rather than per test, so actors, objects and variables
    // persist between tests.
    game = Emulator.scriptGame();
  }

  private static int var(String name) throws Exception {
    return Emulator.var(game, name);
  }

  private static Object constants() throws Exception {
    return Emulator.get(game, "constants");
  }

  /**
   * Read again on each call instead of cached, so a test sees the map current at that moment, also
   * after a map load or continue.
   */
  private static Object map() throws Exception {
    return Emulator.get(game, "currentMap");
  }

  private static Object actor(String name) throws Exception {
    return Emulator.call(constants(), "findPointer", name);
  }

  private static Object object(String name) throws Exception {
    return Emulator.call(map(), "findWidget", name);
  }

  /**
   * Reads the tile at column x, row y of the given layer; the object checks below treat 0 as an
   * emptied cell.
   */
  private static int tile(int x, int y, int layer) throws Exception {
    return ((Integer) Emulator.call(map(), "getTile", x, y, layer)).intValue();
  }

  private static int intField(Object target, String field) throws Exception {
    return ((Number) Emulator.get(target, field)).intValue();
  }

  private static Object sprite(String name) throws Exception {
    return Emulator.call(Emulator.get(game, "spriteRenderer"), "findSprite", name);
  }

  @Test
  public void actors() throws Exception {
    Emulator.run(game, "actors");
    Emulator.waitVar(game, "actorsDone", 1);
    // Read only after actorsDone, since the script's walks complete over several frames.
    assertArrayEquals(new int[] {3, 4, 1}, new int[] {var("ax"), var("ay"), var("posOk")});
    assertTrue(var("step") > 0);
    // walked to row 7; stopped while a move to row 9 was queued; started again and arrived
    assertArrayEquals(new int[] {3, 7, 7, 3, 9}, new int[] {var("mx"), var("my"), var("py"), var("qx"), var("qy")});
    assertEquals(1, var("dirOk"));
    Object npc = actor("npc");
    // Positions are fixed point with 256 per tile: 3*256+128 = 896 is the middle of column 3, and
    // 9*256-128 = 2176 is half a tile above row 9.
    assertEquals(3 * 256 + 128, ((Integer) Emulator.call(npc, "getX")).intValue());
    assertEquals(9 * 256 - 128, ((Integer) Emulator.call(npc, "getY")).intValue());
    assertEquals(2, intField(npc, "portrait"));
    assertEquals(Boolean.FALSE, Emulator.get(npc, "autoAnimate"));
    assertEquals(1, intField(Emulator.get(npc, "sprite"), "stateIndex")); // Walk
    assertEquals(Boolean.FALSE, Emulator.get(npc, "shadow"));
    // The script handed the player role to npc, so the same object must sit in the constants'
    // player field.
    assertSame(npc, Emulator.get(constants(), "player"));
    assertEquals(Boolean.FALSE, Emulator.get(actor("hero"), "active"));

    // Runs after every npc check above, because it removes that actor and clears the player field
    // with it.
    Emulator.run(game, "actorsGone");
    assertNull(actor("npc"));
    assertNull(Emulator.get(constants(), "player"));
  }

  @Test
  public void variablesFlowAndTimers() throws Exception {
    Emulator.run(game, "flow");
    // These values are asserted before any wait, so the arithmetic and branches that set them must
    // complete within the run call.
    assertArrayEquals(new int[] {8, 1, 1, 1, 2, 1}, new int[] {var("v"), var("w"), var("eq"), var("smaller"), var("bigger"), var("called")});
    // rx and ry come from random values, so only their range 0..29 can be checked.
    assertTrue(var("rx") >= 0 && var("rx") < 30 && var("ry") >= 0 && var("ry") < 30);
    // The timers and the repeating counter finish later, so their results are read only after
    // flowDone.
    Emulator.waitVar(game, "flowDone", 1);
    // the counter script repeated until it stopped itself; waitForScript waited for that
    assertEquals(3, var("waited"));
    assertEquals(1, var("timerOk"));
    assertEquals(0, var("stoppedReads"));
    assertEquals(0, var("resetReads"));
  }

  @Test
  public void mapObjects() throws Exception {
    Emulator.run(game, "objects");
    Vector box = (Vector) Emulator.get(object("box"), "options");
    assertEquals(1, box.size()); // LOOKAT deleted, USE kept
    assertEquals("USE", Emulator.get(box.elementAt(0), "name"));
    // Checked right after run, so the script's move of the box has already taken effect.
    assertArrayEquals(new int[] {4, 5, 1}, new int[] {var("bx"), var("by"), var("boxAt")});
    // Together with the next line this traces the tile's move from (3,3) to the box's new cell
    // (4,5) on layer 1.
    assertEquals(0, tile(3, 3, 1)); // the box's tile moved with it
    assertEquals(3, tile(4, 5, 1));
    assertEquals(Boolean.TRUE, Emulator.get(object("box"), "enabled"));
    assertEquals(Boolean.TRUE, Emulator.get(object("lamp"), "enabled"));
    assertEquals(0, ((Vector) Emulator.get(object("lamp"), "options")).size());
    assertEquals(0, tile(9, 9, 0));
    assertEquals(Boolean.FALSE, Emulator.get(object("post"), "enabled"));
    assertEquals(Boolean.FALSE, Emulator.get(object("gone"), "enabled"));
    assertEquals(2, tile(5, 5, 1));
    assertEquals(0, tile(6, 6, 1)); // the block's tile went to its touch pad
    // The lamp's script and the k position are set later than the checks above, so they wait for
    // objectsDone.
    Emulator.waitVar(game, "objectsDone", 1);
    assertEquals(1, var("lampScript")); // mapObject enabled the script named like the object
    assertArrayEquals(new int[] {6, 8}, new int[] {var("kx"), var("ky")});

    // walking into the pushable block moves it
    Object pad = Emulator.call(map(), "findTouchPad", "block");
    int before = intField(Emulator.call(pad, "getPrimaryPoint"), "column");
    // Keeps RIGHT held until the pad's column passes its starting value, so the hero's walking
    // must shove the block at least one column.
    Emulator.holdUntil(Emulator.code(Canvas.RIGHT), () -> intField(Emulator.call(pad, "getPrimaryPoint"), "column") > before);

    // stepping onto the OVER pad runs its function
    Emulator.call(actor("hero"), "moveTo", 8 * 256, 6 * 256, map());
    Emulator.holdUntil(Emulator.code(Canvas.DOWN), () -> var("stepped") == 1);

    // the deleted object stays deleted when the map loads again, also after continue
    Emulator.run(game, "again");
    assertEquals(Boolean.FALSE, Emulator.get(object("gone"), "enabled"));
    Emulator.leaveGame();
    // The shared field is reassigned so later tests drive the restored game and not the one that
    // was left.
    game = Emulator.continueGame();
    // The restored screen must remember that function again was the last script run.
    assertEquals("again", Emulator.get("GameScreen", "scriptName"));
    assertEquals(Boolean.FALSE, Emulator.get(object("gone"), "enabled"));
  }

  @Test
  public void inventory() throws Exception {
    Emulator.run(game, "inventory");
    // Flags computed by the script's own item-count checks.
    assertArrayEquals(new int[] {1, 0, 1}, new int[] {var("twoCoins"), var("stillTwo"), var("noCoin")});
    Vector items = (Vector) Emulator.call(constants(), "getInventory");
    assertEquals(2, items.size());
    assertEquals("gem", Emulator.get(items.elementAt(0), "key"));
    assertEquals(2, intField(items.elementAt(0), "count")); // 1 combined + 3 - 2
    assertEquals("ring", Emulator.get(items.elementAt(1), "key"));
    assertEquals(1, intField(items.elementAt(1), "index"));
  }

  @Test
  public void dialogs() throws Exception {
    Emulator.run(game, "dialogs");
    // Dialog text appears asynchronously, so this polls for up to 5000 ms.
    Emulator.waitFor(() -> "Hello.".equals(Emulator.dialogText(game)), 5000);
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("Pick one", Emulator.dialogText(game));
    Object entry = Emulator.call(Emulator.get(game, "dialogQueue"), "current");
    // The queue's current entry carries the choice rows in the order shown.
    assertEquals("[Yes, No]", Emulator.get(entry, "rows").toString());
    // FIRE with no prior movement confirms the highlighted row, and the script then sets both the
    // map and the global yes variable.
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals(1, var("mapYes"));
    assertEquals(1, var("globalYes"));

    // the long text comes in several boxes
    Emulator.waitFor(() -> Emulator.dialogText(game) != null && Emulator.dialogText(game).startsWith("This is"), 5000);
    // Counts the boxes of the long text by pressing FIRE until the tutorial line starts; the 100
    // ms sleep lets the next box appear before the text is read again.
    int boxes = 0;
    while (Emulator.dialogText(game) != null && !Emulator.dialogText(game).startsWith("Press")) {
      boxes++;
      Emulator.press(Emulator.code(Canvas.FIRE));
      Thread.sleep(100);
    }
    assertTrue("boxes: " + boxes, boxes > 1);

    // the tutorial key: only '#' confirms
    Emulator.waitFor(() -> "Press # to go on.".equals(Emulator.dialogText(game)), 5000);
    // FIRE must leave this box in place, and only the '#' press below closes it.
    Emulator.press(Emulator.code(Canvas.FIRE));
    assertEquals("Press # to go on.", Emulator.dialogText(game));
    Emulator.press('#');
    Emulator.waitVar(game, "dialogsDone", 1);
    assertNull(Emulator.dialogText(game));
  }

  @Test
  public void sprites() throws Exception {
    Emulator.run(game, "sprites");
    Emulator.waitVar(game, "spritesDone", 1);
    assertEquals(1, var("animEnded"));
    Object spark = sprite("spark");
    assertEquals(0, intField(spark, "state")); // stopped
    assertEquals(Boolean.TRUE, Emulator.get(spark, "enabled"));
    // x and y are fixed point, so 4*256 = 1024 is tile 4 on both axes.
    assertArrayEquals(new int[] {4 * 256, 4 * 256, 2, 1}, new int[] {intField(spark, "x"), intField(spark, "y"), intField(spark, "direction"), intField(spark, "layer")});
    Object still = sprite("still");
    assertArrayEquals(new int[] {0, 1, 0}, new int[] {intField(still, "state"), intField(still, "frame"), intField(still, "stateIndex")});
    assertNull(sprite("gone2"));
    assertNotNull(Emulator.get(actor("hero"), "sprite"));
    // spritesDone was reached past setPlayerImage on an absent actor and setSprite on an absent sprite

    // a packed sheet of two rows draws the frames of its second row from the first row's regions
    DataOutputStream dat = new DataOutputStream(new FileOutputStream("target/test-classes/scripts/rows.dat"));
    // Writes nine big-endian ints into the test classes folder, which SpriteSheet then loads as
    // the resource /rows.dat.
    for (int value : new int[] {0, 0, 2, 2, 0, 0, 16, 16, 32}) {
      dat.writeInt(value);
    }
    dat.close();
    Object sheet = Emulator.cls("SpriteSheet").getConstructor(String.class, String.class, int.class, int.class).newInstance("/0.png", "/rows.dat", 0, 0);
    // Nothing is asserted here, so the test only requires that drawing frame 3 onto a 32x24 image
    // completes without throwing.
    Emulator.call(sheet, "drawFrame", Image.createImage(32, 24).getGraphics(), 0, 0, 3);
  }

  @Test
  public void camera() throws Exception {
    Emulator.run(game, "camera");
    Object start = Emulator.get("GameScreen", "pendingTarget"); // initCameraPosition(6,6)
    // 6*256 = 1536 per axis: the pending target is kept in fixed point.
    assertArrayEquals(new int[] {6 * 256, 6 * 256}, new int[] {intField(start, "column"), intField(start, "row")});
    int startX = (Integer) Emulator.call("TileCollider", "getScrollX");
    Emulator.waitVar(game, "stage", 1);
    // Each 800 ms sleep lets the camera travel before scrollX is sampled; the three samples must
    // rise toward the point, fall for the box and rise again for the guard.
    Thread.sleep(800);
    int pointX = (Integer) Emulator.call("TileCollider", "getScrollX");
    assertTrue(startX + " -> " + pointX, pointX > startX);
    Emulator.waitVar(game, "stage", 2);
    assertSame(object("box"), Emulator.get(game, "focusObject"));
    Thread.sleep(800);
    int boxX = (Integer) Emulator.call("TileCollider", "getScrollX");
    assertTrue(boxX < pointX);
    Emulator.waitVar(game, "stage", 3);
    assertSame(actor("guard"), Emulator.get(game, "focusActor"));
    Thread.sleep(800);
    assertTrue((Integer) Emulator.call("TileCollider", "getScrollX") > boxX);
    // cameraReset, then cameraShake
    Emulator.waitVar(game, "stage", 5);
    assertNull(Emulator.get(game, "focusActor"));
    Thread.sleep(100);
    // The short sleep lets cameraShake take hold; the lock must then last until cameraDone.
    assertEquals(Boolean.TRUE, Emulator.get(game, "cameraLocked"));
    Emulator.waitVar(game, "cameraDone", 1);
    assertEquals(Boolean.FALSE, Emulator.get(game, "cameraLocked"));
  }

  @Test
  public void effects() throws Exception {
    Emulator.run(game, "effects");
    assertEquals(Boolean.TRUE, Emulator.get(map(), "fxEnabled"));
    assertNotNull(Emulator.get(map(), "overlayTileset"));
    Vector effects = (Vector) Emulator.get(Emulator.get(game, "dialogQueue"), "effects");
    // Polls until three effects are queued; indices 1 and 2 are taken as blink and rise, which
    // relies on the order in which the script adds them.
    Emulator.waitFor(() -> effects.size() == 3, 5000);
    Object rise = effects.elementAt(2);
    Object blink = effects.elementAt(1);
    boolean blinked = false;
    // Samples up to 20 times at 20 ms intervals and stops early once an effect is removed; a
    // single hidden sample proves the blink toggles.
    for (int i = 0; i < 20 && effects.size() == 3; i++) {
      blinked |= Emulator.get(blink, "shown") == Boolean.FALSE;
      Thread.sleep(20);
    }
    assertTrue(blinked);
    // A negative offsetY means the rising effect has moved up from where it started.
    assertTrue(intField(rise, "offsetY") < 0);
    Emulator.waitVar(game, "fxGone", 1);
    Emulator.waitVar(game, "fxKept", 1);
    assertEquals(1, effects.size()); // the permanent one
    Emulator.waitVar(game, "effectsDone", 1);
    assertEquals(0, effects.size());
  }

  @Test
  public void audio() throws Exception {
    // Marks the console buffer's length so only lines printed by this run are searched.
    int from = Emulator.out.size();
    Emulator.run(game, "audio");
    Emulator.waitVar(game, "audioDone", 1);
    // Gives the script's last requests time to print after audioDone is set.
    Thread.sleep(300);
    String printed = Emulator.out.toString().substring(from);
    assertTrue(printed, printed.contains("AudioClip.play /3.mmf loop=-1"));
    assertTrue(printed, printed.contains("AudioClip.play /5.mmf"));
    assertTrue(printed, printed.contains("AudioClip.stop /3.mmf"));
    assertTrue(printed, printed.contains("Vibration.start duration=2"));

    // volume 0 in the settings mutes them
    Object volume = Emulator.call("SoundManager", "getVolume");
    Emulator.call("SoundManager", "setVolume", 0);
    try {
      from = Emulator.out.size();
      Emulator.run(game, "audio");
      Emulator.waitVar(game, "audioDone", 1);
      Thread.sleep(300);
      assertFalse(Emulator.out.toString().substring(from).contains("AudioClip.play"));
    }
    finally {
      Emulator.call("SoundManager", "setVolume", volume);
    }
  }

  @Test
  public void maps() throws Exception {
    Emulator.run(game, "maps");
    Emulator.waitVar(game, "arrivals", 1);
    assertEquals(1, var("lastMap"));
    assertEquals(1, var("time"));
    // Sampled before night runs, to compare with the tinted cell afterwards.
    int untinted = pixel();
    Emulator.run(game, "night");
    Emulator.waitVar(game, "arrivals", 2);
    assertEquals(3, var("time"));
    assertNotEquals(untinted, pixel());

    // the animated tile of record 4 steps through its cells
    Object animation = ((Object[]) Emulator.get(map(), "tileAnimations"))[3];
    int level = intField(animation, "level");
    // A level change within 2000 ms shows that the animation advances.
    Emulator.waitFor(() -> intField(animation, "level") != level, 2000);
  }

  /** The colour of the tileset's first cell. */
  private static int pixel() throws Exception {
    Object image = Emulator.get(Emulator.call(map(), "getView"), "image");
    int[] rgb = new int[1];
    // With offset 0, scan length 1 and a 1x1 area at (4,4), getRGB fills the single array slot
    // with that pixel.
    Emulator.call(image, "getRGB", rgb, 0, 1, 4, 4, 1, 1);
    return rgb[0];
  }
}
