/*
 * Shows each round's results. begin logs the state of the players and the shop; on the server it
 * also reports round results to the master client, and on the last round it marks the game over.
 * The summary painter animates the rankings. When it finishes, SummaryListener either prompts for
 * Continue or, if the game is over, names the top-ranked player and loops the colony rating
 * message. Before game over, Continue messages gather until checkContinue sees every player
 * continuing; it then sets the next phase and sends ready messages. After game over, the action
 * button toggles between map and summary, and a Continue ends the game.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.MasterClientListener;
import com.ralriren.mule.network.MasterResponse;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.MessagePainter;
import com.ralriren.mule.view.SummaryPainter3;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.Transitionable;

import java.util.logging.Logger;

/**
 * Show everyone's points and goods. End the game or prepare to continue.
 */
public class SummaryPhase2 extends PhaseController {
	private final static Logger logger = Logger.getLogger("mule");

	private int colonyTotal;
	private boolean allPlayersContinue;

	SummaryListener summaryListener = new SummaryListener();
	private MasterListener masterClientListener = new MasterListener();

	/** Transition between stats page and map */
	private BlobbyTransition transition;

	/**
	 * These are the two views passed to drawTransition; begin starts with the map as the previous
	 * view and the summary as the current one.
	 */
	private Transitionable prevView;
	private Transitionable currentView;

	@Override
	public void begin() {
		controller.checkClientSynchronization();

		model.updatePlayerRankOrder();

		logger.info("Total Memory: " + Runtime.getRuntime().totalMemory());
		logger.info("Free Memory: " + Runtime.getRuntime().freeMemory());

		for (Player player : model.getPlayersInRankOrder()) {
			player.setContinue(false);
			logger.info(player + " Money: $" + player.getMoney() + " Plots: " + player.getOwnedTiles().size()
					+ " Assets: " + player.getGoodsPoints() + " Total: " + player.getPoints());
			logger.info(player + " Food: " + player.getFood() + " Energy: " + player.getEnergy() + " Smithore: "
					+ player.getSmithore() + " Crystite: " + player.getCrystite());
		}

		Shop shop = model.getShop();
		for (Resource res : Resource.values()) {
			logger.info("Shop " + res + ": " + shop.getResource(res) + " units $" + shop.getPrice(res));
		}
		logger.info("Shop mules: " + shop.numMules() + " $" + shop.getMuleCost());

		colonyTotal = model.calcColonyTotal();
		logger.info("Colony total: " + colonyTotal);

		allPlayersContinue = false;
		view.fadeTitle();
		view.fadeTerminalMessage();
		for (Player player : model.getPlayers()) {
			player.setContinue(false);
		}

		MasterClient client = controller.getMasterClient();

		// Only the server reports results to the master client and registers for its reply, but
		// every peer sends its log.
		if (controller.isServer()) {
			client.addObserver(masterClientListener);

			for (Player player : model.getPlayers()) {
				client.sendRoundResults(player.getUserNumber(), model.getRound(), player.getMoney(), player
						.getGoodsPoints()
						+ player.getLandPoints(), player.getOwnedTiles().size());
			}
			client.sendFinishRound();
			if (model.isLastRound()) {
				client.sendFinishGame(false);
			}

			controller.sendChatLog();
		}
		client.sendLog(model.getGameInfo().getGameID(), "normal", "log.txt");

		if (model.isLastRound()) {
			model.setGameOver();
			controller.sendSystemChatMessage("Game Over");

			// A closed master client cannot deliver a FinishGame reply, so the game ends here;
			// otherwise the end waits for MasterListener to send a Continue.
			if (client.isClosed()) {
				controller.gameEnded();
			} else {
				controller.sendSystemChatMessage("Saving score, please wait...");
			}
		}

		view.getHUDPainter().setLightsAlwaysVisible(true);
		view.getSummaryPainter().addListener(summaryListener);

		SoundPlayer.get().playTheme();

		prevView = mapPainter;
		currentView = summaryPainter;

		System.gc();
	}

	@Override
	public void beginTransitionComplete() {
		view.getSummaryPainter().start(model.getPlayersInRankOrder());
	}

	@Override
	public void draw() {
		view.drawTransition(transition, prevView, currentView);
	}

	private Transitionable summaryPainter = new Transitionable() {
		@Override
		public void draw() {
			view.getSummaryPainter().draw(colonyTotal);
		}
	};

	private Transitionable mapPainter = new Transitionable() {
		@Override
		public void draw() {
			view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
		}
	};

	/**
	 * Each call swaps the current and previous views and builds a fresh transition. Until the
	 * first call, transition is null, and draw passes that null to drawTransition.
	 */
	protected final void toggleMap() {
		if (currentView == summaryPainter) {
			prevView = summaryPainter;
			currentView = mapPainter;
		} else {
			prevView = mapPainter;
			currentView = summaryPainter;
		}
		transition = BlobbyTransition.createPlayAreaTransition();
	}

	@Override
	public Transition end() {
		view.getSummaryPainter().removeListener(summaryListener);
		if (controller.isServer()) {
			controller.getMasterClient().removeObserver(masterClientListener);
		}
		// The round advances before the chat line, so the message shows the number of the new
		// round.
		model.beginNextRound();
		controller.sendSystemChatMessage("Round " + model.getRound() + " of " + model.getGameInfo().getLastRound());
		return BlobbyTransition.createPlayAreaTransition();
	}

	@Override
	public void endTransitionComplete() {
		view.getSummaryPainter().stop();
	}

	@Override
	public void timerFinished(NetworkTimer timer) {
	}

	@Override
	public void update(GameInput input) {
		if (transition != null) {
			transition.update(Properties.mule.delta);
		}

		SummaryPainter3 summaryPainter = view.getSummaryPainter();
		summaryPainter.update();

		// Buttons are ignored until the summary animation finishes. After game over, only a press
		// by the local my-player toggles the map; presses by other local players do nothing.
		if (summaryPainter.isSummaryFinished()) {
			for (Player player : model.getLocalPlayers()) {
				if (player.getController().isActionButtonPressed()) {
					if (model.isGameOver()) {
						if (player == model.getMyPlayer()) {
							toggleMap();
						}
					} else if (!player.isContinue()) {
						player.sendUnordered(controller.getClient(), new TCPMessage.ContinueMessage());
					}
				}
			}
		}
	}

	@Override
	public void apply(TCPMessage.ContinueMessage message) {
		// After game over, any Continue ends the game whoever sent it. The one that triggers this
		// is sent by MasterListener once the master client confirms the game finished.
		if (model.isGameOver()) {
			controller.gameEnded();
			controller.sendSystemChatMessage("Score saved");
			logger.info("Score saved");
		} else {
			Player player = model.getPlayer(message.getUserNumber());
			if (player == null) {
				return;
			}
			player.setContinue(true);
			SoundPlayer.get().playButtonPress(player.getPlayerIndex());
			if (!checkContinue()) {
				if (player == model.getMyPlayer()) {
					view.setTerminalMessage("Waiting for other Players");
				}
			}
		}
	}

	public boolean checkContinue() {
		// The result latches once all players continue, so the next phase is set and ready
		// messages are sent only a single time.
		if (allPlayersContinue) {
			return true;
		}

		allPlayersContinue = model.allPlayersContinue();
		if (allPlayersContinue) {
			view.fadeTerminalMessage();
			view.fadeTitle();
			SoundPlayer.get().fadeTheme(2000);
			// Round 0 leads to the intro phase, and every other round leads to land grant.
			if (model.getRound() == 0) {
				model.setNextPhase(Phase.INTRO);
			} else {
				model.setNextPhase(Phase.LAND_GRANT);
			}
			for(User user : model.getLocalUsers()) {
				user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
			}
		}

		return allPlayersContinue;
	}

	@Override
	public void userRemoved(User user) {
		// Losing the server user closes the game client connection.
		if (user == model.getServerUser()) {
			controller.getClient().close();
			controller.sendSystemChatMessage("Chat closed");
		}
	}

	private class MasterListener extends MasterClientListener {
		@Override
		public void apply(MasterResponse.FinishGame finishGame) {
			// A FinishGame reply from the master client is turned into a local Continue, which
			// apply treats as the signal that the score was saved.
			model.getMyUser().sendUnordered(controller.getClient(), new TCPMessage.ContinueMessage());
		}
	}

	private final String colonyMessages[] = {
			"Overall, the Colony failed... Dismally. The Federation debtors' prison is your next home!",
			"Overall, the Colony failed... The Federation will no longer send trade ships. You are on your own!",
			"Overall, the Colony survived... Barely. You will be living in tents. Few trading ships will come your way!",
			"Overall, the Colony was a success. You have met the minimum standards set by the Federation, but your life will not be easy!",
			"Overall, the Colony succeeded. The Federation is pleased by your efforts. You will live comfortably!",
			"Overall, the Colony succeeded... Extremely well. You can now retire in elegant estates!",
			"Overall, the Colony delighted the Federation with your exceptional achievement. Your retirement will be luxurious!" };

	private String getColonyMessage() {
		// The threshold scales 20000 by game length. With 12 rounds it is 20000, so a colony total
		// of 45000 gives 45000 / 20000 = 2 and the third message. The clamp maps a negative total
		// to 0 and any total from 6 thresholds up to the last message.
		int colonyThreshold = 20000 * model.getGameInfo().getLastRound() / 12;

		int rank = MuleMath.clamp(colonyTotal / colonyThreshold, 0, colonyMessages.length - 1);

		logger.info("Colony rating: " + rank);
		logger.info(colonyMessages[rank]);

		return colonyMessages[rank];
	}

	private class SummaryListener extends SummaryPainter3.SummaryListener {
		@Override
		public void summaryFinished() {
			// The top entry of the rank order is named First Founder.
			if (model.isGameOver()) {
				Player firstFounder = model.getPlayersInRankOrder().get(0);
				view.getSummaryPainter().setWinner(firstFounder, firstFounder.getHudName() + " is the First Founder");
				view.getSummaryPainter().showToggleMap();

				final String colonyMessage = getColonyMessage();

				view.setScrollingTerminalMessage(colonyMessage, new MessagePainter.ScrollingTerminalMessageListener() {
					@Override
					public void finished() {
						// The listener re-arms itself with the same text, so the rating message
						// keeps scrolling until the view replaces it.
						view.setScrollingTerminalMessage(colonyMessage, this);
					}});
			} else {
				view.getHUDPainter().setLightsAlwaysVisible(false);
				view.getGlobalBlinker().setVisible(true);
				view.setTerminalMessage("Press your Button to Continue");
			}
		}
	}
}
