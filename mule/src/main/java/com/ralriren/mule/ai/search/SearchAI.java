/*
 * Search-based AI player that builds its helpers once and routes each game phase and event to
 * them. One Random, one CrystiteDeduction and one PlanManager are shared by the actuators that
 * need them. LandGrantActuator, LandRushActuator and DevelopmentActuator all plan through the same
 * PlanManager, whose searching flag is what isThinking reports. beginPhase starts the actuator for
 * the new phase, and update forwards each tick to it. Summary, lobby and any other phases are
 * handled here by pressing continue or cycling directions.
 */
package com.ralriren.mule.ai.search;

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

/**
 * AI that plans with the DevelopmentPlanFinder.
 */
public class SearchAI extends AbstractAI {
    private static final long serialVersionUID = 1L;

    private Player myPlayer;
    private Random random;

    private PlanManager planManager;

    private DevelopmentActionControl developmentControl;
    /**
     * Package-private so LandGrantActuator.agreeOnClaims can read each search AI's actuator.
     */
    LandGrantActuator landGrantActuator;
    private LandRushActuator landRushActuator;
    private DevelopmentActuator developmentActuator;
    private FastDevelopmentActuator fastDevelopmentActuator;
    private AuctionActuator auctionActuator;
    private LandAuctionActuator landAuctionActuator;

    private CrystiteDeduction crystiteDeduction;
    /**
     * Delay before pressing continue in the summary; set in beginPhase and reduced by
     * Properties.mule.delta each update.
     */
    private float summaryContinueTimer;

    /**
     * Ensures the lobby continue press happens at most once per instance.
     */
    private boolean pressedContinue = false;

    public SearchAI(AISystem aiSystem, Player myPlayer, GameModel model) {
        super(aiSystem);
        this.myPlayer = myPlayer;
        PlanetMap map = model.getMap();
        if (Properties.mule.debugRandomSeed) {
            // With a debug seed, scaling by the user number gives each AI its own repeatable
            // sequence.
            this.random = new Random(Properties.mule.debugRandomSeedValue * myPlayer.getUserNumber());
        } else {
            this.random = new Random();
        }
        int planSearchDepth = 2;
        CrystiteDeduction crystiteDeduction = new CrystiteDeduction(map.getXSize(), map.getYSize());
        this.planManager = new PlanManager(myPlayer, map, crystiteDeduction, planSearchDepth, this.random);
        this.developmentControl = new DevelopmentActionControl(myPlayer, buttonState, aiSystem.getPathFindingGraph());
        this.landGrantActuator = new LandGrantActuator(
                this.planManager, this.buttonState, myPlayer, aiSystem,
                this.random);
        this.landRushActuator = new LandRushActuator(this.developmentControl, this.planManager);

        this.developmentActuator = new DevelopmentActuator(this.developmentControl, this.planManager, crystiteDeduction, this.random);
        this.fastDevelopmentActuator = new FastDevelopmentActuator(this.developmentActuator);

        this.auctionActuator = new AuctionActuator(myPlayer, buttonState, this.random);
        this.landAuctionActuator = new LandAuctionActuator(myPlayer, buttonState, crystiteDeduction, this.random);
    }

    @Override
    public void beginPhase(Phase lastPhase, GameModel model) {
        // Land auctions are not started here; beginLandAuction starts them through its own
        // callback.
        switch (model.getPhase()) {
        case LAND_GRANT:
            this.landGrantActuator.begin(model);
            break;
        case LAND_RUSH:
            // Only the player whose turn it is starts the land rush search.
            if (isMyTurnInLandRush(model)) {
                this.landRushActuator.begin(model);
            }
            break;
        case DEVELOPMENT:
            if (isMyTurnInDevelopment(model)) {
                this.developmentActuator.begin(model);
            }
            break;
        case FAST_DEVELOPMENT:
            if (isMyTurnInDevelopment(model)) {
                this.fastDevelopmentActuator.begin(model);
            }
            break;
        case AUCTION_CRYSTITE:
        case AUCTION_SMITHORE:
        case AUCTION_ENERGY:
        case AUCTION_FOOD:
            this.auctionActuator.begin(model);
            break;
        case SUMMARY:
            // Waits 8.5 to 12.5 before continuing.
            this.summaryContinueTimer = 8.5f + this.random.nextFloat() * 4.00f;
            break;
        }
   }

    @Override
    public void update(GameModel model, long tick) {
        switch (model.getPhase()) {
        case LAND_GRANT:
            this.landGrantActuator.update(model, tick);
            break;
        case LAND_RUSH:
            this.landRushActuator.update(model, tick);
            break;
        case DEVELOPMENT:
            this.developmentActuator.update(model, tick);
            break;
        case FAST_DEVELOPMENT:
            this.fastDevelopmentActuator.update(model);
            break;
        case AUCTION_CRYSTITE:
        case AUCTION_SMITHORE:
        case AUCTION_ENERGY:
        case AUCTION_FOOD:
            this.auctionActuator.update(model, tick);
            break;
        case SUMMARY:
            // The timer runs out first; after that, continue is pressed only if the player has not
            // continued and it is not the last round.
            if (this.summaryContinueTimer > 0f) {
                this.summaryContinueTimer -= Properties.mule.delta;
            }

            // Continue once the timer has run out, except in the last round
            else if(!this.myPlayer.isContinue() && !model.isLastRound()) {
                this.buttonState.setActionButtonPressed(true);
            }
            break;
        case LAND_AUCTION:
            this.landAuctionActuator.update(model, tick);
            break;
        case GAME_LOBBY:
            if (!this.pressedContinue) {
                this.buttonState.setActionButtonPressed(true);
                this.pressedContinue = true;
            }
            break;
        // For example, tick 5 gives 5 % 4 = 1, which presses down.
        default:
            // Press continue in any other phase
            if (!this.myPlayer.isContinue()) {
                this.buttonState.setActionButtonPressed(true);
            }
            // Cycle through the directions
            switch ((int)(tick % 4)) {
            case 0:
                this.buttonState.setUpPressed(true);
                break;
            case 1:
                this.buttonState.setDownPressed(true);
                break;
            case 2:
                this.buttonState.setLeftPressed(true);
                break;
            case 3:
                this.buttonState.setRightPressed(true);
                break;
            }
            break;
        }
    }

    private boolean isMyTurnInLandRush(GameModel model) {
        Player currentPlayer = model.getDevelopment().getCurrentPlayer();
        return this.myPlayer == currentPlayer;
    }

    /**
     * Outside single development every AI counts as on its turn.
     */
    private boolean isMyTurnInDevelopment(GameModel model) {
        if (model.getGameInfo().isSingleDevelopment()) {
            Player currentPlayer = model.getDevelopment().getCurrentPlayer();
            if (this.myPlayer != currentPlayer) {
                return false;
            }
        }
        return true;
    }

    public PathWalker getPathWalker() {
        return this.developmentControl.getPathWalker();
    }

    @Override
    public void landClaimed(PlanetTile tile, GameModel model) {
        // Claims in other phases are ignored.
        if (model.getPhase() == Phase.LAND_GRANT) {
            this.landGrantActuator.landClaimed(tile, model);
        } else if (model.getPhase() == Phase.DEVELOPMENT) {
            this.developmentActuator.landClaimed(tile, model);
        }
    }

    @Override
    public void mulesChanged(Player player, GameModel model) {
        this.developmentActuator.mulesChanged(player, model);
    }

    @Override
    public void wampusCaught(Player player, GameModel model, WampusMenu menu) {
        this.developmentActuator.wampusCaught(player, model, menu);
    }

    @Override
    public void assay(Player player, PlanetTile tile, GameModel model) {
        this.developmentActuator.assay(player, tile, model);
    }

    @Override
    public void meteoriteStrike(PlanetTile tile) {
        this.developmentActuator.meteoriteStrike(tile);
    }

    @Override
    public void beginLandAuction(GameModel model) {
        this.landAuctionActuator.beginLandAuction(model);
    }

    @Override
    public void beginAuction(GameModel model) {
        this.auctionActuator.beginAuction(model);
    }

    @Override
    public void transaction(GameModel model, ArrayList<Integer> buyers, ArrayList<Integer> sellers) {
        this.auctionActuator.transaction(model, buyers, sellers);
    }

    @Override
    public boolean isThinking() {
        return this.planManager.isSearching();
    }

    @Override
    public DevelopmentAction nextDevelopmentAction(GameModel model) {
        // Fast development takes its actions from FastDevelopmentActuator, which wraps the normal
        // development actuator.
        return this.fastDevelopmentActuator.nextDevelopmentAction(model);
    }

    @Override
    public void developmentActionCompleted(GameModel model, DevelopmentAction action) {
        this.fastDevelopmentActuator.developmentActionCompleted(model, action);
    }
}
