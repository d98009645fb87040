public class MoveCommand
{
    public MoveCommand()
    {
        // config starts as a fresh Position, and index starts at 0.
        config = new Position();
    }

    Position config;
    int index = 0;
}
