/*
 * Adapts an AbstractAI to the PlayerController interface, so the game reads an AI's input the same
 * way it reads a human's buttons. The constructor registers the AI with its AISystem and keeps a
 * reference to the AI's own PlayerControllerState. Each update clears that state and then lets the
 * AI set buttons for the step, and every query method reads the result back. uninstall removes the
 * AI from the system.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.model.GameModel;

public class AIPlayerController extends PlayerController {
    private static final long serialVersionUID = 1L;

    private AbstractAI ai;
    private PlayerControllerState state;

    public AIPlayerController(AbstractAI ai) {
        this.state = ai.buttonState;
        this.ai = ai;
        this.ai.aiSystem.addAi(ai);
    }

    @Override
    public void uninstall() {
        ai.aiSystem.removeAi(ai);
    }

    public void update(GameModel gameModel, long timeStep) {
        // Clearing first means that any button the AI does not set again during this step reads as
        // released.
        state.clear();
        ai.update(gameModel, timeStep);
    }

    public boolean isUp() {
        return state.isUp();
    }

    public boolean isDown() {
        return state.isDown();
    }

    public boolean isLeft() {
        return state.isLeft();
    }

    public boolean isRight() {
        return state.isRight();
    }

    public boolean isUpPressed() {
        return state.isUpPressed();
    }

    public boolean isDownPressed() {
        return state.isDownPressed();
    }

    public boolean isLeftPressed() {
        return state.isLeftPressed();
    }

    public boolean isRightPressed() {
        return state.isRightPressed();
    }

    @Override
    public boolean isActionButtonPressed() {
        return state.isActionButtonPressed();
    }

    public boolean isActionButtonDown() {
        return state.isActionButtonDown();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    public AbstractAI getAi() {
        return ai;
    }

}
