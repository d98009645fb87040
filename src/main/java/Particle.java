public class Particle {

  public static int EFFECT_SHAKE = 0;
  public static int EFFECT_BLINK = 1;
  public static int EFFECT_RISE = 2;
  int startX;
  int startY;
  long startTime = 0L;
  long duration = 0L;
  long interval = 0L;
  int textId = 0;
  int effect = EFFECT_SHAKE;
  long stepTime = 0L;
  int offsetX = 0;
  int offsetY = 0;
  boolean shown;

  /**
   * Both start and step time are the current frame time; effect holds one of the EFFECT constants.
   */
  public Particle(int x, int y, int textId, int duration, int effect, int interval) {
    startTime = GameView.frameTime;
    stepTime = startTime;
    startX = x;
    startY = y;
    this.textId = textId;
    this.duration = duration;
    this.effect = effect;
    this.interval = interval;
    shown = true;
  }
}
