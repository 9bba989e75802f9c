/*
 * Paints the frame around the map: it fills the area between the play area edges and the map
 * rectangle with the map base color, draws river pieces above and below the map when the map has a
 * river, then draws four corner images at fixed screen positions. Each call redraws everything
 * using the Graphics instance given at construction.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.map.PlanetMap;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class MapBorderPainter {

	private Graphics graphics;
	private Image[] corners;
	/**
	 * Screen positions for the four corners, in the same order as the sheet cells 0 to 3.
	 */
	private int[][] cornerPos = new int[][] { { 10, 10 }, { 621, 10 }, { 10, 361 }, { 621, 361 } };

	public MapBorderPainter(Graphics graphics) throws SlickException {
		this.graphics = graphics;

		MuleImage borders = new MuleImage("images/map_borders.png");
		// The border image is cut into 9 by 9 cells, and the first four cells of row 0 become the
		// corners.
		SpriteSheet spr = new SpriteSheet(borders, 9, 9);
		corners = new Image[4];
		for (int i = 0; i < corners.length; i++)
			corners[i] = spr.getSubImage(i, 0);
	}

	public void drawMapBorder(PlanetMap map) {
		ViewProperties view = ViewProperties.get();
		int mapX = view.mapOffsetX;
		int mapY = view.mapOffsetY;

		graphics.setColor(ViewProperties.get().mapBaseColor);
		// Outer border area
		int bx1 = view.playAreaX;
		int by1 = view.playAreaY;
		int bx2 = view.playAreaX + view.playAreaWidth;
		int by2 = view.playAreaY + view.playAreaHeight;

		int xmin = mapX;
		int xmax = mapX + map.getWidth();
		int ymin = mapY;
		int ymax = mapY + map.getHeight();

		fillBorder(bx1, by1, bx2, by2, xmin, ymin, xmax, ymax);

		// Draw river
		if (map.isRiver()) {
			// One river image is drawn 64 pixels above the map and one at 320 pixels below its
			// top, both 256 pixels in from its left edge.
			Image r = map.getSkin().getImage("tiles-river2");
			r.draw(mapX + 256, mapY - 64);
			r.draw(mapX + 256, mapY + 320);
		}

		// Draw borders
		for (int i = 0; i < corners.length; i++)
			corners[i].draw(cornerPos[i][0], cornerPos[i][1]);
	}

	/**
	 * Fills four rectangles: full-width strips above and below the map, then left and right strips
	 * at the map's height. Sizes go negative unless the map rectangle lies inside the outer one.
	 */
	private void fillBorder(int x1, int y1, int x2, int y2, int xmin, int ymin, int xmax, int ymax) {
		graphics.fillRect(x1, y1, x2 - x1, ymin - y1);
		graphics.fillRect(x1, ymax, x2 - x1, y2 - ymax);
		graphics.fillRect(x1, ymin, xmin - x1, ymax - ymin);
		graphics.fillRect(xmax, ymin, x2 - xmax, ymax - ymin);
	}
}
