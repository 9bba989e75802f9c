/*
 * Chooses and claims a tile during the land grant, where tiles are highlighted in turn and the
 * action button claims the highlighted one. begin either ranks tiles by the LP's values or starts
 * a plan search. update finishes that search, or, once a tile is highlighted, presses the button
 * when it is the wanted tile and any reaction delay has run out. The actuators of every AdamAI
 * coordinate in agreeOnClaims so that no two want the same tile. landClaimed moves on when the
 * wanted tile goes to someone else. In panic, the button is pressed on whatever tile is
 * highlighted.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.ai.AISystem;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.LandGrant;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class LandGrantActuator {

    private static Logger logger = Logger.getLogger("mule");

    private AdamAI ai;
    private Player myPlayer;
    private PlayerControllerState buttonState;
    private SearchPlanManager planManager;
    private PlanetTile claimTile;
    private AISystem aiSystem;
    /**
     * The round in which this actuator last settled on a tile, or -1 if it has not. agreeOnClaims
     * waits until every AdamAI shows the current round.
     */
    private int plannedRound;

    private boolean panic;
    /**
     * Ticks to wait on the wanted tile before pressing, which spreads out the AIs' presses.
     */
    private int reactionTime;

    /**
     * Orders tiles from highest to lowest value in the shared map. Only tiles that are keys of
     * that map can be compared.
     */
    class LandGrantSort implements Comparator<PlanetTile> {

        Map<PlanetTile, Integer> values;

        LandGrantSort(Map<PlanetTile, Integer> values) {
            this.values = values;
        }

        @Override
        public int compare(PlanetTile a, PlanetTile b) {
            return values.get(b).compareTo(values.get(a));
        }
    }

    LandGrantSort mySort;

    private boolean useTileOrder;
    private LinkedList<PlanetTile> tileOrder;
    private Map<PlanetTile, Integer> tileValues;

    public LandGrantActuator(AdamAI ai, SearchPlanManager planManager, PlayerControllerState state, Player player, AISystem aiSystem) {
        this.ai = ai;
        this.buttonState = state;
        this.planManager = planManager;
        myPlayer = player;
        plannedRound = -1;
        this.aiSystem = aiSystem;
        reactionTime = 0;

        tileOrder = new LinkedList<PlanetTile>();
        // Filled by the LP in begin. It is shared with mySort, so sorting reads the current
        // values.
        tileValues = new TreeMap<PlanetTile, Integer>();
        mySort = new LandGrantSort(tileValues);
    }

    private void getAdamTile() {
        // Takes the best remaining tile off the list. An empty list sets panic so that any tile
        // gets claimed.
        claimTile = tileOrder.poll();
        if (claimTile == null) {
            logger.info("AI: " + myPlayer.getName() + " doesn't have anything left to want.");
            panic = true;
        } else {
            logger.info("AI: " + myPlayer.getName() + " wants " + claimTile);
        }
    }

    public void begin(GameModel model, PlayerLP lp) {
        panic = false;
        claimTile = null;
        reactionTime = 0;

        // If lp is null, or the LP reports no values, the plan search is used instead.
        useTileOrder = lp != null && lp.getLandGrantValues(model, ai.getCrystiteDeduction(), tileValues);

        // With fewer free tiles than players, not everyone can be served, so the AI grabs the
        // first tile it can.
        if (model.getLandGrant().numFreeTiles() < model.getPlayers().size()) {
            logger.info("AI: " + myPlayer.getName() + " Not enough tiles, grab any tile.");
            panic = true;
        } else if (useTileOrder) {
            logger.info("AI: " + myPlayer.getName() + " is using the LP to pick tiles.");
            tileOrder.clear();
            tileOrder.addAll(tileValues.keySet());
            Collections.sort(tileOrder, mySort);
            getAdamTile();
            plannedRound = model.getRound();
            agreeOnClaims(model);
        } else {
            planManager.clearPlans();
            // One plan per player leaves alternatives for when other players take the planned
            // tiles.
            planManager.setNumPlans(model.getPlayers().size());
            plannedRound = -1;
            logger.info("AI: " + myPlayer.getName() + " is using the search to pick a tile.");
            planManager.startPlanSearch(model, ai.getCrystiteDeduction(), true);
        }
    }

    public void update(GameModel model, long timePassed) {
        if (!useTileOrder && planManager.isSearching()) {
            // Until the search finishes, update does nothing else. The claim is agreed only once a
            // plan exists.
            if (planManager.finishSearch(model)) {
                if (planManager.hasCurrentPlan()) {
                    claimTile = planManager.getCurrentPlan().getClaimedTile();
                    logger.info("AI: " + myPlayer.getName() + " wants " + claimTile);
                    plannedRound = model.getRound();

                    agreeOnClaims(model);
                }
            }
        } else {
            PlanetTile highlightedTile = model.getLandGrant().getTile();
            if (highlightedTile == null) {
                // Didn't even get the chance to select a tile.
                return;
            }

            if (panic) {
                buttonState.setActionButtonDown(true);
            } else if (highlightedTile != claimTile) {                
                // The plan-search path in pickNextTile only looks at free tiles after the current
                // index. Dropping a passed tile keeps the ranked list from offering it again.
                if (useTileOrder && tileOrder.contains(highlightedTile)) {
                    tileOrder.remove(highlightedTile);
                }
            } else if (reactionTime > 0) {
                --reactionTime;               
            } else {
                buttonState.setActionButtonDown(true);
            }
        }
    }

    public void landClaimed(PlanetTile tile, GameModel model) {
        if (tile.getOwner() == myPlayer) {
            // We finally got what we wanted.
            panic = false;
            claimTile = null;
        } else {

            // Only a claim on the wanted tile forces a new pick. Any other claim just resets the
            // delay.
            if (tile == claimTile) {
                // Someone else stole our tile.
                pickNextTile(model);
            }

            // Adjust reaction time so that we don't all switch to the same tile at the same moment.
            setReactionTime(model);
        }
    }

    private void pickNextTile(GameModel model) {
        if (useTileOrder) {
            getAdamTile();
        } else {
            boolean tileSelected = false;
            while (!tileSelected) {
                planManager.nextPlan();
                LandGrant landGrant = model.getLandGrant();
                if (!planManager.hasCurrentPlan()) {
                    logger.info("AI: " + myPlayer.getName() + " panics in land grant!");
                    panic = true;
                    break;
                }
                // Accepts the next plan only if its tile is still free and not yet highlighted.
                // Otherwise it tries the following plan, and panics when no plans remain.
                for (int index = landGrant.getTileIndex() + 1, freeTiles = landGrant.numFreeTiles(); index < freeTiles; ++index) {
                    PlanetTile tile = landGrant.getFreeTile(index);
                    if (tile == planManager.getCurrentPlan().getClaimedTile()) {
                        logger.info("AI: " + myPlayer.getName() + " can't claim " + claimTile + " and wants " + tile + " instead");
                        claimTile = tile;
                        tileSelected = true;
                        break;
                    }
                }
            }
        }
    }

    private void setReactionTime(GameModel model) {
        // No delay when panicking or when the wanted tile is the next to be highlighted.
        if (panic || claimTile == model.getLandGrant().getNextTile()) {
            // Get your tile now, dang it.
            reactionTime = 0;
        } else {
            // Waits between 0 and 3 ticks.
            reactionTime = ai.getRandom().nextInt(4);
        }
    }

    private void agreeOnClaims(GameModel model) {
        // Prevent several AIs from picking the same tile.

        // Need to wait until all AIs have chosen tiles.
        ArrayList<LandGrantActuator> actuators = new ArrayList<LandGrantActuator>();
        for (AbstractAI abstractAI : aiSystem.getAIs()) {
            if (abstractAI instanceof AdamAI) {
                actuators.add(((AdamAI) abstractAI).landGrantActuator);
            }
        }
        for (LandGrantActuator actuator : actuators) {
            // The first AIs to plan return here. The last one to plan resolves conflicts for
            // everyone.
            if (actuator.plannedRound != model.getRound()) {
                return;
            }
        }

        logger.info("AI: Try to agree on tiles to claim.");

        // Check for conflicts.
        for (int index = 0; index < actuators.size(); ++index) {
            for (int other = index + 1; other < actuators.size(); ++other) {
                LandGrantActuator actuator = actuators.get(index);
                LandGrantActuator otherActuator = actuators.get(other);
                if (!actuator.panic && !otherActuator.panic && actuator.claimTile == otherActuator.claimTile) {
                    // The actuator whose player has the lower rank value gives way and picks
                    // again.
                    if (actuator.myPlayer.getRank() < otherActuator.myPlayer.getRank()) {
                        logger.info("AI: " + actuator.myPlayer.getName() + " must pick a different tile.");
                        actuator.pickNextTile(model);
                    } else {
                        logger.info("AI: " + otherActuator.myPlayer.getName() + " must pick a different tile.");
                        otherActuator.pickNextTile(model);
                    }
                    // Start over so the changed claim is compared with every other AI
                    index = -1;
                    break;
                }
            }
        }

        // Every actuator gets a fresh delay against its settled tile.
        for (LandGrantActuator actuator : actuators) {
            actuator.setReactionTime(model);
        }
    }
}
