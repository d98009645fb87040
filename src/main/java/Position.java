/**
 * Mutable column and row pair; the no-argument constructor starts at 0, 0, and toString prints
 * both.
 */
public class Position {

    public int column;
    public int row;

    public Position(final int c, final int r) {
        column = c;
        row = r;
    }

    public Position() {
        column = 0;
        row = 0;
    }

    @Override
    public String toString() {
        return "Position " + column + " : " + row;
    }
}
