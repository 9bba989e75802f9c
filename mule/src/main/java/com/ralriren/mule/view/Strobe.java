/*
 * Keeps a float that sweeps back and forth between min and max at speed per unit of
 * Properties.mule.delta. It starts at max and moves down first. update advances it and carries any
 * overshoot back from the bounds. stopAt asks it to halt when a later step crosses the given
 * value, stop halts it at once, and start resumes it and drops any pending target.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;

public class Strobe {
	
	private float speed;
	private boolean decrease = true; 
	private float value;
	private float min;
	private float max;
	private float stopAt;
	private boolean doStop;
	private boolean stopped;
	
	public Strobe(float min, float max, float speed) {
		this.speed = speed;
		this.value = max;
		this.min = min;
		this.max = max;
		doStop = false;
		stopped = false;
		decrease = true;
		
		// This check runs after value has been set to max, so min must be strictly below max.
		if (min >= value) throw new IllegalArgumentException("Strobe min value is over max value in strobe.");
	}
	
	public void update() {
		if (stopped) return;
		
		// The loop spends this frame's distance, bouncing off the bounds. For example, with min 0,
		// value 0.1 and falling, a remainder of 0.3 takes value to -0.2; it is clamped to 0 with
		// 0.2 left, and the next pass rises to 0.2. A remainder of zero or less moves nothing.
		float remainder = speed * Properties.mule.delta;
		while (remainder > 0) {
			if (decrease) {
				boolean done = false;
				// The stop applies only when value begins this step at or above the target while
				// falling. If the step then reaches or passes the target, value is pinned to it
				// and the strobe is marked stopped.
				if (doStop && value >= stopAt) {
					done = true;
				}
				value -= remainder;
				if (value < min) {
					remainder = min - value;
					value = min;
					decrease = false;
				} else {
					remainder = 0;
				}
				if (done) {
					if (value <= stopAt) {
						value = stopAt;
						stopped = true;
					}
				}
			} else {
				boolean done = false;
				// This mirrors the falling case: value must begin at or below the target and reach
				// or pass it during the rise.
				if (doStop && value <= stopAt) {
					done = true;
				}
				value += remainder;
				if (value > max) {
					remainder = value - max;
					value = max;
					decrease = true;
				} else {
					remainder = 0;
				}
				if (done) {
					if (value >= stopAt) {
						value = stopAt;
						stopped = true;
					}
				}
			}
		}
	}
	
	public float getValue() {
		return value;
	}
	
	public void setValue(float value) {
		this.value = value;
	}
	
	public void start() {
		doStop = false;
		stopped = false;
	}
	
	public void stop() {
		stopped = true;
	}
	
	public void stopAt(float value) {
		stopAt = value;
		doStop = true;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public float getMin() {
		return min;
	}
	
	public float getMax() {
		return max;
	}
	
	public boolean isDecreasing() {
		return decrease;
	}
}
