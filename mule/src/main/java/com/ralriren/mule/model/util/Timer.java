package com.ralriren.mule.model.util;

/**
 * A strictfp countdown timer. It is started with a total time in seconds,
 * ticked down with tick(...) and calls finished() when the time runs out.
 */
public strictfp class Timer extends AbstractTimer {

  private static final long serialVersionUID = 1L;

  // The total time the timer was started with (set in start(...))
  private float total;

  // The remaining time
  private float time;

  // Status variable, see isStarted().
  private boolean started;

  // Status variable, see isFinished().
  private boolean finished;


  /**
   * Called when the timer is finished.
   */
  public void finished() {
  }


  /**
   * Back to the not-started state; tick does nothing until the next start.
   */
  public final void reset() {
    total = 0;
    time = 0;
    started = false;
    finished = false;
  }


  /**
   * Starts the timer with time seconds.
   */
  public final void start(float total) {
    // Restarting clears finished, so finished() can fire again for the new run.
    this.total = total;
    this.time = total;
    started = true;
    finished = false;
  }


  /**
   * Ticks the timer down if the timer is running. Fires finished event if
   * the timer is finished.
   */
  public final void tick(final float delta) {
    if(!started || finished)
      return;
    // Overshoot is clamped to 0. finished() runs once per start, because later ticks return early.
    time -= delta;
    if(time <= 0) {
      time = 0;
      finished = true;
      finished();
    }
  }


  /**
   * Sets the timer to zero and calls finished(). Does nothing if the timer
   * is not started or it's already finished.
   */
  public void stop() {
    if(!started || finished)
      return;
    time = 0;
    finished = true;
    finished();
  }


  /**
   * Whether the timer has run out or been stopped since it was started.
   */
  @Override
  public final boolean isFinished() {
    return finished;
  }


  @Override
  public final boolean isStarted() {
    return started;
  }


  @Override
  public final float getTime() {
    return time;
  }


  /**
   * Leaves finished and started as they are. A positive time set after finishing is not ticked
   * down until start is called again.
   */
  public final void setTime(float time) {
    this.time = time;
  }


  public float getTotal() {
    return total;
  }


  @Override
  public boolean isPaused() {
    // Plain timers cannot be paused.
    return false;
  }
}
