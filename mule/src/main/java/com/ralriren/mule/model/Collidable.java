/*
 * Holds a position and a geometry and answers point and shape tests by passing that position to
 * the geometry. setPosition overwrites the held Vec2 in place, so a Vec2 taken from getPosition
 * follows later moves.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.util.Vec2;

import java.io.Serializable;

public strictfp class Collidable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	protected Vec2 position;
	private Geometry geometry;
		
	public Collidable() {
		position = new Vec2(50, 50);
	}
	
	public Collidable(float x, float y, Geometry geometry) {
		position = new Vec2(50, 50);
		position.set(x, y);
		this.geometry = geometry;
	}
	
	
	public Vec2 getPosition() {
		return position;
	}
	
	public void setPosition(float x, float y) {
		position.set(x, y);
	}
	
	public void setPosition(Vec2 position) {
		this.position.set(position.x, position.y);
	}
	
	public Geometry getGeometry() {
		return geometry;
	}
	
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}
		 		
	public boolean contains(float x, float y) {
		return geometry.contains(position, x, y);
	}
	
	public boolean intersects(float x, float y, Geometry geometry) {
		return this.geometry.intersects(position, x, y, geometry);
	}
}
