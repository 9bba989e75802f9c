/*
 * Runs the development phase for one player at a time, in the development order. begin() sets up
 * the player order and selects the first player only when there is no current player. Once the
 * countdown ends, a timer is started with that player's development time. The turn is finished
 * when that timer finishes, and the outro can start once the player's avatar is in the shop. After
 * the last player the game moves to colony event A; otherwise it moves to a player event.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.logging.Logger;

public class DevelopmentPhaseSingle extends AbstractDevelopmentPhase {

	private static Logger logger = Logger.getLogger("mule");

	private boolean drawMiniAvatar;

	public void begin() {
		// The order is set up only when no player is current, so later calls keep the current
		// player.
		if (!model.getDevelopment().hasCurrentPlayer()) {
			model.getDevelopment().setPlayerOrder();
			model.getDevelopment().nextPlayer();
		}

		Player player = currentPlayer();
		logger.info("Developing player: " + player);

		beginDevelopment(player);
		// A small avatar is drawn at the shop centre until the shop is first hidden.
		drawMiniAvatar = true;
	}

	public void draw() {
		prepareDrawActors(false, false);
		drawDevelopment();
	}

	protected void drawMap() {
		if (drawMiniAvatar) {
			Vec2 center = model.getMap().getShopCenter();
			Avatar avatar = currentPlayer().getAvatar();
			view.getActorPainter().drawMini(avatar, center);
		}
	}

	/**
	 * Hiding the shop clears drawMiniAvatar, and showing the shop does not set it again.
	 */
	protected void onShowShop(boolean shown) {
		if (!shown) {
			drawMiniAvatar = false;
		}
	}

	public void updateUsers(GameInput input) {
		updatePlayer(currentPlayer());
	}

	protected void countdownFinished() {
		float developmentTime = currentPlayer().getDevelopmentTime();
		// The player's own development time sets how long the turn lasts.
		model.getDevelopment().getDevelopmentTimer().start(developmentTime);
	}

	protected boolean isDevelopmentFinished() {
		if (model.getDevelopment().getDevelopmentTimer().isFinished()) {
			return true;
		}
		return false;
	}

	protected boolean canStartOutro() {
		Player player = currentPlayer();
		Avatar avatar = player.getAvatar();
		return avatar.isInShop();
	}

	private Player currentPlayer() {
		return model.getDevelopment().getCurrentPlayer();
	}

	public Transition end() {
		endDevelopment();
		return null;
	}

	protected void setNextPhase() {
		if (model.getDevelopment().isLastPlayer()) {
			model.setNextPhase(Phase.COLONY_EVENT_A);
		} else {
			model.setNextPhase(Phase.PLAYER_EVENT);
		}
	}
}
