public class Particle {

  public static int TYPE_PLAIN = 0;
  public static int TYPE_BOLD = 1;
  public static int TYPE_ITALIC = 2;
  int startX;
  int startY;
  long startTime = 0L;
  long duration = 0L;
  long lifeTime = 0L;
  int frame = 0;
  int speed = TYPE_PLAIN;
  long spawnTime = 0L;
  int index = 0;
  int count = 0;
  boolean alive;

  /**
   * Both start and spawn time are the current frame time; speed holds one of the TYPE constants.
   */
  public Particle(int x, int y, int frame, int duration, int speed, int lifeTime) {
    startTime = GameView.frameTime;
    spawnTime = startTime;
    startX = x;
    startY = y;
    this.frame = frame;
    this.duration = (long) duration;
    this.speed = speed;
    this.lifeTime = (long) lifeTime;
    alive = true;
  }
}
