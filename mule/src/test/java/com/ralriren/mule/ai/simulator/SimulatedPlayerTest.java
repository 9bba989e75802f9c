/*
 * Checks that a player buying from a shop that holds one unit each of food and energy gets only
 * those units and pays one sell price for each.
 */
package com.ralriren.mule.ai.simulator;

import static org.junit.Assert.assertEquals;

import com.ralriren.mule.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class SimulatedPlayerTest {

	@BeforeClass
	public static void createProperties() {
		Properties.create();
	}

	@Test
	public void buyingFromAShortShopPaysOnlyForTheUnitsItHolds() {
		SimulatedShop shop = new SimulatedShop();
		shop.food = 1;
		shop.energy = 1;
		shop.foodPrices.sellPrice = 30;
		shop.energyPrices.sellPrice = 25;
		SimulatedPlayer player = new SimulatedPlayer();
		player.money = 1000;
		player.energyRequirement = 2;

		// Next round needs 3 food, and 3 energy is the requirement plus one in reserve.
		player.buyFood(shop, 1);
		player.buyEnergy(shop, false);

		assertEquals(1, player.food);
		assertEquals(1, player.energy);
		// One food at 30 and one energy at 25 give 1000 - 55 = 945.
		assertEquals(1000 - 30 - 25, player.money);
	}
}
