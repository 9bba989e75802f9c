/*
 * Checks that restart takes an animation already past its first frame back to frame zero, running,
 * with that frame's whole 100 ms ahead again.
 */
package com.ralriren.mule.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MuleAnimationTest {

	@Test
	public void restartRewindsARunningAnimation() {
		MuleAnimation animation = new MuleAnimation(null, new int[0], 100, false);
		animation.addFrame(null, 0, 100);
		animation.addFrame(null, 1, 100);
		// 150 ms is past the first 100 ms frame, so before the restart the animation is in the
		// second one.
		animation.update(150);

		animation.restart();

		assertEquals(0, animation.getFrame());
		assertFalse(animation.isStopped());
		// 99 ms is one short of a full frame, so frame zero must still be showing if the restart
		// reset the frame's elapsed time.
		animation.update(99);
		assertEquals(0, animation.getFrame());
	}
}
