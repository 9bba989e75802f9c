package com.ralriren.mule.ai;

import com.ralriren.mule.ai.simulator.DevelopmentPlan;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.view.ActorSprite.Direction;

import java.util.ArrayList;
import java.util.Collections;

public class StartDirectionChooser {
    
    /**
     * Fixed fallback order, used when the plan can't be trusted.
     */
    public static ArrayList<Direction> testDirections() {
        ArrayList<Direction> directions = new ArrayList<Direction>();
        directions.add(Direction.East);
        directions.add(Direction.South);
        directions.add(Direction.North);
        directions.add(Direction.West);
        return directions;
    }

    
    /**
     * Selects a list of directions which correspond to a path we can follow to
     * reach a plan tile.  The first direction is the best.
     * @param plan
     *            DevelopmentPlan tile for which we are aiming for.
     * @param minMules
     *            Minimum number of mule we can have in order to have confidence
     *            in our plan. Other wise if the plan is out of date or if not
     *            enough mule are present we choose an arbitrary direction.
     * @return The first direction is the best if we have enough mules and are
     *         aiming for something in the plan.
     */
    public static ArrayList<Direction> findDirections(DevelopmentPlan plan,
        PlanetMap map, Shop shop, int minMules) {
        // Too few mules in the shop, no plan, or an empty plan all give the fallback.
        if ((shop.numMules() < minMules) ||
            (plan == null) ||
            (plan.numTiles() == 0)) {
            return testDirections();
        }

        // Find direction to the target tile of the plan.
        PlanetTile start = map.getShopTile();
        // aim for the first tile of the plan if no tile has been claimed yet.
        PlanetTile topTile = plan.getClaimedTile();
        if (topTile == null) {
            topTile = plan.getTile(0);
        }
        // Worked example: dx=3, dy=-2 gives weights N=2, S=-2, E=3, W=-3. The order is then East,
        // North, South, West.
        int dx = topTile.getPosX() - start.getPosX();
        int dy = topTile.getPosY() - start.getPosY();
        
        ArrayList<WeightedDirection> wd = new ArrayList<WeightedDirection>();
        wd.add(new WeightedDirection(Direction.North, -dy));
        wd.add(new WeightedDirection(Direction.South, dy));
        wd.add(new WeightedDirection(Direction.East, dx));
        wd.add(new WeightedDirection(Direction.West, -dx));
        // Sorted by weight, highest first. Equal weights fall back to enum ordinal, so the order
        // is always deterministic.
        Collections.sort(wd);
        
        ArrayList<Direction> directions = new ArrayList<Direction>();
        for (int ii = 0; ii < 4; ii++) {
            directions.add(wd.get(ii).direction);
        }
        
        return directions;
    }
    
    private static class WeightedDirection implements Comparable<WeightedDirection> {
        public Direction direction;
        public int weight;
        
        public WeightedDirection(Direction direction, int weight) {
            this.direction = direction;
            this.weight = weight;
        }

        @Override
        public int compareTo(WeightedDirection other) {
            if (weight > other.weight) {
                return -1;
            } else if (weight < other.weight) {
                return 1;
            } else {
                if (direction.ordinal() < other.direction.ordinal()) {
                    return -1;
                } else if (direction.ordinal() > other.direction.ordinal()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
}
