package com.ralriren.mule.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Maps prices to ticks. Tick 0 is startPrice, and each price step spans scale ticks.
 */
public final class AuctionLimits implements Serializable {

	private static final long serialVersionUID = 1L;

	private final static Logger logger = Logger.getLogger("mule");

    // The auction limits are all in tick units.
    public int auctionBuyTick;
    public int auctionSellTick;
    public int minTick;  // Inclusive
    public int maxTick;  // Inclusive

    private final int startPrice;
    private final int startMinTick;
    private final int startMaxTick;

    private TickSetup tickSetup;

    public static class TickSetup implements Serializable {

		private static final long serialVersionUID = 1L;

        public final int pixelRatio;

        // How many ticks one price increase is
        public final int scale;

        // How many ticks out of the auction the buy/sell bars advance to when the player lowers/increases the bars beyond the 0 level
        public final int maxOutOfAuction;

        public final int priceStep;     // How much each price tick increase is

        public TickSetup(int pixelRatio, int scale, int maxOutOfAuction, int priceStep) {
            this.pixelRatio = pixelRatio;
            this.scale = scale;
            this.maxOutOfAuction = maxOutOfAuction;
            this.priceStep = priceStep;
        }
    }

    public AuctionLimits(int startPrice, int maxPrice, TickSetup tickSetup) {

        this.tickSetup = tickSetup;

        // These sentinels mean no buyer and no seller are in the auction yet.
        auctionBuyTick = Integer.MIN_VALUE;
        auctionSellTick = Integer.MAX_VALUE;

        this.startPrice = startPrice;
        minTick = priceToMinTick(startPrice);
        maxTick = priceToMaxTick(maxPrice);

        startMinTick = minTick;
        startMaxTick = maxTick;
    }

    public int tickToPrice(int tick) {
        // Integer division truncates toward zero. With startPrice 100, scale 10 and priceStep 4,
        // ticks 0–9 give 100 and ticks 10–19 give 104. Ticks -1 to -9 also give 100.
        return startPrice + (tick / tickSetup.scale * tickSetup.priceStep);
    }

    public int priceToMinTick(int price) {
        // Returns the first tick of a price's step: price 108 gives (8/4)*10 = 20.
        return (price - startPrice) / tickSetup.priceStep * tickSetup.scale;
    }

    public int priceToMaxTick(int price) {
        // Returns the last tick of a price's step: price 108 gives (1+2)*10-1 = 29. Together with
        // priceToMinTick, this keeps the inclusive range covering whole steps.
        return (1 + (price - startPrice) / tickSetup.priceStep) * tickSetup.scale - 1;
    }

    public int getMaxPrice() {
        return tickToPrice(maxTick);
    }

    public int getMinPrice() {
        return tickToPrice(minTick);
    }

    public int getMaxTick() {
        return maxTick;
    }

    public int getStartMinTick() {
        return startMinTick;
    }

    // Sets auctionBuyTick and auctionSellTick from the players' auction states and the shop prices, and shifts the tick range when needed
    public void calcBuyAndSellTicks(Resource resource, Shop shop, ArrayList<Player> buyers, ArrayList<Player> sellers, boolean topLimit, boolean checkRedHat) {
        // Buy ticks
        auctionBuyTick = Integer.MIN_VALUE;
        auctionSellTick = Integer.MAX_VALUE;
        for (Player player : buyers) {

            // topLimit reads the players' target states, otherwise their current states.
            AuctionState auctionState = topLimit ? player.getTargetAuctionState() : player.getAuctionState();

            if (auctionState.isInAuction() && auctionState.getTick() > auctionBuyTick) {
                auctionBuyTick = auctionState.getTick();
            }
        }

        // Sell ticks
        int maxSellTick2 = auctionBuyTick;
        for (Player player : sellers) {

            AuctionState auctionState = topLimit ? player.getTargetAuctionState() : player.getAuctionState();

            if (auctionState.isInAuction()) {
                maxSellTick2 = Math.max(maxSellTick2, auctionState.getTick());

                if (auctionState.getTick() < auctionSellTick) {
                    auctionSellTick = auctionState.getTick();
                }
            }
        }

        // Shift the range up so the highest tick in the auction stays within it.
        if (maxSellTick2 > maxTick) {
            // Both ends move by the same amount, so the range width stays fixed. For example,
            // maxTick 99 with a top tick of 105 shifts both ends by 6.
            int moveUp = maxSellTick2 - maxTick;
            maxTick += moveUp;
            minTick += moveUp;
        }

        // Without a resource, move the range back down when the highest buyer is below minTick.
        if (resource == null && checkRedHat && auctionBuyTick < minTick) {
            if (auctionBuyTick == Integer.MIN_VALUE) {
                // No buyer in the auction: restore the starting range.
                maxTick = startMaxTick;
                minTick = startMinTick;
            } else {
                // Move the range down until minTick reaches the highest buyer.
                int moveDown = minTick - auctionBuyTick;
                maxTick -= moveDown;
                minTick -= moveDown;
            }
        }

        // With a resource, the shop's buy and sell prices also bound the buy and sell ticks.
        if (resource != null) {
            int buyTick = priceToMinTick(shop.getBuyPrice(resource));
            int sellTick = priceToMaxTick(shop.getSellPrice(resource));

            // The shop's buy price only raises the buy tick, and only when it is not below
            // minTick.
            if (buyTick > auctionBuyTick && buyTick >= minTick) {
                auctionBuyTick = buyTick;
            }
            // The shop's sell price counts only while the shop has stock of the resource.
            if (sellTick < auctionSellTick && shop.getResource(resource) > 0) {
                auctionSellTick = sellTick;
            }
        }
    }

    /**
     * Moves both ends by the same difference, keeping the range width.
     */
    public void increaseMaxTick(int price) {
        if (price > maxTick) {
            int diff = price - maxTick;
            maxTick += diff;
            minTick += diff;
        }
    }

    // Orders players in the auction first, then by lower tick, then by higher rank, then by higher player index.
    public static class PlayersByPriceSmallFirst implements Comparator<Player> {

        public int compare(Player player1, Player player2) {

            AuctionState auctionState1 = player1.getAuctionState();
            AuctionState auctionState2 = player2.getAuctionState();
            if (auctionState1.isInAuction() && !auctionState2.isInAuction()) {
                return -1;
            }
            if (!auctionState1.isInAuction() && auctionState2.isInAuction()) {
                return 1;
            }
            if (auctionState1.getTick() < auctionState2.getTick()) {
                return -1;
            }
            if (auctionState1.getTick() > auctionState2.getTick()) {
                return 1;
            }
            // Equal ticks go to the higher rank first. Equal ranks are logged as severe and then
            // ordered by the higher player index. The result is 0 only when the indexes also
            // match.
            if (player1.getRank() > player2.getRank()) {
                return -1;
            }
            if (player1.getRank() < player2.getRank()) {
                return 1;
            }
            logger.severe("Players " + player1.toString() + " " + player2.toString() + " have the same rank");
            if (player1.getPlayerIndex() > player2.getPlayerIndex()) {
                return -1;
            }
            if (player1.getPlayerIndex() < player2.getPlayerIndex()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Same ordering as PlayersByPriceSmallFirst, except the higher tick comes first. Both
     * comparators read the current auction state, not the target.
     */
    public static class PlayersByPriceBigFirst implements Comparator<Player> {

        public int compare(Player player1, Player player2) {

            AuctionState auctionState1 = player1.getAuctionState();
            AuctionState auctionState2 = player2.getAuctionState();
            if (auctionState1.isInAuction() && !auctionState2.isInAuction()) {
                return -1;
            }
            if (!auctionState1.isInAuction() && auctionState2.isInAuction()) {
                return 1;
            }
            if (auctionState1.getTick() > auctionState2.getTick()) {
                return -1;
            }
            if (auctionState1.getTick() < auctionState2.getTick()) {
                return 1;
            }

            if (player1.getRank() > player2.getRank()) {
                return -1;
            }
            if (player1.getRank() < player2.getRank()) {
                return 1;
            }
            logger.severe("Players " + player1.toString() + " " + player2.toString() + " have the same rank");
            if (player1.getPlayerIndex() > player2.getPlayerIndex()) {
                return -1;
            }
            if (player1.getPlayerIndex() < player2.getPlayerIndex()) {
                return 1;
            }
            return 0;
        }
    }

    public int getPixelRatio() {
        return tickSetup.pixelRatio;
    }

    public int getMaxOutOfAuctionTicks() {
        return tickSetup.maxOutOfAuction;
    }

    public int getPriceStep() {
        return tickSetup.priceStep;
    }
}
