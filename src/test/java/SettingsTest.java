/*
 * Opens Settings from the main menu and changes each of its three rows with the arrow keys,
 * checking each value right after the press. It then starts and leaves a new game so a save is
 * written, and reads the settings record byte by byte.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Settings: left and right change the toggle, the volume and vibration; the save keeps them. */
public class SettingsTest {
  @Test
  public void changedSettingsAreWrittenWithTheNextSave() throws Exception {
    Emulator.toMainMenu();
    Emulator.choose("mainMenu", "Settings");
    Emulator.waitScreen(4);
    assertEquals(Boolean.TRUE, Emulator.get("GameView", "walkAssist"));
    assertEquals(1, Emulator.call("SoundManager", "getVolume"));
    assertEquals(Boolean.TRUE, Emulator.call("SoundManager", "isVibrationEnabled"));
    Emulator.press(Emulator.code(Canvas.RIGHT));
    assertEquals(Boolean.FALSE, Emulator.get("GameView", "walkAssist"));
    // DOWN moves to the volume row, and LEFT lowers the volume from 1 to 0.
    Emulator.press(Emulator.code(Canvas.DOWN));
    Emulator.press(Emulator.code(Canvas.LEFT));
    assertEquals(0, Emulator.call("SoundManager", "getVolume"));
    Emulator.press(Emulator.code(Canvas.DOWN));
    Emulator.press(Emulator.code(Canvas.RIGHT));
    assertEquals(Boolean.FALSE, Emulator.call("SoundManager", "isVibrationEnabled"));
    // Key code -7 leaves Settings, as the wait for screen 3 shows; the record is only checked
    // after a game has been saved.
    Emulator.press(-7);
    Emulator.waitScreen(3);
    Emulator.newGame();
    Emulator.leaveGame();
    byte[] record = (byte[]) Emulator.call("SaveStore", "load", "DDF5_SETTINGS");
    assertEquals(0, record[0]); // volume
    assertEquals(0, record[1]); // vibration off
    assertEquals(0, record[2]); // toggle off
    assertEquals(1, record[3]); // a game is saved
  }
}
