/*
 * Blinker calls this with its new visibility on every flip and every setVisible call.
 */
package com.ralriren.mule.view;

public interface BlinkerListener {
	
	public void blink(boolean visible);
}
