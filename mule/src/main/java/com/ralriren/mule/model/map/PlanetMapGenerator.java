package com.ralriren.mule.model.map;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetTile.PlanetTileType;
import com.ralriren.mule.view.MapSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Fills a PlanetMap with plots: the shop in the middle, a river through the shop's column or
 * lakes, mountains, deserts, small ponds and crystite, in the numbers Properties gives. The decals
 * and the plot images come from the map's skin, which must be set.
 */
public class PlanetMapGenerator {

  private static final int NUM_CRYSTITE_CENTERS = 4;
  private static final int MAX_CRYSTITE = 3;

  // Tile bit names.
  static final String MOUNTAIN = "1mountain";
  static final String WATER = "water";
  static final String SMALL_WATER = "small-water";
  static final String DIRT = "dirt";

  private Random random;
  private MapSkin skin;


  public void generate(PlanetMap map, Random random, boolean river, boolean deserts) {
    this.random = random;
    this.skin = map.getSkin();
    Properties p = Properties.mule;
    int shopX = map.getXSize() / 2;
    int shopY = map.getYSize() / 2;
    map.setRiver(river);

    ArrayList<PlanetTile> free = new ArrayList<PlanetTile>();
    for (int y = 0; y < map.getYSize(); y++) {
      for (int x = 0; x < map.getXSize(); x++) {
        PlanetTile tile;
        if (x == shopX && y == shopY)
          tile = new PlanetTile("shop", PlanetTileType.Shop, 0, x, y);
        else if (river && x == shopX)
          // Variant 2 is the straight river; 0 leaves the shop downstream (as IntroPhase sets it).
          tile = new PlanetTile("plot", PlanetTileType.River, y == shopY + 1 ? 0 : 2, x, y);
        else {
          tile = new PlanetTile("plot", PlanetTileType.Plain, variant(PlanetTileType.Plain), x, y);
          free.add(tile);
        }
        map.setTile(tile);
      }
    }

    Collections.shuffle(free, random);
    if (!river)
      for (int i = between(p.minNumWater, p.maxNumWater); i > 0; i--) {
        PlanetTile tile = free.remove(free.size() - 1);
        tile.setType(PlanetTileType.River);
        addDecal(tile, WATER, "decals-water", skin.getWater(), true);
      }
    for (int i = between(p.minNumSmallWater, p.maxNumSmallWater); i > 0; i--)
      addDecal(free.remove(free.size() - 1), SMALL_WATER, "decals-small-water", skin.getSmallWater(), false);
    if (deserts)
      for (int i = between(p.minNumDesert, p.maxNumDesert); i > 0; i--) {
        PlanetTile tile = free.remove(free.size() - 1);
        tile.setType(PlanetTileType.Desert);
        tile.setIdentifier(PlanetTileType.Desert.identifier, variant(PlanetTileType.Desert));
      }
    addMountains(free, PlanetTileType.Mountain1, 1, between(p.minNumMountain1, p.maxNumMountain1));
    addMountains(free, PlanetTileType.Mountain2, 2, between(p.minNumMountain2, p.maxNumMountain2));
    addMountains(free, PlanetTileType.Mountain3, 3, between(p.minNumMountain3, p.maxNumMountain3));
    // About half of the plain plots get a patch of dirt.
    for (PlanetTile tile : free)
      if (random.nextBoolean())
        addDecal(tile, DIRT, "decals-dirt", skin.getDirt(), false);

    placeCrystite(map);

    for (int y = 0; y < map.getYSize(); y++)
      for (int x = 0; x < map.getXSize(); x++)
        map.getTile(x, y).constructCollidables(skin);
  }

  private void addMountains(ArrayList<PlanetTile> free, PlanetTileType type, int level, int count) {
    for (int i = 0; i < count; i++) {
      PlanetTile tile = free.remove(free.size() - 1);
      tile.setType(type);
      for (int j = 0; j < level; j++)
        addDecal(tile, MOUNTAIN, "decals-mountain", skin.getMountains(), false);
    }
  }

  /**
   * Adds a random decal of the set, in the middle of the plot or at a random place on it.
   */
  private void addDecal(PlanetTile tile, String name, String identifier, MapSkin.Decals decals, boolean centered) {
    int freeX = Math.max(0, PlanetTile.SIZE - decals.getWidth());
    int freeY = Math.max(0, PlanetTile.SIZE - decals.getHeight());
    int x = centered ? freeX / 2 : random.nextInt(freeX + 1);
    int y = centered ? freeY / 2 : random.nextInt(freeY + 1);
    tile.addTileBit(name, identifier + random.nextInt(decals.getNum()), x, y);
  }

  /**
   * Four different plots (not the shop) get crystite 3; every plot gets 3 less its grid distance
   * to the nearest of them, but not below 0.
   */
  private void placeCrystite(PlanetMap map) {
    ArrayList<PlanetTile> candidates = new ArrayList<PlanetTile>();
    for (int y = 0; y < map.getYSize(); y++)
      for (int x = 0; x < map.getXSize(); x++)
        if (map.getTile(x, y) != map.getShopTile())
          candidates.add(map.getTile(x, y));
    Collections.shuffle(candidates, random);
    for (int i = 0; i < NUM_CRYSTITE_CENTERS; i++) {
      PlanetTile center = candidates.get(i);
      for (int y = 0; y < map.getYSize(); y++) {
        for (int x = 0; x < map.getXSize(); x++) {
          PlanetTile tile = map.getTile(x, y);
          int level = MAX_CRYSTITE - Math.abs(x - center.getPosX()) - Math.abs(y - center.getPosY());
          tile.setCrystite(Math.max(tile.getCrystite(), level));
        }
      }
    }
  }

  private int variant(PlanetTileType type) {
    return random.nextInt(skin.getNumTiles(type));
  }

  private int between(int min, int max) {
    return min + random.nextInt(max - min + 1);
  }
}
