package com.ralriren.mule.model;

import java.io.Serializable;
import java.util.EnumMap;

/**
 * A user's rank and game statistics per game mode, as the master server reports them.
 */
public class UserStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int rank;
	private final EnumMap<GameMode, GameModeStatistics> modeStatistics =
			new EnumMap<GameMode, GameModeStatistics>(GameMode.class);

	public UserStatistics(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public void putGameModeStatistics(GameMode mode, GameModeStatistics statistics) {
		modeStatistics.put(mode, statistics);
	}

	/**
	 * @return null when there are no statistics for the mode.
	 */
	public GameModeStatistics getGameModeStatistics(GameMode mode) {
		return modeStatistics.get(mode);
	}

	public static class GameModeStatistics implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int gamesFinished;
		private final int gamesWon;
		private final int gamesStarted;
		private final int gamesAbandoned;
		private final int personalScore;
		private final int colonyScore;
		private final int totalScore;

		public GameModeStatistics(int gamesFinished, int gamesWon, int gamesStarted, int gamesAbandoned,
				int personalScore, int colonyScore, int totalScore) {
			this.gamesFinished = gamesFinished;
			this.gamesWon = gamesWon;
			this.gamesStarted = gamesStarted;
			this.gamesAbandoned = gamesAbandoned;
			this.personalScore = personalScore;
			this.colonyScore = colonyScore;
			this.totalScore = totalScore;
		}

		public int getGamesFinished() {
			return gamesFinished;
		}

		public int getGamesWon() {
			return gamesWon;
		}

		public int getGamesAbandoned() {
			return gamesAbandoned;
		}

		/**
		 * The share of finished games won, in whole percent; 0 with no finished games.
		 */
		public int getWinPercentage() {
			return gamesFinished == 0 ? 0 : gamesWon * 100 / gamesFinished;
		}
	}
}
