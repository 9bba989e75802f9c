/*
 * Wraps a UUID as a client identity: an all-zero value marks an invalid id, random ids come from
 * UUID.randomUUID, and equality, hashing and ordering come from the UUID. readFrom and writeTo
 * move it as two longs, most significant first.
 */
package com.ralriren.mule.network;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class ClientId implements Comparable<ClientId> {

	private UUID			uuid;
	
	private ClientId(UUID uuid) {
		this.uuid = uuid;
	}
	
	public boolean isValid() {
		// Both halves must be nonzero, so an id with only one zero half is also invalid.
		return uuid.getMostSignificantBits() != 0 && uuid.getLeastSignificantBits() != 0;
	}
	
	public static ClientId invalidClientId() {
		return new ClientId(new UUID(0, 0));
	}
	
	public static ClientId randomCliendId() {
		UUID uuid = UUID.randomUUID();
		return new ClientId(uuid);
	}
	
	@Override
	public String toString() {
		return uuid.toString();
	}
	
	@Override
	public boolean equals(Object object) {
		if(object instanceof ClientId) {
			ClientId id = (ClientId)object;
			return uuid.equals(id.uuid);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	public int compareTo(ClientId id) {
		// A null argument compares as equal.
		if(id == null) return 0;
		return uuid.compareTo(id.uuid);
	}
	
	/**
	 * Replaces the held UUID in place, reading the two longs in the order writeTo writes them.
	 */
	protected void readFrom(ByteBuffer buffer) throws BufferOverflowException {
		long mostSignificantBits = buffer.getLong();
		long leastSignificantBits = buffer.getLong();
		uuid = new UUID(mostSignificantBits, leastSignificantBits);
	}

	protected void writeTo(ByteBuffer buffer) throws BufferOverflowException {
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
	}	
}
