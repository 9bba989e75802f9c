/*
 * Holds the state of one auction: a current and a target price range, and the players split into
 * buyers and sellers. A begin call builds both ranges from the start and max price and empties the
 * player lists, then setBuyersAndSellers fills them from the model. Crystite and land auctions use
 * a coarser price step than other resources, and a land auction also tells each AI that it has
 * begun.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.ai.AbstractAI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class Auction implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger("mule");

    // Current limits
    private AuctionLimits currentLimits;

    // Future limits that the current limits will tick towards in the upcoming ticks
    private AuctionLimits targetLimits;

    // Set by setBuyersAndSellers()
    private ArrayList<Player> buyers = new ArrayList<Player>(4);

    // Set by setBuyersAndSellers()
    private ArrayList<Player> sellers = new ArrayList<Player>(4);

    // only remote Players
    private ArrayList<Player> remoteBuyers = new ArrayList<Player>(4);

    // only remote Players
    private ArrayList<Player> remoteSellers = new ArrayList<Player>(4);

    /**
     * Read through AuctionLimits.tickToPrice, scale 10 means every 10 ticks raise the price by
     * priceStep: tick 25 adds 2 for this setup and 8 for tickSetupHigh.
     */
    private AuctionLimits.TickSetup tickSetupLow = new AuctionLimits.TickSetup(2, 10, 40, 1);
    private AuctionLimits.TickSetup tickSetupHigh = new AuctionLimits.TickSetup(2, 10, 40, 4);

    public void beginAuction(Resource resource, int startPrice, int maxPrice) {
        AuctionLimits.TickSetup setup= (resource == Resource.Crystite) ? tickSetupHigh : tickSetupLow;
        begin(setup, startPrice, maxPrice);
    }

    public void beginLandAuction(GameModel model, int startPrice, int maxPrice) {
        begin(tickSetupHigh, startPrice, maxPrice);

        for (AbstractAI ai : model.getAiSystem().getAIs()) {
            ai.beginLandAuction(model);
        }
    }

    private void begin(AuctionLimits.TickSetup setup, int startPrice, int maxPrice) {
        currentLimits = new AuctionLimits(startPrice, maxPrice, setup);

        // A separate object from currentLimits, so shifting one range's minTick and maxTick leaves
        // the other as it was.
        targetLimits = new AuctionLimits(startPrice, maxPrice, setup);

        // The lists are reused and handed out live by the getters, so callers holding them see
        // these clears.
        buyers.clear();
        sellers.clear();
        remoteBuyers.clear();
        remoteSellers.clear();
    }

    public AuctionLimits getCurrentLimits() {
        return currentLimits;
    }

    public AuctionLimits getTargetLimits() {
        return targetLimits;
    }

    public ArrayList<Player> getBuyers() {
        return buyers;
    }

    public ArrayList<Player> getSellers() {
        return sellers;
    }

    public ArrayList<Player> getRemoteBuyers() {
        return remoteBuyers;
    }

    public ArrayList<Player> getRemoteSellers() {
        return remoteSellers;
    }

    public void setBuyersAndSellers(GameModel model) {
        buyers.clear();
        sellers.clear();
        remoteBuyers.clear();
        remoteSellers.clear();

        StringBuilder buyerMsg = new StringBuilder("Auction buyers: ");
        StringBuilder sellerMsg = new StringBuilder("Auction sellers: ");
        // Local players are added before remote ones, and each player lands in exactly one of
        // buyers or sellers; remote players also go into the matching remote list.
        for(Player player : model.getLocalPlayers()) {
            if(player.isBuyer()) {
                buyers.add(player);
                buyerMsg.append(player.toString());
                buyerMsg.append(" ");
            } else {
                sellers.add(player);
                sellerMsg.append(player.toString());
                sellerMsg.append(" ");
            }
        }

        for(Player player : model.getRemotePlayers()) {
            if(player.isBuyer()) {
                buyers.add(player);
                remoteBuyers.add(player);
                buyerMsg.append(player.toString());
                buyerMsg.append(" ");
            } else {
                sellers.add(player);
                remoteSellers.add(player);
                sellerMsg.append(player.toString());
                sellerMsg.append(" ");
            }
        }

        logger.info(buyerMsg.toString());
        logger.info(sellerMsg.toString());
    }

    /**
     * Only the remote lists drop the player; buyers and sellers still hold it, and a player not
     * listed is ignored.
     */
    void removeRemotePlayer(Player player) {
        remoteBuyers.remove(player);
        remoteSellers.remove(player);
    }
}
