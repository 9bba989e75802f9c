/*
 * Supplies the lobby's game list to a Swing table. setGames stores and sorts an array, then
 * notifies listeners so the table queries getRowCount and getValueAt again. A null or empty list
 * still shows one placeholder row, and getValueAt fills its first column with a message. Row
 * indices refer to the sorted array, so getGame and findGameRow match the rows the table shows.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.network.MasterResponse.RefreshLobby.Game;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class GameTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = -2772411510750952383L;

	private static final String[] columnNames = {"Game", "Mode", "Status", "Host",
			"Reliability", "Round", "Players"};

	/**
	 * Pixel widths in the same order as columnNames, one per column.
	 */
	public static final int[] columnWidths = {140, 80, 55, 60, 80, 55, 110};

	private Game[] games;
	/**
	 * Kept apart from games.length because an empty list reports one row, not zero.
	 */
	private int rowCount = 0;

	public GameTableModel() {
		this.games = new Game[0];
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}
	
	public Object getValueAt(int row, int column) {
		// Placeholder row: column 0 gets the message and every other column is blank.
		if (games == null || games.length == 0) {
			if (column == 0) {
				return "No games found";
			} else {
				return "";
			}
		}

		Game game = games[row];
		
		switch (column) {
		case 0: return game.getNameAndCoordinate();
		case 1: return game.getMode();
		case 2: {
			// Any status other than "waiting" is shown as Playing.
			if (game.getStatus().equals("waiting")) {
				return "Open";
			} else {
				return "Playing";
			}
		}
		case 3: return game.getHostName();
		case 4: return game.getReliability();
		case 5: return game.getRound() + " of " + game.getNumRounds();
		case 6: return game.getUsers();
		}

		return "error";
	}

	public void setGames(Game[] games) {
		this.games = games;

		if (games == null || games.length == 0) {
			rowCount = 1;
		} else {
			rowCount = games.length;
			// Sorts the caller's array in place, since this.games holds the same reference.
			Arrays.sort(this.games, gameComparator);
		}

		TableModelListener[] listeners = this.getTableModelListeners();
		for (TableModelListener l : listeners) {
			// A TableModelEvent built from the source alone signals that every row may have
			// changed, so the table reloads all cells.
			l.tableChanged(new TableModelEvent(this));
		}
	}

	public Game getGame(int row) {
		if (this.games == null) {
			return null;
		}

		if (row >= 0 && row < this.games.length) {
			return this.games[row];
		}

		return null;
	}
	
	/**
	 * Linear search over the sorted array; returns -1 when games is null or no id matches.
	 */
	public int findGameRow(long gameId) {
		if (this.games != null) {
			for (int i = 0; i < this.games.length; i++) {
				if (this.games[i].getId() == gameId) {
					return i;
				}
			}
		}

		return -1;
	}

	public boolean hasGames() {
		return this.games != null && this.games.length > 0;
	}

	private static Comparator<Game> gameComparator = new Comparator<Game>() {
		@Override
		public int compare(Game g1, Game g2) {
			// Statuses sort in descending string order, then ids descending. For example,
			// comparing "waiting" with "playing" gives a positive result, so this returns -1 and
			// the waiting game comes first.
			int statusResult = g1.getStatus().compareTo(g2.getStatus());
			if (statusResult > 0) {
				return -1;
			} else if (statusResult < 0) {
				return 1;
			}

			long id1 = g1.getId();
			long id2 = g2.getId();

			if (id1 > id2) {
				return -1;
			} else if (id1 < id2) {
				return 1;
			}

			return 0;
		}
	};

	public Game[] getGames() {
		return this.games;
	}
}
