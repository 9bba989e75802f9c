package com.ralriren.mule.view;

import org.newdawn.slick.Graphics;

/**
 * Transition between two Transitionables
 */
public abstract class Transition {

	/**
	 * Updates the transition.
	 * 
	 * @param delta elapsed time
	 */
	public abstract void update(float delta);
	
	/**
	 * @return true if the transition is complete, false otherwise
	 */
	public abstract boolean isComplete();
	
	/**
	 * Draws the transition.
	 * 
	 * @param a contents of a
	 * @param b contents of b
	 * @param graphics graphics
	 */
	abstract void draw(Transitionable a, Transitionable b, Graphics graphics);
	
}
