/*
 * Defines the steps an AI carries out during development. DevelopmentActionQueue2 drives each
 * step: it calls begin when the action reaches the head of the queue, then checks isCompleted and
 * calls update each frame until the action is done. All actions share one
 * DevelopmentActionControl, whose PathFinder plans a route from the avatar's current position and
 * whose PathWalker moves the avatar along that route by setting buttons. The actions differ in
 * where they send the avatar and in what counts as done. Some of them depend on the queue to
 * forward game events, such as a finished assay or a caught wampus.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Wampus;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;

public abstract class DevelopmentAction {
    /**
     * The control may be shared with other actions, so setting a path here replaces whatever path
     * its walker held.
     */
    final DevelopmentActionControl control;

    DevelopmentAction(DevelopmentActionControl control) {
        this.control = control;
    }

    abstract void begin(GameModel gameModel, long timeStep);

    abstract boolean isCompleted();

    abstract void update(GameModel gameModel, long timeStep);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Completes immediately, so the queue removes it and notifies listeners in the same update
     * without moving the avatar.
     */
    public static class NullAction extends DevelopmentAction {
        public NullAction(DevelopmentActionControl control) {
            super(control);
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
        }

        @Override
        boolean isCompleted() {
            return true;
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
        }
    }

    public static class GoToMuleStore extends DevelopmentAction {
        public GoToMuleStore(DevelopmentActionControl control) {
            super(control);
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            PathFindingGraph.Node muleStoreNode =
                    control.getPathFindingGraph().getMuleStoreNode();
            PathFinder.Path pathToMuleStore = control.findLocation(muleStoreNode);
            control.getPathWalker().setPath(pathToMuleStore);
        }

        @Override
        boolean isCompleted() {
            // Done when the walker finishes the path planned in begin; update only advances the
            // walker.
            return control.getPathWalker().isCompleted();
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            control.getPathWalker().update(gameModel.getMap(),
                                           gameModel.getShop());
        }
    }

    public static class GoToOutfitStore extends DevelopmentAction {
        private Resource resource;

        public GoToOutfitStore(DevelopmentActionControl control, Resource resource) {
            super(control);
            this.resource = resource;
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            // A resource with no matching case leaves this null, and the null is handed to the
            // walker.
            PathFinder.Path pathToOutfitStore = null;
            PathFindingGraph pathFindingGraph =
                    control.getPathFindingGraph();
            switch (resource) {
                case Crystite:
                    pathToOutfitStore =
                            control.findLocation(pathFindingGraph.getCrystiteNode());
                    break;
                case Smithore:
                    pathToOutfitStore =
                            control.findLocation(pathFindingGraph.getSmithoreNode());
                    break;
                case Energy:
                    pathToOutfitStore =
                            control.findLocation(pathFindingGraph.getEnergyNode());
                    break;
                case Food:
                    pathToOutfitStore =
                            control.findLocation(pathFindingGraph.getFoodNode());
                    break;
                default:
                    break;
            }
            control.getPathWalker().setPath(pathToOutfitStore);
        }

        @Override
        boolean isCompleted() {
            return control.getPathWalker().isCompleted();
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            control.getPathWalker().update(gameModel.getMap(),
                                           gameModel.getShop());
        }

        public Resource getResource() {
            return resource;
        }
    }

    public static class GoToAssayStore extends DevelopmentAction {
        public GoToAssayStore(DevelopmentActionControl control) {
            super(control);
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            PathFindingGraph.Node assayNode =
                    control.getPathFindingGraph().getAssayNode();
            PathFinder.Path pathToAssayStore = control.findLocation(assayNode);
            control.getPathWalker().setPath(pathToAssayStore);
        }

        @Override
        boolean isCompleted() {
            return control.getPathWalker().isCompleted();
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            control.getPathWalker().update(gameModel.getMap(),
                                           gameModel.getShop());
        }
    }

    /**
     * Walks to the graph node nearest the tile, then presses the action button once per update
     * after arrival until clicks reaches numClicks. Subclasses decide when the tile counts as
     * done.
     */
    abstract static class ClickTile extends DevelopmentAction {
        protected PlanetTile tile;
        /**
         * Counts presses made so far. It starts at 0 and is lowered by caughtWampus so that one
         * press is repeated.
         */
        private int clicks;
        private int numClicks;

        ClickTile(DevelopmentActionControl control, PlanetTile tile) {
            super(control);
            this.tile = tile;
            numClicks = 1;
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            Avatar avatar = control.getAvatar();
            Vec2 avatarPos = avatar.getPosition();
            // While the avatar is in the shop, the nearest node is measured from the map's shop
            // centre instead of the avatar's position.
            if (avatar.isInShop()) {
                avatarPos = gameModel.getMap().getShopCenter();
            }
            PathFindingGraph.Node node =
                    control.getPathFindingGraph().getClosestNode(tile, avatarPos.x, avatarPos.y);
            // The node is planned as a target outside the shop (false), regardless of the node's
            // own flag.
            PathFinder.Path pathTo = control.findLocation(node.getPos(), false);
            control.getPathWalker().setPath(pathTo);
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            PathWalker pathWalker = control.getPathWalker();
            pathWalker.update(gameModel.getMap(), gameModel.getShop());
            if (pathWalker.isCompleted()) {
                // numClicks is only ever set to 1, so arrival produces one press. Another press
                // happens only after caughtWampus lowers clicks.
                if (clicks < numClicks) {
                    control.getButtonState()
                           .setActionButtonPressed(true);
                    clicks++;
                }
            }
        }

        /**
         * The queue calls this when this AI's own player catches the wampus while a ClickTile is
         * current. Lowering the count lets update press once more.
         */
        void caughtWampus() {
            clicks--;
        }

        public PlanetTile getTile() {
            return tile;
        }
    }

    public static class ClaimTile extends ClickTile {
        public ClaimTile(DevelopmentActionControl control, PlanetTile tile) {
            super(control, tile);
        }

        @Override
        boolean isCompleted() {
            // Done as soon as the tile has any owner, not necessarily this AI's player.
            return tile.getOwner() != null;
        }
    }

    public static class PlaceMule extends ClickTile {
        public Resource targetResource;

        public PlaceMule(DevelopmentActionControl control, PlanetTile tile,
                         Resource targetResource) {
            super(control, tile);
            this.targetResource = targetResource;
        }

        @Override
        boolean isCompleted() {
            // Done when the tile's resource matches targetResource. Until then, update keeps
            // running the walker and the press logic.
            return targetResource ==
                    PlanetTile.getResourceFromTile(tile);
        }
    }

    public static class CatchWampus extends DevelopmentAction {
        /**
         * The last wampus position a route was planned to. It starts at (-1,-1) and is updated in
         * place by findWampus.
         */
        private Vec2 pos = new Vec2(-1, -1);
        private boolean clicked = false;
        private boolean done = false;
        private WampusMenu menu;

        public CatchWampus(DevelopmentActionControl control) {
            super(control);
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            Wampus wampus = gameModel.getWampus();
            // A dead wampus ends the action at once. If the wampus has not yet appeared, update
            // plans the route once it does.
            if (wampus.isDead()) {
                done = true;
            }
            else if (wampus.hasAppeared()) {
                findWampus(gameModel);
            }
        }

        @Override
        boolean isCompleted() {
            return done;
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            Wampus wampus = gameModel.getWampus();

            if (!wampus.hasAppeared()) return;

            // If the wampus is no longer at the planned spot, the route is replanned and the
            // arrival press is made available again.
            if (!wampus.getPos().equals(pos)) {
                findWampus(gameModel);
                clicked = false;
            }
            PathWalker pathWalker = control.getPathWalker();
            pathWalker.update(gameModel.getMap(), gameModel.getShop());
            if (pathWalker.isCompleted()) {
                // The first press on arrival is made once per planned target; the second is made after
                // caughtWampus supplies a menu whose intro has finished, and that ends the action.
                if (!clicked) {
                    clicked = true;
                    control.getButtonState()
                           .setActionButtonPressed(true);
                }
                if (!done && menu != null &&
                        menu.isIntroComplete()) {
                    control.getButtonState()
                           .setActionButtonPressed(true);
                    done = true;
                }
            }
        }

        private void findWampus(GameModel gameModel) {
            pos.set(gameModel.getWampus().getPos());
            PathFinder.Path pathTo = control.findLocation(pos, false);
            control.getPathWalker().setPath(pathTo);
        }

        /**
         * The menu is stored whichever player made the catch, because the queue forwards any catch
         * to a current CatchWampus. Another player's catch therefore also leads to the second
         * press and to done once the menu intro is complete.
         */
        void caughtWampus(Player player, WampusMenu menu) {
            this.menu = menu;

        }
    }

    /**
     * Completes only when the queue calls assayDone. The queue does this when this AI's own player
     * assays while the action is current.
     */
    public static class Assay extends ClickTile {
        private boolean done;

        public Assay(DevelopmentActionControl control, PlanetTile tile) {
            super(control, tile);
            done = false;
        }

        @Override
        boolean isCompleted() {
            return done;
        }

        void assayDone() {
            done = true;
        }
    }

    public static class GoToPub extends DevelopmentAction {
        public GoToPub(DevelopmentActionControl control) {
            super(control);
        }

        @Override
        void begin(GameModel gameModel, long timeStep) {
            PathFindingGraph.Node pubNode =
                    control.getPathFindingGraph().getPubNode();
            PathFinder.Path pathToPub = control.findLocation(pubNode);
            control.getPathWalker().setPath(pathToPub);
        }

        @Override
        boolean isCompleted() {
            // Done when the player has gambled, not on arrival. Until then, update keeps calling
            // the walker.
            return control.getMyPlayer().hasGambled();
        }

        @Override
        void update(GameModel gameModel, long timeStep) {
            control.getPathWalker().update(gameModel.getMap(),
                                           gameModel.getShop());
        }
    }
}
