package com.ralriren.mule.model.map;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.newdawn.slick.Color;

/**
 * A tile instance represents a group of other tile "bits" which are drawn at
 * various offsets inside the tile rectangle.
 */
public class Tile implements Serializable {

  private static final long serialVersionUID = 2558093051454332717L;

  // Cannot be changed while this object exists.
  protected final String name;

  // The identifier of the tile, e.g. the resource used to draw it.
  protected String identifier;

  // The offset of the tile bit inside its parent tile's rectangle.
  protected int xOffset = 0;
  protected int yOffset = 0;

  // Tile color.
  protected Color color = Color.white;

  protected Tile parentTile;
  /**
   * Child bits in insertion order. findFirstTileBit and findLastTileBit search from opposite ends
   * of this list, so order matters when names repeat.
   */
  private ArrayList<Tile> tileBits;


  public Tile(String name, String identifier, int xOffset, int yOffset) {
    this.name = name;
    this.identifier = identifier;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.parentTile = null;
    tileBits = new ArrayList<Tile>();
  }

  public Tile(String name, String identifier) {
    this(name,identifier,0,0);
  }

  public Tile(String name) {
    // The name doubles as the identifier, at offset 0,0.
    this(name,name);
  }


  /**
   * Adds a new tile bit to this tile. The tile bit is added on the last
   * position.
   */
  public Tile addTileBit(String name, String identifier, int xOffset, int yOffset) {
    // The new bit starts with an empty bit list of its own and this tile as parent, so the
    // returned bit can take further bits.
    Tile tile = new Tile(name,identifier,xOffset,yOffset);
    tileBits.add(tile);
    tile.setParentTile(this);
    return tile;
  }


  /**
   * Removes all tile bits with the given name.
   */
  public void removeTileBits(String name) {
    Iterator<Tile> it = tileBits.iterator();
    while(it.hasNext()) {
      Tile tile = it.next();
      // A null name argument never matches, but a bit whose own name is null throws here.
      if(tile.getName().equals(name))
        it.remove();
    }
  }


  /**
   * Removes the given tile bit from this tile.
   */
  public void removeTileBit(Tile tile) {
    Iterator<Tile> it = tileBits.iterator();
    while(it.hasNext())
      if(it.next() == tile) {
        it.remove();
        return;
      }
  }

  /**
   * Removes all tile bits from this tile.
   */
  public void clearTileBits() {
    tileBits.clear();
  }


  /**
   * Iterator over the live list; its remove() takes the bit out of this tile.
   */
  public Iterator<Tile> getTileBitIterator() {
    return tileBits.iterator();
  }


  /**
   * Returns the total number of tile bits.
   */
  public int numTileBits() {
    return tileBits.size();
  }


  /**
   * n must be in 0..numTileBits()-1, otherwise get throws IndexOutOfBoundsException.
   */
  public Tile getTileBit(int n) {
    return tileBits.get(n);
  }


  /**
   * Finds the first tile bit which has the given name.
   */
  public Tile findFirstTileBit(String name) {
    for(Tile tile : tileBits)
      if(tile.name.equals(name))
        return tile;
    // Also reached when the tile has no bits at all.
    return null;
  }


  /**
   * Finds the last tile bit which has the given name.
   */
  public Tile findLastTileBit(String name) {
    for(int i = tileBits.size()-1; i >= 0; --i) {
      Tile tile = tileBits.get(i);
      if(tile.name.equals(name))
        return tile;
    }
    return null;
  }


  public int getXOffset() {
    return xOffset;
  }

  public void setXOffset(int newOffset) {
    xOffset = newOffset;
  }

  public int getYOffset() {
    return yOffset;
  }

  public void setYOffset(int newOffset) {
    yOffset = newOffset;
  }

  public String getName() {
    return name;
  }

  public String getIdentifier() {
    return identifier;
  }

  public Tile getParentTile() {
    return parentTile;
  }

  /**
   * Package-private, so code outside this package cannot set the parent link; within this class
   * addTileBit sets it.
   */
  void setParentTile(Tile tile) {
    parentTile = tile;
  }

  public void setColor(Color color) {
    this.color = color;
  }
  
  public Color getColor() {
    return color;
  }

  // Slick's Color keeps its renderer in a transient field, so a color read from a stream gets a
  // new one before it is drawn.
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    color = new Color(color);
  }
}
