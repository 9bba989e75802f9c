/*
 * Holds a mutable copy of the planet map's ownership and factory state for simulation, with one
 * SimulatedTile per coordinate indexed [x][y]. initialize seeds it from a PlanetMap, and copy
 * duplicates another SimulatedMap tile by tile. Both reuse the existing tile objects unless the
 * size changes. Orthogonal neighbours that share owner and factory resource mark each other with
 * an adjacency bonus, and produce asks every tile to produce for the players.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;

final class SimulatedMap {
	public PlanetMap map;
	public int sizeX;
	public int sizeY;
	public SimulatedTile[][] tiles;

	/**
	 * Only the four orthogonal neighbours count; diagonals never give a bonus.
	 */
	static final int[][] adjacentDirs = { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };

	public SimulatedMap() {
		sizeX = 0;
		sizeY = 0;
	}

	public void initialize(PlanetMap map) {
		this.map = map;

		resize(map.getXSize(), map.getYSize());

		for (int x = 0; x < sizeX; ++x) {
			for (int y = 0; y < sizeY; ++y) {
				PlanetTile tile = map.getTile(x, y);
				tiles[x][y].initialize(tile);
			}
		}
	}

	public void copy(SimulatedMap other) {
		map = other.map;

		resize(other.sizeX, other.sizeY);

		for (int x = 0; x < sizeX; ++x) {
			for (int y = 0; y < sizeY; ++y) {
				tiles[x][y].copy(other.tiles[x][y]);
			}
		}
	}

	private void resize(int newSizeX, int newSizeY) {
		// Tiles are reallocated only when the size changes, so repeated copies between same-sized
		// maps just overwrite the tiles.
		if (sizeX != newSizeX || sizeY != newSizeY) {
			sizeX = newSizeX;
			sizeY = newSizeY;

			tiles = new SimulatedTile[sizeX][sizeY];
			for (int x = 0; x < sizeX; ++x) {
				for (int y = 0; y < sizeY; ++y) {
					tiles[x][y] = new SimulatedTile();
				}
			}
		}
	}

	public SimulatedTile getAdjacent(SimulatedTile tile, int direction) {
		SimulatedTile adjTile = getTile(tile.tile.getPosX() + adjacentDirs[direction][0], tile.tile.getPosY() + adjacentDirs[direction][1]);
		// Off-map positions give null through getTile, so edge tiles simply have fewer neighbours.
		return adjTile != null && adjTile.owner == tile.owner && adjTile.factoryResource == tile.factoryResource ? adjTile : null;
	}

	public void updateAdjacencyBonus(SimulatedTile tile) {
		for (int i = 0; i < adjacentDirs.length; ++i) {
			SimulatedTile adjacent = getAdjacent(tile, i);
			if (adjacent != null) {
				// The bonus is set to 1, not added, so a tile with several matching neighbours
				// still has a bonus of 1.
				tile.adjacencyBonus = 1;
				adjacent.adjacencyBonus = 1;
			}
		}
	}

	public void produce(ArrayList<SimulatedPlayer> players) {
		for (int x = 0; x < sizeX; ++x) {
			for (int y = 0; y < sizeY; ++y) {
				SimulatedTile tile = tiles[x][y];
				tile.produce(players);
			}
		}
	}

	public SimulatedTile getTile(int x, int y) {
		if (x < 0 || x >= sizeX) {
			return null;
		} else if (y < 0 || y >= sizeY) {
			return null;
		} else {
			return tiles[x][y];
		}
	}
}
