package com.ralriren.mule.view;

/**
 * Transitionable
 */
public interface Transitionable {
	
	/**
	 * Draw
	 */
	public void draw();
	
}
