import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Title: the prompt blinks, the title music is asked for, any key opens the main menu. */
public class TitleTest {
  @Test
  public void titleBlinksPlaysClipZeroLoopingAndAnyKeyOpensTheMenu() throws Exception {
    Emulator.start();
    Emulator.waitScreen(1);
    // The left soft key answers the sound prompt.
    Emulator.press(-6);
    Emulator.waitScreen(2);
    assertTrue(Emulator.out.toString().contains("AudioClip.play /0.mmf loop=-1"));
    Set<Object> phases = new HashSet<Object>();
    // Samples for about one second, 40 times 25 ms. A blink shows up as at least two phase values.
    for (int i = 0; i < 40; i++) {
      phases.add(Emulator.get("GameView", "blinkPhase"));
      Thread.sleep(25);
    }
    assertTrue("blink phases " + phases, phases.size() > 1);
    Emulator.press('1');
    Emulator.waitScreen(3);
  }
}
