/*
 * Shows master-server refresh results side by side in a split pane: a single-selection game table
 * on the left and a user table on the right, each with a custom renderer and preset column widths.
 * Registered Listener objects hear about selection changes and double clicks on the game table.
 * Callers push fresh data through setGames and setUsers. setGames plays a sound for newly seen
 * games and keeps the same game selected across the refresh by matching game ids.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.network.MasterResponse.RefreshLobby.Game;
import com.ralriren.mule.network.MasterResponse.RefreshLobby.User;
import com.ralriren.mule.sound.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds and show the results from MasterServer refreshes. Games played and a list of connected users.
 */
public class MasterServerPane extends JPanel {
    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger("mule");

    private JSplitPane splitPane;

    private GameTableModel gameTableModel = new GameTableModel();
    private JTable gameTable = new JTable(gameTableModel);
    private JScrollPane gameTableScroll;

    private UserTableModel userTableModel;
    private JTable userTable;
    private JScrollPane userTableScroll;

    private ArrayList<Listener> listeners;

    public MasterServerPane() {
        gameTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        gameTable.getTableHeader().setReorderingAllowed(false);
        gameTable.setDefaultRenderer(Object.class, new GameTableRenderer(gameTable));
        gameTableScroll = new JScrollPane(gameTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Column widths come from the model's static array, which must not have more entries than
        // the table has columns, or getColumn throws.
        for (int i = 0; i < GameTableModel.columnWidths.length; ++i) {
        	int colWidth = GameTableModel.columnWidths[i];
        	gameTable.getColumnModel().getColumn(i).setPreferredWidth(colWidth);
        }
        userTableModel = new UserTableModel();
        userTable = new JTable(userTableModel);
        userTable.getTableHeader().setReorderingAllowed(false);
        userTable.getColumnModel().setColumnSelectionAllowed(false);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.setDefaultRenderer(Object.class, new UserTableRenderer());
        userTableScroll = new JScrollPane(userTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        for (int i = 0; i < UserTableModel.columnWidths.length; ++i) {
        	int colWidth = UserTableModel.columnWidths[i];
        	userTable.getColumnModel().getColumn(i).setPreferredWidth(colWidth);
        }

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gameTableScroll, userTableScroll);
        splitPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // On each resize of the split pane the divider is placed 140 px from the right edge, so
        // the user table keeps a fixed width while the game table takes the rest.
        splitPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e)
            {
                setDividerLocation();
            }
        });

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(640, 480));

        // Fires on every selection change, including the one setGames makes when it restores the
        // selection, so listeners may hear about the same game again after a refresh.
        gameTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				selectedGame();
			}
        });

        gameTable.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent e) {
        	        // Only the second click of a double click notifies; no game is passed, so
        	        // listeners read it through getSelectedGame.
        	        if(e.getClickCount() == 2){
        	        	for (Listener listener : listeners) {
        	        		listener.doubleClickedGame();
        	        	}
        	        }
        	}
        });

        listeners = new ArrayList<Listener>();
    }

    /** Returns the currently selected game from the table.
     */
    public Game getSelectedGame()
    {
        // getSelectedRow gives -1 when nothing is selected; setGames treats a null result from the
        // model as no selection.
        int row = gameTable.getSelectedRow();
        return gameTableModel.getGame(row);
    }

    public void addListener(Listener l)
    {
        listeners.add(l);
    }

    private void selectedGame()
    {
    	Game selectedGame = getSelectedGame();
		for (Listener listener : listeners) {
			listener.selectedGame(selectedGame);
		}
    }


    /** Updates the user table with a new list of users.
     */
    public void setUsers(User[] users)
    {
        // A null array is logged and ignored, leaving the previous users shown.
        if (users != null) {
            userTableModel.setUsers(users);
        }
        else {
            logger.severe("Can't set users to null");
        }
    }

    /** Update the game list.
     * @param hostUserId our own user id; no sound is played for games we host ourselves
     */
    public void setGames(Game[] games, long hostUserId)
    {
    	// make sure to save the selected row if possible
    	int selectedRow = gameTable.getSelectedRow();
    	// The game, not the row, is remembered, since the new list may put it on a different row.
    	Game selectedGame = gameTableModel.getGame(selectedRow);
    	// see if this is a new game
    	for (Game game : games) {
    		// Games we host are skipped. Any other game whose id is absent from the old list plays
    		// the new-game sound, and the break limits that to one sound per refresh. Example: old
    		// ids {3, 5} and new ids {3, 5, 7, 8} from other hosts play one sound.
    		if (hostUserId != game.getHostUserId()) {
        		boolean isNew = true;
        		for (Game oldGame : gameTableModel.getGames()) {
        			if (game.getId() == oldGame.getId()) {
        				isNew = false;
        				break;
        			}
        		}
        		if (isNew) {
        			SoundPlayer.get().playNewGame();
        			break;
        		}
    		}
    	}
        gameTableModel.setGames(games);
        // The user table also receives the game list.
        userTableModel.setGames(games);

        // now set the selection back again
        if (selectedGame != null) {
        	// The remembered game is looked up by id in the new list and selected again, which
        	// fires the selection listener.
        	selectedRow = gameTableModel.findGameRow(selectedGame.getId());
        	gameTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
    }

    public void setDividerLocation() {
        // The divider sits 140 px left of the pane's current width; on a 640 px wide pane that is
        // 500.
        splitPane.setDividerLocation(splitPane.getSize().width - 140);
    }

    public interface Listener {

		/**
		 * The user selected a game in the table.
		 * @param game : the selected game
		 */
		void selectedGame(Game game);

		void doubleClickedGame();

    }

}
