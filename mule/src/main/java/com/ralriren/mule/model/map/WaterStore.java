/*
 * A building that adds a water-store bit to its planet tile at offset (47, 2), removes it on
 * destroy, and needs 3 energy.
 */
package com.ralriren.mule.model.map;

public class WaterStore extends Building {

  private static final long serialVersionUID = 5121124122627524099L;


  public WaterStore(PlanetTile tile) {
    super(tile);
    tile.addTileBit("water-store","factory-water-store-sand",47,2);
  }


  @Override
  public void destroy(PlanetMap map) {
    tile.removeTileBits("water-store");
  }
  

  @Override
  public int getEnergyNeeded() {
    return 3;
  }
}
