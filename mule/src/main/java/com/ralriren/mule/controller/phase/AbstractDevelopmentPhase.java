/*
 * Runs one round's development phase, in which each player's avatar walks between the shop and the
 * planet map, buys and outfits M.U.L.E.s, assays, sells land, gambles or hunts the wampus until
 * the development timer runs out. beginDevelopment builds the collision detectors and one
 * PlayerControl per player in playerControls, which exists only until endDevelopment. When the
 * countdown NetworkTimer fires, timerFinished starts play. From then on each update call goes
 * through the abstract updateUsers, and updatePlayer advances one player by one numbered update
 * using either local input or commands queued by the apply methods. Finishing players, fleeing
 * M.U.L.E.s and the two outro timers all meet in startOutroIfDone, which hands over to
 * setNextPhase. Subclasses fill in the abstract hooks for input, drawing, shop view changes and
 * phase change.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.ai.PathFinder;
import com.ralriren.mule.ai.search.SearchAI;
import com.ralriren.mule.controller.DevelopmentMessenger;
import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.controller.TargetPlayerController;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.Actor;
import com.ralriren.mule.model.AssayBot;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.AvatarCommandStream;
import com.ralriren.mule.model.Collidable;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.CollisionResolver;
import com.ralriren.mule.model.LabItem;
import com.ralriren.mule.model.Mule;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transitionable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class AbstractDevelopmentPhase extends PhaseController {

    private Logger logger = Logger.getLogger("mule");

    /**
     * Focus player is the player whose point of view the camera is focused.
     */
    protected Player focusPlayer;

    /**
     * All six detectors are built in beginDevelopment with an empty first set; updatePlayer sets
     * the current player's avatarCollision as set A just before each checkCollisions, so one
     * detector serves every player in turn.
     */
    private CollisionDetector enterShopDetector;
    private CollisionDetector returnToShopDetector;
    private CollisionDetector exitShopDetector;
    private CollisionDetector wallDetector;
    private CollisionDetector boundaryDetector;
    private CollisionDetector enterStoreDetector;
    /**
     * Shared by the shop-wall and map-boundary detectors, which both just push the avatar out of
     * what it hit.
     */
    private CollisionResolver.AvatarWallCollision avatarWallCollision = new CollisionResolver.AvatarWallCollision();

    /**
     * Filled by prepareDrawActors and read by mapPainter and shopPainter, so prepareDrawActors has
     * to run before a draw for the lists to match the current frame.
     */
    private ArrayList<Actor> opaqueActorsShop = new ArrayList<Actor>();
    private ArrayList<Actor> opaqueActorsMap = new ArrayList<Actor>();
    private ArrayList<Actor> transparentActorsShop = new ArrayList<Actor>();
    private ArrayList<Actor> transparentActorsMap = new ArrayList<Actor>();

    /**
     * Null until showShop first changes the view, which is why update checks it before advancing
     * it.
     */
    private BlobbyTransition transition;
    /**
     * True while the camera shows the shop rather than the map; changed only through showShop so
     * the view pair and the transition stay in step.
     */
    private boolean showShop;

    /**
     * Per-player network and finish state, created in beginDevelopment and set to null in
     * endDevelopment; updatePlayer and the apply methods may only run in between.
     */
    private HashMap<Player, PlayerControl> playerControls;

    private WampusMenu wampusMenu = new WampusMenu();
    /**
     * Wall-clock time in milliseconds at which the next idle M.U.L.E. whinny may play for the
     * focus player.
     */
    private long nextMuleWhinny;
    private DevelopmentMessenger developmentMessenger = new DevelopmentMessenger();

    /**
     * Lockstep state for one player: every client advances each player through the same numbered
     * updates, and a remote player moves only when the command for its current update has arrived.
     */
    private static class PlayerControl {
        /**
         * -1 means nothing has been sent yet, so at update 0 framesSinceSent is 1.
         */
        public long sentCommandFrame = -1;
        /**
         * Last direction state sent to the other clients; the same object is handed to the command
         * stream and the target controller.
         */
        public PlayerControllerState buttonState;
        public AvatarCommandStream remoteCommands;
        public TargetPlayerController targetController;

        /** Number of updates processed for this player */
        public long update;

        /**
         * Set once the player's finish update is reached; from then on the avatar is steered by
         * targetController instead of input.
         */
        public boolean isFinished;
        /**
         * Starts from the player's own controller but can be switched to false on the server when
         * the stream runs out of commands.
         */
        public boolean isRemote; // Controlled remotely?
        public CollisionDetector.CollisionSet avatarCollision;

        /** Use remote commands when on update which is less than finishUpdate else ends the development */
        public long finishUpdate;

        /**
         * The target controller aims at the shop centre so that a finished avatar left on the map
         * walks itself back to the shop.
         */
        public PlayerControl(Player player, PlanetMap map) {
            buttonState = new PlayerControllerState();
            remoteCommands = new AvatarCommandStream(buttonState);
            targetController = new TargetPlayerController(player.getAvatar(), buttonState);
            targetController.addTarget(map.getShopCenter());
            avatarCollision = new CollisionDetector.CollisionSet();
            avatarCollision.add(player.getAvatar());

            update = 0;
            // -1 means no finish update is known yet; the local branch of updatePlayer or
            // apply(AvatarFinishMessage) sets it.
            finishUpdate = -1;
            isFinished = false;
            isRemote = player.getController().isRemote();
        }
    }

    /**
     * Resets each player's gamble and entered-store flags, puts every avatar at the shop's start
     * location and starts the networked countdown. The view starts on the map even though avatars
     * stand in the shop, and showShop stays false. timerFinished switches to the shop view once
     * the countdown ends.
     */
    protected void beginDevelopment(Player focusPlayer) {
        this.focusPlayer = focusPlayer;
        PlanetMap map = model.getMap();

        model.createWampus();
        // Sets the first reminder time.
        randomWhinnyTime();
        playerControls = new HashMap<Player, PlayerControl>();
        for (Player player : model.getPlayers()) {
            player.setGambled(false);
            player.setEnteredShop(false);

            Avatar avatar = player.getAvatar();
            avatar.setPosition(model.getShop().getStartLocation());
            avatar.getBigSprite().setAlwaysIdleSouth(true);
            playerControls.put(player, new PlayerControl(player, map));
        }
        model.getDevelopment().getDevelopmentTimer().reset();

        wampusMenu.hide();
        enterShopDetector = new CollisionDetector(null, map.getShopCollision(), new EnterShopCallback());
        returnToShopDetector = new CollisionDetector(null, map.getShopCollision(), new ReturnToShopCallback());
        exitShopDetector = new CollisionDetector(null, model.getShop().getExits(), new ExitShopCallback());
        wallDetector = new CollisionDetector(null, model.getShop().getWalls(), avatarWallCollision);
        boundaryDetector = new CollisionDetector(null, map.getBoundaryCollision(), avatarWallCollision);
        enterStoreDetector = new CollisionDetector(null, model.getShop().getAllStores(), new EnterStoreCallback());

        showShop = false;
        prevView = shopPainter;
        currentView = mapPainter;

        outroBlobTimer.reset();
        outroTimer.reset();

        // Countdown
        float developmentCountdown = Properties.mule.developmentCountdown;
        model.getCountdown().reset();
        // The countdown is started with the client, so it runs as a network timer and its end
        // reaches timerFinished.
        model.getCountdown().start(developmentCountdown, controller.getClient());
        SoundPlayer.get().trackCountdown(model.getCountdown(), (int) Properties.mule.developmentCountdown);

        view.setTitleEnabled(false);
        view.setTitle("Development #" + model.getRound());
        view.fadeTerminalMessage();
    }

    /**
     * Picks a delay uniformly between the min and max properties and adds it to the current time;
     * for example, with a min of 20000, a max of 40000 and nextFloat 0.25 the delay is 20000 +
     * 0.25 * 20000 = 25000 ms.
     */
    private void randomWhinnyTime() {
        long muleWhinnyTimeMax = Properties.mule.muleWhinnyTimeMax;
        long muleWhinnyTimeMin = Properties.mule.muleWhinnyTimeMin;
        long whinnyDelay = muleWhinnyTimeMin + (long) (view.getRandom().nextFloat() * (muleWhinnyTimeMax - muleWhinnyTimeMin));
        nextMuleWhinny = System.currentTimeMillis() + whinnyDelay;
    }

    /**
     * Runs once per frame in a fixed order: animations, whinny reminder, the subclass's user
     * updates, fleeing M.U.L.E.s, then the outro timers. Because the timers tick last, a timer
     * started during this frame does not advance until the next one.
     */
    @Override
    public final void update(GameInput input) {
        view.getArrowPainter().update(Properties.mule.delta);
        if (transition != null) {
            transition.update(Properties.mule.delta);
        }

        // The reminder plays only when the focus player owns a M.U.L.E. that is neither being
        // outfitted nor fleeing. A new time is drawn either way, so a missed reminder waits for
        // the next interval.
        if (System.currentTimeMillis() >= nextMuleWhinny) {
            Mule mule = focusPlayer.getAvatar().getMule();
            if (mule != null && !mule.isOutfitting() && !mule.isRunningAway()) {
                SoundPlayer.get().playMuleWhinny();
            }
            randomWhinnyTime();
        }

        updateUsers(input);

        // Move running away M.U.L.E.s and remove those that left the map
        for (int i = 0; i < model.getMules().size(); i++) {
            Mule mule = model.getMules().get(i);
            if (mule.isRunningAway()) {
                mule.update();

                if (mule.isOutsideMap()) {
                    model.removeMule(mule);
                    // Steps the index back so the element that shifted into the removed slot is
                    // not skipped.
                    i--;
                    startOutroIfDone();
                }
            }
        }

        outroBlobTimer.tick(Properties.mule.delta);
        outroTimer.tick(Properties.mule.delta);
    }

    protected abstract void updateUsers(GameInput input);

    /**
     * Advances one player by one numbered update. Nothing happens until the development timer has
     * started. A remote player moves only when the command for control.update is queued. A local
     * player's changed input is broadcast under the same update number, so every client replays
     * the same moves. control.update grows only at the end of a frame that was actually simulated.
     */
    public void updatePlayer(Player player) {
        PlayerControl control = playerControls.get(player);
        Avatar avatar = player.getAvatar();
        Timer developmentTimer = model.getDevelopment().getDevelopmentTimer();

        if (!control.isFinished) {
            if (!developmentTimer.isStarted()) {
                return;
            }
            PlayerController controller = null;
            if (control.isRemote) {
                AvatarCommandStream remoteCommands = control.remoteCommands;
                // The stream answers whether it holds the command for this exact update; if it
                // does, it serves as the controller for this frame.
                if (remoteCommands.update(control.update)) {
                    controller = remoteCommands;
                } else {
                    // Did the server run out of commands for a locally controlled player?
                    if (this.controller.isServer() && !player.getController().isRemote()) {
                        // For a player controlled on this machine, once the update count has
                        // passed the last queued command, the stream gives way to local input.
                        // While it is only buffering, buffering is stopped so that queued commands
                        // play at once.
                        if (control.update > remoteCommands.getEndUpdate()) {
                            // Ran out of commands, give chance to the local user to take control
                            control.isRemote = false;
                        } else if (remoteCommands.isBuffering()) {
                            // Attempt to fix out of sync problem
                            remoteCommands.stopBuffering();
                        }
                    }
                    // Returning without incrementing control.update freezes the player on this
                    // update, so the next frame asks for the same command again.
                    return; // Remote commands not ready for this frame or ran out of commands
                }
            } else {
                controller = player.getController();
                PlayerControllerState buttonState = control.buttonState;
                long framesSinceSent = control.update - control.sentCommandFrame;
                // The finish message carries the current update so other clients end this player
                // on the same update. Because finishUpdate equals update, the check below calls
                // playerFinished in this same frame.
                if (developmentTimer.isFinished()) {
                    // Development has ended for this player
                    control.finishUpdate = control.update; // Set the update until which to use commands
                    player.sendToOthers(this.controller.getClient(),
                            new TCPMessage.AvatarFinishMessage(control.update));
                    logger.info("My user " + player + " finishes on update " + control.update);
                } else if (controller.isActionButtonPressed()
                        || buttonState.isUp() != controller.isUp()
                        || buttonState.isDown() != controller.isDown()
                        || buttonState.isLeft() != controller.isLeft()
                        || buttonState.isRight() != controller.isRight()) {
                    // Send current button state to other clients when it changed or action is pressed
                    TCPMessage.AvatarActionMessage msg = new TCPMessage.AvatarActionMessage(
                            controller.isUp(), controller.isDown(), controller.isLeft(), controller.isRight(),
                            controller.isActionButtonPressed(), control.update);
                    player.sendToOthers(this.controller.getClient(), msg);
                    control.sentCommandFrame = control.update;
                    buttonState.setUp(controller.isUp());
                    buttonState.setDown(controller.isDown());
                    buttonState.setLeft(controller.isLeft());
                    buttonState.setRight(controller.isRight());
                } else {
                    // Send a passive message once the send interval has passed
                    if (framesSinceSent > Properties.mule.sendAvatarCommandsInterval) {
                        TCPMessage.AvatarPassiveMessage msg = new TCPMessage.AvatarPassiveMessage(control.update);
                        player.sendToOthers(this.controller.getClient(), msg);
                        control.sentCommandFrame = control.update;
                    }
                }
            }

            // For remote players finishUpdate comes from apply(AvatarFinishMessage), so they end
            // on the same update as on their own client.
            if (control.finishUpdate != -1 && control.update >= control.finishUpdate) {
                playerFinished(player);
                return;
            }

            // The development clock pauses while the wampus menu is open.
            if (!wampusMenu.isVisible()) {
                developmentTimer.tick(Properties.mule.delta);
            }

            // The wampus is driven by this player's update counter; its sounds play only while the
            // map is shown.
            model.getWampus().update(control.update, !isShowShop() ? SoundPlayer.get() : null);

            // In the shop the avatar can't move while outfitting or after gambling. Walls are
            // resolved first, then store doors (EnterStoreCallback may push the avatar back), then
            // the store transaction and finally the exits.
            if (avatar.isInShop()) {
                if (!player.isOutfittingMule() && !player.hasGambled()) {
                    updateAvatar(player, controller);
                } else {
                    // User can't move while outfitting the mule or after gambling
                    updateAvatar(player, null);
                }
                wallDetector.setCollisionSetA(control.avatarCollision);
                wallDetector.checkCollisions();

                enterStoreDetector.setCollisionSetA(control.avatarCollision);
                enterStoreDetector.checkCollisions();

                // User is detected in entering a store every frame, but we don't want to repeat the social
                // interaction etc (such as buy M.U.L.E.) every frame the user is detected (collides with
                // the store), thus we do the check in a centralized place.
                float x = avatar.getPosition().x;
                float y = avatar.getPosition().y;
                // The position test holds on every frame the avatar stands in a store, so
                // hasEnteredShop turns it into a single trigger. For example, standing in the food
                // store for 30 frames runs enterStore once, and stepping out clears the flag so
                // the next visit runs it again.
                if (model.getShop().getAllStores().contains(x, y)) {
                    if (!player.hasEnteredShop()) {
                        player.setEnteredShop(true);
                        enterStore(player, x, y);
                    }
                } else {
                    player.setEnteredShop(false);
                }

                exitShopDetector.setCollisionSetA(control.avatarCollision);
                exitShopDetector.checkCollisions();

                // The action button has no use inside the shop, so a press only gives the failure
                // sound.
                if (controller.isActionButtonPressed()) {
                    SoundPlayer.get().playButtonPressFailed(); // Pressing action button in the shop makes a sound
                }
            } else {
                // In map

                if (player.isAssaying()) {
                    // Moving with assay bot
                    updateAvatar(player, null);
                } else if (wampusMenu.isVisible()) {
                    // Wampus eating up, user cannot move
                    wampusMenu.update(controller, model.getWampus(), this.controller.getClient(), SoundPlayer.get());
                    // The avatar stays still while the wampus menu takes the input.
                    updateAvatar(player, null);
                } else {
                    // Normal move in the map
                    updateAvatar(player, controller);
                    // Actions run only on the normal map path, not while assaying or eating the
                    // wampus.
                    if (controller.isActionButtonPressed()) {
                        action(player, avatar.getPosition().x, avatar.getPosition().y, avatar.isInShop());
                    }
                }

                // The boundary is checked before the shop entrance, so the avatar is kept on the
                // map before a shop entry can move it.
                boundaryDetector.setCollisionSetA(control.avatarCollision);
                boundaryDetector.checkCollisions();

                enterShopDetector.setCollisionSetA(control.avatarCollision);
                enterShopDetector.checkCollisions();
            }

            // Counting only simulated frames keeps this counter aligned with the update numbers
            // other clients send.
            control.update++;
        } else {
            // User has done the development
            if (!avatar.isInShop()) {
                // Finished players no longer count updates; a finished avatar outside the shop
                // walks to the shop centre under the target controller, and ReturnToShopCallback
                // marks it as inside once it arrives.
                control.targetController.update();
                updateAvatar(player, control.targetController);
                returnToShopDetector.setCollisionSetA(control.avatarCollision);
                returnToShopDetector.checkCollisions();
            } else {
                updateAvatar(player, null);
            }
        }
    }

    /**
     * Clears equipment and land-selling state and removes all M.U.L.E.s; after this playerControls
     * is gone, so no player update or avatar message may be handled until beginDevelopment runs
     * again.
     */
    protected void endDevelopment() {
        view.setTitleEnabled(true);
        model.removeAllMules();
        for (Player player : model.getPlayers()) {
            player.getAvatar().setAssayBot(null);
            player.setLabItem(LabItem.NONE);
            player.setSellLand(false);
        }
        playerControls.clear();
        playerControls = null;
    }

    @Override
    public void apply(TCPMessage.AvatarActionMessage msg) {
        // Queues the command in the sender's stream under its update number; updatePlayer uses it
        // when that player's counter reaches it.
        Player player = model.getPlayer(msg.getUserNumber());
        playerControls.get(player).remoteCommands.add(msg);
    }

    @Override
    public void apply(TCPMessage.AvatarPassiveMessage msg) {
        Player player = model.getPlayer(msg.getUserNumber());
        playerControls.get(player).remoteCommands.add(msg);
    }

    @Override
    public void apply(TCPMessage.AvatarFinishMessage msg) {
        Player player = model.getPlayer(msg.getUserNumber());
        PlayerControl control = playerControls.get(player);
        control.remoteCommands.add(msg);
        // Records where the remote player stops, so updatePlayer calls playerFinished when this
        // client reaches the same update.
        control.finishUpdate = msg.update;
        logger.info("Remote " + player + " finishes on update " + msg.update);
    }

    /**
     * @param player The player that entered the shop.
     * @param x The x-location of player where to look what store the player is at.
     * @param y The y-location of player. See the x-location rules.
     */
    private void enterStore(Player player, float x, float y) {
        // The store is chosen by which store area contains the position, checked in a fixed order.
        // isSuccess, outfit and sell only pick the sound played for the focus player at the end.
        // Pub visits leave isSuccess false and play their own sound in gamble.
        Shop shop = model.getShop();
        boolean isFocus = player == focusPlayer;
        boolean isSuccess = false; // Transaction was successful
        boolean outfit = false;
        boolean sell = false;

        if (shop.getMuleStore().contains(x, y)) {
            view.enterMuleStore();
            // Entering the M.U.L.E. store cancels any land-selling mode.
            player.setSellLand(false);

            if (player.getAvatar().getMule() == null) {
                // Buy a new M.U.L.E.
                isSuccess = model.buyMule(player, isFocus);
                if (isSuccess && isFocus) {
                    SoundPlayer.get().playBuyMule();
                    if (player == focusPlayer) {
                        // The user has got a new M.U.L.E. -> randomize a new time for the next
                        // whinny reminder
                        randomWhinnyTime();
                    }
                }
            } else {
                // Sell the existing M.U.L.E.
                isSuccess = sell = model.sellMule(player, isFocus);
            }
        } else if (shop.getFoodStore().contains(x, y)) {
            isSuccess = outfit = model.equipMule(player, Resource.Food, isFocus);
        } else if (shop.getEnergyStore().contains(x, y)) {
            isSuccess = outfit = model.equipMule(player, Resource.Energy, isFocus);
        } else if (shop.getSmithoreStore().contains(x, y)) {
            isSuccess = outfit = model.equipMule(player, Resource.Smithore, isFocus);
        } else if (shop.getCrystiteStore().contains(x, y)) {
            isSuccess = outfit = model.equipMule(player, Resource.Crystite, isFocus);
        } else if (shop.getAssay().contains(x, y)) {
            player.setSellLand(false);

            if (player.getAvatar().getAssayBot() == null) {
                // Buy a new Assay Bot
                isSuccess = model.buyAssay(player, isFocus);
                if (isSuccess && isFocus) {
                    SoundPlayer.get().playBuyAssay();
                }
            } else {
                // Sell the existing Assay Bot
                isSuccess = sell = model.sellAssay(player, isFocus);
            }
            if (isSuccess) {
                player.getAvatar().getBlink().blink();
            }
        } else if (shop.getLand().contains(x, y)) {
            // Sell Land
            if (player.getAvatar().getMule() == null) {
                // sell is true when the player is no longer selling land after the call, so that
                // case gets the sell sound and the other case gets the buy sound.
                model.setSellLand(player, isFocus);
                isSuccess = true;
                sell = !player.isSellingLand();
                player.getAvatar().getBlink().blink();
            }
        } else if (shop.getPub().contains(x, y)) {
            // A player leading a M.U.L.E. does not gamble here; EnterStoreCallback also pushes
            // such avatars away from the pub door.
            if (player.getAvatar().getMule() == null) {
                // Enter Pub
                gamble(player);
            } else {
                isSuccess = false;
            }
        }

        if (isSuccess && isFocus) {
            SoundPlayer soundPlayer = SoundPlayer.get();

            soundPlayer.stopStepsShop();
            if (outfit) {
                soundPlayer.playBuy();
                soundPlayer.playOutfitMule();
            } else if (sell) {
                soundPlayer.playSell();
            } else {
                soundPlayer.playBuy();
            }
        }
    }

    /**
     * Points depend on the development time left; the clock is stopped and the result is passed to
     * the messenger. The pub sound replaces the ticking and step sounds only for the focus player.
     */
    public void gamble(Player player) {
        Timer developmentTimer = model.getDevelopment().getDevelopmentTimer();
        int points = model.gamble(player, developmentTimer.getTime(), player == focusPlayer);

        // Gamble so stop the development time and send/show game result
        developmentTimer.stop();
        developmentMessenger.gamble(view, controller, player, points);
        if (player == focusPlayer) {
            SoundPlayer.get().stopTicking();
            SoundPlayer.get().stopStepsMap();
            SoundPlayer.get().stopStepsShop();
            SoundPlayer.get().playPub();
        }
    }

    /**
     * Tries one action for the button press in this order: sell the plot, move the home base to an
     * owned tile, start an assay, hunt the wampus on free land without a M.U.L.E., refuse mining
     * on a river, then develop land. A press in the shop or any failed branch gives the failure
     * sound.
     */
    public void action(Player player, float x, float y, boolean inShop) {
        boolean success = false; // Action was successful
        PlanetTile tile = model.getMap().getTileAtPosition(x, y);

        if (!inShop) {
            if (player.isSellingLand()) {
                // Sell the land plot
                success = model.getLandAuction().sellLand(player, tile);
                if (success) {
                    view.getMapPainter().tileSold(tile, view.getEffectPainter());
                    view.setTerminalMessage("%s Sells a Plot of Land", player, Properties.mule.developmentMessageLife);
                    if (player == focusPlayer) {
                        SoundPlayer.get().playClaimLand();
                    }
                }
            } else if (player.isMoveHomeBase() && tile != null && tile.getOwner() == player) {
                success = player.moveHomeBaseTo(tile);
            } else if (player.getAvatar().getAssayBot() != null) {
                if (tile != null && !model.isAssayedBy(player, tile)) {
                    // The assay finishes later; the listener then calls assay with the same player
                    // and tile captured here.
                    player.getAvatar().getAssayBot().assay(tile, new AssayBot.AssayListener() {
                        public void finished() {
                            assay(player, tile);
                        }
                    });
                    if (player == focusPlayer) {
                        SoundPlayer.get().playAssay();
                    }
                    success = true;
                }
            } else if (player.getAvatar().getMule() == null // No M.U.L.E.
                    && tile != null && tile.getOwner() == null) { // Free land
                // Wampus hunting needs both conditions, no M.U.L.E. and unowned land; otherwise
                // the press falls through to the development branches.
                success = huntWampus(player, x, y);
            } else if (!model.allowDevelop(player, tile)) {
                view.setTerminalMessage("No Mining Allowed on River", player, Properties.mule.developmentMessageLife);
            } else {
                success = model.developLand(player, tile);
                if (success) {
                    if (player == focusPlayer) {
                        // Successfully build or destroy a building
                        if (tile.getBuildings().isEmpty()) {
                            SoundPlayer.get().playUnbuild();
                        } else {
                            SoundPlayer.get().playBuild();
                        }
                    }
                } else {
                    // Could not build or destroy a building, so try to free a M.U.L.E.
                    Mule mule = player.getAvatar().getMule();
                    // When the tile can't be developed, the press frees the M.U.L.E. instead, and
                    // that still counts as a success.
                    if (mule != null) {
                        mule.runAway();
                        if (player == focusPlayer) {
                            SoundPlayer.get().playFreeMule();
                            // Freed a M.U.L.E. -> randomize a new time for the next whinny reminder
                            randomWhinnyTime();
                        }
                        success = true;
                    }
                }
            }
        }
        if (!success) {
            SoundPlayer.get().playButtonPressFailed();
        }
    }

    /**
     * Runs when an assay bot finishes. A tile already assayed by this player gives nothing.
     * Otherwise the dig may turn up crystite, which makes the focus avatar blink. The number
     * returned by model.assay picks the finding sound when it is non-zero and is passed to the
     * messenger.
     */
    public void assay(Player player, PlanetTile tile) {
        if (!tile.isAssayedBy(player)) {
            // Did not assay the land before, so do it now
            Resource dug = model.dig(player, tile);
            if (dug == Resource.Crystite) {
                logger.info(player.toString() + " dug up " + dug);
                if (player == focusPlayer) {
                    // Focus user digs up crystite -> blink
                    player.getAvatar().getBlink().blink();
                    SoundPlayer.get().playAssayDigUp();
                }
            }
            int dig = model.assay(player, tile, player == focusPlayer);
            if (dig != 0 && player == focusPlayer) {
                SoundPlayer.get().playAssayFinding();
            }
            developmentMessenger.assay(view, controller, player, dig);
        }
    }

    /**
     * Returns whether the wampus was caught at the press point; action uses the result as its
     * success, so a miss plays the failure sound.
     */
    public boolean huntWampus(Player player, float x, float y) {
        if (model.getWampus().canBeCaughtAt(x, y)) {
            // Catching the wampus opens the eating menu, which then takes this player's input in
            // updatePlayer until it closes.
            model.wampusCaught(player, wampusMenu);
            // After wampus is caught, show wampus eating menu
            wampusMenu.show(player, model.getWampus());
            if (player == focusPlayer) {
                SoundPlayer.get().playCatchWampus();
            }
            int wampusReward = model.wampusReward(player, 0);
            developmentMessenger.wampusCaught(view, controller, player, wampusReward);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts avatars and assay bots into shop or map lists according to where each actor is. The
     * focus player is always opaque. Other players are left out when includeOthers is false, and
     * otherwise go to the transparent or opaque lists according to othersTransparent. M.U.L.E.s
     * are always opaque.
     */
    public void prepareDrawActors(boolean includeOthers, boolean othersTransparent) {
        opaqueActorsShop.clear();
        opaqueActorsMap.clear();
        transparentActorsShop.clear();
        transparentActorsMap.clear();
        for (Player player : model.getPlayers()) {
            ArrayList<Actor> shopActors;
            ArrayList<Actor> mapActors;
            if (player == focusPlayer) {
                shopActors = opaqueActorsShop;
                mapActors = opaqueActorsMap;
            } else {
                if (!includeOthers) {
                    continue;
                }

                if (othersTransparent) {
                    shopActors = transparentActorsShop;
                    mapActors = transparentActorsMap;
                } else {
                    shopActors = opaqueActorsShop;
                    mapActors = opaqueActorsMap;
                }
            }
            Avatar avatar = player.getAvatar();
            AssayBot assayBot = avatar.getAssayBot();
            if (avatar.isInShop()) {
                shopActors.add(avatar);
            } else {
                mapActors.add(avatar);
            }
            if (assayBot != null) {
                if (assayBot.isInShop()) {
                    shopActors.add(assayBot);
                } else {
                    mapActors.add(assayBot);
                }
            }
        }
        for (Mule mule : model.getMules()) {
            if (mule.isInShop()) {
                opaqueActorsShop.add(mule);
            } else {
                opaqueActorsMap.add(mule);
            }
        }
    }

    /**
     * Draws the current view through the transition, then, with path debugging on, the path graph
     * and AI paths. The countdown text appears only while the countdown runs. The timer is hidden
     * for spectators unless this is a single development.
     */
    public void drawDevelopment() {
        view.drawTransition(transition, prevView, currentView);
        if (Properties.mule.debugPathFinding) {
            view.getPathFindingPainter().draw(model.getMap(), model.getAiSystem().getPathFindingGraph(), showShop);
            if (model.getGameInfo().isSingleDevelopment()) {
                drawPathFinding(model.getDevelopment().getCurrentPlayer());
            } else {
                for (Player player : model.getPlayers()) {
                    drawPathFinding(player);
                }
            }
        }

        NetworkTimer countdown = model.getCountdown();
        if (!countdown.isFinished()) {
            // While the countdown runs the clock shows the focus player's development time; once
            // it ends it shows the live development timer.
            if (countdown.getTime() < Properties.mule.developmentCountdown) {
                int timeAsInteger = countdown.getTimeAsInteger();

                if (model.getGameInfo().isSingleDevelopment()) {
                    view.setTerminalMessage(focusPlayer.getHudName() + " starts in " + timeAsInteger);
                } else {
                    view.setTerminalMessage("DEVELOPMENT IN " + timeAsInteger);
                }
            }

            if (model.getGameInfo().isSingleDevelopment() || !model.getMyUser().isSpectator()) {
                view.drawTimer(focusPlayer.getDevelopmentTime());
            }
        } else {
            if (model.getGameInfo().isSingleDevelopment() || !model.getMyUser().isSpectator()) {
                Timer developmentTimer = model.getDevelopment().getDevelopmentTimer();
                view.drawTimer(developmentTimer.getTime());
            }
        }
        view.drawBigMessage();
    }

    protected abstract void drawMap();

    /**
     * Views the transition blends from and to; showShop swaps them and beginDevelopment sets them
     * to shop then map.
     */
    Transitionable prevView;
    Transitionable currentView;

    private Transitionable mapPainter = new Transitionable() {

        // Map layers are drawn bottom to top: tiles, effects, wampus, actors, the arrow to the
        // shop, the wampus menu and the title, then the subclass's drawMap on top.
        public void draw() {
            view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
            view.getEffectPainter().draw();
            view.drawWampus(model.getWampus());

            view.getActorPainter().draw(opaqueActorsMap, transparentActorsMap);
            view.getArrowPainter().draw(model.getMap().getShopCenter());
            view.getMenuPainter().drawWampusMenu(wampusMenu);
            view.getMessagePainter().drawSimpleTitle();

            drawMap();
        }
    };

    private Transitionable shopPainter = new Transitionable() {

        public void draw() {
            // The shop is drawn with assay buying available only when the focus player has no
            // assay bot.
            boolean canAssay = focusPlayer.getAvatar().getAssayBot() == null;
            view.getShopPainter().draw(model.getShop(), canAssay);
            view.getActorPainter().draw(opaqueActorsShop, transparentActorsShop);
            view.getShopPainter().drawTerminalBackground();
            view.drawFloatingMessages();
        }
    };

    /**
     * Draws a path only for AI players whose AI is a SearchAI with a current path.
     */
    private void drawPathFinding(Player player) {
        if (player.getController() instanceof AIPlayerController) {
            AIPlayerController controller = (AIPlayerController) player.getController();
            if (controller.getAi() instanceof SearchAI) {
                PathFinder.Path path = ((SearchAI)controller.getAi()).getPathWalker().getPath();
                if (path != null) {
                    view.getPathFindingPainter().draw(path, showShop);
                }
            }
        }
    }

    /**
     * @param controller The player controller which dictates the player movement
     * or <code>null</code> if the avatar is not controlled.
     */
    private void updateAvatar(Player player, PlayerController controller) {
        // On the map the avatar collides with the collision set of the tile under it; in the shop
        // no set is passed, since shop walls are handled by wallDetector. A null controller gives
        // all-false input, so the avatar is updated without being steered. Footstep loops follow
        // only the focus avatar and match the area it walks in.
        Avatar avatar = player.getAvatar();
        CollisionDetector.CollisionSet set = null;
        if (!avatar.isInShop()) {
            Vec2 position = avatar.getPosition();
            set = model.getMap().getTileAtPosition(position.x, position.y).getCollisionSet();
        }
        if (controller == null) {
            // Avatar not controlled
            avatar.updateLocal(false, false, false, false, set);
        } else {
            avatar.updateLocal(controller.isUp(), controller.isDown(),
                    controller.isRight(), controller.isLeft(), set);
        }

        if (player == focusPlayer) {
            SoundPlayer soundPlayer = SoundPlayer.get();
            if (avatar.isWalking()) {
                if (avatar.isInShop()) {
                    soundPlayer.loopStepsShop();
                    soundPlayer.stopStepsMap();
                } else {
                    soundPlayer.loopStepsMap();
                    soundPlayer.stopStepsShop();
                }
            } else {
                soundPlayer.stopStepsShop();
                soundPlayer.stopStepsMap();
            }
        }
    }

    /**
     * A callback used when an avatar collides with a store.
     */
    private class EnterStoreCallback implements CollisionDetector.CollisionCallback {
        /**
         * Blocks store doors by what the avatar carries. With a M.U.L.E. the pub, assay office and
         * land office are blocked. Without one the four resource stores are blocked. With only an
         * assay bot the M.U.L.E. store, land office and pub are blocked.
         */
        public void collision(Collidable obj1, Collidable obj2, CollisionDetector.CollisionResult result) {
            Avatar avatar = (Avatar) obj1;
            boolean hasMule = false;
            boolean hasAssayBot = false;

            // The owning player is found by scanning for the avatar; both flags stay false if no
            // player owns it.
            for (Player player : model.getPlayers()) {
                if (player.getAvatar() == avatar) {
                    hasMule = avatar.getMule() != null;
                    hasAssayBot = player.getAvatar().getAssayBot() != null;
                }
            }

            Shop shop = model.getShop();
            if (hasMule) {
                if (obj2 == shop.getPub() || obj2 == shop.getAssay() || obj2 == shop.getLand()) {
                    stop(avatar, result, "No M.U.L.E.s Allowed");
                }
            } else if (obj2 == shop.getCrystiteStore() || obj2 == shop.getSmithoreStore()
                    || obj2 == shop.getEnergyStore() || obj2 == shop.getFoodStore()) {
                stop(avatar, result, "You need a M.U.L.E. to Enter");
            } else if (hasAssayBot) {
                if (obj2 == shop.getMuleStore() || obj2 == shop.getLand() || obj2 == shop.getPub()) {
                    stop(avatar, result, "No Assay Bots Allowed");
                }
            }
        }

        /**
         * Moves the avatar by twice the overlap vector so that it ends clear of the door rather
         * than just touching it; only the focus player sees the message.
         */
        private void stop(Avatar avatar, CollisionDetector.CollisionResult result, String message) {
            result.overlap.scale(2);
            avatar.getPosition().add(result.overlap);
            if (focusPlayer.getAvatar() == avatar) {
                view.setTerminalMessage(message, focusPlayer, 1);
            }
        }
    }

    /**
     * Collision callback used when an avatar enters the shop from the map.
     */
    private class EnterShopCallback implements CollisionDetector.CollisionCallback {
        /**
         * Places the avatar at the shop entrance on the side it came from, judged by the larger of
         * the x and y offsets from the shop's collision position. For example, dx = -40 and dy =
         * 10 gives the west entrance; when the offsets are equal the vertical entrances are used.
         */
        public void collision(Collidable obj1, Collidable obj2, CollisionDetector.CollisionResult result) {
            Avatar avatar = (Avatar) obj1;

            float dx = avatar.getPosition().x - obj2.getPosition().x;
            float dy = avatar.getPosition().y - obj2.getPosition().y;

            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx < 0) {
                    avatar.setPosition(model.getShop().getWestEnterance());
                } else {
                    avatar.setPosition(model.getShop().getEastEnterance());
                }
            } else {
                if (dy < 0) {
                    avatar.setPosition(model.getShop().getNorthEnterance());
                } else {
                    avatar.setPosition(model.getShop().getSouthEnterance());
                }
            }
            avatar.setInShop(true);
            if (avatar == focusPlayer.getAvatar()) {
                showShop(true);
            }
        }
    }

    /**
     * Collision callback used when the avatar of a finished player walks back into the shop.
     */
    private class ReturnToShopCallback implements CollisionDetector.CollisionCallback {
        /**
         * Marks a finished avatar as inside and rechecks the outro, which may be waiting for it.
         */
        public void collision(Collidable obj1, Collidable obj2, CollisionDetector.CollisionResult result) {
            ((Avatar)obj1).setInShop(true);
            startOutroIfDone();
        }
    }

    private class ExitShopCallback implements CollisionDetector.CollisionCallback {
        private CollisionResolver.AvatarWallCollision wallCollision = new CollisionResolver.AvatarWallCollision();

        /**
         * Leaving is allowed without a M.U.L.E. or with an outfitted one. Each shop exit maps to
         * the matching map entrance, and any exit not matched as south, north or east is treated
         * as west. An unoutfitted M.U.L.E. makes the exit act as a wall.
         */
        public void collision(Collidable obj1, Collidable obj2, CollisionDetector.CollisionResult result) {
            Avatar avatar = (Avatar) obj1;
            if (avatar.getMule() == null || avatar.getMule().getEquipment() != null) {
                PlanetMap map = model.getMap();
                Shop shop = model.getShop();
                if (shop.getSouthExit() == obj2) {
                    avatar.setPosition(map.getSouthEnterance());
                } else if (shop.getNorthExit() == obj2) {
                    avatar.setPosition(map.getNorthEnterance());
                } else if (shop.getEastExit() == obj2) {
                    avatar.setPosition(map.getEastEnterance());
                } else {
                    avatar.setPosition(map.getWestEnterance());
                }
                avatar.setInShop(false);
                if (avatar == focusPlayer.getAvatar()) {
                    showShop(false);
                }
            } else {
                wallCollision.collision(avatar, obj2, result);
                if (focusPlayer.getAvatar() == avatar) {
                    view.setTerminalMessage("You must Outfit your M.U.L.E.", focusPlayer, 1);
                }
            }
        }
    }

    /**
     * Acts only on a real change. It swaps the view pair, starts a new transition and calls the
     * subclass hook, so calling it twice with the same value does nothing.
     */
    protected final void showShop(boolean show) {
        if (showShop != show) {
            showShop = show;

            if (showShop) {
                prevView = mapPainter;
                currentView = shopPainter;
            } else {
                prevView = shopPainter;
                currentView = mapPainter;
            }

            transition = BlobbyTransition.createPlayAreaTransition();
            onShowShop(show);
        }
    }

    protected abstract void onShowShop(boolean show);

    protected final boolean isShowShop() {
        return showShop;
    }

    @Override
    public void timerFinished(NetworkTimer timer) {
        // Reacts only to the development countdown. The shop view is shown here because
        // beginDevelopment left showShop false while the avatars stand in the shop. Then the tick
        // sounds start following the development timer and the current player is allowed to
        // continue.
        if (timer == model.getCountdown()) {
            if (focusPlayer.getAvatar().isInShop()) {
                showShop(true);
            }

            Timer developmentTimer = model.getDevelopment().getDevelopmentTimer();

            SoundPlayer.get().playCountdownGo();
            SoundPlayer.get().trackTimer(developmentTimer, Properties.mule.developmentTickTime);
            view.setTerminalMessage("");
            model.getDevelopment().getCurrentPlayer().setContinue(true);
            view.getMapPainter().setBlinkingPlayer(null);

            countdownFinished();
        }
    }

    /**
     * When the user has finished his development
     */
    private void playerFinished(Player player) {
        // Runs once, on the update where the player's finish update is reached. The focus player
        // gets the time-up message unless they gambled, and the blob timer starts if they are in
        // the shop. Every player's M.U.L.E. left on the map flees, any assay is stopped, the
        // wampus dies and the outro is rechecked.
        if (player == focusPlayer) {
            SoundPlayer.get().stopTicking();
            if (!player.hasGambled()) {
                SoundPlayer.get().playAuctionEnded();
                view.setBigMessage("TIME UP");
            }
            if (player.getAvatar().isInShop()) {
                outroBlobTimer.start(3);
            }
            wampusMenu.hide(); // Automatically close potential wampus eating menu
        }

        player.getAvatar().clearPositions();

        // Let the M.U.L.E. run away if the avatar is outside the shop
        Mule mule = player.getAvatar().getMule();
        // A M.U.L.E. inside the shop stays there; outroBlobTimer later moves it out and sets it
        // running.
        if (!player.getAvatar().isInShop() && mule != null) {
            mule.runAway();
        }

        AssayBot assayBot = player.getAvatar().getAssayBot();
        if (assayBot != null) {
            assayBot.stopAssay();
        }

        playerControls.get(player).isFinished = true;
        model.getWampus().die();
        startOutroIfDone();
    }

    /**
     * The outro starts only when the development timer is finished, the blob timer is not running,
     * the subclass allows it and every M.U.L.E. has left the map. Each caller handles the event
     * that may make the last of these true.
     */
    private void startOutroIfDone() {
        if (!model.getDevelopment().getDevelopmentTimer().isFinished()) {
            return;
        } else if (outroBlobTimer.isStarted() && !outroBlobTimer.isFinished()) {
            return;
        } else if (!canStartOutro()) {
            return;
        } else if (!model.getMules().isEmpty()) {
            return;
        } else {
            logger.info("Starting outro");
            outroTimer.start(Properties.mule.developmentOutro);
        }
    }

    /**
     * Executes when the development countdown has finished.
     */
    protected abstract void countdownFinished();

    protected abstract boolean isDevelopmentFinished();

    /**
     * @return True when it should be safe to start the outro.
     */
    protected abstract boolean canStartOutro();

    protected abstract void setNextPhase();

    /**
     * After the blob delay every M.U.L.E. still held is placed 36 units east of the shop centre on
     * the map and set running. Then the shop view closes and the outro is rechecked, since this
     * timer no longer blocks it.
     */
    private Timer outroBlobTimer = new Timer() {
        @Override
        public void finished() {
            for (Player player : model.getPlayers()) {
                Mule mule = player.getAvatar().getMule();
                if (mule != null) {
                    // Move the M.U.L.E. out of the shop next to its center and let it run away
                    Vec2 shopCenter = model.getMap().getShopCenter();
                    mule.setPosition(shopCenter.x + 36, shopCenter.y);
                    mule.setInShop(false);
                    mule.runAway();
                }
            }
            view.fadeTerminalMessage();
            showShop(false);

            // Shop is no longer shown; check again whether the outro can start
            startOutroIfDone();
        }
    };

    /**
     * When the outro ends, each local user sends a ready message tagged with the current frame,
     * and then the subclass moves to the next phase.
     */
    private Timer outroTimer = new Timer() {
        @Override
        public void finished() {
            view.fadeTerminalMessage();
            for (User user : model.getLocalUsers()) {
                user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
            }
            setNextPhase();
        }
    };

    @Override
    public void userRemoved(User user) {
        // If the removed user is the focus player, the wampus menu is closed so it stops taking
        // input for a user who is gone.
        if (user == focusPlayer) {
            wampusMenu.hide(); // For local user no longer eating the wampus
        }
    }
}
