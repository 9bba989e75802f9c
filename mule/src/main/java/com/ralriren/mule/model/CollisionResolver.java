/*
 * Callbacks for CollisionDetector that turn a result's half-penetration overlap into position
 * moves for the pair.
 */
package com.ralriren.mule.model;

public abstract class CollisionResolver {
	
	public static class AvatarWallCollision implements CollisionDetector.CollisionCallback {
		@Override
		public void collision(Collidable collidable, Collidable otherCollidable, CollisionDetector.CollisionResult r) {
			// Doubles the half overlap to the full penetration and moves only the first
			// collidable, the circle after the detector's type sort, while the wall stays put.
			r.overlap.scale(2f);
			collidable.position.add(r.overlap);
		}		
	}
	
	public static class LocalAvatarCollision implements CollisionDetector.CollisionCallback {
		@Override
		public void collision(Collidable collidable, Collidable otherCollidable, CollisionDetector.CollisionResult r) {
			
			Avatar avatar = (Avatar)collidable;
			Avatar otherAvatar = (Avatar)otherCollidable;			
			
			// A walking avatar meeting an idle one takes the whole push of 1.5 times the half
			// overlap, three quarters of the penetration; when both or neither walk, each moves
			// 0.75 of the half, adding up to the same. Example: penetration 4 gives half 2, so a
			// lone walker moves 3 and a pair moves 1.5 each.
			if(!avatar.isIdle() && otherAvatar.isIdle()) { // this is walking, other is not
				r.overlap.scale(1.5f);
				collidable.position.add(r.overlap);
			} else if(avatar.isIdle() && !otherAvatar.isIdle()) {
				r.overlap.scale(1.5f);
				otherCollidable.position.sub(r.overlap);
			} else {
				r.overlap.scale(0.75f);
				collidable.position.add(r.overlap);
				otherCollidable.position.sub(r.overlap);
			}			
		}	
	}
	
	public static class RemoteAvatarCollision implements CollisionDetector.CollisionCallback {
		@Override
		public void collision(Collidable collidable, Collidable otherCollidable, CollisionDetector.CollisionResult r) {
			Avatar a = (Avatar)collidable;			
			// Only the first avatar moves, and only while it is not idle.
			if(!(a.isIdle()))
			{
				r.overlap.scale(1.5f);
				collidable.position.add(r.overlap);
			}
		}
	}
}
