/*
 * Checks the generated map: its shop position and size, the tile counts from Properties, the
 * mountain decals, the crystite centers and the river layout. It also checks that a river plot
 * refuses smithore, and that a change of owner updates both players' plot lists. The games come
 * from TestWorld with a fixed seed and no river. The river map is generated here, with its own
 * seed.
 */
package com.ralriren.mule.model.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile.PlanetTileType;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlanetMapTest {

	@BeforeClass
	public static void open() throws Exception {
		TestWorld.open();
	}

	@AfterClass
	public static void close() {
		TestWorld.close();
	}

	@Test
	public void generatedMapHasTheShopInTheMiddleAndThePropertiesCounts() {
		Properties p = Properties.mule;
		PlanetMap map = TestWorld.createGame().getMap();

		assertSame(map.getShopTile(), map.getTile(4, 2));
		assertSame(map.getShopTile(), map.getTileAtPosition(288, 160));
		assertEquals(PlanetTileType.Shop, map.getShopTile().getType());
		// The map is 9 plots wide, so x = 9 is outside it and the lookup gives null.
		assertNull(map.getTile(9, 0));
		assertFalse(map.isRiver());
		assertCount(map, PlanetTileType.River, p.minNumWater, p.maxNumWater);
		assertCount(map, PlanetTileType.Mountain1, p.minNumMountain1, p.maxNumMountain1);
		assertCount(map, PlanetTileType.Mountain2, p.minNumMountain2, p.maxNumMountain2);
		assertCount(map, PlanetTileType.Mountain3, p.minNumMountain3, p.maxNumMountain3);
		int centers = 0;
		for (int x = 0; x < 9; x++)
			for (int y = 0; y < 5; y++) {
				PlanetTile tile = map.getTile(x, y);
				// MountainN carries N mountain decals, the bits a planet quake moves.
				int mountains = 0;
				for (int i = 0; i < tile.numTileBits(); i++)
					if (tile.getTileBit(i).getName().equals("1mountain"))
						mountains++;
				// A MountainN type expects N decals, counted from Mountain1's ordinal. For
				// example, Mountain3 is two ordinals after Mountain1, which gives 3. Any other
				// type expects 0.
				assertEquals(tile.getType().name().startsWith("Mountain") ? tile.getType().ordinal() - PlanetTileType.Mountain1.ordinal() + 1 : 0, mountains);
				// A crystite level of 3 marks a center, and the generator is expected to place 4
				// of them.
				if (tile.getCrystite() == 3)
					centers++;
			}
		assertEquals(4, centers);

		PlanetMap riverMap = new PlanetMap(9, 5);
		riverMap.setSkin(TestWorld.getSkin());
		// The third argument asks for a river, as the next assertion checks.
		new PlanetMapGenerator().generate(riverMap, new Random(1), true, false);
		assertTrue(riverMap.isRiver());
		for (int y = 0; y < 5; y++)
			assertEquals(y == 2 ? PlanetTileType.Shop : PlanetTileType.River, riverMap.getTile(4, y).getType());
		// The middle column has 5 plots and one of them is the shop, so exactly 4 river plots are
		// left.
		assertCount(riverMap, PlanetTileType.River, 4, 4);
	}

	private static void assertCount(PlanetMap map, PlanetTileType type, int min, int max) {
		int count = 0;
		for (int x = 0; x < map.getXSize(); x++)
			for (int y = 0; y < map.getYSize(); y++)
				if (map.getTile(x, y).getType() == type)
					count++;
		// Both bounds are inclusive, and a failure reports the type and the count that was found.
		assertTrue(type + ": " + count, count >= min && count <= max);
	}

	@Test
	public void riverPlotRefusesASmithoreFactory() {
		GameModel game = TestWorld.createGame();
		Player miner = TestWorld.createPlayer(game, 1);
		Player farmer = TestWorld.createPlayer(game, 2);
		PlanetTile water = findTile(game.getMap(), PlanetTileType.River);
		// Each player needs a mule equipped for its resource before allowDevelop can judge the
		// plot.
		game.buyMule(miner, false);
		game.equipMule(miner, Resource.Smithore, false);
		game.buyMule(farmer, false);
		game.equipMule(farmer, Resource.Food, false);

		assertFalse(game.allowDevelop(miner, water));
		assertTrue(game.allowDevelop(farmer, water));
	}

	@Test
	public void aPlotsNewOwnerHasItAndTheOldOneNoLonger() {
		GameModel game = TestWorld.createGame();
		PlanetMap map = game.getMap();
		Player first = TestWorld.createPlayer(game, 1);
		Player second = TestWorld.createPlayer(game, 2);
		PlanetTile tile = map.getTile(0, 0);

		tile.setOwner(map, first);
		// A second setOwner call must also drop the plot from the first owner's list.
		tile.setOwner(map, second);

		assertSame(second, tile.getOwner());
		assertTrue(second.getOwnedTiles().contains(tile));
		assertFalse(first.getOwnedTiles().contains(tile));
		tile.setOwner(map, null);
		assertTrue(second.getOwnedTiles().isEmpty());
	}

	static PlanetTile findTile(PlanetMap map, PlanetTileType type) {
		// Scans column by column, x then y, and returns the first match. It throws an
		// AssertionError if the type is missing.
		for (int x = 0; x < map.getXSize(); x++)
			for (int y = 0; y < map.getYSize(); y++)
				if (map.getTile(x, y).getType() == type)
					return map.getTile(x, y);
		throw new AssertionError("no " + type);
	}
}
