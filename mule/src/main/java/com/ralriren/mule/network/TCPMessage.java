/*
 * Frames game messages for the TCP link as a 13-byte header followed by a payload. To send,
 * toByteBuffer calls write, which skips room for the header, lets the subclass's writeTo append
 * its payload, then goes back and writes a TCPHeader holding the measured payload size. To
 * receive, a TCPHeader is filled by readFrom, which isValid can check. createMessage then builds
 * the subclass named by the type, copies in the user number and broadcast type, and lets the
 * subclass's readFrom consume the payload in the order its writeTo wrote it. accept passes a
 * message to the MessageReceiver overload for its class. SynchronizedMessage nests a complete
 * inner frame inside its own payload.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.view.ActorSprite;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class TCPMessage extends Message {

	/**
	 * Fixed byte length of every header. write reserves it and totalSize adds it, so it has to
	 * change together with the fields that TCPHeader.readFrom and writeTo handle.
	 */
	private static final int HEADER_SIZE = 13;

	/**
	 * The type travels as its ordinal, so reordering or inserting constants changes the wire
	 * format on both ends. GameInit has no message class; the server only lists it as host-only.
	 */
	public enum TCPMessageType {
		/**
		 * Error takes ordinal 0. It is the value a fresh or reset TCPHeader holds and the fallback
		 * of get, so it has to stay at the front.
		 */
		Error, Join, ReconnectJoin, PlayerJoin, PlayerUnjoin, AIJoin, KickUser, BeginTransaction,
		Transaction, EndTransaction, GameModel, GameInit, WampusCatch, Gamble, UserDisconnected,
		PlayerJoinSuccessful, LandAuctionStart, BuyLand, LandGrantStart, LandGranted,
		LandGrantContinue, GameSettings, SystemChat, Chat, Synchronized, Alive, SynchronizedCheck,
		Ready, Continue, TimerStarted, TimerFinished, UserLeft, ServerInfo, JoinSuccessful,
		ReconnectReady, ChooseDirection, StoreClosed, CancelTransaction, LandClaim, Action,
		AvatarAction, AvatarPassive, AvatarFinish, FastDevelopment, EnterShop, PlantBuy, AssayBuy,
		Assay, WampusHunt, WampusReward;

		/**
		 * Turns a received int back into a constant by index: 1 gives Join and 49 gives
		 * WampusReward, while 50 or -1 give Error after a log entry.
		 */
		public static TCPMessageType get(int numberType) {
			TCPMessageType[] types = TCPMessageType.values();
			// Out-of-range numbers map to Error, which isValid and createMessage both reject.
			if (numberType >= 0 && numberType < types.length) {
				return types[numberType];
			} else {
				logger.severe("Invalid TCP message type " + numberType);
				return Error;
			}
		}
	}

	/**
	 * Carries the four header fields between the byte stream and a message. On receipt the
	 * no-argument form is filled by readFrom; on sending, write builds the two-argument form once
	 * the payload size is known.
	 */
	public static class TCPHeader {
		public TCPMessageType type;
		public int userNumber;
		public BroadcastType broadcastType;
		/** Payload bytes after the header. */
		public int messageSize;

		public TCPHeader() {
			reset();
		}

		public TCPHeader(TCPMessage message, int messageSize) {
			type = message.getType();
			userNumber = message.userNumber;
			broadcastType = message.broadcastType;
			this.messageSize = messageSize;
		}

		/**
		 * Called by the constructor and usable between frames. Afterwards isValid is false until
		 * readFrom sets a known type and a broadcast type.
		 */
		public void reset() {
			type = TCPMessageType.Error;
			userNumber = 0;
			broadcastType = null;
			messageSize = 0;
		}

		/**
		 * A header is valid only with a known type and a non-null broadcast type. A new or reset
		 * header never passes.
		 */
		public boolean isValid() {
			return type != TCPMessageType.Error && broadcastType != null;
		}

		/**
		 * Header layout: type int, user number int, broadcast byte, payload size int. That is
		 * 4 + 4 + 1 + 4 = 13 bytes, read in the same order writeTo writes them.
		 */
		public void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Each relative get moves the position on. If the buffer runs out part way, the fields
			// already read stay consumed and the exception ends the read.
			type = TCPMessageType.get(buffer.getInt());
			userNumber = buffer.getInt();
			broadcastType = BroadcastType.get(buffer.get());
			messageSize = buffer.getInt();
		}

		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			// broadcastType has to be set here, because its ordinal is taken. The type goes as a
			// full int ordinal and the broadcast as a single byte, the same widths readFrom
			// expects.
			buffer.putInt(type.ordinal());
			buffer.putInt(userNumber);
			buffer.put((byte) broadcastType.ordinal());
			buffer.putInt(messageSize);
		}

		/**
		 * Length of the whole frame; e.g. a KickUser frame is 13 + 4 = 17 bytes. That many bytes
		 * must be buffered before createMessage can read the frame in full.
		 */
		public int totalSize() {
			return HEADER_SIZE + messageSize;
		}

		/**
		 * Creates the message of this header's type and reads its payload from the buffer's
		 * position.
		 */
		public TCPMessage createMessage(ByteBuffer buffer) {
			// Each constant that has a message class gets a fresh, empty instance; Error and
			// GameInit fall through to default.
			TCPMessage message = switch (type) {
			case Join -> new JoinMessage();
			case ReconnectJoin -> new ReconnectJoinMessage();
			case PlayerJoin -> new PlayerJoinMessage();
			case PlayerUnjoin -> new PlayerUnjoinMessage();
			case AIJoin -> new AIJoinMessage();
			case KickUser -> new KickUserMessage();
			case BeginTransaction -> new BeginTransactionMessage();
			case Transaction -> new TransactionMessage();
			case EndTransaction -> new EndTransactionMessage();
			case GameModel -> new GameModelMessage();
			case WampusCatch -> new WampusCatchMessage();
			case Gamble -> new GambleMessage();
			case UserDisconnected -> new UserDisconnectedMessage();
			case PlayerJoinSuccessful -> new PlayerJoinSuccessfulMessage();
			case LandAuctionStart -> new LandAuctionStartMessage();
			case BuyLand -> new BuyLandMessage();
			case LandGrantStart -> new LandGrantStartMessage();
			case LandGranted -> new LandGrantedMessage();
			case LandGrantContinue -> new LandGrantContinueMessage();
			case GameSettings -> new GameSettingsMessage();
			case SystemChat -> new SystemChatMessage();
			case Chat -> new ChatMessage();
			case Synchronized -> new SynchronizedMessage();
			case Alive -> new AliveMessage();
			case SynchronizedCheck -> new SynchronizedCheckMessage();
			case Ready -> new ReadyMessage();
			case Continue -> new ContinueMessage();
			case TimerStarted -> new TimerStartedMessage();
			case TimerFinished -> new TimerFinishedMessage();
			case UserLeft -> new UserLeftMessage();
			case ServerInfo -> new ServerInfoMessage();
			case JoinSuccessful -> new JoinSuccessfulMessage();
			case ReconnectReady -> new ReconnectReadyMessage();
			case ChooseDirection -> new ChooseDirectionMessage();
			case StoreClosed -> new StoreClosedMessage();
			case CancelTransaction -> new CancelTransactionMessage();
			case LandClaim -> new LandClaimMessage();
			case Action -> new ActionMessage();
			case AvatarAction -> new AvatarActionMessage();
			case AvatarPassive -> new AvatarPassiveMessage();
			case AvatarFinish -> new AvatarFinishMessage();
			case FastDevelopment -> new FastDevelopmentMessage();
			case EnterShop -> new EnterShopMessage();
			case PlantBuy -> new PlantBuyMessage();
			case AssayBuy -> new AssayBuyMessage();
			case Assay -> new AssayMessage();
			case WampusHunt -> new WampusHuntMessage();
			case WampusReward -> new WampusRewardMessage();
			default -> null;
			};
			// The buffer position is not moved on this path, so the payload bytes of an unknown
			// frame are left unread.
			if (message == null) {
				logger.severe("Unknown message type: " + type.toString());
				return null;
			}

			// User number and broadcast type live only in the header, so they are copied in before
			// the payload is read.
			message.userNumber = userNumber;
			message.broadcastType = broadcastType;
			// The subclass reads its fields in its own order without checking them against
			// messageSize, so a readFrom that disagrees with its writeTo shifts every later field.
			message.readFrom(buffer);
			return message;
		}

		@Override
		public String toString() {
			return type + " (" + userNumber + ") " + messageSize + " bytes";
		}
	}

	/**
	 * On receipt this comes from the header, copied in by createMessage.
	 */
	public BroadcastType getBroadcastType() {
		return broadcastType;
	}

	/**
	 * Lets the sender stamp the user number that the header carries before the frame is written.
	 */
	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	/**
	 * Avatar commands are sent every few frames during development and are not logged.
	 */
	public boolean isLogged() {
		return getType() != TCPMessageType.AvatarAction && getType() != TCPMessageType.AvatarPassive;
	}

	/**
	 * Writes header and payload from the buffer's position. The payload is written first, after
	 * room for the header, because the header carries the payload size.
	 */
	protected void write(ByteBuffer buffer) throws BufferOverflowException {
		// The start need not be 0: SynchronizedMessage calls this for its inner message in the
		// middle of its own payload.
		int headerPosition = buffer.position();
		// E.g. with the frame at position 0, the payload starts at 13; a 4-byte payload ends at
		// 17, and the header then records 17 - 0 - 13 = 4.
		buffer.position(headerPosition + HEADER_SIZE);
		writeTo(buffer);
		int end = buffer.position();
		// Rewinds into the reserved 13 bytes. The header fills them exactly and cannot overflow,
		// since the payload already fit beyond them.
		buffer.position(headerPosition);
		new TCPHeader(this, end - headerPosition - HEADER_SIZE).writeTo(buffer);
		// Leaves the position at the frame end, so toByteBuffer can flip, or an outer
		// SynchronizedMessage can go on after the inner frame.
		buffer.position(end);
	}

	/**
	 * Returns the whole frame from position 0 to the limit, in the given buffer or, when the
	 * frame does not fit, in a bigger new one.
	 */
	public ByteBuffer toByteBuffer(ByteBuffer buffer) {
		try {
			// Sets the position to 0 and the limit to the capacity, so any earlier content is
			// overwritten.
			buffer.clear();
			write(buffer);
			// The limit becomes the frame end and the position 0, ready for the bytes to be read
			// out.
			buffer.flip();
			return buffer;
		} catch (BufferOverflowException e) {
			// Starts over in a buffer twice as big and repeats until the frame fits; e.g. a
			// 100-byte frame fails in 64 bytes and succeeds in 128. The caller may then get back a
			// different buffer than it passed, so it has to use the return value.
			return toByteBuffer(ByteBuffer.allocate(buffer.capacity() * 2));
		}
	}

	public ByteBuffer toByteBuffer(int capacity) {
		// Allocates a new buffer on each call; after growth the result can be larger than
		// capacity.
		return toByteBuffer(ByteBuffer.allocate(capacity));
	}

	/** Messages without a payload keep these. */
	protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
	}

	protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
	}

	/**
	 * Each subclass returns its own constant. The constant decides the header type, the class that
	 * createMessage builds at the other end, and the result of isLogged.
	 */
	protected abstract TCPMessageType getType();

	@Override
	public String toString() {
		return getType().toString();
	}

	/**
	 * Wraps a message that all clients apply on the same frame. The server sends each client its
	 * own copy with that client's round trip and the largest one, and the client holds the inner
	 * message back by the difference. Payload: roundtrip int, max roundtrip int, then the inner
	 * message with its own 13-byte header.
	 */
	public static class SynchronizedMessage extends TCPMessage {
		public TCPMessage message;
		/**
		 * Set only when a frame is read; it stays null on the sending side, where the constructor
		 * is given the message.
		 */
		public TCPHeader header;
		/** Buffer position of the inner header, for the server's check of the inner message. */
		public int headerBufferPosition;
		public int roundtrip;
		public int maxRoundtrip;

		/**
		 * roundtrip and maxRoundtrip start at 0 and are public, so they can be set for each copy
		 * before it is written.
		 */
		public SynchronizedMessage(TCPMessage message) {
			this.message = message;
		}

		SynchronizedMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Synchronized;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			roundtrip = buffer.getInt();
			maxRoundtrip = buffer.getInt();
			// Taken before the inner header is read, so it marks the first byte of the inner
			// frame.
			headerBufferPosition = buffer.position();
			header = new TCPHeader();
			header.readFrom(buffer);
			// createMessage returns null for an inner type without a class, and message is then
			// null.
			message = header.createMessage(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(roundtrip);
			buffer.putInt(maxRoundtrip);
			// Writes a complete inner frame through write, so the outer payload is 8 + 13 + the
			// inner payload. With an inner KickUser that is 8 + 13 + 4 = 25 bytes, and the outer
			// frame is 38.
			message.write(buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			// The client delivers the inner message, so this is reached only if a wrapper is
			// applied directly.
			message.accept(receiver);
		}

		@Override
		public String toString() {
			return getType() + " " + message;
		}
	}

	public static class JoinMessage extends TCPMessage {
		public long userID;
		public String userName;
		public String race;
		/** Set by the server: the join comes from the host's own client. */
		public boolean serverUser;
		/** Set by the server: true only in the copy sent back to the joiner. */
		public boolean myJoin;

		/**
		 * serverUser and myJoin start false; the field notes say the server sets them.
		 */
		public JoinMessage(long userID, String userName, String race) {
			this.userID = userID;
			this.userName = userName;
			this.race = race;
		}

		/**
		 * The private no-argument constructors here and in the other messages serve
		 * TCPHeader.createMessage. It can call them because it is nested in this class, and
		 * readFrom then fills the fields.
		 */
		private JoinMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Join;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Read order is userID (8 bytes), name, race, serverUser, myJoin: the same order
			// writeTo uses.
			userID = buffer.getLong();
			userName = getString(buffer);
			race = getString(buffer);
			serverUser = getBoolean(buffer);
			myJoin = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(userID);
			putString(userName, buffer);
			// Without a master server login the race is null; an unknown race falls back to the
			// default race in Player.
			putString(race == null ? "" : race, buffer);
			putBoolean(serverUser, buffer);
			putBoolean(myJoin, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			// Double dispatch: with this typed as JoinMessage, the compiler picks the matching
			// MessageReceiver.apply overload, which is why each class repeats this method.
			receiver.apply(this);
		}
	}

	/**
	 * The server's answer to a join. The version comes first so that a peer of another version
	 * still reads it.
	 */
	public static class ServerInfoMessage extends TCPMessage {
		public String version;
		public ClientId clientId;
		public int numPlayers;
		public int numSpectators;
		public boolean gameStarted;
		public boolean allowSpectators;

		public ServerInfoMessage(ClientId clientId, int numPlayers, int numSpectators,
				boolean gameStarted, boolean allowSpectators) {
			// Taken from Properties at construction rather than passed in.
			this.version = Properties.version;
			this.clientId = clientId;
			this.numPlayers = numPlayers;
			this.numSpectators = numSpectators;
			this.gameStarted = gameStarted;
			this.allowSpectators = allowSpectators;
		}

		private ServerInfoMessage() {
			// clientId must exist before readFrom, because ClientId.readFrom fills an existing
			// instance instead of returning one.
			clientId = ClientId.invalidClientId();
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.ServerInfo;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			version = getString(buffer);
			clientId.readFrom(buffer);
			numPlayers = buffer.getInt();
			numSpectators = buffer.getInt();
			gameStarted = getBoolean(buffer);
			allowSpectators = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			putString(version, buffer);
			clientId.writeTo(buffer);
			buffer.putInt(numPlayers);
			buffer.putInt(numSpectators);
			putBoolean(gameStarted, buffer);
			putBoolean(allowSpectators, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ReconnectJoinMessage extends TCPMessage {
		public ClientId clientId;

		public ReconnectJoinMessage(ClientId clientId) {
			this.clientId = clientId;
		}

		private ReconnectJoinMessage() {
			// Created here for the same reason as in ServerInfoMessage: readFrom fills it in
			// place.
			clientId = ClientId.invalidClientId();
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.ReconnectJoin;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// The payload is only the client id, in ClientId's own encoding.
			clientId.readFrom(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			clientId.writeTo(buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AIJoinMessage extends TCPMessage {
		public String name;

		public AIJoinMessage(String name) {
			this.name = name;
		}

		private AIJoinMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.AIJoin;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			name = getString(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			putString(name, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class KickUserMessage extends TCPMessage {
		/**
		 * Names the user to remove; it is separate from the userNumber in the header.
		 */
		public int kickUserNumber;

		public KickUserMessage(int kickUserNumber) {
			this.kickUserNumber = kickUserNumber;
		}

		private KickUserMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.KickUser;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			kickUserNumber = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(kickUserNumber);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class UserDisconnectedMessage extends TCPMessage {
		/**
		 * Names the user whose connection ended, separately from the header's userNumber; the
		 * frame is 13 + 4 = 17 bytes.
		 */
		public int disconnectedUserNumber;

		public UserDisconnectedMessage(int disconnectedUserNumber) {
			this.disconnectedUserNumber = disconnectedUserNumber;
		}

		private UserDisconnectedMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.UserDisconnected;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			disconnectedUserNumber = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(disconnectedUserNumber);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/**
	 * The host's model, as GameModelSerializer writes it: a length, then the bytes.
	 */
	public static class GameModelMessage extends TCPMessage {
		public byte[] serializedModel;

		public GameModelMessage(byte[] serializedModel) {
			this.serializedModel = serializedModel;
		}

		private GameModelMessage() {
		}

		/**
		 * Payload size of this message; e.g. a 1000-byte model gives 4 + 1000 = 1004, the bytes
		 * writeTo emits.
		 */
		public int getMessageSize() {
			return 4 + serializedModel.length;
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.GameModel;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			int length = buffer.getInt();
			// Checks the length before allocating. A negative or too large value fails with the
			// same exception as a short buffer, so callers handle both cases the same way.
			if (length < 0 || length > buffer.remaining())
				throw new BufferUnderflowException();
			serializedModel = new byte[length];
			// Copies exactly length bytes and moves the position past them.
			buffer.get(serializedModel);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(serializedModel.length);
			buffer.put(serializedModel);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class GameSettingsMessage extends TCPMessage {
		public boolean fastAIDevelopment;

		public GameSettingsMessage(boolean fastAIDevelopment) {
			this.fastAIDevelopment = fastAIDevelopment;
		}

		private GameSettingsMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.GameSettings;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			fastAIDevelopment = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			putBoolean(fastAIDevelopment, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ChatMessage extends TCPMessage {
		public String text;

		public ChatMessage(String text) {
			this.text = text;
		}

		private ChatMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Chat;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Same layout as SystemChatMessage; only the header type tells the two apart.
			text = getString(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			putString(text, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class SystemChatMessage extends TCPMessage {
		public String text;

		public SystemChatMessage(String text) {
			this.text = text;
		}

		private SystemChatMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.SystemChat;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			text = getString(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			putString(text, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class SynchronizedCheckMessage extends TCPMessage {
		/**
		 * An 8-byte payload, so the frame is 13 + 8 = 21 bytes.
		 */
		public long checksum;

		public SynchronizedCheckMessage(long checksum) {
			this.checksum = checksum;
		}

		private SynchronizedCheckMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.SynchronizedCheck;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			checksum = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(checksum);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ReadyMessage extends TCPMessage {
		public long frame;

		public ReadyMessage(long frame) {
			this.frame = frame;
		}

		private ReadyMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Ready;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			frame = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(frame);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class TimerStartedMessage extends TCPMessage {
		public int manager;
		public int id;
		public long frame;

		public TimerStartedMessage(int manager, int id, long frame) {
			this.manager = manager;
			this.id = id;
			this.frame = frame;
		}

		private TimerStartedMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.TimerStarted;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// The payload is 4 + 4 + 8 = 16 bytes, laid out like TimerFinishedMessage.
			manager = buffer.getInt();
			id = buffer.getInt();
			frame = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(manager);
			buffer.putInt(id);
			buffer.putLong(frame);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class TimerFinishedMessage extends TCPMessage {
		public int manager;
		public int id;
		public long frame;

		public TimerFinishedMessage(int manager, int id, long frame) {
			this.manager = manager;
			this.id = id;
			this.frame = frame;
		}

		private TimerFinishedMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.TimerFinished;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// manager, id, frame: the same order as writeTo below.
			manager = buffer.getInt();
			id = buffer.getInt();
			frame = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(manager);
			buffer.putInt(id);
			buffer.putLong(frame);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ChooseDirectionMessage extends TCPMessage {
		/**
		 * Sent as direction.value in a single byte, so that value has to fit a byte.
		 */
		public ActorSprite.Direction direction;

		public ChooseDirectionMessage(ActorSprite.Direction direction) {
			this.direction = direction;
		}

		private ChooseDirectionMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.ChooseDirection;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// The direction travels as one byte taken from direction.value, not from the ordinal.
			direction = ActorSprite.Direction.get(buffer.get());
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.put((byte) direction.value);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/**
	 * The buyer and seller lists are copied, because the auction reuses its lists.
	 */
	public static class TransactionMessage extends TCPMessage {
		public int price;
		public ArrayList<Integer> buyers;
		public ArrayList<Integer> sellers;

		public TransactionMessage(int price, ArrayList<Integer> buyers, ArrayList<Integer> sellers) {
			this.price = price;
			this.buyers = new ArrayList<Integer>(buyers);
			this.sellers = new ArrayList<Integer>(sellers);
		}

		private TransactionMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Transaction;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			price = buffer.getInt();
			buyers = getIntegers(buffer);
			sellers = getIntegers(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			// E.g. a price, two buyers and one seller give 4 + (1 + 8) + (1 + 4) = 18 bytes.
			buffer.putInt(price);
			putIntegers(buyers, buffer);
			putIntegers(sellers, buffer);
		}

		/** A list is a byte count followed by that many ints. */
		private static ArrayList<Integer> getIntegers(ByteBuffer buffer) {
			// The count is a signed byte, so the format carries up to 127 entries per list.
			byte count = buffer.get();
			ArrayList<Integer> list = new ArrayList<Integer>(count);
			for (int i = 0; i < count; i++) {
				list.add(buffer.getInt());
			}
			return list;
		}

		private static void putIntegers(ArrayList<Integer> list, ByteBuffer buffer) {
			// The size is cast to a byte, matching the signed count that getIntegers reads.
			buffer.put((byte) list.size());
			for (int value : list) {
				buffer.putInt(value);
			}
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class LandGrantStartMessage extends TCPMessage {
		public int roundtripFrames;

		public LandGrantStartMessage(int roundtripFrames) {
			this.roundtripFrames = roundtripFrames;
		}

		private LandGrantStartMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.LandGrantStart;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			roundtripFrames = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(roundtripFrames);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class LandClaimMessage extends TCPMessage {
		public int time;
		public int tileIndex;
		public boolean claimed;

		public LandClaimMessage(int time, int tileIndex, boolean claimed) {
			this.time = time;
			this.tileIndex = tileIndex;
			this.claimed = claimed;
		}

		private LandClaimMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.LandClaim;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Read in the order time, tileIndex, claimed, as writeTo puts them.
			time = buffer.getInt();
			tileIndex = buffer.getInt();
			claimed = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(time);
			buffer.putInt(tileIndex);
			putBoolean(claimed, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class LandGrantedMessage extends TCPMessage {
		public int claimUserNumber;
		public int tileIndex;

		public LandGrantedMessage(int claimUserNumber, int tileIndex) {
			this.claimUserNumber = claimUserNumber;
			this.tileIndex = tileIndex;
		}

		private LandGrantedMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.LandGranted;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Both ints are read in writeTo's order; swapping either side would swap the claimant
			// and the tile.
			claimUserNumber = buffer.getInt();
			tileIndex = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(claimUserNumber);
			buffer.putInt(tileIndex);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class LandGrantContinueMessage extends TCPMessage {
		public int tileIndex;

		public LandGrantContinueMessage(int tileIndex) {
			this.tileIndex = tileIndex;
		}

		private LandGrantContinueMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.LandGrantContinue;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			tileIndex = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(tileIndex);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class BuyLandMessage extends TCPMessage {
		public int buyerUserNumber;
		public int price;
		public long frame;

		public BuyLandMessage(int buyerUserNumber, int price, long frame) {
			this.buyerUserNumber = buyerUserNumber;
			this.price = price;
			this.frame = frame;
		}

		private BuyLandMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.BuyLand;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// The payload is 4 + 4 + 8 = 16 bytes: buyer, price, frame.
			buyerUserNumber = buffer.getInt();
			price = buffer.getInt();
			frame = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(buyerUserNumber);
			buffer.putInt(price);
			buffer.putLong(frame);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/**
	 * A land rush claim at a position.
	 */
	public static class ActionMessage extends TCPMessage {
		public long frame;
		public float posX;
		public float posY;
		public boolean action;

		public ActionMessage(long frame, float posX, float posY, boolean action) {
			this.frame = frame;
			this.posX = posX;
			this.posY = posY;
			this.action = action;
		}

		private ActionMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Action;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Positions go as 4-byte floats, so the reader gets back the exact values written.
			frame = buffer.getLong();
			posX = buffer.getFloat();
			posY = buffer.getFloat();
			action = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(frame);
			buffer.putFloat(posX);
			buffer.putFloat(posY);
			putBoolean(action, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			// MessageReceiver has no apply for this type, and no land rush phase is registered.
		}
	}

	public static class AvatarActionMessage extends TCPMessage {
		public boolean up;
		public boolean down;
		public boolean left;
		public boolean right;
		public boolean action;
		public long update;

		public AvatarActionMessage(boolean up, boolean down, boolean left, boolean right,
				boolean action, long update) {
			this.up = up;
			this.down = down;
			this.left = left;
			this.right = right;
			this.action = action;
			this.update = update;
		}

		private AvatarActionMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.AvatarAction;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Flag bits: 0 up, 1 down, 2 left, 3 right, 4 action.
			byte flagMask = buffer.get();
			up = (flagMask & (1 << 0)) != 0;
			down = (flagMask & (1 << 1)) != 0;
			left = (flagMask & (1 << 2)) != 0;
			right = (flagMask & (1 << 3)) != 0;
			action = (flagMask & (1 << 4)) != 0;
			// The update counter follows the flag byte, making a 9-byte payload.
			update = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			// E.g. with up and action set, the mask is 1 | 16 = 17; bits 5 to 7 stay clear.
			byte flagMask = 0;
			if (up)
				flagMask |= (1 << 0);
			if (down)
				flagMask |= (1 << 1);
			if (left)
				flagMask |= (1 << 2);
			if (right)
				flagMask |= (1 << 3);
			if (action)
				flagMask |= (1 << 4);
			buffer.put(flagMask);
			buffer.putLong(update);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AvatarPassiveMessage extends TCPMessage {
		public long update;

		public AvatarPassiveMessage(long update) {
			this.update = update;
		}

		private AvatarPassiveMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.AvatarPassive;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Only the 8-byte update counter; like AvatarActionMessage, isLogged leaves it out.
			update = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(update);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AvatarFinishMessage extends TCPMessage {
		public long update;

		public AvatarFinishMessage(long update) {
			this.update = update;
		}

		private AvatarFinishMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.AvatarFinish;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// Same single-long payload as AvatarPassiveMessage, but logged, since isLogged leaves
			// out only AvatarAction and AvatarPassive.
			update = buffer.getLong();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(update);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/**
	 * A whole development action of a computer player when its development is not shown.
	 */
	public static class FastDevelopmentMessage extends TCPMessage {
		public enum Action {
			/**
			 * Travels as its ordinal in one byte, so the order of these constants is part of the
			 * wire format.
			 */
			PICKUP, DEVELOP, ASSAY, CATCH_WAMPUS, GAMBLE
		}

		public Action action;
		/** Null for actions without a resource. */
		public Resource resource;
		public int tileX;
		public int tileY;

		public FastDevelopmentMessage(Action action, Resource resource, int tileX, int tileY) {
			this.action = action;
			this.resource = resource;
			this.tileX = tileX;
			this.tileY = tileY;
		}

		private FastDevelopmentMessage() {
		}

		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.FastDevelopment;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			// A byte outside 0 to 4 throws ArrayIndexOutOfBoundsException rather than
			// BufferUnderflowException.
			action = Action.values()[buffer.get()];
			// -1 stands for no resource, since Resource.get maps invalid ordinals to Smithore.
			byte resourceOrdinal = buffer.get();
			resource = resourceOrdinal < 0 ? null : Resource.get(resourceOrdinal);
			// The payload totals 1 + 1 + 4 + 4 = 10 bytes.
			tileX = buffer.getInt();
			tileY = buffer.getInt();
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.put((byte) action.ordinal());
			// Writes -1 for no resource, which the read side turns back into null.
			buffer.put(resource == null ? (byte) -1 : (byte) resource.ordinal());
			buffer.putInt(tileX);
			buffer.putInt(tileY);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class PlayerJoinMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// No payload: the frame is just the 13-byte header with messageSize 0, and the
			// header's user number and broadcast type are its only data.
			return TCPMessageType.PlayerJoin;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class PlayerUnjoinMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// Inherits the empty readFrom and writeTo, as do the other header-only messages below.
			return TCPMessageType.PlayerUnjoin;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class UserLeftMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// Has no field for a user, so only the header's userNumber can tell who is meant.
			return TCPMessageType.UserLeft;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AliveMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Alive;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ContinueMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Continue;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class StoreClosedMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.StoreClosed;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class BeginTransactionMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.BeginTransaction;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class EndTransactionMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.EndTransaction;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class LandAuctionStartMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.LandAuctionStart;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/*
	 * The types below have a receiver method but are never sent.
	 */

	public static class JoinSuccessfulMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// createMessage still has a case for this type and the others below, so an incoming
			// frame of such a type is read and dispatched like any other.
			return TCPMessageType.JoinSuccessful;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class PlayerJoinSuccessfulMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.PlayerJoinSuccessful;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class ReconnectReadyMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.ReconnectReady;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class CancelTransactionMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.CancelTransaction;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class EnterShopMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.EnterShop;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class PlantBuyMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.PlantBuy;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AssayBuyMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.AssayBuy;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class AssayMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.Assay;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class GambleMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// Its constant has ordinal 13, between WampusCatch and UserDisconnected, though its
			// class is placed here.
			return TCPMessageType.Gamble;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class WampusHuntMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.WampusHunt;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class WampusCatchMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			return TCPMessageType.WampusCatch;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class WampusRewardMessage extends TCPMessage {
		@Override
		protected TCPMessageType getType() {
			// Last constant, ordinal 49; a type appended after it keeps every earlier ordinal.
			return TCPMessageType.WampusReward;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}
}
