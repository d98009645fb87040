import static org.junit.Assert.*;

import org.junit.Test;

/** Sound prompt: the right soft key sets volume 0 and shows the title. */
public class SoundPromptOffTest {
  @Test
  public void rightSoftKeySetsVolumeZero() throws Exception {
    Emulator.start();
    Emulator.waitScreen(1);
    // Volume 1 is set first, so the 0 checked below can only come from the key.
    Emulator.call("SoundManager", "setVolume", 1);
    Emulator.press(-7);
    Emulator.waitScreen(2);
    assertEquals(0, Emulator.call("SoundManager", "getVolume"));
  }
}
