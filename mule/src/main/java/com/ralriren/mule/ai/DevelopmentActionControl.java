/*
 * Bundles what the development actions need to drive one AI player's avatar: the player, its
 * avatar, the button state the AI writes to, the shared path graph, and a PathFinder and
 * PathWalker created here. Both findLocation overloads plan a route from the avatar's position and
 * shop status at call time. The target is either a raw position with a caller-given shop flag or a
 * graph node carrying its own flag.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Vec2;

public class DevelopmentActionControl {
    private final Player myPlayer;
    private final Avatar avatar;
    private final PlayerControllerState buttonState;
    private final PathFindingGraph pathFindingGraph;
    private final PathFinder pathFinder;
    private final PathWalker pathWalker;

    public DevelopmentActionControl(Player myPlayer,
                                    PlayerControllerState buttonState,
                                    PathFindingGraph pathFindingGraph) {
        this.myPlayer = myPlayer;
        avatar = myPlayer.getAvatar();
        this.buttonState = buttonState;
        this.pathFindingGraph = pathFindingGraph;
        pathFinder = new PathFinder();
        // The walker is given the same button state that getButtonState returns, so walking and
        // the actions' clicks all write to one object.
        pathWalker = new PathWalker(avatar, buttonState);
    }

    public PathFinder.Path findLocation(Vec2 pos, boolean inShop) {
        return pathFinder.findPath(avatar.getPosition(),
                                   avatar.isInShop(), pos, inShop,
                                   pathFindingGraph);
    }

    public PathFinder.Path findLocation(PathFindingGraph.Node node) {
        return pathFinder.findPath(avatar.getPosition(),
                                   avatar.isInShop(), node.getPos(),
                                   node.isInShop(), pathFindingGraph);
    }

    public Player getMyPlayer() {
        return myPlayer;
    }

    public Avatar getAvatar() {
        return avatar;
    }

    public PlayerControllerState getButtonState() {
        return buttonState;
    }

    public PathFindingGraph getPathFindingGraph() {
        return pathFindingGraph;
    }

    public PathFinder getPathFinder() {
        return pathFinder;
    }

    public PathWalker getPathWalker() {
        return pathWalker;
    }
}
