/*
 * Builds and solves integer programs over one AI player's plots, to value land and to choose what
 * each plot should produce. Each public entry point calls makeNewLP for a set of plots and adds
 * constraint rows in add-row mode. It then sets a maximizing objective priced through the AI's
 * price calculator and solves. The inherited status field is overwritten by every solve, so
 * callers that run two solves must copy it in between. getTileValue and getLandGrantValues change
 * the player's owned-tile collection for a solve and put it back, and makeDevelopmentPlan uses its
 * guess map both as a starting layout and as the output plan.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.MuleLP;
import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import lpsolve.LpSolveException;

public class PlayerLP extends MuleLP {
    private static Logger logger = Logger.getLogger("mule");

    private AdamAI ai;
    private Player myPlayer;

    public PlayerLP(AdamAI ai) {
        this.ai = ai;
        this.myPlayer = ai.getMyPlayer();
    }

    /**
     * Logs each EOS and LCT bonus variable that the last solution set to true; Bvars must already
     * hold that solution, as getSolutionVector in makeDevelopmentPlan provides.
     */
    protected void printBonuses() {
        if (useEOS()) {
            for (PlanetTile t : getTiles())
                for (Resource r : Resource.values())
                    if (Bvars[getEOSIndex(t, r) - 1])
                        logger.info("AI: " + myPlayer.getName() +
                                    " got an EOS bonus for " + r + " on plot " + t);
        }
        if (useLCT()) {
            // LCT levels run from 1 to numTiles()/3, so 7 tiles give levels 1 and 2.
            for (Resource r : Resource.values())
                for (int n = 0;n < numTiles() / 3; n++)
                    if (Bvars[getLCTIndex(r, n + 1) - 1])
                        logger.info("AI: " + myPlayer.getName() +
                                    " got an LCT (level " + (n + 1) + ") bonus on all of its " +
                                    r.getName() + " tiles.");
        }
    }

    /**
     * Evaluates a column vector against the objective: row 0 in lp_solve's getConstrValue is the
     * objective row, so this is the layout's value under the current coefficients.
     */
    double getVal(double[] vector)
    {
        return lp.getConstrValue(0, lp.getNcolumns(), vector, IdentityMask);
    }

    /**
     * Fills row with one coefficient per column. A tile-resource column is worth its yield in
     * units times that resource's price, and Crystite uses the deduction's estimate at a flat 100.
     * An EOS column is worth one extra unit and an LCT level n column 3·n² units. The -1 on each
     * index turns a 1-based lp_solve column number into an array slot.
     */
    private void makeObjectiveFunction(GameModel game, CrystiteDeduction deduction) throws LpSolveException {
        int foodPrice = ai.getPriceCalculator().getShopPrice(game, Resource.Food);
        int energyPrice = ai.getPriceCalculator().getShopPrice(game, Resource.Energy);
        // Smithore is never valued below 10 per remaining round up to 15; round 5, for example,
        // gives a floor of 100 even if the shop price is lower.
        int smithorePrice = Math.max(ai.getPriceCalculator().getShopPrice(game, Resource.Smithore), 10 * (15 - game.getRound()));
        int crystitePrice = 100;
        for (Resource r : Resource.values()) {
            // Add coefficients to objective function
            for (PlanetTile t : getTiles()) {
                switch (r) {
                    case Energy:
                        row[getColIndex(t, r) - 1] = t.getYieldPotential(r) * energyPrice;
                        if (useEOS())
                            row[getEOSIndex(t, r) - 1] = energyPrice;
                        break;
                    case Food:
                        row[getColIndex(t, r) - 1] = t.getYieldPotential(r) * foodPrice;
                        if (useEOS())
                            row[getEOSIndex(t, r) - 1] = foodPrice;
                        break;
                    case Smithore:
                        row[getColIndex(t, r) - 1] = t.getYieldPotential(r) * smithorePrice;
                        if (useEOS())
                            row[getEOSIndex(t, r) - 1] = smithorePrice;
                        break;
                    case Crystite:
                        row[getColIndex(t, r) - 1] = deduction.getDeduction(t) * crystitePrice;
                        if (useEOS())
                            row[getEOSIndex(t, r) - 1] = crystitePrice;
                        break;
                }
            }
            if (useLCT()) {
                // Level n+1 earns 3(n+1)² units: 3 at level 1, 12 at level 2, 27 at level 3.
                for (int n = 0; n < numTiles() / 3; n++) {
                    switch (r) {
                        case Energy:
                            row[getLCTIndex(r, n + 1) - 1] = 3 * (n + 1) * (n + 1) * energyPrice;
                            break;
                        case Food:
                            row[getLCTIndex(r, n + 1) - 1] = 3 * (n + 1) * (n + 1) * foodPrice;
                            break;
                        case Smithore:
                            row[getLCTIndex(r, n + 1) - 1] = 3 * (n + 1) * (n + 1) * smithorePrice;
                            break;
                        case Crystite:
                            row[getLCTIndex(r, n + 1) - 1] = 3 * (n + 1) * (n + 1) * crystitePrice;
                            break;
                    }
                }
            }
        }
        // One extra point for the resource each developed tile already produces breaks ties in
        // favour of the current layout.
        for (PlanetTile t : getTiles())
            if (!t.isEmpty())
                row[getColIndex(t, t.getFactory().getResource()) - 1] += 1;
        lp.setObjFnex(lp.getNcolumns(), row, IdentityMask);
        lp.setMaxim();
    }

    // calculate the minimum amount of improvement to food production
    protected void makeFoodConstraintByRound(int n) throws LpSolveException {
        // only half of the current surplus (rounded up) is counted
        int surplus = (int)Math.max(0,Math.ceil(0.5 * (myPlayer.getFood() - Properties.mule.foodRequirements[n])));

    	// Example: with 9 food, a requirement of 4 this round and 5 next, surplus is ceil(2.5) = 3
    	// and the threshold passed on is 5 - 3 - 1 = 1. n + 1 must be a valid index into
    	// foodRequirements.
    	super.makeResourceThresholdConstraint(Resource.Food, Properties.mule.foodRequirements[n + 1] - surplus - 1, null, true);
    }

    private void makeEnergyConstraint() throws LpSolveException {
    	super.makeEnergyConstraint(myPlayer.getEnergy());
    }

    private void makeFutureEnergyConstraint() throws LpSolveException {
    	// Passes minus three quarters of the energy surplus, rounded up, so 10 energy against a
    	// requirement of 4 gives -ceil(4.5) = -5, and a deficit gives 0.
    	super.makeFutureEnergyConstraint(-1 * (int)Math.max(0,Math.ceil(0.75 * (myPlayer.getEnergy() - myPlayer.getEnergyRequirement()))));
    }

    private void makeMoneyConstraint(GameModel game) throws LpSolveException {
        int money = myPlayer.getMoney();
        if (game.getWampus().hasMountains())
            money += game.getWampus().getMoneyReward();

    	super.makeMoneyConstraint(game.getShop().getMuleCost(), money);
    }

    /**
     * Solves a reduced model for the given plots, with only a zero future-energy row, this round's
     * food requirement and the tile and river rows, and returns the truncated optimum. It returns
     * -1 if makeNewLP rejects the plots or lp_solve throws. The value is returned even when the
     * solve is infeasible, so callers must test status.
     */
    private int getOptimumLayoutValue(GameModel game, CrystiteDeduction deduction, Collection<PlanetTile> plotList,
                                      boolean useEOS, boolean useLCT) {
        if (!makeNewLP(plotList, useEOS, useLCT))
            return -1;
        int value = -1;
        try {
            // Rows are added in add-row mode, which must be switched off before the objective is
            // set and the model is solved.
            lp.setAddRowmode(true);
            super.makeFutureEnergyConstraint(0);
            super.makeResourceThresholdConstraint(Resource.Food, Properties.mule.foodRequirements[game.getRound()], null, true);
            makeTileConstraints();
            makeRiverConstraints();
            lp.setAddRowmode(false);
            makeIP();
            makeObjectiveFunction(game, deduction);
            status = solveLP(0);
            value = (int)lp.getObjective();
            if (Properties.mule.debugLP) {
                lp.printLp();
                lp.printObjective();
                lp.printSolution(lp.getNorigColumns());
            }
        } catch (LpSolveException e) {
            status = -1;
            System.err.println("Error in PlayerLP.getTileValues: " + e.toString());
        }
        return value;
    }

    /**
     * Measures a tile's marginal worth as the optimum with it minus the optimum without it, never
     * below 0; optima of 500 and 420 give 80. The tile is added to or removed from the owned
     * collection for one solve, and the collection ends in its starting state. firstStatus keeps
     * the first solve's status because the second solve overwrites it.
     */
    public int getTileValue(GameModel game, CrystiteDeduction deduction, PlanetTile tile,
                            boolean useEos, boolean useLct) {
        Collection<PlanetTile> tiles = myPlayer.getOwnedTiles();
        boolean own = tiles.contains(tile);
    	int smaller, larger, firstStatus;
    	if (own) {
            tiles.remove(tile);
            smaller = getOptimumLayoutValue(game, deduction, tiles, useEos, useLct);
            firstStatus = status;
            tiles.add(tile);
            larger = getOptimumLayoutValue(game, deduction, tiles, useEos, useLct);
    	} else {
            tiles.add(tile);
            larger = getOptimumLayoutValue(game, deduction, tiles, useEos, useLct);
            firstStatus = status;
            tiles.remove(tile);
            smaller = getOptimumLayoutValue(game, deduction, tiles, useEos, useLct);
    	}
    	// Both solves' statuses are checked. Status 2 is lp_solve's infeasible code, and -1 means lp_solve threw.
    	if (status == 2 || status == -1 || firstStatus == 2 || firstStatus == -1)
            return -1;
    	else
            return Math.max(0, larger - smaller);
    }

    /**
     * Scores each unowned non-shop tile by the optimum the player would reach owning it, with EOS
     * on and LCT off, minus its distance from the shop; 600 at distance 3 gives 597. Scores are
     * staged in Dvars and copied into grantValue only after every solve succeeds. Before round
     * startLP, or on the first infeasible or failed solve, it returns false and leaves grantValue
     * untouched.
     */
    public boolean getLandGrantValues(GameModel game, CrystiteDeduction deduction, Map<PlanetTile, Integer> grantValue) {
        if (game.getRound() < Properties.mule.startLP)
            return false;
        PlanetMap map = game.getMap();
        PlanetTile shopTile = map.getShopTile();
        for (int x = 0; x < map.getYSize(); x++)
            for (int y = 0; y < map.getXSize(); y++) {
                PlanetTile t = map.getTile(y, x);
                if (t.getOwner() == null && t != shopTile) {
                    myPlayer.getOwnedTiles().add(t);
                    int distance = MuleMath.tileDistance(t, shopTile);
                    int larger = getOptimumLayoutValue(game, deduction, myPlayer.getOwnedTiles(), true, false);
                    Dvars[x + map.getYSize() * y] = larger - distance;
                    // The tile is removed before the status check, so an early return still leaves
                    // the owned set as it was.
                    myPlayer.getOwnedTiles().remove(t);
                    if (status == 2 || status == -1)
                        return false;
                }
            }
        grantValue.clear();
        // Every tile is written, including owned tiles and the shop tile, whose Dvars slots were
        // not set by the loop above.
        for (int x = 0; x < map.getYSize(); x++)
            for (int y = 0; y < map.getXSize(); y++)
                grantValue.put(map.getTile(y, x), (int)Dvars[x + map.getYSize() * y]);
        return true;
    }

    /**
     * Chooses a resource for each owned plot under the full set of constraints. guess is read as
     * the starting layout and, on success, is replaced by the plan: one entry for each tile whose
     * resource column is set in the solution. On an infeasible or failed solve it returns false.
     */
    public boolean makeDevelopmentPlan(GameModel game, CrystiteDeduction deduction,
                                       boolean useEOS, boolean useLCT, Map<PlanetTile, Resource> guess) {
        if (game.getRound() < Properties.mule.startLP || !makeNewLP(myPlayer.getOwnedTiles(), useEOS, useLCT))
            return false;
        logger.info("AI: " + myPlayer.getName() + " started Development LP.");
        try {
            lp.setAddRowmode(true);
            // In round 12 the next-round food row and the future-energy row are left out, and the
            // food row is also left out when the player has no energy.
            if (myPlayer.getEnergy() > 0 && game.getRound() != 12)
                makeFoodConstraintByRound(game.getRound() + 1);
            makeEnergyConstraint();
            if (game.getRound() != 12)
                makeFutureEnergyConstraint();
            makeMuleConstraint(game.getShop().numMules());
            makeMoneyConstraint(game);
            makeTimeConstraints(3, 5, 5);
            makeTileConstraints();
            makeRiverConstraints();
            lp.setAddRowmode(false);
            makeObjectiveFunction(game, deduction);
            makeIP();
            boolean intGiven = false;
            // An empty guess is seeded with each owned tile's current resource only to bound the
            // search, and is cleared again right after.
            if (guess.isEmpty()) {
                intGiven = true;
                for (PlanetTile owned : myPlayer.getOwnedTiles())
                    guess.put(owned, PlanetTile.getResourceFromTile(owned));
            }
            tryToFindFeasibleSolution(guess);
            if (intGiven)
                guess.clear();
            status = solveLP(3);
            if (Properties.mule.debugLP) {
                lp.printLp();
                lp.printSolution(lp.getNorigColumns());
                printBonuses();
            }
            // lp_solve status 0 means optimal and 1 suboptimal; either leaves a solution to read.
            if (status == 0 || status == 1) {
                logger.info("AI: " + myPlayer.getName() + " finished Development LP in time " +
                            (int)(lp.timeElapsed() * 1000) + "ms");
                logger.info("\tOptimal Value: " + lp.getObjective());
                getSolutionVector(numVariables());
                guess.clear();
                for (PlanetTile check : getTiles())
                    for (Resource r : Resource.values())
                        if (Bvars[getColIndex(check, r) - 1])
                            guess.put(check, r);
            } else {
                System.err.println("Status of LP is " + lp.getStatustext(status));
                return false;
            }
        } catch (LpSolveException e) {
            status = -1;
            System.err.println("LP Error" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Turns guess into a column vector and, if it satisfies every row, sets its objective value as
     * the solver's objective bound so that branch-and-bound can discard worse branches. Otherwise
     * it repairs the vector in two passes and tests feasibility after each. If both fail, it only
     * logs a line and the solve proceeds without a bound.
     */
    private void tryToFindFeasibleSolution(Map<PlanetTile, Resource> guess) throws LpSolveException {
        int num = lp.getNcolumns();
        double[] solution = getVectorFromMap(myPlayer.getOwnedTiles(), guess);
        if (isFeasible(solution)) {
            double lb = lp.getConstrValue(0, num, solution, IdentityMask);
            lp.setObjBound(lb);
            logger.info("AI: " + myPlayer.getName() + " got lower bound of " + lb + " from previous solution.");
            return;
        }

        // Find a feasible solution for the LP
        boolean foodOk = lp.getConstrValue(1, num, solution, IdentityMask) <= lp.getRh(1);
        boolean energyOk = lp.getConstrValue(2, num, solution, IdentityMask) <= lp.getRh(2);
        boolean futEnergyOk = lp.getConstrValue(3, num, solution, IdentityMask) <= lp.getRh(3);
        // First pass: empty owned tiles get Food while the food flag holds, or else Energy while
        // the future-energy flag holds, and the flag is recomputed after each change.
        for (PlanetTile owned : myPlayer.getOwnedTiles()) {
            if (owned.isEmpty()) {
                if (foodOk) {
                    solution[getColIndex(owned, Resource.Food) - 1] = 1;
                    foodOk = lp.getConstrValue(1, num, solution, IdentityMask) <= lp.getRh(1);
                } else if (futEnergyOk) {
                    solution[getColIndex(owned, Resource.Energy) - 1] = 1;
                    futEnergyOk = lp.getConstrValue(3, num, solution, IdentityMask) <= lp.getRh(3);
                }
            }
        }
        if (isFeasible(solution)) {
            double lb = lp.getConstrValue(0, num, solution, IdentityMask);
            lp.setObjBound(lb);
            logger.info("AI: " + myPlayer.getName() + " got lower bound of " + lb +
                        " from previous solution, plus 1 round of fudging.");
            return;
        }

        for (PlanetTile owned : myPlayer.getOwnedTiles()) {
            Resource r = null;
            // The last resource in enum order with a positive entry is taken as the tile's current
            // choice.
            for (Resource t : Resource.values())
                if (solution[getColIndex(owned, t) - 1] > 0)
                    r = t;
            // Second pass: Smithore or Crystite tiles are switched to Food, or else to Energy,
            // under the same flags.
            if (r == Resource.Smithore || r == Resource.Crystite) {
                if (foodOk) {
                    solution[getColIndex(owned, Resource.Food) - 1] = 1;
                    solution[getColIndex(owned, r) - 1] = 0;
                    foodOk = lp.getConstrValue(1, num, solution, IdentityMask) <= lp.getRh(1);
                } else if (energyOk || futEnergyOk) {
                    solution[getColIndex(owned, Resource.Energy) - 1] = 1;
                    solution[getColIndex(owned, r) - 1] = 0;
                    energyOk = lp.getConstrValue(2, num, solution, IdentityMask) <= lp.getRh(2);
                    futEnergyOk = lp.getConstrValue(3, num, solution, IdentityMask) <= lp.getRh(3);
                }
            }
        }
        if (isFeasible(solution)) {
            double lb = lp.getConstrValue(0, num, solution, IdentityMask);
            lp.setObjBound(lb);
            logger.info("AI: " + myPlayer.getName() + " got lower bound of " + lb +
                        " from previous solution, plus 2 rounds of fudging.");
            return;
        }
        logger.info("AI: " + myPlayer.getName() +
                    " couldn't find a lower bound using the previous solution (even with fudging).");
    }
}
