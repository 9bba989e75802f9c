package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Auction;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.GameInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Handles updating the game model for auctions
 */
public final class AuctionController extends AbstractAuctionController
{

	/**
	 * Used for logging
	 */
	private static final Logger logger = Logger.getLogger("mule");

	/**
	 * Keeps track of a player auction state
	 */
	private class PlayerState
	{
		/**
		 * Holds the last sequence number seen or sent for one player. It starts at 0 each auction.
		 */
		public PlayerState()
		{
		}

		public int stateSequenceNumber;
	}

	/**
	 * The number of the total state sequence
	 */
	private int totalStateSequence;

	/**
	 * The auction state for each player from PlayerAuctonStateMessages
	 */
	private HashMap<Player, PlayerState> playerStateSequence = new HashMap<Player, PlayerState>();

	/**
	 * Create an auction controller
	 * @param resource the resource the auction controller is for
	 * @param landAuction is this a land auction
	 */
	public AuctionController(final Resource resource, final boolean landAuction)
	{
		super(resource, landAuction);
	}

	@Override
	public void onBegin()
	{
		// Reset on every begin. Incoming total states whose sequence is not above this value are
		// ignored.
		totalStateSequence = 0;
		for (Player p : model.getPlayers())
		{
			// Every player needs an entry here. sendPlayerAuctionStates and apply look players up
			// in this map without a null check.
			playerStateSequence.put(p, new PlayerState());
		}
	}

	/**
	 * Perform update of player positions and actions
	 * @param input game input from user
	 */
	@Override
	public void update(final GameInput input)
	{
		final AuctionLimits limits = model.getAuction().getCurrentLimits();
		// Widening the limits to the full int range lets remote players reach their targets
		// unclamped. The real limits are recomputed right after.
		limits.auctionBuyTick = Integer.MIN_VALUE;
		limits.auctionSellTick = Integer.MAX_VALUE;

		/* Move remote players towards target */
		boolean isWalking = false;
		for (Player p : model.getRemotePlayers())
		{
			// Runs auctionSpeed steps per frame. With a speed of 3, a player can move up to 3
			// ticks in one update.
			for (int i = 0; i < Properties.mule.auctionSpeed; i++)
			{
				if (p.getAuctionState().moveTowards(
						p.getTargetAuctionState(),
						limits,
						resource,
						p))
				{
					p.getAuctionSprite().setIdle(false);
					if (p.getAuctionState().isInAuction())
					{
						slowAuctionTimer();
					}
					isWalking = true;
				}
				else
				{
					// Have reached target, but maybe walking
					if (p.getTargetAuctionState().isWalking())
					{
						p.getAuctionSprite().setIdle(false);
						isWalking = true;
					}
					else
					{
						p.getAuctionSprite().setIdle(true);
					}
				}
			}
		}
		// Remote limits come first, and then local players are clamped against them.
		calcCurrentLimitsRemote();

		/* Keep local players in limits */
		for (Player p : model.getLocalPlayers())
		{
			AuctionState state = p.getAuctionState();
			state.setTick(state.getTick(), limits, resource, p);
		}
		calcCurrentLimits();

		for (Player player : model.getLocalPlayers())
		{
			// If player is finished, act like no controls are down
			if (!model.getPhaseTimer().isStarted() || player.isFinishedAuction())
			{
				move(player, ActorSprite.Direction.None);
				continue;
			}

			int currentTick = player.getAuctionState().getTick();

			PlayerController controller = player.getController();
			for (int i = 0; i < Properties.mule.auctionSpeed; i++)
			{
				// Holding up and down together cancels out and counts as idle.
				if (controller.isUp() && !controller.isDown())
				{
					move(player, ActorSprite.Direction.North);
					isWalking = true;
				}
				else if (controller.isDown() && !controller.isUp())
				{
					move(player, ActorSprite.Direction.South);
					isWalking = true;
				}
				else
				{
					move(player, ActorSprite.Direction.None);
				}
			}

			// Limits are recomputed only if the tick actually changed. The timer slows only while
			// the player is inside the auction.
			if (currentTick != player.getAuctionState().getTick())
			{
				if (player.getAuctionState().isInAuction())
				{
					slowAuctionTimer();
				}
				calcCurrentLimits();
			}
		}

		/* Handle sound */
		if (isWalking)
		{
			sound.loopStepsAuction();
		}
		else
		{
			sound.stopStepsAuction();
		}

		// The server computes target limits and broadcasts everyone's state. Clients send only
		// their own players, and spectators send nothing.
		if (controller.isServer())
		{
			calcTargetLimits();

			sendTotalAuctionState();
		}
		else if (!model.getMyUser().isSpectator())
		{
			sendPlayerAuctionStates();
		}

		model.getPhaseTimer();
		// Land auctions keep whatever speed they have, and a paused timer is left untouched.
		if (!landAuction && !model.getPhaseTimer().isPaused()
				&& System.currentTimeMillis() >= auctionIncreaseSpeedTime)
		{
			model.getPhaseTimer().setSpeed(1.0f);
		}
	}

	/**
	 * Helper method to move local players up and down, and apply
	 * limits. Stops walking if not going (idle).
	 * @param player the player to move
	 * @param direction the direction to move
	 */
	private void move(final Player player, final ActorSprite.Direction direction)
	{
		AuctionLimits limits = model.getAuction().getCurrentLimits();
		AuctionState state = player.getAuctionState();
		if (direction == ActorSprite.Direction.North)
		{
			player.getAuctionSprite().setIdle(false);
			state.setTick(state.getTick() + 1, limits, resource, player);
		}
		else if (direction == ActorSprite.Direction.South)
		{
			player.getAuctionSprite().setIdle(false);
			state.setTick(state.getTick() - 1, limits, resource, player);
		}
		else
		{
			player.getAuctionSprite().setIdle(true);
			state.setTick(state.getTick(), limits, resource, player);
		}
		// Keeps the target equal to the actual local position, so the local player's target never
		// lags behind it.
		player.getTargetAuctionState().setState(state.isInAuction(), state.getTick());
	}

	/**
	 * Sends the total auction state (if needed) in update
	 */
	@Override
	public void sendTotalAuctionState()
	{
		final long currentFrame = controller.getFrame();
		// Sends at most once per interval of frames. For example, with an interval of 5 and the
		// last send at frame 100, the next send happens at frame 105. A stored frame of 0 forces a
		// send.
		if (currentFrame - lastSendAuctionStateFrame < Properties.mule.sendAuctionStateInterval)
		{
			return;
		}
		boolean finished = true;
		ArrayList<UDPMessage.TotalAuctionStateMessage.PlayerAuctionState> states =
		        new ArrayList<UDPMessage.TotalAuctionStateMessage.PlayerAuctionState>(4);
		for (Player p : model.getPlayers())
		{
			AuctionState state;
			// Local players report their actual state. Remote players report the target most
			// recently received for them.
			if (model.getLocalPlayers().contains(p))
			{
				state = p.getAuctionState();
			}
			else
			{
				state = p.getTargetAuctionState();
			}
			states.add(new UDPMessage.TotalAuctionStateMessage.PlayerAuctionState(
			        p.getUserNumber(),
			        state.getTick(),
			        state.isInAuction(),
			        p.getAvatar().isWalking()));

			// True only if every player has finished. This is also true when there are no players.
			finished &= p.isFinishedAuction();
		}
		totalStateSequence++;
		UDPMessage.TotalAuctionStateMessage message = new UDPMessage.TotalAuctionStateMessage(
		        auctionId,
		        totalStateSequence,
		        states,
		        finished);
		model.getMyPlayer().sendToOthers(controller.getClient(), message);
		lastSendAuctionStateFrame = currentFrame;
	}

	/**
	 * Applies a total auction state message to the model
	 * @param message the message to apply
	 */
	@Override
	public void apply(final UDPMessage.TotalAuctionStateMessage message)
	{
		// Duplicate and out-of-order packets are dropped. This check runs before the auction id
		// check.
		if (message.sequenceNumber <= totalStateSequence)
		{
			return;
		}
		// A newer auction id is accepted here. Only older ones are discarded.
		if (message.auctionId < auctionId)
		{
			logger.warning("Throwing away total state for old auction");
			return;
		}
		totalStateSequence = message.sequenceNumber;
		for (UDPMessage.TotalAuctionStateMessage.PlayerAuctionState s : message.playerStates)
		{
			Player p = model.getPlayer(s.userNumber);
			if (p == null)
			{
				logger.severe("No player with user number " + s.userNumber);
				// States earlier in the list stay applied. Later states and the finished flag are
				// skipped.
				return;
			}
			AuctionState target = p.getTargetAuctionState();
			target.setState(s.inAuction, s.tick);
			target.setWalking(s.isWalking);
		}

		// If finished, tell all players for game end logic. Note that this
		// code does the same thing as apply for player auction state message.
		// Might want to merge this code together
		if (message.allPlayersFinished)
		{
			for (Player p : model.getPlayers())
			{
				p.setFinishedAuction(true);
			}
		}
	}

    /**
     * Request that we send out our auction state ASAP
     */
    @Override
    public void requestSendMyAuctionState()
    {
        // By setting lastSendAuctionStateFrame to 0, it forces an update on next update()
        lastSendAuctionStateFrame = 0;
    }

	/**
	 * Sends the player auction states for local players. Also updates local
	 * players shown states when they are updated.
	 */
	private void sendPlayerAuctionStates()
	{
		// Only send if enough time has passed
		final long currentFrame = controller.getFrame();
		// Shares the send timestamp with sendTotalAuctionState and requestSendMyAuctionState.
		if (currentFrame - lastSendAuctionStateFrame < Properties.mule.sendAuctionStateInterval)
		{
			return;
		}

		// Send the auction state of all local players
		for (Player p : model.getLocalPlayers())
		{
			AuctionState state = p.getAuctionState();

			PlayerState playerState = playerStateSequence.get(p);
			// The number is incremented for each send, so the server can discard reordered
			// packets.
			playerState.stateSequenceNumber++;
			p.sendToServer(
			        controller.getClient(),
			        new UDPMessage.PlayerAuctionStateMessage(
			                auctionId,
			                playerState.stateSequenceNumber,
			                transactionCount,
			                p.getAuctionTeleportCount(),
			                state.getTick(),
			                state.isInAuction(),
			                p.getAvatar().isWalking(),
			                p.isFinishedAuction()));
		}
		lastSendAuctionStateFrame = currentFrame;
	}

	/**
	 * Applies a player auction state message to the model
	 * @param message the message to apply
	 */
	@Override
	public void apply(
	        final UDPMessage.PlayerAuctionStateMessage message,
	        final AuctionController.TransactionCountCallback callback)
	{
		// Only server needs to apply these
		if (!controller.isServer())
		{
			return;
		}

		Player p = model.getPlayer(message.getUserNumber());
		// The server's own player is driven locally, so an echo of it must not overwrite that
		// state.
		if (p == model.getMyPlayer())
		{
			logger.warning("Skipping PlayerAuctionStateMessage for my own player");
			return;
		}

		// Make sure state is newer than current one
		PlayerState playerState = playerStateSequence.get(p);
		if (message.sequenceNumber <= playerState.stateSequenceNumber)
		{
			return;
		}
		if (message.auctionId < auctionId)
		{
			logger.warning("Throwing away player state for old auction");
			return;
		}
		// The sequence number is recorded before the teleport check, so a message rejected below
		// still advances it.
		playerState.stateSequenceNumber = message.sequenceNumber;

		// A lower teleport count means the message predates a teleport already applied, so it is
		// ignored. A higher count is logged but still applied.
		if (message.teleportCount < p.getAuctionTeleportCount())
		{
			return;
		}
		else if (message.teleportCount > p.getAuctionTeleportCount())
		{
			logger.warning("PlayerAuctionState user " + message.getUserNumber() +
			        " has teleport count (" + message.teleportCount +
			        ") bigger than expected (" + p.getAuctionTeleportCount() + ")");
		}

		if (p.getAuctionTransactionCount() != message.transactionCount)
		{
			p.setAuctionTransactionCount(message.transactionCount);
			// The callback fires only when the count changes.
			callback.playerTransactionCount();
		}

		// Then set targets
		AuctionState target = p.getTargetAuctionState();
		target.setWalking(message.isWalking);
		if (target.getTick() != message.tick || target.isInAuction() != message.inAuction)
		{
			// The target is clamped against the target limits, and those limits are recomputed
			// only on a change.
			target.setState(message.inAuction, message.tick, model.getAuction().getTargetLimits(), resource, p);
			calcTargetLimits();
		}

		// If finished, mark the player as finished for game end logic
		if (message.isFinished)
		{
			// This only ever sets the flag. begin() is what clears it.
			p.setFinishedAuction(true);
		}
	}

	/**
	 * Calculate the target limits and clamp the targets to be after the limits
	 */
	private void calcTargetLimits()
	{
		final Auction auction = model.getAuction();
		auction.getTargetLimits().calcBuyAndSellTicks(
		        resource,
		        model.getShop(),
		        auction.getBuyers(),
		        auction.getSellers(),
		        true,
		        true);
	}

	@Override
	protected void onEnd()
	{
		// onBegin repopulates the map for the next auction.
		playerStateSequence.clear();
	}

}
