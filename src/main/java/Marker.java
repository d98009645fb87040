/**
 * Holds a marker's position and kind, narrowed to short and byte.
 */
public class Marker {

  short posX;
  short posY;
  byte kind;
  private final BitmapFont font;

  public Marker(BitmapFont font, int x, int y, int kind) {
    this.font = font;
    posX = (short) x;
    posY = (short) y;
    this.kind = (byte) kind;
  }
}
