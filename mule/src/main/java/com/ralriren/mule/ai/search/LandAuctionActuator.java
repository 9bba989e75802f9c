/*
 * Drives an AI player's bidding in a land auction by setting up and down buttons on its
 * PlayerControllerState. beginLandAuction picks a random target price. The target grows with the
 * rounds left, known crystite, non-plain terrain and owned neighbouring tiles, and is capped by
 * the money left after reserving building costs. After that, update is called each tick and steps
 * the player's price toward the target while staying near the highest rival bid. When a rival bids
 * close for long enough, the target drifts randomly. beginLandAuction must run before update,
 * because it sets targetPrice, topPrice, safeDistance and changePriceCounter.
 */
package com.ralriren.mule.ai.search;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Random;
import java.util.logging.Logger;

public class LandAuctionActuator {
    private static Logger logger = Logger.getLogger("mule");

    private Player myPlayer;
    private PlayerControllerState buttonState;
    private Random random;
    private CrystiteDeduction crystiteDeduction;
    private int targetPrice;
    private int topPrice;
    private int safeDistance;
    private int changePriceCounter;

    public LandAuctionActuator(Player player, PlayerControllerState buttonState, CrystiteDeduction crystiteDeduction, Random random) {
        this.myPlayer = player;
        this.buttonState = buttonState;
        this.random = random;
        this.crystiteDeduction = crystiteDeduction;
    }

    public void beginLandAuction(GameModel model) {
        PlanetTile tile = model.getLandAuction().getAuctionTile();
        int rounds = model.getGameInfo().getLastRound() - model.getRound();
        // Base price is 100 to 259. The rounds > 0 guard below keeps every nextInt bound positive,
        // since Random.nextInt throws on a bound of zero.
        int price = 100 + random.nextInt(160);
        if (rounds > 0) {
            price = price + random.nextInt(rounds * 100);
            if (crystiteDeduction.isKnown(tile) && tile.getCrystite() > 0) {
                price = price + random.nextInt(rounds * crystiteDeduction.getDeduction(tile) * 12);
            }
            if (tile.getType() != PlanetTile.PlanetTileType.Plain) {
                price = price + random.nextInt(rounds * 10);
            }

            int myNeighbours = 0;
            PlanetMap map = model.getMap();
            // Counts how many tiles next to the auctioned tile this player already owns; each adds
            // up to rounds * 18 to the price.
            for (int[] dir: Building.adjacentDirs) {
                PlanetTile neighbour = map.getTile(tile.getPosX() + dir[0], tile.getPosY() + dir[1]);
                if (neighbour != null && neighbour.getOwner() == myPlayer) {
                    myNeighbours++;
                }
            }
            if (myNeighbours > 0) {
                price = price + random.nextInt(rounds * myNeighbours * 18);
            }
        }

        // Starts at one and adds one for each owned tile without a factory, so money for at least
        // one mule plus equipment is always kept back.
        int factories = 1;
        for (PlanetTile myTile: myPlayer.getOwnedTiles()) {
            if (myTile.getFactory() == null) {
                factories++;
            }
        }
        int muleCost = model.getShop().getMuleCost();
        int equipmentCost = Resource.Energy.equipmentCost;
        // Highest price the AI will ever bid. For example, money 1000, factories 3, mule cost 100
        // and equipment cost 25 give 1000 - 3 * 125 = 625.
        this.topPrice = myPlayer.getMoney() - factories * (muleCost + equipmentCost);
        int priceStep = model.getAuction().getCurrentLimits().getPriceStep();
        this.targetPrice = Math.min(this.topPrice, price);
        // Rounds down to a multiple of the price step, e.g. 347 with step 4 becomes 344.
        this.targetPrice = this.targetPrice - this.targetPrice % priceStep;
        logger.info("AI: " + myPlayer.getName() + " targets price $" + this.targetPrice);

        // A rival bid within 25 to 84 of this player's price counts as close.
        this.safeDistance = 25 + this.random.nextInt(60);
        updateChangePriceTime();
    }

    public void update(GameModel model, long tick) {
        if (!model.getPhaseTimer().isStarted()) {
            return;
        }
        if (model.getPhaseTimer().isFinished()) {
            return;
        }

        AuctionLimits limits = model.getAuction().getCurrentLimits();
        AuctionState auctionState = myPlayer.getAuctionState();
        int myPrice = auctionState.getPrice(limits);
        int minPrice = limits.getMinPrice();
        // Local highest rival price; it starts at the minimum, so with no rival in the auction it
        // equals minPrice.
        int topPrice = minPrice;
        int closestDistance = Integer.MAX_VALUE;
        for (Player player2: model.getPlayers()) {
            if (player2 != myPlayer && player2.getAuctionState().isInAuction()) {
                int price2 = player2.getAuctionState().getPrice(limits);
                if (price2 > topPrice) {
                    topPrice = price2;
                }
                int distance = Math.abs(myPrice - price2);
                if (distance < closestDistance) {
                    closestDistance = distance;
                }
            }
        }

        // The counter only runs down while some rival is closer than safeDistance, so the target
        // shifts only under competition.
        if (closestDistance < this.safeDistance) {
            this.changePriceCounter--;
            if (this.changePriceCounter <= 0) {
                changeTargetPrice(limits);
                updateChangePriceTime();
            }
        }

        // With a usable target, press up only while below the target and not above the top rival,
        // and press down when above the target or more than one step over the top rival.
        if (targetPrice > minPrice) {
            if (myPrice < targetPrice && myPrice <= topPrice) {
                buttonState.setUp(true);
            } else if (myPrice > targetPrice || myPrice > topPrice + limits.getPriceStep()) {
                buttonState.setDown(true);
            }
        } else {
            // With no target above the minimum, press down while in the auction, or once the
            // out-of-auction tick count passes the limit.
            if (auctionState.isInAuction() || auctionState.getTick() > limits.getMaxOutOfAuctionTicks()) {
                buttonState.setDown(true);
            }
        }
    }

    private void changeTargetPrice(AuctionLimits limits) {
        // Random shift of -64 to 64, rounded by MuleMath.closest against the price step, then
        // capped by topPrice and rounded down to a step multiple.
        int diff = this.random.nextInt(129) - 64;
        diff = MuleMath.closest(diff,  limits.getPriceStep());
        this.targetPrice = Math.min(this.topPrice, this.targetPrice + diff);
        this.targetPrice = this.targetPrice - this.targetPrice % limits.getPriceStep();
        logger.info("AI: " + myPlayer.getName() + " new price $" + this.targetPrice + " (changed $" + diff + ")");
    }

    private void updateChangePriceTime() {
        // Waits 10 to 169 close-rival updates before the next target change.
        this.changePriceCounter = 10 + this.random.nextInt(160);
    }
}
