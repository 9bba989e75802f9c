/*
 * Plays a player by setting button flags each tick from the game phase and its own stock, with no
 * search, so isThinking is always false. Land rush cycles through directions, and development does
 * nothing. Each auction compares the stored amount of its resource with the critical amount to
 * pick buying or selling. Other phases press action until the player has continued.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;

/**
 * Basic AI which just pushes buttons.
 */
public class SimpleAI extends AbstractAI {
    private static final long serialVersionUID = 1L;
    private final Player player;
    public SimpleAI(AISystem aiSystem, Player player) {
        super(aiSystem);
        this.player = player;
    }

    @Override
    public void update(GameModel model, long tick) {
        switch(model.getPhase()) {
        case LAND_RUSH:
            updateLandRush(model, tick);
            break;
        case DEVELOPMENT:
            break;
        case AUCTION_CRYSTITE:
            updateAuction(Resource.Crystite, model, tick);
            break;
        case AUCTION_SMITHORE:
            updateAuction(Resource.Smithore, model, tick);
            break;
        case AUCTION_ENERGY:
            updateAuction(Resource.Energy, model, tick);
            break;
        case AUCTION_FOOD:
            updateAuction(Resource.Food, model, tick);
            break;
        default:
            if (player.isContinue() == false) {
                buttonState.setActionButtonPressed(true);
            }
            break;
        }
    }
    
    public void updateLandRush(GameModel model, long tick) {
        // The direction changes every tick: tick 6 gives 6 % 4 = 2, which presses left.
        switch((int)(tick % 4L)) {
        case 0: buttonState.setUpPressed(true);    break;
        case 1: buttonState.setDownPressed(true);  break;
        case 2: buttonState.setLeftPressed(true);  break;
        case 3: buttonState.setRightPressed(true); break;
        }
    }
    
    public void updateAuction(Resource resource, GameModel model, long tick) {
        int resourceStored = player.getResource(resource);
        int critical = player.getResourceCritical(resource, model);
        if (resource == Resource.Energy) {
            // Energy's threshold is raised by one. With critical 3 the threshold becomes 4, so a
            // stock of 4 still takes the short branch before continuing.
            ++critical;
        }
        // Before continuing, a short player presses down and a surplus player presses up. Action
        // is pressed only when the current buyer/seller role does not already match: a short
        // player who is a buyer, or a surplus player who is not.
        if (player.isContinue() == false) {
            if (resourceStored <= critical) {
                buttonState.setDown(true);
                if (player.isBuyer()) {
                    buttonState.setActionButtonPressed(true);
                }
            } else if (resourceStored > critical) {
                buttonState.setUp(true);
                if (player.isBuyer() == false) {
                    buttonState.setActionButtonPressed(true);
                }
            }
        } else {
            AuctionLimits limits = model.getAuction().getCurrentLimits();
            AuctionState auctionState = player.getAuctionState();
            if (player.isBuyer()) {
                // The test is strict here, so a buyer holding exactly the threshold counts as
                // supplied and only steps down if it is in the auction.
                if (resourceStored < critical) {
                    if (auctionState.isInAuction() == false ||
                        auctionState.getTick() < limits.auctionSellTick) {
                        buttonState.setUp(true);
                    }
                } else {
                    if (auctionState.isInAuction()) {
                        buttonState.setDown(true);
                    }
                }
            } else {
                if (resourceStored > critical) {
                    if (auctionState.isInAuction() == false ||
                        auctionState.getTick() > limits.auctionBuyTick) {
                        buttonState.setDown(true);
                    }
                } else {
                    if (auctionState.isInAuction()) {
                        buttonState.setUp(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean isThinking() {
        return false;
    }


}
