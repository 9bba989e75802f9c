package com.ralriren.mule.controller;

import java.io.Serializable;

/**
 * Controller for playable characters.
 */
public abstract class PlayerController implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public abstract boolean isLeft();
	public abstract boolean isRight();
	public abstract boolean isUp();
	public abstract boolean isDown();
	public abstract boolean isLeftPressed();
	public abstract boolean isRightPressed();
	public abstract boolean isUpPressed();
	public abstract boolean isDownPressed();
	public abstract boolean isActionButtonPressed();
	public abstract boolean isActionButtonDown();
	public abstract boolean isRemote();

	/**
	 * By default, does nothing.
	 */
	
	public void uninstall() {		
	}
	
	/**
	 * Creates and returns a string describing the directions the player is moving to.
	 * 
	 * @return A string representation of the current movement directions.
	 * @see com.ralriren.mule.controller.PlayerController#isUp()
	 * @see com.ralriren.mule.controller.PlayerController#isDown()
	 * @see com.ralriren.mule.controller.PlayerController#isLeft()
	 * @see com.ralriren.mule.controller.PlayerController#isRight()
	 */
	
	public String getDirectionString() {		
		String s = "";
		
		if(isLeft()) {
			s += "left";
		}
		
		if(isRight()) {
			s += " right";
		}
		
		if(isUp()) {
			s += " up";
		}
		
		if(isDown()) {
			s += " down";
		}
		
		return s;
	}
}
