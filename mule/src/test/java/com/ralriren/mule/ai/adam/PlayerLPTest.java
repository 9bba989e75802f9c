package com.ralriren.mule.ai.adam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.TestWorld;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PlayerLP solves its programs with lp_solve through the JNI library lpsolve55j that the stubs
 * module builds (surefire puts stubs/target/native on java.library.path). The game model needs
 * TestWorld's display (Xvfb).
 */
public class PlayerLPTest {
	private GameModel game;
	private Player player;
	private AdamAI ai;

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
		while (game.getRound() < Properties.mule.startLP)
			game.beginNextRound();
		game.createWampus();
		player = TestWorld.createPlayer(game, 1);
		player.setMoney(1000);
		player.setFood(0);
		player.setEnergy(4);
		ai = new AdamAI(game.getAiSystem(), player, game);
		ai.getPriceCalculator().calculatePrices(game);
	}

	// Gives the player the first free plots whose food yield is 2 (plains).
	private void claimPlains(int count) {
		PlanetMap map = game.getMap();
		for (int x = 0; x < map.getXSize() && count > 0; x++)
			for (int y = 0; y < map.getYSize() && count > 0; y++) {
				PlanetTile tile = map.getTile(x, y);
				if (tile != map.getShopTile() && tile.getOwner() == null && tile.getYieldPotential(Resource.Food) == 2) {
					tile.setOwner(map, player);
					count--;
				}
			}
		assertEquals(0, count);
	}

	@Test
	public void developmentPlanMeetsNextRoundsFood() {
		claimPlains(4);
		Map<PlanetTile, Resource> plan = new HashMap<PlanetTile, Resource>();

		assertTrue(new PlayerLP(ai).makeDevelopmentPlan(game, ai.getCrystiteDeduction(), true, true, plan));

		assertTrue(player.getOwnedTiles().containsAll(plan.keySet()));
		int food = 0;
		for (Resource r : plan.values())
			if (r == Resource.Food)
				food += 2;
		// The food row asks for next round's requirement less 1 (nothing in store, no surplus).
		assertTrue(food >= Properties.mule.foodRequirements[game.getRound() + 2] - 1);
	}

	@Test
	public void unreachableFoodRequirementIsReportedInfeasible() {
		// One plain yields 2 food, below the 3 that the rows ask for.
		claimPlains(1);
		PlanetTile tile = player.getOwnedTiles().iterator().next();
		Map<PlanetTile, Resource> plan = new HashMap<PlanetTile, Resource>();
		PlayerLP lp = new PlayerLP(ai);

		assertFalse(lp.makeDevelopmentPlan(game, ai.getCrystiteDeduction(), true, true, plan));
		assertTrue(plan.isEmpty());
		assertEquals(-1, lp.getTileValue(game, ai.getCrystiteDeduction(), tile, true, false));
	}
}
