/*
 * Builds a resource auction phase around an AuctionController for the given resource and, each
 * frame, draws the auction screen from model state: the resource header and shop prices, each
 * player's amount or critical level, a skip notice, countdown or GO text, the phase timer, and the
 * players.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.AuctionController;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.view.AuctionPainter;

import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * The auction phase is where a player can buy and sell resources.
 */
public class AuctionPhase extends AbstractAuctionPhase {

	private static Logger logger = Logger.getLogger("mule");

	// TODO: Refactor this entire class
	public AuctionPhase(Resource resource) {
		super(new AuctionController(resource, false));
	}

	@Override
	public void begin() {
		super.begin();
	}

	@Override
	public void draw() {
		Resource resource = auctionController.getResource();
		Auction auction = model.getAuction();
		ArrayList<Player> players = model.getPlayersInRankOrder();
		AuctionPainter painter = view.getAuctionPainter();

		// Auction resource prices
		painter.drawAuction(resource, model.getRound(), true);
		painter.drawShopPrices(resource,
				model.getShop().getResource(getResource()), shopBuyPrice,
				shopSellPrice, auction.getCurrentLimits(), isStoreClosed());

		// Critical levels
		if (resource == Resource.Energy || resource == Resource.Food) {
			// Energy and Food are drawn against the current and last round as critical levels,
			// while other resources show only the players' amounts.
			painter.drawCritical(resource, players, model.getRound(), model
					.getGameInfo().getLastRound());
		} else {
			painter.drawAmount(resource, players);
		}

		// Player stats
		boolean isAuctionRunning = true;
		NetworkTimer countdown = model.getCountdown();
		if (isSkipAuction()) {
			if (countdown.isStarted()) {
				painter.drawNoGoodsForSale();
			} else {
				painter.drawAuctionSkipped(resource);
			}
		} else if (!countdown.isFinished()) {
			float time = countdown.getTime();
			String s = "";
			// Digits appear only once the remaining countdown is within auctionCountdownTime, so
			// any longer lead time leaves the prompt without a number.
			if (time <= Properties.mule.auctionCountdownTime) {
				s = "" + NetworkTimer.getTimeAsInteger(time);
			}

			painter.drawChooseBuySell(s);
			isAuctionRunning = false;
		} else if (model.getPhaseTimer().isStarted()) {
			painter.drawGoText();
		}
		painter.drawTimer(model.getPhaseTimer());

		// Both running flags stay false during the countdown.
		painter.drawPlayers(players, auction.getCurrentLimits(),
				isAuctionRunning, isAuctionRunning, !isSkipAuction());
	}
}
