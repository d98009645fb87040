package com.samsung.util;

/**
 * Stand-in for the Samsung handset's com.samsung.util.Vibration (a device API, not available
 * off the handset). It vibrates nothing: it keeps whether a vibration was started and prints one
 * line for each request.
 */
public class Vibration {
  private static boolean started = false;

  public static boolean isSupported() {
    // Fixed true here. A handset reports whether it supports vibration.
    return true;
  }

  public static void start(int duration, int strength) {
    started = true;
    System.out.println("Vibration.start duration=" + duration + " strength=" + strength);
  }

  public static boolean isStarted() {
    return started;
  }
}
