/*
 * Validates every TCP and UDP message the host receives, deciding which ones the server relays and
 * which it drops, and runs the join, player join, AI join and reconnect flows itself.
 * processTCPMessage and processUDPMessage dispatch on the header type. Server-only types must come
 * from the server's own client, gameplay types must name a player user of the sender, and join
 * types are answered directly. User numbers 10 to 17 come from a shared stack: joins pop from it,
 * and takeUserNumber and freeUserNumber adjust it from outside. set must supply the game model
 * before any join is handled, since the join checks read it.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.GameModelSerializer;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.network.TCPMessage.AIJoinMessage;
import com.ralriren.mule.network.TCPMessage.GameModelMessage;
import com.ralriren.mule.network.TCPMessage.JoinMessage;
import com.ralriren.mule.network.TCPMessage.PlayerJoinMessage;
import com.ralriren.mule.network.TCPMessage.PlayerUnjoinMessage;
import com.ralriren.mule.network.TCPMessage.ReconnectJoinMessage;
import com.ralriren.mule.network.TCPMessage.ServerInfoMessage;
import com.ralriren.mule.network.TCPMessage.SynchronizedMessage;
import com.ralriren.mule.network.TCPMessage.TCPHeader;
import com.ralriren.mule.network.UDPMessage.UDPHeader;
import com.ralriren.mule.network.UDPMessage.UDPInitMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles game logic on the host level of the network. Decides what messages
 * are allowed or not. Controls joins and disconnects, including reconnects
 * within games.
 */
public final class ServerMessageHandler {

	/**
	 * Shared "mule" logger; every rejection in this class is logged rather than thrown.
	 */
	private final static Logger logger = Logger.getLogger("mule");

	private GameModel model;

	/**
	 * Free user numbers. Pops hand out the smallest number first after construction, and freed
	 * numbers are pushed on top so they are reused first.
	 */
	private Stack<Integer> freeUserNumbers = new Stack<Integer>();
	/**
	 * Maps a previous client id to the user number kept for it; reserveUserNumber fills it and a
	 * reconnect checks it.
	 */
	private HashMap<ClientId, Integer> reservedUserNumbers;

	public ServerMessageHandler() {
		// User numbers 10 to 17, with 10 on top of the stack
		for (int i = 0; i < 8; i++) {
			// With i = 0 this pushes 17 and with i = 7 it pushes 10, so the first pop returns 10.
			freeUserNumbers.push(17 - i);
		}
		reservedUserNumbers = new HashMap<ClientId, Integer>();
	}

	/**
	 * Must be called before messages arrive, because join, player join and server info all read
	 * this model.
	 */
	public void set(GameModel model) {
		this.model = model;
	}

	/**
	 * Returns true if the server should send the message to the clients.
	 */
	boolean processTCPMessage(TCPHeader header, ByteBuffer buffer, ConnectedClient sender,
			Server server) {

		// The header starts at the buffer's current position and is taken to be 13 bytes long, the
		// same size acceptJoin reserves ahead of a message; cases that relay the whole message
		// rewind to headerPos.
		int headerPos = buffer.position();
		// Skips the header so that createMessage reads only the payload.
		buffer.position(headerPos + 13);

		switch (header.type) {
		case Join:
			// A client that has already joined may not join a second time; the duplicate is
			// dropped without a reply.
			if (sender.hasJoined()) {
				return false;
			} else {
				// Server info goes out before the join is checked, so even a client that is
				// refused (full server, game started) receives it before removeClient drops it.
				sendServerInfo(sender);
				if (!processJoin((JoinMessage) header.createMessage(buffer), sender, server))
					server.removeClient(sender);

				// Server needs to wait for the sender to join before it sends
				// the game model.
				return false;
			}

		// A reconnect succeeds only if the previous client id was reserved via reserveUserNumber;
		// otherwise the new connection is removed.
		case ReconnectJoin:
			sendServerInfo(sender);
			if (!processReconnectJoin((ReconnectJoinMessage) header.createMessage(buffer), sender,
					server))
				server.removeClient(sender);
			return false;

		case PlayerJoin:
			return processPlayerJoin((PlayerJoinMessage) header.createMessage(buffer),
					sender, server);

		case PlayerUnjoin:
			return processPlayerUnjoin((PlayerUnjoinMessage) header
					.createMessage(buffer), sender, server);

		case AIJoin:
			// Only the host's own client may create AI users.
			if (sender == server.getServerClient()) {
				processAIJoin((AIJoinMessage) header.createMessage(buffer), sender, server);
			} else {
				logger.severe("Server: Only host may send AI Join messages. Invalid sender: "
						+ sender.toString());
			}
			return false;

		case KickUser:
		case BeginTransaction:
		case Transaction:
		case EndTransaction:
		case GameModel:
		case GameInit:
		case WampusCatch:
		case Gamble:
		case UserDisconnected:
		case PlayerJoinSuccessful:
		case LandAuctionStart:
		case BuyLand:
		case LandGrantStart:
		case LandGranted:
		case LandGrantContinue:
		case GameSettings:
			// These types change shared game state, so they are relayed only when the server's own
			// client sent them; any other sender claiming one of them is dropped.
			if (sender == server.getServerClient()) {
				return true;
			} else {
				logger.warning("Server: Got spoofed server message " + header.type);
				return false;
			}

		case SystemChat:
			if (sender == server.getServerClient()) {
				// Besides the normal relay, system chat is also pushed to clients that are still
				// pending.
				server.sendTcpToPendingClients(buffer);
				return true;
			} else {
				logger.warning("Server: Got spoofed server message " + header.type);
				return false;
			}

		case Chat:
			// Any client may chat; the buffer is rewound so pending clients receive the whole
			// message, header included.
			buffer.position(headerPos); // Rewind
			server.sendTcpToPendingClients(buffer);
			return true;

		// A synchronized message wraps another message, and the inner one is validated by a
		// recursive call. If it passes, every client gets its own copy carrying that client's
		// round trip and the server's largest round trip. Returning false stops the caller from
		// relaying the wrapper a second time.
		case Synchronized:
			SynchronizedMessage message = (SynchronizedMessage) header.createMessage(buffer);
			// Moves to the inner header, so the recursive call again finds a header at the
			// position it then skips 13 bytes past.
			buffer.position(message.headerBufferPosition);

			if (processTCPMessage(message.header, buffer, sender, server)) {
				message.maxRoundtrip = server.getMaxRoundtrip();

				for (ConnectedClient client : server.getClients()) {
					message.roundtrip = client.getRoundtripTimeMonitor().getRoundtrip();
					// Each client's copy is rebuilt with its own round trip, so a single shared
					// buffer cannot serve all clients.
					client.sendTCP(message.toByteBuffer(header.totalSize()));
				}
			}
			return false;

		case Alive:
		case SynchronizedCheck:
		case Ready:
		case Continue:
		case TimerStarted:
		case TimerFinished:
		case UserLeft:
			// These keep-alive and flow messages are relayed only from clients that have joined.
			return sender.hasJoined();

		default:
			// All other messages must come from a player
			ClientUser user = sender.getUser(header.userNumber);
			if (user != null && user.isPlayer()) {
				// Rewinds so that the caller relays the message from its header.
				buffer.position(headerPos); // Rewind
				return true;
			} else {
				logger.severe("Server: " + header.type + " not allowed from" + " Sender: "
						+ sender + " User: " + header.userNumber);
				return false;
			}
		}
	}

	/**
	 * Send information about the joining user to all
	 */
	private boolean processJoin(JoinMessage message, ConnectedClient sender, Server server) {
		// Check if spectators are allowed or if there are problems with
		// joining
		if (model.isGameStarted() && !model.getGameInfo().isAllowSpectators()) {
			logger.info("Server: New spectators is not allowed to join.");
			return false;
		} else if (freeUserNumbers.isEmpty()) {
			logger.info("Server: Server is full, no more users can join.");
			return false;
		}

		// Reserve user number for sender
		message.userNumber = freeUserNumbers.pop();
		// New users start as spectators (false); processPlayerJoin later turns them into players.
		sender.addUser(new ClientUser(message.userNumber, false));
		logger.info("Server: Client " + sender.toString() + " joins");

		// Send join number to all
		message.serverUser = sender == server.getServerClient();
		// Two copies are sent: the others get myJoin false and the joiner gets myJoin true,
		// telling the joiner which announcement is its own.
		message.myJoin = false;
		server.sendTcpToOthers(message.toByteBuffer(128), sender);
		message.myJoin = true;
		sender.sendTCP(message.toByteBuffer(128));

		// True keeps the client connected; the game model follows later through acceptJoin.
		return true;
	}

	/**
	 * Turns one of the sender's spectator users into a player. This happens only before the game
	 * starts, only if the sender owns that user number and only while the player count is under
	 * Properties.mule.maxNumPlayers. A true result lets the message be relayed.
	 */
	private boolean processPlayerJoin(PlayerJoinMessage message, ConnectedClient sender,
			Server server) {
		if (model.isGameStarted()) {
			logger.info("Server: Game already started. " + sender.toString()
					+ " can't join as player.");
			return false;
		}
		int userNumber = message.getUserNumber();
		ClientUser user = sender.getUser(userNumber);
		if (user == null) {
			logger.info("Server: " + sender.toString() + " has no user number " + userNumber);
			return false;
		} else if (user.isPlayer()) {
			logger.info("Server: " + sender.toString()
					+ " is already a player and can't join again.");
			return false;
		} else if (server.numPlayers() >= Properties.mule.maxNumPlayers) {
			logger.info("Server: No more players allowed. " + sender.toString()
					+ " can't join as a player.");
			return false;
		}

		logger.info(sender.toString() + " joins game as a player");
		user.setPlayer(true);
		return true;
	}

	/**
	 * Reverse of processPlayerJoin: a player user becomes a spectator, again only before the game
	 * starts; an unknown or non-player user is refused.
	 */
	private boolean processPlayerUnjoin(PlayerUnjoinMessage message, ConnectedClient sender,
			Server server) {
		if (model.isGameStarted()) {
			logger.info("Server: Game already started. " + sender.toString()
					+ " can't become a spectator.");
			return false;
		}
		int userNumber = message.getUserNumber();
		ClientUser user = sender.getUser(userNumber);
		if (user == null) {
			logger.info("Server: " + sender.toString() + " has no user number " + userNumber);
			return false;
		} else if (!user.isPlayer()) {
			logger.info("Server: " + sender.toString()
					+ " is already a spectator and can't unjoin.");
			return false;
		}

		logger.info(sender.toString() + " unjoins and becomes a spectator");
		user.setPlayer(false);
		return true;
	}

	/**
	 * Gives an AI a user number owned by the host's client and broadcasts the join to everyone,
	 * the host included. It fails when no number is free or the player limit is reached, and
	 * processTCPMessage ignores the result.
	 */
	private boolean processAIJoin(AIJoinMessage message, ConnectedClient sender, Server server) {
		if (freeUserNumbers.isEmpty()) {
			logger.info("Server: AI Join failed. Out of user numbers.");
			return false;
		} else if (server.numPlayers() >= Properties.mule.maxNumPlayers) {
			logger.info("Server: AI Join failed. No more players allowed.");
			return false;
		} else {
			int userNumber = freeUserNumbers.pop();
			logger.info("Server: AI gets user number " + userNumber);
			message.setUserNumber(userNumber);
			// True marks the AI user as a player from the start, unlike the false used for joining
			// clients.
			sender.addUser(new ClientUser(userNumber, true));

			server.sendTcpToAll(message.toByteBuffer(128));
			return true;
		}
	}

	/**
	 * Looks up the old client id in reservedUserNumbers and, when found, echoes the message back
	 * to the new connection; false makes the caller remove that connection.
	 */
	private boolean processReconnectJoin(ReconnectJoinMessage message, ConnectedClient sender,
			Server server) {
		logger.info("Server: Previous client id " + message.clientId + " reconnects with id "
				+ sender.getClientId());

		Integer reservedUserNumber = reservedUserNumbers.get(message.clientId);
		if (reservedUserNumber == null) {
			logger.info("Server: Client id " + message.clientId + " has no reserved user number");
			return false;
		} else {
			sender.sendTCP(message.toByteBuffer(128));
			return true;
		}
	}

	/**
	 * Records which user number a client id may reclaim on reconnect; a later call for the same id
	 * replaces the number.
	 */
	void reserveUserNumber(ClientId clientId, int userNumber) {
		reservedUserNumbers.put(clientId, userNumber);
	}

	/**
	 * Called once a join has been accepted, and sends the serialized game model to the new client.
	 * The host's own client is skipped. A serialization failure is only logged, and the client
	 * stays connected.
	 */
	void acceptJoin(ConnectedClient sender, Server server) {
		// Send game model after server has received join message
		if (sender != server.getServerClient()) {
			try {
				GameModelSerializer serializer = new GameModelSerializer();
				byte[] data = serializer.serializeModel(model);
				GameModelMessage gameModelMessage = new GameModelMessage(data);
				// The buffer size is the 13-byte header plus the model message.
				sender.sendTCP(gameModelMessage.toByteBuffer(13
						+ gameModelMessage.getMessageSize()));
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Server: Failed to send game model: " + e.toString());
			}
		}
	}

	/**
	 * @return true if message is valid and should be added to the message queue
	 */
	boolean processUDPMessage(UDPHeader header, ByteBuffer buffer, ConnectedClient sender,
			InetSocketAddress sourceAddress, Server server) {
		switch (header.type) {
		case TotalAuctionState:
		case SynchronizeTimer:
			// Timer sync and total auction state are broadcasts that only the host may send.
			if (sender != server.getServerClient()) {
				logger.severe("Server: " + header.type + " only allowed for server. User: "
						+ header.userNumber + " Sender: " + sender + " Address: "
						+ sourceAddress);
				return false;
			} else {
				return true;
			}

		// Binds the client id in the init message to the UDP source address through
		// server.initUdp, then echoes the same buffer back to that client; the message itself is
		// never queued.
		case Init:
			UDPInitMessage message = (UDPInitMessage) header.createMessage(buffer);
			ConnectedClient client = server.initUdp(message.clientId, sourceAddress);
			if (client != null) {
				server.sendUdp(buffer, client);
			}
			return false;

		case Ping:
			// sender is null when the source address is not yet bound to a client, for example for
			// pings that arrive before Init.
			if (sender != null) {
				sender.getRoundtripTimeMonitor().receivePing(buffer);
			} else {
				logger.warning("Server: Ping message from unknown UDP address " + sourceAddress);
			}
			return false;

		default:
			// All other messages must come from a player
			if (sender != null) {
				ClientUser user = sender.getUser(header.userNumber);
				if (user != null && user.isPlayer()) {
					return true;
				}
			}
			logger.severe("Server: " + header.type + " not allowed from" + " Sender: "
					+ sender + " User: " + header.userNumber + " Address: " + sourceAddress);
			return false;
		}
	}

	/**
	 * Removes a given number from the free stack wherever it sits; a number that is not free is
	 * logged and ignored.
	 */
	public void takeUserNumber(int userNumber) {
		if (!freeUserNumbers.contains(userNumber)) {
			logger.severe("User number " + userNumber + " is not available");
		} else {
			// The cast selects remove(Object); remove(int) would treat the number as an index.
			freeUserNumbers.remove((Integer) userNumber);
		}
	}

	/**
	 * Returns a number to the top of the stack, so the next join gets it; a number that is already
	 * free is logged rather than pushed twice.
	 */
	public void freeUserNumber(int userNumber) {
		if (freeUserNumbers.contains(userNumber)) {
			logger.severe("Duplicate free user number " + userNumber);
		} else {
			freeUserNumbers.push(userNumber);
		}
	}

	/**
	 * Tells a connecting client its client id, the current player and spectator counts, whether
	 * the game has started and whether spectators are allowed.
	 */
	private void sendServerInfo(ConnectedClient client) {
		ServerInfoMessage message = new ServerInfoMessage(client.getClientId(), model.getPlayers()
				.size(), model.getSpectators().size(), model.isGameStarted(), model.getGameInfo()
				.isAllowSpectators());
		client.sendTCP(message.toByteBuffer(128));
	}
}
