package com.ralriren.mule.model.map;

import static org.junit.Assert.assertEquals;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.LabItem;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile.PlanetTileType;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Capacity is what the production phase lets a factory produce this round (Player.useEnergy
 * hands out the energy and calculates it).
 */
public class FactoryTest {

	private GameModel game;
	private PlanetMap map;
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
		map = game.getMap();
		player = TestWorld.createPlayer(game, 1);
	}

	// A factory of the player on a plain plot of the top row.
	private Factory build(int x, Resource resource) {
		PlanetTile tile = map.getTile(x, 0);
		tile.setType(PlanetTileType.Plain);
		tile.setOwner(map, player);
		Factory factory = new Factory(resource, tile);
		tile.addBuilding(map, game.getHirelingManager(), factory);
		return factory;
	}

	private void produce(int energy) {
		player.setEnergy(energy);
		player.useEnergy(game.getRandom());
	}

	@Test
	public void aFactoryWithoutEnergyProducesNothing() {
		Factory food = build(0, Resource.Food);
		Factory energy = build(3, Resource.Energy);

		produce(0);
		assertEquals(0, food.getCapacity());
		assertEquals(Properties.mule.plainEnergy, energy.getCapacity());

		produce(1);
		assertEquals(Properties.mule.plainFood, food.getCapacity());
		assertEquals(0, player.getEnergy());
	}

	@Test
	public void bonusesAddToTheYieldUpToTheMaximum() {
		Factory left = build(0, Resource.Food);
		Factory middle = build(1, Resource.Food);
		Factory right = build(2, Resource.Food);
		int plain = Properties.mule.plainFood;

		// +1 for a neighbour of the same kind, +1 for three food factories.
		produce(3);
		assertEquals(plain + 2, left.getCapacity());
		assertEquals(plain + 2, middle.getCapacity());

		// This round's event bonus counts once and never beyond the maximum.
		left.setTemporaryBonus(9);
		produce(3);
		assertEquals(Properties.mule.maxProduction, left.getCapacity());
		produce(3);
		assertEquals(plain + 2, left.getCapacity());

		// A water tank on the middle factory: +3 there, +2 next to it.
		player.setLabItem(LabItem.WATER_TANK);
		game.developLand(player, middle.tile);
		produce(3);
		assertEquals(plain + 2 + 3, middle.getCapacity());
		assertEquals(plain + 2 + 2, right.getCapacity());
	}
}
