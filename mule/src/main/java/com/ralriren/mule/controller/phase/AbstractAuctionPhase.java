package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.controller.AbstractAuctionController;
import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Part of phase control. Implemented by each of the concrete auction phases.
 * See also {@link PhaseController}.
 */
public abstract class AbstractAuctionPhase extends PhaseController implements AbstractAuctionController.TransactionCountCallback {
	private static Logger logger = Logger.getLogger("mule");
	/** Visual controller handling displaying of animations and handling of input. */
	protected AbstractAuctionController auctionController;
	protected int shopBuyPrice;
	protected int shopSellPrice;
	/**
	 * User numbers of the players currently trading. Buyers hold at most one entry.
	 */
	private ArrayList<Integer> tradingBuyers;
	private ArrayList<Integer> tradingSellers;
	private int tradeTick;
	/**
	 * Set once a unit has executed and cleared by stopTrading.
	 */
	private boolean tradersLocked;
	private long transactionTime;
	private int unitsTraded;
	/**
	 * Remaining cooldown in ms after a run that traded units. It delays the first unit of the next
	 * run.
	 */
	private long tradeCooldown;
	private float transactionPitch;
	private boolean startedTransaction;
	private long highestRoundtripTime;
	private int totalUnitsTraded;
	private int totalUnitsPrice;
	private boolean skipAuction;
	private boolean storeClosed;

	protected AbstractAuctionPhase(AbstractAuctionController auctionController) {
		this.auctionController = auctionController;

		this.tradingBuyers = new ArrayList<Integer>(4);
		this.tradingSellers = new ArrayList<Integer>(4);
	}

	@Override
	public void begin() {
		Resource resource = auctionController.getResource();
		Shop shop = model.getShop();
		auctionController.begin(model, controller, SoundPlayer.get(), shop.getBuyPrice(resource), shop.getSellPrice(resource));
		int maxOutOfAuctionTicks = model.getAuction().getCurrentLimits().getMaxOutOfAuctionTicks();
		for (Player player : model.getPlayers()) {
			player.getAvatar().setInShop(true);
			player.setBuyer(true, maxOutOfAuctionTicks);
			// Seller mode if the player has too much resource.
			if (player.getResource(resource) > player.getResourceCritical(resource, model))
				player.setBuyer(false, maxOutOfAuctionTicks);
			player.resetAuctionTeleportCount();
		}

		tradingBuyers.clear();
		tradingSellers.clear();
		tradersLocked = false;
		transactionTime = 0;
		unitsTraded = 0;
		tradeCooldown = 0;
		transactionPitch = 1.0f;
		startedTransaction = false;
		totalUnitsTraded = 0;
		totalUnitsPrice = 0;

		model.getCountdown().reset();
		model.getPhaseTimer().reset();
		introTimer.reset();
		outroTimer.reset();
		storeClosed = false;

		// With no resource available the auction is skipped. Only the outro timer runs, and update
		// returns early.
		if (!model.isResourceAvailable(resource)) {
			skipAuction = true;
			outroTimer.start(Properties.mule.skipAuctionTime);
			SoundPlayer.get().playSkipAuction();
		} else {
			skipAuction = false;
			SoundPlayer.get().playStartAuction();
			// The countdown spans both the buy/sell choice and the countdown. The sound tracker
			// gets only the countdown part, truncated to whole seconds.
			float countdownTime = Properties.mule.auctionChooseBuySellTime + Properties.mule.auctionCountdownTime;
			model.getCountdown().start(countdownTime, controller.getClient());
			int countdownSeconds = (int) Properties.mule.auctionCountdownTime;
			SoundPlayer.get().trackCountdown(model.getCountdown(), countdownSeconds);
		}
		
		view.fadeTitle();
		
		shopBuyPrice = model.getShop().getBuyPrice(resource);
		shopSellPrice = model.getShop().getSellPrice(resource);
	}

	private Timer introTimer = new Timer() {
		public void finished() {
			// The host signals all clients to begin the auction.
			if (controller.isServer()) {
				TCPMessage.ContinueMessage message = new TCPMessage.ContinueMessage();
				TCPMessage.SynchronizedMessage syncMessage = new TCPMessage.SynchronizedMessage(message);
				controller.getClient().sendTCP(syncMessage);
			}
		};
	};

	private void calcRoundtripTime() {
		if (controller.isServer()) {
			highestRoundtripTime = controller.getServer().getMaxSafeRoundtrip();
			logger.info("Auction uses roundtrip: " + highestRoundtripTime + "ms");
		} else {
			highestRoundtripTime = 0;
		}
	}
	
	@Override
	public final void update(GameInput input) {
		view.getAuctionPainter().update();
		
		// This is our time that has nothing to do with game data or network.
		introTimer.tick(Properties.mule.delta);
		outroTimer.tick(Properties.mule.delta);
		
		Client client = controller.getClient();
		for (Player player : model.getPlayers()) {
			player.getAvatar().updateActor();
		}
		if (skipAuction)
			return;

		// During the countdown, local players choose buyer or seller mode. After it ends, the
		// auction runs until the phase timer finishes.
		if (!model.getCountdown().isFinished()) {
			for (Player player : model.getLocalPlayers()) {
				PlayerController controller = player.getController();
				if (controller.isUpPressed()) {
					player.sendUnordered(client, new TCPMessage.ChooseDirectionMessage(ActorSprite.Direction.North));

				} else if (controller.isDownPressed()) {
					player.sendUnordered(client, new TCPMessage.ChooseDirectionMessage(ActorSprite.Direction.South));
				}
			}
		} else if (!model.getPhaseTimer().isFinished()) {
			auctionController.update(input);

			// Check if the store has to close.
			if (!storeClosed) {
				AuctionLimits currentLimits = model.getAuction().getCurrentLimits();
				int priceToMaxTick = currentLimits.priceToMaxTick(shopSellPrice);
				// The check only runs until storeClosed is set. The apply handler uses the same
				// flag, so each instance closes the store once.
				if (currentLimits.getMaxTick() > priceToMaxTick) {
					User myUser = model.getMyUser();
					if (myUser instanceof Player) {
						// Notify the other users.
						myUser.sendToOthers(controller.getClient(), new TCPMessage.StoreClosedMessage());

						storeClosed();
					}
				}
			}

			if (controller.isServer()) {
				// Cancellation runs before scheduling so that a takeover resets the run before a
				// new unit is planned.
				checkCancelTransactions();
				doTransactions();
			}
		}
	}

	@Override
	public void apply(final TCPMessage.StoreClosedMessage message) {
		// Ignore the message if this instance already closed the store itself.
		if (!storeClosed)
			storeClosed();
	}
	
	private void storeClosed() {
		// Make it impossible to buy anything from the store.
		AuctionLimits currentLimits = model.getAuction().getCurrentLimits();
		AuctionLimits targetLimits = model.getAuction().getTargetLimits();
		int priceToMaxTick = currentLimits.priceToMaxTick(shopSellPrice);
		// This puts the max tick one past the tick of the store's sell price, so buyers can no
		// longer reach the store.
		currentLimits.increaseMaxTick(priceToMaxTick + 1);
		targetLimits.increaseMaxTick(priceToMaxTick + 1);
		logger.info("Store closed. Current max tick: " + currentLimits.getMaxTick());

		storeClosed = true;
	}
	
	protected boolean isStoreClosed() {
		return storeClosed;
	}

	@Override
	public void apply(final TCPMessage.ContinueMessage message) {
		// Both clients get here on the same frame.
		calcRoundtripTime();
		if (!goodsForSale()) {
			skipAuction = true;
			outroTimer.start(Properties.mule.noGoodsForSaleTime);
			SoundPlayer.get().playSkipAuction();
		} else {
			auctionController.startAuction(Properties.mule.auctionTime);
			view.getAuctionPainter().startGoText();
			SoundPlayer.get().playCountdownGo();
			SoundPlayer.get().trackTimer(model.getPhaseTimer(), Properties.mule.auctionTickTime);
			for (AbstractAI ai : model.getAiSystem().getAIs()) {
				ai.beginAuction(model);
			}
		}
		
		view.fadeTerminalMessage();
	}

	@Override
	public final void timerFinished(NetworkTimer timer) {
		if (timer == model.getCountdown()) {
			if (controller.isServer()) {
				// Let the sprites move a bit before we go go go.
				float introDelay = 1f - controller.getServer().getMaxRoundtrip() / 1000f;
				// With a 200 ms max roundtrip, introDelay is 1 - 0.2 = 0.8 seconds.
				logger.info("Starting auction in " + introDelay + " seconds");
				introTimer.start(introDelay);
			}
		} else if (timer == model.getPhaseTimer()) {
			auctionController.auctionFinished();
			outroTimer.start(3);
			SoundPlayer.get().stopTicking();
			SoundPlayer.get().stopStepsAuction();
			SoundPlayer.get().playAuctionEnded();
		}
	}

	@Override
	public void apply(TCPMessage.ChooseDirectionMessage message) {
		Player player = model.getPlayer(message.getUserNumber());
		if (player != null) {
			int maxOutOfAuctionTicks = model.getAuction().getCurrentLimits().getMaxOutOfAuctionTicks();
			if (message.direction == ActorSprite.Direction.North) {
				// Only a player holding some of the resource can switch to selling.
				if (player.getResource(auctionController.getResource()) > 0)
					player.setBuyer(false, maxOutOfAuctionTicks);
			} else if (message.direction == ActorSprite.Direction.South) {
				player.setBuyer(true, maxOutOfAuctionTicks);
			}
			if (model.getCountdown().isFinished()) {
				logger.info("Choose direction arrived after countdown finished");
				// A choice arriving after the countdown still has to update the auction's buyer
				// and seller lists.
				model.getAuction().setBuyersAndSellers(model);
			}
		}
	}

	private void stopTrading() {
		// The cooldown only applies if this run actually traded units.
		if (unitsTraded > 0)
			tradeCooldown = Properties.mule.transactionTime;
		tradeTick = 0;
		transactionTime = 0;
		tradersLocked = false;
		unitsTraded = 0;
	}

	private void doTransactions() {
		Auction auction = model.getAuction();
		AuctionLimits currentLimits = auction.getCurrentLimits();
		
		if (tradeCooldown != 0) {
			// Each frame subtracts one frame's length in ms, using integer division. At 60 fps
			// that is 16 ms. The value is clamped at 0.
			tradeCooldown -= 1000 / Properties.mule.framesPerSecond;
			if (tradeCooldown <= 0)
				tradeCooldown = 0;
		}

		// Check if a trade is even possible. If no trade is possible the trade ticks of all buyers
		// and sellers are different.
		if (currentLimits.auctionBuyTick != currentLimits.auctionSellTick) {
			if (startedTransaction) {
				stopTrading();
				controller.getClient().sendTCP(new TCPMessage.EndTransactionMessage());
				startedTransaction = false;
			}
			return;
		}

		// Start a new trade? While no transaction has started we get the first buyer that is at the
		// buying line and first seller to buyer. This behavior prevents changes which would be
		// allowed if we continuously got the leading buyer/seller.
		if (tradeTick != currentLimits.auctionBuyTick) {
			stopTrading();
			tradeTick = currentLimits.auctionBuyTick;
		}
		
		// A transactionTime of 0 means nothing is scheduled. Otherwise it is the wall-clock time
		// in ms when the scheduled unit may execute.
		if (transactionTime == 0) {
			// Get list of traders in the line. This can change from frame to frame a lot because
			// player rank changes. Changes are only allowed if there are at the moment no active
			// traders.
			ArrayList<Player> buyers = auction.getBuyers();
			ArrayList<Player> sellers = auction.getSellers();
			
			if (!tradersLocked) {
				Collections.sort(buyers, new AuctionLimits.PlayersByPriceBigFirst());
				Collections.sort(sellers, new AuctionLimits.PlayersByPriceSmallFirst());
	
				// At most one buyer is ever added to tradingBuyers. Several sellers can be added
				// only when selling to the store.
				tradingBuyers.clear();
				tradingSellers.clear();
				
				if (!buyers.isEmpty() && !sellers.isEmpty()) {
					Player buyer = buyers.get(0);
					Player seller = sellers.get(0);
					// A player-to-player trade needs both the best-paying buyer and the cheapest
					// seller standing exactly on the trade tick.
					if (buyer.getAuctionState().getTick() == tradeTick && seller.getAuctionState().getTick() == tradeTick) {
						tradingBuyers.add(buyer.getUserNumber());
						tradingSellers.add(seller.getUserNumber());
					}
				}
				// No pair was found, so try trading with the store. At the tick for the store's
				// sell price, the leading buyer buys from the store. At the tick for the store's
				// buy price, every seller on that tick sells to it together.
				if (tradingBuyers.isEmpty() && tradingSellers.isEmpty()) {
					// Players claim ticks which lead to buy price or over to sell price.
					int buyPrice = model.getShop().getBuyPrice(auctionController.getResource());
					int sellPrice = model.getShop().getSellPrice(auctionController.getResource());
					int priceToMinTick = currentLimits.priceToMinTick(buyPrice);
					int priceToMaxTick = currentLimits.priceToMaxTick(sellPrice);
					
					if (tradeTick == priceToMaxTick) {
						Player achieved = buyers.get(0);
						if (achieved.getAuctionState().getTick() == tradeTick)
							tradingBuyers.add(achieved.getUserNumber());
					} else if (tradeTick == priceToMinTick) {
						if (!sellers.isEmpty())
							for (Player achieved : sellers) {
								if (achieved.getAuctionState().getTick() == tradeTick)
									tradingSellers.add(achieved.getUserNumber());
							}
					}
				}
			} else {
				// Transaction active, only the number of traders can potentially change.
				if (tradingBuyers.isEmpty()) {
					tradingSellers.clear();
					for (Player achieved : sellers) {
						if (achieved.getAuctionState().getTick() == tradeTick)
							tradingSellers.add(achieved.getUserNumber());
					}
				}
			}
			
			if (tradingBuyers.isEmpty() && tradingSellers.isEmpty()) {
				logger.severe("No players are in transaction even though a trade is going on!");
				return;
			}

			// Start a new transaction. Transaction will happen after a precalculated delay.
			long delay;
			if (unitsTraded == 0) {
				long minDelay = Properties.mule.transactionTimeStart;
				if (tradeCooldown > minDelay)
					minDelay = tradeCooldown;
				
				// The first unit of a run waits at least transactionTimeStart, or longer if the
				// cooldown is still running, plus the host roundtrip capped at 800 ms. With a 300
				// ms roundtrip the extra wait is 300 ms; with 1200 ms it is 800 ms.
				delay = minDelay + Math.min(highestRoundtripTime, 800);
			} else {
				// Each later unit comes faster: the delay shrinks by transactionTimeDecrease per
				// unit already scheduled, and the next check floors it at transactionMinTime.
				delay = Properties.mule.transactionTime - unitsTraded * Properties.mule.transactionTimeDecrease;
			}
			if (delay <= Properties.mule.transactionMinTime)
				delay = Properties.mule.transactionMinTime;

			unitsTraded++;
			transactionTime = System.currentTimeMillis() + delay;
			
			// BeginTransactionMessage pauses the phase timer and is sent once per run.
			if (!startedTransaction) {
				controller.getClient().sendTCP(new TCPMessage.BeginTransactionMessage());
				startedTransaction = true;
			}
		} else {
			
			if (System.currentTimeMillis() < transactionTime)
				return;

			// Do not transact if one local or remote player has not finished his animation.
			if (!readyForTransaction())
				return;

			// Transaction time, let's go!
			if (tradingBuyers.isEmpty() && tradingSellers.isEmpty()) {
				logger.severe("No buyer or seller in transaction.");

			} else {
				int tickToPrice = currentLimits.tickToPrice(tradeTick);
				TCPMessage.TransactionMessage message = new TCPMessage.TransactionMessage(tickToPrice, tradingBuyers, tradingSellers);
				controller.getClient().sendTCP(message);
				
				auctionController.transaction();
				// After the first executed unit the traders are locked, which stops rank takeovers
				// in checkCancelTransactions.
				tradersLocked = true;
			}
			transactionTime = 0;
		}
	}


	/**
	 * Checks if all players have caught up with the current transaction count.
	 * Before we can do a transaction we want all buyers and sellers to have settled at their tick
	 * to avoid a transaction immediately after someone else teleported.
	 */
	private boolean readyForTransaction() {
		short authority = auctionController.getTransaction();
		for (Player player : model.getPlayers()) {
			if (authority != player.getAuctionTransactionCount()) {
				return false;
			}
		}
		return true;
	}

	public void playerTransactionCount() {
		if (transactionTime > 0 && readyForTransaction()) {
			// Preemptively allow extra time to avoid transaction ping pong.
			long graceTime = (long) Properties.mule.transactionGraceTime - (unitsTraded - 1) * Properties.mule.transactionGraceDecrease;
			if (graceTime < Properties.mule.transactionGraceMin)
				graceTime = Properties.mule.transactionGraceMin;
			long newTransactionTime = System.currentTimeMillis() + graceTime;
			// Grace only ever pushes the transaction later. It never brings forward a time that is
			// already further out.
			if (newTransactionTime > transactionTime) {
				logger.info("Adding transaction grace time " + graceTime + "ms");
				transactionTime = newTransactionTime;
			}
		}
	}
	
	@Override
	public void userRemoved(User user) {
		// The host will continue our animation. Use the host authority.
		if (controller.isServer()) {
			logger.info("User taken over by AI. Setting local users transaction count to " + auctionController.getTransaction());
			// Local players are synced to the host's count so readyForTransaction does not wait on
			// them.
			for (Player player : model.getLocalPlayers())
				player.setAuctionTransactionCount(auctionController.getTransaction());
		}
	}

	@Override
	public void apply(TCPMessage.BeginTransactionMessage message) {
		model.getPhaseTimer().pause(true);
	}

	@Override
	public void apply(final TCPMessage.EndTransactionMessage message) {
		model.getPhaseTimer().pause(false);
		calcRoundtripTime();
	}

	/**
	 * Transaction between one or more buyers or sellers. Will do the resource/money exchange
	 * between players and shop.
	 */
	@Override
	public void apply(TCPMessage.TransactionMessage message) {
		Resource resource = auctionController.getResource();
		Shop shop = model.getShop();
		int units = 0;
		
		// The lists in the message decide the kind of trade. Empty sellers means buyers buy from
		// the store. Empty buyers means sellers sell to the store. Otherwise only the first buyer
		// trades with the first seller.
		if (message.sellers.isEmpty()) {
			// One or more buyers come to the store.
			for (Integer userNumber : message.buyers) {
				Player player = model.getPlayer(userNumber);
				
				int shopCount = shop.getResource(resource);
				int money = player.getMoney();
				// A buyer is skipped when the store is out of stock or the buyer cannot pay the
				// price.
				if (shopCount == 0 || message.price > money)
					continue;

				shop.setResource(resource, shopCount - 1);
				player.setResource(resource, player.getResource(resource) + 1);
				player.setMoney(player.getMoney() - message.price);
				
				player.getAvatar().getBlink().blink();
				
				units++;
			}
		} else if (message.buyers.isEmpty()) {
			// One or more sellers sell to the store.
			for (Integer userNumber : message.sellers) {
				Player player = model.getPlayer(userNumber);
				
				int resourceCount = player.getResource(resource);
				if (resourceCount <= 0)
					continue;
				
				// Crystite sold to the store does not add to the store's stock.
				if (resource != Resource.Crystite)
					shop.setResource(resource, shop.getResource(resource) + 1);
					
				player.setResource(resource, resourceCount - 1);
				player.setMoney(player.getMoney() + message.price);
				
				player.getAvatar().getBlink().blink();

				units++;
			}
		} else {
			// A buyer buys from a seller.
			Player buyer = model.getPlayer(message.buyers.get(0));
			Player seller = model.getPlayer(message.sellers.get(0));

			int resourceCount = seller.getResource(resource);
			int money = buyer.getMoney();
			if (resourceCount > 0 && message.price <= money) {
				seller.setResource(resource, resourceCount - 1);
				seller.setMoney(seller.getMoney() + message.price);
				buyer.setResource(resource, buyer.getResource(resource) + 1);
				buyer.setMoney(buyer.getMoney() - message.price);
				
				buyer.getAvatar().getBlink().blink();
				seller.getAvatar().getBlink().blink();
				
				units++;
			}
		}
		if (units == 0) {
			logger.severe("Transaction is not possible. Buyers: " + message.buyers.size() + 
					" Sellers: " + message.sellers.size() + " Price: $" + message.price);
		}
		totalUnitsTraded += units;
		totalUnitsPrice += units * message.price;
		
		// The server already counted this transaction when sending it.
		if (!controller.isServer())
			auctionController.transaction();
		// Local players adopt the new count. readyForTransaction only passes once every player's
		// count matches the authority.
		for (Player player : model.getLocalPlayers())
			player.setAuctionTransactionCount(auctionController.getTransaction());
		
		for (AbstractAI ai : model.getAiSystem().getAIs())
			ai.transaction(model, message.buyers, message.sellers);
		
		AuctionLimits currentLimits = model.getAuction().getCurrentLimits();
		boolean tradeReset = false;

		if (message.sellers.isEmpty() && shop.getResource(resource) == 0) {
			tradingBuyers.clear();
			tradeReset = true;
		}

		// Buyer out of money? Cancel trading.
		for (Integer userNumber : message.buyers) {
			Player player = model.getPlayer(userNumber);
			// A buyer who cannot afford another unit at this price leaves the trade. Any sellers
			// are dropped because the pairing is broken.
			if (player.getMoney() < message.price) {
				AuctionState auctionState = player.getAuctionState();
				auctionState.setTick(auctionState.getTick(), currentLimits, resource, player);
				player.getTargetAuctionState().copy(auctionState);
				player.increaseAuctionTeleportCount();
				tradingBuyers.remove((Integer) player.getUserNumber());
				tradeReset = true;
				tradingSellers.clear();
			}
		}
		
		// Seller out of goods? Cancel trading.
		for (Integer userNumber : message.sellers) {
			Player player = model.getPlayer(userNumber);
			int resourceCount = player.getResource(resource);
			int resourceCritical = player.getResourceCritical(resource, model);
			// A seller stops at zero units or exactly at its critical amount. Buyers are dropped
			// because the pairing is broken.
			if (resourceCount == 0 || resourceCount == resourceCritical) {
				tradingSellers.remove((Integer) player.getUserNumber());
				player.setBuyer(false, model.getAuction().getCurrentLimits().getMaxOutOfAuctionTicks());
				player.increaseAuctionTeleportCount();
				tradeReset = true;
				tradingBuyers.clear();
			}
		}
		
		// Trading only stops when no trader is left. Otherwise the remaining traders carry on with
		// the next unit.
		if (tradeReset) {
			if (tradingBuyers.isEmpty() && tradingSellers.isEmpty())
				stopTrading();
			SoundPlayer.get().playTransactionEnded();
		} else {
			SoundPlayer.get().playTransaction(transactionPitch);
		}
	}

	private void checkCancelTransactions() {
		AuctionLimits currentLimits = model.getAuction().getCurrentLimits();
		if (currentLimits.auctionBuyTick == currentLimits.auctionSellTick) {
		
			for (Player player : model.getPlayers()) {
				// If a player is in our trader list but not in the auction anymore then the trade is cancelled.
				boolean inTrade = player.isBuyer() ? tradingBuyers.contains(player.getUserNumber()): tradingSellers.contains(player.getUserNumber());

				// If a player is not in our trader list then we do cancel if the player has higher rank.
				// Of course he needs to be at the auction line.
				AuctionState targetState = player.getTargetAuctionState();
				// -1 marks a player who is not at the auction line, so it never matches tradeTick.
				int targetTick = targetState.isInAuction() ? targetState.getTick() : -1;
				
				// A buyer leaving ends the run. A seller leaving only drops that seller, unless
				// they were the last one.
				if (inTrade && targetTick != tradeTick) {
					if (player.isBuyer()) {
						logger.info("Buyer left auction line.");
						stopTrading();
						break;
					} else {
						tradingSellers.remove((Integer) player.getUserNumber());
						if (tradingSellers.isEmpty()) {
							stopTrading();
							break;
						}
					}
				} else if (!inTrade && targetTick == tradeTick) {
					// Sellers do never cancel automatically.
					// Potential sellers only get to reassign if other sellers exist and we have not yet
					// started a transaction.
					if (!player.isBuyer()) {
						if (!tradersLocked) {
							if (!(tradingBuyers.isEmpty() || tradingSellers.isEmpty())) {
								Player leadingSeller = model.getPlayer(tradingSellers.get(0));
								// A higher rank takes over, and trading restarts to pick the new
								// leader.
								if (player.getRank() > leadingSeller.getRank()) {
									logger.info("Seller " + player.getName() + " rank " + player.getRank() +
											" takes over trade from seller " + leadingSeller.getName() + " rank " +
											leadingSeller.getRank());
									stopTrading();
									break;
								}
							} else {
								// One side is empty, as in a store trade, so a new seller restarts
								// trading to be picked up.
								stopTrading();
								break;
							}
						} else if (tradingBuyers.isEmpty()){
							// New seller might have arrived. Until buyers come to the buy line
							// lets keep calling transactions.
							logger.info("New seller enters shop line");
							// The restart keeps the lock, so doTransactions refreshes the seller
							// list instead of choosing a new pair.
							stopTrading();
							tradersLocked = true;
							break;
						}

					// Buyers potentially get taken over only if trader has not yet been decided.
					} else if (!tradersLocked) {
						if (!tradingBuyers.isEmpty()) {
							Player leadingBuyer = model.getPlayer(tradingBuyers.get(0));
							
							// The player that arrived later has a higher rank.
							if (player.getRank() > leadingBuyer.getRank()) {
								logger.info("Buyer " + player.getName() + " rank " + player.getRank() +
										" takes over trade from buyer " + leadingBuyer.getName() + " rank " +
										leadingBuyer.getRank());
								stopTrading();
								break;
							}
						}
					}
				}
			}
		}
	}



	/**
	 * Are there goods left for sale?
	 */
	private boolean goodsForSale()
	{
		Resource resource = auctionController.getResource();
		// Goods are for sale if the store has stock or any seller holds some of the resource.
		if (model.getShop().getResource(resource) > 0)
			return true;

		for (Player player : model.getPlayers()) {
			if (player.isBuyer())
				continue;

			if (player.getResource(resource) > 0)
				return true;
		}

		return false;
	}

	/**
	 * Receive the current total auction state from the host via UDP.
	 */
	@Override
	public void apply(final UDPMessage.TotalAuctionStateMessage message) {
		auctionController.apply(message);
	}

	/**
	 * Receive the current auction state of a specific player from the host via UDP.
	 */
	@Override
	public void apply(final UDPMessage.PlayerAuctionStateMessage message) {
		auctionController.apply(message, this);
	}

	private Timer outroTimer = new Timer() {
		public void finished() {
			// Set next goods production phase and transition.
			switch (auctionController.getResource()) {
				case Smithore: model.setNextPhase(Phase.COLLECTION_CRYSTITE); break;
				case Crystite: model.setNextPhase(Phase.COLLECTION_FOOD); break;
				case Food: model.setNextPhase(Phase.COLLECTION_ENERGY); break;
				case Energy: model.setNextPhase(Phase.SUMMARY); break;
			}
			sendReady();
		}
	};
	
	private void sendReady() {
		for (User user : model.getLocalUsers())
			user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
	}

	@Override
	public Transition end() {
		auctionController.end();

		// The average comes from totals. Three units sold at 40, 45 and 50 give a total price of
		// 135 over 3 units.
		if (!model.isLastRound())
			model.getShop().setAveragePrice(auctionController.getResource(), totalUnitsPrice, totalUnitsTraded);
		else
			logger.info("No average price on last round");

		// Only the last auction of the round returns a transition. The others return null.
		if (model.getNextPhase() == Phase.SUMMARY) {
			view.getHUDPainter().setResourceHighlight(null);
			return BlobbyTransition.createPlayAreaTransition();
		} else {
			return null;
		}
	}

	protected boolean isSkipAuction() {
		return skipAuction;
	}

	protected final Resource getResource() {
		return auctionController.getResource();
	}
}
