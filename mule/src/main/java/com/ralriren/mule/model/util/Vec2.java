/*
 * Mutable float pair used for map positions, such as a plot's centre, and for vector maths. add,
 * sub, scale and normalise change the receiver, so every holder of a shared instance sees the
 * change; the copy constructor and set(Vec2) copy the values into another object instead. equals
 * compares the exact float values.
 */
package com.ralriren.mule.model.util;

import java.io.Serializable;

/**
 * A 2D vector of floats. The operations change this vector in place.
 */
public class Vec2 implements Serializable {

	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public Vec2() {
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 other) {
		this(other.x, other.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vec2 other) {
		set(other.x, other.y);
	}

	public void add(Vec2 other) {
		add(other.x, other.y);
	}

	public void add(float x, float y) {
		this.x += x;
		this.y += y;
	}

	public void sub(Vec2 other) {
		x -= other.x;
		y -= other.y;
	}

	public void scale(float factor) {
		x *= factor;
		y *= factor;
	}

	/**
	 * Scales to length 1. A zero vector stays zero.
	 */
	public void normalise() {
		final float length = (float) Math.sqrt(lengthSquared());
		if (length != 0) {
			// Multiplies by the reciprocal of the length; e.g. (3, 4) has length 5 and becomes
			// (0.6, 0.8).
			scale(1 / length);
		}
	}

	public float lengthSquared() {
		return x * x + y * y;
	}

	public float distance(Vec2 other) {
		final float dx = other.x - x;
		final float dy = other.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Vec2)) {
			return false;
		}
		final Vec2 v = (Vec2) other;
		return x == v.x && y == v.y;
	}

	@Override
	public int hashCode() {
		// x is weighted by 31, so (1, 2) and (2, 1) give different sums.
		return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
