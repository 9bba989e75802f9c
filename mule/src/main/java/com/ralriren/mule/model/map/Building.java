package com.ralriren.mule.model.map;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.HirelingManager;
import com.ralriren.mule.model.LabItem;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Race;
import com.ralriren.mule.model.Resource;

import java.io.Serializable;

/**
 * Something built on a plot. Its owner is the plot's owner.
 */
public abstract class Building implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The offsets of a plot's four neighbours.
   */
  public static final int[][] adjacentDirs = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };

  protected PlanetTile tile;
  private int power;


  public Building(PlanetTile tile) {
    this.tile = tile;
  }


  /**
   * Called when the building is taken off its plot.
   */
  public void destroy(PlanetMap map) {
  }

  public abstract int getEnergyNeeded();

  public int getPower() {
    return power;
  }

  public void setPower(int power) {
    this.power = power;
  }


  /**
   * Recalculates the bonus of every factory of the player: +1 for a neighbouring factory of the
   * same kind and owner, +1 for every three factories of that kind the player has, the race bonus
   * when hiring is on, and the lab items (a water tank, mining tower or power plant changes the
   * player's factories at distance 0, 1 and 2 by the Properties bonus arrays).
   */
  public static void calcBonuses(Player player, PlanetMap map, HirelingManager hirelingManager) {
    Properties p = Properties.mule;
    int[] numFactories = new int[Resource.values().length];
    for (PlanetTile tile : player.getOwnedTiles()) {
      Factory factory = tile.getFactory();
      if (factory != null)
        numFactories[factory.getResource().ordinal()]++;
    }
    Race race = player.getAvatar().getRace();
    for (PlanetTile tile : player.getOwnedTiles()) {
      Factory factory = tile.getFactory();
      if (factory == null)
        continue;
      Resource resource = factory.getResource();
      int bonus = numFactories[resource.ordinal()] / 3;
      for (int[] dir : adjacentDirs) {
        PlanetTile neighbour = map.getTile(tile.getPosX() + dir[0], tile.getPosY() + dir[1]);
        if (neighbour != null && neighbour.getOwner() == player
            && neighbour.getFactoryWithResource(resource) != null) {
          bonus++;
          break;
        }
      }
      if (p.enableHiring)
        bonus += raceBonus(race, resource, hirelingManager);
      for (PlanetTile other : player.getOwnedTiles()) {
        Factory labFactory = other.getFactory();
        if (labFactory == null)
          continue;
        int distance = Math.abs(tile.getPosX() - other.getPosX()) + Math.abs(tile.getPosY() - other.getPosY());
        if (distance > 2)
          continue;
        LabItem item = labFactory.getLabItem();
        if (item == LabItem.WATER_TANK)
          bonus += labBonus(resource, distance, Resource.Food, p.waterTankFoodBonus, Resource.Smithore, p.waterTankSmithoreBonus);
        else if (item == LabItem.MINING_TOWER)
          bonus += labBonus(resource, distance, Resource.Smithore, p.miningTowerSmithoreBonus, Resource.Energy, p.miningTowerEnergyBonus);
        else if (item == LabItem.POWER_PLANT)
          bonus += labBonus(resource, distance, Resource.Energy, p.powerPlantEnergyBonus, Resource.Food, p.powerPlantFoodBonus);
      }
      factory.setBonus(bonus);
    }
  }

  private static int labBonus(Resource resource, int distance, Resource up, int[] upBonus, Resource down, int[] downBonus) {
    if (resource == up)
      return upBonus[distance];
    if (resource == down)
      return downBonus[distance];
    return 0;
  }

  /**
   * The races are Race.races in order: humanoid, gollumer, mechtron, packer, leggite, bonzoid,
   * spheroid, flapper.
   */
  private static int raceBonus(Race race, Resource resource, HirelingManager hirelingManager) {
    if (race.equals(Race.races[0]))
      return hirelingManager != null && hirelingManager.getHumanoidBonusResource() == resource ? 1 : 0;
    if (race.equals(Race.races[1]))
      return resource == Resource.Energy ? 1 : 0;
    if (race.equals(Race.races[3]))
      return resource == Resource.Food ? 1 : 0;
    if (race.equals(Race.races[5]))
      return resource == Resource.Smithore ? 1 : 0;
    if (race.equals(Race.races[6]))
      return resource == Resource.Crystite ? 1 : resource == Resource.Smithore ? -1 : 0;
    return 0;
  }
}
