package com.ralriren.mule.model;

import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.ActorSprite;

/**
 * The actor trails its avatar through a ring buffer of past positions. It shows the position the
 * avatar had numPos updates earlier.
 */
public abstract class FollowActor extends Actor {
	private static final long serialVersionUID = 1L;

	protected Avatar followedAvatar;
	protected Vec2[] positions;
	private int circularIndex;
	private Vec2 oldPosition = new Vec2(), newPosition = new Vec2(),
			velocity = new Vec2();

	// Constantly updated to see if this actor is in the shop as well as the avatar we're following
	protected boolean inShop;

	public FollowActor(Avatar followedAvatar, int numPos) {
		// A null avatar is tolerated
		if (followedAvatar != null) {
			this.followedAvatar = followedAvatar;
			inShop = followedAvatar.isInShop();
		}
		positions = new Vec2[numPos];
		for (int n = 0; n < numPos; n++) {
			positions[n] = new Vec2();
		}
	}

	protected void updateFollow() {
		if (followedAvatar == null) {
			return;
		}
		// Crossing into or out of the shop resets the trail. Otherwise the actor would walk
		// through old positions on the other side.
		if (inShop != followedAvatar.isInShop()) {
			clearPositions();
			inShop = followedAvatar.isInShop();
		}
		// If we're idle, stay where you are, but don't change direction
		if (followedAvatar.isIdle()) {
			getSprite().setIdle(true);
		} else {
			oldPosition.set(position);
			// Check for positions buffer; if it's set up, we're using a buffer to follow the player
			if (positions.length > 0) {
				// The slot being read is the oldest one. It is overwritten below with the avatar's
				// current position.
				setPosition(positions[circularIndex]);
				int previousIndex = circularIndex - 1;
				if (previousIndex < 0) {
					previousIndex = positions.length - 1;
				}
				// If the previous position we saved is our followed avatar's current position, stop.
				if (positions[previousIndex].equals(followedAvatar.getPosition())) {
					getSprite().setIdle(true);
				} else {
					positions[circularIndex].set(followedAvatar.getPosition());
					circularIndex++;
					if (circularIndex >= positions.length) {
						circularIndex = 0;
					}
					// Figure out if we're moving or idle
					newPosition.set(position);
					velocity.set(newPosition);
					velocity.sub(oldPosition);
					// Float.MIN_VALUE makes any nonzero movement count. Direction is only updated
					// when the actor actually moved.
					if (velocity.lengthSquared() > Float.MIN_VALUE) {
						setDirection(ActorSprite.Direction.get(velocity.x, velocity.y));
						getSprite().setIdle(false);
					} else {
						getSprite().setIdle(true);
					}
				}
			} else {
				// No buffer, so just follow the avatar
				setPosition(followedAvatar.getPosition());
				setDirection(followedAvatar.getDirection());
			}
		}
	}

	/**
	 * Fills every slot with the avatar's position so the actor starts directly on it with no
	 * trail. Without an avatar, the buffer is left unchanged.
	 */
	protected void clearPositions() {
		circularIndex = 0;
		if (followedAvatar != null) {
			setPosition(followedAvatar.getPosition());
			setDirection(followedAvatar.getDirection());
			for (int n = 0; n < positions.length; n++) {
				positions[n].set(followedAvatar.getPosition());
			}
		}
	}

	@Override
	public boolean isInShop() {
		return inShop;
	}
}
