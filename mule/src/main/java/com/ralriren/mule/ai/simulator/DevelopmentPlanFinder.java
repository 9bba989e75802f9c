/*
 * Searches on a background thread for the best ways for one player to claim and develop tiles,
 * looking several rounds ahead by simulation. startSearch seeds level 0 of a preallocated stack of
 * simulated states from the game and launches findPlans. findPlans gathers the free, empty owned
 * and factory tiles at its level, and testTiles tries every resource assignment for a tile set,
 * drops unaffordable ones, simulates each into the next stack level and recurses for follow-up
 * plans. Results are ranked best first in DevelopmentPlanLists by one shared comparator; callers
 * poll isSearchFinished and then read getPlans.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.PlanetTile.PlanetTileType;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DevelopmentPlanFinder {
	private static Logger logger = Logger.getLogger("mule");

	/**
	 * Result of the latest search; null while a search is running and after clearPlans.
	 */
	private DevelopmentPlanList searchPlans;
	private Thread searchThread;
	/**
	 * Volatile so that the search thread sees a stop request made on the caller's thread;
	 * findPlans and testTiles poll it and unwind.
	 */
	private volatile boolean stopSearch;
	/**
	 * Set by the search thread when it throws, so isSearchFinished can rethrow it on the polling
	 * thread.
	 */
	private Throwable threadException;
	/**
	 * One state per search level, with index 0 holding the real game; each tested combo overwrites
	 * the next level instead of allocating a state.
	 */
	private ArrayList<SimulatedState> stateStack;
	private int minNumPlans = 0;
	private int depthLimit;
	private int numFuturePlans = 1;
	private DevelopmentPlanList.PointComparator pointComparator = new DevelopmentPlanList.PointComparator();
	private Resource[] allResources = Resource.values();
	/**
	 * Holds every resource plus a trailing null, so the enumeration also covers leaving a tile
	 * empty.
	 */
	private Resource[] allResourcesAndNull = new Resource[allResources.length + 1];
	private int numTilesTested;
	/**
	 * Per-level scratch lists of (x, y) coordinates, each sized to hold every tile on the map, so
	 * the recursion allocates no lists.
	 */
	int[][][] freeTilesStack;
	int[][][] myEmptyTilesStack;
	int[][][] myFactoryTilesStack;

	public DevelopmentPlanFinder(PlanetMap map, int depthLimit) {
		for(int i = 0; i < allResources.length; ++i) {
			allResourcesAndNull[i] = allResources[i];
		}
		allResourcesAndNull[allResourcesAndNull.length - 1] = null;

		setDepthLimit(map, depthLimit);
		threadException = null;
	}

	public void setNumPlans(int numPlans) {
		this.minNumPlans = numPlans;
	}

	public void setNumFuturePlans(int numFuturePlans) {
		this.numFuturePlans = numFuturePlans;
	}

	public void setDepthLimit(PlanetMap map, int depthLimit) {
		this.depthLimit = depthLimit;
		// One more state than levels, because testTiles at the deepest level still writes its
		// simulated result into level + 1.
		stateStack = new ArrayList<SimulatedState>(this.depthLimit + 1);
		for (int i = 0; i < this.depthLimit + 1; ++i) {
			stateStack.add(new SimulatedState());
		}

		int mapSize = map.getXSize() * map.getYSize();
		// Only depthLimit levels are needed here, since findPlans only recurses while level + 1 is
		// below depthLimit.
		freeTilesStack = new int[depthLimit][mapSize][2];
		myEmptyTilesStack = new int[depthLimit][mapSize][2];
		myFactoryTilesStack = new int[depthLimit][mapSize][2];
	}

	public void setResourceWeight(Resource resource, int weight) {
		pointComparator.setResourceWeight(resource, weight);
	}

	public void clearResourceWeights() {
		pointComparator.clearResourceWeights();
	}

	public void clearPlans() {
		searchPlans = null;
	}

	public void startSearch(final GameModel game, final Player myPlayer, final CrystiteDeduction crystiteDeduction) {
		// A running search shares the state stack, so it is asked to stop and is joined before
		// that stack is reseeded.
		if (searchThread != null && searchThread.isAlive()) {
			logger.info("AI: " + myPlayer.getName() + " interrupting plan search");
			try {
				stopSearch = true;
				searchThread.join();
			} catch (InterruptedException e) {
				logger.severe(e.toString());
			}
		}

		searchPlans = null;
		stopSearch = false;
		threadException = null;
		if (minNumPlans == 0) {
			logger.severe("AI: Searching for 0 plans");
		}

		final long time = System.nanoTime();

		final PlanetMap map = game.getMap();
		// Every simulated line of play is copied outward from this base state.
		stateStack.get(0).initialize(game, myPlayer);

		int startX = map.getShopTile().getPosX();
		int startY = map.getShopTile().getPosY();
		// Plans that tie on everything else are then ranked by their distance from the shop tile.
		pointComparator.setStart(startX, startY);
		numTilesTested = 0;
		// Both flags apply to the top level only; deeper levels always pass true for claiming and
		// for food.
		final boolean doClaimLand = !myPlayer.hasClaimedLand;
		final boolean useFood = game.getPhase() == Phase.LAND_GRANT;
		searchThread = new Thread(new Runnable() {
			public void run() {
				try {
					searchPlans = null;
					searchPlans = findPlans(0, minNumPlans, crystiteDeduction, doClaimLand, useFood);

					// A stopped search skips the log line, because its result may be null or
					// partial.
					if (!stopSearch) {
						long elapsed = System.nanoTime() - time;
						logger.info("AI: " + myPlayer.getName() + " found " + searchPlans.numPlans() + " plans testing " + numTilesTested + " tiles in " + elapsed + "ns");
					}
				} catch (Throwable e) {
					threadException = e;
					logger.log(Level.SEVERE, e.toString(), e);
				}
			}
		});
		searchThread.start();
	}

	/**
	 * Before any startSearch this returns false; a failure on the search thread surfaces here as a
	 * RuntimeException.
	 */
	public boolean isSearchFinished() {
		if (threadException != null) {
			throw new RuntimeException(threadException);
		}
		return searchThread != null && !searchThread.isAlive();
	}

	public DevelopmentPlanList getPlans() {
		return searchPlans;
	}

	/**
	 * Returns up to numPlans best plans for the state at this level, or null if a stop was already
	 * requested on entry.
	 */
	private DevelopmentPlanList findPlans(int level, int numPlans, CrystiteDeduction crystiteDeduction, boolean canClaimLand, boolean useFood) {
		if (stopSearch) {
			return null;
		}

		DevelopmentPlanList bestPlans = new DevelopmentPlanList(numPlans, pointComparator);
		// Capacity one, so each free tile contributes only its best combo to bestPlans.
		DevelopmentPlanList oneSearchPlans = new DevelopmentPlanList(1, pointComparator);
		// One scratch plan is reused for every combo, which works because insert copies it into
		// the list's own slot.
		DevelopmentPlan singleDevelopmentPlan = new DevelopmentPlan();

		SimulatedState state = stateStack.get(level);
		SimulatedMap map = state.getMap();
		int[][] freeTiles = freeTilesStack[level];
		int[][] myEmptyTiles = myEmptyTilesStack[level];
		int[][] myFactoryTiles = myFactoryTilesStack[level];

		int numFreeTiles = 0;
		int numMyEmptyTiles = 0;
		int numMyFactoryTiles = 0;
		for (int x = 0; x < map.sizeX; ++x) {
			for (int y = 0; y < map.sizeY; ++y) {
				SimulatedTile tile = map.getTile(x, y);
				if (tile.owner == -1) {
					// the shop tile can't be claimed
					if (tile.tile.getType() != PlanetTileType.Shop) {
						freeTiles[numFreeTiles][0] = x;
						freeTiles[numFreeTiles][1] = y;
						++numFreeTiles;
					}
				} else if (tile.owner == state.myPlayer) {
					if (tile.factoryResource == null) {
						// Empty owned tiles are gathered only at level 0; deeper levels test just
						// the one new claim plus their factory-free count of zero.
						if (level == 0) {
							myEmptyTiles[numMyEmptyTiles][0] = x;
							myEmptyTiles[numMyEmptyTiles][1] = y;
							++numMyEmptyTiles;
						}
					} else {
						myFactoryTiles[numMyFactoryTiles][0] = x;
						myFactoryTiles[numMyFactoryTiles][1] = y;
						++numMyFactoryTiles;
					}
				}
			}
		}

		if (canClaimLand) {
			// Try to claim land
			for (int i = 0; i < numFreeTiles; ++i) {
				// The candidate goes in the slot after the empty owned tiles and is overwritten on
				// the next iteration; e.g. with two empty owned tiles, slot 2 holds the claim.
				myEmptyTiles[numMyEmptyTiles][0] = freeTiles[i][0];
				myEmptyTiles[numMyEmptyTiles][1] = freeTiles[i][1];
				testTiles(myEmptyTiles, numMyEmptyTiles + 1, state, level, oneSearchPlans, singleDevelopmentPlan, crystiteDeduction, useFood);
				bestPlans.insert(oneSearchPlans.getPlan(0));
				oneSearchPlans.clear();
			}
		}

		// Check developing current land
		if (bestPlans.numPlans() < numPlans) {
			testTiles(myEmptyTiles, numMyEmptyTiles, state, level, bestPlans, singleDevelopmentPlan, crystiteDeduction, useFood);
		}

		return bestPlans;
	}

	private void testTiles(int[][] tilesToTest, int numTilesToTest, SimulatedState state, int level, DevelopmentPlanList bestPlans, DevelopmentPlan singleDevelopmentPlan, CrystiteDeduction crystiteDeduction, boolean useFood) {
		Resource[] resources = allResourcesAndNull;
		int numResources = resources.length;
		int numCombinations = MuleMath.pow(numResources, numTilesToTest);
		Resource[] thisResources = new Resource[numTilesToTest];
		// Counts tiles per call, not combos, for the log line.
		numTilesTested += numTilesToTest;
		for (int combo = 0; combo < numCombinations; ++combo) {
			int placeValue = 1;
			for (int t = 0; t < numTilesToTest; ++t) {
				// Tile t takes digit t of combo written in base numResources; e.g. with k entries
				// and two tiles, combo a + b*k puts resources[a] on tile 0 and resources[b] on
				// tile 1.
				int resourceIndex = (combo / placeValue) % numResources;
				placeValue *= numResources;

				thisResources[t] = resources[resourceIndex];
			}

			// Skip combos that place Crystite on tiles with unknown Crystite
			boolean skip = false;
			for (int t = 0; t < numTilesToTest; ++t) {
				Resource resource = thisResources[t];
				if (resource == Resource.Crystite && !crystiteDeduction.isKnown(tilesToTest[t][0], tilesToTest[t][1])) {
					skip = true;
					break;
				}
			}

			if (skip) {
				continue;
			}

			// Test out this combo

			// Check if we can afford it
			SimulatedPlayer player = state.getMyPlayer();
			int numMulesToBuy = 0;
			int cost = 0;
			// Each non-null resource needs one mule at the current mule price plus its equipment
			// cost, and the shop must have that many mules in stock.
			for (Resource resource : thisResources) {
				if (resource != null) {
					cost += state.getShop().mulePrice + resource.equipmentCost;
					++numMulesToBuy;
				}
			}

			if (player.money < cost || state.getShop().numMules < numMulesToBuy) {
				continue;
			}

			// Feasible
			singleDevelopmentPlan.initialize();
			for (int t = 0; t < numTilesToTest; ++t) {
				PlanetTile tile = state.getMap().map.getTile(tilesToTest[t][0], tilesToTest[t][1]);

				// Smithore and Crystite can't be mined on rivers
				if (tile.getType() == PlanetTileType.River && (thisResources[t] == Resource.Smithore || thisResources[t] == Resource.Crystite)) {
					// Such a tile is left out of the plan, so a plan can hold fewer tiles than
					// were tested.
					continue;
				}

				// A tile the player does not own becomes the plan's claim.
				if (tile.getOwner() != player.player) {
					singleDevelopmentPlan.claimAndDevelopTile(tile, thisResources[t]);
				} else {
					singleDevelopmentPlan.developMyTile(tile, thisResources[t]);
				}
			}

			SimulatedState newState = stateStack.get(level + 1);
			// The child level is reset from this level before every combo, so one combo's
			// simulation never leaks into the next.
			newState.copy(state);
			simulate(newState, singleDevelopmentPlan, useFood);

			DevelopmentPlanList nextPlans = null;
			// Recursion ends at the depth limit or once the simulated rounds pass the last round,
			// leaving nextPlans null.
			if (level + 1 < depthLimit && newState.round <= newState.lastRound) {
				nextPlans = findPlans(level + 1, numFuturePlans, crystiteDeduction, true, true);
			}

			if (stopSearch) {
				// Returning here keeps a plan whose follow-up search was cut short out of the
				// list.
				return;
			}

			// The list from findPlans is a fresh object, so the reference stays valid after insert
			// copies this reused plan.
			singleDevelopmentPlan.setNextPlans(nextPlans);

			bestPlans.insert(singleDevelopmentPlan);
		}
	}

	/**
	 * Installs each tile of the plan at the current mule price, runs the state's simulation for
	 * one round and stores the player's resulting points in the plan.
	 */
	private void simulate(SimulatedState state, DevelopmentPlan developmentPlan, boolean useFood) {
		// Apply the plan
		for (int i = 0; i < developmentPlan.numTiles; ++i) {
			PlanetTile tile = developmentPlan.getTile(i);
			SimulatedTile simulatedTile = state.getMap().getTile(tile.getPosX(), tile.getPosY());
			state.getMyPlayer().addTile(state.getShop(), state.getMap(), simulatedTile, developmentPlan.getResource(i), state.getShop().mulePrice, false);
		}

		state.simulate(useFood);

		developmentPlan.points = state.getMyPlayer().points;
	}

	public void printBaseState() {
		stateStack.get(0).print();
	}


	/**
	 * Replays each plan's first step from the base state into a scratch state and prints the plan
	 * with the state it leads to.
	 */
	public void printPlans(DevelopmentPlanList plans, boolean useFood) {
		SimulatedState baseState = stateStack.get(0);
		SimulatedState state = new SimulatedState();

		for (int i = 0; i < plans.numPlans(); ++i) {
			DevelopmentPlan plan = plans.getPlan(i);
			state.copy(baseState);
			simulate(state, plan, useFood);
			plan.print();
			state.print();
			System.out.println();
		}
	}

	public void printPlan(DevelopmentPlan developmentPlan, boolean useFood) {
		SimulatedState baseState = stateStack.get(0);
		SimulatedState state = new SimulatedState();

		developmentPlan.print();
		state.copy(baseState);
		// Each step is simulated on the same state, so the rounds build on one another along the
		// chain of best continuations.
		while(developmentPlan != null) {
			System.out.println("Round " + state.round);
			simulate(state, developmentPlan, useFood);

			DevelopmentPlanList nextPlans = developmentPlan.getNextPlans();
			developmentPlan = nextPlans == null ? null : nextPlans.getPlan(0);

			state.print();
		}

		System.out.println();
	}

	public void logPlans(GameModel game, Player player, DevelopmentPlanList bestPlans, int numPlansToPrint) {
		if (bestPlans == null || bestPlans.isEmpty()) {
			logger.info("AI: " + player + " has no plan.");
			return;
		}

		// For each of the top plans, logs the plan and then its chain of best continuations.
		for (int i = 0, min = Math.min(numPlansToPrint, bestPlans.numPlans()); i < min; ++i) {
			DevelopmentPlan plan = bestPlans.getPlan(i);

			logger.info("AI: " + player.getName() + " Plan: " + plan);

			DevelopmentPlanList nextPlans = plan.getNextPlans();
			while (nextPlans != null && !nextPlans.isEmpty()) {
				plan = nextPlans.getPlan(0);
				logger.info("AI:\tNext: " + plan.toString());

				nextPlans = plan.getNextPlans();
			}
		}
	}
}
