/*
 * Keeps a fixed-capacity, best-first ranking of development plans ordered by PointComparator. Its
 * slots are preallocated plans that insert overwrites by copying, so callers can keep reusing
 * their own scratch plan. numPlans marks how many slots are live, and clear only resets that
 * count. PointComparator ranks a plan by the points of its chain of best continuations plus a
 * weight for the resource on its claimed tile. It then breaks ties by immediate points, then by
 * the claimed tile's yield, then by distance from a start tile.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class DevelopmentPlanList {
	private ArrayList<DevelopmentPlan> plans;
	private int numPlans;
	private final PointComparator pointComparator;

	/**
	 * Capacity zero, so insert never stores a plan in this list.
	 */
	public DevelopmentPlanList() {
		this(0, new PointComparator());
	}

	DevelopmentPlanList(int maxPlans, PointComparator pointComparator) {
		plans = new ArrayList<DevelopmentPlan>(maxPlans);
		for (int i = 0; i < maxPlans; ++i) {
			DevelopmentPlan developmentPlan = new DevelopmentPlan();
			developmentPlan.initialize();
			plans.add(developmentPlan);
		}
		numPlans = 0;

		this.pointComparator = pointComparator;
	}

	/**
	 * Walks up from the worst live plan while the new plan ranks better; an equal plan stops the
	 * walk and is overwritten in place.
	 */
	boolean insert(DevelopmentPlan developmentPlan) {
		int insertIndex = -1;
		for (int i = numPlans - 1; i >= 0; --i) {
			// Compare them
			int result = pointComparator.compare(developmentPlan, plans.get(i));
			if (result < 0) {
				// developmentPlan better
				insertIndex = i;
			} else if (result == 0) {
				// An equal plan is replaced
				insertIndex = i;
				break;
			} else {
				// developmentPlan is no better
				break;
			}
		}

		// A plan no better than any live one is appended if a slot is free and rejected otherwise.
		if (insertIndex == -1) {
			if (numPlans < plans.size()) {
				plans.get(numPlans).copy(developmentPlan);
				++numPlans;
				return true;
			} else {
				return false;
			}
		} else {
			// shift the end up
			int lastIndex = numPlans < plans.size() ? numPlans++ : numPlans - 1;
			for (int i = lastIndex; i > insertIndex; --i) {
				plans.get(i).copy(plans.get(i - 1));
			}

			plans.get(insertIndex).copy(developmentPlan);
			return true;
		}
	}

	/**
	 * This changes the start point on the comparator itself, which the finder shares among all its
	 * lists.
	 */
	public void sortByDistanceTo(int x, int y) {
		pointComparator.startX = x;
		pointComparator.startY = y;
		Collections.sort(plans.subList(0, numPlans), pointComparator);
	}

	public static final class PointComparator implements Comparator<DevelopmentPlan> {
		int startX;
		int startY;
		int[] resourceWeights;

		public PointComparator() {
			setStart(0, 0);
			resourceWeights = new int[Resource.values().length];
			clearResourceWeights();
		}

		public void setStart(int x, int y) {
			startX = x;
			startY = y;
		}

		public void setResourceWeight(Resource resource, int weight) {
			if (resource != null) {
				resourceWeights[resource.ordinal()] = weight;
			}
		}

		public void clearResourceWeights() {
			for (int i = 0; i < resourceWeights.length; ++i) {
				resourceWeights[i] = 0;
			}
		}

		/**
		 * A negative result means plan1 ranks first; e.g. resulting points of 20 against 18
		 * returns -1.
		 */
		public int compare(DevelopmentPlan plan1, DevelopmentPlan plan2) {
			int plan1AdditionalPoints = 0;
			int plan2AdditionalPoints = 0;

			Resource claimResource1 = plan1.getClaimResource();
			Resource claimResource2 = plan2.getClaimResource();
			if (claimResource1 != null) {
				plan1AdditionalPoints += resourceWeights[claimResource1.ordinal()];
			}

			if (claimResource2 != null) {
				plan2AdditionalPoints += resourceWeights[claimResource2.ordinal()];
			}

			// Weights go only to the claimed tile's resource, which lets the caller favour claims
			// of a resource without changing the simulated points.
			int resultingPoints1 = plan1.getResultingPoints() + plan1AdditionalPoints;
			int resultingPoints2 = plan2.getResultingPoints() + plan2AdditionalPoints;

			if (resultingPoints1 > resultingPoints2) {
				return -1;
			} else if (resultingPoints1 < resultingPoints2) {
				return 1;
			}

			int points1 = plan1.points + plan1AdditionalPoints;
			int points2 = plan2.points + plan2AdditionalPoints;

			if (points1 > points2) {
				return -1;
			} else if (points1 < points2) {
				return 1;
			}

			PlanetTile tile1 = plan1.getClaimedTile();
			PlanetTile tile2 = plan2.getClaimedTile();
			// Plans without a claim or with an empty claimed tile count as yield 0.
			int claimYield1 = tile1 == null || claimResource1 == null ? 0 : tile1.getYieldPotential(claimResource1);
			int claimYield2 = tile2 == null || claimResource2 == null ? 0 : tile2.getYieldPotential(claimResource2);
 			if (claimYield1 > claimYield2) {
				return -1;
			} else if (claimYield1 < claimYield2) {
				return 1;
			}

			// Check for proximity
			int distance1 = tile1 == null ? Integer.MAX_VALUE : distance(startX, startY, tile1.getPosX(), tile1.getPosY());
			int distance2 = tile2 == null ? Integer.MAX_VALUE : distance(startX, startY, tile2.getPosX(), tile2.getPosY());
			if (distance1 < distance2) {
				return -1;
			} else if (distance1 > distance2) {
				return 1;
			}

			return 0;
		}

		private static int distance(int x0, int y0, int x1, int y1) {
			// Manhattan distance, the number of orthogonal steps between the two tiles.
			return (Math.abs(x1 - x0) + Math.abs(y1 - y0));
		}
	}

	public int numPlans() {
		return numPlans;
	}

	public DevelopmentPlan getPlan(int index) {
		return plans.get(index);
	}

	public boolean isEmpty() {
		return numPlans == 0;
	}

	public int indexOf(DevelopmentPlan plan) {
		for (int i = 0; i < numPlans; ++i) {
			if (plans.get(i) == plan) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		numPlans = 0;
	}

	public int getStartX() {
		return pointComparator.startX;
	}

	public int getStartY() {
		return pointComparator.startY;
	}
}
