/*
 * Holds a game's identity and settings as given at creation: server, names, mode, map options,
 * round count and spectator and AI options, plus an ID and a map coordinate that are set later.
 * The coordinate is one int that packs two axes, with x in the last two decimal digits and y above
 * them; getCoordX, getCoordY and coordinateToString decode it.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Settings;

import java.io.Serializable;

/**
 * Stores information about the game
 */
public class GameInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor starts gameID at 0, which matches this value.
	 */
	public static final int NO_GAME_ID = 0;

	/** Coordinate range on the x axis. */
	public static final int COORDINATE_X_SIZE = 100;
	/** Coordinate range on the y axis. */
	public static final int COORDINATE_Y_SIZE = 100;

	// The server this game is located on
	private String serverAddress;

	private String codeName;

	// The name of the game
	private String gameName;

	private long gameID;

	/**
	 * Packed as y * 100 + x; 0, the default from every constructor, does not count as a valid
	 * coordinate.
	 */
	private int coordinate;

	private GameMode mode;

	private boolean singleDevelopment;

	private boolean useRiver;

	private boolean useDeserts;
	
	// The length of the game
	private int numRounds;

	private boolean allowSpectators;

	private boolean fastAiDevelopment;

	private String mapSkinName;

	/**
	 * Short form: codeName, mode, map skin, round count and the option flags keep Java defaults
	 * (null, false, 0).
	 */
	public GameInfo(String serverAddress, String gameName) {
		this.serverAddress = serverAddress;
		this.gameName = gameName;
		coordinate = 0;
		gameID = 0;
	}

	public GameInfo(String serverAddress, String codeName, String gameName,
			GameMode mode, boolean singleDevelopment, boolean useRiver,
			boolean useDeserts, int numRounds, boolean allowSpectators, String mapSkinName) {
		this.serverAddress = serverAddress;
		// This flag is read from the global Settings at creation rather than passed in, and can be
		// changed later through setFastAiDevelopment.
		this.fastAiDevelopment = Settings.get().fastAiDevelopment;
		this.codeName = codeName;
		this.gameName = gameName;
		this.coordinate = 0;
		this.gameID = 0;
		this.mode = mode;
		this.singleDevelopment = singleDevelopment;
		this.useRiver = useRiver;
		this.useDeserts = useDeserts;
		this.numRounds = numRounds;
		this.allowSpectators = allowSpectators;
		this.mapSkinName = mapSkinName;
	}

	public GameInfo() {
		this.serverAddress = null;
		this.gameName = null;
		this.gameID = 0;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getGameName() {
		return gameName;
	}

	public boolean isFastAiDevelopment() {
		return fastAiDevelopment;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public long getGameID() {
		return gameID;
	}

	public void setGameID(long gameID) {
		this.gameID = gameID;
	}

	public GameMode getMode() {
		return mode;
	}

	public int getCoordX() {
		return coordinate % 100;
	}

	public int getCoordY() {
		return coordinate / 100;
	}

	public String getCoordinateString() {
		return coordinateToString(coordinate);
	}

	public boolean validCoordinate() {
		return validCoordinate(coordinate);
	}

	/**
	 * Zero and negative values are invalid, so the default coordinate of 0 prints as (?).
	 */
	public static boolean validCoordinate(int coord) {
		// Only positive coordinates are valid
		return coord > 0;
	}

	public static String coordinateToString(int coord) {
		if (validCoordinate(coord)) {
			// Example: 1205 gives x 5 and y 12, printed as (05.12); an x above 99 would carry into
			// y.
			int x = coord % 100;
			int y = coord / 100;
			String sx = x < 10 ? ("0"+x) : (""+x);
			String sy = y < 10 ? ("0"+y) : (""+y);
			return "(" + sx + "." + sy + ")";
		}
		return "(?)";
	}

	public void setCoordinate(int coordinate) {
		this.coordinate = coordinate;
	}

	public boolean isAllowSpectators() {
		return allowSpectators;
	}

	public String getMapSkin() {
		return mapSkinName;
	}

	public boolean isSingleDevelopment() {
		return singleDevelopment;
	}

	public boolean isDeserts() {
		return useDeserts;
	}

	public boolean isRiver() {
		return useRiver;
	}

	/**
	 * Returns the round count itself; ColonyEventGenerator uses this value directly as the round
	 * index where SHIP_RETURNS is placed.
	 */
	public int getLastRound() {
		return numRounds;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setFastAiDevelopment(boolean fastAiDevelopment) {
		this.fastAiDevelopment = fastAiDevelopment;
	}

}
