/*
 * Tracks where one player's bar stands in an auction: a tick plus whether it is inside the auction
 * range. Inside, the tick is an absolute auction tick; outside, it is an offset past the edge the
 * player left from, negative for buyers and positive for sellers. setTick clamps a proposed tick
 * and converts between the two forms, and moveTowards steps one tick per call toward a target
 * state.
 */
package com.ralriren.mule.model;

import java.io.Serializable;
import java.util.logging.Logger;

public final class AuctionState implements Serializable {

    private static final long serialVersionUID = 1L;

	private final static Logger logger = Logger.getLogger("mule");

    private int tick = 0;
    private boolean inAuction = false;
    private boolean walking = false;

    public void setState(boolean inAuction, int tick) {
        this.inAuction = inAuction;
        this.tick = tick;
    }

    public void setState(boolean inAuction, int tick, AuctionLimits limits, Resource resource, Player player) {
        this.inAuction = inAuction;
        setTick(tick, limits, resource, player);
    }

    public void setTick(int tick, AuctionLimits limits, Resource resource, Player player) {
        if (player.isBuyer()) {
            // Without a resource the starting minimum is used, so later shifts of the range don't
            // move where a buyer enters.
            int limitsMinTick = (resource == null) ? limits.getStartMinTick() : limits.minTick;

            if (inAuction) {
                int maxTick = limits.auctionSellTick;

                if (tick > maxTick) {
                    tick = maxTick;
                }

                if (limits.tickToPrice(tick) > player.getMoney()) {
                    // The highest affordable tick: with startPrice 100, scale 10, priceStep 1 and
                    // 104 money, priceToMaxTick gives 49, whose price is 104. If even the minimum
                    // is unaffordable, minimum minus 1 pushes the buyer out below.
                    tick = limits.priceToMaxTick(player.getMoney());
                    if (tick < limitsMinTick) {
                        tick = limitsMinTick - 1;
                    }
                }

                if (tick < limitsMinTick) {
                    inAuction = false;
                    // The offset is negative here, so the recursive call lands in the
                    // out-of-auction branch and recurses no further.
                    setTick(tick - limitsMinTick, limits, resource, player);
                    return;
                }
            } else {
                if (tick >= 0) {
                    inAuction = true;
                    // Offset 0 enters at the minimum tick, offset 2 two ticks above it.
                    setTick(tick + limitsMinTick, limits, resource, player);
                    return;
                } else if (tick < -limits.getMaxOutOfAuctionTicks()) {
                    tick = -limits.getMaxOutOfAuctionTicks();
                }
            }
        } else {
            if (isInAuction()) {
                int minTick = limits.auctionBuyTick;

                if (tick < minTick) {
                    tick = minTick;
                }

                if (tick < limits.minTick) {
                    tick = limits.minTick;
                }

                if (tick > limits.maxTick) {
                    inAuction = false;
                    setTick(tick - limits.maxTick, limits, resource, player);
                    return;
                }
            } else {
                if (tick <= 0) {
                    try {
                        // A seller with none of the resource stays out at offset 1; if the lookup
                        // throws a RuntimeException, it is logged and the seller enters anyway.
                        if (player.getResource(resource) == 0) {
                            this.tick = 1;
                            return;
                        }
                    } catch (RuntimeException e) {
                        logger.severe("Error" + e.getMessage());
                    }

                    inAuction = true;
                    // Offset 0 enters at maxTick, offset -3 three ticks below it.
                    setTick(limits.maxTick + tick, limits, resource, player);
                    return;
                } else if (tick > limits.getMaxOutOfAuctionTicks()) {
                    tick = limits.getMaxOutOfAuctionTicks();
                }
            }
        }

        this.tick = tick;
    }

    public boolean moveTowards(AuctionState other, AuctionLimits limits, Resource resource, Player player) {

        // Returns false only when tick and inAuction already match; walking is not compared.
        if (equals(other)) {
            return false;
        }

        int dir = 1;
        if (player.isBuyer()) {
            dir = 1;

            // A buyer target below the minimum tick counts as out of the auction.
            if (other.inAuction) {
                int minTick = (resource == null) ? limits.getStartMinTick() : limits.minTick;
                if (other.tick < minTick) {
                    // This changes the target state passed in, not only this one.
                    other.inAuction = false;
                    other.tick = -1;
                }
            }
        } else {
            dir = -1;
        }

        // Step one tick towards the other state, crossing the auction boundary when only one of them is in the auction.
        if (inAuction) {
            if (other.inAuction) {
                move(other);
            } else {
                // Toward the exit: a buyer steps down, a seller steps up, and setTick turns the
                // tick into an offset once it passes the edge.
                tick -= dir;
            }
        } else {
            if (other.inAuction) {
                // Toward entry: a buyer out at -1 steps to 0, which setTick turns into the minimum
                // tick inside.
                tick += dir;
            } else {
                move(other);
            }
        }

        setTick(tick, limits, resource, player);

        return true;
    }

    private boolean move(AuctionState other) {
        if (tick < other.tick) {
            tick++;
            return true;
        }

        if (tick > other.tick) {
            tick--;
            return true;
        }

        return false;
    }

    public int getTick() {
        return tick;
    }

    public boolean isInAuction() {
        return inAuction;
    }

    public int getPrice(AuctionLimits limits) {
        return inAuction == false ? 0 : limits.tickToPrice(tick);
    }

    public void copy(AuctionState auctionState) {
        inAuction = auctionState.inAuction;
        tick = auctionState.tick;
    }

    public boolean isWalking() {
        return walking;
    }

    public void setWalking(boolean walking) {
        this.walking = walking;
    }

    public boolean equals(AuctionState auctionState2) {
        return tick == auctionState2.tick && inAuction == auctionState2.inAuction;
    }
}
