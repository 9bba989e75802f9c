/*
 * Wraps a DevelopmentPlanFinder, tracks whether a search is running, and keeps an index into the
 * finder's plan list. Callers start a search, poll finishSearch until it returns true, then read
 * plans with getCurrentPlan, using nextPlan and hasCurrentPlan to walk to fallbacks.
 */
package com.ralriren.mule.ai.search;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.ai.simulator.DevelopmentPlan;
import com.ralriren.mule.ai.simulator.DevelopmentPlanFinder;
import com.ralriren.mule.ai.simulator.DevelopmentPlanList;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Searches for development plans and keeps track of the current one.
 */
public final class PlanManager {
    private static Logger logger = Logger.getLogger("mule");

    private Player myPlayer;
    private Random random;
    private boolean searching;
    private DevelopmentPlanFinder planFinder;
    /**
     * Index into the finder's plan list; reset to 0 by each new search and by clearPlans.
     */
    private int currentPlan;

    private CrystiteDeduction crystiteDeduction;

    public PlanManager(Player myPlayer, PlanetMap map, CrystiteDeduction crystiteDeduction, int planSearchDepth, Random random) {
        this.planFinder = new DevelopmentPlanFinder(map, planSearchDepth);
        this.myPlayer = myPlayer;
        this.random = random;
        this.searching = false;
        this.crystiteDeduction = crystiteDeduction;
    }

    public void startPlanSearch(GameModel model, boolean purge) {
        // Weights are cleared on every search so an earlier resource preference does not carry
        // over.
        this.planFinder.clearResourceWeights();
        if (purge && this.myPlayer.getOwnedTiles().isEmpty()) {
            // Prefer a random resource for the first tile
            Resource resource = null;
            // Rolls give Food 40%, Energy 35% and Smithore 25%.
            float roll = this.random.nextFloat();
            if (roll < 0.4f) {
                resource = Resource.Food;
            } else if (roll < 0.75f) {
                resource = Resource.Energy;
            } else {
                resource = Resource.Smithore;
            }
            this.planFinder.setResourceWeight(resource, 300);
            logger.info("AI: " + myPlayer.getName() + " prefers " + resource);
        }
        this.planFinder.startSearch(model, this.myPlayer, this.crystiteDeduction);
        this.searching = true;
        this.currentPlan = 0;
    }

    public void clearPlans() {
        this.planFinder.clearPlans();
        this.currentPlan = 0;
    }

    public void setNumPlans(int num) {
        // The count is raised to at least debugPrintPlans.
        if (num < Properties.mule.debugPrintPlans) {
            num = Properties.mule.debugPrintPlans;
        }
        this.planFinder.setNumPlans(num);
    }

    public boolean isSearching() {
        return this.searching;
    }

    public boolean finishSearch(GameModel model) {
        // Returns true only on the first poll after the finder completes, then clears the
        // searching flag.
        if (this.searching && this.planFinder.isSearchFinished()) {
            this.planFinder.logPlans(model, myPlayer, this.planFinder.getPlans(), this.planFinder.getPlans().numPlans());
            this.searching = false;
            return true;
        }
        return false;
    }

    public DevelopmentPlanList getPlans() {
        return this.planFinder.getPlans();
    }

    public boolean hasCurrentPlan() {
        DevelopmentPlanList plans = this.planFinder.getPlans();
        // False once nextPlan passes the end, e.g. three plans and index 3.
        return (plans != null) && (this.currentPlan < plans.numPlans());

    }

    public DevelopmentPlan getCurrentPlan() {
        // Callers check hasCurrentPlan first; there is no bounds check here.
        return this.planFinder.getPlans().getPlan(this.currentPlan);
    }

    public void nextPlan() {
        this.currentPlan++;
    }
}
