/*
 * Draws debug overlays of a path-finding graph and of a found path, on either the map screen or
 * the shop screen, using the Slick graphics context given at construction. The graph method takes
 * the shop or land node list. It draws each edge as an orange line and then a red dot on every
 * node, so the dots sit on top of the lines. The path method joins consecutive path nodes with
 * thick green lines. Both methods add the map offset from view properties to the positions, or a
 * fixed shop offset when drawing the shop screen.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.ai.PathFinder;
import com.ralriren.mule.ai.PathFindingGraph;
import com.ralriren.mule.model.map.PlanetMap;

import java.util.ArrayList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public class PathFindingPainter {
	
	Graphics graphics;

	public PathFindingPainter(Graphics g) {
		graphics = g;
	}

	public void draw(PlanetMap map, PathFindingGraph pathFindingGraph, boolean shop) {
		float graphOffsetX = ViewProperties.get().mapOffsetX;
		float graphOffsetY = ViewProperties.get().mapOffsetY;
		if (shop) {
			// Shop screen position
			graphOffsetX = 100;
			graphOffsetY = 16;
		}

		ArrayList<PathFindingGraph.Node> nodes;
		if (shop) {
			nodes = pathFindingGraph.getShopNodes();
		} else {
			nodes = pathFindingGraph.getLandNodes();
		}

		graphics.setColor(Color.orange);
		for (PathFindingGraph.Node node:nodes) {
			for (PathFindingGraph.Edge edge:node.getEdges()) {
				float x1 = graphOffsetX + node.getPos().x;
				float y1 = graphOffsetY + node.getPos().y;
				float x2 = graphOffsetX + edge.getNeighbor().getPos().x;
				float y2 = graphOffsetY + edge.getNeighbor().getPos().y;
				// An edge whose neighbour is on the other screen has no usable position in this
				// offset. On the shop screen the line points from the node toward the neighbour's
				// position relative to the shop centre, because x2 reduces to x1 + neighbour.x -
				// shopCenter.x. For example, with the shop centre at (200,150) and the neighbour
				// at (210,150), the line ends 10 px to the right of the node. On the land screen
				// such edges end at the shop centre instead.
				if (edge.getNeighbor().isInShop() != shop) {
					if (shop) {
						x2 = x1 + x2 - graphOffsetX - map.getShopCenter().x;
						y2 = y1 + y2 - graphOffsetY - map.getShopCenter().y;
					} else {
						x2 = graphOffsetX + map.getShopCenter().x;
						y2 = graphOffsetY + map.getShopCenter().y;
					}
				}
				graphics.drawLine(x1, y1, x2, y2);
			}
		}
		
		graphics.setColor(Color.red);
		for (PathFindingGraph.Node node:nodes) {
			// The dot is 3x3, so shifting by 1 centres it on the node, and the floor snaps it to
			// whole pixels.
			float x = (float)Math.floor(graphOffsetX + node.getPos().x - 1);
			float y = (float)Math.floor(graphOffsetY + node.getPos().y - 1);
			graphics.fillOval(x, y, 3, 3);
		}
	}

	public void draw(PathFinder.Path path, boolean shop) {
		float pathOffsetX = ViewProperties.get().mapOffsetX;
		float pathOffsetY = ViewProperties.get().mapOffsetY;
		if (shop) {
			// Shop screen position
			pathOffsetX = 100;
			pathOffsetY = 16;
		}
		
		graphics.setColor(Color.green);
		graphics.setLineWidth(3);
		// Only segments with both ends on the current screen are drawn, so steps that cross
		// between shop and land are skipped. A path of 0 or 1 nodes draws nothing.
		for (int i = 0; i < path.size() - 1; i++) {
			PathFinder.PathNode n1 = path.get(i);
			PathFinder.PathNode n2 = path.get(i + 1);
			if (n1.inShop == shop && n2.inShop == shop) {
				float x1 = pathOffsetX + n1.pos.x;
				float y1 = pathOffsetY + n1.pos.y;
				float x2 = pathOffsetX + n2.pos.x;
				float y2 = pathOffsetY + n2.pos.y;
				graphics.drawLine(x1, y1, x2, y2);
			}
		}
		// Restores the default width so later drawing is not three pixels thick.
		graphics.setLineWidth(1);
	}
}
