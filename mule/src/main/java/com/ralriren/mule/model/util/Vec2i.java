package com.ralriren.mule.model.util;

/**
 * A 2D vector of ints, for pixel positions.
 */
public class Vec2i {

	public int x;
	public int y;

	public Vec2i() {
	}

	public Vec2i(int x, int y) {
		set(x, y);
	}

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
