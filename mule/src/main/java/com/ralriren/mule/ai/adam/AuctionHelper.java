/*
 * Turns price goals from the auction AI into single up or down presses on the shared button state,
 * moving this player's auction tick toward a computed destination. initialize must run before the
 * other methods, because it sets the auction, shop and resource they read, takes a snapshot of the
 * other buyers and sellers (without this player), and sets initialized, which AuctionActuator
 * checks before acting. Each targeting method computes a destination tick and calls goTo, which
 * presses at most once per call, so callers invoke these methods repeatedly and the tick closes in
 * step by step.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Random;

public class AuctionHelper
{
	private Player myPlayer;
	private PlayerControllerState buttonState;
	/**
	 * Distance kept from a leader's tick. It is 25 until initialize draws it from 25 to 49.
	 */
	private int myGap;
	private int startTick;
	private Auction myAuction;
	private Random random;
	boolean initialized;
	LinkedList<Player> otherBuyers;
	LinkedList<Player> otherSellers;
	private TickSort mySort;
	private Resource myResource;
	private Shop myShop;
	
	private class TickSort implements Comparator<Player>
	{
		public int compare(Player o1, Player o2)
		{
			return getExtendedTick(o1).compareTo(getExtendedTick(o2));
		}
		
		/**
		 * Players outside the auction get their side's limit added, minTick for buyers and maxTick
		 * for sellers, so in and out players can be sorted on one scale.
		 */
		public Integer getExtendedTick(Player player)
		{
			int tick = player.getAuctionState().getTick();
			if (!player.getAuctionState().isInAuction())		// players outside the auction are offset by their side's limit
			{
				tick += player.isBuyer() ? getLimits().minTick : getLimits().maxTick;
			}
			return tick;
		}
	}
	
	public AuctionHelper(Player myPlayer, Random random, PlayerControllerState buttonState)
	{
		this.myPlayer = myPlayer;
		this.buttonState = buttonState;
		this.random = random;
		otherBuyers = new LinkedList<Player>();
		otherSellers = new LinkedList<Player>();
		mySort = new TickSort();
		myGap = 25;
	}
	
	public void initialize(GameModel model)
	{
		myAuction = model.getAuction();
		startTick = getState().getTick();
		otherBuyers.clear();
		otherSellers.clear();
		otherBuyers.addAll(myAuction.getBuyers());
		otherSellers.addAll(myAuction.getSellers());
		if (myPlayer.isBuyer())
		{
			otherBuyers.remove(myPlayer);
		}
		else
		{
			otherSellers.remove(myPlayer);
		}
		
		myShop = model.getShop();
		switch(model.getPhase())
		{
			case AUCTION_CRYSTITE:
				myResource = Resource.Crystite;
				break;
			case AUCTION_ENERGY:
				myResource = Resource.Energy;
				break;
			case AUCTION_FOOD:
				myResource = Resource.Food;
				break;
			case AUCTION_SMITHORE:
				myResource = Resource.Smithore;
				break;
		}
		
		// A new random gap each auction makes the follow distance vary between rounds.
		myGap = 25 + random.nextInt(25);
		initialized = true;
	}
	
	private int getExtendedStartTick()
	{
		return startTick + (myPlayer.isBuyer() ? getLimits().minTick : getLimits().maxTick);
	}
	
	private AuctionLimits getLimits()
	{
		return myAuction.getCurrentLimits();
	}
	
	private AuctionState getState()
	{
		return myPlayer.getAuctionState();
	}
	
	private int myTick()
	{
		return mySort.getExtendedTick(myPlayer);
	}
	
	private boolean shopIsBuying()
	{
		return getLimits().minTick == 0;
	}
	
	private boolean shopIsSelling()
	{
		return myShop.getResource(myResource) > 0;
	}
	
	public void makeBuyer()
	{
		if (!myPlayer.isBuyer())
		{
			buttonState.setDownPressed(true);
		}
	}
	
	public void makeSeller()
	{
		if (myPlayer.isBuyer())
		{
			buttonState.setUpPressed(true);
		}
	}
	
	public void sellAt(int price)
	{
		int dest = MuleMath.clamp(getLimits().priceToMinTick(price), getLimits().minTick, getLimits().maxTick + 10);
		// A seller is left alone while 0 to 2 ticks above dest. With dest 40, tick 41 gives diff 1
		// and no press, while tick 44 gives diff 4 and a down press.
		int diff = myTick() - dest;
		if (diff < 0 || diff > 2)
		{
			goTo(dest);
		}
	}
	
	public void buyAt(int price)
	{
		// A buyer is never sent below its starting tick, whatever the price maps to.
		int dest = Math.max(getLimits().priceToMaxTick(price), getExtendedStartTick());
		int diff = dest - myTick();
		if (diff < 0 || diff > 2)
		{
			goTo(dest);
		}
	}
	
	public void buyAtMost(int price)
	{
		int proposedDest = getLimits().priceToMaxTick(price);
		Player leader = getHighestOtherBuyer();
		int dest;
		if (leader != null && leader.getAuctionState().isInAuction())
		{
			// Stops myGap ticks beyond the highest other buyer, so the bid never goes more than
			// the gap past the leader. With no active leader it stays near minTick + 2.
			dest = Math.min(proposedDest, leader.getAuctionState().getTick() + myGap);
		}
		else
		{
			dest = Math.min(proposedDest, getLimits().minTick + 2);
		}
		dest = Math.max(dest, getExtendedStartTick());
		int diff = dest - myTick();
		if (diff < 0 || diff > 2)
		{
			goTo(dest);
		}
	}
	
	public void sellAtLeast(int price)
	{
		int proposedDest = getLimits().priceToMinTick(price);
		Player leader = getLowestOtherSeller();
		int dest;
		if (leader != null && leader.getAuctionState().isInAuction())
		{
			// Mirror of buyAtMost: stays at least myGap above the lowest active seller, or near
			// maxTick - 2 when there is none.
			dest = Math.max(proposedDest, leader.getAuctionState().getTick() - myGap);
		}
		else
		{
			dest = Math.max(proposedDest, getLimits().maxTick - 2);
		}
		dest = MuleMath.clamp(dest, getLimits().minTick, getLimits().maxTick + 10);
		int diff = myTick() - dest;
		if (diff < 0 || diff > 2)
		{
			goTo(dest);
		}
	}
	
	public void returnToStart()
	{
		if (myPlayer.isBuyer())
		{
			if (myTick() > getExtendedStartTick())
			{
				buttonState.setDown(true);
			}
		}
		else
		{
			if (myTick() < getExtendedStartTick())
			{
				buttonState.setUp(true);
			}
		}
	}
	
	/**
	 * Presses nothing when dest equals the current tick, so calling it again after arriving is
	 * harmless.
	 */
	public void goTo(int dest)
	{
		if (dest < myTick())
		{
			buttonState.setDown(true);
		}
		else if (dest > myTick())
		{
			buttonState.setUp(true);
		}
	}
	
	public boolean followPlayer(Player player)
	{
		if (player == null)
		{
			return false;
		}
		int tick = mySort.getExtendedTick(player);
		System.out.println(myTick() + "\t" + tick + "\t" + getExtendedStartTick());
		if (myPlayer.isBuyer())
		{
			// Keeps a buyer between 2*myGap and myGap below the followed tick, or at the start
			// tick if that is higher. With gap 30, followed tick 100 and own tick 50, the clamp to
			// 40..70 leaves 50, so there is no press.
			goTo(Math.max(getExtendedStartTick(), MuleMath.clamp(myTick(), tick - 2 * myGap, tick - myGap)));
		}
		else
		{
			goTo(Math.min(getExtendedStartTick(), MuleMath.clamp(myTick(), tick + myGap, tick + 2 * myGap)));
		}
		return true;
	}
	
	public boolean followLeader()
	{
		return followPlayer(myPlayer.isBuyer() ? getHighestOtherBuyer() : getLowestOtherSeller());
	}
	
	public boolean danceWithLeader(boolean mustBeAttractive)
	{
		// Takes a leader from the opposite side, unlike followLeader, which uses this player's own
		// side.
		Player leader = myPlayer.isBuyer() ? getLowestOtherSeller() : getHighestOtherBuyer();
		if (mustBeAttractive && (leader == null || !leader.getAuctionState().isInAuction()))
		{
			return goShopping();
		}
		else
		{
			return followPlayer(leader);
		}
	}
	
	private Player getHighestOtherBuyer()
	{
		if (otherBuyers.size() == 0)
		{
			return null;
		}
		// Sorts the shared list in place, so the order of otherBuyers changes with each call.
		Collections.sort(otherBuyers, mySort);
		return otherBuyers.getLast();
	}
	
	private Player getLowestOtherSeller()
	{
		if (otherSellers.size() == 0)
		{
			return null;
		}
		Collections.sort(otherSellers, mySort);
		return otherSellers.getFirst();
	}
	
	public boolean guardShop()
	{
		if (myPlayer.isBuyer())
		{
			// Returns false without pressing when the check fails, leaving the caller to pick
			// another action.
			if (!shopIsBuying() || myPlayer.getMoney() < myShop.getBuyPrice(myResource))
			{
				return false;
			}
			buyAt(myShop.getBuyPrice(myResource));
		}
		else
		{
			if (!shopIsSelling() || myPlayer.getResource(myResource) == 0)
			{
				return false;
			}
			sellAt(myShop.getSellPrice(myResource));
		}
		return true;
	}
	
	public boolean goShopping()
	{
		if (myPlayer.isBuyer())
		{
			int sellPrice = myShop.getSellPrice(myResource);
			if (!shopIsSelling() || sellPrice > myPlayer.getMoney())
			{
				return false;
			}
			else
			{
				// A buyer heads to maxTick and a seller to minTick. The false return, when the
				// shop cannot trade or the player lacks money or stock, lets AuctionActuator.buy
				// fall back to buyAt.
				goTo(getLimits().maxTick);
			}
		}
		else
		{
			if (!shopIsBuying() || myPlayer.getResource(myResource) == 0)
			{
				return false;
			}
			else
			{
				goTo(getLimits().minTick);
			}
		}
		return true;
	}
}
