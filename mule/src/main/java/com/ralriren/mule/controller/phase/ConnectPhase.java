/*
 * Connects the local client to the game server and shows the connection status. When the local
 * user is hosting, begin() first initializes the game model and starts a Server; it then starts a
 * client connect to the game's server address. update() polls finishConnect until it succeeds or
 * fails, and sends a JoinMessage once the connection is made. ServerInfoMessage replies either
 * close the client, when the game is full or has started without visitors, or store the player and
 * visitor counts for draw(). When a JoinMessage arrives on the hosting side, the local user
 * becomes the server user and the game moves to the lobby.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.Server;
import com.ralriren.mule.network.ServerMessageHandler;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.View;

import java.io.IOException;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;

public class ConnectPhase extends PhaseController {

	private Logger logger = Logger.getLogger("mule");
	private TCPMessage.ServerInfoMessage serverInfo;
	/**
	 * When set, this holds the failure text shown in red. It also stops any further connect or
	 * finishConnect attempts.
	 */
	private String connectFailure;

	public void begin() {
		serverInfo = null;
		connectFailure = null;

		// If the server started the game then this phase is used to initialize
		// the server.
		if (controller.getUserInfo().isServer()) {
			initializeGame();

			// A hosting failure is recorded in connectFailure, so the client connect below is
			// skipped.
			try {
				controller.setServer(new Server(new ServerMessageHandler()));
			} catch (MuleException e) {
				connectFailure = e.getMessage();
				logger.severe(e.getMessage());
			}
		}

		// Connect with either the separate game server or the local server.
		if (connectFailure == null) {
			try {
				controller.getClient().connect(model.getGameInfo().getServerAddress());
			} catch (MuleException e) {
				// Some exceptions have no message; the exception's simple class name is shown
				// instead.
				connectFailure = e.getMessage() != null ? e.getMessage() : e.getClass()
						.getSimpleName();
				logger.warning("Client failed to connect to server: " + connectFailure);
			}
		}

		view.setHUDEnabled(false);
	}

	public Transition end() {
		serverInfo = null;
		return null;
	}

	public void timerFinished(NetworkTimer timer) {
		// This phase does not have a timer finished event.
	}

	public void draw() {
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		View.TextStyle styleBig = View.TextStyle.BIG;
		View.TextStyle styleDisplay = View.TextStyle.DISPLAY;

		if (serverInfo == null) {
			long frame = controller.getFrame();
			String connectingMessage = null;
			// The dots cycle every 200 frames, adding one dot every 40 frames. For example, frame
			// 250 becomes 50, which shows "Connecting.".
			frame = frame % 200;
			if (frame < 40) {
				connectingMessage = "Connecting";
			} else if (frame < 80) {
				connectingMessage = "Connecting.";
			} else if (frame < 120) {
				connectingMessage = "Connecting..";
			} else if (frame < 160) {
				connectingMessage = "Connecting...";
			} else {
				connectingMessage = "Connecting....";
			}
			// The x position is based on the width of "Connecting" without dots, so the word stays
			// in place while dots are added to its right.
			styleBig.print(connectingMessage, 320 - styleBig.getWidth("Connecting") / 2, 100);
		} else {
			styleBig.printCentered("Awaiting Game State", 320, 100);
			styleDisplay.printCentered("PLAYERS: " + serverInfo.numPlayers, 320, 210);
			styleDisplay.printCentered("VISITORS: " + serverInfo.numSpectators, 320, 230);
		}

		String address = model.getGameInfo().getServerAddress();
		styleDisplay.printCentered("ADDRESS: " + address, 320, 150);

		if (connectFailure != null) {
			styleDisplay.printCentered("CONNECTION FAILED", Color.red, 320, 170);
			styleDisplay.printCentered(connectFailure, Color.red, 320, 190);
		}
	}

	public void update(GameInput input) {
		Client client = controller.getClient();
		// Polling continues only while the client is unconnected and no failure has been recorded.
		// A JoinMessage is sent on the call where finishConnect returns true.
		if (!client.isConnected() && connectFailure == null) {
			try {
				if (client.finishConnect()) {
					sendJoin();
				}
			} catch (IOException e) {
				connectFailure = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
				logger.severe(e.getMessage());
			}
		}
	}

	private void sendJoin() {
		Client client = controller.getClient();
		UserInfo userInfo = controller.getUserInfo();
		TCPMessage.JoinMessage message = new TCPMessage.JoinMessage(userInfo.getUserId(), userInfo.getName(), userInfo
				.getRace());
		client.sendTCP(message);
	}

	public void apply(TCPMessage.ServerInfoMessage message) {
		if (message.gameStarted && !message.allowSpectators) {
			controller.requestClose("Game has started and visitors\nare not allowed to join.", false);
			return;
		}
		// Players and visitors together are checked against the user limit. With a limit of 8, 5
		// players plus 3 visitors already counts as full.
		int connectedUsers = message.numPlayers + message.numSpectators;
		if (connectedUsers >= Properties.mule.maxNumUsers) {
			controller.requestClose("Game is full", false);
			return;
		}

		serverInfo = message;
	}

	public void apply(TCPMessage.JoinMessage message) {
		// This acts only on the hosting side, and only once the local user exists in the model.
		// That user becomes the server user, and the lobby starts at once.
		if (controller.isServer() && model.getMyUser() != null) {
			model.setServerUser(model.getMyUser());
			model.setNextPhase(Phase.GAME_LOBBY);
			model.forceUsersReady();
			controller.beginNextPhase();
		}
	}

	private void initializeGame() {
		model.initializeGame();
	}
}
