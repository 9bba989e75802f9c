/*
 * Holds the registered AIs and the pathfinding graph they share. AIPlayerController adds and
 * removes AIs through the package-private methods. getPathFindingGraph returns null until
 * buildPathFindingGraph has been called.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetMap;

import java.io.Serializable;
import java.util.ArrayList;

public class AISystem implements Serializable {
    private static final long serialVersionUID = 1L;
    public ArrayList<AbstractAI> ais;
    public PathFindingGraph pathFindingGraph;

    public AISystem() {
        ais = new ArrayList<AbstractAI>();
    }

    public ArrayList<AbstractAI> getAIs() {
        return ais;
    }

    void addAi(AbstractAI ai) {
        ais.add(ai);
    }

    void removeAi(AbstractAI ai) {
        ais.remove(ai);
    }

    public void buildPathFindingGraph(PlanetMap map, Shop shop) {
        pathFindingGraph = new PathFindingGraph(map, shop);
    }

    public PathFindingGraph getPathFindingGraph() {
        return pathFindingGraph;
    }
}
