package com.ralriren.mule.ai.search;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;

import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Control loop class that does the bidding for the current resource at the auction.
 * Tells the AI when to bid up, down or stop bidding.
 */
public class AuctionActuator {

	private Logger logger = Logger.getLogger("mule");
	
	/** The player this actuator controls */
	private Player myPlayer;
	
	/** The state of the buttons we control */
	private PlayerControllerState buttonState;
	
	/** The threshold at or below which the AI must buy */
	private int myCritical;
	
	/** The current target price the AI is trying to buy or sell at. */
	private int targetPrice;
	
	/** A random number generator */
	private Random random;
	
	AuctionActuator(Player player, PlayerControllerState buttonState, Random random) {
		this.myPlayer = player;
		this.buttonState = buttonState;
		this.random = random;
	}
	
	/** Begin an auction phase. */
	void begin(GameModel model) {
		
		Resource resource = getResource(model);
		
		myCritical = myPlayer.getResourceCritical(resource, model);

		// Energy uses a threshold one unit above the reported critical level.
		if (resource == Resource.Energy)
			myCritical++;
	}
	
	/** Begin the auction. */
	void beginAuction(GameModel model) {	
		//calc target price
		calcTargetPrice(model);
	}
	
	/** Update frame */
	void update(GameModel model, long frame) {
		
		// In the last round the only input is down, sent while the player is not marked to
		// continue.
		if (model.isLastRound()) {
			if (!myPlayer.isContinue()) {
				buttonState.setDown(true);
			}
		} else {
			Resource resource = getResource(model);
			int resourceUnits = myPlayer.getResource(resource);
			
			// During the countdown the AI picks a side. At or below critical it presses down
			// unless already a buyer; above critical it presses up if it is a buyer.
			if (!model.getCountdown().isFinished()) {
				//Turn phase
				
				if (resourceUnits <= myCritical) {
					//Below critical
					if (!myPlayer.isBuyer()) {
						buttonState.setDownPressed(true);
					}
				} else if (resourceUnits > myCritical) {
					//Above critical
					if (myPlayer.isBuyer()) {
						buttonState.setUpPressed(true);
					}
				}
				
			} else {
				//Auction phase
				
				AuctionLimits limits = model.getAuction().getCurrentLimits();
				AuctionState myState = myPlayer.getAuctionState();
				int tick = myState.getTick();
				
				if (myPlayer.isBuyer()) {
										
					if (resourceUnits < myCritical) {
						//Buy
						int buyToTick = limits.priceToMaxTick(targetPrice);
						
						// Moves up only while the target price maps to a tick of at least minTick,
						// that tick is not yet reached, and the tick stays below the sell tick.
						if (buyToTick >= limits.minTick
								&& tick < buyToTick
								&& (tick < limits.auctionSellTick)) {
							buttonState.setUp(true);
						}
					} else {
						//Stop buying
						if (myState.isInAuction() || tick > -limits.getMaxOutOfAuctionTicks())
							buttonState.setDown(true);
					}
				
				} else {
					//I am a seller
					if (resourceUnits > myCritical) {
						//Sell
		
						int sellToTick = limits.priceToMinTick(targetPrice);
						
						// Outside the auction the seller enters when its target tick is within
						// maxTick, and past tick 5 it enters anyway.
						if (!myState.isInAuction()) {
							if (sellToTick <= limits.maxTick)
								buttonState.setDown(true);
							else if (tick > 5)
								buttonState.setDown(true);
						} else if ( (tick > sellToTick) && (tick > limits.auctionBuyTick) ) {
							buttonState.setDown(true);
						}
												
						
					} else {
						//Stop sellings
						if (myState.isInAuction() || tick < limits.getMaxOutOfAuctionTicks())
							buttonState.setUp(true);
					}
				}
			}
		}
	}
	
	/** Calculate a target price depending on the game state and the AI's needs. */
	void calcTargetPrice(GameModel model) {
		Resource resource = getResource(model);
		int sell = model.getShop().getSellPrice(resource);
		int buy = model.getShop().getBuyPrice(resource);
	
		if (resource == Resource.Crystite) {
			// nextInt(66) gives 0..65, so the value is 55..120 before rounding. A target within 4
			// of the shop buy price becomes the buy price.
			double value = 55 + random.nextInt(66); 			
		
			targetPrice = MuleMath.closest((int)value, 4);
			
			if (targetPrice <= buy + 4)
				targetPrice = buy;
			
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice);
		} else if (resource == Resource.Smithore) {
			// Smithore targets are 50..65.
			int value = 50 + random.nextInt(16);			
			targetPrice = value;
			
			if (targetPrice <= buy + 1)
				targetPrice = buy;
			
			logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice);
			
		} else {
			
			// Positive means surplus to sell and negative means shortage to buy. At zero the
			// target is 0 and nothing more is computed.
			int myResource = myPlayer.getResource(resource) - myCritical;
			if (myResource == 0) {
				targetPrice = 0;
				return; //Nothing can be done here
			}
			
			int sellerResource = 0; 
			int buyerResource = 0;
			
			// Other buyers' shortages add up as positive buyerResource, and other sellers'
			// surpluses add up as sellerResource.
			for (Player player : model.getPlayers()) {
				if (player == myPlayer)
					continue;
								
				int critical = player.getResourceCritical(resource, model);
				int otherResource = player.getResource(resource) - critical;
			
				if (player.isBuyer()) {
					//Buyer shortage
					if (otherResource < 0)
						buyerResource -= otherResource;
				} else {
					//Seller surplus
					if (otherResource > 0)
						sellerResource += otherResource;
				}
			}
						
			float ratio = calcPriceRatio(myResource, sellerResource, buyerResource, model.getShop().getResource(resource), true);
	
			// Interpolates from the shop buy price (ratio 0) to the sell price (ratio 1), and past
			// it when the ratio exceeds 1. Example: buy 20, sell 40, ratio 0.5 gives 30.
			targetPrice = (int)(ratio * sell + (1 - ratio) * buy);
			
			// A buyer never targets more than its money.
			if (myPlayer.isBuyer() && myPlayer.getMoney() < targetPrice) {
				logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice
						+ " ratio " +ratio +" capped by money $" + myPlayer.getMoney());
				targetPrice = myPlayer.getMoney();				
			}
				else
						logger.info("AI: " + myPlayer.getName() + " target price $" + targetPrice
								+ " ratio " + ratio);		
		}		
	}

	/**
	 * For a seller with my 2, buyers short 3 and sellers holding 5 spare: 1.5 - (0.15 + 0.2) + 0.3
	 * = 1.45. That is capped to 1 when the shop has stock. For a buyer with my -2, no buyers and
	 * sellers 10: (8 - 3 + 6.5) / 7.5 ≈ 1.53.
	 */
	private static float calcPriceRatio(int my, int sellerResource, int buyerResource, int shopResource, boolean capToBuy) {
		float ratio;
		
		if (my > 0) {
			//How eager should I be to sell?
			ratio = 0.5f * buyerResource - (0.03f * sellerResource + 0.1f * my) + 0.3f;
					
			//Cap to avoid overselling
			if (ratio < 0f)
				ratio = 0f;
			if (ratio > 1f) {
				if (shopResource > 0) {
					ratio = 1f;
				}else if (capToBuy && ratio > 2.5) {
					ratio = 2.5f;
				}
			}
		} else {
			//How eager should I be to buy?
			ratio = (3.0f * buyerResource - 4.0f * my - 0.3f * sellerResource + 6.5f) / 7.5f;
		
			//Cap to avoid overbuying
			if (ratio < 0f)
				ratio = 0f;
			else if (capToBuy && ratio > 2.5f)
				ratio = 2.5f;
		}
		return ratio;
	}

	public static void main(String[] args) {
		
		// Uses capToBuy false, so the printed ratio has no 2.5 upper limit.
		printRatio(-1,10, 0, 0);
		
		System.out.println();
	}

	private static void printRatio(int my, int sellerResource, int buyerResource, int shopResource) {
		float ratio = calcPriceRatio(my, sellerResource, buyerResource, shopResource, false);
		System.out.println("Me: " + my + " Sellers: " + sellerResource + " Buyers: " + (-buyerResource) + " Shop: " + shopResource + " Ratio: " + ratio);		
	}

	/**
	 * Returns null for any phase that is not one of the four auctions.
	 */
	private Resource getResource(GameModel model) {
		Resource resource = null;
		switch (model.getPhase()) {
			case AUCTION_CRYSTITE : resource = Resource.Crystite; break;
			case AUCTION_ENERGY : resource = Resource.Energy; break;
			case AUCTION_FOOD : resource = Resource.Food; break;
			case AUCTION_SMITHORE: resource = Resource.Smithore; break;
		}
		return resource;
	}

	void transaction(GameModel model, ArrayList<Integer> buyers, ArrayList<Integer> sellers) {
		// Only energy and food recompute after a transaction; crystite and smithore keep their
		// random target.
		if (model.getPhase() == Phase.AUCTION_ENERGY || model.getPhase() == Phase.AUCTION_FOOD)
			calcTargetPrice(model);
	}

}
