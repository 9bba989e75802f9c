/*
 * Holds a mutable copy of one player's goods, money, score parts and factory counts, so rounds can
 * be played forward without touching the real Player. initialize reads the Player and registers
 * each owned tile on the simulated map through addTile with initial set, so nothing is charged for
 * existing factories; copy overwrites every field from another instance so objects can be reused.
 * In each simulated round, consumption and spoil lower the stocks, the sell and buy methods trade
 * with a SimulatedShop by moving goods and money both ways, and calcPoints turns money, land and
 * factories into a score.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Arrays;

final class SimulatedPlayer {

	public Player player;
	/**
	 * Position of this player in the state's player list; tiles store it as their owner, and
	 * addTile compares against it to decide whether a tile is newly gained.
	 */
	public int arrayIndex;

	public int food;
	public int energy;
	public int smithore;
	public int crystite;
	public int energyRequirement;
	public int money;
	public int landPoints;
	public int factoryPoints;
	public int points;

	public int foodUsage;

	public int foodBoughtTotal;
	public int energyBoughtTotal;

	/**
	 * Factory counts indexed by Resource ordinal, sized from Resource.values() so every enum
	 * constant has a slot.
	 */
	public int[] numFactories = new int[Resource.values().length];
	
	public void initialize(Player player, int arrayIndex, SimulatedMap map) {
		this.player = player;
		this.arrayIndex = arrayIndex;
		food = player.getFood();
		energy = player.getEnergy();
		smithore = player.getSmithore();
		crystite = player.getCrystite();
		foodUsage = player.getUsage(Resource.Food);
		energyRequirement = player.getEnergyRequirement();
		money = player.getMoney();
		landPoints = 0;
		factoryPoints = 0;
		points = 0;

		foodBoughtTotal = 0;
		energyBoughtTotal = 0;

		Arrays.fill(numFactories, 0);
		
		for (PlanetTile tile : player.getOwnedTiles()) {

			SimulatedTile tile2 = map.getTile(tile.getPosX(), tile.getPosY());

			Factory factory = tile.getFactory();

			Resource resource;

			if (factory == null) {
				resource = null;
			} else {
				resource = factory.getResource();
			}

			// A null shop and a mule price of 0 are harmless here because with initial set addTile
			// never touches the shop or money.
			addTile(null, map, tile2, resource, 0, true);
		}
	}

	public void copy(SimulatedPlayer player) {
		this.player = player.player;
		arrayIndex = player.arrayIndex;
		food = player.food;
		energy = player.energy;
		smithore = player.smithore;
		crystite = player.crystite;
		energyRequirement = player.energyRequirement;
		money = player.money;
		landPoints = player.landPoints;
		factoryPoints = player.factoryPoints;
		points = player.points;
		
		foodBoughtTotal = player.foodBoughtTotal;
		energyBoughtTotal = player.energyBoughtTotal;

		for (int i = 0; i < numFactories.length; i++) {
			// Copied element by element so this instance keeps its own array rather than sharing
			// the source's.
			numFactories[i] = player.numFactories[i];
		}
	}

	public void addTile(SimulatedShop shop, SimulatedMap map, SimulatedTile tile, Resource factoryResource, int mulePrice, boolean initial) {
		// Land points are added only when ownership changes, so adding a factory to a tile already
		// owned does not count the land twice.
		if (tile.owner != arrayIndex) {
			tile.owner = arrayIndex;

			landPoints += Properties.mule.pointsPerLand;
		}

		// Always overwritten, so passing null records the tile as having no factory.
		tile.factoryResource = factoryResource;

		if (factoryResource != null) {
			if (!initial) {
				shop.numMules--;
				// A bought factory costs one mule from shop stock plus mule price and equipment
				// cost, e.g. a price of 100 and an equipment cost of 25 takes 125.
				money -= mulePrice + factoryResource.equipmentCost;
			}

			numFactories[factoryResource.ordinal()]++;

			map.updateAdjacencyBonus(tile);

			energyRequirement += factoryResource.energyCost;

			factoryPoints += Properties.mule.pointsPerMule + factoryResource.equipmentCost;

		}

	}

	public void useFood(int round) {
		// The round indexes foodRequirements directly, so it must lie within that array.
		food -= Properties.mule.foodRequirements[round];
	}

	public void useEnergy() {
		energy -= energyRequirement;
	}

	public void spoil() {
		if (food > 0) {
			// Losses round down, in the player's favour: 7 food loses 3 and keeps 4, 10 energy
			// loses 2 and keeps 8. Stocks of zero or below are left alone.
			food -= food / 2;
		}
		if (energy > 0) {
			energy -= energy / 4;
		}
		if (smithore > 50) {
			smithore = 50;
		}
		if (crystite > 50) {
			crystite = 50;
		}
	}

	public int numFactories(Resource resource) {
		return numFactories[resource.ordinal()];
	}

	public void sellFood(SimulatedShop shop, int round) {

		// Uses the next round's requirement, so foodRequirements needs an entry at round+1; with
		// 12 food and 5 needed, 7 are sold at the shop's price.
		int needed = Properties.mule.foodRequirements[round+1];

		if (food > needed) {
			
			int amount = food - needed;

			money += amount * shop.foodPrices.price;

			shop.food += amount;
			food = needed;
		}
	}

	public void buyFood(SimulatedShop shop, int round) {

		int needed = Properties.mule.foodRequirements[round+1];

		if (food < needed) {
			
			int amount = needed - food;
			
			// The purchase is capped at the shop's stock, so food can stay below the requirement;
			// money is not checked and can fall below zero.
			if (amount > shop.food) {
				amount = shop.food;
			}
			money -= amount * shop.foodPrices.sellPrice;
			foodBoughtTotal += amount;
			shop.food -= amount;
			food += amount;
		}
	}

	private int getEnergyNeeded(boolean last) {
		// In the last round no energy is kept back; otherwise the requirement plus one spare unit
		// is held.
		if (last) {
			return 0;
		}
		return energyRequirement + 1;
	}

	public void sellEnergy(SimulatedShop shop, boolean last) {
		int needed = getEnergyNeeded(last);

		if (energy > needed) {
			int amount = energy - needed;

			money += amount * shop.energyPrices.price;

			shop.energy += amount;
			energy = needed;
		}
	}

	public void buyEnergy(SimulatedShop shop, boolean last) {
		int needed = getEnergyNeeded(last);

		if (energy < needed) {
			int amount = needed - energy;

			if (amount > shop.energy) {
				amount = shop.energy;
			}
			money -= amount * shop.energyPrices.sellPrice;
			energyBoughtTotal += amount;
			shop.energy -= amount;
			energy += amount;
		}
	}

	public void sellSmithore(SimulatedShop shop) {

		// Smithore and crystite are sold in full at buyPrice, unlike food and energy, which sell
		// at price and are bought at sellPrice.
		money += shop.smithorePrices.buyPrice * smithore;

		shop.smithore += smithore;

		smithore = 0;
	}

	public void sellCrystite(SimulatedShop shop) {

		money += shop.crystitePrices.buyPrice * crystite;

		crystite = 0;
	}

	public void calcPoints(SimulatedShop shop) {
		// Held goods add nothing to the score; only money, land points and factory points count.
		points = money + landPoints + factoryPoints;
	}

	@Override
	public String toString() {
		return player.toString();
	}
}
