package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.AvatarController;
import com.ralriren.mule.controller.TargetPlayerController;
import com.ralriren.mule.model.Actor;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Collidable;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.CollisionResolver;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.Transition;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The controller responsible for the running of the land rush phase.
 */
public class LandRushPhase extends PhaseController {
	private static final Logger logger = Logger.getLogger("mule");

	private ArrayList<Actor> actors = new ArrayList<Actor>();
	private AvatarController avatarController = new AvatarController();
	private CollisionDetector collisionDetector;
	private CollisionResolver.AvatarWallCollision avatarWallCollision = new CollisionResolver.AvatarWallCollision();
	private TreeMap<Integer, TargetPlayerController> returnToShopControllers = new TreeMap<Integer, TargetPlayerController>();
	private CollisionDetector returnToShopDetector = new CollisionDetector(null, null, new ReturnToShopCallback());
	private boolean returningToShop;
	private boolean freeTiles;

	// where players start at the end of land rush
	private static final Vec2[] shopStartPositions = new Vec2[] {
		new Vec2(102, 178),
		new Vec2(186, 178),
		new Vec2(254, 178),
		new Vec2(339, 178),
	};
	
	/**
	 * Wait before ending phase after time is up
	 * to allow other players to see what has been
	 * claimed
	 */
	private Timer claimWaitTimer = new Timer() {
		@Override
		public void finished() {
			model.getDevelopment().getCurrentPlayer().getAvatar().clearPositions();

			// After the last player's turn everyone walks back to the shop; otherwise land rush
			// restarts for the next player.
			if (model.getDevelopment().isLastPlayer()) {
				returnToShop();
			} else {
				// begin the next land rush phase
				model.setNextPhase(Phase.LAND_RUSH);
				// The phase changes only once the ready messages from the local users arrive.
				goToNextPhase();
			}
		}
	};
	
	private Timer skipPhaseTimer = new Timer() {
		@Override
		public void finished() {
			returnToShop();
		}
	};
	
	private Timer endPhaseTimer = new Timer() {
		@Override
		public void finished() {
			model.setNextPhase(Phase.DEVELOPMENT);
			goToNextPhase();
		}
	};
	
	/**
	 * Initializes the phase. Finds a player who needs to claim land, 
	 * resets player properties, and initializes timers.
	 */
	public void begin() {
		final PlanetMap map = model.getMap();

		model.getCountdown().reset();
		model.getPhaseTimer().reset();
		claimWaitTimer.reset();
		endPhaseTimer.reset();
		returningToShop = false;
		
		// initialize land rush
		if (model.getLandRush().init(model)) {
			model.getDevelopment().setPlayerOrder();
			
			// resets a flag for all players which tells if they have a tile to claim
			for (Player player : model.getPlayers()) {
				player.hasClaimedLand = false;
				final Avatar avatar = player.getAvatar();
				avatar.setInShop(true);
				avatar.clearPositions();
			}
		}

		// check if we only have a single player left to develop
		if (model.getGameInfo().isSingleDevelopment()) {
			// get the single player to develop
			final Player player = model.getDevelopment().nextPlayer();
			logger.info("Next player to develop is: " + player.toString());

			// put avatar of player just below shop ready for immediate development
			positionAvatar(player, ActorSprite.Direction.South, model.getMap());
			// Food for the round is used when the player's turn starts.
			player.useFood(model.getRound());

			// start development immediately
			model.forceUsersReady();
			model.setNextPhase(Phase.DEVELOPMENT);

		} else {

			// check for free tiles
			freeTiles = false;
			for (int x=0; x<map.getXSize(); x++) {
				for (int y=0; y<map.getYSize(); y++) {
					final PlanetTile tile = map.getTile(x,y);
					// A shop tile never counts as free, even without an owner.
					if (tile.getType() != PlanetTile.PlanetTileType.Shop && tile.getOwner() == null) {
						freeTiles = true;
						break;
					}
				}
			}

			// Avatars of players who already claimed are kept in actors so they stay drawn; end()
			// empties the list.
			for (Player player : model.getPlayers()) {
				if (player.hasClaimedLand) {
					actors.add(player.getAvatar());
				}
			}
			
			// add avatar in proper place for claiming for current player
			if (freeTiles) {
				final Player player = model.getDevelopment().nextPlayer();
				logger.info("Next player for land rush is: " + player.toString());
	
				// put avatar of player just below shop ready for land rush
				positionAvatar(player, ActorSprite.Direction.South, model.getMap());
				player.useFood(model.getRound());
				actors.add(player.getAvatar());
	
				final CollisionDetector.CollisionSet avatarSet = new CollisionDetector.CollisionSet();
				avatarSet.add(player.getAvatar());
	
				final CollisionDetector.CollisionSet wallSet = new CollisionDetector.CollisionSet();
				wallSet.addAll(map.getBoundaryCollision());
				wallSet.addAll(map.getShopCollision());
	
				collisionDetector = new CollisionDetector(avatarSet, wallSet, avatarWallCollision);
	
				// start a countdown before the player may move
				final float countdownStart = Properties.mule.landRushPause + Properties.mule.landRushCountdown;
				model.getCountdown().start(countdownStart, controller.getClient());
				view.getSoundPlayer().trackCountdown(model.getCountdown(), (int)Properties.mule.landRushCountdown);

				view.fadeTerminalMessage();
				view.getGlobalBlinker().setVisible(true);
				view.getSoundPlayer().playBeginPhase();

			} else {
				// At 0.02 per update, this is 100 updates before returnToShop runs.
				skipPhaseTimer.start(2);
				view.setTerminalMessage("NO FREE TILES");
			}
			
			view.setTitle("LAND RUSH #" + model.getRound());
		}
	}

	/**
	 * @see PhaseController#update(GameInput)
	 */
	public void update(GameInput input) {

		final Player currentPlayer = model.getDevelopment().getCurrentPlayer();
		final Client client = controller.getClient();
		final PlanetMap map = model.getMap();
		final SoundPlayer soundPlayer = view.getSoundPlayer();


		final boolean isLocalPlayer = model.getLocalPlayers().contains(currentPlayer);

		if (skipPhaseTimer.isStarted()) {
			skipPhaseTimer.tick(0.02F);

		} else if (!claimWaitTimer.isFinished()) {
			if (isLocalPlayer) {

				// update the current player (when phase timer is started -- player is allowed to start moving)
				if (model.getPhaseTimer().isStarted() && !currentPlayer.hasClaimedLand) {
					avatarController.update(currentPlayer.getAvatar(), currentPlayer.getController(), map, soundPlayer);
					collisionDetector.checkCollisions();

					// send the avatar's position
					avatarController.sendPosition(currentPlayer, client, controller.getFrame());

					// claim land if `action` pressed on current player
					if (currentPlayer.getController().isActionButtonPressed()) {
						final Vec2 position = currentPlayer.getAvatar().getPosition();
						if (claimLand(currentPlayer, position.x, position.y)) {
							// Only successful claims are sent; receivers replay them through
							// apply(TCPMessage.ActionMessage) at the same position.
							currentPlayer.sendToOthers(client, new TCPMessage.ActionMessage(controller.getFrame(), position.x, position.y, false));
						}
					}

				} else {
					avatarController.update(currentPlayer.getAvatar(), null, map, soundPlayer);
				}

			} else {
				avatarController.update(currentPlayer.getAvatar(), currentPlayer.getController(), map, soundPlayer);
			}
		}
		

		if (returningToShop) {
			for (Player player : model.getPlayers()) {
				final Avatar avatar = player.getAvatar();
				if (avatar.isInShop()) {
					// update without any controller
					avatarController.update(avatar, null, map, null);
				} else {
					// update with controller
					final TargetPlayerController controller = returnToShopControllers.get(player.getUserNumber());
					// Avatars outside the shop are steered toward the shop center and tested
					// against the shop collision each update.
					controller.update();
					avatarController.update(player.getAvatar(), controller, map, null);
					returnToShopDetector.checkCollisions();
				}
			}
		}
		
		claimWaitTimer.tick(0.02F);
		endPhaseTimer.tick(0.02F);
	}

	/**
	 * @see PhaseController#apply(TCPMessage.ActionMessage)
	 */
	public void apply(final TCPMessage.ActionMessage action) {
		final Player player = model.getPlayer(action.getUserNumber());
		if (player != null) {
			claimLand(player, action.posX, action.posY);
		}
	}

	/**
	 * Helper method that claims land (or makes sound if failed). 
	 * Stops the phase timer when the claim succeeds.
	 * 
	 * @param player the player who wants to claim the land
	 * @param x the x position of the tile
	 * @param y the y position of the tile
	 * @return if successful
	 */
	private boolean claimLand(final Player player, final float x, final float y) {
		if (model.claimLand(player, x, y)) {
			view.getSoundPlayer().playClaimLand();
			// A successful claim stops the phase timer, freezing the time left.
			model.getPhaseTimer().stop();
			return true;
		}
		view.getSoundPlayer().playButtonPressFailed();
		return false;
	}

	/**
	 * @see PhaseController#end()
	 */
	public Transition end() {
		// Cleared so the next begin() starts with no actors and no controllers.
		returnToShopControllers.clear();
		actors.clear();
		return null;
	}

	/**
	 * @see PhaseController#draw()
	 */
	public void draw() {
		final Player currentPlayer = model.getDevelopment().getCurrentPlayer();
		final PlanetMap map = model.getMap();

		view.getMapPainter().draw(map, model.getPlayers(), model.getMyPlayer());
		view.getActorPainter().draw(actors);
		view.getEffectPainter().draw();

		if (!skipPhaseTimer.isStarted()) {
			view.drawTimer(model.getPhaseTimer().getTime());

			final NetworkTimer countdown = model.getCountdown();
			if (!countdown.isFinished() && countdown.getTime() < Properties.mule.landRushCountdown) {
				view.setTerminalMessage(currentPlayer.getName() + " STARTS IN " + countdown.getTimeAsInteger());
			}
		}
	}

	/**
	 * @see PhaseController#apply(UDPMessage.PositionMessage) 
	 */
	public void apply(UDPMessage.PositionMessage position) {
		// Positions arriving after claimWaitTimer has finished are ignored.
		if (!claimWaitTimer.isFinished()) {
			avatarController.receivePosition(position, model);
		}
	}
	
	/**
	 * Helper method that places the player at a 
	 * starting position during land rush.
	 * 
	 * @param player the player to position
	 * @param direction the direction enum
	 * @param map the current map
	 */
	private void positionAvatar(final Player player, final ActorSprite.Direction direction, final PlanetMap map) {
		// Direction None leaves the avatar where it is.
		if (direction == ActorSprite.Direction.None) {
			return;
		}

		// The first tile named "shop" is the reference, so at least one must exist.
		final PlanetTile[] shoptiles = map.getTilesByName("shop", new PlanetTile[0]);
		float x = shoptiles[0].getCenter().x;
		float y = shoptiles[0].getCenter().y;

		final float shopDistance = 8;

		final Avatar avatar = player.getAvatar();
		switch (direction) {
		// The offset is 32 + 8 = 40 from the shop center; South adds to y, placing the avatar
		// below the shop.
		case North:		y -= 32+shopDistance; break;
		case South:		y += 32+shopDistance; break;
		case East:		x += 32+shopDistance; break;
		case West:		x -= 32+shopDistance; break;
		}

		avatar.clearPositions();
		avatar.setPosition(x, y);
		avatar.setInShop(false);
		avatar.setDirection(direction);
		avatar.stopWalking();
	}

	/**
	 * @see PhaseController#timerFinished(NetworkTimer)
	 */
	public void timerFinished(final NetworkTimer timer) {
		if (timer == model.getCountdown()) {
			// the land rush starts
			model.getPhaseTimer().start(Properties.mule.landRushTime, controller.getClient());
			view.getSoundPlayer().playCountdownGo();
			view.setTerminalMessage("GO!", 0.5f);

		} else if (timer == model.getPhaseTimer()) {

			final Player currentPlayer = model.getDevelopment().getCurrentPlayer();
			// Marking the player as done when time runs out stops further input in update().
			if (!currentPlayer.hasClaimedLand) {
				view.setTerminalMessage("TIME UP!", 2.0f);
				currentPlayer.hasClaimedLand = true;
			}

			// wait some time before starting new phase such that others can see the claimed tile
			claimWaitTimer.start(Properties.mule.landRushClaimWait);
		}
	}

	private void returnToShop() {
		// If every avatar is already in the shop, checkAllInShop has placed them and started
		// endPhaseTimer, so no walk back is set up.
		if (!checkAllInShop()) {
			returningToShop = true;
	
			final CollisionDetector.CollisionSet collisionSet = new CollisionDetector.CollisionSet();
			for (Player player : model.getPlayers()) {
				final Avatar avatar = player.getAvatar();
				collisionSet.add(avatar);
				final TargetPlayerController controller = new TargetPlayerController(avatar);
				// Keyed by user number, the key update() uses for lookup.
				returnToShopControllers.put(player.getUserNumber(), controller);
				controller.addTarget(model.getMap().getShopCenter());
			}
			returnToShopDetector.setCollisionSetA(collisionSet);
			returnToShopDetector.setCollisionSetB(model.getMap().getShopCollision());
			
			view.getSoundPlayer().loopStepsMap();
		}
	}

	/**
	 * Check all players are in the shop. Will also revert the changes so, that all players are in their correct shop positions.
	 * 
	 * @return true if all players are in the shop
	 */
	private boolean checkAllInShop() {
		boolean allInShop = true;
		for (Player player : model.getPlayers()) {
			if (!player.getAvatar().isInShop()) {
				allInShop = false;
				break;
			}
		}
		
		if (allInShop) {
			// revert the changes
			for (Player player : model.getPlayers()) {
	
				final Avatar avatar = player.getAvatar();
	
				if (avatar == player.getAvatar()) {
					// Slots fill from the end of the array: with 4 slots and 2 players, rank 1
					// gets index 2 and rank 2 gets index 3. Rank must lie between 1 and the player
					// count.
					int posIndex = (shopStartPositions.length-model.getPlayers().size()) + player.getRank() - 1;
					avatar.setPosition(shopStartPositions[posIndex]);
				}

				// make sure player becomes undefeated at any case
				player.hasClaimedLand = true;
			}
			view.getSoundPlayer().stopStepsMap();
			avatarController.stop(view.getSoundPlayer());
			// After 2 seconds endPhaseTimer moves the game to DEVELOPMENT.
			endPhaseTimer.start(2);
			returningToShop = false;
		}
		
		return allInShop;
	}

	/**
	 * Helper method that sends ready-to-continue message to all local users
	 */
	private void goToNextPhase() {
		for (User user : model.getLocalUsers()) {
			user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
		}
	}

	private class ReturnToShopCallback implements CollisionDetector.CollisionCallback {
		@Override
		public void collision(Collidable collidableA, Collidable collidableB, CollisionDetector.CollisionResult result) {
			final Avatar avatar = (Avatar)collidableA;
			avatar.setInShop(true); // do this so it is not checked again
			// Removing the avatar from actors stops it being drawn once it reaches the shop.
			actors.remove(avatar);
			
			// Each arrival rechecks; the last avatar to arrive ends the walk back.
			checkAllInShop();
		}
	}
}
