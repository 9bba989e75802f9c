package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.AbstractAuctionController;
import com.ralriren.mule.model.LandAuction;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.BlinkerListener;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.logging.Logger;

import org.newdawn.slick.util.Log;

/**
 * The abstract implementation of a land auction phase
 */
public abstract class AbstractLandAuctionPhase extends
		PhaseController implements AbstractAuctionController.TransactionCountCallback {

	private static Logger logger = Logger.getLogger("mule");

	private AbstractAuctionController auctionController;

	// Data
	private boolean landBought;
	private String buyTextMessage;
	private int sellLandBlinks;
	private int showBuyBlinks;
	private TCPMessage.BuyLandMessage buyLandMessage;

	public AbstractLandAuctionPhase(
			AbstractAuctionController auctionController) {
		this.auctionController = auctionController;
	}

	@Override
	public void begin() {
		// Not bought by default
		landBought = false;

		// Create or reload auctions if necessary
		LandAuction landAuction = model.getLandAuction();
		// Colony auctions are generated only when nothing is queued, so queued auctions from
		// players run first.
		if (landAuction.numAuctions() == 0) {
			landAuction.generateColonyAuctions(model.getMap(), model.getRound());
		}
		logger.info("Land Auctions Player: "
				+ landAuction.numPlayerAuctions() + " Colony: "
				+ landAuction.numColonyAuctions());

		// Activate the next player sale
		if (!landAuction.beginAuction(model)) {
			// No more auctions
			model.forceUsersReady();
			goToNextPhase();
			return;
		}
		logger.info("Starting land auction");

		sellLandBlinks = 0;
		showBuyBlinks = 0;
		buyLandMessage = null;
		// Clear every timer and counter so values left from an earlier run of this phase do not
		// carry over into the new auction.
		startAuctionTimeout.reset();
		auctionEndStateTimer.reset();
		auctionOutroTimer.reset();
		showBuyTimer.reset();
		claimEffectTimer.reset();

		int auctionPrice = landAuction.getAuctionPrice();
		// Example: a price of 100 with a range of 50 gives a maximum of 150.
		int maxPrice = auctionPrice
				+ Properties.mule.landAuctionPriceRange;

		// Who sells this parcel of land?
		// TODO: Draw somewhere and play a sound
		Player owner = model.getLandAuction().getAuctionTile().getOwner();
		if (owner != null) {
			view.setTerminalMessage("%s Sells a Plot of Land", owner,
					Properties.mule.developmentMessageLife);
		} else {
			view.setTerminalMessage("Plot of Land for Sale",
					Properties.mule.developmentMessageLife);
		}

		// Allow auction controller to begin
		auctionController.begin(model, controller, SoundPlayer.get(),
				auctionPrice, maxPrice);

		// Track timers
		SoundPlayer.get().trackTimer(model.getPhaseTimer(),
				Properties.mule.auctionTickTime);

		// Blinking lights
		view.getMapPainter().getBlinker().setVisible(false);
		view.getMapPainter().getBlinker().addListener(saleBlinkerListener);
		view.setTitle("Land Auction #" + model.getRound());

		// Ensure all continue flags are false
		for (Player player : model.getPlayers()) {
			player.setContinue(false);
		}
		
		// Keep the lights visible
		view.getHUDPainter().setLightsAlwaysVisible(true);
	}

	private BlinkerListener saleBlinkerListener = new BlinkerListener() {

		public void blink(boolean blinkOn) {
			// Only the on-edge of each blink counts. With landAuctionSellBlinks at 3, blinks 1 to
			// 3 play the sale sound and the fourth moves on to the auction.
			if (!blinkOn) { // Only react when the blink turns on
				return;
			}

			if (sellLandBlinks == Properties.mule.landAuctionSellBlinks) {
				// Stop blinking
				view.getGlobalBlinker().removeListener(this);
				view.fadeTitle();

				// Continue
				int timerTicks = model.getAuction().getCurrentLimits()
						.getMaxOutOfAuctionTicks();
				for (Player player : model.getPlayers()) {
					player.setBuyer(true, timerTicks);
					player.getAvatar().setInShop(true);
				}

				view.fadeTitle();
				showAuction();
				for (Player player : model.getLocalPlayers()) {
					// Clients report their continue to the server. The server only needs the local
					// flag, which checkStartAuction reads.
					if (!controller.isServer()) {
						player.sendToServer(controller.getClient(),
								new TCPMessage.ContinueMessage());
					}
					player.setContinue(true);
				}
				if (controller.isServer()) {
					// The server waits up to 7 seconds for every player to send continue.
					// checkStartAuction stops the timeout early once all have.
					startAuctionTimeout.start(7.0f); // Bit extra time
					checkStartAuction();
				}
			} else {
				sellLandBlinks++;
				SoundPlayer.get().playLandSale();
			}
		}
	};

	@Override
	public void apply(TCPMessage.ContinueMessage message) {
		if (!controller.isServer()) {
			return;
		}

		Player player = model.getPlayer(message.getUserNumber());
		if (player == null) {
			return;
		}

		player.setContinue(true);
		checkStartAuction();
	}

	private void checkStartAuction() {
		for (Player player : model.getPlayers()) {
			if (!player.isContinue()) {
				return;
			}
		}
		startAuctionTimeout.stop();
	}

	/**
	 * Only the server sends the start. Wrapping it in a SynchronizedMessage delivers it to every
	 * machine, including the server.
	 */
	protected Timer startAuctionTimeout = new Timer() {
		@Override
		public void finished() {
			// Start the auction for everyone
			if (controller.isServer()) {
				TCPMessage.LandAuctionStartMessage landAuction = new TCPMessage.LandAuctionStartMessage();
				TCPMessage.SynchronizedMessage message = new TCPMessage.SynchronizedMessage(
						landAuction);
				model.getMyPlayer().send(controller.getClient(), message);
			}
		}
	};

	@Override
	public void apply(TCPMessage.LandAuctionStartMessage message) {
		// Confirm
		if (!model.getMyUser().isSpectator() && !model.getMyPlayer().isContinue()) {
			logger.info("Got land auction start before finishing blinking");
		}

		// Mark all players as continued
		for (Player player : model.getPlayers()) {
			player.setContinue(true);
		}

		// Countdown
		view.getHUDPainter().setLightsAlwaysVisible(false);
		// The countdown covers the pause plus the counted seconds. The sound tracks only the
		// counted part.
		float countdownTime = Properties.mule.landAuctionPauseTime
				+ Properties.mule.auctionCountdownTime;
		auctionController.startCountdown(countdownTime);

		// Track timer
		SoundPlayer.get().trackCountdown(model.getCountdown(),
				(int) Properties.mule.auctionCountdownTime);
	}

	@Override
	public final void timerFinished(NetworkTimer timer) {
		// Timers are told apart by identity.
		if (timer == model.getCountdown()) {
			auctionController.startAuction(Properties.mule.landAuctionTime);

			// Show GO message
			view.getAuctionPainter().startGoText();
			SoundPlayer.get().playCountdownGo();
		} else if (timer == model.getPhaseTimer()) {
			SoundPlayer.get().stopTicking();
			SoundPlayer.get().playAuctionEnded();
		}
	}

	@Override
	public void update(GameInput input) {
		view.getAuctionPainter().update();
		view.getEffectPainter().update();

		for (Player player : model.getPlayers()) {
			player.getAvatar().updateActor();
		}

		// Have we received the start message?
		if (!model.getCountdown().isStarted()) {
			// Confirm auction started
			if (!startAuctionTimeout.isFinished()) {
				startAuctionTimeout.tick(Properties.mule.delta);
				if (startAuctionTimeout.isFinished()) {
					logger.warning("Land auction start timed out");
				}
			}
		} else if (!auctionEndStateTimer.isFinished()) {
			// Land auction
			auctionController.update(input);

			NetworkTimer phaseTimer = model.getPhaseTimer();
			// Once the local players are done (the wait timer runs; a spectator's own player is a
			// dummy that never finishes), end only when every remote player is done and at its
			// target state. Otherwise the wait timer runs out.
			if (auctionEndStateTimer.isStarted()) {
				// Have we reached the final auction state?
				boolean allFinished = true;
				for (Player player : model.getRemotePlayers()) {
					if (!player.isFinishedAuction()
							|| !player.getAuctionState().equals(
									player.getTargetAuctionState())) {
						allFinished = false;
						break;
					}
				}

				if (allFinished) {
					// TODO: Briefly draw the auction screen, with highest bid
					// highlighted?
					logger.info("Reached final auction state");
					auctionEndStateTimer.stop();
				} else {
					// Wait to receive auction states
					auctionEndStateTimer.tick(Properties.mule.delta);
					if (auctionEndStateTimer.isFinished()) {
						// Nope!
						logger.warning("Did not reach final auction state");
					}
				}
			} else {
				// Are the players finished auctioning?
				// If the phase timer is running and the time remaining is low
				// then we should consider the players to have finished the
				// auction.
				if (phaseTimer.isStarted()
						&& phaseTimer.getTime() < Properties.mule.landAuctionStopWalkTime) {
					Log.info("Local players finished auction");
					for (Player player : model.getLocalPlayers()) {
						player.setFinishedAuction(true);
					}
					auctionEndStateTimer.start(6f); // Bit extra time
				}
			}
		} else {
			// Auction ended
			if (controller.isServer()) {
				auctionController.sendTotalAuctionState();
			}
			// The buy is applied only after the phase timer finishes, on the update thread rather
			// than in apply.
			if (model.getPhaseTimer().isFinished()) {
				// Land buy
				if (buyLandMessage != null) {
					buyLand(buyLandMessage);
					buyLandMessage = null;
				}
				auctionOutroTimer.tick(Properties.mule.delta);
				showBuyTimer.tick(Properties.mule.delta);
				claimEffectTimer.tick(Properties.mule.delta);
			}
		}
	}

	@Override
	public void apply(TCPMessage.BuyLandMessage message) {
		// Only the latest buy is kept until update handles it. A second one overwrites it.
		buyLandMessage = message;
	}

	private void buyLand(TCPMessage.BuyLandMessage message) {
		Player player = model.getPlayer(message.buyerUserNumber);

		// TODO: What if two players buy in the same tick? More sophisticated
		// means here
		landBought = model.getLandAuction().finishAuction(player,
				message.price, model.getMap());

		if (landBought) {
			// Effect
			// TODO: Eruption on map for land buy. Blink sucks
			SoundPlayer.get().playTransactionEnded();
			player.getAvatar().getBlink().blink();
			this.buyTextMessage = "%s bought the plot for $" + message.price;
			logger.info(player.toString() + " bought the plot for $"
					+ message.price);
		}

		// The outro starts even when no land was bought.
		auctionOutroTimer.start(4f);
	}

	@Override
	public void apply(UDPMessage.TotalAuctionStateMessage message) {
		auctionController.apply(message);
	}

	@Override
	public void apply(UDPMessage.PlayerAuctionStateMessage message) {
		auctionController.apply(message, this); // pass callback for transaction
	}

	/**
	 * Called on client and server
	 */
	protected Timer auctionEndStateTimer = new Timer() {
		@Override
		public void finished() {
			if (controller.isServer()) {
				int bestBidder = 0;
				int finishPrice = 0;
				// Walk in rank order with >=, so on a tie the later-ranked player wins. With no
				// bidder, user 0 at price 0 is sent.
				for (Player player : model.getPlayersInRankOrder()) {
					if (player.getAuctionState().isInAuction()) {
						int price = player.getAuctionState().getPrice(
								model.getAuction().getCurrentLimits());
						if (price >= finishPrice) {
							bestBidder = player.getUserNumber();
							finishPrice = price;
						}
					}
				}
				TCPMessage.BuyLandMessage newMessage = new TCPMessage.BuyLandMessage(
						bestBidder, finishPrice, controller.getFrame());
				model.getMyPlayer().send(controller.getClient(), newMessage);
			}

			// This runs on clients as well as the server.
			auctionController.auctionFinished();
		}
	};

	/**
	 * Called on client and server
	 */
	protected Timer auctionOutroTimer = new Timer() {
		@Override
		public void finished() {
			showMap();

			if (landBought) {
				// Effect
				Player owner = model.getLandAuction().getLastBoughtLand()
						.getOwner();
				if (owner != null) {
					view.setTerminalMessage(buyTextMessage, owner,
							Properties.mule.developmentMessageLife);
				}

				// Map effect
				claimEffectTimer.start(1.2f);

				// Show
				view.setTitle("Land Auction #" + model.getRound());
				showBuyTimer.start(Properties.mule.landAuctionShowBuyTime);
			} else {
				// No buy
				showBuyTimer.start(Properties.mule.landAuctionShowNoBuyTime);
			}
		}
	};

	/**
	 * Controls the blinking of the land parcel when bought
	 */
	private Timer claimEffectTimer = new Timer() {

		@Override
		public void finished() {
			// Four claim effects, 0.7 seconds apart. The first comes 1.2 seconds after the outro.
			if (showBuyBlinks < 4) {
				claimEffectTimer.start(0.7f);
				PlanetTile tile = model.getLandAuction().getLastBoughtLand();
				view.getMapPainter().tileClaimed(tile,
						view.getEffectPainter());
				SoundPlayer.get().playLandBought();
				showBuyBlinks++;
			}
		}
	};

	/**
	 * Called on client and server
	 */
	protected Timer showBuyTimer = new Timer() {
		@Override
		public void finished() {
			// The next phase is set before the ready messages are sent.
			goToNextPhase();
			for (User user : model.getLocalUsers()) {
				user.send(controller.getClient(),
						new TCPMessage.ReadyMessage(controller.getFrame()));
			}
		}
	};

	private void goToNextPhase() {
		LandAuction landAuction = model.getLandAuction();
		// If the colony auctions were never generated this round, run another land auction.
		// Otherwise keep going only while auctions remain and the last plot sold, so an unsold
		// plot ends the series.
		if (!landAuction.hasGeneratedColonyAuctions(model.getRound())) {
			// Colony auction
			model.setNextPhase(Phase.LAND_AUCTION);
		} else if (landAuction.numAuctions() > 0 && landBought) {
			// More land auctions
			model.setNextPhase(Phase.LAND_AUCTION);
		} else {
			// Player events
			model.setNextPhase(Phase.PLAYER_EVENT);
		}
	}

	@Override
	public Transition end() {
		auctionController.end();
		return null;
	}

	/**
	 * Required by the callback interface. The land auction has nothing to count.
	 */
	public void playerTransactionCount() {
		// Don't care
	}

	/**
	 * Show the auction screen
	 */
	protected abstract void showAuction();

	/**
	 * Show the map, potentially switching away from auction view
	 */
	protected abstract void showMap();
}
