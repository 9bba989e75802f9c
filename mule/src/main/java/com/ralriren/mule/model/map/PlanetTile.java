package com.ralriren.mule.model.map;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.Geometry;
import com.ralriren.mule.model.HirelingManager;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.MapSkin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One plot of the planet map. Its tile bits are the decals drawn on it; a mountain plot carries one
 * bit named "1mountain" per mountain level. Tiles are ordered by grid position.
 */
public class PlanetTile extends Tile implements Comparable<PlanetTile> {

  private static final long serialVersionUID = 1L;

  public static final int SIZE = 64;

  public static enum PlanetTileType {
    Plain("tiles-plain"),
    Desert("tiles-desert"),
    Shop("tiles-shop"),
    River("tiles-river"),
    Crater("tiles-crater"),
    // Mountains are plain plots with mountain decals.
    Mountain1("tiles-plain"),
    Mountain2("tiles-plain"),
    Mountain3("tiles-plain");

    // The map skin's element name of the tile sheet, and the prefix of its image keys.
    public final String identifier;

    private PlanetTileType(String identifier) {
      this.identifier = identifier;
    }

    /**
     * A river (or lake) plot takes no smithore or crystite factory.
     */
    public boolean allow(Resource resource) {
      return this != River || (resource != Resource.Smithore && resource != Resource.Crystite);
    }
  }

  private final int posX;
  private final int posY;
  private PlanetTileType type;
  private Player owner;
  private ArrayList<Building> buildings = new ArrayList<Building>();
  private int crystite;
  // A list, not a hash set: a hash set would call Player.hashCode while the model is read back.
  private ArrayList<Player> assayedBy = new ArrayList<Player>();
  private boolean forSale;
  private CollisionDetector.CollisionSet collisionSet = new CollisionDetector.CollisionSet();


  public PlanetTile(String name, PlanetTileType type, int variant, int posX, int posY) {
    super(name, type.identifier + variant);
    this.type = type;
    this.posX = posX;
    this.posY = posY;
  }


  public int getPosX() {
    return posX;
  }

  public int getPosY() {
    return posY;
  }

  public PlanetTileType getType() {
    return type;
  }

  /**
   * Changes the type only; the image stays until setIdentifier is called.
   */
  public void setType(PlanetTileType type) {
    this.type = type;
  }

  public void setIdentifier(String base, int variant) {
    identifier = base + variant;
  }

  public Player getOwner() {
    return owner;
  }

  /**
   * Moves the plot from its old owner's plots to the new owner's (null frees it) and updates both
   * owners' energy requirement and, for a developed plot, their factory bonuses.
   */
  public void setOwner(PlanetMap map, Player player) {
    Player oldOwner = owner;
    if (oldOwner != null) {
      oldOwner.removeOwnedTile(this);
      oldOwner.calcEnergyRequirement();
    }
    owner = player;
    if (player != null) {
      player.addOwnedTile(this);
      player.calcEnergyRequirement();
    }
    // No HirelingManager is at hand here, so a humanoid's random bonus waits for the next build.
    if (getFactory() != null) {
      if (oldOwner != null) Building.calcBonuses(oldOwner, map, null);
      if (player != null) Building.calcBonuses(player, map, null);
    }
  }

  public List<Building> getBuildings() {
    return buildings;
  }

  /**
   * @return the first factory on this plot, or null.
   */
  public Factory getFactory() {
    for (Building building : buildings)
      if (building instanceof Factory)
        return (Factory) building;
    return null;
  }

  /**
   * @return the factory if it produces one of the given resources, else null.
   */
  public Factory getFactoryWithResource(Resource... resources) {
    Factory factory = getFactory();
    if (factory != null)
      for (Resource resource : resources)
        if (factory.getResource() == resource)
          return factory;
    return null;
  }

  public void addBuilding(PlanetMap map, HirelingManager hirelingManager, Building building) {
    buildings.add(building);
    buildingsChanged(map, hirelingManager);
  }

  public void removeBuilding(PlanetMap map, HirelingManager hirelingManager, int index) {
    buildings.remove(index).destroy(map);
    buildingsChanged(map, hirelingManager);
  }

  public void removeBuildings(PlanetMap map, HirelingManager hirelingManager) {
    for (Building building : buildings)
      building.destroy(map);
    buildings.clear();
    buildingsChanged(map, hirelingManager);
  }

  private void buildingsChanged(PlanetMap map, HirelingManager hirelingManager) {
    if (owner == null)
      return;
    owner.calcEnergyRequirement();
    Building.calcBonuses(owner, map, hirelingManager);
  }

  /**
   * True when the plot has no factory (a plot with only a depot counts as empty).
   */
  public boolean isEmpty() {
    return getFactory() == null;
  }

  /**
   * The base yield of this plot for the resource; for crystite the crystite level.
   */
  public int getYieldPotential(Resource resource) {
    if (resource == Resource.Crystite)
      return crystite;
    Properties p = Properties.mule;
    switch (type) {
    case Plain:
    case Crater:
      // A plot with a small pond yields like small water.
      if (findFirstTileBit(PlanetMapGenerator.SMALL_WATER) != null)
        return pick(resource, p.smallWaterFood, p.smallWaterEnergy, p.smallWaterSmithore);
      return pick(resource, p.plainFood, p.plainEnergy, p.plainSmithore);
    case Desert:
      return pick(resource, p.desertFood, p.desertEnergy, p.desertSmithore);
    case River:
      return pick(resource, p.waterFood, p.waterEnergy, p.waterSmithore);
    case Mountain1:
      return pick(resource, p.mountain1Food, p.mountain1Energy, p.mountain1Smithore);
    case Mountain2:
      return pick(resource, p.mountain2Food, p.mountain2Energy, p.mountain2Smithore);
    case Mountain3:
      return pick(resource, p.mountain3Food, p.mountain3Energy, p.mountain3Smithore);
    default:
      return 0;
    }
  }

  private static int pick(Resource resource, int food, int energy, int smithore) {
    switch (resource) {
    case Food: return food;
    case Energy: return energy;
    default: return smithore;
    }
  }

  /**
   * 0 to 3 from the generator, 4 after a meteorite strike.
   */
  public int getCrystite() {
    return crystite;
  }

  public void setCrystite(int crystite) {
    this.crystite = crystite;
  }

  /**
   * A null player (no player of my own) has assayed nothing.
   */
  public boolean isAssayedBy(Player player) {
    return player != null && assayedBy.contains(player);
  }

  public void assay(Player player) {
    if (!assayedBy.contains(player))
      assayedBy.add(player);
  }

  public boolean isForSale() {
    return forSale;
  }

  public void setForSale(boolean forSale) {
    this.forSale = forSale;
  }

  /**
   * The centre in map pixels, without the view's map offset.
   */
  public Vec2 getCenter() {
    return new Vec2(posX * SIZE + SIZE / 2, posY * SIZE + SIZE / 2);
  }

  public CollisionDetector.CollisionSet getCollisionSet() {
    return collisionSet;
  }

  /**
   * Adds a rectangle for the plot image and for every decal on it that has a collision box in the
   * skin. The set is not cleared first.
   */
  public void constructCollidables(MapSkin skin) {
    addCollidable(skin, this);
    for (Iterator<Tile> it = getTileBitIterator(); it.hasNext();)
      addCollidable(skin, it.next());
  }

  private void addCollidable(MapSkin skin, Tile tile) {
    MapSkin.CollisionBox box = skin.getCollisionBox(tile.getIdentifier());
    if (box == null)
      return;
    int x = posX * SIZE + tile.getXOffset() + box.x;
    int y = posY * SIZE + tile.getYOffset() + box.y;
    collisionSet.add(Geometry.Rectangle.createCollidable(x, y, box.width, box.height));
  }

  /**
   * True when the map point lies on an obstacle of this plot.
   */
  public boolean isInCollision(float x, float y) {
    return collisionSet.contains(x, y);
  }

  /**
   * @return the resource of the plot's factory, or null.
   */
  public static Resource getResourceFromTile(PlanetTile tile) {
    Factory factory = tile.getFactory();
    return factory == null ? null : factory.getResource();
  }

  public int compareTo(PlanetTile other) {
    if (posY != other.posY)
      return posY < other.posY ? -1 : 1;
    if (posX != other.posX)
      return posX < other.posX ? -1 : 1;
    return 0;
  }

  @Override
  public String toString() {
    return "(" + posX + "," + posY + ")";
  }
}
