/*
 * Models the colony shop: it holds the shop's mule count, four resource stocks, one ResourcePrices
 * object per resource, and the fixed layout of store counters, walls, exits and entry points.
 * Callers change stocks through getResource/setResource or the per-resource setters, which cap
 * each stock at maxShopUnits. calcBuySellPrice recomputes one resource's prices from the stocks of
 * the shop and all players, and setAveragePrice resets a base price from a trade's average.
 * buildMules turns smithore into mules and reprices mules from the current smithore base price, so
 * its result depends on whether smithore was repriced first.
 */
package com.ralriren.mule.model;

import static com.ralriren.mule.model.Geometry.Rectangle.createCollidable;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.CollisionDetector.CollisionSet;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;

import java.io.Serializable;
import java.util.Collection;
import java.util.Random;
import java.util.logging.Logger;

/**
 * The colony shop which trades resources and sells mules.
 */
public final class Shop implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = Logger.getLogger("mule");
    
    /**
     * Mule stock; decreaseMules refuses at zero and buildMules refills it toward this starting
     * count.
     */
    private int numMules = Properties.mule.shopStartNumMules;
    
    /**
     * Shop stock of each resource; the setters cap these at maxShopUnits but set no lower bound.
     */
    private int food = Properties.mule.shopStartFood;
    private int energy = Properties.mule.shopStartEnergy;
    private int smithore = Properties.mule.shopStartSmithore;
    private int crystite = Properties.mule.shopStartCrystite;
    
    /**
     * Each ResourcePrices holds one resource's base price plus the derived buy and sell prices
     * read by getPrice, getBuyPrice and getSellPrice.
     */
    private ResourcePrices foodPrices;
    private ResourcePrices energyPrices;
    private ResourcePrices smithorePrices;
    private ResourcePrices crystitePrices;

    /**
     * Replaced in buildMules by twice the smithore base price, rounded down to a multiple of ten.
     */
    private int mulePrice = Properties.mule.shopMuleInitialPrice;
    
    /**
     * Collision shapes built once in the constructor; the getters return these same instances
     * rather than copies.
     */
    private CollisionSet walls;
    private Collidable muleStore;
    private Collidable foodStore;
    private Collidable energyStore;
    private Collidable smithoreStore;
    private Collidable crystiteStore;
    private Collidable pub;
    private Collidable assay;
    private Collidable lab;    
    private Collidable landOffice;           
    /**
     * Holds the eight counters added in the constructor; landOffice is not added to it.
     */
    private CollisionSet allStores;
    
    private CollisionSet exits;
    private Collidable northExit;
    private Collidable southExit;
    private Collidable eastExit;
    private Collidable westExit;
    
    /**
     * Static, so every Shop returns the same Vec2 instances from the entrance and start getters.
     */
    private static final Vec2 northEnterance = new Vec2(219, 18);
    private static final Vec2 southEnterance = new Vec2(219, 332);
    private static final Vec2 eastEnterance = new Vec2(425, 180);
    private static final Vec2 westEnterance = new Vec2(16, 180);
    private static final Vec2 startLocation = new Vec2(219, 183);
    
    /**
     * Create a new planet store.
     */
    public Shop() {
        // Each resource gets its own ResourcePrices, and only the setter for that resource is
        // called on it, seeding the base price from Properties.
        foodPrices = new ResourcePrices();
        energyPrices = new ResourcePrices();
        smithorePrices = new ResourcePrices();
        crystitePrices = new ResourcePrices();
        
        foodPrices.setFoodPrice(Properties.mule.shopFoodInitialPrice);
        energyPrices.setEnergyPrice(Properties.mule.shopEnergyInitialPrice);
        smithorePrices.setSmithorePrice(Properties.mule.shopSmithoreInitialPrice);
        crystitePrices.setCrystitePrice(Properties.mule.shopCrystiteInitialPrice);
    
        walls = new CollisionSet();
        exits = new CollisionSet();
        
        // Coordinates are fixed and share the space reported by getWidth and getHeight (440 by
        // 348).
        crystiteStore = createCollidable(21, 58, 63, 50);
        smithoreStore = createCollidable(120, 58, 63, 50);
        energyStore = createCollidable(257, 58, 63, 50);
        foodStore = createCollidable(355, 58, 63, 50);
        assay = createCollidable(8, 250, 88, 76);
        lab = createCollidable(108, 250, 88, 76);
        landOffice = createCollidable(111, 206, 81, 33);
        pub = createCollidable(244, 250, 88, 76);
        muleStore = createCollidable(345, 245, 88, 76);
        // set collection of all the stores
        allStores = new CollisionSet();
        allStores.add(muleStore);
        allStores.add(foodStore);
        allStores.add(energyStore);
        allStores.add(smithoreStore);
        allStores.add(crystiteStore);
        allStores.add(pub);
        allStores.add(assay);
        allStores.add(lab);
        
        // Exit boxes use values past the shop edges, such as -17, -19 and 435 against a width of
        // 440, so they straddle the border of the area.
        northExit = createCollidable(200, -17, 41, 24);
        southExit = createCollidable(200, 342, 41, 24);
        eastExit = createCollidable(435, 138, 25, 68);
        westExit = createCollidable(-19, 138, 25, 68);
        
        exits.add(northExit);
        exits.add(southExit);
        exits.add(eastExit);
        exits.add(westExit);
        
        // Nineteen wall boxes; together with the store counters they define where a character can
        // walk.
        walls.add(createCollidable(0, 0, 174, 69)); 
        walls.add(createCollidable(266, 0, 174, 69)); 
        walls.add(createCollidable(0, 70, 32, 70)); 
        walls.add(createCollidable(72, 69, 60, 71)); 
        walls.add(createCollidable(172, 0, 29, 138)); 
        walls.add(createCollidable(240, 0, 28, 140)); 
        walls.add(createCollidable(308, 69, 60, 71)); 
        walls.add(createCollidable(408, 0, 31, 140)); 
        walls.add(createCollidable(308, 206, 60, 33)); 
        walls.add(createCollidable(308, 240, 42, 71)); 
        walls.add(createCollidable(240, 311, 199, 36)); 
        walls.add(createCollidable(408, 206, 32, 33)); 
        walls.add(createCollidable(428, 239, 11, 72)); 
        walls.add(createCollidable(72, 206, 61, 104)); 
        walls.add(createCollidable(0, 300, 200, 48)); 
        walls.add(createCollidable(172, 206, 28, 33)); 
        walls.add(createCollidable(192, 238, 8, 73)); 
        walls.add(createCollidable(240, 206, 28, 105)); 
        walls.add(createCollidable(4, 206, 28, 103)); 
    }

    /**
     * @return the number of mules available in the shop.
     */
    public int numMules() {
        return numMules;
    }
    
    /**
     * @return <code>true</code> if a mule was available and now has been bought
     *         or <code>false</code> if no mule was available
     */
    public boolean decreaseMules() {
        // Only an exact zero is rejected; each successful call removes one mule, so a purchase
        // should go ahead only when this returns true.
        if (numMules == 0) return false;
        numMules--;
        return true;
    }

    /**
     * @return the collision walls making up a store
     */
    public CollisionSet getWalls() {
        return walls;
    }
    
    /**
     * @return all the available exits from a store 
     */
    public CollisionSet getExits() {
        return exits;
    }
    
    /**
     * @return all the stores in a set
     */
    public CollisionSet getAllStores() {
        return allStores;
    }

    public Collidable getMuleStore() {
        return muleStore;
    }
    
    public Collidable getFoodStore() {
        return foodStore;
    }
    
    public Collidable getEnergyStore() {
        return energyStore;
    }
    
    public Collidable getSmithoreStore() {
        return smithoreStore;
    }
    
    public Collidable getCrystiteStore() {
        return crystiteStore;
    }
    
    public Collidable getPub() {
        return pub;
    }
    
    public Collidable getAssay() {
        return assay;
    }
    
    public Collidable getLand() {
        return lab;
    }
    
    public Collidable getLab() {
        return lab;
    }
    
    public Collidable getNorthExit() {
        return northExit;
    }
    
    public Collidable getSouthExit() {
        return southExit;
    }
    
    public Collidable getEastExit() {
        return eastExit;
    }
    
    public Collidable getWestExit() {
        return westExit;
    }

    /**
     * @return the price of a mule when it's bought.
     */
    public int getMuleCost() {
        return mulePrice;
    }

    /**
     * Makes a new mule available for sale.
     */
    public void increaseMules() {
        // No upper limit is checked here, unlike the resource setters.
        numMules++;
    }
    
    public int getFood() {
        return food;
    }
    
    public void setFood(int food) {
        // Only an upper cap: if maxShopUnits were 100, a value of 130 would be stored as 100,
        // while a negative value is stored unchanged.
        this.food = Math.min(food, Properties.mule.maxShopUnits);
    }
    
    public int getEnergy() {
        return energy;
    }
    
    public void setEnergy(int energy) {
        this.energy = Math.min(energy, Properties.mule.maxShopUnits);
    }
    
    public int getSmithore() {
        return smithore;
    }
    
    public void setSmithore(int smithore) {
        this.smithore = Math.min(smithore, Properties.mule.maxShopUnits);
    }
    
    public int getCrystite() {
        return crystite;
    }

    public void setCrystite(int crystite) {
        this.crystite = Math.min(crystite, Properties.mule.maxShopUnits);
    }
    
    /**
     * Maps the enum to its stock field; any other constant throws a RuntimeException.
     */
    public int getResource(Resource resource) {
        switch (resource) {
            case Food: return food;
            case Energy: return energy;
            case Crystite: return crystite;
            case Smithore: return smithore;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    
    /**
     * Routes through the capped setters, so maxShopUnits also applies here.
     */
    public void setResource(Resource resource, int amount) {
        switch (resource) {
            case Food: setFood(amount); break;
            case Energy: setEnergy(amount); break;
            case Crystite: setCrystite(amount); break;
            case Smithore: setSmithore(amount); break;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }

    /**
     * Recalculates the player buy and sell prices.
     * 
     * @param random       random generator for local usage
     * @param map          the planet's tiles, used to calculate the smithore price
     * @param allPlayers   a list of all the players that have a market interest
     * @param resource     the resource to calculate price for
     * @param planetTier   selects the food requirement per player
     */
    public void calcBuySellPrice(Random random, PlanetMap map, Collection<Player> allPlayers, Resource resource, int planetTier) {
        // Logs the base price before it is recomputed.
        logger.info("Current " + resource + " price $" + getPrice(resource));
        
        switch (resource) {
            case Food:
                // Demand is the per-player requirement times the player count; the table is read
                // at planetTier + 1, so it needs an entry one past the largest tier passed in.
                int needed = allPlayers.size() * Properties.mule.foodRequirements[planetTier + 1];
                
                // Local supply starts from the shop stock and adds each player's holdings and
                // production minus spoilage; the field itself is not changed.
                int food = this.food;   
                
                for (Player player : allPlayers) {
                    food += player.getFood();
                    food += player.calcProduction(Resource.Food);
                    food -= player.calcSpoilage(Resource.Food);
                }
                
                // calcFoodPrice updates foodPrices from supply and demand; the returned factor is
                // only logged.
                float price = foodPrices.calcFoodPrice(food, needed);
                printPriceFactor(resource, food, needed, price, foodPrices);
                break;
                
            case Energy:
                int energy = this.energy;  
                int energyNeeded = 0;
                
                for (Player player : allPlayers) {
                    energy += player.getEnergy();
                    energy += player.calcProduction(Resource.Energy);
                    energy -= player.calcSpoilage(Resource.Energy);
                    
                    // Each player adds its energy requirement plus one, e.g. requirements 2 and 3
                    // for two players give 7 needed.
                    energyNeeded += player.getEnergyRequirement() + 1;
                }
                
                price = energyPrices.calcEnergyPrice(energy, energyNeeded);
                printPriceFactor(resource, energy, energyNeeded, price, energyPrices);
                break;
                
            case Crystite:
                // random price variation
                int randomVariation = random.nextInt(Properties.mule.shopCrystitePriceDeviance);
                
                crystitePrices.calcCrystitePrice(randomVariation);
                
                logger.info(resource.getName() + " buy price $" + crystitePrices.buyPrice
                        + " sell price $" + crystitePrices.sellPrice);
                break;
                
            case Smithore:
                int availableTiles = 0;
                int availableFactories = 0;
                
                // Unowned tiles count as land still to be claimed; owned tiles without a factory
                // count as places that could take a mule.
                for (int x = 0; x < map.getXSize(); x++) {
                    for (int y = 0; y < map.getYSize(); y++) {
                        PlanetTile tile = map.getTile(x, y);
                                
                        if (tile.getOwner() == null) availableTiles++;
                        else if (tile.getFactory() == null) availableFactories++;
                    }
                }

                // At most one new plot per player is counted, then the sum is capped at 8, e.g. 10
                // free tiles, 4 players and 3 empty owned tiles give min(10, 4) + 3 = 7.
                int potentialMulesNeeded = Math.min(availableTiles, allPlayers.size());
                int potentialMulesAvailable = potentialMulesNeeded + availableFactories;
                
                if (potentialMulesAvailable > 8) {
                    potentialMulesAvailable = 8;
                }
                
                // Supply in mules: the shop's mules plus what its smithore could build at two
                // units each, e.g. 3 mules and 9 smithore give 3 + 4 = 7.
                int totalMules = numMules() + smithore / 2;
                
                // Normal sample scaled by 7 and rounded, e.g. 0.6 gives 4 (from 4.2).
                randomVariation = Math.round(MuleMath.normalDistributed(random) * 7f);

                logger.info("Smithore random variation $" + randomVariation);
                
                price = smithorePrices.calcSmithorePrice(totalMules, potentialMulesAvailable, randomVariation);
                printPriceFactor(resource, totalMules, potentialMulesAvailable, price, smithorePrices);
                break;
        }
    }

    /**
     * Logs the price factor and the buy and sell prices.
     * 
     * @param resource  resource to print price of
     * @param resources total resources
     * @param needed    total resources needed
     * @param price     price factor
     * @param rp        prices of the resource
     */
    private void printPriceFactor(Resource resource, int resources, int needed, float price, ResourcePrices rp) {
        // Smithore passes mule counts instead of unit totals, so it gets its own labels; the shop
        // stock is read fresh through getResource.
        if (resource == Resource.Smithore) {
            logger.info(resource.name() + " shop: " + getResource(resource) + ", mules potentially available: " 
                    + resources + ", mules needed: " + needed);
        } else {
            logger.info(resource.name() + " shop: " + getResource(resource) + ", total: " + resources + ", needed: " + needed);
        }

        // A factor of exactly 1 counts as increased; e.g. 0.8 logs as decreased to 80%.
        if (price >= 1f)
            logger.info(resource.getName() + " is increased to " + Math.round(100f * price) + "%");
        else
            logger.info(resource.getName() + " is decreased to " + Math.round(100f * price) + "%");

        logger.info(resource.getName() + " buy price $" + rp.buyPrice
                + " sell price $" + rp.sellPrice);
    }
    
    /**
     * Reads the public fields of the matching ResourcePrices, so it reflects the last price
     * calculation or setAveragePrice call.
     */
    public int getPrice(Resource resource) {
        switch (resource) {
            case Food: return foodPrices.price;
            case Energy: return energyPrices.price;
            case Crystite: return crystitePrices.price;
            case Smithore: return smithorePrices.price;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    

    public int getBuyPrice(Resource resource) {
        switch (resource) {
            case Food: return foodPrices.buyPrice;
            case Energy: return energyPrices.buyPrice;
            case Crystite: return crystitePrices.buyPrice;
            case Smithore: return smithorePrices.buyPrice;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    
    public int getSellPrice(Resource resource) {
        switch (resource) {
            case Food: return foodPrices.sellPrice;
            case Energy: return energyPrices.sellPrice;
            case Crystite: return crystitePrices.sellPrice;
            case Smithore: return smithorePrices.sellPrice;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    
    /**
     * Ranges are fixed settings and do not change with market state.
     */
    public int getPriceRange(Resource resource) {
        switch (resource) {
            case Food: return Properties.mule.shopFoodPriceRange;
            case Energy: return Properties.mule.shopEnergyPriceRange;
            case Crystite: return Properties.mule.shopCrystitePriceRange;
            case Smithore: return Properties.mule.shopSmithorePriceRange;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }

    /**
     * Builds new mules from the shop's smithore.
     */
    public void buildMules() {
        // Two smithore per mule, the same ratio used for mule supply in calcBuySellPrice.
        int costPerMule = 2;
        
        // Refills toward the starting count, at most shopMaxBuildMules per call, e.g. a starting
        // count of 14, 10 on hand and a limit of 6 give min(4, 6) * 2 = 8 smithore.
        int cost = Math.min(Properties.mule.shopStartNumMules - numMules, Properties.mule.shopMaxBuildMules) * costPerMule;
        
        if (cost > smithore) {
            // When smithore runs short, the largest even amount is spent instead, e.g. 7 smithore
            // allows 6, building 3 mules and leaving 1.
            cost = smithore - smithore % costPerMule;
        }
        
        smithore -= cost;
        int built = cost / costPerMule;
        numMules += built;
        
        // The mule price follows the smithore base price: 57 gives 114, which rounds down to 110.
        mulePrice = smithorePrices.price * costPerMule;
        mulePrice -= mulePrice % 10;

        logger.info("Shop built " + built + " mules for " + cost + " smithore and now has " + numMules + " mules");
        logger.info("A mule now costs $" + mulePrice);
    }

    /**
     * @return the point in the shop where a character can enter through the north side
     */
    public Vec2 getNorthEnterance() {
        return northEnterance;
    }
    
    /**
     * @return the point in the shop where a character can enter through the south side
     */
    public Vec2 getSouthEnterance() {
        return southEnterance;
    }
    
    /**
     * @return the point in the shop where a character can enter through the east side
     */
    public Vec2 getEastEnterance() {
        return eastEnterance;
    }
    
    /**
     * @return the point in the shop where a character can enter through the west side
     */
    public Vec2 getWestEnterance() {
        return westEnterance;
    }
    
    /**
     * @return the first position a character can walk around
     */
    public Vec2 getStartLocation() {
        return startLocation;
    }

    /**
     * @return the width of a store
     */
    public int getWidth() {
        // Fixed shop size; the constructor's coordinates are laid out within 440 by 348.
        return 440;
    }

    /**
     * @return the height of a store
     */
    public int getHeight() {
        return 348;
    }

    /**
     * Set the average price (unit price) of a resource and calculate all new prices.
     * 
     * @param resource resource to set price to
     * @param total    total price of amount of resources sold
     * @param units    number of units that amount contained
     */
    public void setAveragePrice(Resource resource, int total, int units) {
        // Zero or negative units leave the price unchanged and avoid division by zero; the log
        // line still runs.
        if (units > 0) {
            // Integer division truncates, e.g. $250 for 3 units sets 83.
            int averagePrice = total / units;
            switch (resource) {
                case Food:
                    foodPrices.setFoodPrice(averagePrice);
                    break;
                case Energy:
                    energyPrices.setEnergyPrice(averagePrice);
                    break;
                case Crystite:
                    crystitePrices.setCrystitePrice(averagePrice);
                    break;
                case Smithore:
                    smithorePrices.setSmithorePrice(averagePrice);
                    break;
            }
        }
        
        logger.info(resource + " price set to average $" + getPrice(resource) 
                + " (" + units + " units for $" + total + ")");
    }
}
