package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;

import java.util.logging.Logger;

import org.newdawn.slick.util.Log;

/**
 * The controller that handles updating a model when in auction modes
 * 
 */
public abstract class AbstractAuctionController
{
	/**
	 * Used for logging
	 */
	private static Logger logger = Logger.getLogger("mule");

	/**
	 * The resource the auction is for
	 */
	protected Resource resource;

	/**
	 * Is this a Land Auction
	 */
	protected boolean landAuction;

	/**
	 * The auction id the update is used for
	 */
	protected byte auctionId;

	/**
	 * The last frame that we sent auction state
	 */
	protected long lastSendAuctionStateFrame;

	/**
	 * The time at which the auction timer is sped up again
	 */
	protected long auctionIncreaseSpeedTime;

	/**
	 * The current game controller passed to us
	 */
	protected GameController controller;

	/**
	 * The current game model to update passed to us
	 */
	protected GameModel model;

	/**
	 * The current sound player passed to us
	 */
	protected SoundPlayer sound;

	/**
	 * The current overall transaction count
	 */
	protected short transactionCount;

	/**
	 * Create the auction controller
	 * @param resource the resource the auction controller is for
	 * @param landAuction is this a land auction
	 */
	public AbstractAuctionController(final Resource resource, final boolean landAuction)
	{
		this.resource = resource;
		this.landAuction = landAuction;
		lastSendAuctionStateFrame = 0;
		auctionIncreaseSpeedTime = 0;
		auctionId = 0;
	}

	/**
	 * A callback to get updated our transaction counts
	 */
	public interface TransactionCountCallback
	{
		void playerTransactionCount();
	}

	/**
	 * @return the resource
	 */
	public final Resource getResource()
	{
		return resource;
	}

	/**
     * Tell the auction to send it's state as soon as possible
	 */
	public void requestSendMyAuctionState()
	{
	}

	/**
	 * @param model the game model to send updates to
	 * @param controller sets the controller, used for required sending
     * @param sound the sound player
	 * @param minTick the min cost limit (initialized to minimum value)
	 * @param maxTick the max cost limit (initialized to maximum value)
	 */
	public final void begin(
	        final GameModel model,
	        final GameController controller,
	        final SoundPlayer sound,
	        final int minTick,
	        final int maxTick)
	{
		// Calling begin again without end() only logs a warning; the new model, controller and
		// sound player then replace the old ones.
		if (this.controller != null || this.model != null || this.sound != null)
		{
			logger.warning("Auction controller was not ended before started again.");
		}
		this.controller = controller;
		this.model = model;
		this.sound = sound;

		if (landAuction)
		{
			model.getAuction().beginLandAuction(model, minTick, maxTick);
		}
		else
		{
			model.getAuction().beginAuction(resource, minTick, maxTick);
		}
		// Each begin raises the id, so messages tagged with an earlier auction compare lower and
		// are dropped by apply(). The first auction after construction gets id 1.
		auctionId++;
		transactionCount = 0;

		logger.info("Begin auction id " + auctionId);
		// Clears the finished flags and transaction counts left over from the previous auction, so
		// a new auction cannot start out already finished.
		for (Player player : model.getPlayers())
		{
			player.getAuctionSprite().setAlwaysIdleSouth(false);
			player.getAuctionSprite().setIdle(true);
			player.setFinishedAuction(false);
			player.setAuctionTransactionCount((short) 0);
		}

		model.getCountdown().reset();
		model.getPhaseTimer().reset();
		// Runs last, so the subclass sees the model and sound player already set and the auction
		// already begun.
		onBegin();
	}

	/**
	 * Handles setting up for a child update. This is used to do any initialization
	 * work that the subclass requires
	 */
	protected abstract void onBegin();

	/**
	 * Starts the auction countdown
	 * @param seconds number of seconds to display in the countdown
	 */
	public void startCountdown(final float seconds)
	{
		// Only valid between begin() and end(), because model and controller are null outside that
		// span.
		model.getCountdown().start(seconds, controller.getClient());
	}

	/**
	 * Starts the auction timer
	 * @param seconds number of seconds to display on the timer
	 */
	public void startAuction(final float seconds)
	{
		// Buyers and sellers must be set before calcCurrentLimits(), since the limits are computed
		// from them.
		model.getAuction().setBuyersAndSellers(model);
		calcCurrentLimits();
		model.getPhaseTimer().reset();
		model.getPhaseTimer().start(seconds, controller.getClient());
		if (landAuction)
		{
			// Land auctions run fast from the start. slowAuctionTimer() brings them back to normal
			// speed.
			model.getPhaseTimer().setSpeed(Properties.mule.landAuctionTimerFastSpeed);
		}
		// Once this time passes, update() sets a resource auction's timer back to speed 1.0.
		auctionIncreaseSpeedTime = System.currentTimeMillis() + Properties.mule.auctionTimeSpeedUpDelay;
	}

	/**
	 * Increase the transaction count
	 */
	public void transaction()
	{
		transactionCount++;
		Log.info("Transaction #" + transactionCount);
	}

	/**
	 * @return the number of transactions that have happened
	 */
	public short getTransaction()
	{
		return transactionCount;
	}

	/**
	 * Calculate the current limits, but for remote limits 
	 */
	protected void calcCurrentLimitsRemote()
	{
		final Auction auction = model.getAuction();
		// Uses the remote buyers and sellers. This is what update() relies on after moving remote
		// players.
		auction.getCurrentLimits().calcBuyAndSellTicks(
		        resource,
		        model.getShop(),
		        auction.getRemoteBuyers(),
		        auction.getRemoteSellers(),
		        false,
		        false);
	}

	/**
	 * Calculate the current limits, but for local limits 
	 */
	public void calcCurrentLimits()
	{
		final Auction auction = model.getAuction();
		auction.getCurrentLimits().calcBuyAndSellTicks(
		        resource,
		        model.getShop(),
		        auction.getBuyers(),
		        auction.getSellers(),
		        false,
		        true);
	}

	/**
	 * Slow the auction timer
	 */
	protected void slowAuctionTimer()
	{
		NetworkTimer t = model.getPhaseTimer();
		if (landAuction)
		{
			// A land auction drops from its fast speed to normal speed and is never restored to
			// fast.
			t.setSpeed(1.0f);
		}
		else
		{
			t.setSpeed(Properties.mule.auctionTimerSlowSpeed);
			// Each movement pushes the restore time back by the full delay, so continued trading
			// keeps the timer slow.
			auctionIncreaseSpeedTime = System.currentTimeMillis()
			        + Properties.mule.auctionTimeSpeedUpDelay;
		}
	}

	/**
	 * Performs the update on the model passed in
	 * @param input the game input to use
	 */
	public abstract void update(GameInput input);

	/**
	 * The auction on the client has finished and we are waiting for the server
	 */
	public void auctionFinished()
	{
		for (Player player : model.getPlayers())
		{
			player.getAvatar().stopWalking();
		}
		sound.stopStepsAuction();
	}

	/**
	 * Apply the auction state
	 * @param message the auction state message
	 */
	public abstract void apply(UDPMessage.TotalAuctionStateMessage message);

	/**
	 * Apply the auction state
	 * @param message the auction state message
	 * @param callback the callback to update after receiving
	 */
	public abstract void apply(
	        UDPMessage.PlayerAuctionStateMessage message,
	        TransactionCountCallback callback);

	/**
	 * Ends the auction and releases the controller, model and sound player
	 */
	public final void end()
	{
		// onEnd runs before the references are cleared, so the subclass can still use them.
		// Clearing them also stops the next begin() from warning.
		onEnd();
		controller = null;
		model = null;
		sound = null;
	}

	/**
	 * Perform any necessary work at auction end.
	 */
	protected abstract void onEnd();

	/**
	 * Send the total auction state
	 */
	public abstract void sendTotalAuctionState();

}
