/**
 * Measures time on the shared GameView.frameTime clock: start() marks a start once, stop() halts
 * it, and getElapsed() reports the time since the start, or zero once stopped.
 */
public class StopWatch {
    public String label = "";
    private long startTime = 0;
    public long elapsed = 0;
    private boolean running = false;
    private int accumulated = 0;

    public void start() {
        if (!this.running) {
            this.startTime = GameView.frameTime;
            this.running = true;
        }
    }

    public long getElapsed() {
        if (this.running) {
            this.elapsed = (GameView.frameTime - this.startTime) + this.accumulated;
        } else {
            // A stopped watch reports zero, not the last span it measured.
            this.elapsed = 0;
        }
        return this.elapsed;
    }

    public void stop() {
        this.startTime = GameView.frameTime;
        this.running = false;
    }
}
