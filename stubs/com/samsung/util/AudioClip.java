package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung handset's com.samsung.util.AudioClip (a device API, not available
 * off the handset). It plays nothing: it opens the clip's resource, keeps whether it plays and
 * prints one line for each request, so a run shows what the game asked for.
 */
public class AudioClip {
  private final String path;
  private boolean playing = false;

  /**
   * Fails with an unchecked exception when the resource is missing, as a handset does.
   */
  public AudioClip(int type, String path) {
    InputStream in = AudioClip.class.getResourceAsStream(path);
    if (in == null) {
      throw new IllegalArgumentException("AudioClip: no resource " + path);
    }
    try {
      in.close();
    }
    catch (IOException e) {
    }
    this.path = path;
  }

  public void play(int loop, int volume) {
    playing = true;
    System.out.println("AudioClip.play " + path + " loop=" + loop + " volume=" + volume);
  }

  public void stop() {
    playing = false;
    System.out.println("AudioClip.stop " + path);
  }
}
