/*
 * Builds and runs the main Swing window: a toolbar, a lobby tab with the master server pane and
 * lobby chat, a game tab with the render canvas and game chat, and a status bar. Toolbar actions
 * and lobby selections lead into startGame, which prepares the game tab and then starts the
 * MuleGameContainer on a later event-dispatch pass; stopGame and finishGame lead back to the
 * lobby. Master server replies arrive through MasterListener, and game controller callbacks update
 * the chat and status bar; both move their Swing work onto the event dispatch thread. The volatile
 * flags doStartGame, done and closing are shared between those paths and the threads that poll
 * them. setMuleContainer must be called before anything touches the container.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.LogHandler;
import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.controller.GameControllerListener;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.MasterClientListener;
import com.ralriren.mule.network.MasterResponse;
import com.ralriren.mule.view.MuleGameContainer;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.newdawn.slick.util.ResourceLoader;

/**
 * Connects the Swing UI to the game container and the master server, and receives game controller
 * events, lobby selection events and applied settings.
 */
public class MetaFrame
	implements GameControllerListener, MasterServerPane.Listener, SettingsDialog.SettingsDialogListener {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("mule");

	private JFrame frame;

	private MasterClient masterClient;
	private MasterListener masterClientListener;

	private UserInfo userInfo;

	private MuleGameContainer muleContainer;
	/**
	 * done is set only once a window close has been confirmed and the container has stopped.
	 * doStartGame is true from container setup until finishGame. closing makes close requests
	 * after a completed shutdown do nothing. They are volatile so that writes on one thread are
	 * seen by threads polling them in busy-wait loops or through isDone and isStartGame.
	 */
	private volatile boolean done, doStartGame, closing;
	/**
	 * Counts calls to startGame. It is used only in the log line.
	 */
	private int numGamesStarted;

	private JToolBar toolBar;
	private JButton create, join, manualJoin, disconnect, settings, about, sound, reconnect;
	private SettingsDialog settingsDialog;
	private AboutDialog aboutDialog;
	private NewGameDialog newGameDialog;

	private MasterServerPane masterServerPane;

	// game tab
	private Canvas gameCanvas;
	private LobbyChat lobbyChat;
	private GameChat gameChat;

	// tabbed pane for all game play
	private JTabbedPane tabbedPane;
	// main tabs
	private JPanel gameTab;
	private JSplitPane lobbyTab;

	/**
	 * lastLobbyRefreshTime holds the milliseconds of the last refresh request; starting at 0 lets
	 * the first refresh go out at once. lastLobbyUpdate echoes the server's update time back and
	 * stays empty until the first non-empty reply. enteredLobby holds refreshes back until the
	 * EnterLobby reply arrives.
	 */
	private long lastLobbyRefreshTime = 0;
	private String lastLobbyUpdate = "";
	private boolean enteredLobby = false;

	private StatusBar statusBar;

	/**
	 * Saved by storeLocation. It stays null until then, so restoreLocation needs storeLocation to
	 * have run first.
	 */
	private Point location;

	/**
	 * Holds the packed size of the frame. It is null until the constructor packs, so resize events
	 * before that are ignored.
	 */
	private Dimension minSize;

	/**
	 * Holds the text of the disconnect confirmation. It is null until startGame's queued task sets
	 * it, and gameEnded replaces it with the end-of-game wording.
	 */
	private String disconnectString;

	/**
	 * Used when no GL canvas is wanted or one cannot be created. Its empty paint methods keep AWT
	 * repaints from drawing over what the game renders onto it.
	 */
	private static class NoPaintCanvas extends Canvas {
		private static final long serialVersionUID = 1L;

		@Override
		public void paint(Graphics g) {
		}

		@Override
		public void paintAll(Graphics g) {
		}
	}

	/**
	 * Builds every component and listener, packs, centres and shows the frame, and finally asks
	 * the master server to enter the lobby. muleContainer is still null here, so the sound, kick,
	 * close and game-start paths depend on setMuleContainer being called afterwards.
	 */
	public MetaFrame(MasterClient masterClient, UserInfo userInfo) {
		logger.info("Creating Meta Frame");

		this.masterClient = masterClient;
		this.userInfo = userInfo;

		frame = new JFrame("Planet M.U.L.E. v.1.3.6");
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// set frame icon
		ImageIcon icon = new ImageIcon(ResourceLoader.getResource("frame/mule-icon.gif"));
		frame.setIconImage(icon.getImage());

		done = false;
		doStartGame = false;
		closing = false;
		numGamesStarted = 0;

		masterClientListener = new MasterListener();
		masterClient.addObserver(masterClientListener);

		// An AWTGLCanvas is tried only when the settings ask for it. If LWJGL throws, the error is
		// logged and the black NoPaintCanvas is used instead.
		if (Settings.get().useAWTGLCanvas) {
			try {
				gameCanvas = new AWTGLCanvas();
			}
			catch (LWJGLException e) {
				logger.severe(e.toString());
				gameCanvas = new NoPaintCanvas();
				gameCanvas.setBackground(Color.black);
			}
		}
		else {
			gameCanvas = new NoPaintCanvas();
			gameCanvas.setBackground(Color.black);
		}
		gameCanvas.setSize(new Dimension(640, 480));
		gameCanvas.setIgnoreRepaint(Settings.get().ignoreRepaint);
		gameCanvas.setFocusable(true);
		gameCanvas.createBufferStrategy(Settings.get().bufferStrategy);

		gameCanvas.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
			}

			public void focusLost(FocusEvent event) {
			}
		});

		toolBar = new JToolBar();
		toolBar.setFloatable(false);

		create = new JButton("New Game");
		join = new JButton("Join Game");
		manualJoin = new JButton("Join Address");
		disconnect = new JButton("Disconnect");
		settings = new JButton("Settings");
		about = new JButton("About");
		sound = new JButton(Settings.get().soundOn ? "Sound On" : "Sound Off");
		reconnect = new JButton("Reconnect");

		// don't focus on the buttons, because holding down keys while they are
		// focused will
		// cause the buttons to click.
		create.setFocusable(false);
		join.setFocusable(false);
		manualJoin.setFocusable(false);
		disconnect.setFocusable(false);
		settings.setFocusable(false);
		about.setFocusable(false);
		sound.setFocusable(false);
		reconnect.setFocusable(false);

		toolBar.add(create);
		toolBar.add(join);
		toolBar.add(manualJoin);
		toolBar.add(disconnect);
		toolBar.add(settings);
		toolBar.add(about);
		toolBar.add(sound);

		// Join stays disabled until selectedGame reports a selection, and Disconnect stays
		// disabled until a started game is running.
		join.setEnabled(false);
		disconnect.setEnabled(false);
		reconnect.setEnabled(false);

		masterServerPane = new MasterServerPane();
		masterServerPane.addListener(this);

		gameChat = new GameChat(this);
		lobbyChat = new LobbyChat(this, masterClient, userInfo);

		// lobby tab
		lobbyTab = new JSplitPane(JSplitPane.VERTICAL_SPLIT, masterServerPane, lobbyChat.getSwingComponent());
		lobbyTab.setDividerLocation(0.8);
		lobbyTab.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// game tab
		JPanel canvasPanel = new JPanel();
		canvasPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		canvasPanel.setBackground(Color.black);
		canvasPanel.setIgnoreRepaint(true);
		canvasPanel.add(gameCanvas);

		gameTab = new JPanel(new BorderLayout());
		gameTab.add(canvasPanel, BorderLayout.NORTH);
		gameTab.add(gameChat.getSwingComponent(), BorderLayout.CENTER);

		tabbedPane = new JTabbedPane();
		tabbedPane.add("Lobby", lobbyTab);
		tabbedPane.add("Game", gameTab);
		// The game tab can't be chosen until startGame enables it, and finishGame disables it
		// again.
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(gameTab), false);
		// On any tab switch, focus moves to the canvas on the game tab or to the lobby chat input
		// otherwise.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				focusDefaultComponent();
			}
		});

		statusBar = new StatusBar();

		JPanel mainPane = new JPanel();
		mainPane.setLayout(new BorderLayout());
		mainPane.add(tabbedPane, BorderLayout.CENTER);
		mainPane.add(statusBar, BorderLayout.SOUTH);

		frame.setLayout(new BorderLayout());
		frame.add(toolBar, BorderLayout.NORTH);
		frame.add(mainPane, BorderLayout.CENTER);
		showGame(false);

		settingsDialog = new SettingsDialog(frame);
		aboutDialog = new AboutDialog(frame);
		newGameDialog = new NewGameDialog(frame);
		settingsDialog.addListener(this);

		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancelling the dialog, or confirming it with an empty game name, does nothing.
				if (newGameDialog.showDialog(masterServerPane) == false) {
					// user hit cancel
					return;
				}

				String gameName = newGameDialog.getGameName();
				if (gameName.equals("")) {
					return;
				}

				String codeName = newGameDialog.getCodeName();
				GameMode gameMode = newGameDialog.getGameMode();
				String mapSkin = Settings.get().mapSkin;

				// The host is its own server, so the loopback address is used. The map skin comes
				// from the saved settings, not from the dialog.
				GameInfo gameInfo =
				    new GameInfo("127.0.0.1", codeName, gameName, gameMode, newGameDialog.isSingleDevelopment(), newGameDialog
				        .isRiver(), newGameDialog.isDeserts(), newGameDialog.numRounds(), newGameDialog.isAllowSpectators(),
				        mapSkin);
				startGame(true, gameInfo);
			}
		});

		join.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				joinSelectedGame();
			}
		});

		manualJoin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The prompt is prefilled with the last manual address. Cancel gives null and an
				// empty entry is ignored; any other text is saved to Settings and joined as a
				// client with an empty game name.
				Object input =
				    JOptionPane.showInputDialog(tabbedPane, "Type the host's IP address", "Join Address", JOptionPane.PLAIN_MESSAGE,
				        null, null, Settings.get().manualJoinAddress);
				if (input != null) {
					String address = input.toString();
					if (!address.equals("")) {
						Settings.get().manualJoinAddress = address;
						GameInfo gameInfo = new GameInfo(address, "");
						startGame(false, gameInfo);
					}
				}
			}
		});

		disconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// showConfirmDialog returns 0 for YES_OPTION. The message is whatever
				// disconnectString holds at that moment, so it is worded differently once the game
				// has ended.
				if (JOptionPane.showConfirmDialog(frame, disconnectString, "Disconnect", JOptionPane.YES_NO_OPTION) == 0) {
					logger.info("User chooses to disconnect");
					stopGame();
				}
			}
		});

		settings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				settingsDialog.setLocationRelativeTo(frame);
				settingsDialog.setVisible(true);
			}
		});

		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aboutDialog.setLocationRelativeTo(frame);
				Point p = aboutDialog.getLocation();
				// The about dialog is centred on the frame and then lifted 50 pixels.
				aboutDialog.setLocation(p.x, p.y - 50);
				aboutDialog.setVisible(true);
			}
		});

		sound.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new state is the container's current state flipped, not read from the button
				// text. The label, the container and the saved Settings are updated together, and
				// focus goes back so keys reach the game again.
				boolean soundOn = !muleContainer.isSoundOn();
				if (soundOn) {
					sound.setText("Sound On");
				}
				else {
					sound.setText("Sound Off");
				}
				muleContainer.setSoundOn(soundOn);
				Settings.get().soundOn = soundOn;
				focusDefaultComponent();
			}
		});

		reconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JOptionPane.showConfirmDialog(frame, "Do you want to reconnect to the last game you played?", "Reconnect",
				    JOptionPane.YES_NO_OPTION) == 0) {
				}
			}
		});

		gameChat.getKickButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing happens with no selection or on the host entry (number 0). Choosing your
				// own entry gives a warning. Only a YES answer makes the container kick that user
				// number.
				UserListModel.UserItem userItem = (UserListModel.UserItem) gameChat.getUserList().getSelectedValue();
				if (userItem == null) {
					return;
				}
				else if (userItem.number == 0) {
					// host
					return;
				}
				else if (userItem.myUser) {
					JOptionPane.showMessageDialog(frame, "You can't kick yourself", "Kick User",
					    JOptionPane.WARNING_MESSAGE);
					return;
				}

				if (JOptionPane.showConfirmDialog(frame, "Are you sure you want to kick " + userItem.name, "Kick user",
				    JOptionPane.YES_NO_OPTION) == 0) {
					muleContainer.kick(userItem.number);
				}
				focusDefaultComponent();
			}
		});

		frame.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Keeps the frame at least its packed size by growing it again. For example, with
				// minSize 700x600, a resize to 650x620 is turned into 700x620.
				if (minSize == null) {
					// frame size has not been set yet
					return;
				}

				Dimension d = frame.getSize();
				if (d.width < minSize.width || d.height < minSize.height) {
					d.width = Math.max(d.width, minSize.width);
					d.height = Math.max(d.height, minSize.height);
					frame.setSize(d);
				}
			}
		});

		gameCanvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Tab presses that reach the canvas are consumed here.
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					e.consume();
				}
			}
		});

		frame.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
			}

			public void windowLostFocus(WindowEvent e) {
			}
		});

		// Every traversal query answers with the game canvas, so moving focus inside the frame
		// always lands on it.
		frame.setFocusTraversalPolicy(new FocusTraversalPolicy() {
			@Override
			public Component getComponentAfter(Container aContainer, Component aComponent) {
				return gameCanvas;
			}

			@Override
			public Component getComponentBefore(Container aContainer, Component aComponent) {
				return gameCanvas;
			}

			@Override
			public Component getDefaultComponent(Container aContainer) {
				return gameCanvas;
			}

			@Override
			public Component getFirstComponent(Container aContainer) {
				return gameCanvas;
			}

			@Override
			public Component getLastComponent(Container aContainer) {
				return gameCanvas;
			}
		});

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// After a completed shutdown, further close requests are only logged. The frame
				// itself is not disposed here; dispose does that.
				if (closing) {
					logger.info("User closes meta frame again.");
					return;
				}

				logger.info("Meta frame closing");

				// If a game is still starting, this waits until its container reports running, so
				// stop is not sent in the middle of a start.
				while (doStartGame && !muleContainer.isRunning()) {
					Thread.yield();
				}

				if (JOptionPane.showConfirmDialog(frame, "Are you sure you want to quit?", "Exit Planet M.U.L.E.",
				    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) {
					// user didn't approve exit
					logger.info("User didn't want to close");
					return;
				}

				// Order of shutdown: stop taking lobby updates, stop the container, clear the game
				// flags and set done. Then it waits until the container reports stopped before
				// disabling the frame.
				masterClient.removeObserver(masterClientListener);

				muleContainer.stop();
				doStartGame = false;
				done = true;

				while (!muleContainer.hasStopped()) {
					Thread.yield();
				}
				frame.setEnabled(false);

				logger.info("Meta frame closing done");
				closing = true;
			}

			public void windowClosed(WindowEvent e) {
				logger.info("Meta frame closed");
			}
		});

		frame.pack();

		// The packed size becomes both the AWT minimum size and the value the resize handler
		// enforces.
		minSize = frame.getSize();
		frame.setMinimumSize(minSize);
		frame.setResizable(true);

		frame.setLocationRelativeTo(null);

		masterServerPane.setDividerLocation();
		lobbyChat.focusChatInput();

		frame.setVisible(true);

		// The EnterLobby reply to this request sets enteredLobby, which refreshLobby needs before
		// it sends anything.
		masterClient.sendEnterLobby();
	}

	/**
	 * This must run before any game starts or any sound, kick or close action, since those call
	 * the container directly. It also gives the container's game input to the settings dialog.
	 */
	public void setMuleContainer(MuleGameContainer muleContainer) {
		this.muleContainer = muleContainer;
		settingsDialog.setInput(muleContainer.getGameInput());
	}

	/**
	 * Puts startGame on the event dispatch thread so other threads can call it.
	 */
	public void debugStartGame(final boolean isServer, final GameInfo gameInfo) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				startGame(isServer, gameInfo);
			}
		});
	}

	/**
	 * Copies the stored user with the host flag for this game and waits until any earlier game has
	 * been cleared by finishGame. It then points logging at the game log files, disables the start
	 * buttons and opens the game tab. The container itself is set up and started on a later
	 * event-dispatch pass.
	 */
	private void startGame(final boolean isServer, final GameInfo gameInfo) {
		final UserInfo userInfo =
		    new UserInfo(this.userInfo.getName(), this.userInfo.getUsername(), this.userInfo.getPassword(), this.userInfo
		        .getUserId(), this.userInfo.getRace(), isServer, false);

		// The wait ends when finishGame clears doStartGame, which it does at once on its calling
		// thread.
		while (doStartGame) {
			Thread.yield();
		}

		LogHandler.setLogFile("log.txt", "log_init.txt");
		logger.info("Starting game number " + numGamesStarted);
		logger.info("Entering Game - ID: " + gameInfo.getGameID() + ", Name: " + gameInfo.getGameName() + ", Address: " +
		    gameInfo.getServerAddress() + ", Is Host: " + isServer);

		numGamesStarted++;

		create.setEnabled(false);
		join.setEnabled(false);
		manualJoin.setEnabled(false);
		reconnect.setEnabled(false);

		gameChat.clearChat();

		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(gameTab), true);
		showGame(true);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If two starts are queued, the second finds doStartGame already set and returns,
				// so the container is set up only once.
				if (doStartGame) {
					logger.info("Game is already started.");
					return;
				}

				muleContainer.setup(gameInfo, userInfo);
				doStartGame = true;

				// wait so MuleGameContainer has time to start thread
				while (doStartGame && !muleContainer.isRunning()) {
					try {
						Thread.sleep(1);
					}
					catch (InterruptedException e) {
						logger.severe(e.toString());
					}
				}

				disconnectString = "If you leave all progress will be lost.\nAre you sure you want to leave the game?";

				disconnect.setEnabled(true);
				if (isServer) {
					// Only the host gets an enabled kick button.
					gameChat.getKickButton().setEnabled(true);
				}
			}
		});
	}

	/**
	 * Disables Disconnect and Kick and asks the container to stop. The lobby controls are not
	 * restored here but in finishGame.
	 */
	public void stopGame() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				disconnect.setEnabled(false);
				gameChat.getKickButton().setEnabled(false);
				muleContainer.stop();
			}
		});
	}

	/**
	 * doStartGame is cleared at once on the calling thread, so the waits in startGame and
	 * windowClosing can end. The lobby controls are restored on the event dispatch thread. Join
	 * stays disabled until selectedGame sees a selection again.
	 */
	public void finishGame() {
		doStartGame = false;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				gameChat.getUserListModel().clear();
				statusBar.clear();

				create.setEnabled(true);
				manualJoin.setEnabled(true);
				reconnect.setEnabled(false);
				showGame(false);
				tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(gameTab), false);
				lobbyChat.focusChatInput();
			}
		});
	}

	public Canvas getGameCanvas() {
		return gameCanvas;
	}

	public UserListModel getUserListModel() {
		return gameChat.getUserListModel();
	}

	public void sendChatMessage(String s) {
		muleContainer.sendChatMessage(s);
	}

	public void focusDefaultComponent() {
		// Runs right away on the event dispatch thread and is queued from any other thread.
		if (SwingUtilities.isEventDispatchThread()) {
			doFocusDefaultComponent();
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					doFocusDefaultComponent();
				}
			});
		}
	}

	private void doFocusDefaultComponent() {
		if (tabbedPane.getSelectedComponent() == gameTab) {
			// Both focus requests are made on the canvas.
			gameCanvas.requestFocus();
			gameCanvas.requestFocusInWindow();
		}
		else {
			lobbyChat.focusChatInput();
		}
	}

	public void gameStarted() {
	}

	/**
	 * Once the game is over, the disconnect prompt asks about returning to the lobby instead of
	 * warning that progress will be lost.
	 */
	public void gameEnded() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				disconnectString = "Thank you for playing!\nDo you want to close the game\nand return to the lobby?";
			}
		});
	}

	public void startChat() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				gameChat.startChat();
			}
		});
	}

	/**
	 * Chat callbacks can come from other threads, so each one is queued onto the event dispatch
	 * thread before touching the chat view.
	 */
	public void chatMessageUser(final String message, final int userNumber) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				gameChat.addUserMessage(message, userNumber);
			}
		});
	}

	public void chatMessageSystem(final String type, final String name, final int color) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				gameChat.addSystemMessage(type, name, color);
			}
		});
	}

	/**
	 * Sends the game chat history to the master server, starting from the given message id.
	 */
	public void sendChatLog(long startMessageId) {
		masterClient.sendChatLog(startMessageId, gameChat.getChatHistory());
	}

	public void setGameModel(GameModel gameModel) {
		// The game user list and the status bar both follow the given model.
		getUserListModel().observe(gameModel);
		statusBar.observe(gameModel);
	}

	public void phaseEnded() {
		muleContainer.logSkippedFrames();
	}

	public void setFpsCounter(int fps) {
		statusBar.setFpsCounter(fps);
	}

	public void setPing(int ping) {
		statusBar.setPing(ping);
	}

	/**
	 * Together with restoreLocation, this saves and puts back the frame position.
	 */
	public void storeLocation() {
		this.location = frame.getLocation();
	}

	public void restoreLocation() {
		frame.setLocation(location);
	}

	public void center() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.setLocationRelativeTo(null);
			}
		});
	}

	public void doubleClickedGame() {
		// While a game is in progress, a double-click only explains why joining isn't possible.
		if (doStartGame) {
			JOptionPane.showMessageDialog(tabbedPane, "You must disconnect from your current game to join another game.",
			    "Join Game", JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			joinSelectedGame();
		}
	}

	/**
	 * Returns without a message while in a game or with nothing selected. A game whose status is
	 * "running" is refused; any other game is joined as a client using its address and name.
	 */
	private void joinSelectedGame() {
		if (doStartGame) {
			return;
		}

		MasterResponse.RefreshLobby.Game selectedGame = masterServerPane.getSelectedGame();
		if (selectedGame == null) {
			return;
		}

		if (selectedGame.getStatus().equals("running")) {
			JOptionPane.showMessageDialog(tabbedPane, "You can't join a started game.");
			return;
		}

		GameInfo gameInfo = new GameInfo(selectedGame.getAddress(), selectedGame.getName());
		startGame(false, gameInfo);
	}

	public void selectedGame(MasterResponse.RefreshLobby.Game game) {
		// Join is enabled only when a game is selected and no game is in progress.
		if (doStartGame || game == null) {
			join.setEnabled(false);
		}
		else {
			join.setEnabled(true);
		}
	}

	public boolean isDone() {
		return done;
	}

	public boolean isStartGame() {
		return doStartGame;
	}

	private void showGame(boolean show) {
		if (show) {
			tabbedPane.setSelectedComponent(gameTab);
		}
		else {
			tabbedPane.setSelectedComponent(lobbyTab);
		}
	}

	/**
	 * Requests happen only while the lobby tab is showing, the client is open and the lobby has
	 * been entered, and no more often than the configured interval. For example, with an interval
	 * of 5000 and a last refresh at 10000 ms, the next request waits until the clock passes 15000
	 * ms.
	 */
	public void refreshLobby() {
		if (tabbedPane.getSelectedComponent() == lobbyTab) {
			long refreshTime = Properties.mule.masterRefreshLobbyTime + lastLobbyRefreshTime;
			if (System.currentTimeMillis() > refreshTime && !masterClient.isClosed() && enteredLobby) {
				masterClient.sendRefreshLobby(lastLobbyUpdate, lobbyChat.getLastLobbyMessageId());
				lastLobbyRefreshTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Receives replies from the master client. Each apply moves its Swing and field updates onto
	 * the event dispatch thread.
	 */
	private class MasterListener extends MasterClientListener {
		@Override
		public void apply(final MasterResponse.EnterLobby enterLobby) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					logger.info("Entered master server game lobby");
					lobbyChat.setLastLobbyMessageId(enterLobby.getLastMessageId());
					lobbyChat.addSystemMessage(enterLobby.getWelcomeText());
					enteredLobby = true;
				}
			});
		}

		@Override
		public void apply(final MasterResponse.RefreshLobby refreshLobby) {
			// Empty or failed replies are dropped without touching lastLobbyUpdate, so the next
			// request sends the old timestamp again.
			if (refreshLobby.isEmpty() || refreshLobby.isError()) {
				return;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					lastLobbyUpdate = refreshLobby.getUpdateTime();

					// Each part of the reply is optional; only the parts that are present replace
					// what is shown.
					if (refreshLobby.getUsers() != null) {
						masterServerPane.setUsers(refreshLobby.getUsers());
						lobbyChat.setUsers(refreshLobby.getUsers());
					}

					if (refreshLobby.getMessages() != null) {
						lobbyChat.addLobbyMessages(refreshLobby.getMessages());
					}

					if (refreshLobby.getGames() != null) {
						// A user id of 0 is passed when there is no user info.
						long userId = 0;
						if (userInfo != null) {
							userId = userInfo.getUserId();
						}
						masterServerPane.setGames(refreshLobby.getGames(), userId);
					}
				}
			});
		}
	}

	public void settingsApplied(Settings oldSettings, Settings newSettings) {
		// Changed settings are passed on only while the container is running.
		if (muleContainer.isRunning()) {
			muleContainer.settingsChanged(oldSettings, newSettings);
		}
	}

	public JFrame getFrame() {
		return frame;
	}

	/**
	 * invokeAndWait blocks the caller until the frame is hidden and disposed. Failures, including
	 * the Error invokeAndWait throws when called from the event dispatch thread, are logged and
	 * not rethrown.
	 */
	public void dispose() {
		try {
			logger.info("Disposing meta frame");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.setVisible(false);
					frame.dispose();
				}
			});
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE, t.toString(), t);
		}
	}
}
