/*
 * Mirrors the shop's stock, mule count, mule price and three prices per resource in mutable form.
 * initialize reads the real Shop; copy fills in from another SimulatedShop, reusing its own
 * ResourcePrices objects. Between simulated rounds, the estimate methods feed total supply and
 * demand into the ResourcePrices calculations, and buildMules turns smithore stock into mules and
 * resets the mule price from the smithore price.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.ResourcePrices;
import com.ralriren.mule.model.Shop;

import java.util.ArrayList;

final class SimulatedShop {

	public int food;
	public int energy;
	public int smithore;
	public int crystite;

	/**
	 * Each resource has its own price object with price, sellPrice and buyPrice, which players use
	 * for different trade directions.
	 */
	public ResourcePrices foodPrices = new ResourcePrices();
	public ResourcePrices energyPrices = new ResourcePrices();
	public ResourcePrices smithorePrices = new ResourcePrices();
	public ResourcePrices crystitePrices = new ResourcePrices();

	public int numMules;
	public int mulePrice;

	public void initialize(Shop shop) {
		numMules = shop.numMules();
		mulePrice = shop.getMuleCost();

		foodPrices.price = shop.getPrice(Resource.Food);
		energyPrices.price = shop.getPrice(Resource.Energy);
		smithorePrices.price = shop.getPrice(Resource.Smithore);
		crystitePrices.price = shop.getPrice(Resource.Crystite);

		foodPrices.sellPrice = shop.getSellPrice(Resource.Food);
		energyPrices.sellPrice = shop.getSellPrice(Resource.Energy);
		smithorePrices.sellPrice = shop.getSellPrice(Resource.Smithore);
		crystitePrices.sellPrice = shop.getSellPrice(Resource.Crystite);

		foodPrices.buyPrice = shop.getBuyPrice(Resource.Food);
		energyPrices.buyPrice = shop.getBuyPrice(Resource.Energy);
		smithorePrices.buyPrice = shop.getBuyPrice(Resource.Smithore);
		crystitePrices.buyPrice = shop.getBuyPrice(Resource.Crystite);

		food = shop.getFood();
		energy = shop.getEnergy();
		smithore = shop.getSmithore();
		crystite = shop.getCrystite();
	}
	
	public void copy(SimulatedShop shop) {
		numMules = shop.numMules;
		mulePrice = shop.mulePrice;
		
		foodPrices.copy(shop.foodPrices);
		energyPrices.copy(shop.energyPrices);
		smithorePrices.copy(shop.smithorePrices);
		crystitePrices.copy(shop.crystitePrices);

		food = shop.food;
		energy = shop.energy;
		smithore = shop.smithore;
		crystite = shop.crystite;
	}
	
	public void estimateCrystitePrice() {
		// Only half the configured deviance is passed to the crystite price calculation.
		crystitePrices.calcCrystitePrice(Properties.mule.shopCrystitePriceDeviance / 2);
	}

	public void estimateSmithorePrice(int round) {

		int roundComponent = round;

		int numeratorComponent;

		// Mule stock plus half the smithore stock, rounded down: 7 smithore adds 3. The round is
		// passed unchanged and the last argument is always 0.
		numeratorComponent = numMules + smithore / 2;
		smithorePrices.calcSmithorePrice(numeratorComponent, roundComponent, 0);
	}

	public void estimateFoodPrice(ArrayList<SimulatedPlayer> players, int round) {

		// Demand is the next round's requirement per player, e.g. 4 players needing 5 each gives
		// 20; supply is shop stock plus every player's food.
		int needed = players.size() * Properties.mule.foodRequirements[round+1];

		int foodCount = food;

		for (SimulatedPlayer player : players) {
			foodCount += player.food;
		}

		foodPrices.calcFoodPrice(foodCount, needed);
	}

	public void estimateEnergyPrice(ArrayList<SimulatedPlayer> players, int round) {

		int count = this.energy;
		int usage = 0;

		for (SimulatedPlayer player : players) {
			count += player.energy;
			// Each player's demand is its requirement plus one, matching the spare unit a player
			// keeps when not in the last round.
			usage += player.energyRequirement + 1;
		}

		energyPrices.calcEnergyPrice(count, usage);
	}

	public void buildMules() {

		int smithoreRequirement = 2;

		// Mules to build are limited by the shortfall against the starting count and by the
		// per-round maximum, at two smithore each: 14 start, 10 held, maximum 5 gives 4 mules and
		// 8 smithore.
		int numSpent = Math.min(Properties.mule.shopStartNumMules - numMules, Properties.mule.shopMaxBuildMules) * smithoreRequirement;

		if (numSpent > smithore) {
			// With too little smithore the largest even amount is used: 5 smithore spends 4 and
			// builds 2 mules.
			numSpent = smithore - (smithore % smithoreRequirement);
		}

		smithore -= numSpent;
		int mulesCreated = numSpent / 2;
		numMules += mulesCreated;

		// Twice the smithore price, rounded down to a multiple of 10: a price of 57 gives 114,
		// then 110.
		mulePrice = smithorePrices.price * 2;
		mulePrice -= mulePrice % 10;
	}
}
