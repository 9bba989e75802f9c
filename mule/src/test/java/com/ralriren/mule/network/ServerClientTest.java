package com.ralriren.mule.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.GameModelSerializer;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.map.TestWorld;

import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's client and a second client on loopback through the real Server and
 * ServerMessageHandler, polled from this thread as GameController polls them. The test does for
 * the host what UserController and GameController do: it hands the server the host's client id
 * and accepts the joins. The model holds avatars, which are OpenGL sprites, so this needs what
 * TestWorld needs: a display (Xvfb) and the LWJGL natives.
 */
public class ServerClientTest {

	private Server server;
	private final ArrayList<Client> clients = new ArrayList<Client>();

	@BeforeClass
	public static void open() throws Exception {
		TestWorld.open();
		// Ports of their own, so a game running on this machine doesn't get in the way.
		Properties.mule.SERVER_TCP_PORT = Properties.mule.SERVER_UDP_PORT = 16260;
		Properties.mule.clientUDPPorts = new int[] { 16261, 16262, 16263, 16264 };
	}

	@AfterClass
	public static void close() {
		TestWorld.close();
	}

	@Before
	public void startServer() throws Exception {
		ServerMessageHandler handler = new ServerMessageHandler();
		handler.set(TestWorld.createGame());
		server = new Server(handler);
	}

	@After
	public void stop() {
		for (Client client : clients)
			client.close();
		server.close();
	}

	@Test
	public void joinModelChatAndSpoofedHostMessage() throws Exception {
		Client host = new Client();
		int hostNumber = join(host, "Alice", true);

		Client guest = new Client();
		int guestNumber = join(guest, "Bob", false);
		TCPMessage.JoinMessage visit = (TCPMessage.JoinMessage) nextTcp(host);
		assertEquals("Bob", visit.userName);
		assertFalse(visit.myJoin);
		assertEquals(guestNumber, visit.getUserNumber());

		// The host accepts the newcomer, and the server sends it the model.
		server.acceptClientJoin(guestNumber);
		TCPMessage.GameModelMessage modelMessage = (TCPMessage.GameModelMessage) nextTcp(guest);
		GameModel model = new GameModelSerializer().loadModel(modelMessage.serializedModel);
		assertEquals("test", model.getGameInfo().getGameName());
		// The newcomer draws the map it got: its colors need their renderer back.
		model.getMap().getTile(0, 0).getColor().bind();

		guest.sendTCP(guestNumber, new TCPMessage.ChatMessage("Hello"));
		for (Client client : clients) {
			TCPMessage.ChatMessage chat = (TCPMessage.ChatMessage) nextTcp(client);
			assertEquals("Hello", chat.text);
			assertEquals(guestNumber, chat.getUserNumber());
		}

		// Only the host's client may kick; the server drops the guest's kick, so the chat sent
		// after it is the next message everyone gets.
		guest.sendTCP(guestNumber, new TCPMessage.KickUserMessage(hostNumber));
		guest.sendTCP(guestNumber, new TCPMessage.ChatMessage("After"));
		for (Client client : clients)
			assertEquals("After", ((TCPMessage.ChatMessage) nextTcp(client)).text);
	}

	@Test
	public void synchronizedMessageWaitsForTheSlowestRoundtrip() throws Exception {
		Client host = new Client();
		join(host, "Alice", true);
		Client guest = new Client();
		server.acceptClientJoin(join(guest, "Bob", false));
		while (!host.isUDPInitialized() || !guest.isUDPInitialized())
			pump();

		// The server pings every client 4 seconds after it connected. The host answers at once,
		// the guest 300 ms late.
		Thread.sleep(4200);
		server.sendMessages();
		RoundtripTimeMonitor hostMonitor = server.getServerClient().getRoundtripTimeMonitor();
		for (long end = System.currentTimeMillis() + 50; System.currentTimeMillis() < end;) {
			host.receiveMessages();
			server.receiveMessages();
		}
		Thread.sleep(300);
		for (long end = System.currentTimeMillis() + 50; System.currentTimeMillis() < end;) {
			guest.receiveMessages();
			server.receiveMessages();
		}
		int delayFrames = (server.getMaxRoundtrip() - hostMonitor.getRoundtrip())
				* Properties.mule.framesPerSecond / 2000;
		assertTrue(delayFrames > 0);

		for (Client client : clients) {
			while (client.hasNextMessage())
				client.nextMessage();
		}
		host.sendTCP(new TCPMessage.SynchronizedMessage(new TCPMessage.LandGrantStartMessage(7)));
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
			pump();

		// The slowest client gets it on the next frame, the host only after the difference.
		guest.tickDelayedMessages();
		assertEquals(7, ((TCPMessage.LandGrantStartMessage) nextTcp(guest)).roundtripFrames);
		for (int frame = 1; frame < delayFrames; frame++) {
			host.tickDelayedMessages();
			assertFalse(host.hasNextMessage());
		}
		host.tickDelayedMessages();
		assertEquals(7, ((TCPMessage.LandGrantStartMessage) nextTcp(host)).roundtripFrames);
	}

	/**
	 * Connects and joins as ConnectPhase does and returns the user number the server gave.
	 */
	private int join(Client client, String name, boolean isHost) throws Exception {
		clients.add(client);
		client.connect("127.0.0.1");
		while (!client.isConnected())
			pump();
		client.sendTCP(new TCPMessage.JoinMessage(0, name, null));

		TCPMessage.ServerInfoMessage info = (TCPMessage.ServerInfoMessage) nextTcp(client);
		assertEquals(Properties.version, info.version);
		assertTrue(info.clientId.isValid());
		assertFalse(info.gameStarted);
		client.setClientId(info.clientId);
		if (isHost)
			server.setServerClient(info.clientId);

		TCPMessage.JoinMessage join = (TCPMessage.JoinMessage) nextTcp(client);
		assertEquals(name, join.userName);
		assertTrue(join.myJoin);
		if (isHost)
			server.acceptClientJoin(join.getUserNumber());
		return join.getUserNumber();
	}

	/** One frame of GameController's polling for the server and every client. */
	private void pump() throws Exception {
		server.acceptClients();
		for (Client client : clients) {
			client.finishConnect();
			client.sendMessages();
		}
		server.receiveMessages();
		server.sendMessages();
		for (Client client : clients)
			client.receiveMessages();
	}

	/**
	 * The next TCP message in the client's input queue, polling for up to a second; null if none
	 * comes. UDP echoes are skipped.
	 */
	private TCPMessage nextTcp(Client client) throws Exception {
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			while (client.hasNextMessage()) {
				Message message = client.nextMessage();
				if (message instanceof TCPMessage)
					return (TCPMessage) message;
			}
			pump();
		}
		return null;
	}
}
