/*
 * Runs the development phase for all players together. beginDevelopment and drawDevelopment come
 * from the base class, and this class supplies the hooks that decide how players are updated and
 * when the outro can start. A spectator's avatar is placed in the shop at the start. After the
 * countdown, a spectator can switch the shop view with button 4 until the spectator outro timer
 * finishes and closes the shop. The outro can start once every avatar is in the shop, and the next
 * phase is colony event A.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

public class DevelopmentPhaseMulti extends AbstractDevelopmentPhase {

	public void begin() {
		if (model.getMyUser().isSpectator()) {
			model.getMyPlayer().getAvatar().setInShop(true);
		}
		beginDevelopment(model.getMyPlayer());
	}

	protected void drawMap() {
		// Nothing to draw on the multiplayer development map.
	}

	protected void onShowShop(boolean shown) {
		// Nothing to do when shop is shown.
	}

	public void draw() {
		if (model.getMyUser().isSpectator()) {
			prepareDrawActors(true, false);
		} else {
			prepareDrawActors(false, false);
		}

		drawDevelopment();
	}

	public Transition end() {
		endDevelopment();
		return null;
	}

	protected void setNextPhase() {
		model.setNextPhase(Phase.COLONY_EVENT_A);
	}

	public void updateUsers(GameInput input) {
		for (Player player : model.getPlayers()) {
			updatePlayer(player);
		}

		// Toggling is allowed only for a spectator, only after the countdown, and only while the
		// outro timer is still running.
		if (model.getMyUser().isSpectator() && model.getCountdown().isFinished()
				&& !spectatorBlobOutro.isFinished()) {
			if (input.isPressed(4)) {
				showShop(!isShowShop());
			}
			spectatorBlobOutro.tick(Properties.mule.delta);
		}
	}

	protected void countdownFinished() {
		for (Player player : model.getPlayers()) {
			player.getDevelopmentTime();
		}
		if (model.getMyUser().isSpectator()) {
			view.setTerminalMessage("PRESS BUTTON TO TOGGLE VIEW");
		}
	}

	/**
	 * This returns false as soon as the player list has any entry. Only an empty list reaches the
	 * spectator outro and returns true.
	 */
	protected boolean isDevelopmentFinished() {
		for (Player player : model.getPlayers()) {
			// The development phase continues as long as there are players.
			return false;
		}

		if (model.getMyUser().isSpectator()) {
			view.fadeTerminalMessage();
			spectatorBlobOutro.start(2.0f);
		}

		return true;
	}

	/**
	 * The outro waits until every avatar is in the shop. With no players it returns true straight
	 * away.
	 */
	protected boolean canStartOutro() {
		for (Player player : model.getPlayers()) {
			Avatar avatar = player.getAvatar();
			if (!avatar.isInShop()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When the spectator outro timer finishes, it hides the shop view.
	 */
	Timer spectatorBlobOutro = new Timer() {
		@Override
		public void finished() {
			showShop(false);
		}
	};

}
