/*
 * Lists the two game modes, each with a display name, a description and a cap on computer players,
 * and maps a lowercase identifier back to its mode.
 */
package com.ralriren.mule.model;

public enum GameMode {
	TOURNAMENT("Tournament", "Requires 2 or more human players", 2), TRAINING("Training",
			"Allows up to 4 computer players", 4);

	private final String name;
	private final String description;
	private final int maxNumAi;

	private GameMode(String name, String description, int maxNumAi) {
		this.name = name;
		this.description = description;
		this.maxNumAi = maxNumAi;
	}

	@Override
	public String toString() {
		return name;
	}

	public String getIdentifier() {
		return name.toLowerCase();
	}

	public String getDescription() {
		return description;
	}

	public int maxNumAi() {
		return maxNumAi;
	}

	/**
	 * Matching is exact and case-sensitive on the lowercased name: "training" gives TRAINING,
	 * while "Training" or an unknown string gives null.
	 */
	public static GameMode get(String s) {
		for (GameMode mode : GameMode.values()) {
			if (mode.getIdentifier().equals(s)) {
				return mode;
			}
		}
		return null;
	}
}
