/*
 * Checks that resolving an avatar against a wall moves the circle out along x, to the wall's edge,
 * and leaves its y unchanged.
 */
package com.ralriren.mule.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionDetectorTest {

	@Test
	public void aWallInSetAPushesAnAvatarInSetBOutOfIt() {
		CollisionDetector.CollisionSet walls = new CollisionDetector.CollisionSet();
		walls.add(Geometry.Rectangle.createCollidable(0, 0, 20, 20));
		CollisionDetector.CollisionSet avatars = new CollisionDetector.CollisionSet();
		Collidable avatar = new Collidable(22, 10, new Geometry.Circle(5));
		avatars.add(avatar);

		new CollisionDetector(walls, avatars, new CollisionResolver.AvatarWallCollision()).checkCollisions();

		// 3 deep on the wall's right side: moved out until it touches.
		assertEquals(25f, avatar.getPosition().x, 0.001f);
		assertEquals(10f, avatar.getPosition().y, 0.001f);
	}
}
