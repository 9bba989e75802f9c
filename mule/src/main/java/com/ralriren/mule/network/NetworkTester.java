package com.ralriren.mule.network;

import com.ralriren.mule.Properties;

/*******************************************************************************
 * Test for network layer of the game server
 ******************************************************************************/
public class NetworkTester {

	public static void main(String[] args) throws Exception {
		/*
		 * The test doesn't in fact test anything. It just creates the client and
		 * the server and exchanges messages for a while
		 */

		Properties.create();

		Client client = new Client();

		Server server = new Server(
				new ServerMessageHandler());

		// Connecting is split around the server's accept. This lets one thread drive both ends
		// without waiting on itself.
		client.connect("localhost");
		server.acceptClients();
		client.finishConnect();

		/*
		 * This test just send and receives messages 20 time to check that they
		 * work.
		 */
		for (int i = 0; i < 20; i++) {
			// Each round trip runs client send, server receive and reply, then client receive.
			// After that, the client's queue is drained and printed.
			client.sendTCP(new TCPMessage.ChatMessage("Message " + i));
			client.sendMessages();

			server.receiveMessages();
			server.sendMessages();
			client.receiveMessages();

			while (client.hasNextMessage()) {
				Message msg = client.nextMessage();
				System.out.print(msg.toString());
				if (msg instanceof TCPMessage) {
					TCPMessage tcpMsg = (TCPMessage) msg;
					System.out.print(" broadcast="
							+ tcpMsg.getBroadcastType());
				}
				System.out.println("");
			}

			// A fresh random client id is sent over UDP on every iteration.
			client.sendUDP(new UDPMessage.UDPInitMessage(ClientId
					.randomCliendId()));

			Thread.sleep(10);
		}
	}
}
