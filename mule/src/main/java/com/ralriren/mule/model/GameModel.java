package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AISystem;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.Depot;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetMapGenerator;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.NetworkTimerManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;
import java.util.logging.Logger;

/** Serializable game state. Transient fields are re-initialized after loading. */
public final class GameModel implements Serializable
{
    private static final long serialVersionUID = 4L;
    private static Logger logger = Logger.getLogger("mule");
    /**
     * Sorts slot indices from highest to lowest. Since a Stack's top is its last element, this
     * puts the lowest index on top.
     */
    private static class PlayerIndexComparator implements Comparator<Integer>
    { public int compare(Integer p1, Integer p2)
        { // showing highest first
            if (p1 < p2) return 1;
            if (p1 > p2) return -1;
            return 0; } }

    // transient objects are not serialized
    private transient User myUser;
    private transient Player myPlayer;
    private transient ArrayList<User> localUsers;
    private transient ArrayList<Player> localPlayers;
    private transient ArrayList<Player> remotePlayers;
    private transient AISystem aiSystem;
    private transient ArrayList<GameModelObserver> observers;
    private GameInfo gameInfo; // game settings
    private long gameStartTime; // when the game started
    private boolean gameStarted;
    private boolean gameOver;
    private Random random;

    private PlanetMap map;
    private Stack<Integer> colorList;
    private Stack<Integer> playerIndexList;

    private ArrayList<User> users; // players and spectators
    private ArrayList<Player> players;
    private ArrayList<Player> playersInRankOrder;
    private ArrayList<Spectator> spectators;
    private ArrayList<Mule> mules; // could be owned by a player or not
    private Phase phase;
    private Phase nextPhase; // the phase the game will go to

    private Shop shop;

    private int round; // current round
    private ColonyEventGenerator colonyEventGenerator;
    private PlayerEventGenerator playerEventGenerator;

    private User serverUser;
    private Wampus wampus;
    private LandRush landRush;
    private LandGrant landGrant;
    private Development development;
    private Auction auction;
    private LandAuction landAuction;
    private HirelingManager hirelingManager;
    private NetworkTimerManager timerManager;
    private NetworkTimer countdown;
    private NetworkTimer phaseTimer;

    /** Construct a new model.
     * @param gameInfo the game settings used during model.
     * @param phase the phase to go into first */
    public GameModel(Phase phase, GameInfo gameInfo)
    {   initialize();
        gameOver = false;
        gameStarted = false;
        gameStartTime = -1;
        this.gameInfo = gameInfo;
        // The debug seed makes map generation and every other random outcome repeatable.
        if (Properties.mule.debugRandomSeed)
            random = new Random(Properties.mule.debugRandomSeedValue);
        else random = new Random(System.currentTimeMillis());
        // 9 by 5 tiles.
        map = new PlanetMap(9, 5);
        users = new ArrayList<User>();
        players = new ArrayList<Player>();
        playersInRankOrder = new ArrayList<Player>();
        spectators = new ArrayList<Spectator>();
        mules = new ArrayList<Mule>();
        this.phase = phase;
        this.nextPhase = null;
        serverUser = null;
        round = Properties.mule.firstRound;
        landRush = new LandRush(random);
        landGrant = new LandGrant();
        development = new Development(this);
        auction = new Auction();
        landAuction = new LandAuction(random);
        hirelingManager = new HirelingManager(random);
        timerManager = new NetworkTimerManager(1);
        countdown = timerManager.createTimer("countdown", 0, false);
        phaseTimer = timerManager.createTimer("phase timer", 0, true);
        // player color indices handed out to new players
        colorList = new Stack<Integer>();
        // Popped in reverse order of pushing, so colors are handed out as 5, 3, 2, 4.
        colorList.push(4);
        colorList.push(2);
        colorList.push(3);
        colorList.push(5);
        // four player slots, lowest index on top
        playerIndexList = new Stack<Integer>();
        // Pushes 3, 2, 1, 0, so the first player gets slot 0.
        for (int i = 0; i < Properties.mule.maxNumPlayers; i++)
            playerIndexList.push(Properties.mule.maxNumPlayers - 1 - i);
    }

    // reload code to re-initialize objects (transient fields)
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {   initialize();
        // Transient fields come back as null after deserialization, so initialize() rebuilds the
        // local and AI lists. It only touches transient fields, so defaultReadObject does not
        // overwrite them. observers is not set here and stays null until addObserver is called.
        in.defaultReadObject();
    }
    
    /** Initialize transient model objects. */
    private void initialize()
    {   myUser = null;
        myPlayer = null;
        localUsers = new ArrayList<User>();
        localPlayers = new ArrayList<Player>();
        remotePlayers = new ArrayList<Player>();
        aiSystem = new AISystem();
    }

    public void initializeGame()
    {   shop = new Shop();
        new PlanetMapGenerator().generate(map, random, gameInfo.isRiver(), 
                gameInfo.isDeserts());
        colonyEventGenerator = new ColonyEventGenerator();
        colonyEventGenerator.generate(this);
        playerEventGenerator = new PlayerEventGenerator(this);
        aiSystem.buildPathFindingGraph(map, shop);
    }
    
    public boolean claimLand(Player player, float x, float y)
    {   return claimLand(player, map.getTileAtPosition(x, y)); }

    /** @param player must be non-null
     * @return true if land was successfully claimed.
     * @param tile the tile to claim */
    public boolean claimLand(Player player, PlanetTile tile)
    {   if (player.hasClaimedLand) return false;
        if (tile != null) if (tile.getIdentifier() == "tile-shop") return false;
        if (tile != null && tile.getOwner() == null)
        {   tile.setOwner(map, player);
            player.hasClaimedLand = true;
            notifyObservers(GameModelObserver.Event.LAND_CLAIMED, tile);
            if (wampus != null) wampus.landClaimed(tile);
            for (AbstractAI ai: aiSystem.getAIs()) ai.landClaimed(tile, this);
            return true; }
        return false;
    }
    
    /** @param player must be non-null
     * @param sendNotification what it says
     * @return true if buy mule system was used (player had no mule already). */
    public boolean buyMule(Player player, boolean sendNotification)
    {   if (player.getAvatar().getMule() != null) return false;
        if (shop.numMules() == 0)
        {   if (sendNotification) notifyObservers(GameModelObserver.Event.OUT_OF_STOCK, player);
            return false; }
        if (player.getMoney() < shop.getMuleCost())
        {   if (sendNotification) notifyObservers(GameModelObserver.Event.TOO_EXPENSIVE, player);
            return false; }
        player.setMoney(player.getMoney() - shop.getMuleCost());
        Mule mule = new Mule(player);
        mules.add(mule);
        player.getAvatar().setMule(mule);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, -shop.getMuleCost());
        shop.decreaseMules();
        for (AbstractAI ai: aiSystem.getAIs()) ai.mulesChanged(player, this);
        return true;
    }

    /** @param player must be non-null. sell mule belonging to player.
     * @param sendNotification what it says
     * @return true if sell worked OK. */
    public boolean sellMule(Player player, boolean sendNotification)
    {   Mule mule = player.getAvatar().getMule();
        if (mule == null) return false;
        MuleEquipment me = mule.getEquipment();
        // The refund is the full mule price plus the price of any equipment. For example, a mule
        // costing 100 with equipment worth 25 returns 125.
        int cash = shop.getMuleCost() + (me == null ? 0 : me.getPrice());
        player.setMoney(player.getMoney() + cash);
        // The mule is deleted before the shop stock is raised, so it goes back to the shop and
        // leaves the game.
        removeMule(mule);
        logger.info(player.toString() + " sold a mule for $" + cash);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, cash);
        shop.increaseMules();
        for (AbstractAI ai: aiSystem.getAIs()) ai.mulesChanged(player, this);
        return true;
    }
    
    /** @param player must be non-null
     * @param sendNotification what it says
     * @return true if equip mule system was used. */
    public boolean equipMule(Player player, Resource res, boolean sendNotification)
    {   Mule mule = player.getAvatar().getMule();
        if (mule == null) return false;
        if (mule.isOutfitting()) return false;
        MuleEquipment equip = mule.getEquipment();
        int cost = res.equipmentCost;
        if (equip != null)
        {   if (equip.getResource() == res) return false;
            cost -= equip.getPrice(); }
        if (player.getMoney() < cost)
        {   if (sendNotification) notifyObservers(GameModelObserver.Event.TOO_EXPENSIVE, player);
            return false; }
        player.setMoney(player.getMoney() - cost);
        // cost is the price difference against the current equipment. For example, swapping
        // equipment worth 25 for a resource costing 50 charges 25. If the current equipment is
        // worth more, cost is negative and the player is refunded the difference.
        mule.outfit(new MuleEquipment(mule, player.getColorIndex(), res));
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, -cost);
        return true;
    }
    
    /** @param player must be non-null
     * @param tile tile we trying to develop on.
     * @return true if player is allowed to develop tile given his mule's
     * equipment type (only possible if mule is unequiped or can produce res on tile) */
    public boolean allowDevelop(Player player, PlanetTile tile)
    {   Mule mule = player.getAvatar().getMule();
        // A player with no mule, or with an unequipped mule, may develop any tile.
        if (mule == null) return true;
        MuleEquipment equip = mule.getEquipment();
        if (equip == null) return true;
        return tile.getType().allow(equip.getResource());
    }
    
    /** @param player must be non-null
     * @return true if develop land was successfully used. Mess with the
     * buildings on tile with use of a mule.
     * @param tile the tile player is trying to develop on */
    public boolean developLand(Player player, PlanetTile tile)
    {   if (tile == null || tile.getOwner() != player) return false;
        boolean result = developLand(tile, player);
        if (result)
        {   if (tile.getFactory() != null)
                logger.info(player + " develops tile " + tile + " with " + tile.getFactory());
            else logger.info(player + " undevelops tile " + tile); }
        return result;
    }

    /** @param player must be non-null
     * @param tile the tile to develop on */
    private boolean developLand(PlanetTile tile, Player player)
    {   Mule mule = player.getAvatar().getMule();
        LabItem labItem = player.getLabItem();
        // if no building exists, an equipped mule creates a factory
        // otherwise lab items upgrade a matching factory, or the building
        // is replaced by what the mule or lab item creates
        if (tile.getBuildings().size() == 0)
        {   // if there are no buildings on tile, try constructing one
            if (mule == null) return false;
            if (mule.getEquipment() == null) return false;
            createBuilding(tile, mule, labItem); }
        else
        {   Building building = tile.getBuildings().get(0);
            // Each lab item only upgrades a factory producing the matching resource, and only once
            // per factory. The item is used up only when the upgrade succeeds.
            if (labItem == LabItem.MINING_TOWER)
            {   Factory factory = tile.getFactoryWithResource(Resource.Smithore);
                if (factory == null) return false;
                if (factory.getLabItem() == labItem) return false;
                factory.setLabItem(labItem);
                player.setLabItem(LabItem.NONE); }
            else if (labItem == LabItem.WATER_TANK)
            {   Factory factory = tile.getFactoryWithResource(Resource.Food);
                if (factory == null) return false;
                if (factory.getLabItem() == labItem) return false;
                factory.setLabItem(labItem);
                player.setLabItem(LabItem.NONE); }
            else if (labItem == LabItem.POWER_PLANT)
            {   Factory factory = tile.getFactoryWithResource(Resource.Energy);
                if (factory == null) return false;
                if (factory.getLabItem() == labItem) return false;
                factory.setLabItem(labItem);
                player.setLabItem(LabItem.NONE); }
            else 
            {   if (mule != null && mule.getEquipment() == null)
                    return false; // don't allow empty to undevelop some tile
                tile.removeBuilding(map, hirelingManager, 0);
                            // remove any building at index 0
                createBuilding(tile, mule, labItem);
                // Removing a factory hands it back as a mule built from that factory, added to the
                // mule list. Removing a depot hands back the DEPOT lab item. With no mule and no
                // DEPOT item, createBuilding adds nothing and the tile is left empty, which still
                // returns true.
                if (building instanceof Factory)
                {   mule = new Mule(player, (Factory) building);
                    player.getAvatar().setMule(mule);
                    mules.add(mule); }
                else
                {   if (building instanceof Depot) player.setLabItem(LabItem.DEPOT); } } }
        Building.calcBonuses(player, map, hirelingManager); // a lab item changes the bonuses too
        return true;
    }

    /** @param tile the tile to create the building on.
     * @param mule if non-null, a building on the equipped resource of mule will
     * be created. Otherwise the laboratory item determines what gets created. */
    private void createBuilding(PlanetTile tile, Mule mule, LabItem labItem)
    {   Player owner = tile.getOwner();
        // A mule takes priority over a lab item. The mule is used up to create the building and is
        // deleted from the game. Otherwise only a DEPOT lab item builds something, and that item
        // is consumed.
        if (mule != null)
        {   // the mule's resource is to be produced on this tile
            Building building = mule.createBuilding(tile);
            tile.addBuilding(map, hirelingManager, building);
            removeMule(mule);
            showYieldPotential(tile); }
        else if (labItem == LabItem.DEPOT)
        {   Depot depot = new Depot(tile); // must have a depot lab item
            tile.addBuilding(map, hirelingManager, depot);
            // The tile owner is charged rather than a passed-in player. The public developLand
            // only reaches here for tiles owned by the player.
            owner.setLabItem(LabItem.NONE); }
    }

    /** @param player must be non-null
     * @param sendNotification what it says
     * @return true if buy assay was successfully used. Assay bot will be given
     * to player. */
    public boolean buyAssay(Player player, boolean sendNotification)
    {   Avatar avatar = player.getAvatar();
        if (avatar.getAssayBot() != null) return false;
        avatar.setAssayBot(new AssayBot(avatar));
        logger.info(player.toString() + " got an assay bot");
        return true;
    }
    
    /** @param player must be non-null
     * @param sendNotification what it says
     * @return true if sell assay was successfully used. Assay bot will be removed from
     * player. */
    public boolean sellAssay(Player player, boolean sendNotification)
    {   Avatar avatar = player.getAvatar();
        if (avatar.getAssayBot() == null) return false;
        logger.info(player.toString() + " returned assay bot");
        avatar.setAssayBot(null);
        return true;
    }
    
    public boolean isAssayedBy(Player player, PlanetTile tile)
    {   if (tile == null) return false;
        return tile.isAssayedBy(player);
    }

    /** @param player must be non-null
     * @param sendNotification what it says
     * @return the crystite of tile. Assay bot in player will be emptied.
     * @param tile the tile to assay for given player */
    public int assay(Player player, PlanetTile tile, boolean sendNotification)
    {   Avatar avatar = player.getAvatar();
        // The assay bot is used up even on a tile assayed before. tile must be non-null.
        avatar.setAssayBot(null);
        tile.assay(player);
        showYieldPotential(tile);
        for (AbstractAI ai: aiSystem.getAIs()) ai.assay(player, tile, this);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.ASSAY, tile.getCrystite(), player);
        return tile.getCrystite();
    }

    /** Reveal the yield potential of the factory on tile if my player assayed it. */
    private void showYieldPotential(PlanetTile tile)
    {   Factory factory = tile.getFactory();
        if (factory == null) return;
        // Yield is revealed only for tiles assayed by this client's player. myPlayer is null after
        // loading until setMyUser is called.
        if (!tile.isAssayedBy(myPlayer)) return;
        factory.setYieldVisible(true); }

    public Resource dig(Player player, PlanetTile tile)
    {   Resource result = null;
        if (tile.getCrystite() == 0) return result;
        return result; }

    /** @param player must be non-null
     * @param timeLeft the development time the player had left.
     * @param sendNotification what it says.
     * @return the coins awarded. player is given a random amount of coins. */
    strictfp public int gamble(Player player, float timeLeft, boolean sendNotification)
    {   if (timeLeft < 0) timeLeft = 0;
        // timeLeft is clamped to 0 and fraction to at most 1, so the random part lies between 0
        // and pubMaxRandomAmount. For example, half the development time left gives a random part
        // of up to half that maximum, added to the bonus for the current round. round must be a
        // valid index into pubRoundBonus.
        float max = Properties.mule.maxDevelopmentTime;
        float fraction = Math.min(timeLeft / max, 1);
        int result = Properties.mule.pubRoundBonus[round]
                + (int) (random.nextFloat() * fraction * Properties.mule.pubMaxRandomAmount);
        // The flapper doubling only applies when hiring is enabled. The 250 cap is applied after
        // doubling, so a doubled amount can still be cut down.
        if (Properties.mule.enableHiring)
            if (player.getAvatar().getRace().equals("flapper"))
            {   logger.info(player.toString() + " gets flapper gambling bonus");
                result *= 2; }
        result = Math.min(result, 250); // maximum amount
        logger.info(player.toString() + " gambles $" + result + ", max: " + max
                + ", left: " + timeLeft + ", fraction " + fraction);
        player.setMoney(player.getMoney() + result);
        player.setGambled(true);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, result);
        return result; }

    /** @param player must be non-null
     * @param item the item player wants to buy OR item == LabItem.NONE
     * @param sendNotification what it says
     * @return true if item was bought. If the Laboratory item is NONE, nothing
     * is bought. */
    public boolean buyLabItem(Player player, LabItem item, boolean sendNotification)
    {   if (item == LabItem.NONE) return false;
        // Availability depends on the round and the number of players.
        if (item.isAvailableFor(player, round, players.size()) == false) return false;
        player.setLabItem(item);
        player.setMoney(player.getMoney() - item.price);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, -item.price);
        return true;
    }

    /** @param player must be non-null
     * @param sendNotification what it says
     * @return true if player sold the lab item it owned. If the Laboratory item
     * is NONE, the item sale is not succesful (function exits immediately). */
    public boolean sellLabItem(Player player, boolean sendNotification)
    {   LabItem item = player.getLabItem();
        if (item == LabItem.NONE) return false;
        // A sale refunds the full purchase price.
        player.setMoney(player.getMoney() + item.price);
        player.setLabItem(LabItem.NONE);
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.BUYING, player, item.price);
        return true;
    }

    public ColonyEventGenerator getColonyEventGenerator()
    {   return colonyEventGenerator; }

    public Phase getPhase()
    {   return phase; }

    /**
     * Only accepted users count. With no accepted users this returns true.
     */
    public boolean allUsersReady()
    {   Iterator<User> iter = users.iterator();
        while (iter.hasNext())
        {   User user = iter.next();
            if (user.isAccepted())
                if (!user.isReady())
                    return false; }
        return true;
    }

    public void forceUsersReady()
    {   Iterator<User> iter = users.iterator();
        while (iter.hasNext())
        {   User user = iter.next();
            if (user.isAccepted())
                user.setReady(true); }
    }

    private void clearUsersReady()
    {   Iterator<User> iter = users.iterator();
        while (iter.hasNext()) iter.next().setReady(false); }

    public Phase getNextPhase()
    {   return nextPhase; }

    public void setCurrentPhase(Phase phase)
    {   this.phase = phase; }

    public void setNextPhase(Phase phase)
    {   nextPhase = phase; }

    public PlanetMap getMap()
    {   return map; }

    public Shop getShop()
    {   return shop; }

    public ArrayList<User> getUsers()
    {   return users; }

    /** @return player with given user number, can be null. */
    public Player getPlayer(int number)
    {   for (int i = 0; i < players.size(); i++)
        {   Player player = players.get(i);
            if (player.getUserNumber() == number)
                return player; }
        return null;
    }

    public ArrayList<Player> getPlayers()
    {   return players; }

    public ArrayList<Player> getPlayersInRankOrder()
    {   return playersInRankOrder; }
    
    public void updatePlayerRankOrder()
    {   playersInRankOrder.clear();
        playersInRankOrder.addAll(players);
        Iterator<Player> iter = players.iterator();
        while(iter.hasNext())
        {   Player p = iter.next();
            p.calcPoints(shop); }
        // Points are recalculated before sorting. Before the game starts, the rank order equals
        // join order. In the first round of a started game the order is shuffled with the game's
        // Random instead of using points.
        if (gameStarted) // highest to lowest
            if (round == Properties.mule.firstRound)
            {   Collections.shuffle(playersInRankOrder, random);
                String l = "Random rank order: ";
                for (int i = 0; i < playersInRankOrder.size(); i++)
                {   Player p = playersInRankOrder.get(i);
                    l += p + " "; }
                logger.info(l); }
            else Collections.sort(playersInRankOrder, new Player.OrderByPoints());
        // Ranks are 1-based, following the final list order.
        for (int i = 0; i < playersInRankOrder.size(); i++)
        {   Player p = playersInRankOrder.get(i);
            p.setRank(i + 1); }
        notifyObservers(GameModelObserver.Event.PLAYERS_RANK_ORDER_UPDATED, playersInRankOrder);
    }

    public Player getMyPlayer()
    {   return myPlayer; }

    /** @return all users that are local (on this client). can be player or spectator. */
    public ArrayList<User> getLocalUsers()
    {   return localUsers; }

    public ArrayList<Player> getLocalPlayers()
    {   return localPlayers; }

    public ArrayList<Player> getRemotePlayers()
    {   return remotePlayers; }
    
    public ArrayList<Mule> getMules()
    {   return mules; }
    
    /** Delete mule from game and take it from its owner unless it is running away. */
    public void removeMule(Mule mule)
    {   mules.remove(mule);
        if (!mule.isRunningAway())
        {   Player player = mule.getOwner();
            if (player != null)
                player.getAvatar().setMule(null); } }
    
    public void removeAllMules()
    {   mules.clear();
        for (int i = 0; i < players.size(); i++)
        {   Player player = players.get(i);
            player.getAvatar().setMule(null); } }

    /** Notify observers of important events. */
    private void notifyObservers(GameModelObserver.Event event, Object... args)
    {   if (observers == null) return;
        for (int i = 0; i < observers.size(); i++)
            observers.get(i).notifyEvent(event, args); }

    public void addObserver(GameModelObserver observer)
    {   if (observers == null) observers = new ArrayList<GameModelObserver>();
        // A duplicate is logged but still added, so that observer will receive every event twice.
        if (observers.contains(observer)) 
            logger.severe("Duplicate game model observer: " + observer.toString());
        observers.add(observer); }

    public void removeObserver(GameModelObserver observer)
    {   if (observers == null) return;
        observers.remove(observer); }

    /** @return true if a next phase is set and all accepted users are ready. */
    public boolean canGoToNextPhase()
    {   if (nextPhase == null) return false;
        if (allUsersReady() == false) return false;
        return true;
    }

    /** Set current phase equal to next phase. */
    public void goToNextPhase()
    {   phase = nextPhase;
        nextPhase = null;
        // Ready flags are cleared so the next phase change again waits for every accepted user.
        clearUsersReady(); } // setup for next phase
    
    public void aiBeginPhase()
    {   for (AbstractAI ai: aiSystem.getAIs()) ai.beginPhase(phase, this); }
    
    public void aiEndPhase()
    {   for (AbstractAI ai: aiSystem.getAIs()) ai.endPhase(phase, this); }

    public Random getRandom()
    {   return random; }

    public int getRound()
    {   return round; }

    /** Build new mules in the shop and advance into the next round. */
    public void beginNextRound()
    {   shop.buildMules();
        round++;
        notifyObservers(GameModelObserver.Event.NEXT_ROUND, round); }

    public void setGameInfo(GameInfo info)
    {   gameInfo = info;
        notifyObservers(GameModelObserver.Event.SET_GAME_INFO, info); }

    public GameInfo getGameInfo()
    {   return gameInfo; }

    /**
     * A resource counts as available if the shop or any player holds at least one unit.
     */
    public boolean isResourceAvailable(Resource resource)
    {   if (shop.getResource(resource) > 0) return true;
        // check if some player has the resource
        for (Iterator<Player> iter = getPlayers().iterator(); iter.hasNext();)
        {   Player player = iter.next();
            if (player.getResource(resource) > 0) return true; }
        return false;
    }

    public int calcColonyTotal()
    {   int result = 0;
        for (Iterator<Player> iter = players.iterator(); iter.hasNext();)
        {   Player player = iter.next();
            result += player.getPoints(); }
        return result;
    }
    
    public ArrayList<Spectator> getSpectators()
    {   return spectators; }
    
    public Spectator getSpectator(int number)
    {   for (Iterator<Spectator> iter = spectators.iterator(); iter.hasNext();)
        {   Spectator spectator = iter.next();
            if (spectator.getUserNumber() == number) return spectator; }
        return null;
    }

    /** @return user with given user number. player or spectator. */
    public User getUser(int number)
    {   for (Iterator<User> iter = users.iterator(); iter.hasNext();)
        {   User user = iter.next();
            if (user.getUserNumber() == number)
                return user; }
        return null;
    }
    
    public User getUserById(long id)
    {   for (Iterator<User> iter = users.iterator(); iter.hasNext();)
        {   User user = iter.next();
            if (user.getUserId() == id) return user; }
        return null;
    }
    
    /** @param number user with given user number. must be spectator or player. */
    public void removeUser(int number)
    {   Player player = getPlayer(number);
        if (player != null)
        {   player.setController(null);
            users.remove(player);
            players.remove(player);
            playersInRankOrder.remove(player);
            localUsers.remove(player);
            localPlayers.remove(player);
            remotePlayers.remove(player);
            timerManager.removeLocalUserNumber(number);
            // Both the color and the slot go back on their stacks for the next player. Colors come
            // back in removal order. Slots are re-sorted so the lowest free index stays on top:
            // with [3,2] left and slots 0 and 1 returned, the stack becomes [3,2,1,0] and 0 is
            // popped next.
            colorList.push(player.getColorIndex());
            playerIndexList.push(player.getPlayerIndex());
            // Stack extends Vector, so Collections.sort reorders it in place.
            Collections.sort(playerIndexList, new PlayerIndexComparator());
            notifyObservers(GameModelObserver.Event.USER_REMOVED, player); }
        Spectator spectator = getSpectator(number);
        if (spectator != null)
        {   users.remove(spectator);
            localUsers.remove(spectator);
            spectators.remove(spectator);
            notifyObservers(GameModelObserver.Event.USER_REMOVED, spectator); }
    }

    /** @return this users user. could be a player or a spectator. can be null. */
    public User getMyUser()
    {   return myUser; }
    
    /** @return this users user number.
     * 0 is returned if no user belongs to this client. */
    public int getMyUserNumber()
    {   if (myUser == null) return 0;
        return myUser.getUserNumber(); }
    
    public void setServerUser(User user)
    {   logger.info(user.toString() + " is hosting the server");
        serverUser = user;
        // make the server user owner of the countdown and phase timers
        countdown.setOwner(user.getUserNumber());
        phaseTimer.setOwner(user.getUserNumber());
        notifyObservers(GameModelObserver.Event.SERVER_USER, user); }
    
    /** Create a new wampus for the current round. */
    public void createWampus()
    {   wampus = new Wampus(map, random, round); }
    
    public Wampus getWampus()
    {   return wampus; }
    
    public void wampusCaught(Player player, WampusMenu fight)
    {   if (player == null) return;
        // The wampus must exist whenever a non-null player is passed. AIs are only told the first
        // time the catch registers.
        if (!wampus.setCaughtBy(player)) return; // notify & update only if needed
        for (AbstractAI ai: aiSystem.getAIs()) ai.wampusCaught(player, this, fight); }
    
    /** @param choice 0 for the money reward, otherwise the smithore reward */
    public int wampusReward(Player player, int choice)
    {   if (wampus == null) return 0;
        if (!wampus.isCaughtBy(player)) return 0;
        if (choice == 0)
        {   player.setMoney(player.getMoney() + wampus.getMoneyReward());
            return wampus.getMoneyReward(); }
        else
        {   player.setSmithore(player.getSmithore() + wampus.getSmithoreReward());
            return wampus.getSmithoreReward(); } }

    public ArrayList<GameModelObserver> getObservers()
    {   return observers; }

    /** @return false if someone does not want to continue. */
    public boolean allPlayersContinue()
    {   for (Iterator<Player> iter = players.iterator(); iter.hasNext();)
        {   Player player = iter.next();
            if (!player.isContinue()) return false; }
        return true;
    }
    
    /** @return false if someone does not want to continue. */
    public boolean allSpectatorsContinue()
    {   for (Iterator<Spectator> iter = spectators.iterator(); iter.hasNext();)
        {   Spectator spectator = iter.next();
            if (!spectator.isContinue()) return false; }
        return true;
    }
    
    public User getServerUser()
    {   return serverUser; }
    
    public void startGame()
    {   if (gameStartTime < 0)
        {   gameStartTime = System.currentTimeMillis(); }
        gameStarted = true;
        updatePlayerRankOrder();
        notifyObservers(GameModelObserver.Event.GAME_STARTED, gameStartTime); }
    
    public void stopGame()
    {   gameStarted = false; }
    
    public boolean isGameStarted()
    {   return gameStarted; }
    
    public long getGameStartTime()
    {   return gameStartTime; }

    public NetworkTimerManager getTimerManager()
    {   return timerManager; }
    
    public NetworkTimer getCountdown()
    {   return countdown; }
    
    public NetworkTimer getPhaseTimer()
    {   return phaseTimer; }

    public HirelingManager getHirelingManager()
    {   return hirelingManager; }
    
    public LandAuction getLandAuction()
    {   return landAuction; }

    /**
     * Returns the slot the next created player will get, without taking it.
     */
    public int peekNextPlayerIndex()
    {   if (playerIndexList.isEmpty()) return Player.NO_PLAYER_INDEX;
        return playerIndexList.peek(); }
    
    /** @param user the user the player is created for
     * @return the newly created player */
    public Player createPlayer(User user)
    {   if (getUser(user.getUserNumber()) != null)
        {   logger.severe("Failed to create player. User " + getUser(user.getUserNumber())
                    + " already exists.");
            return null; }
        // Only four colors and four slots exist. Popping an empty Stack throws
        // EmptyStackException, so a fifth player can only be created after one has been removed.
        int color = colorList.pop();
        int index = playerIndexList.pop();
        Player player = new Player(user, index, color);
        users.add(player);
        players.add(player);
        notifyObservers(GameModelObserver.Event.USER_ADDED, player);
        return player;
    }
    
    /** @param user the user the spectator is created for
     * @return the newly created spectator. */
    public Spectator createSpectator(User user)
    {   if (getUser(user.getUserNumber()) != null)
        {   logger.severe("Failed to create spectator. User " + getUser(user.getUserNumber()) 
                    + " already exists.");
            return null; }
        Spectator spectator = new Spectator(user);
        users.add(spectator);
        spectators.add(spectator);
        notifyObservers(GameModelObserver.Event.USER_ADDED, spectator);
        return spectator;
    }

    /** @param user user which is set to be local on this computer. */
    public void setMyUser(User user)
    {   logger.info(user.toString() + " is my user");
        myUser = user; 
        if (user instanceof Player) myPlayer = (Player) user;
        else myPlayer = ((Spectator) user).getDummyPlayer();
        notifyObservers(GameModelObserver.Event.MY_USER, myUser);
        setLocalUser(user); }

    public void setAiPlayer(Player player, boolean myPlayer)
    {   player.setAiPlayer(true);
        if (myPlayer) setLocalUser(player);
        notifyObservers(GameModelObserver.Event.SET_AI_PLAYER, player); }
    
    /** @param user user who should be marked local in model. */
    private void setLocalUser(User user)
    {   logger.info(user.toString() + " is a local " + user.getClass().getSimpleName());
        if (user instanceof Player)
        {   Player player = (Player) user;
            // A user becoming local is taken out of the auction's remote players and out of
            // remotePlayers before being added as local.
            auction.removeRemotePlayer(player);
            remotePlayers.remove(player);
            localPlayers.add(player); }
        localUsers.add(user);
        timerManager.addLocalUserNumber(user.getUserNumber()); }

    /** @param user user who should be marked remote in model. */
    public void setRemoteUser(User user)
    {   logger.info(user.toString() + " is a remote " + user.getClass().getSimpleName());
        // A player is removed from localPlayers but stays in localUsers.
        if (user instanceof Spectator) localUsers.remove(user);
        if (user instanceof Player)
        {   localPlayers.remove(user);
            remotePlayers.add((Player) user); }
        timerManager.removeLocalUserNumber(user.getUserNumber()); }
    
    /** @return return the player which is most likely to get the next event. */
    strictfp public Player nextPlayerForEvent()
    {   if (round > gameInfo.getLastRound() - 2)
            return playersInRankOrder.get(playersInRankOrder.size() - 1);
        if (random.nextFloat() < 0.5f) return playersInRankOrder.get(0);
        return playersInRankOrder.get(playersInRankOrder.size() - 1); }
    
    public void setSellLand(Player player, boolean sendNotification)
    {   player.setSellLand(!player.isSellingLand());
        if (sendNotification)
            notifyObservers(GameModelObserver.Event.SELL, player, player.isSellingLand()); }
    
    public Auction getAuction()
    {   return auction; }
    
    public AISystem getAiSystem()
    {   return aiSystem; }

    public LandRush getLandRush()
    {   return landRush; }

    public Development getDevelopment()
    {   return development; }

    public boolean isGameOver()
    {   return gameOver; }

    public void setGameOver()
    {   gameOver = true; }

    public LandGrant getLandGrant()
    {   return landGrant; }
    
    /** Notify observers that user is ready. */
    public void notifyUserReady(User user)
    {   notifyObservers(GameModelObserver.Event.USER_READY, user, user.isContinue()); }

    /** Override all visibilities of factory yields to visible. */
    public void showFactoryYield()
    {   for (int x = 0; x < map.getXSize(); x++)
            for (int y = 0; y < map.getYSize(); y++)
            {   PlanetTile tile = map.getTile(x, y);
                Factory factory = tile.getFactory();
                if (factory != null) factory.setYieldVisible(true); } }
    
    public boolean isLastRound()
    {   return getRound() == getGameInfo().getLastRound(); }
    
    public void userStatistics(User user)
    {   notifyObservers(GameModelObserver.Event.USER_STATISTICS, user); }
    
    /** @return The event generator for giving players events.
     * @see PlayerEventGenerator */
    public PlayerEventGenerator getPlayerEventGenerator()
    {   return playerEventGenerator; }
}
