/*
 * Records one candidate move as an ordered list of tiles, each paired with the resource to install
 * there (null meaning the tile is left empty), together with the points the simulation produced
 * and the follow-up plans searched after it. At most one entry is the claimed tile, stored as an
 * index into the arrays. Instances are pooled and reused: initialize resets the counters, and copy
 * overwrites this plan with another while sharing, not duplicating, its next-plans list.
 * getResultingPoints scores the whole line of play by following the first next plan down the
 * chain.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;

public final class DevelopmentPlan {
	/**
	 * Capacity of the tile and resource arrays; developMyTile does no bounds check, so a plan can
	 * hold at most this many entries.
	 */
	static final int MAX_NUM_TILES = 16;

	/**
	 * Index into tiles of the claimed tile, or -1 after initialize when the plan claims nothing.
	 */
	private int claimedTile;
	int numTiles;
	private PlanetTile[] tiles;
	private Resource[] resources;
	int points;
	private DevelopmentPlanList nextPlans;

	public DevelopmentPlan() {
		tiles = new PlanetTile[MAX_NUM_TILES];
		resources = new Resource[MAX_NUM_TILES];
	}

	public PlanetTile getClaimedTile() {
		if (claimedTile < 0) {
			return null;
		}
		return tiles[claimedTile];
	}

	void initialize() {
		claimedTile = -1;
		numTiles = 0;
		points = 0;
	}

	void copy(DevelopmentPlan other) {
		claimedTile = other.claimedTile;
		numTiles = other.numTiles;
		// Only the first numTiles slots are copied; later slots keep stale entries, which every
		// reader ignores because it stops at numTiles.
		for (int i = 0; i < numTiles; ++i) {
			tiles[i] = other.tiles[i];
			resources[i] = other.resources[i];
		}
		points = other.points;
		nextPlans = other.nextPlans;
	}

	public void claimAndDevelopTile(PlanetTile tile, Resource resource) {
		// The claim points at the slot developMyTile is about to fill, so the tile passed here
		// becomes the claimed one.
		claimedTile = numTiles;

		developMyTile(tile, resource);
	}

	public void developMyTile(PlanetTile tile, Resource resource) {
		tiles[numTiles] = tile;
		resources[numTiles] = resource;
		++numTiles;
	}

	void setNextPlans(DevelopmentPlanList nextPlans) {
		this.nextPlans = nextPlans;
	}

	/**
	 * Lists keep their plans best first, so index 0 is the best continuation; e.g. a plan worth 10
	 * whose best next plan is worth 14 and has no continuation scores 14.
	 */
	int getResultingPoints() {
		if (nextPlans == null || nextPlans.isEmpty()) {
			return points;
		}

		DevelopmentPlan bestNextPlan = nextPlans.getPlan(0);
		return bestNextPlan.getResultingPoints();
	}

	public void print() {
		print(0);
	}

	private void print(int level) {
		for(int i = 0; i < level; ++i) {
			System.out.print("\t");
		}
		System.out.println(this.toString());

	    // Each continuation is printed one tab deeper than its parent, giving an indented tree.
	    if (nextPlans != null) {
			for (int i = 0; i < nextPlans.numPlans(); ++i) {
				nextPlans.getPlan(i).print(level + 1);
			}
	    }
	}

	public boolean hasNextPlans() {
		return nextPlans != null;
	}

	public DevelopmentPlanList getNextPlans() {
		return nextPlans;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		if (numTiles == 0) {
			sb.append("No tile ");
		}

		for (int i = 0; i < numTiles; ++i) {
			PlanetTile tile = tiles[i];
			Resource resource = resources[i];

			sb.append(tile.getType() + " ");

			if (resource == null) {
				sb.append("Empty ");
			} else {
				sb.append(resource + " ");
			}

			if (i == claimedTile) {
				sb.append("<claim> ");
			}

			if (resource != null) {
				// A gain is only shown for developed tiles, because an empty tile has no resource
				// to ask the yield for.
				sb.append("(+" + tile.getYieldPotential(resource)  + ") ");
			}
		}

		sb.append(points + " points");

		return sb.toString();
	}

	public int numTiles() {
		return numTiles;
	}

	public PlanetTile getTile(int index) {
		return tiles[index];
	}

	public Resource getResource(int index) {
		return resources[index];
	}

	public Resource getClaimResource() {
		if (claimedTile < 0) {
			return null;
		}
		return resources[claimedTile];
	}
}
