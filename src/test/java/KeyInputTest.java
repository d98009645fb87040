import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** KeyInput's mapping of the canvas's key codes to the game's key slots. */
public class KeyInputTest {
  /**
   * Read from the running canvas before the loop is stopped.
   */
  private static int left, right, up, downKey, fire;

  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
    left = Emulator.code(Canvas.LEFT);
    right = Emulator.code(Canvas.RIGHT);
    up = Emulator.code(Canvas.UP);
    downKey = Emulator.code(Canvas.DOWN);
    fire = Emulator.code(Canvas.FIRE);
    Emulator.stop(); // the game loop would tick the keys away between two reads
  }

  /**
   * Calls KeyInput directly, with no canvas or loop between.
   */
  private static void down(int keyCode) throws Exception {
    Emulator.call("KeyInput", "onKeyPressed", keyCode);
  }

  private static void up(int keyCode) throws Exception {
    Emulator.call("KeyInput", "onKeyReleased", keyCode);
  }

  private static boolean pressed(int slot) throws Exception {
    return ((Boolean) Emulator.call("KeyInput", "isPressed", slot)).booleanValue();
  }

  private static boolean isDown(int slot) throws Exception {
    return ((Boolean) Emulator.call("KeyInput", "isDown", slot)).booleanValue();
  }

  /** Presses a key and returns the slots that read as pressed. */
  private static String slotsOf(int keyCode) throws Exception {
    String slots = "";
    down(keyCode);
    // Checks slots 0 to 24; every pressed one is listed, comma-separated.
    for (int i = 0; i < 25; i++) {
      if (pressed(i)) {
        slots += (slots.length() > 0 ? "," : "") + i;
      }
    }
    // Release and tick clear the key, so the next call starts with nothing held.
    up(keyCode);
    Emulator.call("KeyInput", "tick");
    return slots;
  }

  @Test
  public void gameActionsDigitsAndSoftKeysReachTheirSlots() throws Exception {
    assertEquals("0", slotsOf(left));
    assertEquals("1", slotsOf(right));
    assertEquals("2", slotsOf(up));
    assertEquals("3", slotsOf(downKey));
    assertEquals("4", slotsOf(fire));
    // A digit reaches its direction slot and a slot of its own at 12 plus the digit: '4' gives 0
    // and 16.
    assertEquals("2,14", slotsOf('2'));
    assertEquals("0,16", slotsOf('4'));
    assertEquals("4,17", slotsOf('5'));
    assertEquals("1,18", slotsOf('6'));
    assertEquals("3,20", slotsOf('8'));
    // '0' gives only 12, which is 12 plus 0.
    assertEquals("12", slotsOf('0'));
    // The soft keys: -6 reaches 9 and -7 reaches 10.
    assertEquals("9", slotsOf(-6));
    assertEquals("10", slotsOf(-7));
    assertEquals("22", slotsOf('#'));
    assertEquals("23", slotsOf('*'));
  }

  @Test
  public void aHeldKeyIsPressedOnlyInItsFirstFrameAndAReleaseClearsItAtTheNextTick() throws Exception {
    // pressed holds only until the first tick; isDown lasts while the key is held.
    down(-6);
    assertTrue(pressed(9));
    Emulator.call("KeyInput", "tick");
    assertFalse(pressed(9));
    assertTrue(isDown(9));
    up(-6);
    assertTrue(isDown(9)); // the released flag is only acted on at the next tick
    Emulator.call("KeyInput", "tick");
    assertFalse(isDown(9));
    // pressed and released within one frame is still seen once
    down('#');
    up('#');
    assertTrue(pressed(22));
    Emulator.call("KeyInput", "tick");
    assertFalse(pressed(22));
  }
}
