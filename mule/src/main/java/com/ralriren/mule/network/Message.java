package com.ralriren.mule.network;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Message base class
 */

public abstract class Message {
	static protected Logger logger = Logger.getLogger("mule");

	/** Number of the message sender */
	protected int userNumber = 0;
	
	/** Broadcast type */
	protected BroadcastType broadcastType = BroadcastType.TO_ALL;

	/** All broadcasts types */
	public static enum BroadcastType {
		TO_ALL, TO_OTHERS, TO_SERVER;
		
		/**
		 * The byte is the constant's ordinal, so reordering the constants changes the wire
		 * meaning. An out-of-range byte is logged and returns null, which callers must handle.
		 */
		static public BroadcastType get(byte num) {
			BroadcastType[] values = values();
			if (num < 0 || num >= values.length) {
				logger.severe("Invalid broadcast type " + num);
				return null;
			}
			return values[num];
		}
	}

	/*******************************************************************************
	 * Getters
	 ******************************************************************************/

	/**
	 * Get user number
	 * 
	 * @return The value
	 */
	public int getUserNumber() {
		return userNumber;
	}
	
	public abstract void accept(MessageReceiver r);
	
	/*******************************************************************************
	 * Static
	 ******************************************************************************/

	/**
	 * Read a length-prefixed string from a byte buffer
	 * 
	 * @param buffer
	 *            ByteBuffer
	 * @return The string
	 * @throws BufferUnderflowException
	 */
	static protected String getString(ByteBuffer buffer)
			throws BufferUnderflowException {
		// The format is a 4-byte length followed by that many bytes. A negative length or one
		// beyond the remaining bytes throws before anything is allocated.
		int length = buffer.getInt();
		if (length < 0 || length > buffer.remaining())
			throw new BufferUnderflowException();
		byte[] array = new byte[length];
		buffer.get(array);
		// Uses the platform default charset, as putString does. Both ends must share it for
		// non-ASCII text.
		return new String(array);
	}

	/**
	 * Write string to a byte buffer/
	 * 
	 * @param str
	 *            The string to write
	 * @param buffer
	 *            The buffer
	 * @throws BufferOverflowException
	 */
	static protected void putString(String str, ByteBuffer buffer)
			throws BufferOverflowException {
		byte[] array = str.getBytes();
		buffer.putInt(array.length);
		buffer.put(array);
	}

	static protected boolean getBoolean(ByteBuffer buffer) {
		// Any nonzero byte reads as true; putBoolean writes only 1 or 0.
		return buffer.get() != 0;
	}

	static protected void putBoolean(boolean value, ByteBuffer buffer) {
		buffer.put(value ? (byte) 1 : (byte) 0);
	}
}
