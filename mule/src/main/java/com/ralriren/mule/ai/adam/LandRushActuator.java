/*
 * Plans and carries out the AI's land rush claim. begin empties the action queue and starts a
 * search for a single plan. update waits for the search to finish, queues a ClaimTile action for
 * the planned tile, and then passes each later tick to the queue. If the search yields no plan,
 * nothing is queued.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.DevelopmentActionQueue2;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.map.PlanetTile;

public class LandRushActuator {

    private AdamAI ai;
    private DevelopmentActionQueue2 actionQueue;
    private DevelopmentActionControl actionControl;
    private SearchPlanManager planManager;

    public LandRushActuator(AdamAI ai, DevelopmentActionControl actionControl, SearchPlanManager planManager) {
        this.ai = ai;
        // This actuator's own queue, built for the control's player, so its actions stay apart
        // from those of the other actuators.
        this.actionQueue = new DevelopmentActionQueue2(actionControl.getMyPlayer());
        this.actionControl = actionControl;
        this.planManager = planManager;
    }

    public void begin(GameModel model) {
        planManager.setNumPlans(1);
        actionQueue.clearActions();
        planManager.startPlanSearch(model, ai.getCrystiteDeduction(), true);
    }

    public void update(GameModel model, long timePassed) {
        // Time passed during the search does not reach the queue.
        if (planManager.isSearching()) {
            if (planManager.finishSearch(model)) {
                if (planManager.hasCurrentPlan()) {
                    PlanetTile tile = planManager.getCurrentPlan().getClaimedTile();
                    DevelopmentAction claimTileAction = new DevelopmentAction.ClaimTile(actionControl, tile);
                    actionQueue.addAction(claimTileAction);
                }
            }
        } else {
            actionQueue.update(model, timePassed);
        }
    }
}
