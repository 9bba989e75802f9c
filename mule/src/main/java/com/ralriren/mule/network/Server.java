/*
 * A nonblocking TCP and UDP game server that the caller drives by polling acceptClients,
 * receiveMessages and sendMessages repeatedly. A new TCP connection becomes a pending client, and
 * acceptClientJoin moves it to clients once one of its user numbers is found. A removed client
 * moves to removedClients and stays open until its queued TCP output has been sent, then it is
 * closed. Incoming messages go to the ServerMessageHandler, and when the handler returns true they
 * are forwarded by their broadcast type. Clients are looked up through three maps, keyed by user
 * number, client id and UDP address.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Server {

    Logger logger = Logger.getLogger("mule");

    private ServerSocketChannel serverChannel;

    /**
     * Connections that have not been accepted as joined yet; they get their own TCP output and
     * pings, but not TO_ALL or TO_OTHERS broadcasts.
     */
    private ArrayList<ConnectedClient> pendingClients;
    private ArrayList<ConnectedClient> clients;
    /**
     * Clients taken off the server but not yet closed, so their remaining output queue can still
     * be sent.
     */
    private ArrayList<ConnectedClient> removedClients;

    private HashMap<Integer, ConnectedClient> userNumberToClientMap;
    private HashMap<ClientId, ConnectedClient> idToClientMap;
    /**
     * Lets an incoming datagram be matched to its client; an entry exists only after initUdp.
     */
    private HashMap<InetSocketAddress, ConnectedClient> udpAddressToClientMap;

    /**
     * Destination for TO_SERVER messages; it stays null until setServerClient finds a client.
     */
    private ConnectedClient serverClient;

    private Selector acceptSelector;
    private Selector clientSelector;

    private DatagramChannel udpChannel;
    private UDPMessage.UDPHeader udpHeader = new UDPMessage.UDPHeader();
    /**
     * One buffer and one header are reused for every received datagram. A datagram larger than 256
     * bytes is cut off by DatagramChannel.receive.
     */
    private ByteBuffer udpBuffer = ByteBuffer.allocateDirect(256);

    private ServerMessageHandler serverMessageHandler;
    private ArrayList<ServerObserver> observers;

    public Server(ServerMessageHandler serverMessageHandler) throws MuleException {
        logger.info("Server: Creating");

        pendingClients = new ArrayList<ConnectedClient>();
        clients = new ArrayList<ConnectedClient>();
        removedClients = new ArrayList<ConnectedClient>();
        userNumberToClientMap = new HashMap<Integer, ConnectedClient>();
        idToClientMap = new HashMap<ClientId, ConnectedClient>();
        udpAddressToClientMap = new HashMap<InetSocketAddress, ConnectedClient>();
        observers = new ArrayList<ServerObserver>();

        this.serverMessageHandler = serverMessageHandler;

        // The TCP side is opened first; if it fails, its MuleException escapes before any UDP
        // resource exists, and the logging below relies on serverChannel.
        this.startAccepting();

        try {
            this.clientSelector = SelectorProvider.provider().openSelector();

            // Create a DatagramChannel
            udpChannel = DatagramChannel.open();

            // Set it as nonblocking so we can register it in the selector
            udpChannel.configureBlocking(false);

            // Bind to port
            udpChannel.socket().bind(new InetSocketAddress(Properties.mule.SERVER_UDP_PORT));

            // Register it in the selector
            udpChannel.register(clientSelector, SelectionKey.OP_READ);

            logger.info("Server: Started on TCP address " +
                    serverChannel.socket().getLocalSocketAddress());
            logger.info("Server: Started on UDP address " +
                    this.udpChannel.socket().getLocalSocketAddress());
        }
        catch (IOException e) {
            // Releases the TCP resources opened by startAccepting and anything opened here before
            // the failure.
            close();
            throw new MuleException(e);
        }
    }

    public void addObserver(ServerObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ServerObserver observer) {
        observers.remove(observer);
    }

    private void startAccepting() throws MuleException {
        // Does nothing while an open accept selector exists, so repeated calls do not rebind the
        // port.
        if (acceptSelector == null || acceptSelector.isOpen() == false) {
            try {
                // Create selector for accepting
                acceptSelector = SelectorProvider.provider().openSelector();

                // Create channel
                serverChannel = ServerSocketChannel.open();
                serverChannel.configureBlocking(false);

                // Bind to port
                serverChannel.socket().bind(
                        new InetSocketAddress(Properties.mule.SERVER_TCP_PORT));

                // Register for acceptable connections
                serverChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
            }

            /**
             * Couldn't start server on requested port
             */
            catch (BindException e) {
                try {
                    serverChannel.close();
                    acceptSelector.close();
                }
                catch (IOException secondException) {
                }

                throw new MuleException("Failed to start server on port "
                        + Properties.mule.SERVER_TCP_PORT + ".\n"
                        + "Please make sure that you have started\n"
                        + "only one instance of the game." );
            }

            catch (IOException exception) {
                // Either open call may have failed, leaving its object null.
                try {
                    if (serverChannel != null) {
                        serverChannel.close();
                    }
                    if (acceptSelector != null) {
                        acceptSelector.close();
                    }
                }
                catch (IOException secondException) {
                }

                throw new MuleException(exception);
            }
        }
    }

    public void acceptClients() {
        try {
            // selectNow does not block and returns 0 when no connection is waiting, so this can be
            // polled every cycle.
            if (acceptSelector.selectNow() > 0) {
                Set<SelectionKey> readyKeys = acceptSelector.selectedKeys();
                Iterator<SelectionKey> iter = readyKeys.iterator();

                SelectionKey key;

                while (iter.hasNext()) {
                    key = iter.next();
                    // The selector never clears its selected set itself; a key left in it would be
                    // processed again.
                    iter.remove();

                    if (key.isAcceptable()) {

                        // Reject client if we have too many
                        if (clients.size() + pendingClients.size() >= 8) {

                            logger.warning("Server: Client rejected. Server is full.");
                            ConnectedClient client;

                            for (int i = 0; i < pendingClients.size(); i++) {
                                client = pendingClients.get(i);
                                if (client.hasJoinTimedOut()) {
                                    removeClient(client);
                                    // removeClient took it out of pendingClients
                                    i--;
                                }
                            }

                            continue;
                        }

                        // Only the one server channel is registered with acceptSelector, so this
                        // is the same object as the field.
                        ServerSocketChannel serverChannel = (ServerSocketChannel) key.channel();

                        SocketChannel socketChannel = serverChannel.accept();
                        socketChannel.configureBlocking(false);

                        // Disable Nagle's algorithm for TCP
                        socketChannel.socket().setTcpNoDelay(true);

                        // switch SelectionKey to be reading from this client
                        SelectionKey clientkey = socketChannel.register(clientSelector,
                                SelectionKey.OP_READ);

                        ConnectedClient client = new ConnectedClient(this, socketChannel);
                        // The id entry is added right away so that initUdp and setServerClient can
                        // find a client that is still pending.
                        this.idToClientMap.put(client.getClientId(), client);
                        logger.info("Server: Accepted client " + client.getInetAddress()
                                + " id " + client.getClientId());

                        // Attach client to SelectionKey to identify sender
                        // later
                        clientkey.attach(client);

                        pendingClients.add(client);
                    }
                }
            }
        }
        catch (ClosedChannelException e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
        catch (SocketException e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
    }

    public void receiveMessages() throws IOException {
        // Per-client TCP failures are handled by disconnecting that client, so the only checked
        // IOException that escapes comes from selectNow.
        if (clientSelector.selectNow() > 0) {

            Set<SelectionKey> readyKeys = clientSelector.selectedKeys();
            Iterator<SelectionKey> iter = readyKeys.iterator();

            SelectionKey key;
            ConnectedClient client;

            // Service all ready channels
            while (iter.hasNext()) {
                key = iter.next();
                iter.remove();

                if (key.isReadable()) {
                    // This is null for the UDP key; it is only used in the TCP branch.
                    client = (ConnectedClient) key.attachment();

                    // See if we got TCP or UDP
                    if (key.channel() instanceof SocketChannel) {

                        // Parse all received messages
                        try {
                            client.receiveTCPMessages();
                        }
                        catch (IOException e) {
                            logger.warning("Server: TCP receive failed from "
                                    + client.toString() + ". " + e.toString());
                            // Cancels this client's key, so it is not selected again.
                            clientDisconnected(client);
                        }
                    }
                    else {
                        // We got UDP
                        receiveUdpMessages();
                    }
                }
                else {
                    logger.severe("Server: Got unreadable selector key. Ready operations: "
                                    + key.readyOps());
                }
            }
        }
    }

    public void sendMessages() {
        int i;
        ConnectedClient client;

        i = 0;
        // The index moves only on success, because clientDisconnected removes the current entry
        // and shifts the rest down.
        while (i < clients.size()) {
            client = clients.get(i);
            try {
                client.sendTCPMessages();

                client.getRoundtripTimeMonitor().sendPing(udpChannel, client);

                // Increase i only on successful send, as otherwise clients is
                // modified when removing client.
                i++;
            }
            catch (IOException e) {
                logger.severe("Server: Failed to send TCP messages to client "
                        + client.toString()
                        + ": " + e.toString());
                clientDisconnected(client);
            }
        }

        i = 0;
        while (i < pendingClients.size()) {
            client = pendingClients.get(i);
            try {
                client.sendTCPMessages();

                client.getRoundtripTimeMonitor().sendPing(udpChannel, client);

                // Increase i only on successful send, as otherwise clients is
                // modified when removing client.
                i++;
            }
            catch (IOException e) {
                logger.severe("Server: Failed to send TCP messages to pending client "
                    + client.toString() + ": " + e.toString());
                clientDisconnected(client);
            }
        }

        // Removed clients get no pings. A failed send empties their queue, so they are closed in
        // this same pass instead of being retried.
        i = 0;
        while (i < removedClients.size()) {
            client = removedClients.get(i);
            try {
                client.sendTCPMessages();
            }
            catch (IOException e) {
                // Can't send messages to removed client
                logger.warning("Server: Failed to send TCP messages to removed client "
                                + client.toString() + " " + e.toString());

                // remove messages
                client.clearOutputQueue();
            }

            if (client.getOutputQueueSize() == 0) {
                // All messages sent
                logger.info("Server: Closing connection to removed client "
                                + client.toString());
                client.close();
                // The entry is removed, so the index stays in place for the next client.
                removedClients.remove(client);
            }
            else {
                // Increase i only while the client stays in the list
                i++;
            }
        }
    }

    private void receiveUdpMessages() {
        InetSocketAddress senderAddress;
        ConnectedClient sender;

        // Runs until receive returns null, which on this nonblocking channel means nothing more is
        // waiting.
        while (true) {
            // Get UDP message
            udpBuffer.clear();
            sender = null;

            // Loop until no more messages
            try {
                senderAddress = (InetSocketAddress) udpChannel.receive(udpBuffer);

                if (senderAddress != null) {
                    // sender is null for an address not registered through initUdp; the handler
                    // also receives the raw address.
                    sender = udpAddressToClientMap.get(senderAddress);

                    // Set limit for buffer's remaining() method
                    udpBuffer.limit(udpBuffer.position());
                    udpBuffer.rewind();

                    // Parse the headers
                    udpHeader.readFrom(udpBuffer);

                    if (!udpHeader.isValid()) {
                        String senderString;
                        if (sender == null) {
                            senderString = senderAddress.toString();
                        }
                        else {
                            senderString = sender.toString();
                        }

                        logger.severe("Invalid UDP message from " + senderString);
                        // A bad header drops only this datagram; the loop goes on with the next
                        // one.
                        continue;
                    }

                    // Process received message
                    boolean passToClients = serverMessageHandler.processUDPMessage(udpHeader, udpBuffer,
                            sender, senderAddress, this);

                    // The whole buffer, header included, is forwarded whatever the handler read
                    // from it, because each send helper rewinds it first.
                    if (passToClients) {

                        // Send to other clients according to broadcast type
                        switch (udpHeader.broadcastType) {
                        // If the broadcast type is none of these three cases, the message is not
                        // forwarded.
                        case TO_ALL:
                            sendUdpToAll(udpBuffer);
                            break;

                        case TO_OTHERS:
                            sendUdpToOthers(udpBuffer, sender);
                            break;

                        case TO_SERVER:
                            sendUdpToServer(udpBuffer);
                            break;
                        }
                    }
                }

                else {
                    // Done receiving UDP messages
                    return;
                }
            }

            catch (Exception e) {
                // Log and go on with the next message
                logger.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    private void sendUdpToAll(ByteBuffer buffer) {
        for (ConnectedClient client : clients) {
            // The buffer is rewound before each client so every send starts at byte 0, whatever
            // position the previous send left.
            buffer.rewind();
            client.sendUDP(udpChannel, buffer);
        }
    }

    private void sendUdpToOthers(ByteBuffer buffer, ConnectedClient sender) {
        for (ConnectedClient client : clients) {
            // When sender is null, no client matches it, so every joined client gets the message.
            if (client != sender) {
                buffer.rewind();
                client.sendUDP(udpChannel, buffer);
            }
        }
    }

    private void sendUdpToServer(ByteBuffer buffer) {
        buffer.rewind();
        // Needs serverClient set by setServerClient.
        serverClient.sendUDP(udpChannel, buffer);
    }

    public void sendUdp(ByteBuffer buffer, ConnectedClient client) {
        // Because it rewinds first, callers may pass a buffer left at any position.
        buffer.rewind();
        client.sendUDP(udpChannel, buffer);
    }

    /**
     * Initializes UDP communications with a client
     * @param clientId Id of the client
     * @param address UDP address of the client
     */
    public ConnectedClient initUdp(ClientId clientId, InetSocketAddress address) {
        // Returns null for an unknown id, after logging a warning.
        ConnectedClient client = this.idToClientMap.get(clientId);
        if (client == null) {
            logger.warning("Server: Got UDP init from non-existing client id "
                + clientId);
        }
        else {
            // Drops any earlier mapping so a client that changes port leaves no stale entry;
            // HashMap returns null here when there was no earlier address.
            if (udpAddressToClientMap.remove(client.getUDPAddress()) != null) {
                logger.info("Server: Removing old UDP address "
                        + client.getUDPAddress() + " for client "
                        + client.toString());
            }

            // A new InetSocketAddress is built from the address and port, so the stored key is a
            // separate object from the caller's.
            client.setUDPAddress(new InetSocketAddress(address.getAddress(), address.getPort()));
            logger.info("Server: Client " + client.toString()
                    + " requests UDP address " + client.getUDPAddress());
            this.udpAddressToClientMap.put(client.getUDPAddress(), client);
        }

        return client;
    }

    /**
     * Get host address for game player.
     *
     * @param userNumber -
     *            user number of requested player
     * @return host address as string, if not connected, returns null
     */
    public String getHostAddress(int userNumber) {
        // Returns null without a lookup failure exception when the number is unknown.
        ConnectedClient client = userNumberToClientMap.get(userNumber);
        if (client != null) {
            return client.getInetAddress().getHostAddress();
        }

        logger.warning("Trying to get host address to player " +
                userNumber + " who isn't connected.");

        return null;
    }

    public void logRoundtrip() {
        String rtString = "Roundtrips: ";
        // Only joined clients are listed; pending clients are left out.
        for (ConnectedClient client : clients) {
            rtString += client.toStringUsers() + " "
                    + client.getRoundtripTimeMonitor().getRoundtrip() + "ms ";
        }
        logger.info(rtString);
    }

    /**
     * Remove a user from its client. If the client has no more users, remove it
     * as well.
     *
     * @param userNumber -
     *            user to remove
     * @return true if the client has been removed as well
     */
    public boolean removeUser(int userNumber) {
        ConnectedClient client = userNumberToClientMap.get(userNumber);
        if (client != null) {
            client.removeUser(userNumber);

            // Remove client only if it has no users anymore
            if (client.getUsers().isEmpty()) {
                // The result tells the caller whether the client itself left the server, not only
                // the user.
                return removeClient(client);
            }

            return false;

        }
        else {
            logger.warning("Server: No client with user number " + userNumber
                    + " exists");
        }

        return false;
    }

    /**
     * Removes client from server. Client is still kept alive so it can receive
     * the rest of send queue and maybe a notice of removal as well.
     *
     * @param client -
     *            client to remove
     */
    boolean removeClient(ConnectedClient client) {
        logger
                .info("Server: Removing client " + client.toString()
                        + " with id " + client.getClientId());
        // Remove client
        SelectionKey key = client.getTcpChannel().keyFor(clientSelector);
        if (key != null) {
            // SelectionKey can be null in some cases where client has already
            // been officially disconnected.
            key.cancel();
        }
        // Because of short-circuiting, pendingClients is searched only when the client was not in
        // clients. A client already removed returns false, so it is never added to removedClients
        // twice.
        if (clients.remove(client) || pendingClients.remove(client)) {

            // Relies on removeUser shrinking the list; each pass removes the current first user.
            while (!client.getUsers().isEmpty()) {
                // removeUser removes given ClientUser from users
                client.removeUser(client.getUsers().get(0).getUserNumber());
            }

            idToClientMap.remove(client.getClientId());

            udpAddressToClientMap.remove(client.getUDPAddress());

            // It stays open here; sendMessages closes it once its output queue is empty.
            removedClients.add(client);
            // Not closed immediately, so we can still send removeClient

            return true;
        }

        return false;
    }

    /**
     * Clears messages, notifies observers, and removes client.
     * @param client ConnectedClient that disconnected
     */
    void clientDisconnected(ConnectedClient client) {
        // Emptying the queue first makes the next sendMessages pass close the connection without
        // trying to write to it.
        client.clearOutputQueue();

        // Observers must be told before removeClient, because removeClient empties the client's
        // user list.
        for (ServerObserver observer : observers) {
            for (ClientUser user : client.getUsers()) {
                observer.userDisconnected(user.getUserNumber());
            }
        }

        removeClient(client);
    }

    /**
     * Add a user to its corresponding client.
     *
     * @param userNumber - new user number
     * @param isPlayer - set to true if the created user is a player.
     * @param clientId - client ID this user will be added to.
     */
    public void addUserToClient(int userNumber, boolean isPlayer, ClientId clientId) {
        ConnectedClient oldClient = userNumberToClientMap.get(userNumber);
        ConnectedClient newClient = idToClientMap.get(clientId);

        // Nothing happens when the number already belongs to this client, or when neither client
        // exists.
        if (oldClient != newClient) {
            if (oldClient != null) {
                logger.info("Server: " + oldClient.toString() + " lost user number " +
                        userNumber);

                oldClient.removeUser(userNumber);
            }

            if (newClient != null) {
                logger.info("Server: " + newClient.toString() + " gets user number " +
                        userNumber);

                // The handler is told the number is in use before the user is added to the new
                // client.
                serverMessageHandler.takeUserNumber(userNumber);

                newClient.addUser(new ClientUser(userNumber, isPlayer));
            }
        }
    }

    /**
     * Sets the reserved user numbers to the currently active connected clients.
     */
    public void reserveUserNumbers() {
        // Only joined clients are counted, and only their player users are reserved under the
        // client's id.
        for (ConnectedClient client : this.clients) {
            for (ClientUser user : client.getUsers()) {
                if (user.isPlayer()) {
                    this.serverMessageHandler.reserveUserNumber(client.getClientId(),
                            user.getUserNumber());
                }
            }
        }
    }

    /**
     * Removes all active clients
     */
    public void removeAllClients() {
        // removeClient always succeeds for an entry of clients, so the list shrinks each pass and
        // the loop ends.
        while (!clients.isEmpty()) {
            removeClient(clients.get(0));
        }
    }

    public void close() {
        logger.info("Server: Closing");

        // Pending clients are removed as well. Queued messages of removed clients are dropped
        // without sending them, and their connections are closed here.
        removeAllClients();
        // Pending clients are removed too, which moves them into removedClients as well.
        while (!pendingClients.isEmpty()) {
            removeClient(pendingClients.get(0));
        }
        // Everything just removed is closed now, with any queued output left unsent.
        for (ConnectedClient client : removedClients) {
            client.close();
        }
        removedClients.clear();

        // Each resource is closed separately, so one failure does not stop the others from
        // closing; the null checks let this run after a partial start.
        if (acceptSelector != null) {
            try {
                acceptSelector.close();
            } catch (IOException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }

        if (clientSelector != null) {
            try {
                clientSelector.close();
            } catch (IOException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }

        if (serverChannel != null) {
            try {
                serverChannel.close();
            }
            catch (IOException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }

        if (udpChannel != null) {
            try {
                udpChannel.close();
            } catch (IOException e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Largest median roundtrip among joined clients, or 0 when there are none.
     */
    public int getMaxRoundtrip() {
        int roundtripTime;
        int maxRoundtripTime = 0;

        for (ConnectedClient client : clients) {
            roundtripTime = client.getRoundtripTimeMonitor().getRoundtrip();

            if (roundtripTime > maxRoundtripTime) {
                maxRoundtripTime = roundtripTime;
            }
        }

        return maxRoundtripTime;

    }

    /**
     * Largest 75th-percentile roundtrip among joined clients, or 0 when there are none.
     */
    public int getMaxSafeRoundtrip() {
        int safeRoundtripTime;
        int maxSafeRoundtripTime = 0;

        for (ConnectedClient client : clients) {
            safeRoundtripTime = client.getRoundtripTimeMonitor().getSafeRoundtrip();
            if (safeRoundtripTime > maxSafeRoundtripTime) {
                maxSafeRoundtripTime = safeRoundtripTime;
            }
        }

        return maxSafeRoundtripTime;
    }

    public boolean hasUDPAddress(int userNumber) {
        ConnectedClient client = userNumberToClientMap.get(userNumber);
        if (client != null) {
            // True once initUdp has stored an address for the client owning this user.
            return client.getUDPAddress() != null;
        }

        return false;
    }

    boolean processTcpMessage(TCPMessage.TCPHeader header, ByteBuffer byteBuffer, ConnectedClient sender) {
        // The message is forwarded only when the handler returns true, and that same result is
        // returned to the caller.
        if (serverMessageHandler.processTCPMessage(header, byteBuffer, sender, this)) {
            // Send to other clients according to broadcast type
            switch (header.broadcastType) {
            case TO_ALL:
                sendTcpToAll(byteBuffer);
                break;

            case TO_OTHERS:
                sendTcpToOthers(byteBuffer, sender);
                break;

            case TO_SERVER:
                sendTcpToServer(byteBuffer);
                break;
            }

            return true;
        }
        return false;
    }

    void sendTcpToAll(ByteBuffer buffer) {
        // Joined clients only; pending clients receive TCP broadcasts only through
        // sendTcpToPendingClients.
        for (ConnectedClient client : clients) {
            client.sendTCP(buffer);
        }
    }

    void sendTcpToOthers(ByteBuffer buffer, ConnectedClient sender) {
        for (ConnectedClient client : clients) {
            if (client != sender) {
                client.sendTCP(buffer);
            }
        }
    }

    void sendTcpToServer(ByteBuffer buffer) {
        serverClient.sendTCP(buffer);
    }

    void sendTcpToPendingClients(ByteBuffer buffer) {
        for (ConnectedClient client : pendingClients) {
            client.sendTCP(buffer);
        }
    }

    public void setServerClient(ClientId id) {
        // Looks only in the id map, which holds pending and joined clients, so a removed client
        // cannot be chosen.
        serverClient = idToClientMap.get(id);
        if (serverClient == null) {
            logger.severe("Server: No connected client with id " + id + " exists.");
        }
    }

    public ConnectedClient getServerClient() {
        return serverClient;
    }

    public ServerMessageHandler getMessageHandler() {
        return serverMessageHandler;
    }

    public ClientId getClientId(int userNumber) {
        ConnectedClient client = userNumberToClientMap.get(userNumber);
        if (client != null) {
            return client.getClientId();
        }

        // Returns a marker id instead of null for an unknown user number.
        return ClientId.invalidClientId();
    }

    public void acceptClientJoin(int userNumber) {
        // The public form always notifies the handler of each accepted join.
        acceptClientJoin(userNumber, true);
    }

    private void acceptClientJoin(int userNumber, boolean notify) {
        // 0 is treated as meaning no user number.
        if (userNumber == 0) {
            logger.warning("Server: Can't accept client join with no user number.");
            return;
        }

        ConnectedClient client;

        // The iterator's own remove lets a client move to clients during the scan. The loop does
        // not stop at the first match, so every pending client holding this number is moved.
        Iterator<ConnectedClient> iter = pendingClients.iterator();
        // Added to clients, removed from pendingClients
        while (iter.hasNext()) {
            client = iter.next();
            if (client.getUser(userNumber) != null) {
                // Got user with user number in this pending client
                logger.info("Server: Join accepted for " + client.toString());
                iter.remove();
                clients.add(client);

                if (notify) {
                    serverMessageHandler.acceptJoin(client, this);
                }
            }
        }
    }

    /**
     * Counts player users of joined clients only.
     */
    public int numPlayers() {
        int num = 0;
        for (ConnectedClient client : clients) {
            for (ClientUser user : client.getUsers()) {
                if (user.isPlayer()) {
                    num++;
                }
            }
        }

        return num;
    }

    public int numRemovedClients() {
        return removedClients.size();
    }

    Map<Integer, ConnectedClient> getUserNumberToClientMap() {
        // The live map is returned, not a copy, so changes by the caller affect the server.
        return userNumberToClientMap;
    }

    ConnectedClient getClientByUdpAddress(InetSocketAddress address) {
        return udpAddressToClientMap.get(address);
    }

    ArrayList<ConnectedClient> getClients() {
        // The live list is returned; removing clients from it directly bypasses the map and
        // selector cleanup in removeClient.
        return clients;
    }

}
