/*
 * Applies user-related network messages to the GameModel: joins, moves between player and
 * spectator, computer players, reconnects, departures, kicks and full model replacements. Most
 * users added or changed here pass through classifyUser. It marks each one as the local user or a
 * remote one and, for players, installs an input or remote controller, so myUserNumber must be
 * known first. When a player leaves a started game, setAiPlayer hands it to a computer controller
 * instead of removing it, and on the server that controller is backed by an AI.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.ai.adam.AdamAI;
import com.ralriren.mule.ai.search.SearchAI;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Race;
import com.ralriren.mule.model.Spectator;
import com.ralriren.mule.model.User;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.MessageReceiver;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.view.GameInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

public class UserController extends MessageReceiver {

	private Logger logger = Logger.getLogger("mule");
	private GameController controller;
	private GameModel model;
	private GameInput input;
	private int myUserNumber;
	/**
	 * Names not yet given to a computer player; addAiPlayer takes one at random, and removeUser
	 * puts one back when such a player is removed before the game starts.
	 */
	private ArrayList<String> aiPlayerNames;
	
	public UserController(GameController controller, GameInput input) {
		this.controller = controller;
		this.input = input;
		this.aiPlayerNames = new ArrayList<String>();
		this.aiPlayerNames.add("<D.A.N.>");
		this.aiPlayerNames.add("<B.I.L.L.>");
		this.aiPlayerNames.add("<J.I.M.>");
		this.aiPlayerNames.add("<A.L.A.N.>");
		this.aiPlayerNames.add("<A.D.A.M.>");		
	}

	public void setModel(GameModel model) {
		this.model = model;
		
		for (User user : model.getUsers()) {
			classifyUser(user);
		}
	}
	
	public void addAiPlayer() {
		// A computer player can be requested only by a joined user before the game starts; once
		// the name list is empty the name "Computer" is used.
		if (model.getMyUser() != null && !model.isGameStarted()) {
			String joinName = "Computer";
			if (!aiPlayerNames.isEmpty()) {
				Random random = new Random();
				int index = random.nextInt(aiPlayerNames.size());
				
				joinName = aiPlayerNames.get(index);
				aiPlayerNames.remove(index);				
			}
			controller.getClient().sendTCP(new TCPMessage.AIJoinMessage(joinName));
		}
	}
	
	@Override
	public void apply(TCPMessage.ServerInfoMessage message) {
		
		// Check version
		if (!message.version.equals("1.3.1")) {
			controller.requestClose("Server has different game version.\n Your version: " + 
					"1.3.1" + "\nServer version: " + message.version, false);
			return;
		}
		
		controller.getClient().setClientId(message.clientId);
		logger.info("My client id is " + message.clientId);
		
		if (controller.isServer()) {
			controller.getServer().setServerClient(message.clientId);
		}
	}	
	
	@Override
	public void apply(TCPMessage.JoinMessage message) {
		User user = model.getUser(message.getUserNumber());
		if (user == null) {
			// Unknown users enter as spectators; a repeated join for an existing number only
			// redoes its classification.
			user = model.createSpectator(
					new User(message.userName, message.userID, message.getUserNumber(), message.race));
			if (message.serverUser) {
				model.setServerUser(user);
			}
			
			if (controller.isServer() && model.getGameInfo().getGameID() != 0) {
				controller.getMasterClient().sendUserJoin(message.userID, message.getUserNumber(), message.userName);
			}
			
			if (!message.myJoin) {
				controller.sendSystemChatMessage("%s visits", user);
			}
		}
		
		// Set before classifyUser below, so the local join is classified as the local user.
		if (message.myJoin) {
			myUserNumber = message.getUserNumber();
		}

		classifyUser(user);
	}
	
	@Override
	public void apply(TCPMessage.PlayerJoinMessage message) {
		User user = model.getUser(message.getUserNumber());
		if (user == null) {
			logger.severe("Player join from unknown user number " + message.getUserNumber());
			return;
		}

		logger.info(user.toString() + " joins the players");

		
		// Checked before removeUser, because the new Player object replaces the old user and the
		// server user reference must move to it.
		boolean serverUser = model.getServerUser() == user;

		model.removeUser(message.getUserNumber());
		Player player = model.createPlayer(user);
		// Slots are shown counting from 1; player index 0, for example, is slot 1.
		int playerNum = player.getPlayerIndex() + 1;
		
		controller.sendSystemChatMessage("%s joined the game in slot " + playerNum, player);
		
		if (serverUser) {
			model.setServerUser(player);
		}
		
		classifyUser(player);
	}

	@Override
	public void apply(TCPMessage.PlayerUnjoinMessage message) {
		User user = model.getUser(message.getUserNumber());
		if (user == null) {
			logger.severe("Player unjoin from unknown user number " + message.getUserNumber());
			return;
		}
		
		if (user.isSpectator()) {
			logger.severe("Player unjoin from spectator " + user);
			return;
		}
		
		logger.info(user.toString() + " unjoins and becomes a spectator");

		boolean serverUser = model.getServerUser() == user;
		
		model.removeUser(message.getUserNumber());
		Spectator spectator = model.createSpectator(user);

		controller.sendSystemChatMessage("%s unjoined the game", spectator);

		if (serverUser) {
			model.setServerUser(spectator);
		}
		
		classifyUser(spectator);
	}

	@Override
	public void apply(TCPMessage.AIJoinMessage message) {
		User user = model.getUser(message.getUserNumber());		
		if (user == null) {
			// Computer players get user id 0 and the mechanical race.
			user = new User(message.name, 0, message.getUserNumber(), 
					Race.raceMechanical.getIdentifier());
			Player player = model.createPlayer(user);
			controller.sendSystemChatMessage("Added computer player %s", player);
			setAiPlayer(player);
			
			// On the server classifyUser is skipped, since it would replace the AI controller set
			// by setAiPlayer with an input or remote one.
			if (controller.isServer()) {
				if (model.getGameInfo().getGameID() != 0) {
					controller.getMasterClient().sendUserJoin(player.getUserId(), 
							player.getUserNumber(), player.getName());
				}
			} else {
				classifyUser(player);
			}
		} else {
			logger.info("Can't create AI player, user " + message.getUserNumber() + " already exists.");
		}
	}
	
	@Override
	public void apply(TCPMessage.ReconnectJoinMessage message) {
		User user = model.getUser(message.getUserNumber());		
		if(user == null) {
			return;
		}
		logger.info(user.toString() + " reconnects.");
		
		controller.sendSystemChatMessage("%s reconnects", user);
	}
	
	@Override
	public void apply(TCPMessage.GameModelMessage message) {
		try {
			// When loadModel throws, the field is not assigned and controller.setModel is not
			// called, so the previous model stays in place.
			model = new GameModelSerializer().loadModel(message.serializedModel);
			controller.setModel(model);
		} catch (IOException e) {
			logger.severe("Couldn't read game model message: " + e.getMessage());
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			logger.severe("Couldn't read game model message: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public void apply(TCPMessage.UserLeftMessage message) {
		User user = model.getUser(message.getUserNumber());		
		if (user == null) {
			return;
		}

		controller.sendSystemChatMessage("%s left the game", user);
		removeUser(user, true);
	}

	@Override
	public void apply(TCPMessage.UserDisconnectedMessage message) {
		User user = model.getUser(message.disconnectedUserNumber);		
		if (user == null) {
			return;
		}

		controller.sendSystemChatMessage("%s was disconnected", user);
		// A disconnect passes false, so the server's own removeUser is not called for this user.
		removeUser(user, false);
	}
	
	@Override
	public void apply(TCPMessage.KickUserMessage message) {
		User user = model.getUser(message.kickUserNumber);		
		if (user == null) {
			return;
		}

		// Being kicked closes the game locally before any removal, so the model is left as it is.
		if (user == model.getMyUser()) {
			controller.requestClose("You were kicked from the game", true);
			return;
		}
		
		// The chat notice is sent only when removeUser reports that play goes on.
		if (removeUser(user, true)) {
			controller.sendSystemChatMessage("%s was kicked", user);
		}
	}

	/**
	 * Removes the specified user from the model.
	 * 
	 * @param user User to remove.
	 * @param closeServerClient Close the server client.
	 * @return True, if game continues, false when it's game over etc.
	 */

	private boolean removeUser(User user, boolean closeServerClient) {
		
		// After game over nothing else changes: only userRemoved is called, and false is returned.
		if (model.isGameOver())
		{
			controller.userRemoved(user);
			return false;
		}		
		
		if (controller.isServer()) {
			if (model.getGameInfo().getGameID() != 0) {
				controller.getMasterClient().sendUserLeft(
						user.getUserId(), user.getUserNumber());
			}
			if (closeServerClient) {
				controller.getServer().removeUser(user.getUserNumber());
			}
		}
		else {
			// On a client, losing the host closes the game and returns at once, leaving the model
			// untouched.
			if (user == model.getServerUser()) {
				controller.requestClose("The host (" + user.getName() + ") closed the game", true);
				// Game will end now.
				return true;
			}
		}
		
		if (user instanceof Player) {
			Player player = (Player) user;
			if (model.isGameStarted()) {
				// In a started game the player stays and a computer takes over. If it was already
				// computer-controlled, false is returned and userRemoved and beginNextPhase are
				// skipped.
				if (!setAiPlayer(player)) {
					return false;
				}
			}
			else {
				if (player.getController() instanceof AIPlayerController) {
					aiPlayerNames.add(player.getName());
				}

				model.removeUser(user.getUserNumber());
			}
		}
		else {
			model.removeUser(user.getUserNumber());
		}
		
		controller.userRemoved(user);
		controller.beginNextPhase();
		return true;
	}
	
	private void classifyUser(User user) {
		// The local user gets an InputPlayerController and is stored as my user; every other
		// player gets a RemotePlayerController.
		if (myUserNumber == user.getUserNumber()) {
			if (user instanceof Player) {
				((Player)user).setController(new InputPlayerController(input));
			}
			model.setMyUser(user);
		}
		else {
			if (user instanceof Player) {
				((Player)user).setController(new RemotePlayerController());
			}
			model.setRemoteUser(user);
		}
	}

	public void setMyUserNumber(int myUserNumber) {
		this.myUserNumber = myUserNumber;
	}
	
	/**
	 * Changes the specified player to be an AI player and send this kind of update to the other players.
	 * 
	 * @param player Player to be controlled by the computer.
	 * @return True if the change was successful.
	 */
	public boolean setAiPlayer(Player player) {
		
		// Returning false here is how removeUser learns that no takeover happened.
		if (player.getController() instanceof AIPlayerController) {
			return false;
		}
		
		// A non-null controller means someone was already playing it, as opposed to a freshly
		// created computer player.
		boolean userJoined = (player.getController() != null);
		
		if (userJoined) {
			logger.info(player.toString() + " is taken over by an AI player");
			controller.sendSystemChatMessage("Computer takes over %s", player);
		}
		else {
			logger.info(player.toString() + " is an AI player");
		}		

		if (controller.isServer()) {
			Client client = controller.getClient();
			
			AbstractAI ai = null;
			
			if(Properties.mule.useAdamAI) {				
				logger.info(player.getName() + " is using the Adam's AI");
				ai = new AdamAI(model.getAiSystem(), player, model);
			} else {
				logger.info(player.getName() + " is using the Search AI");
				ai = new SearchAI(model.getAiSystem(), player, model);
			}
			
			// This local shadows the controller field until the end of the enclosing if block.
			// Inside it, controller means the AI controller and this.controller the game
			// controller; after the block, controller is the field again.
			AIPlayerController controller = new AIPlayerController(ai);
			player.setController(controller);
			// Registers the player's user number with the server under this machine's own client
			// id.
			this.controller.getServer().addUserToClient(player.getUserNumber(), true, client.getClientId());

			if (userJoined) {
				// User was joined, so jump to the current phase.
				controller.getAi().beginPhase(model.getPhase(), model);
				
				// If the local player is already ready and the taken-over player is not, a
				// ReadyMessage for it is sent through the local client with the current frame.
				if (model.getMyPlayer().isReady() && !player.isReady()) {
					// Server automatically sends ready status for the AI player.
					// I am ready, so this player should be ready as well.
					player.send(client, new TCPMessage.ReadyMessage(this.controller.getFrame()));
				}
			}
		}
		
		model.setAiPlayer(player, controller.isServer());
		return true;
	}
}
