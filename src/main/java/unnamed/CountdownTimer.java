/*
 * Countdown clock in milliseconds with inverted pausing: while running the remaining time is
 * frozen, and while paused it counts down. So start followed by pause begins a countdown, resume
 * holds it, and pause lets it continue.
 */
package unnamed;

public class CountdownTimer {
    private long startTime;
    private long countStart;
    private boolean running;
    private long duration;

    public CountdownTimer(long duration) {
        this.duration = duration;
        this.start();
    }

    public final void start() {
        this.running = true;
        this.countStart = this.startTime = System.currentTimeMillis();
    }

    public final void reset() {
        this.countStart = 0L;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final void adjust(long value) {
        // Sets the remaining time to value, frozen if running and counting down if paused.
        this.countStart = (this.startTime = System.currentTimeMillis()) + value - this.duration;
    }

    public final long getRemaining() {
        long millis = System.currentTimeMillis();
        // Returns countStart plus duration minus now, plus the time since startTime while running,
        // clamped at 0: duration 3000, started and paused at time t, reads 2000 at t+1000.
        return (millis = this.countStart + this.duration - millis + (this.running ? millis - this.startTime : 0L)) > 0L
            ? millis
            : 0L;
    }

    public final void pause() {
        if (this.running) {
            this.running = false;
            this.countStart += System.currentTimeMillis() - this.startTime;
        }
    }

    public final void resume() {
        if (!this.running) {
            this.running = true;
            this.startTime = System.currentTimeMillis();
        }
    }

    public final boolean isRunning() {
        return this.running;
    }
}
