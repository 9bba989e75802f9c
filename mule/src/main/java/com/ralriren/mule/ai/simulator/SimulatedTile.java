/*
 * Simulated copy of one map tile holding an owner index, factory resource and adjacency bonus,
 * next to the real PlanetTile it still uses for yield and position. produce adds the tile's output
 * to its owner's stock, and distance measures grid steps between tiles.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;

final class SimulatedTile {

	public static final int NO_OWNER = -1;
	
	public PlanetTile tile;
	/**
	 * Index into the state's player list, or NO_OWNER for unowned land.
	 */
	public int owner;
	public Resource factoryResource;
	public int adjacencyBonus;

	public void initialize(PlanetTile tile) {
		this.tile = tile;
		this.owner = NO_OWNER;
		Factory factory = tile.getFactory();

		if (factory != null) {
			factoryResource = factory.getResource();
		} else {
			factoryResource = null;
		}
	}
	
	public void copy(SimulatedTile tile) {
		this.tile = tile.tile;
		this.owner = tile.owner;
		this.factoryResource = tile.factoryResource;
		this.adjacencyBonus = tile.adjacencyBonus;
	}

	public void produce(ArrayList<SimulatedPlayer> players) {

		if (owner != -1 && factoryResource != null) {
			SimulatedPlayer owner = players.get(this.owner);
			
			// Yield potential, plus one per three factories of this resource the owner has, plus
			// the adjacency bonus: potential 3, 7 factories and bonus 1 gives 3+2+1=6.
			int amount = tile.getYieldPotential(factoryResource) + owner.numFactories(factoryResource)/3 + adjacencyBonus;
			
			switch (factoryResource) {
			case Food:
				owner.food += amount;
				break;
			case Energy:
				owner.energy += amount;
				break;
			case Smithore:
				owner.smithore += amount;
				break;
			case Crystite:
				owner.crystite += amount;
				break;
			}
		}
	}
	
	public int distance(PlanetTile otherTile) {
		// Manhattan distance: from (2,3) to (5,1) is 3+2=5.
		return Math.abs(tile.getPosX() - otherTile.getPosX()) + Math.abs(tile.getPosY() - otherTile.getPosY());
	}

	

}
