/*
 * Defines the UDP wire format: a header holding the type ordinal, user number and broadcast type,
 * followed by a type-specific payload. write puts the header and then the subclass payload. On
 * receipt, UDPHeader.readFrom decodes the header, and createMessage builds the matching subclass,
 * copies the header fields into it and reads the payload. Each subclass's readFrom must read its
 * fields in exactly the order its writeTo writes them. Received messages reach game code through
 * accept, except pings, which the server consumes.
 */
package com.ralriren.mule.network;

import com.ralriren.mule.view.ActorSprite;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class UDPMessage extends Message {

	public static final int MAX_SIZE = 256;

	/**
	 * Types travel as ordinals, so reordering or inserting constants changes the wire format;
	 * Error is ordinal 0.
	 */
	public enum UDPMessageType {
		Error, Position, PlayerAuctionPrice, TotalAuctionState, Init, Ping, SynchronizeTimer;

		/**
		 * Maps a received ordinal back to a type. Anything out of range, such as 7 or -1, is
		 * logged and yields Error, which makes the header invalid.
		 */
		public static UDPMessageType get(int numberType) {
			UDPMessageType[] types = UDPMessageType.values();
			if (numberType >= 0 && numberType < types.length) {
				return types[numberType];
			} else {
				logger.severe("Invalid UDP message type " + numberType);
				return Error;
			}
		}
	}

	public static class UDPHeader {
		public UDPMessageType type;
		public int userNumber;
		/**
		 * Null after reset or when BroadcastType.get rejects the byte; isValid checks for it.
		 */
		public BroadcastType broadcastType;

		public UDPHeader() {
			reset();
		}

		public UDPHeader(UDPMessage message) {
			type = message.getType();
			userNumber = message.userNumber;
			broadcastType = message.broadcastType;
		}

		public void reset() {
			type = UDPMessageType.Error;
			userNumber = 0;
			broadcastType = null;
		}

		/**
		 * A header is usable only when both the type and the broadcast type decoded.
		 */
		public boolean isValid() {
			return type != UDPMessageType.Error && broadcastType != null ? true : false;
		}

		/**
		 * Reads 9 bytes: a 4-byte type, a 4-byte user number and a 1-byte broadcast type; it
		 * throws if fewer remain.
		 */
		public void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			type = UDPMessageType.get(buffer.getInt());
			userNumber = buffer.getInt();
			broadcastType = BroadcastType.get(buffer.get());
		}

		/**
		 * Mirror of readFrom; broadcastType must be set, because its ordinal is written.
		 */
		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(type.ordinal());
			buffer.putInt(userNumber);
			buffer.put((byte) broadcastType.ordinal());
		}

		/**
		 * Call after readFrom, with the buffer at the start of the payload. It picks the subclass
		 * for the type, hands it the header's user number and broadcast type, and reads the
		 * payload. Error yields null after logging.
		 */
		public UDPMessage createMessage(ByteBuffer buffer) {
			UDPMessage message;
			switch (type) {
			case Position:
				message = new PositionMessage();
				break;
			case SynchronizeTimer:
				message = new SynchronizeTimerMessage();
				break;
			case Init:
				message = new UDPInitMessage();
				break;
			case Ping:
				message = new UDPPingMessage();
				break;
			case PlayerAuctionPrice:
				message = new PlayerAuctionStateMessage();
				break;
			case TotalAuctionState:
				message = new TotalAuctionStateMessage();
				break;
			default:
				logger.severe("Unknown message type: " + type.toString());
				return null;
			}

			message.userNumber = userNumber;
			message.broadcastType = broadcastType;
			message.readFrom(buffer);
			return message;
		}

		@Override
		public String toString() {
			return type + " (" + userNumber + ")";
		}
	}

	/**
	 * Writes header and payload in one pass, so the buffer must have room for both; the header
	 * fields come from this message.
	 */
	public void write(ByteBuffer buffer) {
		UDPHeader header = new UDPHeader(this);
		header.writeTo(buffer);
		writeTo(buffer);
	}

	protected abstract void writeTo(ByteBuffer buffer) throws BufferOverflowException;

	protected abstract void readFrom(ByteBuffer buffer) throws BufferUnderflowException;

	protected abstract UDPMessageType getType();

	@Override
	public String toString() {
		return getType().toString();
	}

	/**
	 * Position and direction of an actor, sent over UDP.
	 */
	public static class PositionMessage extends UDPMessage {
		public long frame;
		public float posX;
		public float posY;
		public ActorSprite.Direction dir;
		public boolean inShop;

		public PositionMessage(long frame, float posX, float posY, ActorSprite.Direction dir,
				boolean inShop) {
			super();
			this.frame = frame;
			this.posX = posX;
			this.posY = posY;
			this.dir = dir;
			this.inShop = inShop;
		}

		private PositionMessage() {
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.Position;
		}

		/**
		 * Payload: an 8-byte frame, two 4-byte floats, a direction byte, then the in-shop flag;
		 * writeTo emits the same order.
		 */
		@Override
		public void readFrom(ByteBuffer buffer) throws BufferOverflowException {
			frame = buffer.getLong();
			posX = buffer.getFloat();
			posY = buffer.getFloat();
			dir = ActorSprite.Direction.get(buffer.get());
			inShop = getBoolean(buffer);
		}

		@Override
		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(frame);
			buffer.putFloat(posX);
			buffer.putFloat(posY);
			// The direction travels as its value byte, which Direction.get maps back.
			buffer.put((byte) dir.value);
			putBoolean(inShop, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	/**
	 * Payload is 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes, with the three booleans packed into the last
	 * byte.
	 */
	public static class PlayerAuctionStateMessage extends UDPMessage {

		public byte auctionId;
		public int sequenceNumber;

		public short transactionCount;
		public byte teleportCount;

		public int tick;
		public boolean inAuction;
		public boolean isWalking;
		public boolean isFinished;

		public PlayerAuctionStateMessage(byte auctionId, int sequenceNumber,
				short transactionCount, byte teleportCount, int tick, boolean inAuction,
				boolean isWalking, boolean isFinished) {
			super();
			this.auctionId = auctionId;
			this.sequenceNumber = sequenceNumber;
			this.transactionCount = transactionCount;
			this.teleportCount = teleportCount;
			this.tick = tick;
			this.inAuction = inAuction;
			this.isWalking = isWalking;
			this.isFinished = isFinished;
		}

		private PlayerAuctionStateMessage() {
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.PlayerAuctionPrice;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			auctionId = buffer.get();
			sequenceNumber = buffer.getInt();

			transactionCount = buffer.getShort();
			teleportCount = buffer.get();

			tick = buffer.getInt();
			byte flagMask = buffer.get();
			// Bit 0 is inAuction, bit 1 isWalking and bit 2 isFinished; for example, mask 5
			// (binary 101) means in auction and finished but not walking.
			inAuction = (flagMask & (1 << 0)) != 0;
			isWalking = (flagMask & (1 << 1)) != 0;
			isFinished = (flagMask & (1 << 2)) != 0;
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.put(auctionId);
			buffer.putInt(sequenceNumber);

			buffer.putShort(transactionCount);
			buffer.put(teleportCount);

			buffer.putInt(tick);
			// Builds the mask that readFrom decodes; inAuction with isWalking gives 1 | 2 = 3.
			byte flagMask = 0;
			if (inAuction)
				flagMask |= (1 << 0);
			if (isWalking)
				flagMask |= (1 << 1);
			if (isFinished)
				flagMask |= (1 << 2);
			buffer.put(flagMask);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}

	}

	public static class TotalAuctionStateMessage extends UDPMessage {

		/**
		 * One player's entry in the total state: a 4-byte user number, a 4-byte tick and a flag
		 * byte with inAuction in bit 0 and isWalking in bit 1, 9 bytes in all.
		 */
		public static class PlayerAuctionState {
			public int userNumber;
			public int tick;
			public boolean inAuction;
			public boolean isWalking;

			public PlayerAuctionState(int userNumber, int tick, boolean inAuction, boolean isWalking) {
				super();
				this.userNumber = userNumber;
				this.tick = tick;
				this.inAuction = inAuction;
				this.isWalking = isWalking;
			}

			/**
			 * Reads straight from the buffer, consuming this entry's 9 bytes.
			 */
			public PlayerAuctionState(ByteBuffer buffer) throws BufferUnderflowException {
				readFrom(buffer);
			}

			protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
				userNumber = buffer.getInt();
				tick = buffer.getInt();
				byte flagMask = buffer.get();
				inAuction = (flagMask & (1 << 0)) != 0;
				isWalking = (flagMask & (1 << 1)) != 0;
			}

			protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
				buffer.putInt(userNumber);
				buffer.putInt(tick);
				byte flagMask = 0;
				if (inAuction) {
					flagMask |= (1 << 0);
				}
				if (isWalking) {
					flagMask |= (1 << 1);
				}
				buffer.put(flagMask);
			}
		}

		public byte auctionId;
		public int sequenceNumber;
		public boolean allPlayersFinished;
		/**
		 * Entries go on the wire in list order.
		 */
		public ArrayList<PlayerAuctionState> playerStates;

		public TotalAuctionStateMessage(byte auctionId, int sequenceNumber,
				ArrayList<PlayerAuctionState> playerStates, boolean allPlayersFinished) {
			super();
			this.auctionId = auctionId;
			this.sequenceNumber = sequenceNumber;
			this.playerStates = playerStates;
			this.allPlayersFinished = allPlayersFinished;
		}

		private TotalAuctionStateMessage() {
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.TotalAuctionState;
		}

		@Override
		protected void readFrom(ByteBuffer buffer) throws BufferUnderflowException {
			auctionId = buffer.get();
			sequenceNumber = buffer.getInt();
			byte playerCount = buffer.get();
			playerStates = new ArrayList<PlayerAuctionState>(playerCount);
			for (int i = 0; i < playerCount; i++) {
				PlayerAuctionState state = new PlayerAuctionState(buffer);
				playerStates.add(state);
			}
			allPlayersFinished = getBoolean(buffer);
		}

		@Override
		protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.put(auctionId);
			buffer.putInt(sequenceNumber);
			// The count is written as one byte, matching what readFrom expects.
			buffer.put((byte) playerStates.size());
			for (int i = 0; i < playerStates.size(); i++) {
				playerStates.get(i).writeTo(buffer);
			}
			putBoolean(allPlayersFinished, buffer);
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}

	}

	/**
	 * Payload is six 4-byte values, 24 bytes; ServerMessageHandler accepts it only from the host.
	 */
	public static class SynchronizeTimerMessage extends UDPMessage {
		public int manager;
		public int id;
		public float time;
		public int roundTripTime;
		public int syncCount;
		public int startCount;

		public SynchronizeTimerMessage(int manager, int id, float time, int roundTripTime,
				int syncCount, int startCount) {
			this.manager = manager;
			this.id = id;
			this.time = time;
			this.roundTripTime = roundTripTime;
			this.syncCount = syncCount;
			this.startCount = startCount;
		}

		private SynchronizeTimerMessage() {
		}

		@Override
		public void readFrom(ByteBuffer buffer) throws BufferOverflowException {
			manager = buffer.getInt();
			id = buffer.getInt();
			time = buffer.getFloat();
			roundTripTime = buffer.getInt();
			syncCount = buffer.getInt();
			startCount = buffer.getInt();
		}

		@Override
		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putInt(manager);
			buffer.putInt(id);
			buffer.putFloat(time);
			buffer.putInt(roundTripTime);
			buffer.putInt(syncCount);
			buffer.putInt(startCount);
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.SynchronizeTimer;
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}
	}

	public static class UDPInitMessage extends UDPMessage {
		public ClientId clientId;

		public UDPInitMessage(ClientId clientId) {
			super();
			this.clientId = clientId;
		}

		/**
		 * Starts from an invalid id object that readFrom then fills, so createMessage has an
		 * object to read into.
		 */
		private UDPInitMessage() {
			clientId = ClientId.invalidClientId();
		}

		@Override
		public void accept(MessageReceiver receiver) {
			receiver.apply(this);
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.Init;
		}

		@Override
		public void readFrom(ByteBuffer buffer) throws BufferOverflowException {
			// Fills the existing ClientId from the buffer.
			clientId.readFrom(buffer);
		}

		@Override
		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			clientId.writeTo(buffer);
		}
	}

	/**
	 * Payload is an 8-byte timestamp and a 4-byte round trip time.
	 */
	public static class UDPPingMessage extends UDPMessage {
		public long timestamp;
		public int roundTripTime;

		public UDPPingMessage(long timestamp, int roundTripTime) {
			super();
			this.timestamp = timestamp;
			this.roundTripTime = roundTripTime;
		}

		private UDPPingMessage() {
		}

		/**
		 * Pings go to the server's round trip monitor and are never queued, so reaching accept is
		 * an error.
		 */
		@Override
		public void accept(MessageReceiver receiver) {
			throw new RuntimeException("Ping message not handled by MessageReceiver");
		}

		@Override
		protected UDPMessageType getType() {
			return UDPMessageType.Ping;
		}

		@Override
		public void readFrom(ByteBuffer buffer) throws BufferOverflowException {
			timestamp = buffer.getLong();
			roundTripTime = buffer.getInt();
		}

		@Override
		public void writeTo(ByteBuffer buffer) throws BufferOverflowException {
			buffer.putLong(timestamp);
			buffer.putInt(roundTripTime);
		}
	}
}
