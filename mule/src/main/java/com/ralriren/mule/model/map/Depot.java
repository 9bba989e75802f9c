package com.ralriren.mule.model.map;

/**
 * The depot lab item placed on a plot: while it stands, its owner's goods don't spoil.
 */
public class Depot extends Building {

  private static final long serialVersionUID = 1L;


  public Depot(PlanetTile tile) {
    super(tile);
    tile.getOwner().setDepot(true);
  }


  @Override
  public void destroy(PlanetMap map) {
    tile.getOwner().setDepot(false);
  }


  @Override
  public int getEnergyNeeded() {
    return 0;
  }
}
