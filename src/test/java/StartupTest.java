/*
 * Starts the emulator and, once the sound prompt shows, checks that loading completed all 16
 * steps, loaded the font and GUI icons, and that string 27 holds the prompt text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start: the loading bar fills, then the sound prompt shows. */
public class StartupTest {
  @Test
  public void loadingFillsTheBarThenShowsTheSoundPrompt() throws Exception {
    Emulator.start();
    Emulator.waitScreen(1);
    assertEquals(16, Emulator.get("GameView", "progressMax"));
    assertEquals(16, Emulator.get("GameView", "progress"));
    assertNotNull(Emulator.get("GameView", "fontBase"));
    assertNotNull(((Object[]) Emulator.get("GameView", "guiIcons"))[7]);
    assertEquals("Play with sound?", Emulator.string(27));
  }
}
