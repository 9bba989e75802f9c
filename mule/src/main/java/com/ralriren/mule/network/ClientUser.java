/*
 * Holds a user number and a player-or-spectator flag that can change later; both string forms show
 * it, so user 3 as a player prints "Player 3" and "P3".
 */
package com.ralriren.mule.network;

public class ClientUser {
	
	private int		userNumber;
	private boolean isPlayer;
	
	public ClientUser(int userNumber, boolean isPlayer) {
		this.userNumber = userNumber;
		this.isPlayer = isPlayer;
	}
	
	public int getUserNumber() {
		return userNumber;
	}
	
	public boolean isPlayer() {
		return isPlayer;
	}
	
	public void setPlayer(boolean isPlayer) {
		this.isPlayer = isPlayer;
	}
	
	@Override
	public String toString() {
		return isPlayer ? "Player " + userNumber : "Spectator " + userNumber;
	}
	
	public String toShortString() {
		return isPlayer ? "P" + userNumber : "S" + userNumber;
	}
}
