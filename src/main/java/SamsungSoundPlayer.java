/*
 * Plays sounds through the Samsung AudioClip and Vibration classes for SoundManager, keeping one
 * clip per sound number in a static array. Only one clip plays at a time, because play2 first
 * stops the clip tracked in currentSound.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import javax.microedition.midlet.MIDlet;

/**
 * An implementation of the class {@link SoundManager} for SamsungLib.
 */
public class SamsungSoundPlayer extends SoundManager {

  // Attributes:
  private static AudioClip[] clips;

// == methods ====================================================

  public SamsungSoundPlayer(MIDlet midlet, int numEffectSounds, int numMusicSounds) {
    super(midlet, numEffectSounds, numMusicSounds, false, false);
    clips = new AudioClip[numEffectSounds + numMusicSounds];
  }

  public void play2(int sound, int loopCount) {
    try {
      stop2();
      currentSound = sound;
      // A loopCount of -1 comes from SoundManager.update for looping music; effects pass 1.
      clips[sound].play(loopCount, 3);
    }
    catch (Exception e) {
    }
  }

  public void stop2() {
    try {
      if (currentSound != -1) {
        clips[currentSound].stop();
      }
    }
    catch (Exception e) {
    }
    // currentSound is reset even when stop throws, so a failing clip is not stopped again.
    currentSound = -1;
  }

  public void loadClip(int sound) {
    if (clips[sound] == null) {
      // With the inherited getSoundType, every sound maps to 7, so sound 3 loads "/3.mmf".
      int type = getSoundType(sound);
      if (type == 7) {
        clips[sound] = new AudioClip(1, "/" + sound + fileExtensions[7]);
      }
      else if (type == 2) {
        clips[sound] = new AudioClip(2, "/" + sound + fileExtensions[2]);
      }
      else if (type == 0) {
        clips[sound] = new AudioClip(3, "/" + sound + fileExtensions[0]);
      }
    }
  }

  // volume changes are ignored by this player
  public void applyVolume(int vol) {
  }

  public void vibrateDevice(int lengthMS) {
    if (Vibration.isSupported()) {
      try {
        // Milliseconds are turned into tenths of a second with a minimum of 1: 250 ms gives 2, and
        // 50 ms gives 1.
        Vibration.start(Math.max(1, lengthMS / 100), 3);
      }
      catch (Exception e) {
      }
    }
  }

  public String toString() {
    return "Samsung_SoundLib";
  }

} // end class SamsungSoundPlayer
