/*
 * Runs a computer player by routing each game phase to its own actuator: land grant, land rush,
 * development, fast development, resource auctions and land auctions. beginPhase prepares the
 * actuator for a phase, and update forwards every tick to it. Game events such as claims, assays,
 * mule changes and transactions are forwarded the same way. The actuators share the inherited
 * buttonState, one DevelopmentActionControl, one SearchPlanManager and the PlayerLP, while
 * crystiteDeduction feeds priceCalculator and is updated from assays, meteorite strikes and the
 * map.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AISystem;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.PathWalker;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.Random;

public class AdamAI extends AbstractAI {
    private static final long serialVersionUID = 1L;
    private Player myPlayer;

    /** Handles control of the player character. */
    private DevelopmentActionControl developmentControl;

    /** Handles phase of land rush. */
    private LandRushActuator landRushActuator;

    /** Handles phase of turn base development. */
    private DevelopmentActuator developmentActuator;

    /** Handles the real-time phase of development. */
    private FastDevelopmentActuator fastDevelopmentActuator;

    /** Handles normal auctions */
    private AuctionActuator auctionActuator;

    /** Handles land auctions */
    private LandAuctionActuator landAuctionActuator;

    private DevelopmentPlanner developmentPlanner;
    /**
     * One plan manager is shared by the land grant actuator, the land rush actuator and the
     * development planner, so a plan made in one phase is seen by the others.
     */
    private SearchPlanManager planManager;

    /** The linear programming calculator */
    private PlayerLP playerLP;

    /** Timer for pressing continue in summary screen. */
    private float summaryContinueTimer;

    /**
     * Set after the single lobby press and never cleared here, so the lobby is continued at most
     * once in this AI's lifetime.
     */
    private boolean pressedContinue = false;

    LandGrantActuator landGrantActuator;

    /**
     * Crystite knowledge sized to the map grid; priceCalculator is built with the same instance.
     */
    private CrystiteDeduction crystiteDeduction;

    // PRNG, used to implement variable waiting times, decay factors, etc.
    private Random random;

    // Used to compute our estimate of what prices will be at.
    private PriceCalculator priceCalculator;

    public AdamAI(AISystem aiSystem, Player player, GameModel model) {
        super(aiSystem);
        myPlayer = player;
        PlanetMap map = model.getMap();

        // Initialise random number generator, e.g., used for auction waiting
        // time. seed manually for debug purposes.
        if (Properties.mule.debugRandomSeed) {
            // The seed is scaled by the player's user number, so each AI's sequence repeats from
            // run to run and depends on which player it controls.
            random = new Random(Properties.mule.debugRandomSeedValue *
                this.myPlayer.getUserNumber());
        } else {
            random = new Random();
        }

        // Passed unchanged to SearchPlanManager.
        int numTiles = 2;
        crystiteDeduction = new CrystiteDeduction(map.getXSize(), map.getYSize());
        priceCalculator = new PriceCalculator(model.getShop(),
            crystiteDeduction);
        // PlayerLP receives this AI and is passed to the land grant, development and land auction
        // actuators when they begin.
        playerLP = new PlayerLP(this);
        // Controller is used to actuate AI decisions about the land. It is
        // used by the planner.
        developmentControl = new DevelopmentActionControl(myPlayer,
            buttonState, aiSystem.getPathFindingGraph());
        // Construction order matters. developmentControl and planManager must exist before the
        // planner and actuators that take them, and developmentActuator must exist before
        // fastDevelopmentActuator, which wraps it.
        planManager = new SearchPlanManager(this, myPlayer, map, numTiles);
        developmentPlanner = new DevelopmentPlanner(this, developmentControl, map, planManager);
        // The land grant, auction and land auction actuators write buttonState directly, the same
        // flags that update sets in the lobby and default cases.
        landGrantActuator = new LandGrantActuator(this, planManager, buttonState, myPlayer, aiSystem);
        landRushActuator = new LandRushActuator(this, developmentControl, planManager);
        developmentActuator = new DevelopmentActuator(developmentControl, developmentPlanner, this);
        fastDevelopmentActuator = new FastDevelopmentActuator(developmentActuator);
        auctionActuator = new AuctionActuator(this, buttonState);
        landAuctionActuator = new LandAuctionActuator(this, buttonState);
    }

    @Override
    public void beginPhase(Phase phase, GameModel model) {
        switch (model.getPhase()) {
        case LAND_GRANT:
            landGrantActuator.begin(model, playerLP);
            break;
        case LAND_RUSH:
            // Only the player whose turn it is begins land rush, yet update forwards every tick to
            // landRushActuator anyway.
            if (isMyTurnInLandRush(model)) {
                landRushActuator.begin(model);
            }
            break;
        case DEVELOPMENT:
            if (isMyTurnInDevelopment(model)) {
                // Prices are recomputed from the model before planning begins, so each development
                // turn plans against current prices.
                priceCalculator.calculatePrices(model);
                developmentActuator.beginThreaded(model, playerLP);
            }
            break;
        case FAST_DEVELOPMENT:
            if (isMyTurnInDevelopment(model)) {
                priceCalculator.calculatePrices(model);
                fastDevelopmentActuator.begin(model, playerLP);
            }
            break;
        case AUCTION_CRYSTITE:
        case AUCTION_SMITHORE:
        case AUCTION_ENERGY:
        case AUCTION_FOOD:
            // Auctions reuse setPrices instead of recomputing from the model, then start the
            // auction actuator.
            priceCalculator.setPrices();
            auctionActuator.begin(model);
            break;
        case SUMMARY:
            // Set the timer for the elapsed period before we continue. Used for
            // 'score screen think time'.
            // take about 8.5-12.5 seconds.
            summaryContinueTimer = 8.5f + random.nextFloat() * 4.0f;
            break;
        }
    }

    @Override
    public void update(GameModel model, long tick) {
        switch (model.getPhase()) {
        case LAND_GRANT:
            landGrantActuator.update(model, tick);
            break;
        case LAND_RUSH:
            landRushActuator.update(model, tick);
            break;
        case DEVELOPMENT:
            developmentActuator.update(model, tick);
            break;
        case FAST_DEVELOPMENT:
            // Fast development still needs the ordinary development update each tick, alongside
            // the fast actuator's own step.
            developmentActuator.update(model, tick);
            fastDevelopmentActuator.update(model);
            break;
        case AUCTION_CRYSTITE:
        case AUCTION_SMITHORE:
        case AUCTION_ENERGY:
        case AUCTION_FOOD:
            auctionActuator.update(model, tick);
            break;
        case SUMMARY:
            // Simulate summary screen 'think time'.
            crystiteDeduction.updateKnown(model.getMap());
            if (summaryContinueTimer > 0) {
                summaryContinueTimer -= Properties.mule.delta;
            } else {
                // Don't continue after the final round
                if (myPlayer.isContinue() == false && model.isLastRound() == false) {
                    buttonState.setActionButtonPressed(true);
                }
            }
            break;
        case GAME_LOBBY:
            if (pressedContinue == false) {
                buttonState.setActionButtonPressed(true);
                pressedContinue = true;
            }
            break;
        case LAND_AUCTION:
            landAuctionActuator.update(model, tick);
            break;
        default:
            // Any unhandled phase presses action until continued and cycles directions by tick, as
            // SimpleAI does in land rush.
            if (myPlayer.isContinue() == false) {
                buttonState.setActionButtonPressed(true);
            }
            switch((int)(tick % 4L)) {
            case 0: buttonState.setUpPressed(true);    break;
            case 1: buttonState.setDownPressed(true);  break;
            case 2: buttonState.setLeftPressed(true);  break;
            case 3: buttonState.setRightPressed(true); break;
            default:
            }
            break;
        }
    }

    /**
     * Determines if its my turn in land rush
     */
    private boolean isMyTurnInLandRush(GameModel model) {
        // Land rush turn order is read from the development's current player and compared by
        // identity.
        Player currentPlayer = model.getDevelopment().getCurrentPlayer();
        return myPlayer == currentPlayer;
    }

    /**
     * Determines if its my turn in development
     */
    private boolean isMyTurnInDevelopment(GameModel model) {
        // Without single development every player is active at once, so this returns true;
        // otherwise only the current player, matched by identity, is.
        if (model.getGameInfo().isSingleDevelopment()) {
            Player currentPlayer = model.getDevelopment().getCurrentPlayer();
            if (myPlayer != currentPlayer) {
                return false;
            }
        }
        return true;
    }

    /**
     * The pathwalker used to walk from A to B in the tiles.
     */
    public PathWalker getPathWalker() {
        return developmentControl.getPathWalker();
    }
    
    @Override
    public void landClaimed(PlanetTile tile, GameModel model) {
        // Claims outside land grant and development are ignored.
        if (model.getPhase() == Phase.LAND_GRANT) {
            landGrantActuator.landClaimed(tile, model);
        } else if (model.getPhase() == Phase.DEVELOPMENT) {
            developmentActuator.landClaimed(tile, model);
        }
    }
    
    @Override
    public void mulesChanged(Player player, GameModel model) {
        developmentActuator.mulesChanged(player, model);
    }
    
    @Override
    public void wampusCaught(Player player, GameModel model, WampusMenu wampusMenu) {
        developmentActuator.wampusCaught(player, model, wampusMenu);
    }
    
    @Override
    public void assay(Player player, PlanetTile tile, GameModel model) {
        // The assayed value is recorded before forwarding, so the development actuator reacts with
        // the deduction already updated.
        crystiteDeduction.setKnown(tile.getPosX(), tile.getPosY(), tile.getCrystite());
        developmentActuator.assay(player, tile, model);
    }
    
    @Override
    public void meteoriteStrike(PlanetTile tile) {
        // A struck tile is recorded as known with a fixed crystite value of 4.
        crystiteDeduction.setKnown(tile.getPosX(), tile.getPosY(), 4);
    }
    
    @Override
    public void beginLandAuction(GameModel model) {
        landAuctionActuator.beginLandAuction(model, playerLP);
    }
    
    @Override
    public void beginAuction(GameModel model) {
        auctionActuator.beginAuction(model);
    }
    
    @Override
    public void transaction(GameModel model, ArrayList<Integer> buyers,
        ArrayList<Integer> sellers) {
        auctionActuator.transaction(model, buyers, sellers);
    }
    
    @Override
    public boolean isThinking() {
        // Reports whether the development planner is still searching.
        return developmentPlanner.isSearching();
    }
    
    @Override
    public DevelopmentAction nextDevelopmentAction(GameModel model) {
        // Fast development actions come from fastDevelopmentActuator, which also receives their
        // completions below.
        return fastDevelopmentActuator.nextDevelopmentAction(model);
    }
    
    @Override
    public void developmentActionCompleted(GameModel model, DevelopmentAction action) {
        fastDevelopmentActuator.developmentActionCompleted(model, action);
    }

    public PriceCalculator getPriceCalculator() {
        return priceCalculator;
    }

    public Random getRandom() {
        return random;
    }
    
    public CrystiteDeduction getCrystiteDeduction() { return crystiteDeduction; }

    public Player getMyPlayer() { return myPlayer; }
}
