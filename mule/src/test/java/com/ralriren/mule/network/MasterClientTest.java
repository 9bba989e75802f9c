package com.ralriren.mule.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.stubs.MasterServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The master server jobs through MasterClient against the stand-in master server, started on a
 * free loopback port. Each user has its own MasterClient, addressed as a user types it in the
 * login window, and its responses are collected as the game does: receiveResponses() on the
 * caller's thread hands them to the listener.
 */
public class MasterClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private File uploads;
	private final List<Session> sessions = new ArrayList<Session>();

	@BeforeClass
	public static void createProperties() {
		Properties.create();
	}

	@Before
	public void startServer() throws IOException {
		// A new empty folder for each test, so the upload count starts at 0.
		uploads = folder.newFolder();
		// Port 0 lets the system pick a free port, which Session reads back from the server.
		server = MasterServer.start(new InetSocketAddress("127.0.0.1", 0), uploads);
	}

	@After
	public void stop() {
		for (Session session : sessions)
			session.client.close();
		server.stop(0);
	}

	@Test
	public void loginWithRightAndWrongPassword() throws InterruptedException {
		Session alice = loggedIn("Alice");
		assertFalse(alice.login.isNoUsername());
		assertEquals("Alice", alice.login.getName());

		Session other = new Session();
		// The same user from a second client gets a normal answer with the wrong-password flag
		// set, not an error.
		other.client.sendLogin("Alice", "wrong", false);
		MasterResponse.Login wrong = other.await(MasterResponse.Login.class);
		assertFalse(wrong.isError());
		assertTrue(wrong.isWrongPassword());

		other.client.sendLogin("Alice", "pw-Alice", false);
		MasterResponse.Login right = other.await(MasterResponse.Login.class);
		assertFalse(right.isWrongPassword());
		assertEquals(alice.login.getUserId(), right.getUserId());
	}

	@Test
	public void loginWithoutServerIsAnError() throws InterruptedException {
		// The server is stopped before the request, so the client has to report an error response.
		server.stop(0);
		Session session = new Session();
		session.client.sendLogin("Alice", "pw-Alice", false);
		assertTrue(session.await(MasterResponse.Login.class).isError());
	}

	@Test
	public void hostedGameIsListedForAnotherUser() throws InterruptedException {
		Session alice = loggedIn("Alice");
		alice.client.sendTestConnection();
		assertTrue(alice.await(MasterResponse.TestConnection.class).isSuccess());
		alice.client.sendNewGame("Alice plays", GameMode.TRAINING.getIdentifier(), true, true, 6, false);
		MasterResponse.NewGame newGame = alice.await(MasterResponse.NewGame.class);
		assertFalse(newGame.getError(), newGame.isError());

		Session bob = loggedIn("Bob");
		bob.client.sendRefreshLobby("", 0);
		MasterResponse.RefreshLobby lobby = bob.await(MasterResponse.RefreshLobby.class);
		// Both Alice and Bob are logged in, so two users are listed.
		assertEquals(2, lobby.getUsers().length);
		assertEquals(1, lobby.getGames().length);
		MasterResponse.RefreshLobby.Game game = lobby.getGames()[0];
		assertEquals(newGame.getGameID(), game.getId());
		assertEquals("Alice plays", game.getName());
		assertEquals("Alice", game.getHostName());
		assertEquals(alice.login.getUserId(), game.getHostUserId());
		assertEquals("127.0.0.1", game.getAddress());
		assertEquals("waiting", game.getStatus());
		assertEquals(GameMode.TRAINING, game.getMode());
		assertEquals(6, game.getNumRounds());
	}

	@Test
	public void lobbyChatLineReachesAnotherUser() throws InterruptedException {
		Session alice = loggedIn("Alice");
		Session bob = loggedIn("Bob");
		bob.client.sendEnterLobby();
		// Refreshing from this id returns only the messages that come after it, so exactly the one
		// line from Alice is expected.
		int lastMessageId = bob.await(MasterResponse.EnterLobby.class).getLastMessageId();

		alice.client.sendChatMessage("Hello Bob");
		assertFalse(alice.await(MasterResponse.AddChatMessage.class).isError());

		bob.client.sendRefreshLobby("", lastMessageId);
		MasterResponse.RefreshLobby.Message[] messages =
				bob.await(MasterResponse.RefreshLobby.class).getMessages();
		assertEquals(1, messages.length);
		assertEquals(alice.login.getUserId(), messages[0].getUserId());
		assertEquals("Alice", messages[0].getName());
		assertEquals("Hello Bob", messages[0].getText());
	}

	@Test
	public void resultsOfAFinishedGameReachTheServer() throws Exception {
		Session alice = loggedIn("Alice");
		alice.client.sendNewGame("Alice plays", GameMode.TRAINING.getIdentifier(), true, true, 6, false);
		long gameId = alice.await(MasterResponse.NewGame.class).getGameID();
		// As SummaryPhase2 reports the last round, then the chat and game logs.
		alice.client.sendRoundResults(10, 6, 1200, 3400, 5);
		alice.client.sendFinishRound();
		alice.client.sendFinishGame(false);
		assertFalse(alice.await(MasterResponse.FinishGame.class).isError());
		alice.client.sendChatLog(gameId, "Alice: gg");
		File log = folder.newFile("log.txt");
		alice.client.sendLog(gameId, "normal", log.getPath());
		// Waits up to about 2 s (100 × 20 ms) for the two uploads: the chat log and the log file.
		for (int i = 0; i < 100 && uploads.list().length < 2; i++)
			Thread.sleep(20);
		assertEquals(2, uploads.list().length);

		Session bob = loggedIn("Bob");
		bob.client.sendRefreshLobby("", 0);
		// A finished game no longer shows in the lobby.
		assertEquals(0, bob.await(MasterResponse.RefreshLobby.class).getGames().length);
	}

	private Session loggedIn(String name) throws InterruptedException {
		Session session = new Session();
		// Every test user's password is "pw-" followed by the name, which is also what the
		// right-password case sends.
		session.client.sendLogin(name, "pw-" + name, false);
		session.login = session.await(MasterResponse.Login.class);
		// Any error text returned becomes the failure message.
		assertFalse(session.login.getError(), session.login.isError());
		return session;
	}

	/** One user's client and the responses it was handed. */
	private final class Session extends MasterClientListener {
		final MasterClient client = new MasterClient();
		final List<MasterResponse> responses = new ArrayList<MasterResponse>();
		MasterResponse.Login login;

		/**
		 * Reads the port that the server actually bound, so sessions made after the server stops
		 * still point at that address.
		 */
		Session() {
			client.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort());
			client.addObserver(this);
			sessions.add(this);
		}

		/** Polls the client as the game's loops do, until a response of the type arrives. */
		<T extends MasterResponse> T await(Class<T> type) throws InterruptedException {
			// Polls 500 times, 20 ms apart, for up to about 10 s. receiveResponses hands the
			// responses to the apply methods on this thread, and those methods add them to the
			// list.
			for (int i = 0; i < 500; i++) {
				client.receiveResponses();
				for (MasterResponse response : responses) {
					if (type.isInstance(response)) {
						// Removed, so that a later await does not return the same response again.
						// The return that follows at once keeps the loop from running on after the
						// change to the list.
						responses.remove(response);
						return type.cast(response);
					}
				}
				Thread.sleep(20);
			}
			throw new AssertionError("No " + type.getSimpleName() + " response");
		}

		@Override
		public void apply(MasterResponse.Login response) {
			// Only the response types that have an override here are collected, and each one is
			// appended in arrival order.
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.EnterLobby response) {
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.RefreshLobby response) {
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.AddChatMessage response) {
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.TestConnection response) {
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.NewGame response) {
			responses.add(response);
		}

		@Override
		public void apply(MasterResponse.FinishGame response) {
			responses.add(response);
		}
	}
}
