/*
 * Turns the flags for a tile's eight neighbours into per-corner and per-side border states for
 * drawing. updateBorder recomputes every entry at once, and getVertex and getEdge then read them
 * by index; until the first update all entries are NONE.
 */
package com.ralriren.mule.model.map;

import java.io.Serializable;

/**
 * This class represents one alterable tile border graphic state.
 */
public class TileBorder implements Serializable {

  private static final long serialVersionUID = 1L;
  
  public static enum Vertex {
    NONE,
    VERTICAL,
    HORIZONTAL,
    ANGLE_OPEN,
    ANGLE_CLOSED,
  }
  
  public static enum Edge {
    NONE,
    FILLED,
  }
  
  /**
   * Vertices run clockwise from the top-left corner (0 top-left, 1 top-right, 2 bottom-right, 3
   * bottom-left); edges run clockwise from the top side (0 top, 1 right, 2 bottom, 3 left).
   */
  private Vertex[] vertices = new Vertex[4];
  private Edge[] edges = new Edge[4];
  
  
  public TileBorder() {
    for(int i = 0; i < 4; ++i) {
      vertices[i] = Vertex.NONE;
      edges[i] = Edge.NONE;
    }
  }
  
  
  /**
   * n must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
   */
  public Vertex getVertex(int n) {
    return vertices[n];
  }
  
  
  public Edge getEdge(int n) {
    return edges[n];
  }
  
  
  public void updateBorder(boolean topLeft, boolean top, boolean topRight, boolean left, boolean right, boolean bottomLeft, boolean bottom, boolean bottomRight) {
    // The diagonal flag matters only when both adjoining side flags are true; e.g. top true and
    // left false gives VERTICAL whatever topLeft is, while all three true gives NONE.
    if(topLeft && top && left) {
      vertices[0] = Vertex.NONE;
    } else if(top && left) {
      vertices[0] = Vertex.ANGLE_OPEN; 
    } else if(top && !left) {
      vertices[0] = Vertex.VERTICAL;
    } else if(!top && left) {
      vertices[0] = Vertex.HORIZONTAL;
    } else {
      vertices[0] = Vertex.ANGLE_CLOSED;
    }
    
    if(topRight && top && right) {
      vertices[1] = Vertex.NONE;
    } else if(top && right) {
      vertices[1] = Vertex.ANGLE_OPEN;
    } else if(top && !right) {
      vertices[1] = Vertex.VERTICAL;
    } else if(!top && right) {
      vertices[1] = Vertex.HORIZONTAL;
    } else {
      vertices[1] = Vertex.ANGLE_CLOSED;
    }
    
    if(bottomRight && bottom && right) {
      vertices[2] = Vertex.NONE;
    } else if(bottom && right) {
      vertices[2] = Vertex.ANGLE_OPEN;
    } else if(bottom && !right) {
      vertices[2] = Vertex.VERTICAL;
    } else if(!bottom && right) {
      vertices[2] = Vertex.HORIZONTAL;
    } else {
      vertices[2] = Vertex.ANGLE_CLOSED;
    }
    
    if(bottomLeft && bottom && left) {
      vertices[3] = Vertex.NONE;
    } else if(bottom && left) {
      vertices[3] = Vertex.ANGLE_OPEN;
    } else if(bottom && !left) {
      vertices[3] = Vertex.VERTICAL;
    } else if(!bottom && left) {
      vertices[3] = Vertex.HORIZONTAL;
    } else {
      vertices[3] = Vertex.ANGLE_CLOSED;
    }
    
    // A true side flag leaves that edge unfilled.
    edges[0] = top ? Edge.NONE : Edge.FILLED;
    edges[1] = right ? Edge.NONE : Edge.FILLED;
    edges[2] = bottom ? Edge.NONE : Edge.FILLED;
    edges[3] = left ? Edge.NONE : Edge.FILLED;
  }
}
