/**
 * Steps through the frames of a {@link SpriteDefinition} over time.
 */
public class Animator {

  // Attributes:
  public final SpriteDefinition model;
  public int x;
  public int y;
  public int direction = 0;
  public int frame = 0;
  public int frameIndex = 0;
  public int stateIndex = 0;
  public int state = 0;
  public boolean finished = false;
  public int layer = 2;
  public final String name;

  private long lastTime = 0;
  public boolean enabled = true;

  /**
   * Constructor.
   *
   * @param s0 the linked {@link SpriteDefinition} object
   * @param name0 the animator name
   */
  public Animator(SpriteDefinition s0, String name0) {
    model = s0;
    name = name0;
  }

  /**
   * Update frame according to current state and direction.
   */
  public void update() {
    if (model == null)
      return;
    // Frames advance only in state 1; other states keep the current frame.
    if (state == 1) {
      int drawnDirection = model.findDirection(stateIndex, direction);

      // timer stuff
      if (lastTime <= 0)
        lastTime = GameView.frameTime;
      if (GameView.frameTime - lastTime >= model.frameDelay) {
        frameIndex++;
        lastTime = GameView.frameTime;
      }

      // finished is set on reaching the last frame, one frame before the index wraps to 0.
      if (frameIndex >= model.frameData[stateIndex][drawnDirection].length - 1)
        finished = true;
      if (frameIndex >= model.frameData[stateIndex][drawnDirection].length)
        frameIndex = 0;

      frame = model.frameData[stateIndex][drawnDirection][frameIndex];
    }
  }

  /**
   * @param stat0
   *          the name of the state to select
   */
  public void setState(String stateName) {
    if (model == null)
      return;
    finished = false;
    // An unknown name leaves stateIndex unchanged; if names repeat, the last match wins.
    for (int i = 0; i < model.stateNames.length; i++) {
      if (stateName.equals(model.stateNames[i]))
        stateIndex = i;
    }
  }

}
