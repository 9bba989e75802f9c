/*
 * Backs the lobby table with two columns, name and rank, split into a Waiting section and a
 * Playing section, each headed by a label row. setGames records the user ids that are in any game,
 * then reruns setUsers. setUsers uses that record to split the users into two lists, sorts each by
 * name ignoring case, and tells every table listener the whole table changed. getValueAt turns a
 * row number into a label or a user by stepping past the labels.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.network.MasterResponse.RefreshLobby.Game;
import com.ralriren.mule.network.MasterResponse.RefreshLobby.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class UserTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = -2772411510750952383L;
	
	private static final String[] columnNames = { "Player", "Rank" };
	
	public static final int[] columnWidths = { 200, 85 };

	private User[] users;
	private ArrayList<User> waitingUsers;
	private ArrayList<User> playingUsers;
	/**
	 * User id to true for anyone listed in a game; ids not present count as waiting.
	 */
	private HashMap<Long, Boolean> usersPlaying;
	
	public UserTableModel() {
		users = new User[0];
		usersPlaying = new HashMap<Long, Boolean>();
		waitingUsers = new ArrayList<User>();
		playingUsers = new ArrayList<User>();
	}
	
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		
		int rows = users.length;
		
		// An empty user array shows no section labels either.
		if (rows == 0) {
			return 0;
		}
		
		// add section labels
		rows += 2;
		
		return rows;
	}

	public Object getValueAt(int row, int column) {
		
		// With 2 waiting and 3 playing users, row 0 is Waiting, rows 1-2 are waiting users, row 3
		// is Playing and rows 4-6 are playing users. Row 5 becomes 4, then 4-2-1 = 1, which is
		// playingUsers[1].
		if (row == 0) {
			return (column == 0) ? "Waiting" : "";
		}
		row--;
		
		if (row == waitingUsers.size()) {
			return (column == 0) ? "Playing" : "";
		}
		
		User user = null;
		if (row < waitingUsers.size()) {
			user = waitingUsers.get(row);
		} else {
			row -= waitingUsers.size();
			row--;
			user = playingUsers.get(row);
		}
		
		switch (column) {
		case 0:
			return user.getName();
		case 1:
			int rank = user.getRank();
			// Rank 0 is shown as a dash.
			return (rank == 0) ? "-" : " " + rank;
		}
		return "";
	}
	
	public void setUsers(User[] users) 
	{
		this.users = users;
		
		// rebuild the lists
		waitingUsers.clear();
		playingUsers.clear();
		for (User user : users) {
			if (isPlaying(user)) {
				playingUsers.add(user);
			} else {
				waitingUsers.add(user);
			}
		}
		Collections.sort(waitingUsers, userComparator);
		Collections.sort(playingUsers, userComparator);
		
		// notify the table of changes
		TableModelListener[] listeners = getTableModelListeners();
		for (TableModelListener listener : listeners) {
			listener.tableChanged(
					new TableModelEvent(this));
		}
	}
	
	public void setGames(Game[] games) {
		usersPlaying.clear();
		for (Game game : games) {
			for (long userId : game.getUserIds()) {
				usersPlaying.put(userId, true);
			}
		}
		// Re-splits the current user array using the new game membership.
		setUsers(users);
	}
	
	private boolean isPlaying(User user) {
		Boolean isPlaying = usersPlaying.get(user.getId());
		return (isPlaying != null && isPlaying.booleanValue());
	}
	
	private Comparator<User> userComparator = new Comparator<User>() {
		public int compare(User user1, User user2) {
			return user1.getName().compareToIgnoreCase(user2.getName());
		}
	};

	public int numWaiting() {
		return waitingUsers.size();
	}
}
