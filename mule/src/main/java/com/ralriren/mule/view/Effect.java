/*
 * Base for visual effects updated and drawn each frame until finished.
 */
package com.ralriren.mule.view;

public abstract class Effect {

	public abstract void update();
	
	public abstract void draw();
	
	public abstract boolean isFinished();
}
