/*
 * Flips a visibility flag at a fixed rate driven by the shared frame delta and tells every
 * registered listener on each flip. setVisible forces a state, resets the phase and notifies.
 * Listeners may remove themselves during notification because the loop index lives in a field.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;

import java.util.ArrayList;

public class Blinker {

	private boolean visible;
	private float value;
	private float blinksPerSecond;
	private ArrayList<BlinkerListener> listeners;
	private int currentListener = -1;

	public Blinker(float blinksPerSecond) {
		this.blinksPerSecond = blinksPerSecond;
		listeners = new ArrayList<BlinkerListener>();
		setVisible(true);
	}

	public void addListener(BlinkerListener l) {
		listeners.add(l);
	}
	public void removeListener(BlinkerListener l) {
		int i = listeners.indexOf(l);
		listeners.remove(i);
		// keep the notification loop on track when an already notified listener is removed
		if (i <= currentListener) currentListener--;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		this.value = 0;
		notifyBlink();
	}
	public boolean isVisible() {
		return visible;
	}
	public float getSpeed() {
		return blinksPerSecond;
	}

	void update() {
		value += blinksPerSecond * Properties.mule.delta;
		// Each half unit of accumulated value is one flip. For example, at 2 blinks per second
		// with delta 0.3, value becomes 0.6, so one flip happens and 0.1 carries over.
		while (value > 0.5f) {
			value -= 0.5f;
			visible = !visible;
			notifyBlink();
		}
	}

	private void notifyBlink() {
		currentListener = 0;
		while (currentListener < listeners.size()) {
			listeners.get(currentListener).blink(visible);
			currentListener++;
		}
		currentListener = -1;
	}
}
