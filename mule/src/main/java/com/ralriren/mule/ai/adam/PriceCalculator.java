/*
 * Estimates resource prices for the AI and the value of producing on sets of plots.
 * calculatePrices predicts food, energy and smithore prices from supply against demand, scaling
 * the shop's current price, and clamps them, while setPrices copies the shop's prices as they are.
 * Both fill the same cached fields read by the buy, sell and shop getters and by expectedValue.
 * One of them must run first, or those getters read 0.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

public class PriceCalculator {
    int foodPrice;
    int energyPrice;
    int smithorePrice;
    int crystitePrice;
    private Shop shop;
    private CrystiteDeduction crystiteDeduction;
    LinkedList<PlanetTile> storage;

    PriceCalculator(Shop shop, CrystiteDeduction deduction) {
        this.shop = shop;
        this.crystiteDeduction = deduction;
        storage = new LinkedList<PlanetTile>();
    }

    /**
     * Clamp ranges are 20–230 for smithore, 25–230 for energy and 30–230 for food;
     * shopSmithorePrice already floors smithore at 50.
     */
    public void calculatePrices(GameModel game) {
        crystitePrice = 100;
        smithorePrice = MuleMath.clamp(shopSmithorePrice(game), 20, 230);
        energyPrice = MuleMath.clamp(shopEnergyPrice(game, game.getPlayers()), 25, 230);
        foodPrice = MuleMath.clamp(shopFoodPrice(game, game.getPlayers()), 30, 230);
    }

    public void setPrices() {
        foodPrice = shop.getPrice(Resource.Food);
        energyPrice = shop.getPrice(Resource.Energy);
        smithorePrice = shop.getPrice(Resource.Smithore);
        crystitePrice = shop.getPrice(Resource.Crystite);
    }

    /* For food and energy this is 15 less than the shop price */
    int getBuyPrice(Resource resource) {
        switch (resource) {
            case Energy:
                return energyPrice - 15;
            case Food:
                return foodPrice - 15;
            case Smithore:
                return smithorePrice;
            case Crystite:
                return crystitePrice;
        }
        return 0;
    }

    /**
     * The sell estimate is the buy price plus the configured shop price range for that resource.
     */
    int getSellPrice(Resource resource) {
        switch (resource) {
            case Energy:
                return energyPrice - 15 + Properties.mule.shopEnergyPriceRange;
            case Food:
                return foodPrice - 15 + Properties.mule.shopFoodPriceRange;
            case Smithore:
                return smithorePrice + Properties.mule.shopSmithorePriceRange;
            case Crystite:
                return crystitePrice + Properties.mule.shopCrystitePriceRange;
        }
        return 0;
    }

    public int getShopPrice(GameModel game, Resource r) {
        switch (r) {
            case Energy:
                return energyPrice;
            case Food:
                return foodPrice;
            case Smithore:
                return smithorePrice;
            case Crystite:
                return crystitePrice;
        }
        return 0;
    }

    /**
     * Prices food and energy with the same supply formulas applied to this one player alone.
     * Smithore falls 20 per round from 250, giving 170 in round 4, and crystite stays at 100.
     */
    public int getPlayerPrice(GameModel game, Resource r, Player p) {
        TreeSet<Player> playerList = new TreeSet<Player>();
        playerList.add(p);
        switch (r) {
            case Energy:
                return shopEnergyPrice(game, playerList);
            case Food:
                return shopFoodPrice(game, playerList);
            case Smithore:
                return 250 - 20 * game.getRound();
            case Crystite:
                return 100;
        }
        return 0;
    }

    /**
     * Scales the shop price by 1/4 + 3/4 · needed/onHand, so equal supply and demand keep the
     * price unchanged, and 6 needed against 12 on hand gives 0.625 times the price. onHand counts
     * the shop's stock plus each player's stock and production net of spoilage, and is held at 1
     * or more to avoid dividing by zero.
     */
    private int shopFoodPrice(GameModel game, Collection<Player> playerList) {
        int needed = playerList.size() * Properties.mule.foodRequirements[game.getRound() + 1];

        int onHand = shop.getFood();
        for (Player p : playerList)
            onHand += p.getFood() + p.calcProduction(Resource.Food) - p.calcSpoilage(Resource.Food);

        float priceFactor = 1 / 4.0f + (3.0f / 4.0f) * (needed / (float)Math.max(onHand, 1));
        return Math.round(shop.getPrice(Resource.Food) * priceFactor);
    }

    private int shopSmithorePrice(GameModel game) {
        PlanetMap map = game.getMap();
        int available = 0;
        int ownedWithoutFactory = 0;
        for (int x = 0; x < map.getXSize(); ++x)
            for (int y = 0; y < map.getYSize(); ++y) {
                PlanetTile tile = map.getTile(x, y);
                if (tile.getOwner() == null)
                    ++available;
                else if (tile.getFactory() == null)
                    ++ownedWithoutFactory;
            }
        // Demand is the number of plots that may still take a mule, at least 8; supply is the
        // shop's mules plus one per two smithore. The ratio is clamped to 1/4..3, so the factor
        // lies between 0.4375 and 2.5, and the result is never below 50.
        int needed = Math.max(Math.min(available, game.getPlayers().size()) + ownedWithoutFactory, 8);
        int mules = shop.numMules() + shop.getSmithore() / 2;
        float priceFactor = 1 / 4.0f + (3.0f / 4.0f) * MuleMath.clamp(needed / (float)Math.max(1, mules), 1 / 4.0f, 3);
        return Math.max(Math.round(shop.getPrice(Resource.Smithore) * priceFactor), 50);
    }

    private int shopEnergyPrice(GameModel game, Collection<Player> playerList) {
        int onHand = shop.getEnergy();
        int needed = 0;
        for (Player player : playerList) {            
            onHand += player.getEnergy() + player.calcProduction(Resource.Energy) - player.calcSpoilage(Resource.Energy);
            // Each player needs its energy requirement plus one unit.
            needed += player.getEnergyRequirement() + 1;
        }

        float priceFactor = 1 / 4.0f + (3.0f / 4.0f) * (needed / (float)Math.max(onHand, 1));
        return Math.round(game.getShop().getPrice(Resource.Energy) * priceFactor);
    }

    /**
     * Tiles whose type disallows r are moved into the shared storage list while the sum is taken
     * and then appended back, so the collection must allow removal and its order may change.
     * Production is the yield (the crystite deduction for Crystite), plus 1 per tile with a
     * neighbour at distance 1, plus size·(size/3); 6 tiles, for example, add 12.
     */
    public int expectedProduction(Collection<PlanetTile> tiles, Resource r) {
        int production = 0;
        for (PlanetTile tile : tiles)
            if (!(tile.getType().allow(r)))
                storage.add(tile);
        for (PlanetTile tile : storage)
            tiles.remove(tile);
        for (PlanetTile tile : tiles)
            production += r == Resource.Crystite ?
                    crystiteDeduction.getDeduction(tile) : tile.getYieldPotential(r);
        for (PlanetTile plot : tiles)
            for (PlanetTile plot2 : tiles)
                if (MuleMath.tileDistance(plot, plot2) == 1) {
                    ++production;
                    break;
                }
        production += tiles.size() * (tiles.size() / 3);

        while (!storage.isEmpty())
            tiles.add(storage.poll());
        return production;
    }

    /**
     * sortedTiles needs an entry for every resource; a missing one makes expectedProduction throw.
     */
    public int expectedValue(GameModel game, Map<Resource, Collection<PlanetTile>> sortedTiles) {
        int value = 0;
        for (Resource r : Resource.values()) {
            int prod = expectedProduction(sortedTiles.get(r), r);
            value += prod * getShopPrice(game, r);
        }
        return value;
    }
}
