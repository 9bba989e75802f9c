/*
 * Base for each game phase's controller: set hands it the shared model, game controller and view,
 * after which the phase is driven through begin, repeated update and draw calls, and end.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.controller.GameController;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.MessageReceiver;
import com.ralriren.mule.network.TCPMessage.KickUserMessage;
import com.ralriren.mule.network.TCPMessage.TimerFinishedMessage;
import com.ralriren.mule.network.TCPMessage.UserDisconnectedMessage;
import com.ralriren.mule.network.TCPMessage.UserLeftMessage;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.Transitionable;
import com.ralriren.mule.view.View;

public abstract class PhaseController extends MessageReceiver
	implements Transitionable
{

protected GameModel model;
protected GameController controller;
protected View view;

public void set(GameModel model, GameController controller, View view)
{
	this.model = model;
	this.controller = controller;
	this.view = view;
}

public abstract void begin();

public abstract void update(GameInput gameInput);

public abstract Transition end();

public abstract void draw();

public abstract void timerFinished(NetworkTimer timer);

/**
 * These four message handlers are final and empty, so no phase can react to these messages.
 */
@Override
public final void apply(TimerFinishedMessage tmfm)
{
}

@Override
public final void apply(UserLeftMessage ulm)
{
}

@Override
public final void apply(UserDisconnectedMessage udm)
{
}

@Override
public final void apply(KickUserMessage kum)
{
}

/**
 * Optional hooks that do nothing unless a phase overrides them, as LandGrantPhase does for
 * userRemoved.
 */
public void userRemoved(User user)
{
}

public void beginTransitionComplete()
{
}

public void endTransitionComplete()
{
}

}
