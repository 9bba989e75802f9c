/*
 * Drives a DevelopmentPlanFinder for one player and steps through the plans it finds. Calls go in
 * order: startPlanSearch, then finishSearch polled until it returns true, then hasCurrentPlan,
 * getCurrentPlan and nextPlan to move a cursor through the list. The searching flag and the cursor
 * are the only state kept here.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.ai.simulator.DevelopmentPlan;
import com.ralriren.mule.ai.simulator.DevelopmentPlanFinder;
import com.ralriren.mule.ai.simulator.DevelopmentPlanList;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;

import java.util.logging.Logger;

public final class SearchPlanManager {
	private static Logger logger = Logger.getLogger("mule");

	private AdamAI ai;
	private Player myPlayer; 
	private boolean searching;
	private DevelopmentPlanFinder planFinder;
	private int currentPlan;

	public SearchPlanManager(AdamAI ai, Player myPlayer, PlanetMap map, int planLimit) {
		this.ai = ai;
		planFinder = new DevelopmentPlanFinder(map, planLimit);
		this.myPlayer = myPlayer;
		searching = false;
	}

	public void startPlanSearch(GameModel game, CrystiteDeduction deduction, boolean resourceFirst) {
		planFinder.clearResourceWeights();
		if (resourceFirst && myPlayer.getOwnedTiles().isEmpty()) {
			Resource hotResource = null;
			// Gives Food a 40%, Energy a 35% and Smithore a 25% chance of getting weight 300, but
			// only when resourceFirst is set and the player owns no tiles.
			float rand = ai.getRandom().nextFloat();
			if (rand < 0.40f)
				hotResource = Resource.Food;
			else if (rand < 0.75f)
				hotResource = Resource.Energy;
			else
				hotResource = Resource.Smithore;
			planFinder.setResourceWeight(hotResource, 300);
			logger.info("AI: " + myPlayer.getName() + " prefers " + hotResource);
		}
		planFinder.startSearch(game, myPlayer, deduction);
		searching = true;
		currentPlan = 0;
	}

	public void clearPlans() {
		planFinder.clearPlans();
		currentPlan = 0;
	}

	/**
	 * The plan count is never set below debugPrintPlans.
	 */
	public void setNumPlans(int i) {
		if (i < Properties.mule.debugPrintPlans) 
			i = Properties.mule.debugPrintPlans;
		planFinder.setNumPlans(i);
	}

	public boolean isSearching() {
		return searching;
	}
	
	/**
	 * Logs the finished plans once and clears the flag; it returns false while the search is still
	 * running or when no search was started.
	 */
	public boolean finishSearch(GameModel game) {
		if (searching && planFinder.isSearchFinished()) {
			planFinder.logPlans(game, myPlayer, planFinder.getPlans(), planFinder.getPlans().numPlans());
			searching = false;
			return true;
		} else
			return false;
	}

	public DevelopmentPlanList getPlans() {
		return planFinder.getPlans();
	}
	
	public boolean hasCurrentPlan() {
		DevelopmentPlanList plans = planFinder.getPlans();
		return plans != null && currentPlan < plans.numPlans();
	}
	
	/**
	 * Does no bounds check, so call hasCurrentPlan first.
	 */
	public DevelopmentPlan getCurrentPlan() {
		return planFinder.getPlans().getPlan(currentPlan);
	}
	
	public void nextPlan() {
		currentPlan++;
	}
}
