/**
 * Pairs a position, allocated by the constructor, with a speed starting at 0.
 */
public class MoveCommand
{
    public MoveCommand()
    {
        position = new Position();
    }

    Position position;
    int speed = 0;
}
