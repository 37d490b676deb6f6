package app.engine;

/**
 * Frame clock. tick() runs once per loop pass: it takes the time and, once started, counts a frame
 * whenever the interval has passed.
 */
public class Clock {
  /** Milliseconds at the last tick. */
  public static long currentTime;
  public static int frameCount;
  private boolean started;
  private long interval, last;

  public void start() {
    started = true;
    last = System.currentTimeMillis();
  }

  public void setInterval(long interval) {
    this.interval = interval;
  }

  public void tick() {
    currentTime = System.currentTimeMillis();
    if (started && currentTime - last >= interval) {
      frameCount++;
      last = currentTime;
    }
  }

  /** True once started. */
  public boolean isStarted() {
    return started;
  }
}
