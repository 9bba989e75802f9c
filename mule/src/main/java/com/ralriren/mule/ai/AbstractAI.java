/*
 * Base class for computer players. Each instance holds the AISystem it belongs to and its own
 * PlayerControllerState, which AIPlayerController reads as the AI's button input. Subclasses
 * implement update and isThinking. The other methods are game-event hooks that do nothing unless
 * overridden, and nextDevelopmentAction returns null unless overridden.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetTile;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class AbstractAI implements Serializable {
    private static final long serialVersionUID = 1L;

    protected final AISystem aiSystem;
    /**
     * Created here and shared by reference with AIPlayerController, which clears it before each
     * update. The AI sets its button presses in this object.
     */
    protected final PlayerControllerState buttonState;

    public AbstractAI(AISystem aiSystem) {
        this.aiSystem = aiSystem;
        buttonState = new PlayerControllerState();
    }

    public abstract void update(GameModel gameModel, long timeStep);

    public abstract boolean isThinking();

    public void developmentActionCompleted(GameModel gameModel, DevelopmentAction developmentAction) {
    }

    public DevelopmentAction nextDevelopmentAction(GameModel gameModel) {
        return null;
    }

    public void beginPhase(Phase phase, GameModel gameModel) {
    }

    public void endPhase(Phase phase, GameModel gameModel) {
    }

    public void landClaimed(PlanetTile tile, GameModel gameModel) {
    }

    public void mulesChanged(Player player, GameModel gameModel) {
    }

    public void wampusCaught(Player player, GameModel gameModel, WampusMenu wampusMenu) {
    }

    public void assay(Player player, PlanetTile tile, GameModel gameModel) {
    }

    public void meteoriteStrike(PlanetTile tile) {
    }

    public void beginLandAuction(GameModel gameModel) {
    }

    public void beginAuction(GameModel gameModel) {
    }

    public void transaction(GameModel gameModel, ArrayList<Integer> buyers, ArrayList<Integer> sellers) {
    }
}
