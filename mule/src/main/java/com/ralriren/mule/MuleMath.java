package com.ralriren.mule;

import com.ralriren.mule.model.map.PlanetTile;

import java.util.Random;

/**
 * Math utilities.
 */
public final strictfp class MuleMath {
	
	/**
	 * Rounds a value to the nearest value at some granularity (eg.: 25)
	 * @param value value to round
	 * @param closestTo granularity
	 * @return nearest value at that granularity
	 */
	public static int closest(int value, int closestTo) {
		// Ties round down: with 25, 137 gives 125 while 138 gives 150.
		int low = value % closestTo;
		int high = closestTo-low;
		return low<=closestTo/2 ? value-low : value+high;
	}
	
	/**
	 * Returns a value clamped at back max and min values
	 * @param value value to clamp
	 * @param min minimum
	 * @param max maximum
	 * @return {@code value} clamped at {@code max} and {@code min}
	 */
	public static int clamp (int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}
	
	public static float clamp (float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}
	
	/**
	 * Returns progress of a value within a range
	 * @param start lower bound of range
	 * @param end upper bound of range
	 * @param value value of which to calculate progress
	 * @return progress of a value within a range
	 */
	public static float progress (float start, float end, float value) {
		// Equal start and end divide by zero and yield infinity or NaN.
		return (value-start)/(end-start);
	}
	
	/**
	 * Interpolates two values
	 * @param value1 value 1
	 * @param value2 value 2
	 * @param alpha alpha factor
	 * @return {@code alpha} interpolated value between {@code value2} and {@code value1}
	 */
	public static float interpolate (float value1, float value2, float alpha) {
		// An alpha of 1 gives value1, and an alpha of 0 gives value2.
		return value1*alpha + (1-alpha)*value2;
	}
	
	/**
	 * Returns a normally distributed value between {@code -6} and {@code 6}
	 * @param random random
	 * @return normally distributed value
	 */
	public static float normalDistributed (Random random) {
		// Twelve uniform values sum to a mean of 6 with variance 1, so subtracting 6 approximates
		// a standard normal limited to [-6, 6].
		float total = 0;
		for (int i=0; i<12; ++i) 
			total += random.nextFloat();
		return total-6f;
	}
	
	/**
	 * Returns true if two values are equal with some epsilon
	 * @param value1 value 1
	 * @param value2 value 2
	 * @param epsilon epsilon
	 * @return true if {@code Math.abs(value1 - value2)} < {@code epsilon}
	 */
	public static boolean equals(float value1, float value2, float epsilon) {
		return Math.abs(value1 - value2) < epsilon;
	}

	/**
	 * Returns square of distance between two points
	 * @param p1x p1.x
	 * @param p1y p1.y
	 * @param p2x p2.x
	 * @param p2y p2.y
	 * @return square of distance between two points
	 */
	public static float distanceSquare(float p1x, float p1y,
			float p2x, float p2y) {
		final float dx = p1x - p2x;
		final float dy = p1y - p2y;
		return dx * dx + dy * dy;
	}
	
	public static int pow(int a, int b) {
		int result=1;
		// Square-and-multiply: 3^5 walks the bits 101 to give 3*81=243. b must be non-negative,
		// because an arithmetic shift never brings a negative b to zero. Overflow wraps silently.
		while (b!=0) {
			if ((b & 1)!=0) result*=a;
			b >>= 1;
			a*=a;
		}
		
		return result;
	}
	
	// distance in compass directions between two tiles
	public static int tileDistance(PlanetTile tile1, PlanetTile tile2) {
		// This is Manhattan distance, so 1 means an orthogonal neighbour and a diagonal counts as
		// 2.
		return Math.abs(tile1.getPosX()-tile2.getPosX()) 
			+ Math.abs(tile1.getPosY()-tile2.getPosY());
	}
}
