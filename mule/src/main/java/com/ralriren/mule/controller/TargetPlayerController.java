/*
 * Steers an avatar through a queue of target points by setting direction flags in a
 * PlayerControllerState, which the direction queries then report; action queries answer false.
 * Each update takes the first queued target and presses the directions that still lead toward it.
 * Once none are needed, it drops that target and starts on the next in the same call.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.util.Vec2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * PlayerController interface implementation that targets the avatar to a specified target.
 */

public class TargetPlayerController extends PlayerController {

	private static final long serialVersionUID = 1L;

	private ArrayList<Target> targets;
	
	private Target target;
	
	private float targetSignX;
	private float targetSignY;
	
	private Avatar avatar;
	private PlayerControllerState state;
	
	private float targetRadius;
	
	private boolean enabled;
	
	public TargetPlayerController(Avatar avatar) {
		this(avatar, new PlayerControllerState());
	}
	
	public TargetPlayerController(Avatar avatar, PlayerControllerState state) {
		this.avatar = avatar;
		targets = new ArrayList<Target>();
		this.state = state;
		enabled = true;
		targetRadius = 0.0f;
	}

	public Vec2 addTarget(float x, float y) {
		Target newTarget = new Target(x, y); 
		targets.add(newTarget);
		return newTarget.pos;
	}
	
	public Vec2 addTarget(Vec2 pos) {
		return addTarget(pos.x, pos.y);
	}
	
	public void clearTargets() {
		target = null;
		targets.clear();
	}
	
	public int numTargets() {
		return targets.size();
	}
	
	public void setTargetRadius(float targetRadius) {
		this.targetRadius = targetRadius; 
	}
	
	public void update() {		
		if(!targets.isEmpty() && enabled) {
			if(target == null) {
				target = targets.get(0);
				// The signs are fixed when a target is chosen, so once the avatar passes the
				// target on an axis, that direction is released instead of reversed.
				targetSignX = (target.pos.x > avatar.getPosition().x) ? 1.0f : -1.0f;
				targetSignY = (target.pos.y > avatar.getPosition().y) ? 1.0f : -1.0f;
			}
				
			// Penalize all misses by the target extents.
			float dx = (target.pos.x - targetSignX * targetRadius) - avatar.getPosition().x;
			// For x, with the avatar at 0, the target at 10 and radius 2, the sign is +1 and dx is
			// 10 - 2 - 0 = 8, so right stays pressed until the avatar reaches x 8.
			float dy = (target.pos.y - targetSignY * targetRadius) - avatar.getPosition().y;
	
			// Enable a direction button if the avatar is at the other side of the X or Y penalized target
			// and on the wrong side of penalized X or Y of the target.
			
			state.setUp((targetSignY < 0) && (dy < 0));
			// Up is pressed for targets at smaller y and down for larger y, each only while the
			// avatar has not yet reached the offset point.
			state.setDown((targetSignY > 0) && (dy > 0));
			state.setRight((targetSignX > 0) && (dx > 0));
			state.setLeft((targetSignX < 0) && (dx < 0));
			
			if(state.isUp() == false && 
			   state.isDown() == false && 
			   state.isLeft() == false && 
			   state.isRight() == false) {
				// Target reached.
				target = null;
				targets.remove(0);
				// Recurses to start on the next target at once; each recursion removes one target,
				// so the depth is at most the queue length.
				update();
			}
		}
		else {
			// With no targets, or when disabled, all four directions are released.
			state.setUp(false);
			state.setDown(false);
			state.setLeft(false);
			state.setRight(false);
		}
	}	
	
	public Avatar getAvatar() {
		return avatar;
	}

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
		return state.isDown();
	}

	@Override
	public boolean isDownPressed() {
		return state.isDownPressed();
	}

	@Override
	public boolean isLeft() {
		return state.isLeft();
	}

	@Override
	public boolean isLeftPressed() {
		return state.isLeftPressed();
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isRight() {
		return state.isRight();
	}

	@Override
	public boolean isRightPressed() {
		return state.isRightPressed();
	}

	@Override
	public boolean isUp() {
		return state.isUp();
	}

	@Override
	public boolean isUpPressed() {
		return state.isUpPressed();
	}

	private static final class Target implements Serializable {		
		private static final long serialVersionUID = 1L;

		public Vec2 pos;

		public Target(float x, float y) {
			super();
			this.pos = new Vec2(x, y);
		}
	}
}
