import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The base class of the sound managers. Sound requests are queued and carried out by
 * {@link #update()}.
 */
public abstract class SoundManager {

  // Fix Sound Settings:
  private static int volumeSteps = -1;
  private static boolean autoRepeat = false;

  // Default Values:
  protected static final String[] mimeTypes = {"audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr",
                                               "audio/tone", "audio/iMelody", "audio/mmf" };
  protected static final String[] fileExtensions = {".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf" };

  // Array contents:
  protected int currentSound = -1;
  protected final int[] soundTypes;
  protected final MIDlet midlet;

  /**
   * The static instance used by this API
   */
  private static SoundManager player = null;

  /**
   * Game sound settings.
   */
  private static int pendingEffect = -1;
  private static int pendingMusic = -1;
  private static boolean stopRequested = false;
  private static boolean volumeDirty = true;
  private static boolean musicLoops = false;
  private static int volume = 0;
  private static int savedVolume = -1;
  private static int currentMusic = -1;
  private static boolean vibrationOn = true;
  private static int mode = 2;
  private static Random random = new Random();
  private static boolean musicChanged = false;
  private static int lastMusicId = -1;
  private static int lastEffectId = -1;
  private static int lastVolumeLevel = -1;

  /**
   * Constructor
   *
   * @param midlet0
   *          the MIDlet reference
   * @param numEffectSounds
   *          the number of effect sounds to buffer. They are numbered 0..n-1
   * @param numMusicSounds
   *          the number of music sounds to load. They are numbered n..z
   * @param largeVolume
   *          if true use 4 volume steps, otherwise 2
   * @param immediateEffects
   *          stored in the auto repeat setting
   */
  protected SoundManager(MIDlet midlet0, int numEffectSounds, int numMusicSounds, boolean largeVolume, boolean immediateEffects) {
    // The volume range is 0 to steps minus 1; the start value is steps / 2, so 1 of 0..1 or 2 of
    // 0..3.
    volumeSteps = largeVolume ? 4: 2;
    setVolume(volumeSteps / 2);

    autoRepeat = immediateEffects;

    midlet = midlet0;

    // Every clip is typed as effect (0) or music (1) by its index range.
    soundTypes = new int[numEffectSounds + numMusicSounds];
    for (int lcv = 0; lcv < numEffectSounds; lcv++)
      soundTypes[lcv] = 0; // effect
    for (int lcv = numEffectSounds; lcv < numEffectSounds + numMusicSounds; lcv++)
      soundTypes[lcv] = 1; // music
  }

  /**
   * Initialize.
   *
   * @param midlet0
   *          the MIDlet reference
   * @param numEffectSounds
   *          the number of effect sounds to buffer. They are numbered 0..n-1
   * @param numMusicSounds
   *          the number of music sounds to load. They are numbered n..n
   */
  public static void init(MIDlet midlet0, int numEffectSounds, int numMusicSounds) {
    player = new SamsungSoundPlayer(midlet0, numEffectSounds, numMusicSounds);
  }

  /**
   * Sets the mode to determine which kind of audio is currently allowed. Changing the mode while
   * playing background music will stop or replay it dependingly.
   *
   * @param m
   *          the new mode (0, 1 or 2)
   */
  public static void setMode(int m) {
    // check if the we have a change in music playing
    if (currentMusic != -1) {
      // Leaving effects-only mode queues the remembered music to start again; entering it queues a
      // stop.
      if (mode == 1 && m != 1) {
        // calling playMusic() without an explicit stop will replay
        pendingMusic = currentMusic;
      }
      else if (mode != 1 && m == 1) {
        // stop currently playing audio
        stopRequested = true;
      }
    }
    mode = m;
  }

  /**
   * Preload a music or effect sound clip
   *
   * @param sound
   *          the sound to load
   */
  public static void preload(int sound) {
    try {
      player.loadClip(sound);
    }
    catch (Throwable e) {
    } // errors can arise in emulator or device
  }

  /**
   * plays the next effect, if any, instead of the currently playing effect
   *
   * @param sound
   *          the request sound
   */
  public static void requestEffect(int sound) {
    // While muted or in music-only mode, requests are dropped, not queued; a newer request
    // replaces an unplayed one.
    if (volume > 0 && (mode == 2 || mode == 1)) {
      pendingEffect = sound;
    }
  }

  /**
   * sets the background music to play, if any.
   *
   * @param sound
   *          the sound to play
   * @param loop
   *          if true, the music will play endlessly
   */
  public static void playMusic(int sound, boolean loop) {
    // A repeated request for the current music does nothing. currentMusic is remembered even when
    // volume or mode blocks playing, so it can start later.
    if (sound != currentMusic) {
      if ((volume > 0 && (mode == 2 || mode == 0))) {
        pendingMusic = sound;
        musicLoops = loop;
      }
      currentMusic = sound;
    }
    musicChanged = false;
  }

  /**
   * Stops the background music.
   */
  public static void stopMusic() {
    stopRequested = true;
    currentMusic = -1;
    musicChanged = false;
  }

  /**
   * @return the number of volume steps
   */
  public static int getVolumeRange() {
    return volumeSteps;
  }

  /**
   * Called externally to specify a new volume level, from 0 to the number of volume steps minus
   * one.
   *
   * @param vol
   *          the actual volume level
   */
  public static void setVolume(int vol) {
    // if we've hit silence, be sure to restorePlayMusic next time, and stop
    // sound
    if (volume == 0 && vol > 0) {
      if ((mode == 2 || mode == 0)) {
        pendingMusic = currentMusic;
      }
    }
    else if (volume > 0 && vol == 0) {
      stopRequested = true;
    }
    volume = vol;
    volumeDirty = true; // all the work will be done in the update method
  }

  /**
   * Called externaly to get the current volume level Even if setMuted(true) has been called 0 will
   * not be returned, the value before the muting will instead be returned. In order to restore the
   * saved volume the setMuted(false) method should be called.
   *
   * @return the volume.
   */
  public static int getVolume() {
    int ret_val;
    // While muted the stored pre-mute volume is reported, not 0.
    if (savedVolume != -1) {
      ret_val = savedVolume;
    }
    else {
      ret_val = volume;
    }
    return ret_val;
  }

  /**
   * Called externaly to mute the sound ( and raise it again) If mute is set to true saves the
   * current volume and sets it to 0 If mute is set to false raises the volume to the previous one
   * that was set. Note that setVolume() resets the volume to the new set value both if externally
   * and internally called even if setMuted() is currently disabling the sound. Note this behaviour.
   *
   * @param mute
   *          the mute flag.
   */
  public static void setMuted(boolean mute) {
    if (mute) {
      // Muting twice keeps the first saved volume; unmuting without a mute does nothing.
      if (savedVolume == -1) {
        savedVolume = volume;
        setVolume(0);
      }
    }
    else {
      if (savedVolume != -1) {
        setVolume(savedVolume);
        savedVolume = -1;
      }
    }
  }

  /**
   * vibrations are processed directly
   *
   * @param lengthMS
   *          the vibration length in milliseconds
   */
  public static void vibrate2(int lengthMS) {
    if (vibrationOn) {
      player.vibrateDevice(lengthMS);
    }
  }

  /**
   * Called externally to enable the vibrations
   *
   * @param enabled
   *          a flag to enable or not the vibrations
   */
  public static void setVibrationEnabled(boolean enabled) {
    vibrationOn = enabled;
  }

  /**
   * Gets the vibrations status
   *
   * @return true if the vibration are enabled, false otherwise
   */
  public static boolean isVibrationEnabled() {
    return vibrationOn;
  }

  /**
   * Carries out pending stop, volume, effect and music requests. Call this method regularly.
   */
  public static void update() {
    // Requests are carried out in a fixed order: stop, volume, effect, music. A stop and new music
    // from the same frame leave the music playing.
    if (player != null) {
      if (stopRequested) {
        player.stop2();
        stopRequested = false;
      }

      if (volumeDirty) {
        // Scales the step to 0..100. Example: 4 steps, level 2 gives 66. With a single step this
        // would divide by zero.
        player.applyVolume(volume * 100 / (volumeSteps - 1));
        volumeDirty = false;
      }

      if (pendingEffect != -1) {
        player.play2(pendingEffect, 1);
        pendingEffect = -1;
      }

      if (pendingMusic != -1) {
        player.play2(pendingMusic, musicLoops ? -1 : 1);
        pendingMusic = -1;
      }

      player.flush();
    }
  }

  /* ----- protected methods ----- */

  /**
   * Loads a sound clip
   *
   * @param sound
   *          the number of the sound
   */
  public abstract void loadClip(int sound);

  /**
   * Sets the master volume, in a range between 0 and 100.
   *
   * @param vol
   */
  protected abstract void applyVolume(int vol);

  /**
   * Plays a sound from a previously {@link #loadClip} loaded clip
   * @param sound
   *          the number of the sound
   * @param n
   *          if n=-1 loop forever, otherwise 1+ is the number of repeat iterations
   */
  protected abstract void play2(int sound, int n);

  /**
   * Stops all playing music.
   */
  protected abstract void stop2();

  /**
   * Called by vibrate2
   *
   * @param lengthMS
   */
  protected void vibrateDevice(int lengthMS) {
    try {
      Display.getDisplay(midlet).vibrate(lengthMS);
    }
    catch (Exception e) {
    }
  }

  /**
   * Called at the end of update.
   */
  protected void flush() {
  }

  /**
   * @param sound
   * @return the index of the sound's file extension
   */
  protected int getSoundType(int sound) {
    // Both effects and music map to type 7.
    return soundTypes[sound] == 0 ? 7: 7;
  }

} // end class
