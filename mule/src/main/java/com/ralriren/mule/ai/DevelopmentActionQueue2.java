/*
 * Runs one AI's development actions in order. Each update begins the action at the head of the
 * queue, removes it and notifies listeners once it is complete, and otherwise advances it one
 * step. Game events reach the current action through catchWampus and assay, which act only when
 * the current action is of the matching type. currentAction records which action has already been
 * begun, so clearActions and poll reset it and the next head is begun fresh.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Logger;

public class DevelopmentActionQueue2 {
    private static final Logger logger =
            Logger.getLogger("mule");

    private final Player myPlayer;
    private final LinkedList<DevelopmentAction> actionQueue;
    private DevelopmentAction currentAction = null;
    private final ArrayList<ActionQueueListener> listeners;

    public DevelopmentActionQueue2(Player player) {
        myPlayer = player;
        actionQueue = new LinkedList<DevelopmentAction>();
        listeners = new ArrayList<ActionQueueListener>();
    }

    public void addAction(DevelopmentAction action) {
        logger.info("AI: " + myPlayer.getName() + " Queue: " +
                            action.getClass().getSimpleName());
        actionQueue.add(action);
    }

    public void clearActions() {
        currentAction = null;
        actionQueue.clear();
    }

    public boolean isEmpty() {
        return actionQueue.isEmpty();
    }

    /**
     * Drops the head without notifying listeners. The following update calls begin on the new
     * head.
     */
    public DevelopmentAction poll() {
        currentAction = null;
        return actionQueue.poll();
    }

    public DevelopmentAction getCurrentAction() {
        return currentAction;
    }

    public void update(GameModel gameModel, long timeStep) {
        DevelopmentAction action = null;
        // Completed actions are removed one after another within a single call, so a run of
        // finished actions such as NullAction clears in one update. The loop stops at the first
        // unfinished action, after giving it one update.
        while ((action = actionQueue.peek()) != null) {
            // Compared by identity, so begin runs once for as long as the same action stays
            // current at the head.
            if (action != currentAction) {
                currentAction = action;
                logger.info("AI: " + myPlayer.getName() + " Action: " +
                                    action.getClass().getSimpleName());
                action.begin(gameModel, timeStep);
            }
            if (action.isCompleted()) {
                action = actionQueue.poll();
                currentAction = null;
                for (ActionQueueListener listener : listeners) {
                    listener.actionComplete(gameModel, action);
                }
            }
            else {
                action.update(gameModel, timeStep);
                break;
            }
        }
    }

    public void addListener(ActionQueueListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ActionQueueListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * A current CatchWampus hears about any player's catch. Other actions react only to a catch by
     * this AI's own player, and a ClickTile then gets another press.
     */
    public void catchWampus(Player player, WampusMenu menu) {
        if (currentAction != null) {
            if (currentAction instanceof DevelopmentAction.CatchWampus) {
                ((DevelopmentAction.CatchWampus) currentAction).caughtWampus(player, menu);
            }
            else if (player == myPlayer) {
                if (currentAction instanceof DevelopmentAction.ClickTile) {
                    ((DevelopmentAction.ClickTile) currentAction).caughtWampus();
                }
                else {
                    logger.severe(
                            "AI: " + player.toString() +
                                    " shouldn't catch wampus during action " +
                                    currentAction.getClass()
                                                 .getSimpleName());
                }
            }
        }
    }

    public void assay(Player player) {
        // Only an assay by this AI's own player counts, and it finishes a current Assay action.
        if (currentAction != null && player == myPlayer) {
            if (currentAction instanceof DevelopmentAction.Assay) {
                ((DevelopmentAction.Assay) currentAction).assayDone();
            }
            else {
                logger.severe(
                        "AI: " + player.toString() +
                                " shouldn't assay during action " +
                                currentAction.getClass().getSimpleName());
            }
        }
    }
}
