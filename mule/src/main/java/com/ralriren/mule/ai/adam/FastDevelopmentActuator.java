/*
 * Adapts a DevelopmentActuator to a begin, update, next-action and completed interface. update
 * runs the actuator's planner check, nextDevelopmentAction removes the head of the actuator's
 * action queue, and completions are passed back to the actuator.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.model.GameModel;

/**
 * Wrapper class that forwards development control calls
 * to the underlying development actuator.
 */
public class FastDevelopmentActuator {

    final DevelopmentActuator developmentActuator;

    public FastDevelopmentActuator(DevelopmentActuator developmentActuator) {
        this.developmentActuator = developmentActuator;
    }

    public void begin(GameModel model, PlayerLP lp) {
        developmentActuator.begin(model, lp);
    }

    public void update(GameModel model) {
        developmentActuator.checkPlanner(model);
    }

    public DevelopmentAction nextDevelopmentAction(GameModel model) {
        // poll removes the action, so each queued action is handed out once.
        return developmentActuator.getActionQueue().poll();
    }

    public void developmentActionCompleted(GameModel model, DevelopmentAction action) {
        developmentActuator.actionComplete(model, action);
    }
}
