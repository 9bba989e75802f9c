/*
 * Tracks whose turn it is during the development phase. setPlayerOrder picks a start position and
 * a direction from the shop's mule stock, and each nextPlayer call then moves one place through
 * the rank order, wrapping at either end. isLastPlayer and numPlayersLeft read the same index and
 * direction, so setPlayerOrder must run before the phase's first nextPlayer.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.util.Timer;

import java.io.Serializable;
import java.util.logging.Logger;

public class Development implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("mule");
	private GameModel model;
	private int playerIndex;
	private int order;
	private Timer developmentTimer;

	Development(GameModel model) {
		this.model = model;
		playerIndex = -1;
		order = 1;
		developmentTimer = new DevelopmentTimer();
	}

	public void setPlayerOrder() {
		int nstocks = model.getShop().numMules();
		// Reverse order when the shop is low on mules
		if (model.getShop().numMules() <= 7) {
			playerIndex = model.getPlayers().size();
			order = -1;
			logger.info("Reverse development order. " + nstocks + " mules.");
		} else {
			playerIndex = -1;
			order = 1;
			logger.info("Normal development order. " + nstocks + " mules.");
		}
	}

	public Player nextPlayer() {
		int nPlayers = model.getPlayers().size();
		playerIndex += order;
		if (playerIndex < 0) {
			playerIndex = nPlayers - 1;
		}
		if (playerIndex >= nPlayers) {
			playerIndex = 0;
		}
		logger.info("Development moving to next player: " + playerIndex);

		return getCurrentPlayer();
	}

	public boolean hasCurrentPlayer() {
		return playerIndex >= 0 && playerIndex < model.getPlayersInRankOrder().size();
	}

	public Player getCurrentPlayer() {
		return model.getPlayersInRankOrder().get(playerIndex);
	}

	public boolean isLastPlayer() {
		if (order > 0) {
			int nPlayers = model.getPlayers().size();
			return playerIndex == nPlayers-1;
		} else {
			return playerIndex == 0;
		}
	}

	/**
	 * Counts the current player too: with 4 players moving forward at index 1, 3 remain; before
	 * the first nextPlayer the index is out of range, so all 4 are counted.
	 */
	public int numPlayersLeft() {
		int nPlayers = model.getPlayers().size();
		if (!hasCurrentPlayer()) {
			return nPlayers;
		}
		if (order > 0) {
			return nPlayers - playerIndex;
		} else {
			return playerIndex + 1;
		}
	}

	public Timer getDevelopmentTimer() {
		return developmentTimer;
	}

	public float getTimeLeft() {
		// Returns whatever the timer's getTime reports.
		return developmentTimer.getTime();
	}

	private static class DevelopmentTimer extends Timer implements Serializable {
		private static final long serialVersionUID = 1L;

		public DevelopmentTimer() {
			super();
		}
	}

}
