/*
 * Drives the AI's bid in a land auction by pressing the up and down buttons. beginLandAuction runs
 * once per auction and fixes a target price: the tile's value, capped by the cash left after
 * equipping undeveloped tiles, scaled by the risk allowance and rounded to the price step. update
 * is then called each tick. It raises the bid until it leads the highest rival and stays under the
 * target, lowers it when it overshoots, and shifts the target at random after rivals have bid
 * close for a while.
 */
package com.ralriren.mule.ai.adam;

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

import java.util.logging.Logger;

public class LandAuctionActuator {

    private static Logger logger = Logger.getLogger("mule");

    private AdamAI ai;
    private Player myPlayer;
    private PlayerControllerState buttonState;

    /**
     * Price the bid is steered toward, rounded to the price step. When it is not above the minimum
     * price, update leaves the auction.
     */
    private int targetPrice;
    private int topPrice;
    /**
     * Smallest gap in dollars to a rival's bid that is tolerated before changePriceCounter starts
     * running down.
     */
    private int safeDistance;
    private int changePriceCounter;
    private float riskAllowance;

    public LandAuctionActuator(AdamAI ai, PlayerControllerState state) {
        this.ai = ai;
        this.myPlayer = ai.getMyPlayer();
        this.buttonState = state;
        // Lies between 1.0 and 1.5 and stays fixed for this actuator's life.
        riskAllowance = 1.0f + 0.5f * ai.getRandom().nextFloat();
    }

    public void beginLandAuction(GameModel model, PlayerLP lp) {
        // estimate remaining rounds in game
        int remaining = model.getGameInfo().getLastRound() - model.getRound();

        // Get tile being auctioned and our knowledge of its crystite count.
        PlanetTile tile = model.getLandAuction().getAuctionTile();
        CrystiteDeduction crystiteDeduction = ai.getCrystiteDeduction();

        // base auction price on the tile's eventual value for the index.
        int tileValue = lp.getTileValue(model, crystiteDeduction, tile, true, false);
        // For example, a tile value of 40 with 10 rounds left gives 500 + (3 * 40 * 10) / 4 = 800.
        int valuation = 500 + (3 * tileValue * remaining) / 4;

        if(tileValue <= 0) {
            // Revert to the old auction heuristic.
            valuation = oldEstimate(model, crystiteDeduction);
            logger.info("AI: " + myPlayer.getName() + " reverted to old value estimation");
        }
        logger.info("AI: " + myPlayer.getName() + " originally valued the plot at $" + valuation);

        // Save enough money to buy equipment for new tiles.
        int newTiles = 1;
        // The count starts at 1 for the tile on auction, and each owned undeveloped tile adds one
        // more.
        for (PlanetTile ownedTile : myPlayer.getOwnedTiles()) {
            if (ownedTile.isEmpty()) {
                ++newTiles;
            }
        }
        int muleCost = model.getShop().getMuleCost();
        int energyCost = Resource.Energy.equipmentCost;

        // For example, with $1000, two new tiles, a MULE cost of 100 and equipment of 25, this
        // gives 1000 - 250 = 750. With a risk allowance of 1.2 the top price becomes 900, which
        // can exceed the cash held.
        topPrice = myPlayer.getMoney() - newTiles * (muleCost + energyCost);

        // Give a little wriggle room.
        topPrice = (int) (riskAllowance * topPrice);

        // Cap at valuation.
        int priceStep = model.getAuction().getCurrentLimits().getPriceStep();
        targetPrice = Math.min(topPrice, valuation);
        // Rounds toward zero to a multiple of the step, so 815 with a step of 4 becomes 812.
        targetPrice -= (targetPrice % priceStep);

        logger.info("AI: " + myPlayer.getName() + " targets price $" + targetPrice);

        // Gives a distance between 25 and 84 dollars.
        safeDistance = 25 + ai.getRandom().nextInt(60);
        updateChangePriceTime();
    }

    private int oldEstimate(GameModel model, CrystiteDeduction crystiteDeduction) {
        PlanetTile tile = model.getLandAuction().getAuctionTile();

        // estimate remaining rounds in game
        int remaining = model.getGameInfo().getLastRound() - model.getRound();

        int valuation = 100 + ai.getRandom().nextInt(160);
        // nextInt needs a positive bound, which is why each random addition is guarded by a check
        // that its factor is above zero.
        if (remaining > 0) {
            valuation += ai.getRandom().nextInt(remaining * 100);
            int crystites = crystiteDeduction.getDeduction(tile);
            if (crystites > 0) {
                valuation += ai.getRandom().nextInt(remaining * 12 * crystites);
            }
            if (tile.getType() != PlanetTile.PlanetTileType.Plain) {
                valuation += ai.getRandom().nextInt(remaining * 10);
            }

            // Consider adjacent tiles.
            int adjacent = 0;
            PlanetMap map = model.getMap();
            for (int[] adjacentDir : Building.adjacentDirs) {
                PlanetTile adjacentTile = map.getTile(tile.getPosX()+adjacentDir[0], tile.getPosY()+adjacentDir[1]);
                // getTile can return null for positions off the map, and those are skipped.
                if (adjacentTile != null && adjacentTile.getOwner() == myPlayer) {
                    ++adjacent;
                }
            }
            if (adjacent > 0) {
                valuation += ai.getRandom().nextInt(remaining * adjacent * 18);
            }
        }
        return valuation;
    }

    public void update(GameModel model, long deltaTicks) {
        if (!model.getPhaseTimer().isStarted()) {
            // Land auction not started
            return;
        }
        if (model.getPhaseTimer().isFinished()) {
            // Land auction finished
            return;
        }

        AuctionLimits limits = model.getAuction().getCurrentLimits();
        AuctionState myState = myPlayer.getAuctionState();

        // What price are we willing to bid?
        int myPrice = myState.getPrice(limits);
        int minPrice = limits.getMinPrice();

        // Get maximum price that the other player has bid
        int otherPrice = minPrice;
        int minDistance = Integer.MAX_VALUE;
        for (Player player : model.getPlayers()) {
            if (player != myPlayer && player.getAuctionState().isInAuction()) {
                int price = player.getAuctionState().getPrice(limits);
                if (price > otherPrice) {
                    otherPrice = price;
                }
                int dist = Math.abs(myPrice - price);
                if (dist < minDistance) {
                    minDistance = dist;
                }
            }
        }

        // Handle target price update.
        if (minDistance < safeDistance) {
            // The counter only runs down on ticks while some rival is within the safe distance.
            --changePriceCounter;
            if (changePriceCounter <= 0) {
                changeTargetPrice(limits);
                updateChangePriceTime();
            }
        }

        if (targetPrice > minPrice) {
            if (myPrice < targetPrice && myPrice <= otherPrice) {
                // Increase the bid until above the other player's maximum price.
                buttonState.setUp(true);
            } else if (myPrice > targetPrice || myPrice > otherPrice + limits.getPriceStep()) {
                // Try to reduce bid (by going out of range) so that we don't draw the auction out longer.
                buttonState.setDown(true);
            }
        } else {
            // Get out of the auction.
            if (myState.isInAuction() || myState.getTick() > limits.getMaxOutOfAuctionTicks()) {
                // Pressing down while in the auction drops out of it. Down is also pressed once
                // the state's tick passes the limit's out-of-auction maximum.
                buttonState.setDown(true);
            }
        }
    }

    private void changeTargetPrice(AuctionLimits limits) {
        // Gives a delta between -64 and 64. MuleMath.closest then adjusts it against the price
        // step, and the new target is capped at topPrice. The new target can fall to the minimum
        // or below, which makes update leave the auction.
        int delta = ai.getRandom().nextInt(129) - 64;
        delta = MuleMath.closest(delta, limits.getPriceStep());
        targetPrice = Math.min(topPrice, targetPrice + delta);
        targetPrice -= (targetPrice % limits.getPriceStep());
        logger.info("AI: " + myPlayer.getName() + " new price $" + targetPrice + " (changed $" + delta + ")");
    }

    private void updateChangePriceTime() {
        // Waits between 10 and 169 close ticks before the next change.
        changePriceCounter = 10 + ai.getRandom().nextInt(160);
    }
}
