/*
 * Holds a player's controller input as ten boolean flags: held buttons and the presses of one
 * update, each with a getter and a setter. The actuators write to it by setting flags to true,
 * readers poll the getters, and clear drops every flag at once.
 */
package com.ralriren.mule.controller;

import java.io.Serializable;

/**
 * The buttons a player controller holds down (up, down, left, right, actionButtonDown) and
 * the presses of one update (the ...Pressed flags).
 */
public class PlayerControllerState implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Held states. The auction actuator sets up and down to move its bid or entry, and the land
	 * grant actuators set actionButtonDown to claim a tile.
	 */
	private boolean up;
	private boolean down;
	private boolean left;
	private boolean right;
	/**
	 * Press flags. The auction actuator sets upPressed and downPressed during the countdown to
	 * pick the buyer or seller side.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean actionButtonPressed;
	private boolean actionButtonDown;

	/**
	 * Resets held and pressed flags alike. The actuators shown only ever pass true, so this call
	 * or a setter given false is what releases their buttons.
	 */
	public void clear() {
		up = false;
		down = false;
		left = false;
		right = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		actionButtonPressed = false;
		actionButtonDown = false;
	}

	public boolean isUp() {
		return up;
	}

	public void setUp(boolean up) {
		this.up = up;
	}

	public boolean isDown() {
		return down;
	}

	public void setDown(boolean down) {
		this.down = down;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public boolean isUpPressed() {
		return upPressed;
	}

	public void setUpPressed(boolean upPressed) {
		this.upPressed = upPressed;
	}

	public boolean isDownPressed() {
		return downPressed;
	}

	public void setDownPressed(boolean downPressed) {
		this.downPressed = downPressed;
	}

	public boolean isLeftPressed() {
		return leftPressed;
	}

	public void setLeftPressed(boolean leftPressed) {
		this.leftPressed = leftPressed;
	}

	public boolean isRightPressed() {
		return rightPressed;
	}

	public void setRightPressed(boolean rightPressed) {
		this.rightPressed = rightPressed;
	}

	public boolean isActionButtonPressed() {
		return actionButtonPressed;
	}

	public void setActionButtonPressed(boolean actionButtonPressed) {
		this.actionButtonPressed = actionButtonPressed;
	}

	public boolean isActionButtonDown() {
		return actionButtonDown;
	}

	public void setActionButtonDown(boolean actionButtonDown) {
		this.actionButtonDown = actionButtonDown;
	}
}
