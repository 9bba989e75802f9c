/*
 * Runs the timed collection screen for one resource, shown after development and before that
 * resource's auction. begin() sets up the shop prices and the auction, puts every avatar in the
 * shop, and records the largest production, usage and spoilage. update() then advances through
 * stages one at a time, in this order: previous units, usage, current units, spoilage,
 * intermediate units, factory collection, result and end. Each stage counts its timer down by
 * Properties.mule.delta. Stages that change amounts wait for the collection painter's bars to
 * settle, then copy the painter's amounts back into the players. After the end timer runs out, the
 * next auction phase is set and a ready message is sent for each local user.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.AuctionPainter;
import com.ralriren.mule.view.CollectionPainter;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.ArrayList;
import java.util.logging.Logger;

public class CollectionPhase extends PhaseController {

	private static Logger logger = Logger.getLogger("mule");

	/**
	 * The resource handled by this phase. It selects the factories, the amounts, the title texts
	 * and the auction phase that follows.
	 */
	private Resource resource;

	/**
	 * Stage flags. update() uses them together with the timers to decide which single stage runs
	 * on each tick. begin() sets a flag to true in advance when that stage is skipped.
	 */
	private boolean usageFinished;
	private boolean spoilageFinished;
	private boolean collectionFinished;
	private boolean resultFinished;

	/**
	 * Countdown timers, in seconds of Properties.mule.delta. They are loaded from Properties in
	 * begin(), and a timer is set to 0 when its stage is skipped.
	 */
	private float previousUnitsTimer;
	private float usageTimer;
	private float currentUnitsTimer;
	private float spoilageTimer;
	private float intermediateUnitsTimer;
	private float collectionTimer;
	private float resultUnitsTimer;
	private float endTimer;

	/**
	 * These hold the largest value across all players. They choose between the "No ..." titles and
	 * the real ones, whether a sound plays, and which stages are skipped.
	 */
	private int maxProduction;
	private int maxUsage;
	private int maxSpoilage;

	private String title;

	public CollectionPhase(Resource resource) {
		this.resource = resource;
	}

	public void begin() {
		controller.checkClientSynchronization();
		Shop shop = model.getShop();
		// Prices must be calculated before beginAuction, because the auction is started with the
		// shop's buy and sell prices for this resource.
		shop
				.calcBuySellPrice(model.getRandom(), model.getMap(), model.getPlayers(),
						resource, model.getRound());

		Auction auction = model.getAuction();
		auction.beginAuction(resource, shop.getBuyPrice(resource), shop.getSellPrice(resource));
		int maxBidTicks = auction.getCurrentLimits().getMaxOutOfAuctionTicks();

		// Production is measured per factory rather than per player. With two Food factories
		// producing 3 and 5, maxProduction becomes 5.
		maxProduction = maxUsage = maxSpoilage = 0;
		for (Player player : model.getPlayers()) {
			for (PlanetTile tile : player.getOwnedTiles()) {
				Factory factory = tile.getFactory();
				if (factory != null && factory.getResource() == resource) {
					maxProduction = Math.max(factory.getProduction(), maxProduction);
				}
			}

			// Each player is made a buyer with the auction's out-of-auction tick limit, and each
			// avatar is stopped inside the shop for the screen.
			player.setBuyer(true, maxBidTicks);
			Avatar avatar = player.getAvatar();
			avatar.setInShop(true);
			avatar.getBigSprite().setAlwaysIdleSouth(false);
			avatar.stopWalking();

			int playerUsage = player.getUsage(resource);
			int playerSpoilage = player.calcSpoilage(resource);
			maxUsage = Math.max(maxUsage, playerUsage);
			maxSpoilage = Math.max(maxSpoilage, playerSpoilage);
		}

		usageFinished = false;
		spoilageFinished = false;
		collectionFinished = false;
		resultFinished = false;

		previousUnitsTimer = Properties.mule.previousUnitsTime;
		usageTimer = Properties.mule.usageTime;
		currentUnitsTimer = Properties.mule.currentUnitsTime;
		spoilageTimer = Properties.mule.spoilageTime;
		intermediateUnitsTimer = Properties.mule.intermediateUnitsTime;
		collectionTimer = Properties.mule.collectionTime;
		resultUnitsTimer = Properties.mule.resultUnitsTime;
		endTimer = Properties.mule.collectionEndTime;

		// For Crystite and Smithore the usage and result stages are skipped, so the sequence
		// starts at current units.
		if (resource == Resource.Crystite || resource == Resource.Smithore) {

			previousUnitsTimer = 0;
			usageTimer = 0;
			usageFinished = true;

			// When no player loses anything to spoilage, the spoilage stage is skipped as well.
			if (maxSpoilage == 0) {
				currentUnitsTimer = 0;
				spoilageTimer = 0;
				spoilageFinished = true;
			}

			resultUnitsTimer = 0;
			resultFinished = true;

			// When there is nothing to produce, the end pause is shortened to the
			// intermediate-units time.
			if (maxProduction == 0) {
				endTimer = intermediateUnitsTimer;
			}

		}

		// This applies to every resource: when no factory has production left, the collection
		// stage is skipped.
		if (maxProduction == 0) {
			collectionTimer = 0;
			collectionFinished = true;
		}

		title = "Previous Amount";

		model.getPhaseTimer().reset();

		view.getCollectionPainter().begin(model.getPlayers(), resource);
		view.getHUDPainter().setResourceHighlight(resource);
		SoundPlayer.get().playBeginPhase();

		view.fadeTitle();
		view.setTerminalMessage("");
	}

	public Transition end() {
		view.getCollectionPainter().end();
		return null;
	}

	public void draw() {
		Auction auction = model.getAuction();
		ArrayList rankOrder = model.getPlayersInRankOrder();
		AuctionPainter painter = view.getAuctionPainter();
		CollectionPainter collectionTable = view.getCollectionPainter();

		// The critical panel replaces the amount display only after the result stage, and only for
		// Food and Energy.
		boolean showCriticalMessage = resultFinished
				&& (resource == Resource.Food || resource == Resource.Energy);

		painter.drawAuction(resource, model.getRound(), true);
		painter.drawCollectionTitle(title);
		collectionTable.draw(model, showCriticalMessage);

		if (showCriticalMessage) {
			painter.drawCritical(resource, model.getPlayers(), model.getRound(), model.getGameInfo()
					.getLastRound());
		} else {
			collectionTable.drawDisplayAmount(painter);
		}

		Shop shop = model.getShop();
		painter.drawPlayers(rankOrder, auction.getCurrentLimits(), false, false, false);
		painter.drawShopPrices(resource, shop.getResource(resource), shop.getBuyPrice(resource), shop
				.getSellPrice(resource), null, false);
		painter.drawTimer(model.getPhaseTimer());
	}

	public void update(GameInput input) {
		view.getAuctionPainter().update();

		CollectionPainter collectionTable = view.getCollectionPainter();

		// Only one branch runs per call. A timer at 0 from begin() falls straight through to the
		// next stage on the same tick.
		if (previousUnitsTimer > 0) {
			previousUnitsTimer -= Properties.mule.delta;
			if (previousUnitsTimer <= 0) {
				if (maxUsage == 0) {
					title = "No Usage";
				} else {
					title = "Usage";
				}
			}
		} else if (!usageFinished) {
			if (usageTimer > 0) {
				usageTimer -= Properties.mule.delta;
				// When the pause ends, the bars are pointed at the players' current amounts. The
				// following branch waits until they stop moving before it copies them back.
				if (usageTimer <= 0) {
					usageTimer = 0;
					collectionTable.targetCurrentResources();
					if (maxUsage > 0) {
						SoundPlayer.get().playCollectDown();
					}
				}
			} else if (!collectionTable.isAdjustingResourceBars()) {
				useResourceBarAmounts();
				SoundPlayer.get().stopCollectDown();
				usageFinished = true;
			}
		} else if (currentUnitsTimer > 0) {
			currentUnitsTimer -= Properties.mule.delta;
			if (currentUnitsTimer <= 0) {
				// If spoilage was skipped, this stage already announces production.
				if (!spoilageFinished) {
					if (maxSpoilage == 0) {
						title = "No Spoilage";
					} else {
						title = "Spoilage";
					}
				} else {
					if (maxProduction == 0) {
						title = "No Production";
					} else {
						title = "Production";
					}
				}
			}

		} else if (!spoilageFinished) {
			if (spoilageTimer > 0) {
				spoilageTimer -= Properties.mule.delta;
				if (spoilageTimer <= 0) {
					spoilageTimer = 0;
					// Each player's reserve is reduced by its spoilage. For example, a reserve of
					// 10 with spoilage 2 is set to 8 before the bars are retargeted.
					for (Player player : model.getPlayers()) {
						int spoilage = player.calcSpoilage(resource);
						int reserve = player.getResource(resource);
						player.setResource(resource, reserve - spoilage);
					}
					collectionTable.targetCurrentResources();
					if (maxSpoilage > 0) {
						SoundPlayer.get().playCollectDown();
					}
					useResourceBarAmounts();
				}
			} else if (!collectionTable.isAdjustingResourceBars()) {
				useResourceBarAmounts();
				spoilageFinished = true;
				SoundPlayer.get().stopCollectDown();
			}
		} else if (intermediateUnitsTimer > 0) {
			intermediateUnitsTimer -= Properties.mule.delta;
			if (intermediateUnitsTimer <= 0) {
				if (maxProduction == 0) {
					title = "No Production";
				} else {
					title = "Production";
				}
			}
		} else if (!collectionFinished) {
			if (collectionTimer > 0) {
				collectionTimer -= Properties.mule.delta;
				if (collectionTimer <= 0) {
					collectionTimer = 0;
					// Factory output is moved into its owner's reserve. Setting the production to
					// 0 means the same output cannot be collected twice.
					for (Player player : model.getPlayers()) {
						for (PlanetTile tile : player.getOwnedTiles()) {
							Factory factory = tile.getFactory();
							if (factory != null && factory.getResource() == resource) {
								int production = factory.getProduction();
								// Factories with nothing produced are left untouched.
								if (production == 0) {
									continue;
								}
								factory.setProduction(0);
								int playerResource = player.getResource(resource);
								player.setResource(resource, playerResource + production);
							}
						}
					}
					collectionTable.targetCurrentResources();
					SoundPlayer.get().playCollectUp();
					useResourceBarAmounts();
				}
			} else if (!collectionTable.isAdjustingResourceBars()) {
				useResourceBarAmounts();
				collectionFinished = true;
				SoundPlayer.get().stopCollectUp();
			}
		} else if (!resultFinished) {
			resultUnitsTimer -= Properties.mule.delta;
			// For Food and Energy, the local player's critical verdict becomes the title as the
			// result stage ends.
			if (resultUnitsTimer <= 0) {
				if (resource == Resource.Food || resource == Resource.Energy) {
					SoundPlayer.get().playShowCritical();
					setCriticalText();
				}
				resultFinished = true;
			}
		} else {
			// The endTimer > 0 guard makes goToNextPhase run only on the tick the timer crosses
			// zero.
			if (endTimer > 0) {
				endTimer -= Properties.mule.delta;
				if (endTimer <= 0) {
					goToNextPhase();
				}
			}
		}

		collectionTable.update();
	}

	public void timerFinished(NetworkTimer timer) {
		// This phase does not have a timer finished event.
	}

	/**
	 * The painter's display amounts become the players' resource values, so the model matches what
	 * the bars show.
	 */
	private void useResourceBarAmounts() {
		CollectionPainter painter = view.getCollectionPainter();
		painter.updateDisplayAmounts();

		for (Player player : model.getPlayers()) {
			int amount = painter.getAmount(player);
			player.setResource(resource, amount);
		}
	}

	/**
	 * Only the local player is compared. With a reserve of 5 and a need of 3, the title reads "You
	 * have a Surplus".
	 */
	private void setCriticalText() {
		Player thePlayer = model.getMyPlayer();
		int reserve = thePlayer.getResource(resource);
		int need = thePlayer.getResourceCritical(resource, model);
		if (need < reserve) {
			title = "You have a Surplus";
		} else if (need > reserve) {
			title = "You have a Shortage";
		} else {
			title = "You have Sufficient Units";
		}
	}

	private void goToNextPhase() {

		// Before moving on, each player's reserve, critical need and surplus are logged. For
		// example, a reserve of 4 and a need of 6 logs a surplus of -2.
		for (Player player : model.getPlayers()) {
			int reserve = player.getResource(resource);
			int need = player.getResourceCritical(resource, model);
			int surplus = reserve - need;
			logger.info(player.toString() + " " + resource.getName() + ": " + reserve + " critical: "
					+ need + " surplus: " + surplus + " money: $" + player.getMoney());
		}

		setNextPhase();

		for (User user : model.getLocalUsers()) {
			user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
		}
	}

	/**
	 * Each resource is mapped to its matching auction phase. A resource that is not one of these
	 * four cases sets no next phase.
	 */
	private void setNextPhase() {
		switch (resource) {
			case Smithore:
				model.setNextPhase(Phase.AUCTION_SMITHORE);
				break;
			case Crystite:
				model.setNextPhase(Phase.AUCTION_CRYSTITE);
				break;
			case Energy:
				model.setNextPhase(Phase.AUCTION_ENERGY);
				break;
			case Food:
				model.setNextPhase(Phase.AUCTION_FOOD);
				break;
		}
		collectionFinished = true;
	}
}
