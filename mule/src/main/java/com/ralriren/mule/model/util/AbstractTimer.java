/*
 * A read-only view shared by the local Timer and NetworkTimer countdowns.
 */
package com.ralriren.mule.model.util;

public abstract class AbstractTimer {

  public abstract float getTime();


  public abstract boolean isStarted();


  public abstract boolean isFinished();


  public abstract boolean isPaused();
}
