/**
 * A named sequence of animation frames.
 */
public class Sequence {

  // Attributes:
  public final short typeCode;
  public String name;
  public Slot[] frames = null;
  public boolean dirty = false;

  private byte currentPos = 0;

  /**
   * @param name0
   *          the sequence name
   * @param type
   *          type code
   * @param animSize
   *          number of frame slots to allocate
   */
  public Sequence(String name0, int type, int animSize) {
    name = name0;
    // The type is narrowed to a short, so values outside the short range wrap.
    typeCode = (short)type;
    // With a size of 0 frames stays null, hasFrames returns false and append throws.
    if (animSize != 0) {
      frames = new Slot[animSize];
      for (int i=0; i<animSize; i++)
        frames[i] = new Slot();
    }
  }


  /**
   * expand sequence by adding a frame entry
   * @param frame number of frame
   */
  public void append(int frame) {
    // Writes into the next preallocated slot; more calls than the allocated size throw, and the
    // position is a byte, so it wraps after 127.
    frames[currentPos++].type = (byte)frame;
  }

  /**
   * @return <code>true</code> if this sequence has frames defined
   */
  public boolean hasFrames() {
    return frames != null;
  }

}
