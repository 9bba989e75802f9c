package com.ralriren.mule.network;

import com.ralriren.mule.Properties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Properties of a connected client.
 */
public final class ConnectedClient {
	Logger logger = Logger.getLogger("mule");
	private final Server server;
	private SocketChannel tcpChannel;
	private InetSocketAddress udpAddress;

	private final ClientId clientId;

	/** List of users that are playing in this computer. */
	private final ArrayList<ClientUser> users;
	
	/** The time <code>ConnectedClient</code> was constructed, just to be able to time out users that never manage to send LOGIN. */
	private long connectionTime;
	
	/** For logging the IP address */
	private InetAddress inetAddress;

	/** Buffers for TCP reception */
	private TCPMessage.TCPHeader tcpRecvHeader = new TCPMessage.TCPHeader();
	private ByteBuffer tcpRecvHeaderBuffer = ByteBuffer.allocateDirect(13);
	private ByteBuffer tcpRecvMessageBuffer = ByteBuffer.allocate(4096);

	
	/** Output queue for messages to be sent using TCP. */
	private LinkedBlockingQueue<ByteBuffer> outputQueue;
	/** The current TCP message being sent. */
	private ByteBuffer sendBuffer;
	/** Position in the current TCP message buffer being sent. */
	private int sendPosition;
	
	/** Processing Time-Stamp protocol */
	private RoundtripTimeMonitor roundtripMonitor;

	public ConnectedClient(Server server, SocketChannel tcpChannel) throws SocketException {
		this.server = server;
		this.tcpChannel = tcpChannel;

		this.clientId = ClientId.randomCliendId();
		this.users = new ArrayList<ClientUser>();

		this.outputQueue = new LinkedBlockingQueue<ByteBuffer>();
		this.connectionTime = System.currentTimeMillis();
		this.inetAddress = tcpChannel.socket().getInetAddress();
		this.roundtripMonitor = new RoundtripTimeMonitor();
	}

	public ClientId getClientId() {
		return clientId;
	}
	
	public InetAddress getInetAddress() {
		return inetAddress;
	}

	/** Return all users contained within this client object. */
	public ArrayList<ClientUser> getUsers() {
		return users;
	}

	/** Get a user contained within this client. */
	public ClientUser getUser(int userNumber) {
		for (int i = 0; i < users.size(); i++) {
			ClientUser user = users.get(i);
			if (user.getUserNumber() == userNumber) return user;
		}
		return null;
	}
	
	public void addUser(ClientUser user) {
		users.add(user);
		server.getUserNumberToClientMap().put(user.getUserNumber(), this);
	}

	public boolean removeUser(int userNumber) {
		logger.info("Server: Removing user " + userNumber + " from " + toString());
		ClientUser user = getUser(userNumber);
		boolean remove = users.remove(user);
		if (remove) {
			server.getUserNumberToClientMap().remove(Integer.valueOf(userNumber));
			server.getMessageHandler().freeUserNumber(userNumber);
		}
		return remove;
	}
	
	
	public void sendTCP(ByteBuffer buffer) {
		outputQueue.add(buffer);
	}


	public void receiveTCPMessages() throws IOException {
		//Loop while entire TCP messages can be received
		while (true) {
			// receiving header
			if (tcpRecvHeaderBuffer.hasRemaining()) {
				
				if (tcpChannel.read(tcpRecvHeaderBuffer) < 0) {				// may throw IOException
					logger.info("Server: Client " + this.toString() + " closed the TCP connection.");
					server.clientDisconnected(this);
					return;														// do not receive more
				}
				
				//if header is now completed
				if (tcpRecvHeaderBuffer.position() == tcpRecvHeaderBuffer.limit()) {
					tcpRecvHeaderBuffer.rewind();
					tcpRecvHeader.readFrom(tcpRecvHeaderBuffer);
					
					//an invalid header disconnects the client
					if (!tcpRecvHeader.isValid()) {
						logger.severe("Server: Client " + this.toString() + " sent invalid TCP message.");
						server.clientDisconnected(this);
						return;														// do not receive more
					}
					
					//a negative or too large message size disconnects the client
					if (tcpRecvHeader.messageSize < 0 || tcpRecvHeader.messageSize > Properties.mule.maxTCPMessageSize) {
						logger.severe("Server: Client " + this.toString() + " sent TCP message with invalid size " + tcpRecvHeader.messageSize + ".");
						server.clientDisconnected(this);
						return;														// do not receive more
					}
					
					int totalMessageSize = tcpRecvHeader.totalSize(); 		// header plus body, in bytes
					//grow the receive buffer if the message does not fit
					if (totalMessageSize > tcpRecvMessageBuffer.capacity()) {
						logger.info("Server: Increasing TCP recieve buffer to " + tcpRecvHeader.messageSize + " bytes");
						tcpRecvMessageBuffer = ByteBuffer.allocate(totalMessageSize);
					}

					//checks here if a message coming from a client is spoofed.
					if (getUser(tcpRecvHeader.userNumber) == null && tcpRecvHeader.userNumber != 0) { // join messages have user id 0
						logger.severe("Message " + tcpRecvHeader.type + " from " + this.toString() + " has spoofed user number " + tcpRecvHeader.userNumber);
						server.clientDisconnected(this);
						return;														// do not receive  more
					}
					
					//prepare reading TCP message in to TCP message buffer
					tcpRecvMessageBuffer.clear();
					tcpRecvMessageBuffer.limit(totalMessageSize);
					tcpRecvHeader.writeTo(tcpRecvMessageBuffer);
					
					continue;
				} else {
					//header was incomplete, cannot publish message
					return;
				}
			
			// receiving the body of the message
			} else {
				if (tcpChannel.read(tcpRecvMessageBuffer) < 0) {			// may throw IOException
					logger.info("Server: Client " + this.toString() + " closed the TCP connection.");
					server.clientDisconnected(this);
					return;
				}

				//if message is now complete
				if (tcpRecvMessageBuffer.position() == tcpRecvMessageBuffer.limit()){
					tcpRecvMessageBuffer.rewind();
					
					//handle the message
					if (server.processTcpMessage(tcpRecvHeader, tcpRecvMessageBuffer, this)) {
						tcpRecvMessageBuffer = ByteBuffer.allocate(tcpRecvMessageBuffer.capacity()); 	// buffer was reused
					}
					tcpRecvHeader.reset();
					tcpRecvHeaderBuffer.clear();
					
					continue;                                       // read more messages
				} else {
					//message incomplete, cannot publish message
					return;
				}
			}
		}		
	}

	
	public void sendTCPMessages() throws IOException {
		//loop while all messages have not been sent
		while (true) {
			//if there is no more previous message to send
			if (sendBuffer == null) {
				//get latest from the message queue
				sendBuffer = outputQueue.poll();
				
				//if the message queue is empty
				if (sendBuffer == null ) {
					return;
				}
				
				sendPosition = 0;
				continue;
			} else {
				//continue where we left off
				sendBuffer.rewind();
				sendBuffer.position(sendPosition);
				tcpChannel.write(sendBuffer);
				
				sendPosition = sendBuffer.position();
				if (sendBuffer.position() == sendBuffer.limit()) {
					sendBuffer = null;
					continue;
				} else {
					//packet was fragmented, continue sending next time
					return;
				}
			}
		}
	}
	
	
	public void sendUDP(DatagramChannel datagramChannel, ByteBuffer buffer) {
		try {
            if (udpAddress == null) {
            	logger.warning("Server: Connected client has no UDP address");
            } else {
            	int numBytes = datagramChannel.send(buffer, udpAddress);
            	if (numBytes == 0) {
            		logger.severe("Server: Couldn't send UDP message.");
            	}
            }
        } catch (IOException e) {
            logger.severe("Server: UDP send failed to client " + toString() + ". " + e.getMessage());
        }
	}
	
	
	public InetSocketAddress getUDPAddress() {
		return udpAddress;
	}
	
	public void setUDPAddress(InetSocketAddress udpAddress) {
		this.udpAddress = udpAddress;
	}
	
	@Override
	public String toString() {
		return inetAddress + " " + toStringUsers();
	}
	
	public String toStringUsers() {
		String s = "<";
		for (int i = 0; i < users.size(); i++) {
			if (i > 0) s += " ";
			s += users.get(i).toShortString();
		}
		s += ">";
		return s;
	}


	public RoundtripTimeMonitor getRoundtripTimeMonitor() {
		return roundtripMonitor;
	}


	public int getOutputQueueSize() {
		return this.outputQueue.size();
	}


	public SocketChannel getTcpChannel() {
		return tcpChannel;
	}


	public void clearOutputQueue() {
		outputQueue.clear();
	}


	public boolean hasJoined() {
		return !users.isEmpty();
	}


	/**
	 * @return true if the client fails to send login message in time.
	 */
	public boolean hasJoinTimedOut() {
		if (hasJoined()) return false;
		
		long connectedTime = System.currentTimeMillis() - connectionTime;
		if (connectedTime > 12000L) {
			return true;
		}
		return false;
	}


	public void close() {
		try {
			tcpChannel.close();
		} catch (IOException e) {
			logger.warning("Server: Exception on closing TCP channel for " + toString() + ": " + e.getMessage());
		}
	}
}
