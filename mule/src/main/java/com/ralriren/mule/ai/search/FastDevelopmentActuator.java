/*
 * Drives a DevelopmentActuator for fast AI development: begin starts planning, update only checks
 * for a finished plan search and enqueues its result, and the caller takes queued actions one at a
 * time and reports each completion back.
 */
package com.ralriren.mule.ai.search;

import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.model.GameModel;

/**
 * Delegates to the development actuator for fast AI development.
 */
public class FastDevelopmentActuator {

	final DevelopmentActuator developmentActuator;
	
	public FastDevelopmentActuator(DevelopmentActuator developmentActuator) {
		this.developmentActuator = developmentActuator;
	}

	public void begin(GameModel model) {
		developmentActuator.begin(model);
	}

	public void update(GameModel model) {
		// Unlike DevelopmentActuator.update, the action queue is never run here; the caller runs
		// the actions it gets from nextDevelopmentAction.
		developmentActuator.finishSearch(model);
	}

	public DevelopmentAction nextDevelopmentAction(GameModel model) {
		return developmentActuator.getActionQueue().poll();
	}
	
	public void developmentActionCompleted(GameModel model, DevelopmentAction action) {
		developmentActuator.actionComplete(model, action);
	}

}
