/*
 * Shapes for collision tests that store only their size, never a position, so every test takes the
 * shape's centre (x, y) from the caller. Each subclass reports its kind and tests whether a point
 * lies inside it. intersects sorts the pair by kind so that one branch handles circle against
 * rectangle in either order; any other pairing throws. The strictfp modifier gives the same float
 * results on every platform.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.util.Vec2;

import java.io.Serializable;

public abstract strictfp class Geometry implements Serializable
{	
	static enum GeometryType
	{
		Circle,
		Rectangle,
	}
	
	private static final long serialVersionUID = 1L;

	public abstract GeometryType getType();
	public abstract boolean contains(Vec2 point, float x, float y);
	
	/**
	 * Grows the rectangle's half-extents by the circle's radius and checks the point against the
	 * grown box, so its corners stay square rather than rounded; halfWidth 10 and radius 4 give a
	 * box reaching 14 either side of x.
	 */
	public boolean intersects(Vec2 point, float x, float y, Geometry geom)
	{
		Geometry a = this, b = geom;
		// Ordering by ordinal puts Circle before Rectangle, so a rectangle-circle call reaches the
		// same branch as a circle-rectangle call.
		if(a.getType().ordinal() > b.getType().ordinal())
		{
			Geometry t = a;
			a = b;
			b = t;
		}
		if(a.getType() == GeometryType.Circle && b.getType() == GeometryType.Rectangle)
		{
			Circle circle = (Circle)a;
			Rectangle rect = (Rectangle)b;
			
			float width = rect.halfWidth + circle.radius;
			float height = rect.halfHeight + circle.radius;
			
			if(point.x < x - width) return false;
			if(point.x > x + width) return false;
			if(point.y < y - height) return false;
			if(point.y > y + height) return false;
			
			return true;
		}
		
		throw new RuntimeException("Geometry intersection not implemented yet");
	}

	public static strictfp class Circle extends Geometry
	{
		private static final long serialVersionUID = 1L;
		
		float radius;
		
		public Circle(float radius)
		{
			this.radius = radius;
		}

		@Override
		public GeometryType getType()
		{
			return GeometryType.Circle;
		}

		public float getRadius()
		{
			return radius;
		}

		public void setRadius(float radius)
		{
			this.radius = radius;
		}

		@Override
		public boolean contains(Vec2 point, float x, float y)
		{
			float xd = point.x - x;
			float yd = point.y - y;

			// Compares squared lengths to avoid a square root; a point exactly on the rim counts
			// as inside.
			return xd*xd + yd*yd <= radius*radius;
		}
	}
	
	public static strictfp class Rectangle extends Geometry
	{
		private static final long serialVersionUID = 1L;
		
		// Stored as half width/height
		float halfWidth;
		float halfHeight;
		boolean hollow;
		
		/**
		 * Converts a top-left corner and full size to the centre-based form: x 10 with width 20
		 * gives centre x 20 and half-width 10.
		 */
		public static Collidable createCollidable(float x, float y, float width, float height)
		{
			return new Collidable(
					x + width/2,
					y + height/2,
					new Rectangle(width/2, height/2, false));
		}

		public Rectangle(float halfWidth, float halfHeight, boolean hollow)
		{
			this.halfWidth = halfWidth;
			this.halfHeight = halfHeight;
			this.hollow = hollow;
		}
		
		@Override
		public GeometryType getType()
		{
			return GeometryType.Rectangle;
		}
		
		public float getHalfWidth() { return halfWidth; }
		public void setHalfWidth(float halfWidth)
		{
			this.halfWidth = halfWidth;
		}
		public float getHalfHeight() { return halfHeight; }
		public void setHalfHeight(float halfHeight)
		{
			this.halfHeight = halfHeight;
		}
		public boolean isHollow() { return hollow; }
		
		public float getWidth() { return halfWidth*2; }
		public float getHeight() { return halfHeight*2; }

		@Override
		public boolean contains(Vec2 point, float x, float y)
		{
			// All four bounds are inclusive, so a point on the border counts as contained.
			if(point.x < x - halfWidth) return false;
			if(point.x > x + halfWidth) return false;
			if(point.y < y - halfHeight) return false;
			if(point.y > y + halfHeight) return false;
			
			return true;
		}
	}
}
