/*
 * Drives reconnection after the link to the game server is lost. begin stores the model,
 * controller and view, keeps the current client id and starts a connection attempt. Each later
 * call to update retries with a new Client once the retry time has passed. When a connection
 * completes, update sends a ReconnectJoinMessage carrying the saved id. draw shows the known users
 * and a status line, and it uses the model and view that begin sets, so begin must run first.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.ClientId;
import com.ralriren.mule.network.MessageReceiver;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.ReconnectPainter;
import com.ralriren.mule.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class ReconnectController2 extends MessageReceiver {

	private static final Logger logger = Logger.getLogger("mule");
	private GameModel model;
	private GameController controller;
	private View view;
	
	private boolean enabled;
	
	private ClientId clientId;
	
	private long retryConnectTime;
	private int numRetryConnection;
	
	public ReconnectController2(GameController controller) {
		this.controller = controller;
		enabled = false;
	}
	
	public void begin(GameModel model, GameController controller, View view) {
		this.model = model;
		this.controller = controller;
		this.view = view; 
		
		logger.info("Reconnecting");
		enabled = true;
		retryConnectTime = 0;
		numRetryConnection = 0;
		
		// Read before connect, because connect closes this client and installs a new one, and this
		// id is what the reconnect message carries.
		clientId = controller.getClient().getClientId();
		
		connect();
	}

	private Client connect() {
		// Aloitetaan uudelleen yhdistely
		controller.getClient().close();
		Client client = new Client();
		controller.setClient(client);
		try {
			client.connect(model.getGameInfo().getServerAddress());
		} catch (MuleException e) {
			logger.severe(e.toString());
		}
		// Retry the connection after 7 seconds.
		retryConnectTime = System.currentTimeMillis() + Properties.mule.retryConnectTime;
		// Counts attempts for the status text; after three attempts, for example, draw shows
		// "Connecting (3) ...".
		numRetryConnection++;
		return client;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void update(GameInput input) {
	
		Client client = controller.getClient();

		if (!client.isConnected()) {
			
			if (System.currentTimeMillis() > retryConnectTime) {
				connect();
			}			
			
			try {
				// finishConnect is polled on each update until it reports success, and the join
				// message goes out on that same call.
				if(client.finishConnect()) {
					// Connect successful.
					client.sendTCP(
							new TCPMessage.ReconnectJoinMessage(clientId));
				}
			} catch (IOException e) {
				logger.severe(e.toString());
			}
		}
	}
	
	private void end() {
		enabled = false;
		model = null;
		view = null;
		controller = null;
	}
	
	public void draw() {
		Client client = controller.getClient();
		ReconnectPainter painter = view.getReconnectPainter();
		painter.draw(model.getUsers(), new ArrayList<>());
			
		if (!client.isConnected()) {
			painter.drawStatus("Connecting (" + numRetryConnection + ") ...");
		}
		else {
			painter.drawStatus("Awaiting game state");
		}
	}
	
}
