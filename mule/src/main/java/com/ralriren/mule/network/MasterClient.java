package com.ralriren.mule.network;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.view.ViewProperties;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Communication component for sending requests to the master web server and
 * receiving responses.
 * <p/>
 * The client operates in a multithreaded context. Use addObserver with a
 * {@link MasterClientListener} to receive callbacks for responses from the
 * server.
 */
public class MasterClient extends MasterClientListener {
	/** Request send ordering policy. */
	public enum RequestPolicy {
		UNRELIABLE_UNORDERED,
		RELIABLE_ORDERED
	}

	private Logger logger = Logger.getLogger("mule");
	private String serverHttpURL;
	private Thread thread;
	private ArrayList<RequestQueue> outputQueues;
	private LinkedBlockingQueue<MasterResponse> inputQueue;
	/** listeners weak references to each actual listener. */
	private ArrayList<WeakReference<MasterClientListener>> listeners;
	private volatile boolean closed;
	private String sessionId;
	private long lastSendAliveTime = 0;

	/** Creates the client and starts the communications thread. */
	public MasterClient() {
		closed = false;
		outputQueues = new ArrayList<RequestQueue>();
        for (RequestPolicy policy : RequestPolicy.values()) {
			outputQueues.add(new RequestQueue(policy));
        }
		inputQueue = new LinkedBlockingQueue<MasterResponse>();
		listeners = new ArrayList<WeakReference<MasterClientListener>>();
		thread = new Thread(new MasterCommunicator());
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Sets the address of the master server.
	 *
	 * @param address IP or host name address of the master server (e.g. www.server.example or http://www.server.example or 203.0.113.44).
	 */
	public void setServerAddress (String address) {
		if (address == null || address.equals("")) {
			logger.warning("MasterClient: Ignoring empty URL address.");
			return;
		}
		String url;
		if (address.startsWith("http://") || address.startsWith("https://"))
			url = new String(address);
		else
			url = "http://" + address;
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		url += Properties.mule.masterServerPath;
		logger.info("MasterClient: Address " + url);
		serverHttpURL = url;
	}

	/** Closes the client and stops all communication. */
	public void close() {
		logger.info("MasterServer: Closing...");

		long time = System.currentTimeMillis();
		closed = true;
		try {
			if (thread.isAlive()) {
				thread.join(4000);
				if (thread.isAlive()) {
					logger.info("Interrupting master server");
					thread.interrupt();
				}
			}
		} catch (InterruptedException ex) {
			logger.log(Level.WARNING, ex.toString(), ex);
		}
        for (RequestQueue queue : outputQueues) {
			queue.clear();
        }
		inputQueue.clear();
		time = System.currentTimeMillis() - time;
		logger.info("MasterServer: Closed (" + time + "ms)");
	}

	/** Returns true if the client is closed. */
	public boolean isClosed () {
		return closed;
	}

	/** Returns the number of requests on the output queues. */
	public int numRequests () {
		int count = 0;
		for (int i = 0; i < outputQueues.size(); i++)
			count += outputQueues.get(i).size();
		return count;
	}

	/** Adds a listener to receive responses from the server. A weak reference
	 * will be added. */
	public void addObserver(
	final MasterClientListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Can't add null value master " +
				"client listener");
		synchronized (listeners) {
			for (Iterator<WeakReference<MasterClientListener>> i = listeners.iterator(); i.hasNext();)
			{
				MasterClientListener l = i.next().get();
				if (listener == l) {
					logger.warning("MasterClient already has listener " + l);
					return;
				}
			}
			listeners.add(new WeakReference<MasterClientListener>(listener));
		}
	}

	/** Removes a listener from the client. */
	public void removeObserver(
	final MasterClientListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Can't remove null value master " +
				"client listener");
		synchronized (listeners) {
			for (Iterator<WeakReference<MasterClientListener>> i = listeners.iterator(); i.hasNext();) {
				MasterClientListener l = i.next().get();
				if (listener == l) i.remove();
			}
		}
	}

	/**
	 * Processes response callbacks in the calling thread, calling
	 * {@link com.ralriren.mule.network.MasterResponse#accept(com.ralriren.mule.network.MasterClientListener)}
	 * on the response queue.
	 */
	public void receiveResponses() {
		// Read responses from the input queue.
		MasterResponse response = null;
		while ((response = inputQueue.poll()) != null) {
			// Call accept() on response for each registered master client
			// listener, dropping listeners that have been collected.
			synchronized (listeners) {
				for (Iterator<WeakReference<MasterClientListener>> i = listeners.iterator(); i.hasNext();) {
					MasterClientListener listener = i.next().get();
                    if (listener == null)
						i.remove();
					else
						response.accept(listener);
				}
			}
		}
	}

	/** Sends the login request to the master server. */
	public void sendLogin(String userName, String password, boolean forceLogin) {
		logSend("Login");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("username", userName);
		formData.addField("password", password);
		formData.addField("version", "1.3.6");
		if (forceLogin) formData.addField("ignore_maintenance",
			Boolean.valueOf(forceLogin));
		unreliableRequest(new MasterRequest("login.php", formData,
			new MasterResponse.Login()));
	}

	/** Sends the register user request to the master server. */
	public void sendRegisterUser(String userName, String password) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("username", userName);
		formData.addField("password", password);
		unreliableRequest(new MasterRequest("register_user.php", formData,
			new MasterResponse.RegisterUser()));
	}

	/** Sends the refresh lobby request to the master server. */
	public void sendRefreshLobby(String lastUpdate, long lastMessageId) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("last_update", lastUpdate);
		formData.addField("last_message_id", lastMessageId);
		unreliableRequest(new MasterRequest("refresh_lobby.php", formData,
			new MasterResponse.RefreshLobby()));
	}

	/** Sends the test connection request to the master server. */
	public void sendTestConnection() {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		unreliableRequest(new MasterRequest("test_connection.php", formData,
			new MasterResponse.TestConnection()));
	}

	/** Sends the new game request to the master server. */
	public void sendNewGame(String gameName, String mode,
	boolean development, boolean river, int rounds, boolean spectators) {
		logSend("New Game");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("game_name", gameName);
		formData.addField("mode", mode);
		formData.addField("version", "1.3.6");
		formData.addField("development", development ? "single" : "multi");
		formData.addField("water", river ? "river" : "lakes");
		formData.addField("rounds", rounds);
		formData.addField("spectators", spectators);
		reliableRequest(new MasterRequest("new_game.php", formData,
			new MasterResponse.NewGame()));
	}

	/**
	 * Sends the start game request to the master server.
	 * @param players
	 * The players that are playing in this game.
	 */
	public void sendStartGame(Collection<Player> players) {
		logSend("Start Game");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		int number = 0;
		for (Player player : players) {
			String color = ViewProperties.get().getAvatarWebColor(
				player.getColorIndex());
			formData.addField("player_number" + number,
				player.getUserNumber());
			formData.addField("player_index" + number,
				player.getPlayerIndex());
			formData.addField("color" + number, color);
			number++;
		}
		reliableRequest(new MasterRequest("start_game.php", formData,
			new MasterResponse.StartGame()));
	}

	/**
	 * Sends the finish game request to the master server.
	 * @param failed If true, the game is reported as failed.
	 */
	public void sendFinishGame(boolean failed) {
		logSend("Finish Game");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("failed", failed ? "true" : "false");
		reliableRequest(new MasterRequest("finish_game.php", formData,
			new MasterResponse.FinishGame()));
	}

	/**
	 * Sends the user join request to the master server.
	 * @param userNumber The user number for a player.
	 */
	public void sendUserJoin(long userId, int userNumber, String userName) {
		logSend("User Join");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("user_id", userId);
		formData.addField("user_number", userNumber);
		formData.addField("name", userName);
		reliableRequest(new MasterRequest("user_join.php", formData,
			new MasterResponse.UserJoin()));
	}

	/** Sends the user left request to the master server.
	 * @param userId User ID number.
	 * @param userNumber The user number for a player.
	 */
	public void sendUserLeft(long userId, int userNumber) {
		logSend("User Left ID " + userId + " user number " + userNumber);
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("user_id", userId);
		formData.addField("user_number", userNumber);
		reliableRequest(new MasterRequest("user_left.php", formData,
			new MasterResponse.UserLeft()));
	}

	/**
	 * Sends the round results request to the master server.
	 * @param userNumber User number for player.
	 * @param round Game round.
	 * @param money Money amount for this player this round.
	 * @param goods Goods amount for this player this round.
	 * @param plots Plots amount for this player this round.
	 */
	public void sendRoundResults(int userNumber, int round, int money, int goods,
	int plots) {
		logSend("Round Results");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("user_number", userNumber);
		formData.addField("round", round);
		formData.addField("money", money);
		formData.addField("goods", goods);
		formData.addField("plots", plots);
		reliableRequest(new MasterRequest("round_result.php", formData,
			new MasterResponse.RoundResults()));
	}

	/** Sends the finish round request to the master server. */
	public void sendFinishRound() {
		logSend("Finish Round");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		reliableRequest(new MasterRequest("finish_round.php", formData,
			new MasterResponse.FinishRound()));
	}

	/** Sends a zipped log file to the master server. */
	public void sendLog(long gameId, String type, String logFile) {
		logSend("Game Log");
		try {
			FileInputStream fileStream = new FileInputStream(logFile);
			int fileLen;
			byte[] fileBytes;
			try {
				fileLen = fileStream.available();
				fileBytes = new byte[fileLen];
				fileStream.read(fileBytes, 0, fileBytes.length);
			} finally {
				fileStream.close();
			}

			ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(fileLen);
			ZipOutputStream zipStream = new ZipOutputStream(byteArrayStream);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
			zipStream.putNextEntry(new ZipEntry("log.txt"));
			zipStream.write(fileBytes);
			zipStream.closeEntry();
			zipStream.close();

			MasterRequest.FormData formData = new MasterRequest.FormData();
			formData.addField("game_id", gameId);
			formData.addField("type", type);
			formData.addFile("log", "log.txt", "text/plain",
				byteArrayStream.toByteArray());
			unreliableRequest(new MasterRequest("save_log.php", formData,
				new MasterResponse.SaveLog()));
		} catch (FileNotFoundException ex) {
			logger.severe("Log file \"" + logFile + "\" not found. " +
				ex.getMessage());
		} catch (IOException ex) {
			logger.severe("Failed to read log file \"" + logFile + "\". " +
				ex.getMessage());
		} catch (OutOfMemoryError ex) {
			logger.severe("Couldn't send log. Out of memory.");
		}
	}

	/** Sends the enter lobby request to the master server. */
	public void sendEnterLobby() {
		logSend("Enter Lobby");
		MasterRequest.FormData formData = new MasterRequest.FormData();
		unreliableRequest(new MasterRequest("enter_lobby.php", formData,
			new MasterResponse.EnterLobby()));
	}

	/** Sends a chat message to the master server. */
	public void sendChatMessage(String text) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("text", text);
		unreliableRequest(new MasterRequest("add_lobby_chat.php", formData,
			new MasterResponse.AddChatMessage()));
	}

	/** Saves a game chat log to the master server. */
	public void sendChatLog(long gameId, String chatLog) {
		logSend("Game Chat Log");
		try {
			// Send as 8 bit ISO-Latin-1 data to server.
			byte[] byteBuffer = chatLog.getBytes("ISO-8859-1");
			MasterRequest.FormData formData = new MasterRequest.FormData();
			formData.addField("game_id", gameId);
			formData.addFile("chat", "chat.html", "text/plain", byteBuffer);
			unreliableRequest(new MasterRequest("save_chat.php", formData,
				new MasterResponse.SaveChat()));
		} catch(UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, e.toString(), e);
		}
	}

	/** Sends the resume game request to the master server. */
	public void sendResumeGame(long gameId) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("game_id", gameId);
		unreliableRequest(new MasterRequest("resume_game.php", formData,
			new MasterResponse.ResumeGame()));
	}

	/** Sends the logout request to the master server. */
	public void sendLogout() {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		unreliableRequest(new MasterRequest("logout.php", formData,
			new MasterResponse.Logout()));
	}

	/**
	 * Request user info from the master server.
	 * @param userId
	 * User ID to get info for.
	 * @param mode
	 * Mode value sent with the request.
	 */
	public void getUserInfo(long userId, String mode) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("user_id", userId);
		formData.addField("mode", mode);
		unreliableRequest(new MasterRequest("get_user_info.php", formData,
			new MasterResponse.UserInfo(userId)));
	}

	/**
	 * Request avatar image from the master server.
	 * @param userId
	 * User ID to get the avatar image for.
	 */
	public void getAvatarImage(long userId) {
		MasterRequest.FormData formData = new MasterRequest.FormData();
		formData.addField("user_id", userId);
		unreliableRequest(new MasterRequest("get_avatar_image.php", formData,
			new MasterResponse.AvatarImage(userId)));
	}

	/** Logs a message for the given request/response. */
	private void logSend(String requestName) {
		logger.info("MasterClient: Sending " + requestName);
	}

	/** Queues a request with the unreliable policy. */
	private void unreliableRequest(MasterRequest data) {
		if (closed) return;
		int i = RequestPolicy.UNRELIABLE_UNORDERED.ordinal();
		outputQueues.get(i).add(data);
	}

	/** Queues a request with the reliable policy. */
	private void reliableRequest(MasterRequest data) {
		if (closed) return;
		int i = RequestPolicy.RELIABLE_ORDERED.ordinal();
		outputQueues.get(i).add(data);
	}

	/** Continuously sends requests on the various output queues. */
	private class MasterCommunicator implements Runnable {
		/** Communicates with the master server until the master server is
		 * closed. Picks requests of the various output queues in
		 * round-robin fashion. */
		public void run() {
			while (true) {
				// Receive requests on output queue or sleep if queue is empty.
				boolean nonEmpty = false;
				if (System.currentTimeMillis() > lastSendAliveTime +
				Properties.mule.masterSendAliveTime && sessionId != null) {
					lastSendAliveTime = System.currentTimeMillis();
					MasterRequest.FormData formData = new MasterRequest.FormData();
					unreliableRequest(new MasterRequest("alive.php", formData,
						new MasterResponse.Alive()));
				}
				for (int i = 0; i < outputQueues.size(); i++) {
					RequestQueue queue = outputQueues.get(i);
					if (queue.getTime() > System.currentTimeMillis()) continue;
					MasterRequest request = queue.peek();
					if (request == null) continue;
					nonEmpty = true;
					try {
						boolean clear = true;
						if (!send(request) && queue.isReliable()) clear = false;
						if (clear) {
							queue.remove();
							request.getResponse().accept(MasterClient.this);
							inputQueue.add(request.getResponse());
						}
						else queue.retry();
					} catch(Throwable t) {
						logger.log(Level.SEVERE, t.toString(), t);
					}
				}
					
				if (!nonEmpty) {
					try {
						if (closed) break;
						Thread.sleep(50);
					} catch (InterruptedException e) {
						logger.info(
							"MasterClient: Sending thread was interrupted " +
							"with " + numRequests() + " requests on queue.");
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends a single request to the master server.
	 * @return True if success, false if failure.
	 */
	private boolean send(MasterRequest request) {
		boolean success = true;
		String error = null;
		MasterResponse response = request.getResponse();
		try {
			String url = serverHttpURL + '/' + request.getPath();
			HttpURLConnection connection = (HttpURLConnection)
				new URL(url).openConnection();
			connection.setUseCaches(false);
			if (sessionId != null)
				connection.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
				"multipart/form-data, boundary=Mule-Boundary");
			connection.setAllowUserInteraction(true);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			OutputStream output = connection.getOutputStream();
			output.write(request.getData().getBytes());
			output.write("--Mule-Boundary--".getBytes("ISO-8859-1"));
			output.flush();
			output.close();

			int responseCode = connection.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				error = "Forbidden to access server.";
				break;
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				error = "Internal server error. Please try again later.";
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
				error = "Bad server request. Please try again later.";
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				error = "Service not found at server.";
				break;
			}
			if (error != null) {
				String type = response.getClass().getSimpleName();
				logger.severe(type + " " + error);
				response.error(error);
				success = false;
			} else try {
				response.read(connection);
			} catch (MasterResponseException ex) {
				String type = response.getClass().getSimpleName();
				logger.log(Level.SEVERE, type + " " + ex.toString(), ex);
				response.error(ex.getUserMessage());
				success = false;
			}
			// Close the connection, except after a successful avatar image
			// response.
			if (!success || !(response instanceof
			MasterResponse.AvatarImage)) try {
				connection.getInputStream().close();
			} catch (IOException ex) {
				if (success) throw ex;
			} finally {
				connection.disconnect();
			}
		} catch (ConnectException ex) {
			String type = response.getClass().getSimpleName();
			logger.severe(type + " " + ex.toString());
			response.error(ex.getMessage());
			success = false;
		} catch (IOException ex) {
			String type = response.getClass().getSimpleName();
			logger.log(Level.SEVERE, type + " " + ex.toString(), ex);
			response.error(ex.getMessage());
			success = false;
		}
		return success;
	}

	private void printHeaderFields(URLConnection connection) {
        for (Map.Entry<String, List<String>> str : connection.getHeaderFields().entrySet()) {
	        System.out.println(str.getKey() + ": " + str.getValue());
        }
	}

	/** Grabs session id from master server. */
	@Override
	public void apply(MasterResponse.Login response) {
		sessionId = response.getString("session_id");
		logger.info("MasterClient: Session ID: " + sessionId);
	}

	/** A listing of un-answered requests. */
	private static final class RequestQueue {
		private static Logger logger = Logger.getLogger("mule");
		private final LinkedBlockingQueue<MasterRequest> queue;
		private long time = 0;
		private long retryDelay = MIN_RETRY;
		private final RequestPolicy policy;
		private static long MIN_RETRY = 2000;
		private static long MAX_RETRY = 180000;

		public RequestQueue(RequestPolicy policy) {
			queue = new LinkedBlockingQueue<MasterRequest>();
			this.policy = policy;
		}

		/** Clears all queued requests and resets the retry parameters. */
		public void clear() {
			time = 0;
			retryDelay = MIN_RETRY;
			queue.clear();
		}

		/** Returns the number of requests on this queue. */
		public int size() {
			return queue.size();
		}

		/** Adds the request on this queue. */
		public boolean add(MasterRequest request) {
			return queue.add(request);
		}

		/** Returns the request on the front of this queue, but does not remove
		 * it. Will return null if there are no more requests. */
		public MasterRequest peek() {
			return queue.peek();
		}

		/** Removes the request on the front of the queue. */
		public void remove() {
			time = 0;
			retryDelay = MIN_RETRY;
			queue.poll();
		}

		/**
		 * Returns true if this queue defines reliable send
		 * semantics for requests. These semantics imply this queue
		 * will retry the head request until the request
		 * succeeds.
		 */
		public boolean isReliable() {
			return policy == RequestPolicy.RELIABLE_ORDERED;
		}

		/** Tells the queue to retry the head request in the future. */
		public void retry() {
			logger.info(
				"Master Client: Retry send in " + retryDelay + " ms");
			time = System.currentTimeMillis() + retryDelay;
			retryDelay = Math.min(retryDelay * 7 / 4, MAX_RETRY);
		}

		/**
		 * Returns the time at which the first request on the queue should
		 * be sent.
		 */
		public long getTime() {
			return time;
		}
    }
}
