/*
 * Tests the wampus through a fixed-seed game with one player, calling update with increasing
 * update numbers. The tests cover: a catch pays only once; a catch misses when far away, hidden or
 * dead; two games with the same seed show it at the same mountain places; and it never shows once
 * every mountain is claimed. hunt() repeats the game's order of calls for a catch: check, mark as
 * caught, reward.
 */
package com.ralriren.mule.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.TestWorld;
import com.ralriren.mule.model.util.Vec2;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WampusTest {

	// Well beyond a development turn.
	private static final long UPDATES = 5000;

	private GameModel game;
	private Player player;

	@BeforeClass
	public static void open() throws Exception {
		TestWorld.open();
	}

	@AfterClass
	public static void close() {
		TestWorld.close();
	}

	@Before
	public void setUp() {
		game = TestWorld.createGame();
		player = TestWorld.createPlayer(game, 1);
		game.createWampus();
	}

	// Updates from the given number until the wampus shows, and returns that update number.
	private static long untilVisible(Wampus wampus, long update) {
		// Returns the first update number at or after the given one at which the wampus is
		// visible, so a caller can go on from there.
		for (; update < UPDATES; update++) {
			wampus.update(update, null);
			if (wampus.isVisible())
				return update;
		}
		throw new AssertionError("The wampus never shows");
	}

	// As AbstractDevelopmentPhase.huntWampus does on an action press.
	private boolean hunt(float x, float y) {
		if (!game.getWampus().canBeCaughtAt(x, y))
			return false;
		game.wampusCaught(player, null);
		game.wampusReward(player, 0);
		return true;
	}

	@Test
	public void aWampusCaughtOncePaysOnce() {
		Wampus wampus = game.getWampus();
		untilVisible(wampus, 0);
		Vec2 pos = new Vec2(wampus.getPos());
		int money = player.getMoney();

		// An offset of (+5, -5) still counts as a catch. The second hunt, at the exact spot, fails
		// only because the wampus is already caught.
		assertTrue(hunt(pos.x + 5, pos.y - 5));
		assertFalse(hunt(pos.x, pos.y));

		assertEquals(money + wampus.getMoneyReward(), player.getMoney());
		assertTrue(wampus.isCaughtBy(player));
		assertFalse(wampus.setCaughtBy(player));
	}

	@Test
	public void aCatchAwayFromItFails() {
		Wampus wampus = game.getWampus();
		long update = untilVisible(wampus, 0);
		Vec2 pos = new Vec2(wampus.getPos());

		assertFalse(wampus.canBeCaughtAt(pos.x + 40, pos.y));
		// Keeps updating from the update at which it showed until it hides again.
		while (wampus.isVisible())
			wampus.update(++update, null);
		assertFalse("hidden", wampus.canBeCaughtAt(pos.x, pos.y));
		// The flag is a shared static setting, so it is reset in finally to keep it from reaching
		// other tests.
		Properties.mule.easyToCatchWampus = true;
		try {
			// The same 20-unit offset that only the easy setting allows. 40 units failed without
			// it.
			assertTrue("easy", wampus.canBeCaughtAt(pos.x + 20, pos.y));
			wampus.die();
			assertFalse("dead", wampus.canBeCaughtAt(pos.x, pos.y));
		} finally {
			Properties.mule.easyToCatchWampus = false;
		}
	}

	@Test
	public void theSameSeedShowsItAtTheSamePlaces() {
		// TestWorld fixes the random seed, so this second game should place its wampus exactly
		// like the first one.
		GameModel otherGame = TestWorld.createGame();
		otherGame.createWampus();
		Wampus other = otherGame.getWampus();
		Wampus wampus = game.getWampus();
		PlanetMap map = game.getMap();
		int appearances = 0;

		for (long update = 0; update < UPDATES; update++) {
			boolean wasVisible = wampus.isVisible();
			wampus.update(update, null);
			other.update(update, null);
			assertEquals(wampus.isVisible(), other.isVisible());
			if (wampus.isVisible()) {
				assertEquals(wampus.getPos(), other.getPos());
				PlanetTile tile = map.getTileAtPosition(wampus.getPos().x, wampus.getPos().y);
				assertTrue(tile.getType().name().startsWith("Mountain"));
				// Counts only hidden-to-visible changes, so more than one means the wampus shows
				// again after hiding.
				if (!wasVisible)
					appearances++;
			}
		}
		assertTrue(appearances > 1);
	}

	@Test
	public void itLeavesClaimedMountains() {
		PlanetMap map = game.getMap();
		for (int x = 0; x < map.getXSize(); x++)
			for (int y = 0; y < map.getYSize(); y++)
				if (map.getTile(x, y).getType().name().startsWith("Mountain")) {
					// Cleared before each claim, so the same player can claim every mountain plot
					// one after another.
					player.hasClaimedLand = false;
					assertTrue(game.claimLand(player, map.getTile(x, y)));
				}

		Wampus wampus = game.getWampus();
		assertFalse(wampus.hasMountains());
		for (long update = 0; update < UPDATES; update++) {
			wampus.update(update, null);
			assertFalse(wampus.isVisible());
		}
	}
}
