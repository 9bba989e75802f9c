package com.ralriren.mule.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.ai.adam.AdamAI;
import com.ralriren.mule.ai.search.SearchAI;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Spectator;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.Message;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.MuleGame;
import com.ralriren.mule.view.MuleGameContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

/**
 * Jobs 9 to 12. A hosted training game as MuleGame.init builds it (a View on the container's Slick Graphics, a
 * GameModel in CONNECT, a GameController with a closed MasterClient as on the command-line path),
 * driven from this thread as MuleGameContainer.run drives it: update after update, a render every
 * sixth (the most the container's catch-up allows). The game's timers count updates, so updates
 * run as fast as they can. The host is a spectator; the keys are pressed through GameInput. Needs
 * Xvfb, the LWJGL and lp_solve natives on java.library.path and ALSOFT_DRIVERS=null (surefire).
 */
public class WholeGameTest {

	// lp_solve plans from round Properties.startLP (3) on.
	private static final int LAST_ROUND = 3;

	private static MuleGameContainer container;

	private MuleGame game;
	private GameModel model;
	private boolean gameEnded;
	private final EnumSet<Phase> endedPhases = EnumSet.noneOf(Phase.class);
	private Client guest;
	private final ArrayList<Message> guestMessages = new ArrayList<Message>();
	private IOException guestClosed;

	@BeforeClass
	public static void open() throws Exception {
		Properties.create();
		Settings.create();
		// Another game on this machine may hold the default port 6260.
		Properties.mule.SERVER_TCP_PORT = 16360;
		Properties.mule.SERVER_UDP_PORT = 16360;
		Properties.mule.clientUDPPorts = new int[] {16361, 16362, 16363, 16364};
		Properties.mule.debugRandomSeed = true;
		// Its own window, as there is no main window with a canvas.
		Settings.get().useTwoWindows = true;
		SoundPlayer.initialize(true);
		container = new MuleGameContainer("WholeGameTest", null);
	}

	@AfterClass
	public static void close() {
		SoundPlayer.get().shutdown();
		container.destroy();
	}

	@Before
	public void host() throws Exception {
		// The host shows computer player development until the first turn is over (Listener).
		Settings.get().fastAiDevelopment = false;
		GameInfo gameInfo = new GameInfo("localhost", "Auto-0001", "AutoGame", GameMode.TRAINING, true, true,
				true, LAST_ROUND, true, Settings.get().mapSkin);
		MasterClient masterClient = new MasterClient();
		masterClient.close();
		game = new MuleGame("WholeGameTest");
		game.init(container, gameInfo, new UserInfo("Alice", "Alice", "", 0L, "race0", true, false), masterClient);
		game.getController().addListener(new Listener());
		run(() -> model.getPhase() == Phase.GAME_LOBBY && game.getController().getClient().isUDPInitialized());
	}

	@After
	public void leave() throws Exception {
		if (guest != null)
			guest.close();
		game.close();
	}

	@Test
	public void computerPlayersPlayAWholeGame() throws Exception {
		GameInput input = game.getInput();
		input.setPressed(GameInput.JOIN);
		run(() -> model.getMyUser() instanceof Player);
		input.setPressed(GameInput.UNJOIN);
		run(() -> model.getMyUser() instanceof Spectator);
		// UserController.setAiPlayer reads useAdamAI when the join arrives: two of each.
		for (int i = 1; i <= 4; i++) {
			final int players = i;
			Properties.mule.useAdamAI = i <= 2;
			input.setPressed(GameInput.ADD_AI);
			run(() -> model.getPlayers().size() == players);
		}
		input.setPressed(GameInput.BUTTON);
		run(() -> gameEnded);

		assertTrue(endedPhases.toString(), endedPhases.containsAll(EnumSet.of(Phase.INTRO, Phase.LAND_GRANT,
				Phase.LAND_AUCTION, Phase.PLAYER_EVENT, Phase.DEVELOPMENT, Phase.FAST_DEVELOPMENT,
				Phase.COLONY_EVENT_A, Phase.PRODUCTION, Phase.COLONY_EVENT_B, Phase.COLLECTION_CRYSTITE,
				Phase.COLLECTION_SMITHORE, Phase.COLLECTION_ENERGY, Phase.COLLECTION_FOOD, Phase.AUCTION_CRYSTITE,
				Phase.AUCTION_SMITHORE, Phase.AUCTION_ENERGY, Phase.AUCTION_FOOD, Phase.SUMMARY)));
		assertEquals(Phase.SUMMARY, model.getPhase());
		assertEquals(LAST_ROUND, model.getRound());
		assertTrue(model.isGameOver());
		int adamAIs = 0;
		int plots = 0;
		for (Player player : model.getPlayers()) {
			AbstractAI ai = ((AIPlayerController) player.getController()).getAi();
			if (ai instanceof AdamAI)
				adamAIs++;
			else
				assertTrue(ai instanceof SearchAI);
			// A plot from every land grant, and mules placed.
			assertTrue(player + " plots", player.getOwnedTiles().size() >= LAST_ROUND);
			int factories = 0;
			for (PlanetTile tile : player.getOwnedTiles())
				if (tile.getFactory() != null)
					factories++;
			assertTrue(player + " mules", factories > 0);
			plots += player.getOwnedTiles().size();
		}
		assertEquals(2, adamAIs);
		assertTrue("no plot sold at a land auction", plots > LAST_ROUND * model.getPlayers().size());
	}

	@Test
	public void computerTakesOverAPlayerWhoDrops() throws Exception {
		final int bob = startWithGuest();
		guest.close();
		guest = null;
		// The server notices a closed connection when it writes to it: the host chats.
		run(() -> {
			game.getController().sendChatMessage("Bob?");
			return model.getPhase() == Phase.INTRO;
		});
		assertTrue(model.getPlayer(bob).getController() instanceof AIPlayerController);
	}

	@Test
	public void hostChatsAndKicksAPlayer() throws Exception {
		final int bob = startWithGuest();
		game.getController().sendChatMessage("Bye Bob");
		game.getController().kick(bob);
		run(() -> model.getPlayer(bob).getController() instanceof AIPlayerController);
		run(() -> guestMessages.size() > 0 && guestMessages.get(guestMessages.size() - 1) instanceof TCPMessage.KickUserMessage);
		assertEquals(bob, ((TCPMessage.KickUserMessage) guestMessages.get(guestMessages.size() - 1)).kickUserNumber);
		// The server closes the kicked user's connection, and the guest notices.
		run(() -> guestClosed != null);
		boolean chat = false;
		for (Message message : guestMessages)
			chat |= message instanceof TCPMessage.ChatMessage && ((TCPMessage.ChatMessage) message).text.equals("Bye Bob");
		assertTrue(chat);
	}

	/** Bob joins through the server from a client of his own, takes a seat, and the game starts. */
	private int startWithGuest() throws Exception {
		Properties.mule.useAdamAI = true;
		guest = new Client();
		guest.connect("127.0.0.1");
		run(() -> guest.finishConnect());
		guest.sendTCP(new TCPMessage.JoinMessage(0, "Bob", "race0"));
		run(() -> user("Bob") != null);
		final int bob = user("Bob").getUserNumber();
		guest.sendTCP(bob, new TCPMessage.PlayerJoinMessage());
		run(() -> model.getPlayer(bob) != null);
		guest.sendTCP(bob, new TCPMessage.ContinueMessage());
		game.getInput().setPressed(GameInput.BUTTON);
		// The game starts; the host is ready for the intro once the lobby's outro is over.
		run(() -> model.isGameStarted() && model.getMyUser().isReady());
		assertFalse(model.getPlayer(bob).isAiPlayer());
		return bob;
	}

	private User user(String name) {
		for (User user : model.getUsers())
			if (user.getName().equals(name))
				return user;
		return null;
	}

	private interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the game until the condition holds; the guest, if any, is polled alike. */
	private void run(Condition condition) throws Exception {
		for (int update = 0; !condition.holds(); update++) {
			assertTrue("Stuck in " + model.getPhase() + " of round " + model.getRound(), update < 100000);
			Display.processMessages();
			game.update();
			if (update % 6 == 0) {
				game.render();
				Display.swapBuffers();
			}
			if (guest != null) {
				guest.sendMessages();
				try {
					guest.receiveMessages();
				} catch (IOException closed) {
					guestClosed = closed;
				}
				while (guest.hasNextMessage())
					guestMessages.add(guest.nextMessage());
			}
			assertFalse(game.getCloseString(), game.closeRequested());
		}
	}

	private class Listener implements GameControllerListener {
		public void startChat() {
		}

		public void gameStarted() {
		}

		public void chatMessageUser(String text, int userNumber) {
		}

		public void chatMessageSystem(String message, String playerName, int colorIndex) {
		}

		public void setGameModel(GameModel gameModel) {
			model = gameModel;
		}

		public void sendChatLog(long gameId) {
		}

		public void phaseEnded() {
			endedPhases.add(model.getPhase());
			// The host's settings option: hide computer player development after the first turn.
			if (model.getPhase() == Phase.DEVELOPMENT)
				Settings.get().fastAiDevelopment = true;
		}

		public void gameEnded() {
			gameEnded = true;
		}
	}
}
