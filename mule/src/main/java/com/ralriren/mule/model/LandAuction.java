/*
 * Sequences land auctions. Tiles that players put up for sale queue ahead of tiles offered by the
 * colony, and the auctioned tile is the head of the player queue, or of the colony queue when that
 * is empty. generateColonyAuctions draws random free tiles once per round, beginAuction sets the
 * opening price, and finishAuction pays out, transfers the tile and records the sale price. Inside
 * a run of auctions from one queue, each opening price follows the last sale; a new run opens at
 * the previous run's average.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Logger;

public class LandAuction implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger("mule");
	
	private Queue<PlanetTile> playerLandAuctions;
	private Queue<PlanetTile> colonyLandAuctions;
	
	private int landPrice;
	/**
	 * Running sum and count of sale prices in the current run, averaged and reset when the next
	 * run begins.
	 */
	private int landPriceAccumulator;
	private int auctionSetSize;
	private int landSellPrice;
	
	/**
	 * True when the queue just drained, so the next auction starts a new run.
	 */
	private boolean startingAuctionSet;
	
	private PlanetTile lastBoughtLand;
	private Random random;
	
	/**
	 * Last round for which colony auctions were drawn; -1 before any.
	 */
	private int lastRoundGenerated;
	
	public LandAuction(Random random)
	{
		this.random = random;
		lastRoundGenerated = -1;
		playerLandAuctions = new LinkedList<PlanetTile>();
		colonyLandAuctions = new LinkedList<PlanetTile>();
		landPrice = Properties.mule.landAuctionPrice;
		landPriceAccumulator = 0;
		auctionSetSize = 0;
		landSellPrice = 0;
		startingAuctionSet = true;
	}
	
	public int numPlayerAuctions() { return playerLandAuctions.size(); }
	public int numColonyAuctions() { return colonyLandAuctions.size(); }
	public int numAuctions() { return numPlayerAuctions() + numColonyAuctions(); }
	
	public PlanetTile getAuctionTile()
	{
		return !playerLandAuctions.isEmpty() ? playerLandAuctions.peek() : colonyLandAuctions.peek();
	}

	public int getAuctionPrice()
	{
		return landPrice;
	}
	
	public boolean hasGeneratedColonyAuctions(int round)
	{
		return round <= lastRoundGenerated;
	}
	
	public int generateColonyAuctions(PlanetMap map, int round)
	{
		lastRoundGenerated = round;
		
		int numAuctions;
		// Normally 1 plus a rounded draw from MuleMath.normalDistributed, clamped to 0..3; round 1
		// offers none.
		if(Properties.mule.testLandAuction)
			numAuctions = 2;
		else if(round == 1)
			numAuctions = 0;
		else
			numAuctions = MuleMath.clamp(1 + Math.round(1.0f * MuleMath.normalDistributed(random)), 0, 3);
		
		// Collects every unowned tile except the shop.
		ArrayList<PlanetTile> freeTiles = new ArrayList<PlanetTile>(map.getXSize()*map.getYSize());
		PlanetTile shopTile = map.getShopTile();
		for(int x=0; x<map.getXSize(); x++)
		{
			for(int y=0; y<map.getYSize(); y++)
			{
				PlanetTile tile = map.getTile(x, y);
				if(tile.getOwner() != null)
					continue;
				if(tile == shopTile)
					continue;
				freeTiles.add(tile);
			}
		}
		
		// Caps the count so the draw never needs more tiles than exist.
		numAuctions = Math.min(numAuctions, freeTiles.size());
		
		// Draw without replacement
		for(int i=0; i<numAuctions; i++)
		{
			// Picks from the first size - i entries, then swaps the chosen tile to the tail so it
			// can't be drawn again: with 10 free tiles the first pick is from 0..9 and lands at 9,
			// and the second pick is from 0..8.
			int index = random.nextInt(freeTiles.size() - i);
			colonyLandAuctions.add(freeTiles.get(index));
			Collections.swap(freeTiles, index, freeTiles.size()-1-i);
		}
		
		logger.info("Generated " + colonyLandAuctions.size() + " colony land auctions");
		
		// Returns only this call's count, which differs from the logged queue size when earlier
		// auctions are still queued.
		return numAuctions;
	}
	
	public boolean beginAuction(GameModel gameModel)
	{
		if(numAuctions() == 0)
			return false;
		
		if(startingAuctionSet)
		{
			// Price determined by average sell price of previous auction set
			if(auctionSetSize > 0)
			{
				// Integer average minus 60: sales of 200 and 160 give 180 - 60 = 120.
				landPrice = landPriceAccumulator / auctionSetSize - 60;
				landPriceAccumulator = 0;
				auctionSetSize = 0;
			}
		}
		else
		{
			// Price determined by previous auction price
			landPrice = landSellPrice - 60;
		}
		// The price is floored at 80 before MuleMath.closest is applied.
		landPrice = Math.max(landPrice, 80);
		landPrice = MuleMath.closest(landPrice, 4);
		
		logger.info("Land auction price: $" + landPrice);
		
		return true;
	}

	public boolean finishAuction(Player buyer, int sellPrice, PlanetMap map)
	{
		// Reads the same queue that getAuctionTile does, so the tile removed is the one just
		// auctioned; an auction must be queued, which beginAuction checks.
		Queue<PlanetTile> auctions = playerLandAuctions.isEmpty() ? colonyLandAuctions : playerLandAuctions;
		PlanetTile auction = auctions.poll();
		
		boolean sold = false;
		// A null buyer, or one who can't pay, leaves the tile with its current owner.
		if(buyer != null && buyer.getMoney() >= sellPrice)
		{
			buyer.setMoney(buyer.getMoney() - sellPrice);
			Player oldOwner = auction.getOwner();
			if(oldOwner != null)
				oldOwner.setMoney(oldOwner.getMoney() + sellPrice);
			auction.setOwner(map, buyer);
			landSellPrice = sellPrice;
			lastBoughtLand = auction;
			sold = true;
		}
		else
		{
			// An unsold tile still counts toward pricing at half the opening price plus 52: an
			// opening price of 120 gives 112.
			landSellPrice = landPrice/2+52;
		}
		auctionSetSize++;
		landPriceAccumulator += landSellPrice;
		
		// Once the queue in use empties, the next auction starts a new run priced by the average.
		startingAuctionSet = auctions.isEmpty();
		
		auction.setForSale(false);
		
		return sold;
	}

	/**
	 * Queues the player's own tile at most once; a tile already for sale or owned by someone else
	 * is rejected. The owner's sell-land flag is cleared once the tile is queued.
	 */
	public boolean sellLand(Player player, PlanetTile tile)
	{
		if(tile == null)
			return false;
		
		if(tile.isForSale())
			return false;
		
		if(tile.getOwner() != player)
			return false;
		
		tile.setForSale(true);
		playerLandAuctions.add(tile);
		
		tile.getOwner().setSellLand(false);
		
		return true;
	}
	
	public PlanetTile getLastBoughtLand()
	{
		return lastBoughtLand;
	}

	/**
	 * Leaves the tiles' for-sale flags and the pricing history untouched.
	 */
	public void clearAuctions()
	{
		playerLandAuctions.clear();
		colonyLandAuctions.clear();
	}
}
