import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Sound prompt: confirm switches sound on (a volume of 0 becomes half the range), back mutes. */
public class SoundPromptTest {
  @Test
  public void fireWithVolumeZeroSwitchesSoundOnAtHalfTheRange() throws Exception {
    Emulator.start();
    Emulator.waitScreen(1);
    Emulator.call("SoundManager", "setVolume", 0);
    Emulator.press(Emulator.code(Canvas.FIRE));
    Emulator.waitScreen(2);
    // Integer division: a range of 7 gives 3.
    int range = ((Integer) Emulator.call("SoundManager", "getVolumeRange")).intValue();
    assertEquals(range / 2, Emulator.call("SoundManager", "getVolume"));
  }
}
