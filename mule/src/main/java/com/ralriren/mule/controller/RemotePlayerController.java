/*
 * Stands for players whose input is not read on this machine. Every direction and action query
 * answers false, so local code never moves them, and isRemote answers true. UserController
 * installs it for each player whose user number is not the local one.
 */
package com.ralriren.mule.controller;

/**
 * PlayerController interface implementation which always returns
 * false to all action inquiries.
 */

public class RemotePlayerController extends PlayerController {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isActionButtonPressed() {
		return false;
	}

	@Override
	public boolean isActionButtonDown() {
		return false;
	}

	@Override
	public boolean isDown() {
		return false;
	}

	@Override
	public boolean isDownPressed() {
		return false;
	}

	@Override
	public boolean isLeft() {
		return false;
	}

	@Override
	public boolean isLeftPressed() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public boolean isRight() {
		return false;
	}

	@Override
	public boolean isRightPressed() {
		return false;
	}

	@Override
	public boolean isUp() {
		return false;
	}

	@Override
	public boolean isUpPressed() {
		return false;
	}

}
