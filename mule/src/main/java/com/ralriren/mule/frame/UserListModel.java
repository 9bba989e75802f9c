/*
 * Keeps the game screen's user list as sorted UserItem rows: a Players label row and a Visitors
 * label row, each followed by its users. Game model events arrive through notifyEvent. It copies
 * the values it needs from the event arguments on the calling thread, then posts a Runnable to the
 * Swing event thread. That Runnable edits the rows, re-sorts when order can change, and tells the
 * list listeners. observe seeds the label rows, replays the model's current state as events, and
 * only then registers as an observer. UserItem builds each row's text and sets the order that puts
 * labels at the head of their sections.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.MuleUtil;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.GameModelObserver;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Spectator;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.UserStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class UserListModel implements ListModel, GameModelObserver {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Rows in display order, labels included; the event handlers change it only inside the
	 * Runnables they post to the event thread.
	 */
	private ArrayList<UserItem> users;
	private ArrayList<ListDataListener> listeners;
	/**
	 * Turned on by GAME_STARTED and off by clear; while false, rank updates are ignored, so
	 * players keep rank 0 and sort by user number, highest first.
	 */
	private boolean showRanks;
	
	public UserListModel() {
		users = new ArrayList<UserItem>(10);
		listeners = new ArrayList<ListDataListener>();
		showRanks = false;
	}
	
	public void clear() {
		// Every row goes, labels included, so observe must run again before the list has its
		// section labels back.
		showRanks = false;
		users.clear();
		for (ListDataListener listener : listeners) {
			listener.intervalRemoved(
					new ListDataEvent(
							this, 
							ListDataEvent.INTERVAL_REMOVED, 
							0, 
							users.size() ));
		}
	}
	
	public Object getElementAt(int index) {
		return users.get(index);
	}

	public int getSize() {
		return users.size();
	}

	/**
	 * Linear search by user number; 0 is reserved for label rows, so asking for 0 gives null
	 * rather than a label.
	 */
	public UserItem getUser(int number) {
		
		// section labels use number 0
		if (number == 0) {
			return null;
		}
		
		for (UserItem item : users) {
			if (item.number == number) {
				return item;
			}
		}
		return null;
	}
	
	public void notifyEvent(Event event, Object... args) {
		
		if (event == Event.USER_ADDED) {
			
			// Values are copied into finals here, so the posted Runnable works from what the user
			// held when the event arrived.
			User user = (User) args[0];
			UserStatistics statistics = user.getStatistics();
			final String name = user.getName();
			final int number = user.getUserNumber();
			final int colorIndex = user.getColorIndex();
			final boolean spectator = user.isSpectator();
			final boolean ai = isAiPlayer(user);
			// A user with no statistics gets website rank 0, which createText treats as nothing to
			// show.
			final int websiteRank = statistics == null ? 0 : statistics.getRank();
			
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					users.add(new UserItem(name, number, colorIndex, spectator, ai, websiteRank));
					// Sorting after each insert places the new user under its section label,
					// because labels carry rank -1 and users start at rank 0.
					Collections.sort(users);
					for (ListDataListener listener : listeners) {
						listener.intervalAdded(
								new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, 0, users.size()));
					}
				}
			});
			
		} else if (event == Event.SET_AI_PLAYER) {
			
			// Only the AI flag changes here and it plays no part in ordering, so this branch does
			// not re-sort.
			final int userNumber = ((Player) args[0]).getUserNumber();
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (UserItem item : users) {
						if (item.number == userNumber) {
							item.setAi(true);
						}
					}
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
							new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, users.size()));
					}
				}
			});
			
		} else if (event == Event.USER_REMOVED) {
			
			final int userNumber = ((User) args[0]).getUserNumber();
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Iterator<UserItem> it = users.iterator();
					while (it.hasNext()) {
						if (it.next().number == userNumber) {
							// Removes every row carrying this number, not only the first.
							it.remove();
						}
					}
					Collections.sort(users);
					for (ListDataListener listener : listeners) {
						listener.intervalRemoved(
								new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, users.size()));
					}
				}
			});
			
		} else if (event == Event.MY_USER) {
			
			final int userNumber = ((User) args[0]).getUserNumber();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (UserItem item : users) {
						if (item.number == userNumber) {
							item.myUser = true;
						}
						for (ListDataListener listener : listeners) {
							listener.contentsChanged(
									new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
											0, users.size()));
						}
						
					}
				}
			});
			
		} else if (event == Event.SERVER_USER) {

			User user = (User) args[0];
			// A null host leaves every row's host marker as it was.
			if (user == null) {
				return;
			}
			
			final int userNumber = user.getUserNumber();
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The matching row is marked host and all others are unmarked, so a new host
					// replaces the old one.
					for (UserItem item : users) {
						if (item.number == userNumber) {
							item.setServer(true);
						} else {
							item.setServer(false);
						}
					}
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
								new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
										0, users.size()));
					}
				}
				
			});

		} else if (event == Event.PLAYERS_RANK_ORDER_UPDATED) {
			
			final ArrayList<Player> players = (ArrayList<Player>) args[0];
			
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					
					// This check runs on the event thread, after any GAME_STARTED Runnable posted
					// earlier, so it sees showRanks as that event left it.
					if (showRanks == false) {
						return;
					}
					
					for (Player player : players) {
						UserItem userItem = getUser(player.getUserNumber());
						// Players with no row in the list are skipped.
						if (userItem == null) {
							continue;
						}
						// For example, rank 2 makes the row read "2. name" and sorts it after the
						// rank-1 player.
						userItem.setRank(player.getRank());
					}
					
					Collections.sort(users);
					
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
								new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
										0, users.size()));
					}
				}
			});
			
		} else if (event == Event.USER_READY) {

			User user = (User) args[0];
			if (user == null) {
				return;
			}
			
			final int userNumber = user.getUserNumber();
			// The second argument is the ready flag, unboxed from a Boolean.
			final boolean ready = (Boolean) args[1];

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (UserItem item : users) {
						if (item.number == userNumber) {
							item.setReady(ready);
						}
					}
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
								new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
										0, users.size()));
					}
				}
			});

		} else if (event == Event.GAME_STARTED) {
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Starting a game turns on rank display and clears every ready mark.
					showRanks = true;
					for (UserItem item : users) {
						item.setReady(false);
					}
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
								new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
										0, users.size()));
					}
				}
			});
			
		} else if (event == Event.USER_STATISTICS) {
			
			User user = (User) args[0];
			if (user == null) {
				return;
			}
			
			final int userNumber = user.getUserNumber();
			final int rank = user.getStatistics().getRank();
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (UserItem item : users) {
						if (item.number == userNumber) {
							item.setWebsiteRank(rank);
						}
					}
					for (ListDataListener listener : listeners) {
						listener.contentsChanged(
								new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 
										0, users.size()));
					}
				}
			});
			
		}
	}

	/**
	 * Only a Player can be an AI player; a spectator always counts as human.
	 */
	private boolean isAiPlayer(User user) {
		if (user instanceof Player) {
			return ((Player) user).isAiPlayer();
		}
		return false;
	}

	public void observe(GameModel model) {
		
		// Resets to just the two label rows before replaying the model's state.
		users.clear();
		
		UserItem players = new UserItem("Players", false);
		// Rank -1 sorts each label before every user of its section. It also differs from the
		// initial 0, so createText runs and gives the label its leading space.
		players.setRank(-1);
		UserItem visitors = new UserItem("Visitors", true);
		visitors.setRank(-1);
		
		users.add(players);
		users.add(visitors);
		
		for (Player player : model.getPlayers()) {
			notifyEvent(Event.USER_ADDED, player);
		}
		
		for (Spectator spectator : model.getSpectators()) {
			notifyEvent(Event.USER_ADDED, spectator);
		}
		
		User me = model.getMyUser();
		if (me != null) {
			notifyEvent(Event.MY_USER, me);
		}
		
		// GAME_STARTED is queued before the rank update, so by the time the rank Runnable runs,
		// showRanks is already true for a game in progress.
		notifyEvent(Event.SERVER_USER, model.getServerUser());
		if (model.isGameStarted()) {
			notifyEvent(Event.GAME_STARTED, model.getGameStartTime());
		}
		notifyEvent(Event.PLAYERS_RANK_ORDER_UPDATED, model.getPlayersInRankOrder());
		
		// The replayed events are queued with invokeLater, so user rows appear only after observe
		// returns and the event thread runs them.
		model.addObserver(this);
	}
	
	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}
	
	/**
	 * One list row; number 0 marks a section label rather than a user.
	 */
	public static class UserItem implements Comparable<UserItem> {
		
		private boolean spectator;
		private boolean ready;
		private boolean ai;
		private boolean server;
		private int rank;
		private int websiteRank;
		
		public String text;
		public String name;
		public int number;
		public int colorIndex;
		public boolean myUser;
		
		/**
		 * Create a label for the user list
		 * 
		 * @param text Label text
		 * @param spectator Whether or not this is a spectator
		 */
		public UserItem(String text, boolean spectator) {
			this.text = text;
			this.name = text;
			this.number = 0;
			this.rank = 0;
			this.spectator = spectator;
		}
		
		public UserItem(
				String name,
				int userNumber,
				int avatarColor,
				boolean spectator,
				boolean aiPlayer,
				int siteRank) {
			this.name = name;
			this.number = userNumber;
			this.colorIndex = avatarColor;
			this.myUser = false;
			this.rank = 0;
			this.websiteRank = siteRank;
			this.spectator = spectator;
			this.ai = aiPlayer;
			this.ready = false;
			createText();
		}
		
		public void setWebsiteRank(int websiteRank) {
			this.websiteRank = websiteRank;
			createText();
		}
		
		public void setAi(boolean ai) {
			this.ai = ai;
			createText();
		}
		
		public void setReady(boolean ready) {
			this.ready = ready;
			createText();
		}
		
		public boolean isServer() {
			return server;
		}
		
		public void setServer(boolean server) {
			// An unchanged value returns early and skips rebuilding the text.
			if (this.server == server) {
				return;
			}
			this.server = server;
			createText();
		}
		
		public int getRank() {
			return rank;
		}
		
		public void setRank(int rank) {
			if (this.rank == rank) {
				return;
			}
			this.rank = rank;
			createText();
		}
		
		/**
		 * Label rows get one leading space and user rows two. For example, user Ann with rank 2,
		 * website rank 5 and host status reads "2. Ann [ordinal of 5] (Host)". Ready is shown only
		 * for spectators.
		 */
		private void createText() {
			if (number == 0) {
				text = " " + name;
				return;
			}
			
			text = "  ";
			
			if (rank > 0) {
				text += rank + ". " + name;
			} else {
				text += name;
			}
			
			if (websiteRank > 0) {
				text += " [" + MuleUtil.ordinalString(websiteRank) + "]";
			}

			if (spectator && ready) {
				text += " (Ready)";
			}
			
			if (server) {
				text += " (Host)";
			}
			
			if (ai) {
				text += " (A.I.)";
			}
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * Orders players before spectators, then by rank ascending (labels at -1 come first), then
		 * by user number, highest first. For example, two players at rank 0 numbered 3 and 7 sort
		 * 7 then 3.
		 */
		public int compareTo(UserItem other) {
			if (spectator == false && other.spectator == true) {
				return -1;
			}
			if (spectator == true && other.spectator == false) {
				return 1;
			}
			if (rank < other.rank) {
				return -1;
			}
			if (rank > other.rank) {
				return 1;
			}
			if (number > other.number) {
				return -1;
			}
			if (number < other.number) {
				return 1;
			}
			return 0;
		}
	}
}
