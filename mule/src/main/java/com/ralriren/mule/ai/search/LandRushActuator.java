/*
 * During the land rush, runs a one-plan search. When the search ends, it queues a ClaimTile action
 * for the plan's tile, then drives that action queue on each later update.
 */
package com.ralriren.mule.ai.search;

import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.DevelopmentActionQueue2;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.map.PlanetTile;

/**
 * Claims the tile of the best found plan during land rush.
 */
public class LandRushActuator {
    private DevelopmentActionQueue2 actionQueue;
    private DevelopmentActionControl actionControl;
    private PlanManager planManager;

    public LandRushActuator(DevelopmentActionControl actionControl, PlanManager planManager) {
        this.actionQueue = new DevelopmentActionQueue2(actionControl.getMyPlayer());
        this.actionControl = actionControl;
        this.planManager = planManager;
    }

    public void begin(GameModel model) {
        // Only the best plan is needed, since no fallback claim is attempted.
        this.planManager.setNumPlans(1);
        this.actionQueue.clearActions();
        this.planManager.startPlanSearch(model, true);
    }

    public void update(GameModel model, long tick) {
        if (this.planManager.isSearching()) {
            // If the search yields no plan, nothing is queued and later updates run an empty
            // queue.
            if (this.planManager.finishSearch(model) && this.planManager.hasCurrentPlan()) {
                PlanetTile tile = this.planManager.getCurrentPlan().getClaimedTile();
                this.actionQueue.addAction(new DevelopmentAction.ClaimTile(this.actionControl, tile));
            }
        } else {
            this.actionQueue.update(model, tick);
        }
    }
}
