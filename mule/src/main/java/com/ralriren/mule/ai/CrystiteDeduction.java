/*
 * Tracks what an AI has learned about the crystite level of each map tile. It keeps a lower bound
 * for every tile, plus a flag for each tile whose value is confirmed. Values are confirmed by
 * updateKnown, which reads the true level of tiles the map reports as Crystite, or by setAllKnown.
 * Each confirmation raises the bounds of nearby tiles, and extraDeduction then confirms tiles
 * whose bound falls between the values of their known neighbours. A value of 4 marks a meteor, and
 * values of 3 are counted toward revealing the whole map.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

public class CrystiteDeduction {
    private boolean[][] known;
    /**
     * Holds the confirmed value where known is set, and otherwise the best lower bound from
     * propagateLocally; 0 means nothing has been deduced.
     */
    private int[][] crystite;
    private int numX, numY;
    private int numCenters;
    private boolean allKnown;

    public CrystiteDeduction(int xSize, int ySize) {
        numX = xSize;
        numY = ySize;
        allKnown = false;

        crystite = new int[numX][numY];
        known = new boolean[numX][numY];
        numCenters = 0;

        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                crystite[x][y] = 0;
                known[x][y] = false;
            }
        }
    }

    public CrystiteDeduction(CrystiteDeduction other) {
        numX = other.numX;
        numY = other.numY;

        crystite = new int[numX][numY];
        known = new boolean[numX][numY];
        copy(other);
    }

    /**
     * Reads this instance's numX and numY, so the other grid must be at least as large.
     */
    public void copy(CrystiteDeduction other) {
        allKnown = other.allKnown;
        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                crystite[x][y] = other.crystite[x][y];
                known[x][y] = other.known[x][y];
            }
        }
    }

    public boolean isKnown(int x, int y) {
        return known[x][y];
    }

    public boolean isKnown(PlanetTile pt) {
        return known[pt.getPosX()][pt.getPosY()];
    }

    public boolean hasMeteor(PlanetTile pt) {
        return crystite[pt.getPosX()][pt.getPosY()] == 4;
    }

    public int getDeduction(PlanetTile pt) {
        return crystite[pt.getPosX()][pt.getPosY()];
    }

    public boolean isAllKnown() {
        return allKnown;
    }

    /**
     * A confirmed tile can only be overwritten with 4, so a meteor can replace an earlier reading
     * but no other value can. Returns false when the write is refused.
     */
    public boolean setKnown(int x, int y, int value) {
        if (known[x][y]) {
            if (value != 4) return false;
        }

        crystite[x][y] = value;
        known[x][y] = true;
        propagateLocally(x, y);
        if (value == 3) numCenters++;
        return true;
    }

    public boolean setKnown(PlanetTile pt, int value) {
        return setKnown(pt.getPosX(), pt.getPosY(), value);
    }


    /**
     * Raises each bound in the 5x5 square around a confirmed tile to at least value minus
     * Manhattan distance, and never lowers one. Example: a 3 at (5,5) gives (6,5) a bound of 2 and
     * (6,6) a bound of 1. The corner (7,7) gets -1, so it keeps its old value. A meteor (4)
     * spreads nothing.
     */
    public void propagateLocally(int x, int y) {
        if (!known[x][y] || crystite[x][y] == 4) return;

        for (int tx = Math.max(0, x - 2); tx < Math.min(numX, x + 3); tx++) {
            for (int ty = Math.max(0, y - 2); ty < Math.min(numY, y + 3); ty++) {
                int dist = Math.abs(x - tx) + Math.abs(y - ty);
                crystite[tx][ty] = Math.max(crystite[x][y] - dist, crystite[tx][ty]);
            }
        }
    }

    public void updateKnown(PlanetMap map) {
        if (allKnown) return;

        // Four confirmed 3s switch to revealing the whole map from its true values.
        if (numCenters == 4) {
            setAllKnown(map);
        }

        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                if (PlanetTile.getResourceFromTile(map.getTile(x, y)) == Resource.Crystite) {
                    setKnown(x, y, map.getTile(x, y).getCrystite());
                }
            }
        }

        while (extraDeduction(map)) ;
    }

    private boolean extraDeduction(PlanetMap map) {
        if (allKnown) return false;

        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                if (known[x][y]) continue;

                // These start values make a tile with no usable neighbour fail the test below,
                // because 0 never exceeds a bound of 0 or more. Meteor neighbours are ignored.
                int maxAdjacent = 0;
                int minAdjacent = 3;

                if (y != 0 && known[x][y - 1] && crystite[x][y - 1] != 4) {
                    maxAdjacent = Math.max(maxAdjacent, crystite[x][y - 1]);
                    minAdjacent = Math.min(minAdjacent, crystite[x][y - 1]);
                }
                if (y != numY - 1 && known[x][y + 1] && crystite[x][y + 1] != 4) {
                    maxAdjacent = Math.max(maxAdjacent, crystite[x][y + 1]);
                    minAdjacent = Math.min(minAdjacent, crystite[x][y + 1]);
                }
                if (x != 0 && known[x - 1][y] && crystite[x - 1][y] != 4) {
                    maxAdjacent = Math.max(maxAdjacent, crystite[x - 1][y]);
                    minAdjacent = Math.min(minAdjacent, crystite[x - 1][y]);
                }
                if (x != numX - 1 && known[x + 1][y] && crystite[x + 1][y] != 4) {
                    maxAdjacent = Math.max(maxAdjacent, crystite[x + 1][y]);
                    minAdjacent = Math.min(minAdjacent, crystite[x + 1][y]);
                }

                // A tile whose bound lies strictly between its lowest and highest known neighbour
                // is confirmed at that bound. Example: a bound of 1 with neighbours 0 and 2 gives
                // 2 > 1 and 0 < 1, so the tile becomes known as 1.
                if (maxAdjacent > crystite[x][y] && minAdjacent < crystite[x][y]) {
                    setKnown(x, y, crystite[x][y]);
                    return true;
                }
            }
        }

        return false;
    }

    public void setAllKnown(PlanetMap map) {
        // Loops over the map's size rather than numX and numY, so the map must be no larger than
        // the grid given to the constructor.
        for (int x = 0; x < map.getXSize(); x++) {
            for (int y = 0; y < map.getYSize(); y++) {
                crystite[x][y] = map.getTile(x, y).getCrystite();
                known[x][y] = true;
            }
        }

        this.allKnown = true;
    }
}
