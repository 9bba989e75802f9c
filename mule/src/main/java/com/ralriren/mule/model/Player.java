/*
 * Holds one participant's state: money, four resource stocks, owned tiles and home base, avatar,
 * lab item, auction role and score. Round logic calls useFood to consume food and set the
 * development time. It calls useEnergy to power buildings on owned tiles and let factories compute
 * capacity, and calcPoints with a shop to total the score. calcEnergyRequirement caches a sum that
 * getResourceCritical reads for energy, so it must run first. Equality and hashing use the user
 * number, while the natural order uses the player index.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.view.ActorSprite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.TreeSet;
import java.util.logging.Logger;

public final class Player extends User implements Comparable<Player> {
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger("mule");
    private final int playerIndex; //if not a player then set to NO_PLAYER_INDEX
    public static int NO_PLAYER_INDEX = -1;
    
    private transient PlayerController playerController;
    private int money = Properties.mule.playerStartMoney;
    private int food = Properties.mule.playerStartFood;
    private int energy = Properties.mule.playerStartEnergy;
    private int smithore = Properties.mule.playerStartSmithore;
    private int crystite = Properties.mule.playerStartCrystite;
    /**
     * Amounts consumed by the latest useFood and useEnergy calls, reported through getUsage.
     */
    private int  foodUsage = 0,
                 energyUsage = 0,
                 foodSpoilage = 0,
                 energySpoilage = 0;
    private TreeSet<PlanetTile> ownedTiles = new TreeSet<PlanetTile>();
    private int energyRequirement = 0; //sum total of energy required by buildings on owned tiles
    private Avatar avatar;
    private PlanetTile homeBase; //which tile is this character's home tile or none?
    public boolean hasClaimedLand; //has player claimed land in land auction/rush so far
    private boolean sellLand, moveHomeBase; 
    private LabItem labItem; //the current LabItem that the player has in the lab for development
    private AuctionState auctionState, targetAuctionState;
    private boolean auctionBuyer; //whether this player is the buyer or not (i.e. seller)
    private int points, landPoints, goodsPoints, rank;
    private boolean depot, gambled, enteredShop;
    private float developmentTime;
    private transient Timer timer;
    private short auctionTransactionCount;
    private byte auctionTeleportCount;
    private boolean aiPlayer;
    private boolean finishedAuction; //used as an indicator of whether this player is finished with this auction or not

    /**
     * Builds a user named Spectator with user number 0 and color 0, placed at NO_PLAYER_INDEX.
     */
    static Player createDummyPlayer() {
        User user = new User("Spectator", 0L, 0, null);
        Player player = new Player(user, NO_PLAYER_INDEX, 0);
        player.setContinue(true);
        return player;
    }

    /**
     * Unknown race names fall back to Race.defaultRace. A new player starts with hasClaimedLand
     * true, the maximum development time, LabItem.NONE, rank -1 until setRank runs, and fresh
     * current and target auction states.
     */
    Player(User user, int playerIndex, int colorIndex) {
        super(user);
        logger.info("Creating "+toString());
        Race raceObj = Race.getRace(user.getDefaultRace());
        if (raceObj == null) raceObj = Race.defaultRace;
        this.playerIndex = playerIndex;
        this.avatar = new Avatar(raceObj, colorIndex);

        this.hasClaimedLand = true;

        this.sellLand = false;
        this.moveHomeBase = false;
        this.depot = false;
        this.gambled = false;
        this.enteredShop = false;
        this.labItem = LabItem.NONE;
        this.developmentTime = Properties.mule.maxDevelopmentTime;
        this.rank = -1;
        this.auctionState = new AuctionState();
        this.targetAuctionState = new AuctionState();
        this.auctionTeleportCount = 0;
    }

    public int getPlayerIndex() { return playerIndex; }

	/**
	 * Uninstalls any previous controller before replacing it; the field is transient, so it is
	 * null after deserialization until set again.
	 */
	public void setController(PlayerController pc) {
		if(this.playerController != null)
			this.playerController.uninstall();
		this.playerController = pc;
	}

	public PlayerController getController() { return this.playerController; }
    
    public void setRace(Race race) {
        avatar.setRace(race);
    }
    
    public int getMoney() { return money; }
    public void setMoney(int money) {
        // Negative amounts are logged and clamped, so a payment that would leave -20 stores 0.
        if (money<0) {
            logger.info(toString()+" gets money $"+money+", reassigning to $0 instead");
            money = 0;
        }
        this.money = money;
    }
    public Avatar getAvatar() { return avatar; }
    
    //order based on playerIndex
    public int compareTo(Player o) { 
        if (playerIndex>o.playerIndex) return 1;
        else if (playerIndex<o.playerIndex) return -1;
        else return 0;
    }
    
    @Override
    public String toString() {
        return "(P"+getUserNumber()+") "+getName();
    }
    
    /**
     * Uses round as an index into foodRequirements; the need is zero for mechtron avatars when
     * hiring is enabled. A shortfall consumes all food on hand and scales development time
     * linearly between min and max. With 2 food and 4 needed, the percentage is 0.5 and the time
     * is the midpoint. A full supply gives the maximum time and deducts exactly the need.
     */
    public void useFood(int round) {
        int foodNeeded = Properties.mule.foodRequirements[round];
        if (Properties.mule.enableHiring && avatar.getRace().equals("mechtron")) {
        	foodNeeded = 0;
        }
    	logger.info(toString()+" has "+food+" food and needs "+foodNeeded+" food");
        if (foodNeeded>food) {
            foodUsage = food;
            float percentage = ((float)foodUsage) / foodNeeded;
            developmentTime = percentage * Properties.mule.maxDevelopmentTime + (1-percentage) * Properties.mule.minDevelopmentTime; 
        } else {
            foodUsage = foodNeeded;
            developmentTime = Properties.mule.maxDevelopmentTime;
        }
        food -= foodUsage;
    }
    
    /**
     * Distributes the available energy over the buildings on owned tiles
     * and lets each factory calculate its capacity.
     */
    public void useEnergy(Random random) {
        energyUsage = 0;
        // Copies the set into a list because shuffling needs a mutable ordered list. Using the
        // supplied Random makes the powering order repeatable for the same seed.
        ArrayList<PlanetTile> tiles = new ArrayList<PlanetTile>(ownedTiles.size());
        tiles.addAll(ownedTiles);
        Collections.shuffle(tiles, random); //randomize which tiles get power first
        for(PlanetTile tile : tiles) {
            for(Building building : tile.getBuildings()) {
                // Buildings draw power in turn until energy runs out. With 3 energy and two
                // buildings needing 2 each, the first gets 2 and the second gets 1, leaving energy
                // 0 and energyUsage 3.
                int energyToUse = Math.min(energy, building.getEnergyNeeded());
                building.setPower(energyToUse);
                energy -= energyToUse;
                energyUsage += energyToUse;
                // Capacity is computed right after a factory receives power, so it reflects the
                // energy that factory actually got.
                if (building instanceof Factory) {
                    Factory f = (Factory)building;
                    f.calcCapacity(random);
                }
            }
        }
    }
    
    public float getDevelopmentTime() {
        return developmentTime;
    }

    /**
     * The player's own timer; not sent with the model.
     */
    public Timer getTimer() {
        // Created on first use, including after deserialization leaves the transient field null.
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }
    public int getFood() { return food; }
    public void setFood(int food) { this.food = food; }
    public int getEnergy() { return energy; }
    public void setEnergy(int energy) { this.energy = energy; }
    public int getSmithore() { return smithore; }
    public void setSmithore(int smithore) { this.smithore = smithore; }
    public int getCrystite() { return crystite; }
    public void setCrystite(int crystite) { this.crystite = crystite; }
    public PlanetTile getHomeBase() { return homeBase; }
    public Collection<PlanetTile> getOwnedTiles() { return ownedTiles; }
    public boolean addOwnedTile(PlanetTile ownedTile) { 
        // The first tile added while there is no home base becomes the home base. The result is
        // the set's add result, so it is false for a tile already held.
        if (homeBase == null) homeBase = ownedTile;
        return ownedTiles.add(ownedTile);
    }
    public boolean removeOwnedTile(PlanetTile ownedTile) {
        // Compares by reference. Removing the home tile leaves no home base until another tile is
        // added or moveHomeBaseTo succeeds.
        if(homeBase == ownedTile) {
            homeBase = null;
        }
        return ownedTiles.remove(ownedTile);
    }
    public int getEnergyRequirement() { return energyRequirement; }
    //sums up energy needed by buildings on owned tiles
    public void calcEnergyRequirement() {
        // Must be rerun after buildings change, since getEnergyRequirement and getResourceCritical
        // read this cached sum.
        energyRequirement = 0;
        for(PlanetTile tile : ownedTiles) {
            for(Building building : tile.getBuildings()) {
                energyRequirement += building.getEnergyNeeded();
            }
        }
    }
    public LabItem getLabItem() { return labItem; }
    public void setLabItem(LabItem labItem) { this.labItem = labItem; }
    public void setBuyer(boolean buyer, int outOfAuctionTicks) { 
        auctionBuyer = buyer; 
        // Buyers get a negative tick and face north, sellers a positive tick and face south. With
        // outOfAuctionTicks 5, a buyer's current and target states both start at -5.
        int tick = buyer ? -outOfAuctionTicks : outOfAuctionTicks;
        auctionState.setState(false, tick);
        targetAuctionState.setState(false, tick);
        avatar.setDirection(buyer ? ActorSprite.Direction.North : ActorSprite.Direction.South);
    }
    public boolean isBuyer() { return auctionBuyer; }
    public AuctionState getAuctionState() { return auctionState; }
    public AuctionState getTargetAuctionState() { return targetAuctionState; }
    
    public int getResource(Resource resource) {
        // Maps each Resource to its stock field, as getUsage, setResource and calcSpoilage also
        // do; any other value throws RuntimeException.
        switch(resource)
        {
        case Food: return food;
        case Energy: return energy;
        case Crystite: return crystite;
        case Smithore: return smithore;
        default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    
    public int getUsage(Resource resource) {
        switch(resource)
        {
        case Food: return foodUsage;
        case Energy: return energyUsage;
        case Crystite: return 0;
        case Smithore: return 0;
        default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        
        }
    }
    
    /**
     * Sums production of factories on owned tiles that make the given resource; tiles without a
     * factory add nothing.
     */
    public int getProduction(Resource resource) {
        int production = 0;
        for(PlanetTile tile : ownedTiles) {
            Factory fac = tile.getFactory();
            if(fac != null && fac.getResource() == resource) {
                production += fac.getProduction();
            }
        }
        return production;
    }
    
    public void setResource(Resource resource, int value) {
       
        switch(resource)
        {
            case Food: setFood(value);
            return;
            case Energy: setEnergy(value);
            return;
            case Crystite: setCrystite(value);
            return;
            case Smithore: setSmithore(value);
            return;
            default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }
    }
    
    public int calcSpoilage(Resource resource) {
        // Only returns the amount; the stocks are left unchanged. A depot means no spoilage.
        // Otherwise food loses half and energy a quarter by integer division, and crystite and
        // smithore lose anything above 50: 9 food spoils 4, and 70 crystite spoils 20.
        if (hasDepot()) return 0;
        switch(resource)
        {
        case Food: return food / 2;
        case Energy: return energy / 4;
        case Crystite: return (crystite > 50) ? crystite - 50 : 0;
        case Smithore: return (smithore > 50) ? smithore - 50 : 0;
        default: throw new RuntimeException("Resource " + resource + " doesn't exist.");
        }    
    }
  
    public boolean isOutfittingMule() {
        Mule mule = avatar.getMule();
        if (mule==null) return false;
        return mule.isOutfitting();
    }
    
    public boolean isAssaying() {
        AssayBot bot = avatar.getAssayBot();
        return (bot!=null && bot.isAssaying());
    }
    
    @Override
    public int getColorIndex() {
        return avatar.getColorIndex();
    }
    
    public void calcPoints(Shop shop) {
        // Each owned tile adds pointsPerLand, and each tile with a factory also adds pointsPerMule
        // plus its resource's equipment cost. Stocks are valued at the shop's current prices, so
        // 10 food at price 30 adds 300, and money is added to the total.
        landPoints = 0;
        goodsPoints = 0;
        for(PlanetTile tile : ownedTiles) {
            landPoints += Properties.mule.pointsPerLand;
            Factory f = tile.getFactory();
            if (f!=null) {
                goodsPoints += Properties.mule.pointsPerMule;
                goodsPoints += f.getResource().equipmentCost;
            }
        }
        
        goodsPoints += food * shop.getPrice(Resource.Food);
        goodsPoints += energy * shop.getPrice(Resource.Energy);
        goodsPoints += smithore * shop.getPrice(Resource.Smithore);
        goodsPoints += crystite * shop.getPrice(Resource.Crystite);
        points = money + landPoints + goodsPoints;
    }
    
    public int getLandPoints() { return landPoints; }
    public int getGoodsPoints() { return goodsPoints; }
    public int getPoints() { return points; }
    public int getRank() { return rank; }
    public void setRank(int rank) { this.rank = rank; }
    
    public void setDepot(boolean depot) { this.depot = depot; }
    public boolean hasDepot() { return depot; }
    
    //amount of a resource needed for the next round; nothing is needed after the last round
    public int getResourceCritical(Resource resource, int round, int lastRound) {
        // After the last round nothing is needed. Energy needs one more than the cached
        // requirement, food needs the next round's entry in foodRequirements, and crystite and
        // smithore need nothing.
        if (round == lastRound) return 0;
        if (resource == Resource.Energy) return getEnergyRequirement() + 1;
        if (resource == Resource.Food) return Properties.mule.foodRequirements[round + 1];
        return 0;
    }
    
    public int getResourceCritical(Resource resource, GameModel model) {
        return getResourceCritical(resource, model.getRound(), model.getGameInfo().getLastRound());
    }
    
    /**
     * Sorts by points in descending order, breaking ties with the lower player index first.
     */
    public static class OrderByPoints implements Comparator<Player> {
        @Override
        public int compare(Player o1, Player o2) {
            if (o1.points>o2.points) return -1;
            if (o1.points<o2.points) return 1;
            if (o1.playerIndex<o2.playerIndex) return -1;
            if (o1.playerIndex>o2.playerIndex) return 1;
            return 0;
        }
    }

    public boolean isSellingLand() { return sellLand; }
    public void setSellLand(boolean sellLand) { this.sellLand = sellLand; }

    public boolean isMoveHomeBase() { return moveHomeBase; }
    public void setMoveHomeBase(boolean moveHomeBase) { this.moveHomeBase = moveHomeBase; }

    public boolean moveHomeBaseTo(PlanetTile newHomeBase) {
        // Accepts only a non-null tile owned by this player, and clears the pending moveHomeBase
        // flag on success.
        if (newHomeBase==null) return false;
        if (newHomeBase.getOwner()!=this) return false;
        homeBase = newHomeBase;
        moveHomeBase = false;
        return true;
    }

    public boolean hasGambled() { return gambled; }
    public boolean hasEnteredShop() { return enteredShop; }
    public void setGambled(boolean gambled) { this.gambled = gambled; }
    public void setEnteredShop(boolean enteredShop) { this.enteredShop = enteredShop; }

    public ActorSprite getAuctionSprite() {
        return avatar.getBigSprite();
    }
    
    /**
     * Computes the same sum as getProduction, iterating through getOwnedTiles.
     */
    public int calcProduction(Resource resource) {
        int production = 0;
        for(PlanetTile tile : getOwnedTiles()) {
            Factory f = tile.getFactory();
            if (f!=null && f.getResource()==resource) {
                production += f.getProduction();
            }
        }
        return production;
    }
    
    @Override
    public boolean isSpectator() {
        return false;
    }

    public short getAuctionTransactionCount() {
        return auctionTransactionCount;
    }
    public void setAuctionTransactionCount(short auctionTransactionCount) {
        this.auctionTransactionCount = auctionTransactionCount;
    }

    public byte getAuctionTeleportCount() {
        return auctionTeleportCount;
    }
    
    public void increaseAuctionTeleportCount() {
        auctionTeleportCount++;
        logger.info(toString()+" auction teleport count: "+auctionTeleportCount);
    }

    public void resetAuctionTeleportCount() {
        auctionTeleportCount = 0;
    }

    /**
     * Hash and equals both use the user number, so two Player objects for one user are equal even
     * if their indexes differ.
     */
    @Override
    public int hashCode() {
        return getUserNumber();
    }
    
    @Override
    public boolean isAiPlayer() {
        return aiPlayer;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Player) {
            Player other = (Player) obj;
            return getUserNumber() == other.getUserNumber();
        } else {
            return false;
        }
    }
    
    void setAiPlayer(boolean ai) {
        aiPlayer = ai;
    }

    public void setFinishedAuction(boolean finished) {
    	this.finishedAuction = finished;
    }
    
    public boolean isFinishedAuction() {
    	return this.finishedAuction;
    }
}
