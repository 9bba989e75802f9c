package com.ralriren.mule.model.map;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.LabItem;
import com.ralriren.mule.model.Resource;

import java.util.Random;

/**
 * A mule at work on a plot, producing one resource.
 */
public class Factory extends Building {

  private static final long serialVersionUID = 1L;

  private final Resource resource;
  private LabItem labItem;
  // Units produced this round.
  private int production;
  private int capacity;
  // Set by calcBonuses.
  private int bonus;
  // This round's event bonus, used up by calcCapacity.
  private int temporaryBonus;
  private boolean yieldVisible;


  public Factory(Resource resource, PlanetTile tile) {
    this(resource, tile, LabItem.NONE);
  }

  public Factory(Resource resource, PlanetTile tile, LabItem labItem) {
    super(tile);
    this.resource = resource;
    this.labItem = labItem;
  }


  public Resource getResource() {
    return resource;
  }

  @Override
  public int getEnergyNeeded() {
    return resource.energyCost;
  }

  /**
   * Without the energy it needs the factory produces nothing; otherwise the plot's yield plus the
   * bonuses and this round's event bonus, from 0 to Properties.maxProduction. The event bonus is
   * used up. The random source is not needed.
   */
  public void calcCapacity(Random random) {
    if (getPower() < getEnergyNeeded())
      capacity = 0;
    else
      capacity = Math.max(0, Math.min(getYieldPotential() + bonus + temporaryBonus, Properties.mule.maxProduction));
    temporaryBonus = 0;
  }

  public int getCapacity() {
    return capacity;
  }

  public int getExpectedProduction() {
    return capacity;
  }

  public int getProduction() {
    return production;
  }

  public void setProduction(int production) {
    this.production = production;
  }

  public int getYieldPotential() {
    return tile.getYieldPotential(resource);
  }

  public int getBonus() {
    return bonus;
  }

  void setBonus(int bonus) {
    this.bonus = bonus;
  }

  public int getTemporaryBonus() {
    return temporaryBonus;
  }

  public void setTemporaryBonus(int temporaryBonus) {
    this.temporaryBonus = temporaryBonus;
  }

  public LabItem getLabItem() {
    return labItem;
  }

  public void setLabItem(LabItem labItem) {
    this.labItem = labItem;
  }

  public void setYieldVisible(boolean yieldVisible) {
    this.yieldVisible = yieldVisible;
  }

  /**
   * The skin's factory image: frame 0 while the yield is hidden, else 1 plus the yield (0 to 4).
   */
  public String getIdentifier() {
    int frame = yieldVisible ? 1 + Math.min(getYieldPotential(), 4) : 0;
    return "factory-" + resource.getName() + frame + "-color" + tile.getOwner().getColorIndex();
  }

  public String getHighlightIdentifier() {
    return "factory-highlight-" + resource.getName() + "-color" + tile.getOwner().getColorIndex();
  }

  /**
   * The caller appends 0 (some power) or 1 (none).
   */
  public String getLowEnergyIdentifier() {
    return "factory-low-energy-" + resource.getName() + "-color" + tile.getOwner().getColorIndex() + "-power";
  }

  @Override
  public String toString() {
    return resource.getName() + " factory";
  }
}
