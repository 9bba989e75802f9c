/*
 * Keeps one non-blocking TCP channel and one UDP datagram channel to a server, both driven by a
 * single selector. connect binds UDP to the first free configured local port and starts the TCP
 * connect, and the caller then polls finishConnect until it returns true. After that, a loop calls
 * sendMessages to drain outputQueue onto TCP and send UDP init messages, receiveMessages to parse
 * TCP frames and datagrams into inputQueue, and nextMessage to consume them. Synchronized TCP
 * messages wait in delayedInputQueue and reach inputQueue only through tickDelayedMessages. Alive
 * messages and the timestamp fields track whether the server still answers on each channel.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Client {
	
	Logger logger = Logger.getLogger("mule");
	/**
	 * Created in connect and set to null by close; receiveMessages does nothing while it is null.
	 */
	Selector selector;
	
	SocketChannel							tcpChannel;
	DatagramChannel							udpChannel;
	private InetSocketAddress 				serverTCPAddress;
	private InetSocketAddress 				serverUDPAddress;
	private LinkedBlockingQueue<Message> 	inputQueue;
	private LinkedBlockingQueue<TCPMessage>	outputQueue;
	
	private DelayedMessageQueue 			delayedInputQueue;
	
	/**
	 * Header object and buffers are reused across calls, so a frame split over several reads
	 * resumes where it stopped.
	 */
	private TCPMessage.TCPHeader			tcpRecvHeader = new TCPMessage.TCPHeader();
	private ByteBuffer						tcpRecvHeaderBuffer = ByteBuffer.allocateDirect(13);
	/**
	 * Grows when a header announces a body larger than its capacity and never shrinks again.
	 */
	private ByteBuffer						tcpRecvMessageBuffer = ByteBuffer.allocate(4096);
	/**
	 * Holds the serialized message currently being written; a limit of 0 means nothing is pending.
	 */
	private ByteBuffer						tcpSendBuffer = ByteBuffer.allocate(4096);
	
	private UDPMessage.UDPHeader			udpRecvHeader = new UDPMessage.UDPHeader();
	private ByteBuffer						udpRecvBuffer = ByteBuffer.allocateDirect(256);
	private ByteBuffer						udpSendBuffer = ByteBuffer.allocateDirect(256);
	
	/**
	 * Set when an alive message is sent and cleared by any received non-synchronized TCP message;
	 * tcpResponseTime holds the time of that send or receive.
	 */
	private boolean						waitingForTcpResponse;
	private long							tcpResponseTime;
	/**
	 * Stays 0 until the first datagram is handled, which is what isUDPInitialized tests.
	 */
	private long							lastReceivedUDPMessageTime;
	private long 							lastSentUDPInitTime;
	/**
	 * Grows by 5/4 on each UDP init attempt and goes back to the configured value when an Init
	 * datagram arrives.
	 */
	private long							udpInitInterval;
	private ClientId 						clientId;

	private int serverRoundtripTime;
	
	/**
	 * Opens no sockets; connect must run before any send or receive has an effect.
	 */
	public Client() {
		inputQueue = new LinkedBlockingQueue<Message>();
		outputQueue = new LinkedBlockingQueue<TCPMessage>();
		delayedInputQueue = new DelayedMessageQueue();
		
		waitingForTcpResponse = false;
		tcpResponseTime = 0;
		lastReceivedUDPMessageTime = 0;		
		lastSentUDPInitTime = 0;
		udpInitInterval = Properties.mule.udpInitInterval;		
		clientId = ClientId.invalidClientId();
	}
	
	public void connect(String serverAddress) throws MuleException {
		logger.info("Client connects...");
		
		try {
			// Closing first drops the old channels and selector and empties the output queue, so a
			// repeated connect starts from a fresh state.
			close();

			tcpRecvHeaderBuffer.clear();
			tcpRecvMessageBuffer.clear();
			tcpSendBuffer.clear();
			// A zero limit makes hasRemaining false, so the first sendMessages call goes straight
			// to the output queue.
			tcpSendBuffer.limit(0);

			serverTCPAddress = new InetSocketAddress(serverAddress, Properties.mule.SERVER_TCP_PORT);
			serverUDPAddress = new InetSocketAddress(serverAddress, Properties.mule.SERVER_UDP_PORT);
			
			int localUDPPorts[] = Properties.mule.clientUDPPorts;
			
			// Bind to the first free local UDP port
			for(int port : localUDPPorts) {
				InetSocketAddress	udpLocalAddress	= new InetSocketAddress(port);

				try {
					udpChannel = DatagramChannel.open();
					udpChannel.configureBlocking(false); 
					udpChannel.socket().bind(udpLocalAddress);
					logger.info("Client UDP local address: " + udpLocalAddress.toString());					
					break;
				} catch (IOException e) {
					logger.warning("Client couldn't connect with UDP port " + port + " (" + e.getMessage() + ")");
					// A port that fails to bind has its socket closed, and the loop tries the next
					// port.
					udpChannel.socket().close();
				} 
			}			
			
			// If every port failed, the last channel's socket was closed unbound, so this check
			// fails and the error becomes a MuleException.
			if(!udpChannel.socket().isBound()) {
				throw new IOException("No UDP socket available");
			}
			
			selector = SelectorProvider.provider().openSelector();
		
			tcpChannel = SocketChannel.open();
			tcpChannel.configureBlocking(false);
			tcpChannel.socket().setTcpNoDelay(true);
			logger.info("Client: Connects TCP: " + serverTCPAddress.toString() + " UDP: " + serverUDPAddress.toString());
			logger.info("Client: TCP receive buffer: " + tcpChannel.socket().getReceiveBufferSize() + " send buffer: " + tcpChannel.socket().getSendBufferSize());						
			// A non-blocking connect returns at once; finishConnect completes it when the selector
			// reports OP_CONNECT.
			tcpChannel.connect(serverTCPAddress);
			tcpChannel.register(selector, SelectionKey.OP_CONNECT);
		} catch (UnresolvedAddressException e) {
			throw new MuleException("UNRESOLVED ADDRESS: " + serverAddress);
		} catch (ClosedChannelException e) {
			throw new MuleException("CLOSED CHANNEL: " + e.getMessage());
		} catch (SocketException e) {
			throw new MuleException("SOCKET EXCEPTION: " + e.getMessage());
		} catch (IOException e) {
			throw new MuleException("I/O EXCEPTION: " + e.getMessage());
		}
	}
	
	public int getLocalUDPPort() {
		return udpChannel.socket().getLocalPort();
	}
		
	public boolean hasNextMessage() {
		return !inputQueue.isEmpty();
	}	
	
	public Message nextMessage() {
		// Returns null when the queue is empty.
		return inputQueue.poll();
	}
	
	
	/**
	 * Advances the delayed queue by one frame and moves every message it releases into inputQueue,
	 * in release order.
	 */
	public void tickDelayedMessages() {
		delayedInputQueue.tickFrame();
		
		Message message = null;
		while((message = delayedInputQueue.nextMessage()) != null) {
			inputQueue.add(message);
		}
	}
	
	
	public void logInputQueue() {
		for(Message m : inputQueue) {
			logger.info(m.toString());
		}
	}	
	
	public ClientId getClientId() {
		return clientId;
	}
	
	public void setClientId(ClientId id) {
		clientId = id;
	}	
	
	/**
	 * Returns true only if a datagram arrived within udpTimeout. Otherwise it sends an init
	 * message at most once per udpInitInterval and returns false. With a configured interval of
	 * 1000, later waits are 1250, 1562 and 1952, because of integer division.
	 */
	private boolean initUDP() {
		// An init message carries the client id, so nothing is sent until a valid id has been set.
		if(clientId.isValid() == false) return false;
		
		if((System.currentTimeMillis() - lastReceivedUDPMessageTime) > Properties.mule.udpTimeout) {
			if((System.currentTimeMillis() - lastSentUDPInitTime) > udpInitInterval) {
				// A zero send time marks the first attempt, which is logged as normal rather than
				// as a timeout.
				if(lastSentUDPInitTime == 0) {					
					logger.info("Sending UDP initialization message id " + clientId);
				} else {
					
					logger.warning("UDP messages timed out. Sending new UDP initialization message id " + clientId);
				}
				// Back off between repeated initialization attempts
				udpInitInterval = (udpInitInterval * 5) / 4;
				lastSentUDPInitTime = System.currentTimeMillis();
				sendUDP(new UDPMessage.UDPInitMessage(clientId));				
			}
			return false;
		}
		return true;
	}
	
	public boolean isUDPInitialized() {
		// Once true it stays true, because close does not reset the receive time.
		return lastReceivedUDPMessageTime != 0;
	}
		
	public void sendTCP(TCPMessage message) {
		sendTCP(0, message);
	}	
	
	/**
	 * Only queues the message; its bytes leave in sendMessages, and its broadcastType is left as
	 * it is.
	 */
	public void sendTCP(int userNumber, TCPMessage message) {
		message.userNumber = userNumber;
		outputQueue.add(message);
	}
	
	public void sendTcpToServer(int userNumber, TCPMessage message) {
		message.broadcastType = Message.BroadcastType.TO_SERVER;
		message.userNumber = userNumber;
		outputQueue.add(message);
	}	

	/**
	 * The same message object goes into the local input queue at once and into the send queue, so
	 * local code sees it before it is sent.
	 */
	public void sendTcpUnordered(int userNumber, TCPMessage message) {
		message.broadcastType = Message.BroadcastType.TO_OTHERS;
		message.userNumber = userNumber;
		inputQueue.add(message);
		outputQueue.add(message);
	}	
	
	public void sendTcpToOthers(TCPMessage message) {
		// Keeps the user number already stored in the message.
		sendTcpToOthers(message.userNumber, message);
	}
	
	public void sendTcpToOthers(int userNumber, TCPMessage message) {
		message.userNumber = userNumber;
		message.broadcastType = Message.BroadcastType.TO_OTHERS;
		outputQueue.add(message);
	}
	
	public void sendUDP(UDPMessage message) {
		sendUDP(message.userNumber, message);
	}	
	
	/**
	 * Sends at once rather than queueing, using the shared buffer: write, set the limit to the
	 * written length, then rewind. A send result of 0 means the non-blocking channel had no room
	 * and the datagram is dropped; IOExceptions are logged, not thrown.
	 */
	public void sendUDP(int userNumber, UDPMessage message) {
		udpSendBuffer.clear();
		message.userNumber = userNumber;
		message.write(udpSendBuffer);
		udpSendBuffer.limit(udpSendBuffer.position());
		udpSendBuffer.rewind();
		try {
			if(udpChannel.send(udpSendBuffer, serverUDPAddress) == 0) {
				logger.warning("Client couldn't send UDP message");
			}
		} catch(IOException e) {
			logger.severe("Client: Couldn't send UDP message.");
		}		
	}	

	public void sendUDPToOthers(UDPMessage message) {
		sendUDPToOthers(message.userNumber, message);
	}		
	
	public void sendUDPToOthers(int userNumber, UDPMessage message) {
		message.broadcastType = Message.BroadcastType.TO_OTHERS;
		message.userNumber = userNumber;
		sendUDP(message);
	}

	public void sendUDPToServer(UDPMessage message) {
		sendUDPToServer(message.userNumber, message);
	}		
	
	public void sendUDPToServer(int userNumber, UDPMessage message) {
		message.broadcastType = Message.BroadcastType.TO_SERVER;
		message.userNumber = userNumber;
		sendUDP(message);
	}
	
	/**
	 * Sends only while connected, when no alive message is outstanding and aliveMessageInterval
	 * has passed since the last response. With an interval of 1000 and a last response at 5000, a
	 * call at 6001 sends and sets tcpResponseTime to 6001.
	 */
	public void sendAliveMessages() {
		if(waitingForTcpResponse == false &&   
				((System.currentTimeMillis() - tcpResponseTime) > Properties.mule.aliveMessageInterval) &&
				isConnected()) {			
			sendTCP(new TCPMessage.AliveMessage());
			waitingForTcpResponse = true;			
			tcpResponseTime = System.currentTimeMillis();
		} 
	}
	
	public boolean checkTCPTimeOut() {
		// True only while an alive message is outstanding and aliveRoundtripTimeout has passed
		// since it was sent.
		return waitingForTcpResponse && (System.currentTimeMillis() - tcpResponseTime) > Properties.mule.aliveRoundtripTimeout;
	}
	
	public void clearTCPTimeOut() {
		// Restarts the timer without clearing the waiting flag, so the timeout is measured again
		// from now.
		tcpResponseTime = System.currentTimeMillis();
	}
	
	/**
	 * Does nothing until both channels are connected.
	 */
	public void sendMessages() throws IOException {
		if(isConnected()) {
			// Its result is ignored; it is called only for the init message it may send.
			initUDP();

			while (true) {
				// A partly written message is finished first; if the socket takes fewer bytes, the
				// loop breaks and the same buffer resumes on the next call, which keeps queued
				// messages in order.
				if (tcpSendBuffer.hasRemaining()) {
					tcpChannel.write(tcpSendBuffer);
					if (tcpSendBuffer.position() != tcpSendBuffer.limit()) {
						break;
					}
				}

				TCPMessage message = outputQueue.poll();
				if (message == null) {
					break;
				} else {
					// toByteBuffer may return a different buffer, so the field is reassigned.
					tcpSendBuffer = message.toByteBuffer(tcpSendBuffer);
				}
			}			
		}
	}
	
	public void receiveMessages() throws IOException {
		if(selector == null) return;

		// selectNow never blocks, so this returns at once when nothing is ready.
		if(selector.selectNow() > 0) {
			Iterator<SelectionKey> selectedKeyIterator = selector.selectedKeys().iterator();
			while(selectedKeyIterator.hasNext()) {
				SelectionKey key = selectedKeyIterator.next();
				// Each key is removed from the selected set so that it can be reported again on
				// the next readiness.
				selectedKeyIterator.remove();
				if(key.isReadable()) {
					if(key.channel() == tcpChannel) {
						receiveTCPMessages();
					} else {
						// The only other channel registered for reads is the UDP channel.
						receiveUDPMessages();						
					}
				}
			}
		}
	}

	/**
	 * Works as a two-phase framing loop: fill the header buffer, then a body buffer limited to
	 * messageSize, then build the message and start over. A partial read breaks out, and the next
	 * call resumes in the same phase because the buffers keep their positions. A message of size
	 * 10 arriving as 6 and then 4 bytes is built on the second call.
	 */
	private void receiveTCPMessages() throws IOException {
		while (true) {
			if (tcpRecvHeaderBuffer.hasRemaining()) {
				// A negative read count means the server closed the stream.
				if (tcpChannel.read(tcpRecvHeaderBuffer) < 0) {
					throw new IOException("TCP connection closed by server");
				}
				if (tcpRecvHeaderBuffer.position() != tcpRecvHeaderBuffer.limit()) {
					break;
				} else {
					tcpRecvHeaderBuffer.rewind();
					tcpRecvHeader.readFrom(tcpRecvHeaderBuffer);

					if (tcpRecvHeader.messageSize < 0) {
						throw new IOException("Invalid TCP message size " + tcpRecvHeader.messageSize);
					}

					if (tcpRecvHeader.messageSize > tcpRecvMessageBuffer.capacity()) {
						logger.info("Client: Increasing TCP recieve buffer for " + tcpRecvHeader);
						tcpRecvMessageBuffer = ByteBuffer.allocate(tcpRecvHeader.messageSize);
					}

					tcpRecvMessageBuffer.clear();
					// The limit stops the read at this message's end so the next header is not
					// consumed. A size of 0 leaves nothing to read, and the message is built on
					// the next loop pass.
					tcpRecvMessageBuffer.limit(tcpRecvHeader.messageSize);
				}
			} else {
				if (tcpChannel.read(tcpRecvMessageBuffer) < 0) {
					throw new IOException("TCP connection closed by server");
				}
				if (tcpRecvMessageBuffer.position() != tcpRecvMessageBuffer.limit()) {
					break;
				} else {
					tcpRecvMessageBuffer.rewind();
					TCPMessage message = tcpRecvHeader.createMessage(tcpRecvMessageBuffer);
					if (message.isLogged())
						logger.info("Client: " + tcpRecvHeader);
					
					// Synchronized messages are held for frame timing and do not count as a
					// response to an alive message.
					if (tcpRecvHeader.type == TCPMessage.TCPMessageType.Synchronized) {
						delayedInputQueue.add((TCPMessage.SynchronizedMessage) message);
					} else {
						inputQueue.add(message);
						waitingForTcpResponse = false;
						tcpResponseTime = System.currentTimeMillis();
					}					
					// Resetting the header and clearing its buffer switches the loop back to the
					// header phase.
					tcpRecvHeader.reset();
					tcpRecvHeaderBuffer.clear();
				}
			}
		}
	}
	
	/**
	 * Drains every pending datagram, each holding one message whose header and body are read from
	 * the same buffer. Pings are answered directly, and Init datagrams reset the backoff interval
	 * and are still queued. Any exception is logged and ends draining for this call.
	 */
	private void receiveUDPMessages() throws IOException {
		while(true) {
			try {
				udpRecvBuffer.clear();
				// A null result means no datagram is waiting.
				if(udpChannel.receive(udpRecvBuffer) == null) {
					break;
				} else {
					// Rewinding puts the position back to the start so the header is read from the
					// first byte.
					udpRecvBuffer.rewind();
					udpRecvHeader.readFrom(udpRecvBuffer);
					UDPMessage message = udpRecvHeader.createMessage(udpRecvBuffer);
					
					if(udpRecvHeader.type == UDPMessage.UDPMessageType.Ping) {
						handlePingMessage((UDPMessage.UDPPingMessage) message);
					} else {
						if(udpRecvHeader.type == UDPMessage.UDPMessageType.Init) {
							udpInitInterval = Properties.mule.udpInitInterval;
						}
						inputQueue.add(message);
					}
				}
			} catch(Exception e) {
				logger.severe(e.getMessage());
				break;
			}	
			// Updated only after a datagram has been handled, because both exits break out before
			// reaching this line.
			lastReceivedUDPMessageTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns the same ping object to the server and keeps the round-trip time it carries.
	 */
	private void handlePingMessage(UDPMessage.UDPPingMessage message) {
		sendUDP(message);
		serverRoundtripTime = message.roundTripTime;
	}
	
	public int getRoundtripTime() {
		return serverRoundtripTime;
	}
	
	public void logRoundtripTime() {
		logger.info("Client: Roundtrip time is " + serverRoundtripTime + " ms");
	}
	
	/**
	 * Returns false with no channel or when TCP is already connected. A refused connection is
	 * replaced by a fresh non-blocking attempt, and false is returned so the caller keeps polling.
	 * On success, TCP switches to read interest and UDP is connected and registered; true is
	 * returned only from that call.
	 */
	public boolean finishConnect() throws ClosedChannelException, IOException {
		if(tcpChannel == null || tcpChannel.isConnected()) return false;
		boolean connected = false;
		
		if(selector != null && selector.selectNow() > 0) {
			Iterator<SelectionKey> selectedKeyIterator = selector.selectedKeys().iterator();
			while(selectedKeyIterator.hasNext()) {
				SelectionKey key = selectedKeyIterator.next();
				selectedKeyIterator.remove();
				if(key.isConnectable()) {
					SocketChannel channel = (SocketChannel)key.channel();									
					try {
						channel.finishConnect();
					} catch(ConnectException e)	{
						key.cancel();
						channel.close();
						
						// Connection refused: start a new connection attempt
						tcpChannel = SocketChannel.open();
						tcpChannel.configureBlocking(false);
						tcpChannel.connect(serverTCPAddress);
						tcpChannel.register(selector, SelectionKey.OP_CONNECT);
						
						return false;
					}
					
					logger.info("Client finishes connection");											
			
					key.interestOps(SelectionKey.OP_READ);

					// Connecting the datagram channel limits it to the server's address, and
					// isConnected requires this.
					udpChannel.connect(serverUDPAddress);
					udpChannel.register(selector, SelectionKey.OP_READ);
					connected = true;
				}
			}
		}
		return connected;
	}	
	
	public boolean isConnected() {
		return tcpChannel != null && udpChannel != null &&
			   tcpChannel.isConnected() && udpChannel.isConnected();
	}
	
	/**
	 * Closes both sockets and the selector and clears the alive flag and the output queue. The
	 * input queues, client id and UDP timestamps are kept.
	 */
	public void close() {
		if(tcpChannel != null) {
			try {
				tcpChannel.socket().close();
			} catch (IOException e) {
				logger.severe("Client failed to close TCP Channel. " + e.getMessage());
				e.printStackTrace();
			}
		}
		if(udpChannel != null) {
			udpChannel.socket().close();
		}
		if(selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				logger.severe("Client failed to close selector. " + e.getMessage());
				e.printStackTrace();
			}
		}		
		
		selector = null;
		waitingForTcpResponse = false;
		outputQueue.clear();
	}
	
    public int getOutputQueueSize() {
    	return outputQueue.size();
    }

	public String getServerAddress() {
		// Returns null until both channels are connected; otherwise returns the TCP peer's host
		// address as text.
		if(!isConnected()) return null;
		return tcpChannel.socket().getInetAddress().getHostAddress();
	}
	
	/**
	 * Replaces the UDP channel with one bound to the first free port in its own fixed list, then
	 * connects and registers it with the existing selector. It needs an earlier connect for
	 * serverUDPAddress and selector.
	 */
	public void debugChangeUDPAddress() {
		logger.info("Client: Debug changing UDP address");
		try {
			udpChannel.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		
		int localUDPPorts[] = new int[] { 4600, 4601, 4602, 4603, 4604, 4605, 4606, 4607, 4608, 4609 };
		
		for(int port : localUDPPorts) {
			InetSocketAddress	udpLocalAddress	= new InetSocketAddress(port);

			try {
				udpChannel = DatagramChannel.open();
				udpChannel.configureBlocking(false); 
				udpChannel.socket().bind(udpLocalAddress);
				udpChannel.connect(serverUDPAddress);
				udpChannel.register(selector, SelectionKey.OP_READ);
				logger.info("Client UDP local address: " + udpLocalAddress.toString());					
				break;
			} catch (IOException e) {
				logger.warning("Client couldn't connect with UDP port " + port + " (" + e.getMessage() + ")");
				// Closes the socket that failed and moves on to the next port.
				udpChannel.socket().close();
			} 
		}			
	}
}
