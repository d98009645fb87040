import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the emulator does: org.microemu.app.Headless in this JVM with --appclasspath,
 * so the game's classes live in the emulator's MIDlet class loader. Game classes and their
 * static members are reached by reflection through that loader.
 */
public class Emulator {
  /** Everything the game and the sound stand-in print while the emulator runs. */
  public static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Null until start(); its class loader is the one every game class is looked up through.
   */
  private static MIDlet midlet;
  /**
   * Read only by the first start(), so it must be set before the game runs in this JVM.
   */
  private static boolean scripts;

  /**
   * Starts the game once in this JVM (each test class runs in a JVM of its own); the game's
   * static state lives as long as its class loader.
   */
  public static MIDlet start() throws Exception {
    if (midlet == null) {
      // Installed before the emulator starts so the game's first output is captured too; autoflush
      // lets waits on out see lines at once.
      System.setOut(new PrintStream(new TeeStream(System.out, out), true));
      List<String> args = new ArrayList<String>();
      if (scripts) {
        // Listed ahead of target/classes, so the test .msx files are found before the game's own.
        args.add("--appclasspath");
        args.add("target/test-classes/scripts");
      }
      args.addAll(java.util.Arrays.asList("--appclasspath", "target/classes", "MainMidlet", "--propertiesjad", "game.jad"));
      Headless.main(args.toArray(new String[0]));
      midlet = MIDletBridge.getCurrentMIDlet();
      // gameCanvas may still be null when main returns, and canvas() and every key press need it.
      waitFor(() -> get("MainMidlet", "gameCanvas") != null, 10000);
    }
    return midlet;
  }

  /** Ends the game loop; the game's classes stay reachable. */
  public static void stop() throws Exception {
    set("MainMidlet", "exitRequested", Boolean.TRUE);
    // The loop is not joined; the pause gives it time to see the flag.
    Thread.sleep(200);
  }

  public static Class<?> cls(String name) throws ClassNotFoundException {
    // Needs start() first. Static game state lives in the classes this loader defined, so lookups
    // must go through it.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  public static Object get(String className, String field) throws Exception {
    return field(cls(className), field).get(null);
  }

  public static Object get(Object target, String field) throws Exception {
    return field(target.getClass(), field).get(target);
  }

  public static void set(String className, String field, Object value) throws Exception {
    field(cls(className), field).set(null, value);
  }

  public static Object call(String className, String method, Object... args) throws Exception {
    return invoke(cls(className), null, method, args);
  }

  public static Object call(Object target, String method, Object... args) throws Exception {
    return invoke(target.getClass(), target, method, args);
  }

  private static Object invoke(Class<?> c, Object target, String name, Object[] args) throws Exception {
    // The first method of that name and argument count wins, subclass first. Overloads with equal
    // counts are not told apart, and reflection unboxes an Integer for an int parameter.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(c.getName() + "." + name);
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    // Private fields of superclasses are found too; a shadowing field in the subclass wins.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException(c.getName() + "." + name);
  }

  public static Canvas canvas() throws Exception {
    return (Canvas) get("MainMidlet", "gameCanvas");
  }

  /** The key code the device gives a game action, such as Canvas.UP or Canvas.FIRE. */
  public static int code(int gameAction) throws Exception {
    // Key codes differ between devices, so game actions are looked up rather than hard-coded.
    return canvas().getKeyCode(gameAction);
  }

  /** Presses and releases a key on the canvas, a few frames apart. */
  public static void press(int keyCode) throws Exception {
    call(canvas(), "keyPressed", keyCode);
    // The pauses let the game loop run a tick between press and release, so the press is seen.
    Thread.sleep(120);
    call(canvas(), "keyReleased", keyCode);
    Thread.sleep(120);
  }

  public static int screen() throws Exception {
    return ((Integer) get("GameView", "screenState")).intValue();
  }

  public static void waitScreen(int state) throws Exception {
    // Loading is waited out too, as screenState can change before the new screen is ready.
    waitFor(() -> screen() == state && !((Boolean) get("GameView", "loading")).booleanValue(), 10000);
  }

  /** From start-up through the sound prompt (sound on) and the title to the main menu. */
  public static void toMainMenu() throws Exception {
    start();
    // 1 is the sound prompt (-6 picks sound on), 2 the title, 3 the main menu.
    waitScreen(1);
    press(-6);
    waitScreen(2);
    press(code(Canvas.FIRE));
    waitScreen(3);
  }

  /** Moves a menu's cursor down to the item with that label and chooses it. */
  public static void choose(String menu, String label) throws Exception {
    Object tile = get("GameView", menu);
    // Moves down only, at most 10 times; assertLabel then fails plainly if the label was never
    // reached.
    for (int i = 0; i < 10 && !label.equals(get(call(tile, "getSelected"), "label")); i++) {
      press(code(Canvas.DOWN));
    }
    assertLabel(label, call(tile, "getSelected"));
    press(code(Canvas.FIRE));
  }

  public static void assertLabel(String label, Object item) throws Exception {
    if (!label.equals(get(item, "label"))) {
      throw new AssertionError("expected item " + label + " but was " + get(item, "label"));
    }
  }

  /** New game from the main menu, until play takes input. */
  public static Object newGame() throws Exception {
    choose("mainMenu", "New game");
    waitScreen(5);
    Object game = get("GameView", "game");
    // State 1 with a player set is play taking input.
    waitFor(() -> ((Integer) get(game, "state")).intValue() == 1 && get(get(game, "constants"), "player") != null, 10000);
    return game;
  }

  /**
   * New game with the test map and scripts of src/test/resources/scripts in front of the game's
   * own data. The scripts are kept there as text, one instruction a line (';' starts a comment),
   * and written here in the game's .msx form: an int count, then one UTF string an instruction.
   */
  public static Object scriptGame() throws Exception {
    // Both files must exist before toMainMenu starts the game with the scripts path.
    for (String name : new String[] {"0", "1"}) {
      List<String> lines = new ArrayList<String>();
      for (String line : Files.readAllLines(Paths.get("src/test/resources/scripts/" + name + ".txt"))) {
        // Blank and ';' lines are dropped before counting, so the count matches the strings
        // written.
        if (!line.isEmpty() && !line.startsWith(";")) {
          lines.add(line);
        }
      }
      DataOutputStream msx = new DataOutputStream(new FileOutputStream("target/test-classes/scripts/" + name + ".msx"));
      // Big-endian: three instructions give the bytes 0 0 0 3. Each writeUTF then writes a
      // two-byte length and the text.
      msx.writeInt(lines.size());
      for (String line : lines) {
        msx.writeUTF(line);
      }
      msx.close();
    }
    // Has no effect if the game already runs in this JVM.
    scripts = true;
    toMainMenu();
    return newGame();
  }

  /** Loads the map again with that function, as the script command loadMap does, until play resumes. */
  public static void run(Object game, String function) throws Exception {
    Object map = get(game, "currentMap");
    call("GameScreen", "setPendingMap", 1, function);
    // Waits for a new map object, so reloading the same map also counts.
    waitFor(() -> get(game, "currentMap") != map && !((Boolean) get("GameView", "loading")).booleanValue(), 10000);
  }

  /** A script's int variable (0 when absent). */
  public static int var(Object game, String name) throws Exception {
    return ((Integer) call(get(game, "constants"), "findInt", name)).intValue();
  }

  /** Waits until a script's int variable has that value. */
  public static void waitVar(Object game, String name, int value) throws Exception {
    waitFor(() -> var(game, name) == value, 10000);
  }

  /** Pause, Exit, confirm: the game is saved and the main menu shows. */
  public static void leaveGame() throws Exception {
    press('#');
    // subState 1 is the pause menu.
    waitFor(() -> ((Integer) get("GameView", "subState")).intValue() == 1, 5000);
    choose("pauseMenu", "Exit");
    // The exit question is showing; confirm answers it.
    waitFor(() -> get("GameView", "messageLines") != null, 5000);
    press(code(Canvas.FIRE));
    waitScreen(3);
  }

  /** Continue from the main menu, until the restored game takes input. */
  public static Object continueGame() throws Exception {
    choose("mainMenu", "Continue");
    waitScreen(5);
    Object game = get("GameView", "game");
    waitFor(() -> ((Integer) get(game, "state")).intValue() == 1, 10000);
    return game;
  }

  /** Opens the selected object's action column with the confirm key. */
  public static void openActions(Object game) throws Exception {
    // At most three presses; state 3 is the open action column.
    for (int i = 0; i < 3 && ((Integer) get(game, "state")).intValue() != 3; i++) {
      press(code(Canvas.FIRE));
    }
  }

  /** Holds a key until the condition holds. */
  public static void holdUntil(int keyCode, Condition c) throws Exception {
    call(canvas(), "keyPressed", keyCode);
    try {
      waitFor(c, 8000);
    }
    finally {
      call(canvas(), "keyReleased", keyCode);
      Thread.sleep(120);
    }
  }

  /** The player's position in tiles, 8.8 fixed point: {x, y}. */
  public static int[] playerPosition(Object game) throws Exception {
    Object p = get(get(game, "constants"), "player");
    return new int[] {((Integer) call(p, "getX")).intValue(), ((Integer) call(p, "getY")).intValue()};
  }

  /** Walks from the start (5,8) of map 1 left and up until the door is selected. */
  public static void walkToDoor(Object game) throws Exception {
    Object map = get(game, "currentMap");
    // 3 * 256 is tile 3 in 8.8; the start x of 5 is 1280.
    holdUntil(code(Canvas.LEFT), () -> playerPosition(game)[0] <= 3 * 256);
    holdUntil(code(Canvas.UP), () -> get(map, "selectedObject") != null);
  }

  /** The type of the action under the cursor, or -1 when none is picked. */
  public static int actionType(Object game) throws Exception {
    Object action = get(game, "pendingAction");
    return action == null ? -1 : ((Byte) get(action, "type")).intValue();
  }

  /** Moves the action column's cursor down to the action of that type. */
  public static void cursorTo(Object game, int type) throws Exception {
    // At most five presses and no check after; callers assert the type.
    for (int i = 0; i < 5 && actionType(game) != type; i++) {
      press(code(Canvas.DOWN));
    }
  }

  /** The text of the dialog box shown now, or null. */
  public static String dialogText(Object game) throws Exception {
    Object entry = call(get(game, "dialogQueue"), "current");
    return entry == null ? null : (String) get(entry, "title");
  }

  public static String string(int index) throws Exception {
    return (String) call("StringTable", "get", index);
  }

  /** Whether a thread still runs MainMidlet's game loop. */
  public static boolean gameLoopRunning() {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement e : stack) {
        // Matched by class and method name alone.
        if (e.getClassName().equals("MainMidlet") && e.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(Condition c, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        // An AssertionError fails the test like an assert; exceptions from the condition propagate
        // unchanged.
        throw new AssertionError("condition not reached in " + ms + " ms");
      }
      Thread.sleep(20);
    }
  }

  private static class TeeStream extends java.io.OutputStream {
    private final java.io.OutputStream a, b;

    TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
      this.a = a;
      this.b = b;
    }

    /**
     * Synchronized so bytes from two threads don't interleave within one write.
     */
    public synchronized void write(int c) throws java.io.IOException {
      a.write(c);
      b.write(c);
    }

    public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
      a.write(buf, off, len);
      b.write(buf, off, len);
    }
  }
}
