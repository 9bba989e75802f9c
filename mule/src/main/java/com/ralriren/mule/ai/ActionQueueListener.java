/*
 * Callback that DevelopmentActionQueue2 invokes after it removes each completed action.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.model.GameModel;

public interface ActionQueueListener {

    public abstract void actionComplete(GameModel gameModel, DevelopmentAction action);

}
