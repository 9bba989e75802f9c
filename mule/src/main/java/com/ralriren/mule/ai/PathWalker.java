/*
 * Drives an avatar along a PathFinder path by handing runs of path nodes to a
 * TargetPlayerController, which steers toward each queued position. setPath resets the walk, and
 * update must then run every tick. A run stops wherever a node's inShop flag differs from the
 * avatar's. That boundary is crossed by pressing one direction on the shared PlayerControllerState
 * until the avatar's shop status flips, and then the next run is queued.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.controller.TargetPlayerController;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.map.PlanetMap;

/**
 * Walks a path using a TargetPlayerController. Provides methods for walking and
 * setting paths. Leaving and entering the shop is handled as a special case.
 */
public class PathWalker {
    private Avatar avatar;
    private PathFinder.Path path;
    /**
     * Index of the next node not yet given to the controller; it equals path.size() once every
     * node is queued.
     */
    private int pathIndex;
    private boolean completed;
    /**
     * Shared with targetController, so shop-crossing presses and the controller's steering write
     * to the same state.
     */
    private PlayerControllerState state;
    private TargetPlayerController targetController;
    public PathWalker(Avatar avatar, PlayerControllerState state) {
        this.avatar = avatar;
        this.state = state;
        targetController = new TargetPlayerController(avatar, state);
        targetController.setTargetRadius(1.f);
    }
    
    public void setPath(PathFinder.Path path) {
        this.path = path;
        pathIndex = 0;
        // Targets from a previous path are dropped here, so the avatar does not keep walking the
        // old route.
        targetController.clearTargets();
        if (path == null) {
            completed = true;
            return;
        } else {
            completed = false;
        }
        addTargetsFromPath();
    }
    
    public PathFinder.Path getPath() {
        return path;
    }
    
    public void update(PlanetMap map, Shop shop) {
        targetController.update();
        if (targetController.numTargets() == 0) {
            // Completion needs both conditions: every node queued and the controller's queue
            // drained.
            if (pathIndex == path.size()) {
                completed = true;
            } else { 
                PathFinder.PathNode target = path.get(pathIndex);
                // Example: path [outside, outside, shop] with the avatar outside. The first run
                // queues two nodes and leaves pathIndex at 2. Once they are reached, this branch
                // presses toward the shop centre each tick until the avatar is inside, and then
                // the last else queues the final node.
                if (avatar.isInShop() && !target.inShop) {
                    // leave shop
                    float dx = avatar.getPosition().x - shop.getWidth()/2;
                    float dy = avatar.getPosition().y - shop.getHeight()/2;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx < 0) {
                            state.setLeft(true);
                        } else {
                            state.setRight(true);
                        }
                    } else {
                        if (dy < 0) {
                            state.setUp(true);
                        } else {
                            state.setDown(true);
                        }
                    }
                } else if (!avatar.isInShop() && target.inShop) {
                    // enter shop
                    float dx = map.getShopCenter().x - avatar.getPosition().x;
                    float dy = map.getShopCenter().y - avatar.getPosition().y;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx < 0) {
                            state.setLeft(true);
                        } else {
                            state.setRight(true);
                        }
                    } else {
                        if (dy < 0) {
                            state.setUp(true);
                        } else {
                            state.setDown(true);
                        }
                    }
                } else {
                    // Shop status already matches the next node, so its run can be queued as
                    // ordinary targets.
                    addTargetsFromPath();
                }
            }
        }
    }
    
    /**
     * Attempts to add targets to the targetController from path.
     */
    private void addTargetsFromPath() {
        while (pathIndex < path.size()) {
            PathFinder.PathNode target = path.get(pathIndex);
            // The run ends at the first node on the other side of the shop boundary; update
            // handles that crossing.
            if (avatar.isInShop() != target.inShop) {
                break;
            }
            targetController.addTarget(target.pos);
            ++pathIndex;
        }
    }
    
    public boolean isCompleted() {
        return completed;
    }
}
