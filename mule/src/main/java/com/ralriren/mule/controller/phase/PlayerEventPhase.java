/*
 * Shows one player's random event before that player's development turn. Begin picks the next
 * player in development order and asks the event generator for an event. The intro timer then
 * either applies the event and scrolls its message or, with no event, waits five time units. When
 * the scroll or the wait is over, finished is set, and the blinker listener moves on to
 * development at the next invisible blink. First, the server aligns the fast AI development flag
 * with its settings through GameSettingsMessage.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.PlayerEvent;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.network.TCPMessage.GameSettingsMessage;
import com.ralriren.mule.network.TCPMessage.ReadyMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.ActorSprite.Direction;
import com.ralriren.mule.view.BlinkerListener;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.MessagePainter.ScrollingTerminalMessageListener;
import com.ralriren.mule.view.Transition;

import java.util.logging.Logger;

public class PlayerEventPhase extends PhaseController {

private static Logger logger = Logger.getLogger("mule");

private Player eventPlayer;
private PlayerEvent event;
private boolean finished = false;

@Override
public void begin()
{
	controller.checkClientSynchronization();
	if (controller.isServer()) {
		// Only the server compares the game's flag with its local settings and broadcasts a
		// change; apply(GameSettingsMessage) stores the new value.
		if (model.getGameInfo().isFastAiDevelopment() != Settings.get().fastAiDevelopment) {
			logger.info("Switching fast AI development");
			controller.getClient().sendTCP(new GameSettingsMessage(Settings.get().fastAiDevelopment));
		}
	}
	view.fadeTerminalMessage();
	introTimer.reset();
	finished = false;
	// A new player order is built only when the development round has no current player.
	if (!model.getDevelopment().hasCurrentPlayer()) {
		model.getDevelopment().setPlayerOrder();
	}
	eventPlayer = model.getDevelopment().nextPlayer();
	event = model.getPlayerEventGenerator().nextEvent(eventPlayer, model);
	eventPlayer.getAvatar().getSmallSprite().setDirection(Direction.South);

	// Without an event, the player's food is used here; with one, end uses it, so food is used
	// once either way.
	if (event == null) {
		logger.info("No player event for " + eventPlayer + " (rank " + eventPlayer.getRank() + ")");
		blink();
		view.setTitle("Development #" + model.getRound());
		view.fadeTerminalMessage();
		SoundPlayer.get().playBeginPhase();
		introTimer.start(5f);
		eventPlayer.useFood(model.getRound());
	} else {
		logger.info("Event player: " + eventPlayer + " (rank " + eventPlayer.getRank() + ")");
		logger.info("Event: " + event.toString());
		// A zero-length intro lets the event apply on the next update.
		introTimer.start(0f);
	}
}

private Timer introTimer = new Timer()
{
	@Override
	public void finished()
	{
		// The event takes effect only here, and finished waits for the scrolling message to end.
		if (event == null) {
			finished = true;
		} else {
			String eventMessage = model.getPlayerEventGenerator().apply(event, eventPlayer, model);
			logger.info("Event Message: " + eventMessage);
			String scrollMessage = "* * * * " + eventPlayer.getName() + " - " + eventMessage + " * * * *";
			view.setScrollingTerminalMessage(scrollMessage, eventPlayer, new ScrollingTerminalMessageListener()
			{

				@Override
				public void finished()
				{
					finished = true;
				}
			});
			blink();
			view.setTitle("Player Event #" + model.getRound());
			if (event.isGood()) {
				SoundPlayer.get().playPlayerMessageGood();
			} else {
				SoundPlayer.get().playPlayerMessageBad();
			}
		}
	}
};

private void blink()
{
	view.getGlobalBlinker().addListener(blinkerListener);
	// Clears the event player's continue flag while the blinker is shown and the player blinks on
	// the map.
	eventPlayer.setContinue(false);
	view.getGlobalBlinker().setVisible(true);
	view.getMapPainter().setBlinkingPlayer(eventPlayer);
}

@Override
public void draw()
{
	view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
	// The mini avatar is hidden for an AI player in fast development mode.
	if (!eventPlayer.isAiPlayer() || !model.getGameInfo().isFastAiDevelopment()) {
		Vec2 shopCenter = model.getMap().getShopCenter();
		Avatar avatar = eventPlayer.getAvatar();
		view.getActorPainter().drawMini(avatar, shopCenter);
	}
	if (event == null) {
		view.drawTimer(eventPlayer.getDevelopmentTime());
	}
}

@Override
public Transition end()
{
	if (event != null) {
		eventPlayer.useFood(model.getRound());
	}
	eventPlayer = null;
	event = null;
	return null;
}

@Override
public void timerFinished(NetworkTimer timer)
{
}

@Override
public void update(GameInput gameInput)
{
	introTimer.tick(Properties.mule.delta);
}

BlinkerListener blinkerListener = new BlinkerListener()
{

	@Override
	public void blink(boolean visible)
	{
		// Leaving on an invisible blink after finished lets the blink end before the phase
		// changes; removing the listener prevents a second call.
		if (finished && !visible) {
			view.getGlobalBlinker().removeListener(this);
			goToNextPhase();
		}
	}

};

private void goToNextPhase()
{
	// AI players use the fast development phase when that mode is on; each local user then signals
	// ready with the current frame.
	if (eventPlayer.isAiPlayer() && model.getGameInfo().isFastAiDevelopment()) {
		model.setNextPhase(Phase.FAST_DEVELOPMENT);
	} else {
		model.setNextPhase(Phase.DEVELOPMENT);
	}
	for (User user : model.getLocalUsers()) {
		user.send(controller.getClient(), new ReadyMessage(controller.getFrame()));
	}
}

@Override
public void apply(GameSettingsMessage message)
{
	logger.info("Setting fast AI development: " + message.fastAIDevelopment);
	model.getGameInfo().setFastAiDevelopment(message.fastAIDevelopment);
}

}
