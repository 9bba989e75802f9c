/*
 * Checks that a UserListModel that starts observing a game already under way shows each player's
 * rank as the game model has it. The players are created with user numbers 1 and 2, and the list
 * looks them up by those numbers.
 */
package com.ralriren.mule.frame;

import static org.junit.Assert.assertEquals;

import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.TestWorld;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserListModelTest {

	@BeforeClass
	public static void open() throws Exception {
		TestWorld.open();
	}

	@AfterClass
	public static void close() {
		TestWorld.close();
	}

	@Test
	public void observingAStartedGameShowsThePlayersRanks() throws Exception {
		GameModel game = TestWorld.createGame();
		Player first = TestWorld.createPlayer(game, 1);
		Player second = TestWorld.createPlayer(game, 2);
		game.startGame();
		UserListModel list = new UserListModel();

		// As a user who joins or reconnects during the game gets the model.
		list.observe(game);
		// Waits until tasks queued on the event thread before this one have run, such as any list
		// updates that observe posts.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(first.getRank(), list.getUser(1).getRank());
		assertEquals(second.getRank(), list.getUser(2).getRank());
	}
}
