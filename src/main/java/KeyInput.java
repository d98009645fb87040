/*
 * Tracks key state per slot for a MIDP canvas. onKeyPressed and onKeyReleased map each key code to
 * a game-action slot and to its own slot in keyCodes. tick, called once per frame, ages each
 * count, so isPressed holds only on the first frame and isDown holds while the key is held.
 * Without setCanvas only the number keys 2, 4, 5, 6 and 8 reach an action slot.
 */
import javax.microedition.lcdui.Canvas;

public class KeyInput {

  /**
   * The first nine entries are the MIDP game action values in slot order: LEFT, RIGHT, UP, DOWN,
   * FIRE and GAME_A to GAME_D. From index 9 on are raw key codes, each with its own slot.
   */
  private final static int[] keyCodes = {2, 5, 1, 6, 8, 9, 10, 11, 12, -6, -7, 998, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -8};
  private final static int keyCount = keyCodes.length;
  private static int[] keyState = new int[keyCount];
  private static boolean repeatEnabled = false;
  private static boolean softLeftHeld = false;
  private static boolean softRightHeld = false;
  private static boolean fireHeld = false;
  private static int lastKeyCode = 0;
  private static int lastGameAction = 0;
  public static final String[] MODE_NAMES = {"ABC", "abc", "Abc", "123"};
  private static Canvas canvas;
  private static int lastKey = 0;
  private static int lastAction = 0;
  private final static char[][] KEY_CHARS = {{'0'}, {'1'}, {'A','B','C','2','Ä','À','Á','Â','Ã','Å','Æ','Ç'}, {'D','E','F','3','È','É','Ê','Ë'}, {'G','H','I','4','Ì','Í','Î','Ï'}, {'J','K','L','5'}, {'M','N','O','6','Ö','Ò','Ó','Ô','Õ','Ñ'}, {'P','Q','R','S','7','ß'}, {'T','U','V','8','Ü','Ù','Ú','Û'}, {'W','X','Y','Z','9','Ý'}, {' '}};

  public static boolean isShifted() {
    return false;
  }

  public static boolean isDown(int keyIndex) {
    // The mask clears bit 30, the release flag, leaving the frame count, which is 1 on the press
    // frame and grows each tick.
    return (keyState[keyIndex] & -1073741825) > 0;
  }

  public static boolean isPressed(int keyIndex) {
    return (keyState[keyIndex] & -1073741825) == 1;
  }

  public static boolean anyPressed() {
    int length = keyState.length;
    for (int i = 0; i < length; i++) {
      if ((keyState[i] & -1073741825) == 1) {
        return true;
      }
    }
    return isShifted();
  }

  public static void enableRepeat() {
    repeatEnabled = true;
  }

  public static void tick() {
    // A held key's count rises each tick, and a key with its release flag set is cleared to 0. A
    // press and release within one frame therefore still reads as pressed for that frame.
    for (int i = 0; i < keyState.length; i++) {
      if (keyState[i] > 0) {
        if ((keyState[i] & 1073741824) == 0) {
          keyState[i]++;
        }
        else {
          keyState[i] = 0;
        }
      }
    }
    lastKey = 0;
    repeatEnabled = false;
  }

  public static void onKeyPressed(int keyCode) {
    int action = mapKeyToAction(keyCode);
    if (action != -1) {
      lastAction = action;
      keyState[action] = 1;
    }
    lastKey = keyCode;
    // A digit key can set two slots: pressing 2 (code 50) sets slot 2 for up and slot 14 for its
    // own code.
    int softIndex = findSoftKeyIndex(keyCode);
    if (softIndex >= 0 && softIndex < keyCount) {
      keyState[softIndex] = 1;
    }
  }

  public static void onKeyReleased(int keyCode) {
    int action = mapKeyToAction(keyCode);
    if (action != -1) {
      keyState[action] |= 1073741824;
    }
    int softIndex = findSoftKeyIndex(keyCode);
    if (softIndex >= 0 && softIndex < keyCount) {
      keyState[softIndex] |= 1073741824;
    }
  }

  /**
   * Search the keyCodes array for a given keyCode, starting from index 9.
   * Returns the array index if found, -1 otherwise.
   */
  private static int findSoftKeyIndex(int keyCode) {
    for (int i = 9; i < keyCount; i++) {
      if (keyCode == keyCodes[i]) {
        return i;
      }
    }
    return -1;
  }

  private static int mapKeyToAction(int keyCode) {
    int action = -1;
    try {
      action = canvas.getGameAction(keyCode);
    }
    catch (Exception e) {
    }
    // These three codes only ever use their own slots in keyCodes, never an action slot.
    if (keyCode == -6 || keyCode == 998 || keyCode == -7) {
      action = -1;
    }
    if (-1 != action) {
      // Converts MIDP game actions to slot indexes, e.g. UP (1) to 2 and FIRE (8) to 4.
      switch (action) {
        case 1 :
          action = 2;
          break;
        case 2 :
          action = 0;
          break;
        case 5 :
          action = 1;
          break;
        case 6 :
          action = 3;
          break;
        case 8 :
          action = 4;
          break;
        case 9 :
          action = 5;
          break;
        case 10 :
          action = 6;
          break;
        case 11 :
          action = 7;
          break;
        case 12 :
          action = 8;
          break;
        default :
          action = -1;
          break;
      }
    }
    // The number keys 2, 4, 5, 6 and 8 map to up, left, fire, right and down, whatever the canvas
    // reports.
    switch (keyCode) {
      case 50 :
        action = 2;
        break;
      case 52 :
        action = 0;
        break;
      case 53 :
        action = 4;
        break;
      case 54 :
        action = 1;
        break;
      case 56 :
        action = 3;
        break;
    }
    switch (action) {
      case 0 :
      case 1 :
      case 2 :
      case 3 :
      case 4 :
      case 5 :
      case 6 :
      case 7 :
      case 8 :
        return action;
      default :
        return -1;
    }
  }

  public static void setCanvas(Canvas newCanvas) {
    canvas = newCanvas;
  }
}
