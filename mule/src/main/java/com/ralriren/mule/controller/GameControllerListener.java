/*
 * Callbacks through which GameController reports chat, game start and end, phase ends and model
 * changes to other program parts.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.model.GameModel;

public interface GameControllerListener {

	void startChat();

	void gameStarted();

	void chatMessageUser(String text, int userNumber);

	void chatMessageSystem(String message, String playerName, int colorIndex);

	void setGameModel(GameModel model);

	void sendChatLog(long gameId);

	void phaseEnded();

	void gameEnded();
}
