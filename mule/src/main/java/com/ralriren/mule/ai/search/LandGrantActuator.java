/*
 * Chooses which tile an AI claims during the land grant and presses the action button when the
 * grant cursor reaches it. begin starts a plan search for as many plans as there are players. If
 * free tiles are fewer than players, it sets panic mode instead and claims the first tile it can.
 * Once the search finishes, update takes the current plan's tile and records the round. The last
 * search AI to finish then settles clashing claims for every search AI by rank. landClaimed reacts
 * to other claims by moving to the next plan whose tile is still ahead of the cursor, and by
 * setting a short random delay before pressing.
 */
package com.ralriren.mule.ai.search;

import com.ralriren.mule.ai.AISystem;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.LandGrant;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

public class LandGrantActuator {
    private static Logger logger = Logger.getLogger("mule");

    private Player myPlayer;
    private PlayerControllerState buttonState;
    private PlanManager planManager;
    private PlanetTile claimTile;
    private AISystem aiSystem;
    /**
     * Round the claim was last planned for, or -1; agreeOnClaims waits until every search AI holds
     * the current round here.
     */
    private int plannedRound;
    private boolean panic;
    /**
     * Number of updates to wait on the claim tile before pressing.
     */
    private int reactionTime;
    private Random random;

    public LandGrantActuator(PlanManager planManager, PlayerControllerState buttonState, Player myPlayer, AISystem aiSystem, Random random) {
        this.buttonState = buttonState;
        this.planManager = planManager;
        this.myPlayer = myPlayer;
        this.plannedRound = -1;
        this.aiSystem = aiSystem;
        this.reactionTime = 0;
        this.random = random;
    }

    public void begin(GameModel model) {
        this.panic = false;
        this.claimTile = null;
        this.reactionTime = 0;
        this.planManager.clearPlans();
        // One plan per player gives fallback tiles when others take the preferred ones.
        this.planManager.setNumPlans(model.getPlayers().size());
        this.plannedRound = -1;
        int tiles = model.getLandGrant().numFreeTiles();
        if (tiles < model.getPlayers().size()) {
            logger.info("AI: " + myPlayer.getName() + " Not enough tiles, grab any tile.");
            this.panic = true;
        } else {
            this.planManager.startPlanSearch(model, true);
        }
    }

    public void update(GameModel model, long tick) {
        if (this.planManager.isSearching()) {
            // finishSearch is true only once per search, so this block runs a single time per land
            // grant.
            if (this.planManager.finishSearch(model) && this.planManager.hasCurrentPlan()) {
                this.claimTile = this.planManager.getCurrentPlan().getClaimedTile();
                logger.info("AI: " + myPlayer.getName() + " wants " + claimTile);
                this.plannedRound = model.getRound();
                // Resolve clashing claims with the other AIs once all of them have planned
                agreeOnClaims(model);
            }
        } else {
            PlanetTile current = model.getLandGrant().getTile();
            if (current == null) {
                return;
            }
            if (this.panic) {
                // Panic presses on whatever tile the cursor shows.
                this.buttonState.setActionButtonDown(true);
            } else if (current == this.claimTile) {
                if (this.reactionTime > 0) {
                    // Delay claiming a little
                    this.reactionTime--;
                } else {
                    this.buttonState.setActionButtonDown(true);
                }
            }
        }
    }

    public void landClaimed(PlanetTile tile, GameModel model) {
        // Our own claim succeeded: clear the claim and panic so no further tile is pressed.
        if (tile.getOwner() == myPlayer) {
            this.panic = false;
            this.claimTile = null;
            return;
        }
        // Another player took our tile, so switch to a later plan.
        if (tile == this.claimTile) {
            pickNextTile(model);
        }
        // Recomputed after every claim, because the next tile may now be our claim.
        setReactionTime(model);
    }

    private void pickNextTile(GameModel model) {
        // Advances through plans until one's tile is still among the free tiles after the cursor
        // index. If plans run out, panic is set, which also ends the loop.
        boolean found = false;
        while (!found) {
            this.planManager.nextPlan();
            LandGrant landGrant = model.getLandGrant();
            if (!this.planManager.hasCurrentPlan()) {
                logger.info("AI: " + myPlayer.getName() + " panics in land grant!");
                this.panic = true;
                found = true;
            } else {
                int first = landGrant.getTileIndex() + 1;
                int end = landGrant.numFreeTiles();
                for (int i = first; i < end; i++) {
                    PlanetTile tile = landGrant.getFreeTile(i);
                    if (tile == this.planManager.getCurrentPlan().getClaimedTile()) {
                        // Found the next tile in plan
                        logger.info("AI: " + myPlayer.getName() + " can't claim " + this.claimTile + " and wants " + tile + " instead");
                        this.claimTile = tile;
                        found = true;
                        break;
                    }
                }
            }
        }
    }

    private void setReactionTime(GameModel model) {
        // No delay when panicking or when our tile comes next; otherwise 0 to 3 updates.
        if (this.panic || this.claimTile == model.getLandGrant().getNextTile()) {
            this.reactionTime = 0;
        } else {
            this.reactionTime = this.random.nextInt(4);
        }
    }

    private void agreeOnClaims(GameModel model) {
        // Collect the land grant actuators of all search AIs and wait until
        // every one of them has planned for this round.
        ArrayList<LandGrantActuator> checkAIs = new ArrayList<LandGrantActuator>();
        // Each SearchAI calls this when its own search finishes; every call but the last returns
        // early at the round check.
        for (AbstractAI ai: aiSystem.getAIs()) {
            if (ai instanceof SearchAI) {
                checkAIs.add(((SearchAI)ai).landGrantActuator);
            }
        }
        for (LandGrantActuator aiActuator: checkAIs) {
            if (aiActuator.plannedRound != model.getRound()) {
                return;
            }
        }

        logger.info("AI: Agrees on tiles to claim.");
        // Agree on who is claiming each tile
        for (int i = 0; i < checkAIs.size(); i++) {
            for (int j = i + 1; j<checkAIs.size(); j++) {
                LandGrantActuator actuator = checkAIs.get(i);
                LandGrantActuator otherActuator = checkAIs.get(j);
                // Panicking AIs are skipped, so each pickNextTile call either finds a new tile or
                // removes that AI from comparison, and the restart loop ends.
                if (!actuator.panic && !otherActuator.panic && actuator.claimTile == otherActuator.claimTile) {
                    // The player with the lower rank value changes tile
                    if (actuator.myPlayer.getRank() < otherActuator.myPlayer.getRank()) {
                        logger.info("AI: " + actuator.myPlayer.getName() + " must change tile to claim.");
                        actuator.pickNextTile(model);
                    } else {
                        logger.info("AI: " + otherActuator.myPlayer.getName() + " must change tile to claim.");
                        otherActuator.pickNextTile(model);
                    }
                    // Start over so the changed claim is compared with every other AI
                    i = -1;
                    break;
                }
            }
        }
        // Delays are set only after all claims are final.
        for (LandGrantActuator aiActuator: checkAIs) {
            aiActuator.setReactionTime(model);
        }
    }
}
