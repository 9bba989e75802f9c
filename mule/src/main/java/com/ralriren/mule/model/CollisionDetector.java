/*
 * Tests every member of set A against every member of set B and passes each overlapping pair, with
 * a CollisionResult, to one callback that decides how to push them apart. Each pair is first
 * ordered by geometry type so that only circle–circle and circle–rectangle cases need code; other
 * pairings are logged. CollisionSet is a plain list of collidables that also answers point and
 * shape queries, as Avatar uses for its obstacle slowdown. For circles and solid rectangles the
 * overlap is half the penetration, pointing from the second member toward the first.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.util.Vec2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Logger;

public strictfp class CollisionDetector {
	
	private Logger logger = Logger.getLogger("mule");
	
	public interface CollisionCallback	 {
		public void collision(Collidable collidable, Collidable otherCollidable, CollisionDetector.CollisionResult r);	
	}
	
	
	public static class CollisionSet implements Serializable {
		
		private static final long serialVersionUID = 4376044233135245323L;
		
		private ArrayList<Collidable> collidables;
		
		public CollisionSet() {
			collidables = new ArrayList<Collidable>();
		}
		
		public CollisionSet(int size) {
			collidables = new ArrayList<Collidable>(size);
		}
		
		public strictfp void add(Collidable collidable) {
			collidables.add(collidable);		
		}
		
		public strictfp void addAll(CollisionSet collisionSet) {
			for(Collidable c : collisionSet.collidables) {
				collidables.add(c);
			}
		}
		
		public strictfp void remove(Collidable collidable) {
			collidables.remove(collidable);
		}
		
		public strictfp void clear() {
			collidables.clear();
		}
		
		public strictfp ArrayList<Collidable> getCollidables() {
			return collidables;
		}	
		
		/**
		 * Scans in list order and stops at the first hit; an empty set contains nothing.
		 */
		public strictfp boolean contains(float x, float y) {
			for(Collidable c : collidables) {
				if(c.contains(x, y)) return true;
			}
			return false;
		}
		
		public strictfp boolean intersects(float x, float y, Geometry g) {
			for(Collidable c : collidables) {
				if(c.intersects(x, y, g)) return true;
			}
			return false;
		}
		
		public strictfp Collidable getFirstContainer(float x, float y) {
			for(Collidable c : collidables) {
				if(c.contains(x, y)) {
					return c;
				}
			}
			return null;
		}
	}
	
	private CollisionCallback callback;
	private CollisionSet setA;
	private CollisionSet setB;
	
	public CollisionDetector(CollisionSet a, CollisionSet b, CollisionCallback cb) {
		this.setA = a;
		this.setB = b;
		this.callback = cb;
	}
	
	public void setCollisionSetA(CollisionSet a) {
		this.setA = a;
	}
	
	public void setCollisionSetB(CollisionSet b) {
		this.setB = b;
	}
	
	public static strictfp class CollisionResult {
		public Vec2 collisionPoint = new Vec2(0, 0);
		public Vec2 overlap = new Vec2(0, 0);
	}
	
	/**
	 * Visits ordered pairs, so when A and B share members each unordered pair is checked twice,
	 * once each way, and the callback can run twice for it. A collidable is never tested against
	 * itself, and one without geometry is skipped.
	 */
	public void checkCollisions() {
				
		for(Collidable collidable : setA.collidables) {			
			for(Collidable otherCollidable : setB.collidables) {				
				
				if(collidable == otherCollidable) continue;
				
				Geometry geometry = collidable.getGeometry();
				Geometry otherGeometry = otherCollidable.getGeometry();
				
				if(geometry == null || otherGeometry == null) continue;
								
				Vec2 c1 = collidable.getPosition();
				Vec2 c2 = otherCollidable.getPosition();
				
				// We can implement the same check twice (flipped), but
				// that would be prone to make errors. Instead we just swap
				// the order of the collidables if it makes sense
				boolean swap = false;
				// Enum compareTo follows declaration order, so the circle–rectangle branch below
				// relies on Circle coming before Rectangle; rectangle–rectangle pairs are only
				// logged.
				if(geometry.getType().compareTo(otherGeometry.getType()) > 0) {
					Vec2 tempC = c1; c1 = c2; c2 = tempC;
					Geometry tempG = geometry; geometry = otherGeometry; otherGeometry = tempG;
					swap = true;
				}
				
				CollisionResult cr = null;				
				
				switch(geometry.getType()) {
				
					case Circle:
						switch(otherGeometry.getType()) {
							case Circle:
								cr = checkCollision(c1, (Geometry.Circle)geometry, c2, (Geometry.Circle)otherGeometry);
								break;
							case Rectangle:
								cr = checkCollision(c1, (Geometry.Circle)geometry, c2, (Geometry.Rectangle)otherGeometry);
								break;
									
							default:
								collisionNotSupported(geometry, otherGeometry);
						};
						break;
					case Rectangle:
						switch(otherGeometry.getType()) {
							default:
								collisionNotSupported(geometry, otherGeometry);
						};
						break;
						
					default:
						collisionNotSupported(geometry, otherGeometry);
				};
				
				if(cr != null)
				{
					if(!swap)
					{
						callback.collision(collidable, otherCollidable, cr);
					}
					else
					{
						// When swapped, the callback gets the pair in geometry order, which is the
						// order the overlap was computed for.
						callback.collision(otherCollidable, collidable, cr);
					}
				}
			}
		}
	}
	
	
	/**
	 * Compares squared distance with the squared radius sum, so touching circles do not collide
	 * and the root is taken only on overlap. Example: radii 5 and 5 at (0,0) and (6,0) give dd 36
	 * < 100, penetration 10 - 6 = 4, overlap (-2, 0); moving the first by +overlap and the second
	 * by -overlap parts them.
	 */
	private CollisionResult checkCollision(Vec2 c1, Geometry.Circle g1, Vec2 c2, Geometry.Circle g2) {
				
		// Vector from c2 to c1
		float cx = c1.x - c2.x;
		float cy = c1.y - c2.y;
		
		float dd = cx * cx + cy * cy;
		float rr = (g1.getRadius() + g2.getRadius());
		rr *= rr;
		
		if(dd < rr)
		{
			CollisionResult cr = new CollisionResult();					
			cr.collisionPoint.set(0.5f * (c1.x + c2.x), 0.5f * (c1.y + c2.y));
			cr.overlap.set(cx, cy);
			cr.overlap.normalise();
			cr.overlap.scale(0.5f * ((g1.getRadius() + g2.getRadius()) - (float)Math.sqrt(dd)));
			
			return cr;
		}
		
		return null;
	}
	
	
	private CollisionResult checkCollision(Vec2 c1, Geometry.Circle g1, Vec2 c2, Geometry.Rectangle g2) {
		
		float cx = c1.x - c2.x;
		float cy = c1.y - c2.y;
		
		// A hollow rectangle is an enclosure: the circle collides when it leaves the inner area
		// shrunk by its radius, and overlap points back inside. Example: half width 50 and radius
		// 5 give a limit of 45, and cx 47 gives overlap.x -1. collisionPoint stays at the origin
		// here.
		if(g2.isHollow())
		{			
			float deltaWidth = g2.getHalfWidth() - g1.getRadius();
			float deltaHeight = g2.getHalfHeight() - g1.getRadius();
			
			if(Math.abs(cx) < deltaWidth && Math.abs(cy) < deltaHeight)
			{
				return null;
			}
			
			
			float smax = Math.max(Math.abs(cx) - deltaWidth, 0f);
			float smay = Math.max(Math.abs(cy) - deltaHeight, 0f);
			
			CollisionResult cr = new CollisionResult();
			cr.overlap.x = Math.signum(cx) * -0.5f * smax;
			cr.overlap.y = Math.signum(cy) * -0.5f * smay;
			
			return cr;
		}
		
		// A solid rectangle is tested as a box grown by the radius, so its corner regions count as
		// hits.
		float totalWidth = g1.getRadius() + g2.getHalfWidth();
		float totalHeight = g1.getRadius() + g2.getHalfHeight();
		
		if(Math.abs(cx) > totalWidth || Math.abs(cy) > totalHeight)
		{
			return null;
		}
		
		CollisionResult cr = new CollisionResult();
		
		float deltaWidth = totalWidth - Math.abs(cx);
		float deltaHeight = totalHeight - Math.abs(cy);
		
		// Push out along the axis with less penetration, by half of it, away from the rectangle's
		// centre; ties go to y. Example: radius 5, half sizes 10, cx 12 and cy 3 give penetrations
		// 3 and 12, so overlap (1.5, 0).
		if(deltaWidth < deltaHeight)
		{
			cr.overlap.x = 0.5f * Math.signum(cx) * deltaWidth;
			cr.overlap.y = 0;
		}
		else
		{
			cr.overlap.x = 0;
			cr.overlap.y = 0.5f * Math.signum(cy) * deltaHeight;
		}	
	
		return cr;
	}
	
	
	private void collisionNotSupported(Geometry g1, Geometry g2) {
		logger.severe("Collision not supported yet for " + g1.getType() + "-vs-" + g2.getType());		
	}
}
