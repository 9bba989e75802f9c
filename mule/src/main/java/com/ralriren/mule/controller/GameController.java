/*
 * Drives one client's game session frame by frame: each update pumps the optional local host
 * server, reads messages from the client connection, and hands each one to this controller, the
 * reconnect controller, the user controller and the active phase controller, in that order. Phase
 * changes run through beginNextPhase, which ends the current phase controller, advances the model
 * and begins the controller mapped to the new phase. The previous controller is kept for as long
 * as a drawn transition between the two phases runs. setModel swaps the whole game model and
 * rewires the phase controllers, server handler, view and listeners to it. close either returns at
 * once or, while connected, runs a blocking handshake to leave the server.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.MuleFileNotFoundException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.controller.phase.AuctionPhase;
import com.ralriren.mule.controller.phase.CollectionPhase;
import com.ralriren.mule.controller.phase.ColonyEventPhase;
import com.ralriren.mule.controller.phase.ConnectPhase;
import com.ralriren.mule.controller.phase.DevelopmentPhaseMulti;
import com.ralriren.mule.controller.phase.DevelopmentPhaseSingle;
import com.ralriren.mule.controller.phase.FastDevelopmentPhase;
import com.ralriren.mule.controller.phase.GameLobbyPhase;
import com.ralriren.mule.controller.phase.IntroPhase;
import com.ralriren.mule.controller.phase.LandAuctionPhase;
import com.ralriren.mule.controller.phase.LandGrantPhase;
import com.ralriren.mule.controller.phase.PhaseController;
import com.ralriren.mule.controller.phase.PlayerEventPhase;
import com.ralriren.mule.controller.phase.ProductionPhase;
import com.ralriren.mule.controller.phase.SummaryPhase2;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.Message;
import com.ralriren.mule.network.MessageReceiver;
import com.ralriren.mule.network.Server;
import com.ralriren.mule.network.ServerMessageHandler;
import com.ralriren.mule.network.ServerObserver;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.MapSkin;
import com.ralriren.mule.view.MapSkinParser;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.View;
import com.ralriren.mule.view.ViewProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.opengl.Display;
import org.newdawn.slick.SlickException;

/**
 * Controller for the game's play state. Processes input and server/client
 * messages and handles model and view updates.
 * 
 */
public class GameController extends MessageReceiver implements ServerObserver {

	/**
	 * Logger named "mule", used for phase, network, timeout and synchronization diagnostics.
	 */
	private Logger							logger				= Logger
																		.getLogger("mule");
	/**
	 * Counts completed game updates; update advances it only while the reconnect controller is not
	 * enabled, and hands it to the timer manager and to the AI controllers each frame.
	 */
	private long							frame;
	private UserInfo						userInfo;
	/**
	 * Maps each model phase to the controller that runs it; the DEVELOPMENT and FAST_DEVELOPMENT
	 * entries are added by setModel, because which controller is used depends on the game info.
	 */
	private EnumMap<Phase, PhaseController> phases;
	/**
	 * Controller of the phase just ended, kept while phaseTransition runs so both controllers get
	 * their completion calls; it is detached once a later phase replaces it.
	 */
	private PhaseController					prevPhase;
	private PhaseController					phase;
	/**
	 * Non-null only while an animated change between prevPhase and phase runs; update and draw
	 * both branch on it.
	 */
	private Transition						phaseTransition;
	private Client							client;
	/**
	 * Set only on the hosting client; isServer is true exactly when this is non-null.
	 */
	private Server							localServer;
	private MasterClient					masterClient;
	private GameModel						model;
	private View							view;
	private UserController					userController;
	private ReconnectController2			reconnectController;
	private GameModelSerializer				modelSerializer;
	/**
	 * Frame of the last model save; starting at -1 keeps a save at frame 0 from being skipped.
	 */
	private long							lastSavedModelFrame	= -1;
	/**
	 * Wall-clock deadline in milliseconds for the other users to become ready, or 0 when no
	 * deadline is running.
	 */
	private long							readyTimeout;
	private String							closeString			= null;
	/**
	 * Once requestClose sets this, update returns before timers, AI players or phases advance.
	 */
	private boolean							closeRequested		= false;
	/**
	 * When true, update skips receiving and sending regular client messages but still sends alive
	 * messages.
	 */
	public boolean							debugDisconnect		= false;
	private boolean							isWindowFocused		= true;

	public ArrayList<GameControllerListener> listeners;

	/**
	 * The helpers are built before the phase controllers are registered, and setModel comes last,
	 * because it begins the current phase, calls userController.setModel and may advance through
	 * further phases at once.
	 */
	public GameController(GameModel model, View view, GameInput input,
			MasterClient masterClient, UserInfo userInfo) {
		frame = 0;

		this.userInfo = userInfo;
		this.view = view;
		this.masterClient = masterClient;
		this.client = new Client();
		this.userController = new UserController(this, input);
		this.reconnectController = new ReconnectController2(this);
		modelSerializer = new GameModelSerializer();
		listeners = new ArrayList<GameControllerListener>();

		// Register each program phase to the GameController.
		//
		phases = new EnumMap<Phase, PhaseController>(Phase.class);
		phases.put(Phase.CONNECT, new ConnectPhase());
		phases.put(Phase.GAME_LOBBY, new GameLobbyPhase());
		phases.put(Phase.INTRO, new IntroPhase());
		phases.put(Phase.LAND_GRANT, new LandGrantPhase());
		phases.put(Phase.PLAYER_EVENT, new PlayerEventPhase());
		// Both colony event phases share one controller class and differ only in the boolean
		// passed.
		phases.put(Phase.COLONY_EVENT_A, new ColonyEventPhase(true));
		phases.put(Phase.PRODUCTION, new ProductionPhase());
		phases.put(Phase.COLONY_EVENT_B, new ColonyEventPhase(false));
		// Collection and auction phases each use one controller class, with one instance bound to
		// each resource.
		phases.put(Phase.COLLECTION_CRYSTITE, new CollectionPhase(
				Resource.Crystite));
		phases.put(Phase.COLLECTION_SMITHORE, new CollectionPhase(
				Resource.Smithore));
		phases.put(Phase.COLLECTION_ENERGY, new CollectionPhase(Resource.Energy));
		phases.put(Phase.COLLECTION_FOOD, new CollectionPhase(Resource.Food));
		phases.put(Phase.AUCTION_CRYSTITE, new AuctionPhase(Resource.Crystite));
		phases.put(Phase.AUCTION_SMITHORE, new AuctionPhase(Resource.Smithore));
		phases.put(Phase.AUCTION_ENERGY, new AuctionPhase(Resource.Energy));
		phases.put(Phase.AUCTION_FOOD, new AuctionPhase(Resource.Food));
		phases.put(Phase.LAND_AUCTION, new LandAuctionPhase());
		phases.put(Phase.SUMMARY, new SummaryPhase2());

		// Set the initial GameModel. This also inits the active phase controller.
		//
		setModel(model);
	}

	/**
	 * Returns current frame number. The frame number increases by one for
	 * every game update.
	 * @return current frame number
	 */
	public long getFrame() {
		return frame;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Returns a local server instance if this client is a host.
	 * @return server instance
	 */
	public Server getServer() {
		return localServer;
	}

	/**
	 * Moves the observer registration from the old server to the new one and hands the current
	 * model to the new server's message handler; passing null leaves this client as a non-host.
	 */
	public void setServer(Server server) {
		if (localServer != null) {
			localServer.removeObserver(this);
		}
		localServer = server;
		if (localServer != null) {
			localServer.getMessageHandler().set(model);
			localServer.addObserver(this);
		}
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	/**
	 * Updates gamecontroller with new input events. This includes all of the
	 * tasks the game logic does per frame: accept clients, receive inputs and
	 * network messages, update timers, apply received messages, update views
	 * and send outgoing messages.
	 */
	public void update(GameInput input) {
		// The local server is pumped at both the start and the end of the frame, so it can receive
		// and send what this client queued during the frame before update returns.
		serverUpdate();

		// Check window focus
		//
		isWindowFocused = Display.isActive();
		// Key states are cleared while the window is unfocused, so keys held when focus was lost
		// do not stay pressed.
		if (!isWindowFocused) {
			input.clearKeyStates();
		}

		// Check for chat input
		//
		if (input.isPressed(6) && !Display.isFullscreen()) {
			for (GameControllerListener listener : listeners) {
				listener.startChat();
			}
		}

		checkMessageTimeout();
		checkReadyTimeout();

		masterClient.receiveResponses();

		try {
			if (!debugDisconnect) {
				client.receiveMessages();
			}
		} catch (IOException e) {
			logger.severe("Client failed to receive. " + e.toString());
			reconnect(e.getMessage());
		}

		// Set frame number every update before applying messages.
		//
		model.getTimerManager().setFrame(frame);

		// Messages are applied before timers and the phase update, so a phase change caused by a
		// ready message takes effect in this same frame.
		applyReceivedMessages();

		// Do not update the game if close was requested (logged out)
		//
		if (closeRequested) {
			return;
		}

		// While reconnecting, the reconnect controller takes over the frame: timers, AI players,
		// the transition and the phase are frozen and frame does not increase.
		if (reconnectController.isEnabled()) {
			reconnectController.update(input);

		} else {

			model.getTimerManager().update(client);

			for (Player player : model.getPlayers()) {
				PlayerController playerController = player.getController();
				if (playerController instanceof AIPlayerController) {
					((AIPlayerController) playerController).update(model, frame);
				}
			}

			if (phaseTransition != null) {
				phaseTransition.update(Properties.mule.delta);
				// When the transition finishes, the old controller is told its end is complete
				// before the new one is told its begin is complete.
				if (phaseTransition.isComplete()) {
					prevPhase.endTransitionComplete();
					phase.beginTransitionComplete();
					phaseTransition = null;
				}
			}

			phase.update(input);

			// Update the frame counter.
			//
			frame++;
		}

		// The view and sound are updated on every frame, including frames spent reconnecting.
		view.update();

		// Update sound.
		SoundPlayer.get().update();

		// Send messages when frame is complete.
		//
		try {
			if (!debugDisconnect) {
				client.sendMessages();
			}

			// Alive messages go out even when debugDisconnect suppresses the regular sends.
			client.sendAliveMessages();

		} catch (IOException e) {
			logger.warning("Client failed to send. " + e.toString());
			reconnect(e.getMessage());
		}

		serverUpdate();
	}

	/**
	 * Updates the local server while idle.
	 */
	public void idle() {
		serverUpdate();
	}

	/**
	 * Does nothing on non-hosts; server I/O errors are only logged and, unlike client errors, do
	 * not trigger reconnect.
	 */
	private void serverUpdate() {
		if (localServer != null) {
			try {
				localServer.acceptClients();

				localServer.receiveMessages();
				localServer.sendMessages();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.toString(), e);
			}
		}
	}

	/**
	 * Draws this GameController's View contents. 
	 */
	public void draw() {
		ViewProperties viewProp = ViewProperties.get();

		view.beginFrame();

		// With the HUD on, phase drawing is clipped to the play area; the scissor box is cleared
		// before the HUD itself is drawn.
		if (view.isHUDEnabled()) {
			view.setScissorBox(viewProp.getPlayViewX(),
					viewProp.getPlayViewY(), viewProp.getPlayViewWidth(),
					viewProp.getPlayViewHeight());
		}

		// During a transition the view draws the outgoing and incoming controllers together
		// instead of the current phase alone.
		if (phaseTransition != null) {
			view.drawTransition(phaseTransition, prevPhase, phase);
		} else {
			phase.draw();
		}

		// Draw transient messages that disappear after they time out.
		//
		view.drawInfoMessages();

		// Draws the terminal messages above all others.
		//
		view.drawTerminalMessage();

		view.drawTitle();

		if (view.isHUDEnabled()) {
			view.clearScissorBox();

			view.getHUDPainter().draw(model.getPlayersInRankOrder(),
					model.getMyPlayer(), model.getShop(), model.getRound());
		}

		// The reconnect overlay and the focus-lost notice come last, so they are drawn above the
		// HUD.
		if (reconnectController.isEnabled()) {
			reconnectController.draw();
		}

		if (!isWindowFocused) {
			view.drawFocusLost();
		}
	}

	/**
	 * This controller sees each message first, so a ready message may already have switched phase
	 * before the user controller sees it, and the phase that then receives the message is the one
	 * current after that switch.
	 */
	private void applyReceivedMessages() {
		while (client.hasNextMessage()) {
			Message message = client.nextMessage();

			message.accept(this);

			if (reconnectController.isEnabled()) {
				message.accept(reconnectController);
			}

			message.accept(userController);

			// Phase controller may have execution specific message handlers
			// that need to be called.
			message.accept(phase);
		}

		// Called once per frame after the queue has been drained.
		client.tickDelayedMessages();
	}

	/**
	 * An unknown user number marks no one ready, but beginNextPhase is still tried because the
	 * model alone decides whether the phase may advance.
	 */
	@Override
	public void apply(TCPMessage.ReadyMessage message) {
		// Mark the user as ready and try to advance to the next phase.
		//
		User user = model.getUser(message.getUserNumber());
		if (user != null) {
			user.setReady(true);

			// Only this client's own ready restarts the deadline; if the phase then advances,
			// beginNextPhase resets it to 0, so the warning fires only when others lag behind.
			if (user == model.getMyUser()) {
				// Restart the ready timeout when my own user is ready.
				//
				readyTimeout = System.currentTimeMillis() + Properties.mule.readyTimeout;
			}
		}

		beginNextPhase();
	}

	@Override
	public void apply(TCPMessage.TimerStartedMessage message) {
		model.getTimerManager().apply(message);
	}

	@Override
	public void apply(TCPMessage.TimerFinishedMessage message) {
		// The timer returned by the manager is passed to the active phase so that the phase can
		// react to the finish.
		NetworkTimer timer = model.getTimerManager().apply(message);

		phase.timerFinished(timer);
	}

	@Override
	public void apply(UDPMessage.SynchronizeTimerMessage message) {
		model.getTimerManager().apply(message);
	}

	/**
	 * Chat text goes only to the log and the listeners, keyed by user number, and never into the
	 * model.
	 */
	@Override
	public void apply(TCPMessage.ChatMessage message) {
		// Do not include chat in the game model.
		//
		User user = model.getUser(message.getUserNumber());
		logger.info(user + " chat: " + message.text);
		
		for (GameControllerListener listener : listeners) {
			listener.chatMessageUser(message.text, message.getUserNumber());
		}
	}

	/**
	 * A system chat received from the network is shown locally with an empty user name and color
	 * index 0.
	 */
	@Override
	public void apply(TCPMessage.SystemChatMessage message) {
		sendSystemChatMessage(message.text);
	}

	/**
	 * Nothing is sent when the model has no user of this client's own.
	 */
	public void sendChatMessage(String text) {
		// Send the message via game model services.
		//
		User myUser = model.getMyUser();
		if (myUser != null) {
			myUser.send(client, new TCPMessage.ChatMessage(text));
		}
	}

	public void sendSystemChatMessage(String text, User user) {
		sendSystemChatMessage(text, user.getName(), user.getColorIndex());
	}

	public void sendSystemChatMessage(String text) {
		sendSystemChatMessage(text, "", 0);
	}

	/**
	 * Every system chat, whether made locally or received, ends here and goes only to the
	 * listeners.
	 */
	private void sendSystemChatMessage(String text, String userName,
			int colorIndex) {
		// Pass the system message on to all listeners.
		//
		for (GameControllerListener listener : listeners) {
			listener.chatMessageSystem(text, userName, colorIndex);
		}
	}

	public void sendChatLog() {
		for (GameControllerListener listener : listeners) {
			listener.sendChatLog(model.getGameInfo().getGameID());
		}
	}

	/**
	 * Advances the game through the next phases for as long as the model
	 * allows it. The current phase is ended and its listeners are cleared,
	 * then the phase controller of the next phase is set up and begun.
	 * @see PhaseController
	 */
	public void beginNextPhase() {
		// One call may pass through several phases while the model keeps allowing it; each pass
		// ends the current controller and begins the next.
		while (model.canGoToNextPhase()) {

			for (User user : model.getUsers()) {
				if (!user.isAccepted()) {
					logger.info(user.toString() + " is not accepted");
				}
			}

			// Clearing the deadline keeps checkReadyTimeout from warning about users of the phase
			// being left.
			readyTimeout = 0;

			// End current phase in the client.
			//
			if (phase != null) {
				// An unfinished transition is completed at once, so both controllers get their
				// completion calls before a new transition replaces it.
				if (phaseTransition != null) {
					logger.info("Forcibly ending uncompleted phase transition");
					prevPhase.endTransitionComplete();
					phase.beginTransitionComplete();
				}

				model.aiEndPhase();

				// end may return a transition; on null the end is completed immediately, otherwise
				// update completes it when the transition finishes.
				phaseTransition = phase.end();

				if (phaseTransition == null) {
					phase.endTransitionComplete();
				}

				// The controller from two phases back is detached here, because prevPhase is about
				// to point at the one just ended.
				if (prevPhase != null) {
					// Clear any listeners from the phase.
					//
					prevPhase.set(null, null, null);
				}

				prevPhase = phase;

				for (GameControllerListener listener : listeners) {
					listener.phaseEnded();
				}
			}

			// Enter next phase.
			//
			model.goToNextPhase();

			logger.info("--------- " + model.getPhase() + " #"
					+ model.getRound()
					+ " --------------------------------------------------------");

			// Pending users are accepted at every phase boundary, so joins take effect only
			// between phases.
			acceptPendingUsers();

			if (isServer()) {
				localServer.logRoundtrip();
			}

			client.logRoundtripTime();

			// Listen to next phase.
			//
			phase = phases.get(model.getPhase());
			phase.set(model, this, view);
			phase.begin();

			model.aiBeginPhase();

			// With no outgoing transition the new phase is complete at once; with one, update
			// completes it when the transition finishes.
			if (phaseTransition == null) {
				phase.beginTransitionComplete();
			}
		}
	}

	/**
	 * Reports a TCP timeout once to the log, the chat listeners and the view, then clears the flag
	 * so it does not repeat each frame; it neither closes nor reconnects.
	 */
	private void checkMessageTimeout() {
		// Test for message timeout
		//
		if (client.checkTCPTimeOut()) {
			if (localServer != null) {
				logger.severe("Client timed out from it's local server.");
			}

			String message = "Your network connection timed out";

			logger.severe(message);

			sendSystemChatMessage(message);

			view.getMessagePainter().addInfoMessage(message);

			client.clearTCPTimeOut();
		}
	}

	/**
	 * Fires once per deadline, because readyTimeout is reset to 0 before the report. For example,
	 * with a readyTimeout setting of 30000 ms and my ready at time T, the first update after
	 * T+30000 lists every user whose ready flag is still off.
	 */
	private void checkReadyTimeout() {
		if (readyTimeout == 0) {
			return;
		}

		if (System.currentTimeMillis() > readyTimeout) {
			readyTimeout = 0;

			// Notify about every user that is not responding.
			//
			for (User user : model.getUsers()) {
				if (!user.isReady()) {

					String message = user.getName()
							+ " is not responding to continue";
					logger.severe(message);

					sendSystemChatMessage("%s is not responding to continue",
							user);

					view.getMessagePainter().addInfoMessage(message);
				}
			}

			sendSystemChatMessage("Users who are not responding must be kicked to continue the game");
		}
	}

	/**
	 * Closes the client, then chooses by game state: after game over only a chat notice is shown;
	 * before the game starts, or while the reconnect controller is not enabled, a close is
	 * requested; otherwise nothing more happens here.
	 */
	public void reconnect(String message) {
		client.close();

		if (model.isGameOver()) {
			sendSystemChatMessage("You were disconnected");

		} else if (!model.isGameStarted()) {
			requestClose("You were disconnected\n" + message, true);

		} else if (!reconnectController.isEnabled()) {
			requestClose("You were disconnected\n" + message, true);
		}
	}

	/**
	 * The notice is sent only when the user number exists in the model.
	 */
	public void userDisconnected(int userNumber) {
		User disconnected = model.getUser(userNumber);
		if (disconnected != null) {
			client.sendTCP(new TCPMessage.UserDisconnectedMessage(disconnected
					.getUserNumber()));
		}
	}

	public void setModel(GameModel model) {
		logger.info("++++++++ New Model: " + model.getPhase() + " #"
				+ model.getRound()
				+ " +++++++++++++++++++++++++++++++++++++++++++");

		// The map skin is reloaded only when its name differs from the previous model's, so a
		// model with the same skin keeps the loaded graphics; a null name skips loading.
		String oldMapSkin = this.model == null ? null : this.model
				.getGameInfo().getMapSkin();
		String mapSkin = model.getGameInfo().getMapSkin();

		if (mapSkin != null && !mapSkin.equals(oldMapSkin)) {
			try {
				// Load new map skin.
				//
				MapSkinParser skinParser = new MapSkinParser(mapSkin);
				MapSkin mapSkinGraphics = new MapSkin(skinParser);

				model.getMap().setSkin(mapSkinGraphics);
				view.setMapSkin(mapSkinGraphics);

			} catch (MuleException e) {
				// Skin load failures are rethrown unchecked, leaving setModel before this.model or
				// any phase wiring has changed.
				throw new RuntimeException(e);
			} catch (SlickException e) {
				throw new RuntimeException(e);
			} catch (MuleFileNotFoundException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		this.model = model;

		// The development controllers are created anew for each model, and FAST_DEVELOPMENT is
		// registered only for single development games.
		if (this.model.getGameInfo().isSingleDevelopment()) {
			phases.put(Phase.DEVELOPMENT, new DevelopmentPhaseSingle());
			phases.put(Phase.FAST_DEVELOPMENT, new FastDevelopmentPhase());

		} else {
			phases.put(Phase.DEVELOPMENT, new DevelopmentPhaseMulti());
		}

		userController.setModel(this.model);

		User myUser = model.getMyUser();
		if (myUser != null && !myUser.isAccepted()) {
			logger.severe("My user " + myUser.toString()
					+ " is not accepted in the new model.");
		}

		if (isServer()) {
			getServerMessageHandler().set(this.model);
		}

		// Draw game elements using the game model.
		//
		model.addObserver(view);
		view.setHUDEnabled(true);

		for (GameControllerListener listener : listeners) {
			listener.setGameModel(model);
		}

		// Disconnect already active controllers
		//
		if (phase != null) {
			phase.set(null, null, null);
		}

		if (prevPhase != null) {
			prevPhase.set(null, null, null);
		}

		phaseTransition = null;
		prevPhase = null;

		// Activate the phase controller of current phase.
		//
		phase = phases.get(model.getPhase());
		phase.set(model, this, view);
		phase.begin();
		phase.beginTransitionComplete();

		beginNextPhase();
	}

	/**
	 * Marks every unaccepted user accepted; on the host each such user number is also collected
	 * and passed to the server's acceptClientJoin after the loop, the list being created only when
	 * at least one user was pending.
	 */
	public void acceptPendingUsers() {
		if (isServer()) {
			ArrayList<Integer> acceptedUsers = null;

			// Accept all users that aren't accepted yet.
			//
			for (User user : model.getUsers()) {
				if (!user.isAccepted()) {
					user.setAccepted(true);

					if (acceptedUsers == null) {
						acceptedUsers = new ArrayList<Integer>();
					}

					acceptedUsers.add(user.getUserNumber());
				}
			}

			if (acceptedUsers != null) {
				for (Integer userNumber : acceptedUsers) {
					localServer.acceptClientJoin(userNumber);
				}
			}
		} else {
			// Accept all users that aren't accepted yet.
			//
			for (User user : model.getUsers()) {
				if (!user.isAccepted()) {
					user.setAccepted(true);
				}
			}
		}
	}

	/**
	 * Saves at most once per frame and only on the host; an I/O failure is logged and still counts
	 * as that frame's save.
	 */
	private void saveModel() {
		if (!isServer()) {
			return;
		}

		if (frame == lastSavedModelFrame) {
			return;
		}

		byte[] serialized = null;
		if (isServer()) {
			try {
				serialized = modelSerializer.serializeModel(model);
				modelSerializer.saveModelToFile(serialized);

			} catch (IOException e) {
				logger.severe("Failed to save model file. " + e.getMessage());
				e.printStackTrace();
			}
		}

		lastSavedModelFrame = frame;
	}

	public boolean isServer() {
		return localServer != null;
	}

	/**
	 * Kicks a user from the game.
	 * 
	 * @param userNumber
	 *            the number of the kicked user.
	 */
	public void kick(int userNumber) {
		// Returns quietly unless this is a connected host, for unknown users, for this client's
		// own user, and for local users once the game has started; otherwise it only sends the
		// kick request.
		if (!isServer() || client == null || !client.isConnected()) {
			return;
		}

		// Test if the user is still there.
		//
		User kicked = model.getUser(userNumber);
		if (kicked == null) {
			return;
		}

		// Local users cannot be kicked once the game has started.
		//
		if (model.isGameStarted() && model.getLocalUsers().contains(kicked)) {
			return;
		}

		if (kicked == model.getMyUser()) {
			return;
		}

		// Send the kicked into ether.
		//
		client.sendTCP(new TCPMessage.KickUserMessage(kicked.getUserNumber()));
	}

	public MasterClient getMasterClient() {
		return masterClient;
	}

	public void addListener(GameControllerListener listener) {
		listeners.add(listener);
		listener.setGameModel(model);
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserController getUserController() {
		return userController;
	}

	/**
	 * Requires a local server; setModel calls it only after checking isServer.
	 */
	public ServerMessageHandler getServerMessageHandler() {
		return localServer.getMessageHandler();
	}

	public void close() {
		logger.info("-------- CLOSING GAME CONTROLLER ----------------------------------");

		User user = model.getMyUser();
		if (user != null) {
			// The master client is told of the leave only by the host and only for a game with a
			// nonzero ID.
			if (isServer() && model.getGameInfo().getGameID() != 0) {
				masterClient.sendUserLeft(user.getUserId(),
						user.getUserNumber());
			}

			// The chat log and log file are sent only for a game that has started, and the chat
			// log only from the host.
			if (model.isGameStarted()) {
				if (isServer()) {
					sendChatLog();
				}

				masterClient.sendLog(model.getGameInfo().getGameID(), "normal",
						"log.txt");
			}
		}

		// Blocking handshake: the leave request is sent, then messages are pumped until the server
		// echoes a UserLeft for this user or maxGameCloseTime passes.
		if (user != null && client != null && client.isConnected()) {
			try {
				// Request that server closes the connection for me.
				//
				user.send(client, new TCPMessage.UserLeftMessage());

				// Acknowledges from server when user left has been processed.
				//
				boolean sentLeft = false;

				// Wait a limited time for server response
				//
				long startTime = System.currentTimeMillis();
				while (true) {

					if (System.currentTimeMillis() - startTime > Properties.mule.maxGameCloseTime) {
						logger.info("Game close time exceeded.");
						break;
					}

					client.sendMessages();

					// The host pumps its own server inside the loop, because that server must
					// process the request this client just sent.
					if (isServer()) {
						localServer.receiveMessages();
						localServer.sendMessages();
					}

					try {
						client.receiveMessages();
					} catch (IOException e) {
						// The server closed the connection after its last messages, handled below.
						client.close();
					}

					// Wait for server's acknowledge signal that it has
					// processed my user left message.
					//
					while (client.hasNextMessage()) {
						Message message = client.nextMessage();

						// Only this user's UserLeft acknowledgement counts; every other queued
						// message is consumed and dropped.
						if (message instanceof TCPMessage.UserLeftMessage) {
							TCPMessage.UserLeftMessage left = (TCPMessage.UserLeftMessage) message;
							if (left.getUserNumber() == user.getUserNumber()) {
								logger.info("Got my UserLeft ("
										+ left.getUserNumber() + ") message.");
								client.close();
								sentLeft = true;

								if (isServer()) {
									localServer.removeAllClients();
								}
							}
						}
					}

					// After the acknowledgement the host keeps waiting while numRemovedClients is
					// nonzero; each waiting pass sleeps 1 ms.
					if (!sentLeft || (isServer() && localServer
							.numRemovedClients() != 0)) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							logger.log(Level.SEVERE, e.toString(), e);
						}
					} else {
						break;
					}
				}

				logger.info("Left server in "
						+ (System.currentTimeMillis() - startTime) + " ms");

			} catch (IOException e) {
				logger.warning("Failed to send user left. " + e.toString());
			}
		}

		// The client and server are closed whether or not the handshake succeeded.
		if (client != null) {
			client.close();
		}

		if (isServer()) {
			localServer.close();
		}
	}

	public void gameStarted() {
		for (GameControllerListener listener : listeners) {
			listener.gameStarted();
		}
	}

	public void gameEnded() {
		for (GameControllerListener listener : listeners) {
			listener.gameEnded();
		}
	}

	/**
	 * Only records the flag and message, which are read back through isCloseRequested and
	 * getCloseString; with disconnect true the client is closed as well.
	 */
	public void requestClose(String message, boolean disconnect) {
		closeRequested = true;
		closeString = message;

		logger.info("Close Requested: " + message);

		if (disconnect) {
			client.close();
		}
	}

	public boolean isCloseRequested() {
		return closeRequested;
	}

	public String getCloseString() {
		return closeString;
	}

	void userRemoved(User user) {
		if (phase != null) {
			phase.userRemoved(user);
		}
	}

	/**
	 * Last checksum this client drew from the model's random generator; synchonizationFailed
	 * limits the chat warning to the first mismatch.
	 */
	private long	synchonizationChecksum	= 0;
	private boolean	synchonizationFailed	= false;

	/**
	 * Draws the next long from the model's random generator and sends it to the other users, whose
	 * apply compares it with their own last draw; every client must draw at the same step, or the
	 * comparison uses a stale value.
	 */
	public void checkClientSynchronization() {
		synchonizationChecksum = model.getRandom().nextLong();

		logger.info("Sending synchonization checksum: "
				+ synchonizationChecksum);

		model.getMyUser().sendToOthers(getClient(),
				new TCPMessage.SynchronizedCheckMessage(synchonizationChecksum));
	}

	@Override
	public void apply(TCPMessage.SynchronizedCheckMessage message) {
		if (message.checksum != synchonizationChecksum) {
			User user = model.getUser(message.getUserNumber());

			logger.warning("Not synchronized with " + user
					+ ", my checksum " + synchonizationChecksum
					+ ", other checksum " + message.checksum);

			if (user != null && !synchonizationFailed) {
				sendSystemChatMessage(
						"Warning: Game is not synchronized with %s", user);
			}

			synchonizationFailed = true;
		} else {
			logger.info("Client Synchronization OK");
		}
	}

	public void settingsChanged(Settings old, Settings update) {
		// Only the host announces a change of fastAiDevelopment, sending it over TCP as a system
		// chat message, the kind the SystemChatMessage handler shows in chat.
		if (old.fastAiDevelopment != update.fastAiDevelopment && isServer()) {
			String message;

			if (update.fastAiDevelopment) {
				message = "Host set game to hide computer player development";

			} else {
				message = "Host set game to show computer player development";
			}
			client.sendTCP(new TCPMessage.SystemChatMessage(message));
		}
	}
}
