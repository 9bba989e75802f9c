/*
 * Simulates the player's land development on a scratch copy of the game state, so a planner can
 * try moves without touching the model. The map holds the resource of each owned, developed tile,
 * and the fields hold the shop's MULE stock and price, the outfit of the MULE in hand, cash, the
 * wampus and crystite knowledge. Call reset first to load the live values. After that,
 * testSwitchSetup checks whether a switch is possible, and switchSetup, doActionAtTile,
 * catchWampus and assayRandomTile update only these fields.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class DevelopmentState extends HashMap<PlanetTile, Resource> {

    private static final long serialVersionUID = 4042421508643324000L;

    int numMules;
    int mulePrice;
    /**
     * Outfit of the MULE being led. Null means no MULE is held, which is what hasMule tests.
     */
    Resource muleResource;
    int cash;
    boolean caughtWampus;
    int wampusPrize;
    CrystiteDeduction crystiteDeduction;

    public boolean hasMule() {
        return muleResource != null;
    }

    public DevelopmentState(int width, int height) {
        // A capacity of twice the tile count keeps the map under the default load factor even if
        // every tile is stored.
        super(2 * width * height);
        crystiteDeduction = new CrystiteDeduction(width, height);
    }

    /**
     * Set up the initial state for predicting land development actions.
     */
    public void reset(GameModel model, AdamAI ai) {
        Player player = ai.getMyPlayer();

        numMules = model.getShop().numMules();
        mulePrice = model.getShop().getMuleCost();
        muleResource = null;
        cash = player.getMoney();
        // A wampus with no mountains left counts as already caught, so catchWampus cannot add its
        // prize.
        caughtWampus = !model.getWampus().hasMountains();
        wampusPrize = model.getWampus().getMoneyReward();
        this.clear();
        for (PlanetTile tile : player.getOwnedTiles()) {
            // Only developed tiles are stored. For an empty owned tile, get returns null, the same
            // value as holding no MULE.
            if (!tile.isEmpty()) {
                this.put(tile, tile.getFactory().getResource());
            }
        }

        crystiteDeduction.copy(ai.getCrystiteDeduction());
    }

    /**
     * Swaps the tile's resource with the MULE's. For example, holding a Food MULE at an Energy
     * tile leaves Food on the tile and an Energy MULE in hand. No cash changes here.
     */
    public boolean doActionAtTile(PlanetTile tile) {
        Resource current = get(tile);
        if (current == muleResource) {
            // Nothing changes.
            return false;
        }
        put(tile, muleResource);
        muleResource = current;
        return true;
    }

    /**
     * Get the cost of attaching or detaching the MULE to the given resource.
     */
    public int getNetCost(Resource resource) {
        int cost = 0;

        // Sell current equipment.
        if (muleResource != null) {
            // Selling refunds the MULE price plus the old equipment, and buying charges both. With
            // price 100, old equipment 25 and new equipment 50, the result is -125 + 150 = 25.
            cost -= muleResource.equipmentCost + mulePrice;
        }

        // Buy new equipment.
        if (resource != null) {
            cost += mulePrice + resource.equipmentCost;
        }

        return cost;
    }

    /**
     * Has no checks of its own. Call testSwitchSetup first so stock and cash are known to allow
     * the switch.
     */
    public boolean switchSetup(Resource resource) {
        if (resource == muleResource) {
            // Nothing changes.
            return false;
        }

        if (muleResource == null) {
            --numMules;
        } else if (resource == null) {
            ++numMules;
        }

        cash -= getNetCost(resource);
        muleResource = resource;

        return true;
    }

    public boolean testSwitchSetup(Resource resource) {
        boolean isMule = resource != null;
        if (resource == muleResource) {
            return true;
        }
        // Only a fresh MULE needs shop stock. Re-outfitting a held one does not.
        if (!hasMule() && isMule && numMules == 0) {
            return false;
        }
        // Is there enough money.
        if (getNetCost(resource) > cash) {
            return false;
        }

        return true;
    }

    public boolean catchWampus() {
        if (caughtWampus) {
            return false;
        }
        caughtWampus = true;
        cash += wampusPrize;
        return true;
    }

    /**
     * Randomly select an uncharted tile and reveal its
     * crystite count in this state.
     */
    public PlanetTile assayRandomTile(Collection<PlanetTile> tiles, Random random) {
        if (crystiteDeduction.isAllKnown()) {
            return null;
        }

        // Build candidate list.
        LinkedList<PlanetTile> candidates = new LinkedList<PlanetTile>();
        for (PlanetTile tile : tiles) {
            if (!crystiteDeduction.isKnown(tile)) {
                candidates.add(tile);
            }
        }

        // This return also covers the case where every tile passed in is already known, even if
        // other tiles are not.
        if (candidates.isEmpty()) {
            return null;
        }

        PlanetTile tile = candidates.get(random.nextInt(candidates.size()));
        // Records the true count in this copy only, so later planning from this state treats the
        // tile as known.
        crystiteDeduction.setKnown(tile, tile.getCrystite());
        return tile;
    }
}
