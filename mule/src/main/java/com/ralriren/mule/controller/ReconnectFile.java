/*
 * Holds what a client keeps on disk to rejoin a game: its user number, client id, game and user
 * info, and a map of reserved user numbers. write stores the whole object with plain Java
 * serialization at the path from userInfo.getReconnectFile(), and read loads it back from a named
 * file. read turns every failure into a MuleException, while write only logs its failures.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.UserInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Data stored in the reconnect file.
 */
public class ReconnectFile implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("mule");
	
	public int userNumber;
	public long clientId;
	public GameInfo gameInfo;
	public UserInfo userInfo;
	public HashMap<Long, Integer> reservedUserNumbers;
	
	public ReconnectFile(int userNumber, long clientId, GameInfo gameInfo, UserInfo userInfo, HashMap<Long, Integer> reservedUserNumbers) {
		this.userNumber = userNumber;
		this.clientId = clientId;
		this.gameInfo = gameInfo;
		this.userInfo = userInfo;
		this.reservedUserNumbers = reservedUserNumbers;
	}
	
	public static ReconnectFile read(String filename) throws MuleException {
		ReconnectFile data = null;
		try {
			// FileNotFoundException is caught before IOException, which it extends, so a missing
			// file gets its own message. ClassNotFoundException covers a stream naming a class
			// that cannot be loaded.
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(filename));
			try {
				data = (ReconnectFile) input.readObject();
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			throw new MuleException("Reconnect file not found. " + e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new MuleException("Invalid reconnect file. " + e.getMessage());
		} catch (IOException e) {
			throw new MuleException("Reconnect file IO error. " + e.getMessage());
		}
		return data;
	}
	
	public static class ClientInfo implements Serializable {
		private static final long serialVersionUID = 5171012336167667023L;
		public final int userNumber;
		public final String hostAddress;		
		public ClientInfo(int number, String address)
		{
			userNumber = number;
			hostAddress = address;
		}
	}

	public void write() {
		try {
			// TODO: pakkaa gzip:llä
			String file = userInfo.getReconnectFile();
			// FileOutputStream replaces any earlier file at that path. Every field is written, so
			// gameInfo and userInfo must be Serializable; otherwise writeObject throws an
			// IOException, which the catch below logs.
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
			try {
				output.writeObject(this);
				output.flush();
			} finally {
				output.close();
			}
		} catch (FileNotFoundException e) {
			logger.warning("Failed to create reconnect file. " + e.getMessage());
		} catch (IOException e) {
			logger.warning("Reconnect file IO error. " + e.getMessage());	
		}
	}
		
}
