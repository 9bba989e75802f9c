/*
 * Runs the land grant round: a frame steps over the map's ownable tiles one by one, and each
 * player may claim one tile by pressing the action button while that tile's countdown runs. The
 * server waits until no AI is thinking and then broadcasts a synchronized ContinueMessage. Its
 * start timer then computes roundtripFrames and broadcasts LandGrantStartMessage, which moves
 * every peer onto the first tile. Local presses send LandClaimMessage to the server, which keeps
 * the best claim, grants it after half the roundtrip and broadcasts LandGrantContinueMessage; with
 * no claim, it advances once every remote player has reported a time-out. When no tiles remain,
 * the outro timer hands over to the land auction.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.LandGrant;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.network.TCPMessage.ContinueMessage;
import com.ralriren.mule.network.TCPMessage.LandClaimMessage;
import com.ralriren.mule.network.TCPMessage.LandGrantContinueMessage;
import com.ralriren.mule.network.TCPMessage.LandGrantStartMessage;
import com.ralriren.mule.network.TCPMessage.LandGrantedMessage;
import com.ralriren.mule.network.TCPMessage.ReadyMessage;
import com.ralriren.mule.network.TCPMessage.SynchronizedMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.LandPingEffect;
import com.ralriren.mule.view.Transition;

import java.util.HashMap;
import java.util.logging.Logger;

public final class LandGrantPhase extends PhaseController {

private static Logger logger = Logger.getLogger("mule");

/**
 * Frames allowed for messages to cross the network plus grace frames; set by the server's start
 * timer and copied from LandGrantStartMessage on every peer.
 */
private int roundtripFrames;
private boolean startedCountdown;
/**
 * Frames left to claim the current tile; 0 means claiming is closed locally, and -1 is the value
 * before the first tile.
 */
private int tileTimer;
/**
 * Frames to wait after claiming closes before moving to a newer tile the server has allowed.
 */
private int graceTimer;
/**
 * Counts frames spent waiting for the server's permission after the grace period; it is only
 * logged and reset.
 */
private int overTime;

/**
 * Highest tile index the server has allowed everyone to continue to; a tile is left only once this
 * exceeds the current index.
 */
private int globalTileIndex;
/**
 * Tile of the latest local press or accepted claim; when it equals the current tile, a claim is
 * pending there.
 */
private int claimTile;
private Player claimPlayer;
/**
 * Remaining tileTimer frames when the accepted claim was made, so a higher value is an earlier
 * press.
 */
private int claimTime;
/**
 * Server frames left before the pending claim is granted; -1 when no claim is pending.
 */
private int acceptClaimTimer;
/**
 * Server-side record of which remote players have reported the current tile as not claimed.
 */
private HashMap<Player, Boolean> readyPlayers = new HashMap<Player, Boolean>();

@Override
public void begin()
{
	PlanetMap map = model.getMap();
	LandGrant landGrant = model.getLandGrant();
	landGrant.begin(map);
	roundtripFrames = 0;
	startedCountdown = false;
	tileTimer = -1;
	graceTimer = 0;
	overTime = 0;
	globalTileIndex = -1;
	claimTile = -1;
	clearClaimStatus();
	clearPlayersReady();
	model.getDevelopment().setPlayerOrder();
	// With nothing to grant, the phase ends at once and the timers below are not reset.
	if (!landGrant.hasNextTile()) {
		// no land ownable
		goToNextPhase();
		return;
	}
	for (Player player : model.getPlayers()) {
		player.hasClaimedLand = false;
	}
	view.setTitle("Land Grant #" + model.getRound());
	view.setTerminalMessage("Press your Button to select a Plot");
	startBellTimer.reset();
	startTimer.reset();
	outroTimer.reset();
}

@Override
public void draw()
{
	PlanetMap map = model.getMap();
	view.getMapPainter().draw(map, model.getPlayers(), model.getMyPlayer());
	view.getEffectPainter().draw();
	int tileIndex = model.getLandGrant().getTileIndex();
	// Grace look once the local countdown has ended without a local claim on this tile.
	boolean landGrabGrace = (tileTimer == 0) && claimTile != tileIndex;
	view.getLandGrantPainter().draw(landGrabGrace);
}

private Timer startBellTimer = new Timer()
{
	@Override
	public void finished()
	{
		SoundPlayer.get().playBeginPhase();
	}
};

private Timer startTimer = new Timer()
{
	@Override
	public void finished()
	{
		if (controller.isServer()) {
			int maxSafeRoundtrip = controller.getServer().getMaxSafeRoundtrip();
			int landGrantGraceFrames = Properties.mule.landGrantGraceFrames;
			// Converts the millisecond roundtrip to frames and adds the grace frames: 10 grace
			// frames, 200 ms and 60 frames per second give 10 + 12000 / 1000 = 22. Multiplying
			// before dividing keeps integer precision.
			roundtripFrames = landGrantGraceFrames + maxSafeRoundtrip * Properties.mule.framesPerSecond / 1000;
			logger.info("Land grant roundtrip " + maxSafeRoundtrip + "ms, "
				+ roundtripFrames + " frames (" + landGrantGraceFrames + " grace frames)");
			LandGrantStartMessage message = new LandGrantStartMessage(roundtripFrames);
			SynchronizedMessage sm = new SynchronizedMessage(message);
			controller.getClient().sendTCP(sm);
		}
	}
};

@Override
public void timerFinished(NetworkTimer timer)
{
}

@Override
public void apply(ContinueMessage continueMessage)
{
	float landGrantCountdown = Properties.mule.landGrantCountdown;
	// The bell goes off one time unit before the countdown ends.
	startBellTimer.start(landGrantCountdown - 1);
	startTimer.start(landGrantCountdown);
	startedCountdown = true;
}

@Override
public void apply(LandGrantStartMessage message)
{
	LandGrant landGrant = model.getLandGrant();
	// Clients take the server's value here; moveToNextTile then uses it as the first tile's grace
	// period.
	roundtripFrames = message.roundtripFrames;
	if (landGrant.isStarted()) {
		logger.warning("Land grant has already started!");
	} else {
		logger.info("Starting land grant");
		moveToNextTile();
	}
}

@Override
public void update(GameInput input)
{
	LandGrant landGrant = model.getLandGrant();
	// While the outro runs, nothing else updates.
	if (outroTimer.isStarted()) {
		outroTimer.tick(Properties.mule.delta);
		return;
	} else if (landGrant.isStarted()) {
		// Server only: a pending claim on the current tile is granted once acceptClaimTimer runs
		// down, and everyone is then told to continue past it.
		if (controller.isServer() && claimPlayer != null && acceptClaimTimer > 0
				&& claimTile == landGrant.getTileIndex()) {
			acceptClaimTimer--;
			if (acceptClaimTimer == 0) {
				LandGrantedMessage lgm = new LandGrantedMessage(claimPlayer.getUserNumber(), landGrant.getTileIndex());
				controller.getClient().sendTCP(lgm);
				LandGrantContinueMessage message = new LandGrantContinueMessage(claimTile + 1);
				SynchronizedMessage sm = new SynchronizedMessage(message);
				controller.getClient().sendTCP(sm);
				tileTimer = 0;
				clearClaimStatus();
			}
		}
		if (tileTimer > 0) {
			tileTimer--;
			if (tileTimer == 0) {
				// At time-out the server checks readiness itself, while a client sends a no-claim
				// message with time 0 for each of its local players.
				if (controller.isServer()) {
					checkReadyPlayers();
				} else {
					for (Player player : model.getLocalPlayers()) {
						int tileIndex = landGrant.getTileIndex();
						LandClaimMessage lcm = new LandClaimMessage(0, tileIndex, false);
						player.sendToServer(controller.getClient(), lcm);
					}
				}
			}
		} else {
			// Grace countdown, floored at 0; after it, the tile changes only once the server has
			// allowed a higher index, and until then the waiting frames build up as overtime.
			graceTimer = Math.max(0, graceTimer - 1);
			if (graceTimer == 0) {
				if (globalTileIndex > landGrant.getTileIndex()) {
					moveToNextTile();
				} else {
					overTime++;
				}
			}
		}
		// A local player who has not claimed land yet may press during the countdown; the claim
		// carries the frames still left, so the server can order the presses.
		boolean claim = false;
		for (Player player : model.getLocalPlayers()) {
			if (player.getController().isActionButtonDown()) {
				if (!player.hasClaimedLand && tileTimer > 0) {
					landPing(player);
					int tileIndex = landGrant.getTileIndex();
					player.sendToServer(controller.getClient(), new LandClaimMessage(tileTimer, tileIndex, true));
					claimTile = tileIndex;
					claim = true;
					logger.info("Sending claim tile " + tileIndex + " from " + player.toString());
				}
			}
		}
		// A press closes the local countdown, so no time-out message is sent for this tile.
		if (claim) {
			tileTimer = 0;
		}
	} else if (!startedCountdown) {
		// The server holds the start until no AI reports thinking; startedCountdown prevents a
		// second broadcast.
		if (controller.isServer()) {
			boolean aiThinking = false;
			for (AbstractAI ai : model.getAiSystem().getAIs()) {
				if (ai.isThinking()) {
					aiThinking = true;
					break;
				}
			}
			if (!aiThinking) {
				startedCountdown = true;
				SynchronizedMessage message = new SynchronizedMessage(new ContinueMessage());
				controller.getClient().sendTCP(message);
			}
		}
	} else {
		startBellTimer.tick(Properties.mule.delta);
		startTimer.tick(Properties.mule.delta);
	}
}

private void clearClaimStatus()
{
	claimPlayer = null;
	claimTime = -1;
	acceptClaimTimer = -1;
}

@Override
public void apply(LandClaimMessage message)
{
	Player player = model.getPlayer(message.getUserNumber());
	// Messages from unknown users are ignored.
	if (player == null) {
		return;
	}
	if (message.claimed && !player.hasClaimedLand) {
		int tileIndex = model.getLandGrant().getTileIndex();
		// Claims are dropped when they name an earlier tile, a tile the server already let
		// everyone pass, a press later than the current claim, or a tie whose rank is lower than
		// the current claimer's.
		if (message.tileIndex < tileIndex) {
			logger.info("Old claim tile " + message.tileIndex + " from " + player + " current is " + tileIndex);
		} else if (message.tileIndex < globalTileIndex) {
			logger.info("Claim tile " + message.tileIndex + " from " + player
				+ " came after allowing players to continue to tile " + globalTileIndex);
		} else if (message.time < claimTime) {
			logger.info("Claim " + player + " time " + message.time
				+ " didn't happen before the current claim " + claimTime);
		} else if (message.time == claimTime && claimPlayer != null
				&& player.getRank() < claimPlayer.getRank()) {
			logger.info("Claim happend at same time but player " + player
				+ " has better rank " + player.getRank()
				+ " than current claimer " + claimPlayer.getRank());
		} else {
			if (claimPlayer == null) {
				// Only the first claim starts the acceptance delay of half the roundtrip, so 22
				// frames give 11; later, better claims replace the claimer without restarting it.
				acceptClaimTimer = (roundtripFrames / 2);
			}
			claimTile = message.tileIndex;
			claimPlayer = player;
			claimTime = message.time;
			logger.info(player + " claims tile " + claimTile + " at time " + message.time);
			// claim is new, so mark players as not ready
			clearPlayersReady();
		}
	}
	// A message for a tile other than the pending claim counts as that player's time-out report; a
	// pending claim on this tile keeps every player unready.
	if (claimTile != message.tileIndex) {
		readyPlayers.put(player, true);
		checkReadyPlayers();
	}
}

@Override
public void userRemoved(User user)
{
	// A departing user may have been the last one the server was waiting for.
	checkReadyPlayers();
}

/**
 * Advances only when no claim is pending on the current tile, the local countdown is over and
 * every remote player has reported ready; it then allows the next index, tells the other peers and
 * returns true.
 */
private boolean checkReadyPlayers()
{
	int tileIndex = model.getLandGrant().getTileIndex();
	if (claimTile == tileIndex) {
		// a player has claimed the tile
		// do not notify receipt until player is accepted
		return false;
	}
	if (tileTimer > 0) {
		// time has not run out yet
		return false;
	}
	for (Player player : model.getRemotePlayers()) {
		Boolean ready = readyPlayers.get(player);
		// everyone needs to have sent me time-out message for no claim
		if (ready == null || !ready.booleanValue()) {
			return false;
		}
	}
	// all remote players are ready, tell the others to continue
	globalTileIndex = tileIndex + 1;
	LandGrantContinueMessage lgc = new LandGrantContinueMessage(globalTileIndex);
	controller.getClient().sendTcpToOthers(lgc);
	clearPlayersReady();
	return true;
}

/**
 * Marks every remote player as not ready; a player missing from the map also counts as not ready.
 */
private void clearPlayersReady()
{
	for (Player player : model.getRemotePlayers()) {
		readyPlayers.put(player, false);
	}
}

@Override
public void apply(LandGrantedMessage message)
{
	Player player = model.getPlayer(message.claimUserNumber);
	LandGrant landGrant = model.getLandGrant();
	// A grant for a newer tile first moves this peer forward by one tile.
	if (message.tileIndex > landGrant.getTileIndex()) {
		logger.info("Land granted for later tile " + message.tileIndex
			+ ", my current " + landGrant.getTileIndex() + ". Skipping ahead.");
		moveToNextTile();
	}
	PlanetTile tile = landGrant.getTile();
	model.claimLand(player, tile);
	SoundPlayer.get().playClaimLand();
	logger.info(player + " is granted tile " + landGrant.getTileIndex() + ": " + tile);
	view.getLandGrantPainter().hideFrame();
	if (model.getLocalPlayers().contains(player)) {
		landPing(player);
	}
	// The terminal message fades once the grant finishes the round or goes to this machine's
	// player.
	if (landGrant.checkFinished(model.getPlayers()) || player == model.getMyPlayer()) {
		view.fadeTerminalMessage();
	}
	// this makes the tile timer move on immediately upon server accepting grant
	tileTimer = 0;
	graceTimer = 0;
	overTime = 0;
}

@Override
public void apply(LandGrantContinueMessage message)
{
	LandGrant landGrant = model.getLandGrant();
	// Older or repeated continues are only logged; a newer one, when the current tile is already
	// owned, closes claiming and waits landGrantClaimDuration frames before moving on.
	if (message.tileIndex > globalTileIndex) {
		globalTileIndex = message.tileIndex;
		if (!landGrant.isStarted()) {
			logger.warning("Land grant has not started!");
		} else if (landGrant.getTile().getOwner() != null) {
			tileTimer = 0;
			graceTimer = Properties.mule.landGrantClaimDuration;
			overTime = 0;
		}
	} else {
		logger.info("Received old land grant continue for tile " + message.tileIndex
			+ ", global index " + globalTileIndex
			+ ", my current " + landGrant.getTileIndex());
	}
}

private void moveToNextTile()
{
	LandGrant landGrant = model.getLandGrant();
	// Past the last tile the outro starts; otherwise the new tile gets a fresh claim countdown and
	// a grace period of roundtripFrames.
	if (!landGrant.hasNextTile()) {
		view.getLandGrantPainter().hideFrame();
		outroTimer.start(Properties.mule.landGrantOutro);
		SoundPlayer.get().playAuctionEnded();
	} else {
		landGrant.nextTile();
		PlanetTile tile = landGrant.getTile();
		view.getLandGrantPainter().moveFrameTo(tile);
		SoundPlayer.get().playMoveLandGrant();
		tileTimer = Properties.mule.landGrantPlotDuration;
		graceTimer = roundtripFrames;
		if (overTime > 0) {
			logger.info("Overtime: " + overTime);
			overTime = 0;
		}
	}
}

private void landPing(Player player)
{
	PlanetTile tile = model.getLandGrant().getTile();
	// Tiles are 64 pixels wide, so tile column 2 pings at 2.5 * 64 = 160 pixels, its centre.
	float pixelX = (tile.getPosX() + 0.5f) * 64;
	float pixelY = (tile.getPosY() + 0.5f) * 64;
	view.getEffectPainter().add(new LandPingEffect(player.getColorIndex(), pixelX, pixelY));
}

private Timer outroTimer = new Timer()
{
	@Override
	public void finished()
	{
		goToNextPhase();
	}
};

private void goToNextPhase()
{
	// Every player is marked as done, moved into the shop and dropped from the ready map; then
	// each local user signals ready with the current frame.
	for (Player player : model.getPlayers()) {
		player.hasClaimedLand = true;
		Avatar avatar = player.getAvatar();
		avatar.setInShop(true);
		avatar.setPosition(model.getShop().getStartLocation());
		readyPlayers.remove(player);
	}
	model.setNextPhase(Phase.LAND_AUCTION);
	for (User user : model.getLocalUsers()) {
		user.send(controller.getClient(), new ReadyMessage(controller.getFrame()));
	}
}

@Override
public Transition end()
{
	return null;
}

}
