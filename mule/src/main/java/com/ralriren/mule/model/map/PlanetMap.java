package com.ralriren.mule.model.map;

import com.ralriren.mule.model.Collidable;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.Geometry;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.MapSkin;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The planet: a grid of plots of PlanetTile.SIZE pixels with the shop plot in the middle. The
 * plots are made by PlanetMapGenerator. Positions are map pixels, without the view's map offset.
 */
public class PlanetMap implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int xSize;
  private final int ySize;
  private PlanetTile[][] tiles;
  private boolean river;
  // Holds images; every peer sets its own.
  private transient MapSkin skin;

  private final Vec2 shopCenter;
  // Just outside the shop plot, where an avatar leaving the shop appears.
  private final Vec2 northEnterance, southEnterance, eastEnterance, westEnterance;
  private CollisionDetector.CollisionSet shopCollision = new CollisionDetector.CollisionSet();
  private CollisionDetector.CollisionSet boundaryCollision = new CollisionDetector.CollisionSet();


  public PlanetMap(int xSize, int ySize) {
    this.xSize = xSize;
    this.ySize = ySize;
    tiles = new PlanetTile[xSize][ySize];
    int half = PlanetTile.SIZE / 2;
    shopCenter = new Vec2((xSize / 2) * PlanetTile.SIZE + half, (ySize / 2) * PlanetTile.SIZE + half);
    int enteranceDistance = half + 8;
    northEnterance = new Vec2(shopCenter.x, shopCenter.y - enteranceDistance);
    southEnterance = new Vec2(shopCenter.x, shopCenter.y + enteranceDistance);
    eastEnterance = new Vec2(shopCenter.x + enteranceDistance, shopCenter.y);
    westEnterance = new Vec2(shopCenter.x - enteranceDistance, shopCenter.y);
    // The shop fills its plot; the boundary is a hollow rectangle that keeps avatars on the map.
    shopCollision.add(new Collidable(shopCenter.x, shopCenter.y, new Geometry.Rectangle(half, half, false)));
    boundaryCollision.add(new Collidable(getWidth() / 2f, getHeight() / 2f,
        new Geometry.Rectangle(getWidth() / 2f, getHeight() / 2f, true)));
  }


  public int getXSize() {
    return xSize;
  }

  public int getYSize() {
    return ySize;
  }

  /**
   * @return the plot, or null off the map.
   */
  public PlanetTile getTile(int x, int y) {
    if (x < 0 || x >= xSize || y < 0 || y >= ySize)
      return null;
    return tiles[x][y];
  }

  void setTile(PlanetTile tile) {
    tiles[tile.getPosX()][tile.getPosY()] = tile;
  }

  /**
   * @return the plot at the map point, or null off the map.
   */
  public PlanetTile getTileAtPosition(float x, float y) {
    if (x < 0 || y < 0)
      return null;
    return getTile((int) (x / PlanetTile.SIZE), (int) (y / PlanetTile.SIZE));
  }

  public PlanetTile getShopTile() {
    return tiles[xSize / 2][ySize / 2];
  }

  public Vec2 getShopCenter() {
    return shopCenter;
  }

  public Vec2 getNorthEnterance() {
    return northEnterance;
  }

  public Vec2 getSouthEnterance() {
    return southEnterance;
  }

  public Vec2 getEastEnterance() {
    return eastEnterance;
  }

  public Vec2 getWestEnterance() {
    return westEnterance;
  }

  public CollisionDetector.CollisionSet getShopCollision() {
    return shopCollision;
  }

  public CollisionDetector.CollisionSet getBoundaryCollision() {
    return boundaryCollision;
  }

  public MapSkin getSkin() {
    return skin;
  }

  public void setSkin(MapSkin skin) {
    this.skin = skin;
  }

  /**
   * Width in pixels.
   */
  public int getWidth() {
    return xSize * PlanetTile.SIZE;
  }

  /**
   * Height in pixels.
   */
  public int getHeight() {
    return ySize * PlanetTile.SIZE;
  }

  /**
   * True when a river runs through the shop's column, false when the map has lakes.
   */
  public boolean isRiver() {
    return river;
  }

  void setRiver(boolean river) {
    this.river = river;
  }

  /**
   * @return the plots with the given name, in the array if it is big enough (as
   * Collection.toArray).
   */
  public PlanetTile[] getTilesByName(String name, PlanetTile[] array) {
    ArrayList<PlanetTile> result = new ArrayList<PlanetTile>();
    for (int y = 0; y < ySize; y++)
      for (int x = 0; x < xSize; x++)
        if (tiles[x][y].getName().equals(name))
          result.add(tiles[x][y]);
    return result.toArray(array);
  }
}
