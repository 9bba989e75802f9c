/*
 * Answers the PlayerController queries from the local GameInput, mapping each direction and the
 * action button to a fixed button index; isRemote is false because this player is driven from this
 * machine.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.view.GameInput;

public class InputPlayerController extends PlayerController {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not written with the model; after a model is set,
	 * UserController.setModel gives the local player a fresh controller holding the current input.
	 */
	private transient GameInput input;

	public InputPlayerController(GameInput input) {
		this.input = input;
	}

	// Button indices: 0 up, 1 down, 2 left, 3 right, 4 action.

	@Override
	public boolean isActionButtonPressed() {
		return input.isPressed(4);
	}

	@Override
	public boolean isActionButtonDown() {
		return input.isDown(4);
	}

	@Override
	public boolean isDown() {
		return input.isDown(1);
	}

	@Override
	public boolean isDownPressed() {
		return input.isPressed(1);
	}

	@Override
	public boolean isLeft() {
		return input.isDown(2);
	}

	@Override
	public boolean isLeftPressed() {
		return input.isPressed(2);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isRight() {
		return input.isDown(3);
	}

	@Override
	public boolean isRightPressed() {
		return input.isPressed(3);
	}

	@Override
	public boolean isUp() {
		return input.isDown(0);
	}

	@Override
	public boolean isUpPressed() {
		return input.isPressed(0);
	}

}
