package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.Resource;

public class YieldFinder {
	
	public static class YieldInfo {
		private Resource resource;
		private int production;
		private int cost;
		
		public Resource getResource() {return resource;}
		public int getProduction() {return production;}
		public int getCost() {return cost;}
	}
	
	/**
	 * Find the best tile available to increase 
	 * simulated player's current production and add the new yield to player
	 */
	public void guessPlayerProduction(final SimulatedState state, final SimulatedPlayer player) {
		final SimulatedMap map = state.getMap();
		state.getShop();

		final int playerEnergy = player.energy;

		final int maxEnergy = player.energyRequirement;
		int bestYield = 0;
		SimulatedTile bestTile = null;
		Resource bestResource = null;
		for (int x = 0; x < map.sizeX; x++) {
			for (int y = 0; y < map.sizeY; y++) {
				final SimulatedTile tile = map.getTile(x, y);
				// Only unowned tiles (owner -1) are candidates.
				if (tile.owner == -1) {
					for (Resource resource : Resource.values()) {
						// Resources with zero or negative energyCost are always tried; others only
						// if the simulated energy covers getEnergyRequirement plus the added cost.
						if (resource.energyCost <= 0 || maxEnergy + resource.energyCost <= playerEnergy) {
							final int yield = player.estimateProductionIncrease(map, tile, resource);
							// Strict comparison: ties keep the earliest tile in x-then-y order and
							// the earliest resource, and yields of zero or less never win.
							if (yield > bestYield) {
								bestYield = yield;
								bestTile = tile;
								bestResource = resource;
							}
						}
					}
				}
			}
		}

		// With no positive yield found, the player is left unchanged.
		if (bestResource != null) {
			// reflect the new yield to player
			switch (bestResource) {
			case Food:
				player.food += bestYield;
				break;
			case Energy:
				player.energy += bestYield;
				break;
			case Smithore:
				player.smithore += bestYield;
				break;
			case Crystite:
				player.crystite += bestYield;
				break;
			default:
				break;
			}
		}
	}

}
