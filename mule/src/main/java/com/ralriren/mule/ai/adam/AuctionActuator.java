package com.ralriren.mule.ai.adam;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Drives one AI player through a resource auction by setting button presses each tick; target
 * price and buyout mask are recomputed per auction.
 */
public class AuctionActuator
{
	private Logger logger = Logger.getLogger("mule");
	private Player myPlayer;
	private PlayerControllerState buttonState;
	private AdamAI ai;
	private int myCritical;
	private int targetPrice;
	private AuctionHelper helper;
	private boolean imLeading;
	private float threshold;
	private int myRandom;
	private Resource resource;
	private int buyoutMask;
	Map<Resource, Collection<PlanetTile>> tilesByResource;
	
	AuctionActuator(AdamAI ai, PlayerControllerState buttonState)
	{
		this.ai = ai;
		myPlayer = ai.getMyPlayer();
		this.buttonState = buttonState;
		// Offset drawn once per AI and added to the crystite and smithore target price, so this
		// player shifts those targets the same way in every auction.
		myRandom = MuleMath.closest(ai.getRandom().nextInt(20), 4) - 20;
		helper = new AuctionHelper(ai.getMyPlayer(), ai.getRandom(), buttonState);
		// Lies in [0, 0.25); begin() compares a fresh draw against it to decide whether this AI
		// leads.
		threshold = 0.25F * ai.getRandom().nextFloat();
		imLeading = false;
		// -1 means the mask is not yet computed; beginAuction sets it.
		buyoutMask = -1;

		// One set per resource, reused by resetTilesByResource. TreeSet with no comparator needs
		// PlanetTile to be Comparable.
		tilesByResource = new HashMap<Resource, Collection<PlanetTile>>(8);
		for (Resource resource: Resource.values())
		{
			tilesByResource.put(resource, new TreeSet<PlanetTile>());
		}
	}
	
	/**
	 * If the phase is not one of the four auction phases, resource keeps its previous value.
	 */
	void begin(GameModel model)
	{
		switch (model.getPhase())
		{
			case AUCTION_CRYSTITE:
				resource = Resource.Crystite;
				break;
			case AUCTION_ENERGY:
				resource = Resource.Energy;
				break;
			case AUCTION_FOOD:
				resource = Resource.Food;
				break;
			case AUCTION_SMITHORE:
				resource = Resource.Smithore;
				break;
		}
		myCritical = myPlayer.getResourceCritical(resource, model);
		if (resource == Resource.Energy)
		{
			// Energy need is held one unit above the reported critical level.
			++myCritical;
		}
		calcTargetPrice(model);
		// Until beginAuction reinitialises the helper, update() does nothing once the countdown
		// ends.
		helper.initialized = false;
		buyoutMask = -1;
		imLeading = ai.getRandom().nextFloat() < threshold;
	}
	
	void beginAuction(GameModel model)
	{
		helper.initialize(model);
		setBuyoutMask(model, 0, 0);
		logger.info("AI: " + myPlayer.getName() + " has buyout mask " + buyoutMask);
	}
	
	void update(GameModel model, long time)
	{
		// In the last round, just press down until we're marked as continuing
		if (model.isLastRound())
		{
			if (!myPlayer.isContinue())
			{
				buttonState.setDown(true);
			}
			return;
		}
		
		// During the countdown, pick a side
		if (!model.getCountdown().isFinished())
		{
			chooseBuySell(model);
		}
		// In the auction phase, act as buyer or seller
		else
		{
			if (!helper.initialized)
			{
				return;
			}
			
			if (myPlayer.isBuyer())
			{
				buy(model);
			}
			else
			{
				sell(model);
			}
		}
	}
	
	/**
	 * During the countdown, decide whether we should be a buyer or seller.
	 * @param model
	 */
	void chooseBuySell(GameModel model)
	{
		// In round 12 a buyer press is requested first, but the switch below can still request a
		// seller press in the same call.
		if (model.getRound() == 12)
		{
			helper.makeBuyer();
		}
		
		int resource = myPlayer.getResource(this.resource);
		switch (this.resource)
		{
			case Crystite:
				if (resource > 0)
				{
					helper.makeSeller();
				}
				else
				{
					helper.makeBuyer();
				}
				break;
				
			case Smithore:
				if (resource > 50)
				{
					helper.makeSeller();
				}
				else if (resource == 0)
				{
					helper.makeBuyer();
				}
				else
				{
					// The count includes this player when it is a buyer. At exactly two buyers, a
					// buyer leaves and a seller joins.
					int size = model.getAuction().getBuyers().size();
					if (myPlayer.isBuyer())
					{
						if (size <= 2)
						{
							helper.makeSeller();
						}
					}
					else
					{
						if (size >= 2)
						{
							helper.makeBuyer();
						}
					}
				}
				break;
		
			case Food:
			case Energy:
				// At exactly critical this player buys here, but buy() only bids below critical.
				if (resource <= myCritical)
				{
					helper.makeBuyer();
				}
				else
				{
					helper.makeSeller();
				}
				break;

			default:
				break;
		}
	}
	
	void buy(GameModel model)
	{
		int resource = myPlayer.getResource(this.resource);
		
		if (this.resource == Resource.Crystite || this.resource == Resource.Smithore)
		{
			// Buyers of crystite or smithore never move on the track.
			return;						// don't bother raising rudely on these
		}
		else if (helper.otherSellers.isEmpty() && model.getShop().getResource(this.resource) == 0)
		{
			return;						// nobody has anything to sell
		}
		else if (resource < myCritical)
		{
			// below critical: try the shop first, otherwise bid at least the target price
			if (helper.goShopping())
			{
				return;
			}
			// The bid never drops under the shop's buy price.
			helper.buyAt(Math.max(targetPrice, model.getShop().getBuyPrice(this.resource)));
			return;
		}
		else
		{
			switch (this.resource)
			{
				case Crystite:
					return;
				case Smithore:
					return;
				case Food:
					helper.returnToStart();
					return;
				case Energy:
					helper.buyAtMost(targetPrice);
					return;
				default:
					return;
			}
		}
	}
	
	void sell(GameModel model)
	{
		int resource = myPlayer.getResource(this.resource);
		if (resource == 0)
		{
			helper.returnToStart();
			return;
		}
		
		if (this.resource == Resource.Smithore || this.resource == Resource.Crystite)
		{
			// Sell at target only with at most 50 units and a target not under the shop buy price;
			// otherwise head for the shop.
			if (resource <= 50 && targetPrice >= model.getShop().getBuyPrice(this.resource))
			{
				helper.sellAt(targetPrice);
			}
			else
			{
				helper.goShopping();
			}
			return;
		}
		
		int otherBuyerNeed = 0;
		for (Player player: helper.otherBuyers)
		{
			// Other buyers above their critical level add 0; only shortfalls count.
			otherBuyerNeed += Math.max(0, player.getResourceCritical(this.resource, model) - player.getResource(this.resource));
		}

		int otherSellerSurplus = 0;
		for (Player player: helper.otherSellers)
		{
			otherSellerSurplus += Math.max(0, player.getResource(this.resource) - player.getResourceCritical(this.resource, model));
		}
		
		// Current surplus
		int surplus = resource - myCritical;

		// If we're at or below critical level, stop here and come back when conditions change
		if (surplus <= 0)
		{
			helper.returnToStart();
		}

		// If other buyers need more than other sellers can supply, guard the shop price
		else if (otherBuyerNeed > 0 && otherSellerSurplus < otherBuyerNeed && otherBuyerNeed <= model.getShop().getResource(this.resource))
		{
			helper.guardShop();
		}
		else
		{
			// Food with no outside need goes to the shop on an even surplus and is offered at
			// target on an odd one.
			if (this.resource == Resource.Food && otherBuyerNeed <= 0 && surplus % 2 == 0)
			{
				helper.goShopping();
			}
			else
			{
				helper.sellAtLeast(targetPrice);
			}
		}
	}
	
	/**
	 * Mask bits: 4 means own money buys the shop stock. 8 means it also buys what other sellers
	 * hold. 2 adds other buyers' money to the 8 case. 1 means the pooled money buys the shop stock
	 * alone. Each cost is (units - reserved) × shop buy price + extraCost, e.g. 10 units at $20
	 * needs $200. The value ranges 0..15.
	 */
	void setBuyoutMask(GameModel model, int extraCost, int reserved)
	{
		buyoutMask = 0;
		Shop shop = model.getShop();
		int resource = shop.getResource(this.resource);
		int money = myPlayer.getMoney();
		if (money >= (resource - reserved) * shop.getBuyPrice(this.resource) + extraCost)
		{
			buyoutMask += 4;
		}
		
		// Order matters: resource grows here and money grows below, so later checks see the
		// enlarged totals.
		for (Player player: helper.otherSellers)
		{
			resource += player.getResource(this.resource);
		}
		if (money >= (resource - reserved) * shop.getBuyPrice(this.resource) + extraCost)
		{
			buyoutMask += 8;
		}
		
		for (Player player: helper.otherBuyers)
		{
			money += player.getMoney();
		}
		if (money >= (resource - reserved) * shop.getBuyPrice(this.resource) + extraCost)
		{
			buyoutMask += 2;
		}
		
		// Re-reads shop stock, because resource now includes other sellers' holdings.
		if (money >= (shop.getResource(this.resource) - reserved) * shop.getBuyPrice(this.resource) + extraCost)
		{
			buyoutMask += 1;
		}
	}
	
	void calcTargetPrice(GameModel model)
	{
		// start from the price calculator's player price, fuzzed for crystite and smithore
		targetPrice = ai.getPriceCalculator().getPlayerPrice(model, resource, myPlayer);
		if (resource == Resource.Crystite || resource == Resource.Smithore)
		{
			targetPrice += myRandom;
		}
		
		// Buyer example: target 50, shop sells at 55; 55 < 58, so the target becomes 55. Seller
		// example: target 40, shop buys at 35; 35 > 32, so the target becomes 35.
		if (myPlayer.isBuyer())
		{
			if (model.getShop().getSellPrice(resource) < targetPrice + 8)
			{
				targetPrice = model.getShop().getSellPrice(resource);
			}
		}
		else
		{
			if (model.getShop().getBuyPrice(resource) > targetPrice - 8)
			{
				targetPrice = model.getShop().getBuyPrice(resource);
			}
		}
		
		if (myPlayer.isBuyer() && myPlayer.getMoney() < targetPrice)
		{
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice + " capped by money $" + myPlayer.getMoney());
			// The cap can bring the target to 0 when money is 0.
			targetPrice = myPlayer.getMoney();
		}
		else
		{
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice);
		}
		// This call rebuilds tilesByResource and queries the price calculator per owned tile, on
		// every target recalculation.
		logger.info("AI: " + myPlayer.getName() + " calculated the target price (via method 2) to be $" + getResourceValue(model, resource));
	}

	void calcOldTargetPrice(GameModel model)
	{
		int buyPrice = model.getShop().getBuyPrice(resource);
		int sellPrice = model.getShop().getSellPrice(resource);
		if (resource == Resource.Crystite)
		{
			targetPrice = MuleMath.closest(80 + ai.getRandom().nextInt(20), 4);
			if (targetPrice <= buyPrice + 4)
			{
				targetPrice = buyPrice;
			}
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice);
		}
		else if (resource == Resource.Smithore)
		{
			// Falls 20 per round, e.g. round 5 gives $150.
			targetPrice = 250 - 20 * model.getRound();
			if (targetPrice <= buyPrice + 1)
			{
				targetPrice = buyPrice;
			}
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice);
		}
		else
		{
			// Current surplus
			int surplus = myPlayer.getResource(resource) - myCritical;
			int otherSellerSurplus = 0;
			int otherBuyerNeed = 0;
			for (Player player: model.getPlayers())
			{
				if (player != myPlayer)
				{
					int resourceCritical = player.getResourceCritical(resource, model);
					int resourceSurplus = player.getResource(resource) - resourceCritical;
					if (player.isBuyer())
					{
						if (resourceSurplus < 0)
						{
							otherBuyerNeed -= resourceSurplus;
						}
					}
					else
					{
						if (resourceSurplus > 0)
						{
							otherSellerSurplus += resourceSurplus;
						}
					}
				}
			}
			float calcPriceRatio = calcPriceRatio(surplus, otherSellerSurplus, otherBuyerNeed, model.getShop().getResource(resource), true);
			// The price ratio weights between sell price and buy price
			targetPrice = (int)(calcPriceRatio * sellPrice + (1 - calcPriceRatio) * buyPrice);
			if (myPlayer.isBuyer() && myPlayer.getMoney() < targetPrice)
			{
				logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice + " ratio " + calcPriceRatio + " capped by money $" + myPlayer.getMoney());
				targetPrice = myPlayer.getMoney();
			}
			else
			{
				logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice + " ratio " + calcPriceRatio);
			}
		}
	}
	
	/**
	 * Example with surplus 2, buyer need 1, seller surplus 10: 0.5 - (0.2 + 0.3) + 0.3 = 0.3. With
	 * surplus -2 and other terms 0: (8 + 6.5) / 7.5 ≈ 1.93. The result is never negative.
	 */
	private static float calcPriceRatio(int surplus, int otherSellerSurplus, int otherBuyerNeed, int shopStock, boolean capRatio)
	{
		float ratio = 0;		
		// Positive surplus uses a different formula than zero or negative surplus
		if (surplus > 0)
		{
			// Start with other buyers' needs, then subtract own surplus and other sellers' surplus (self weighted more)
			ratio = 0.5f * otherBuyerNeed - (0.1f * surplus + 0.03f * otherSellerSurplus);
			// Add base level appetite
			ratio += 0.3f;
			// Round negative numbers to zero
			if (ratio < 0)
			{
				ratio = 0;
			}
			// Handle case where price ratio would have translated to sell price or higher
			if (ratio > 1)
			{
				// If the shop still has some, set price ratio = 1
				if (shopStock > 0)
				{
					ratio = 1;
				}
				// Otherwise optionally cap the premium
				else if (capRatio && ratio > 2.5f)
				{
					ratio = 2.5f;
				}
			}
		}
		else
		{
			ratio = (3f * otherBuyerNeed - 4f * surplus - .3f * otherSellerSurplus + 6.5f) / 7.5f;
			// Round negative numbers to zero
			if (ratio < 0)
			{
				ratio = 0;
			}
			else if (capRatio && ratio > 2.5f)
			{
				ratio = 2.5f;
			}
		}
		
		return ratio;
	}
	
	void transaction(GameModel model, ArrayList<Integer> buys, ArrayList<Integer> sells)
	{
		// Only energy and food re-price after each trade.
		if (model.getPhase() == Phase.AUCTION_ENERGY || model.getPhase() == Phase.AUCTION_FOOD)
		{
			setBuyoutMask(model, 0, 0);
			calcTargetPrice(model);
		}
	}
	
	/**
	 * Groups owned tiles that have a factory by the factory's resource; empty tiles are skipped.
	 */
	private void resetTilesByResource()
	{
		// initialize resource collections
		for (Resource resource: Resource.values())
		{
			tilesByResource.get(resource).clear();
		}

		for (PlanetTile tile: myPlayer.getOwnedTiles())
		{
			if (!tile.isEmpty())
			{
				tilesByResource.get(tile.getFactory().getResource()).add(tile);
			}
		}
	}
	
	/**
	 * For food and energy, this is the lowest per-unit drop in expected value from switching one
	 * smithore or crystite tile to this resource. With no owned tiles, or no such tile, the result
	 * is Integer.MAX_VALUE.
	 */
	public int getResourceValue(GameModel model, Resource resource)
	{
		if (resource == Resource.Smithore || resource == Resource.Crystite)
		{
			return ai.getPriceCalculator().getPlayerPrice(model, resource, myPlayer);
		}

		resetTilesByResource();

		Collection<PlanetTile> tiles = tilesByResource.get(resource);
		
		int expectedValue = ai.getPriceCalculator().expectedValue(model, tilesByResource);
		int tileValue = 0;
		int minValue = Integer.MAX_VALUE;
		for (PlanetTile tile: myPlayer.getOwnedTiles())
		{
			Resource tileResource = PlanetTile.getResourceFromTile(tile);
			if (tileResource == Resource.Smithore || tileResource == Resource.Crystite)
			{
				// move the tile from its original slot into this resource's slot
				tilesByResource.get(tileResource).remove(tile);
				tiles.add(tile);
				
				// calculate expected value
				int expectedValue2 = ai.getPriceCalculator().expectedValue(model, tilesByResource);
				
				// undo
				tiles.remove(tile);
				// Restores the sets so the next trial starts from the same grouping.
				tilesByResource.get(tileResource).add(tile);
				
				// calculate tile value
				tileValue = (expectedValue - expectedValue2) / tile.getYieldPotential(resource);

				// keep the lowest tile value
				minValue = Math.min(minValue, tileValue);
			}
		}
		
		return minValue;
	}
}
