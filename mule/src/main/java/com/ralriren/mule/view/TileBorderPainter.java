/*
 * Draws a 64x64 tile's border by overlaying per-colour edge and corner images loaded from a map
 * skin. setSkin must run before draw: it fills the image tables and the offset tables that draw
 * reads. For each of four slots, draw paints the slot's edge if it is filled, then the corner
 * image for that slot's vertex kind.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.map.TileBorder;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Paints tile borders.
 */
public class TileBorderPainter {
	
	/** Edges */
	private Image[][] edges;
	
	/** Verticals */
	private Image[][] verticals;
	
	/** Horizontals */
	private Image[][] horizontals;
	
	/** Angles, closed */
	private Image[][] angledClosed;
	
	/** Angles, open */
	private Image[][] angledOpen;
	
	/** Edges positions */
	private int[][] edgePositions;
	
	/** Corner Positions */
	private int[][] cornerPositions;
	
	/**
	 * Constructor.
	 * 
	 * @throws SlickException on error
	 */
	public TileBorderPainter() throws SlickException {
		// Only edges gets its colour dimension here; the four corner tables get outer arrays whose
		// rows are set by setSkin.
		this.edges = new Image[4][ViewProperties.get().avatarColors.length];
		this.verticals = new Image[4][];
		this.horizontals = new Image[4][];
		this.angledClosed = new Image[4][];
		this.angledOpen = new Image[4][];
	}
	
	/**
	 * Sets the map skin.  Loads images into data structures.
	 * 
	 * @param skin map skin
	 */
	public void setSkin(MapSkin skin) {
		int availableColors = ViewProperties.get().avatarColors.length;
		Image[][] corners0 = new Image[4][availableColors];
		Image[][] corners1 = new Image[4][availableColors];
		Image[][] corners2 = new Image[4][availableColors];
		
		for (int color = 0; color < availableColors; color++) {
			this.edges[0][color] = skin.getImage("border-top-bottom0-color"+color);
			this.edges[1][color] = skin.getImage("border-left-right1-color"+color);
			this.edges[2][color] = skin.getImage("border-top-bottom1-color"+color);
			this.edges[3][color] = skin.getImage("border-left-right0-color"+color);
			
			// Each colour has twelve corner images in three groups of four: 0-3 for straight runs,
			// 4-7 for closed angles and 8-11 for open angles.
			for (int i = 0; i < 4; i++) {
				corners0[i][color] = skin.getImage("border-corners"+(i+0)+"-color"+color);
				corners1[i][color] = skin.getImage("border-corners"+(i+4)+"-color"+color);
				corners2[i][color] = skin.getImage("border-corners"+(i+8)+"-color"+color);
			}
		}
		
		// Straight runs reuse the first group: verticals take piece 3 on the left corners (0, 3)
		// and piece 1 on the right ones; horizontals take piece 0 on the top corners and piece 2
		// on the bottom ones.
		this.verticals[0] = corners0[3];
		this.verticals[1] = corners0[1];
		this.verticals[2] = corners0[1];
		this.verticals[3] = corners0[3];
		this.horizontals[0] = corners0[0];
		this.horizontals[1] = corners0[0];
		this.horizontals[2] = corners0[2];
		this.horizontals[3] = corners0[2];
		
		this.angledClosed[0] = corners1[0];
		this.angledClosed[1] = corners1[1];
		this.angledClosed[2] = corners1[2];
		this.angledClosed[3] = corners1[3];
		// Open angles take the piece two slots round, so corner d uses group image (d+2) mod 4.
		this.angledOpen[0] = corners2[2];
		this.angledOpen[1] = corners2[3];
		this.angledOpen[2] = corners2[0];
		this.angledOpen[3] = corners2[1];
		
		int tileWidth = 64;
		int tileHeight = 64;
		// Offsets come from the first colour's first corner, so every corner image must share its
		// size; a 16x16 corner puts corner 1 at (48,0) and edge 1 at (48,16).
		int cornerWidth = corners0[0][0].getWidth();
		int cornerHeight = corners0[0][0].getHeight();
		
		this.cornerPositions = new int[][] {
			{0, 0},
			{tileWidth - cornerWidth, 0},
			{tileWidth - cornerWidth, tileHeight - cornerHeight},
			{0, tileHeight - cornerHeight}
		};
		
		this.edgePositions = new int[][] {
			{cornerWidth, 0},
			{tileWidth - cornerWidth, cornerHeight},
			{cornerWidth, tileHeight - cornerHeight},
			{0, cornerHeight}
		};
	}
	
	/**
	 * Draws the given tile border.
	 * 
	 * @param border tile border
	 * @param color drawing color
	 * @param colorIndex color index, used for images
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	public void draw(TileBorder border, Color color, int colorIndex, int x, int y) {
		// d indexes both the edge side (top, right, bottom, left) and the corner slot (clockwise
		// from top-left).
		for (int d = 0; d < 4; d++) {
			// Edges
			if (border.getEdge(d) == TileBorder.Edge.FILLED) {
				this.edges[d][colorIndex].draw(x + this.edgePositions[d][0], y + this.edgePositions[d][1], color);
			}
			
			// Corners
			Image[][] corners = null;
			// Any other vertex kind leaves corners null, so no corner is drawn.
			switch (border.getVertex(d)) {
				case VERTICAL:
					corners = this.verticals;
					break;
				case HORIZONTAL:
					corners = this.horizontals;
					break;
				case ANGLE_CLOSED:
					corners = this.angledClosed;
					break;
				case ANGLE_OPEN:
					corners = this.angledOpen;
					break;					
			}
			
			if (corners != null) {
				// colorIndex picks the image set and must be below the avatar colour count; color
				// tints it.
				corners[d][colorIndex].draw(x + this.cornerPositions[d][0], y + this.cornerPositions[d][1], color);
			}
		}
	}
}
