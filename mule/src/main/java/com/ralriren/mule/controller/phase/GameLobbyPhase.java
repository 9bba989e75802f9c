/*
 * Runs the pre-game lobby, where users join as players or spectators, toggle ready, add computer
 * players and wait for the game to start. begin registers a master-server listener; the hosting
 * side then tests the master connection, which leads to a one-time NewGame request, and asks for
 * info on each user. update turns local input into TCP messages and records ready state locally at
 * once, before the server's ContinueMessage echo reaches the matching apply handler. That handler
 * starts the game when enough players are ready, and end unregisters the listeners, applies debug
 * startup settings and returns the play-area transition.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.MuleUtil;
import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.controller.GameController;
import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.model.ColonyEvent;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.GameModelObserver;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.PlayerEvent;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;
import com.ralriren.mule.model.Spectator;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.UserStatistics;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.MasterClientListener;
import com.ralriren.mule.network.MasterResponse;
import com.ralriren.mule.network.Server;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.LobbyPainter3;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class GameLobbyPhase extends PhaseController
{
  private Logger logger = Logger.getLogger("mule");
  /**
   * Gates lobby input in update: set at once on the hosting side in begin, and on clients only
   * when the GameModelMessage arrives.
   */
  private boolean gameInitialized;
  /**
   * Keeps the tournament shared-address notice to once per lobby, since begin resets it.
   */
  private boolean shownSameAddressWarning;
  /**
   * Keeps the tournament not-logged-in notice to once per lobby, since begin resets it.
   */
  private boolean shownNoUserAccountWarning;
  private MasterListener masterClientListener;
  /**
   * Null means no master error. A failed connection test or NewGame request sets it to a
   * line-broken message, and only a successful NewGame clears it; draw treats any value as an
   * unhealthy master link.
   */
  private String masterServerError;
  /**
   * Local ready overrides keyed by user number, written when a button is pressed so the lobby
   * reacts before the server echoes the toggle; users without an entry fall back to
   * User.isReady().
   */
  private HashMap<Integer, Boolean> ready;
  /**
   * Retry counter shown in the port-forwarding message; it wraps from 99 back to 0.
   */
  private int connectionAttempt = 0;
  /**
   * Wraps master error text at 75 characters so it fits the lobby status display.
   */
  private MuleUtil.LineBreaker lineBreaker = new MuleUtil.LineBreaker(75);
  
  /**
   * Ensures NewGame goes to the master only once, even if a later retry of the connection test
   * also succeeds.
   */
  private boolean sentNewGame = false;
  
  public void begin()
  {
    // Per-lobby state is rebuilt on every begin, so flags and ready overrides from an earlier
    // lobby don't carry over.
    gameInitialized = false;
    shownSameAddressWarning = false;
    shownNoUserAccountWarning = false;
    masterClientListener = new MasterListener();
    ready = new HashMap<Integer, Boolean>();
    controller.getMasterClient().addObserver(masterClientListener);
    
    // The host owns the model, so it can mark the lobby initialized at once; a successful
    // connection test then triggers the NewGame request in MasterListener.
    if (controller.isServer()) {
      testMasterConnection();
      for (User user : model.getUsers())
      {
        getMasterUserInfo(user);
      }
      
      gameInitialized = true;
    }
    
    if (Properties.mule.testAI)
      controller.getUserController().addAiPlayer();
    
    if (Properties.mule.debugAutoJoin) {
      model.getMyUser().send(controller.getClient(), new TCPMessage.PlayerJoinMessage());
    }
    
    view.setHUDEnabled(false);
    view.getLobbyPainter().addListener(lobbyListener);
    // Users who connected before this phase began are only let in now.
    controller.acceptPendingUsers();
    
    GameInfo gameInfo = model.getGameInfo();
    
    // Posts the mode name followed by the round count, plus the mode-specific notices below.
    controller.sendSystemChatMessage(gameInfo.getMode().toString() + " Mode - " + gameInfo.getLastRound() + " Rounds");
    if (gameInfo.getMode() == GameMode.TOURNAMENT) {
      controller.sendSystemChatMessage("Need 4 players to start - Max 2 computer players allowed");
    }
    if (gameInfo.isFastAiDevelopment()) {
      controller.sendSystemChatMessage("Not showing computer player development");
    } else
      controller.sendSystemChatMessage("Showing computer player development");
  }
  
  public void set(GameModel model, GameController controller, View view)
  {
    // Replays USER_ADDED for players already in the model, so the lobby painter shows them even
    // though they joined before the observer was registered.
    super.set(model, controller, view);
    if (model != null) {
      model.addObserver(modelObserver);
      for (Player player : model.getPlayers())
        modelObserver.notifyEvent(GameModelObserver.Event.USER_ADDED, new Object[] { player });
    }
  }
  
  public void draw()
  {
    Server server = controller.getServer();
    // An open master client only counts as healthy in drawPlayers when no error message is
    // pending.
    boolean masterConnected = !controller.getMasterClient().isClosed();
    view.getLobbyPainter().draw();
    view.getLobbyPainter().drawPlayers(model.getGameInfo(), masterConnected && masterServerError == null);
    view.getLobbyPainter().drawSpectators(model.getSpectators(), ready);
    for (Player player : model.getPlayers())
    {
      // Own player waits on this client's UDP setup; the host also flags every player whose UDP
      // address it doesn't have yet.
      if ((player == model.getMyPlayer()) && (!controller.getClient().isUDPInitialized()))
      {
        view.getLobbyPainter().printInitUdp(player);
      }
      
      if ((controller.isServer()) && (!server.hasUDPAddress(player.getUserNumber())))
      {
        view.getLobbyPainter().printInitUdp(player);
      }
    }
    
    // Master status only shows until the master has assigned a game ID (0 means none yet).
    if (model.getGameInfo().getGameID() == 0)
      view.getLobbyPainter().drawMasterServerStatus(masterConnected, masterServerError);
    if (!model.isGameStarted()) {
      int peekNextPlayerIndex = model.peekNextPlayerIndex();
      // The Add-AI hint is offered only on the host and only below the mode's computer player cap.
      boolean canAddAi = (controller.isServer()) && (!isMaxAiPlayers());
      view.getHUDPainter().drawLobby(model.getPlayers(), ready, peekNextPlayerIndex, canAddAi);
    }
  }
  
  private boolean isMaxAiPlayers()
  {
    // Counts only local players with AI controllers against the mode's cap; e.g. with a cap of 2
    // and two local AIs it returns true, blocking input 9 and the HUD hint.
    int aiCount = 0;
    for (Player player : model.getLocalPlayers()) {
      if ((player.getController() instanceof AIPlayerController)) {
        aiCount++;
      }
    }
    return aiCount >= model.getGameInfo().getMode().maxNumAi();
  }
  
  public void update(GameInput input)
  {
    Client client = controller.getClient();
    // A lost connection ends the lobby, returning before the painter update and the retry timer
    // tick.
    if (!client.isConnected()) {
      controller.requestClose("You were disconnected", true);
      return;
    }
    
    // Lobby input is ignored until UDP is set up and the model is initialized, and once the game
    // has started.
    if ((this.controller.getClient().isUDPInitialized()) && (gameInitialized) && (!model.isGameStarted()))
    {
      // Spectators toggle ready: the new value comes from the local override, a ContinueMessage
      // asks the server to toggle, and the override is written at once so repeated presses
      // alternate. Un-readying plays the failed sound.
      if (input.isPressed(4)) {
        User user = model.getMyUser();
        if ((user instanceof Spectator)) {
          boolean ready = !isReadyLocal(user);
          user.send(client, new TCPMessage.ContinueMessage());
          setReadyLocal(user, ready);
          if (ready) {
            SoundPlayer.get().playButtonPressSpectator();
          }
          else {
            SoundPlayer.get().playButtonPressFailed();
          }
           
        }
      }
      
      if (input.isPressed(7))
      {
        // Joining as a player is offered only while seats remain, and only to a spectator.
        if (model.getPlayers().size() < Properties.mule.maxNumPlayers)
        {
          User user = model.getMyUser();
          if ((user instanceof Spectator)) {
            user.send(client, new TCPMessage.PlayerJoinMessage());
          }
        }
      }
      
      if (input.isPressed(8))
      {
        User user = model.getMyUser();
        if ((user instanceof Player))
        {
          user.send(client, new TCPMessage.PlayerUnjoinMessage());
        }
      }
      
      // Adding a computer player is host-only and capped by isMaxAiPlayers, which counts local AI
      // players.
      if ((input.isPressed(9)) && (controller.isServer()) && (!isMaxAiPlayers()))
      {
        controller.getUserController().addAiPlayer();
      }
      
      // Each local player, human or AI, toggles ready through its controller's action button in
      // the same way as the spectator case. The loop variable shadows the controller field.
      for (Player player : model.getLocalPlayers()) {
        PlayerController controller = player.getController();
        boolean readyLocal = isReadyLocal(player);
        if (controller.isActionButtonPressed())
        {
          player.send(client, new TCPMessage.ContinueMessage());
          boolean ready = !readyLocal;
          setReadyLocal(player, ready);
          if (ready)
            SoundPlayer.get().playButtonPress(player.getPlayerIndex());
          else {
            SoundPlayer.get().playButtonPressFailed();
          }
        }
      }
    }
    // Runs every frame once connected, even while input is gated, so the painter animates and a
    // scheduled master retry can fire.
    view.getLobbyPainter().update();
    this.testConnectionTimer.tick(Properties.mule.delta);
  }
  
  private boolean isReadyLocal(User user) {
    Boolean b = ready.get(Integer.valueOf(user.getUserNumber()));
    // No override yet means the model's own ready state is used.
    if (b == null)
      return user.isReady();
    return b.booleanValue();
  }
  
  private void setReadyLocal(User user, boolean ready) {
    this.ready.put(Integer.valueOf(user.getUserNumber()), Boolean.valueOf(ready));
  }
  
  public void userRemoved(User user)
  {
    // Dropping the override keeps the map limited to users still present.
    this.ready.remove(Integer.valueOf(user.getUserNumber()));
    if ((user instanceof Player)) {
      Player player = (Player)user;
      view.getLobbyPainter().removePlayer(player);
    }
    // Passing null posts no per-pair messages; only the one-time tournament all-same-address
    // notice can still fire after the user set shrinks.
    checkSameAddresses(null);
  }
  
  public Transition end()
  {
    view.getLobbyPainter().removeListener(lobbyListener);
    model.removeObserver(modelObserver);
    MasterClient masterClient = controller.getMasterClient();
    masterClient.removeObserver(masterClientListener);
    
    // Ending is only valid once this client's UDP link is up and its user exists; otherwise it
    // throws and the game doesn't reach the play area.
    if ((controller.getClient().isUDPInitialized()) && (model.getMyUser() != null))
    {

      if (controller.isServer()) {
        // Game ID 0 means the master never confirmed NewGame, so the host drops the master link
        // and warns that scores won't be saved.
        if ((!masterClient.isClosed()) && (model.getGameInfo().getGameID() == 0L))
        {
          masterClient.close();
          controller.sendSystemChatMessage("Couldn't contact master server. Game scores will not be saved.");
        }
        

        controller.getServer().reserveUserNumbers();
      }
      
      // Debug properties are applied here, after the lobby but before the play-area transition.
      setDebugStartup();
      
      return BlobbyTransition.createPlayAreaTransition();
    }
    throw new RuntimeException("The game started before your UDP\nconnection could be initialized.");
  }
  
  public void apply(TCPMessage.JoinMessage msg)
  {
    if (model.isGameStarted()) {
      return;
    }
    User user = model.getUser(msg.getUserNumber());
    

    // User ID 0 means not logged in and skips the duplicate-account check. When another user
    // already has the same account ID, the new user is announced and the host kicks them; other
    // clients only post the message.
    if (user.getUserId() != 0L) {
      ArrayList<User> users = model.getUsers();
      for (User otherUser : users) {
        if ((user != otherUser) && (otherUser.getUserId() == user.getUserId())) {
          controller.sendSystemChatMessage("%s is already in the game", user);
          if (controller.isServer()) {
            controller.kick(user.getUserNumber());
          }
          return;
        }
      }
    }
    
    // Master info is requested before pending users are accepted; the reply arrives later in
    // MasterListener.apply(UserInfo).
    getMasterUserInfo(user);
    controller.acceptPendingUsers();
  }
  
  /**
   * Compares every unordered pair of non-AI users. A pair with equal addresses is announced only
   * when it includes anyChangedUser, so each info reply reports only its own matches. A pair whose
   * first address is null counts as different. Example: three humans with A=B and C different
   * gives the A-C mismatch, so no ranking notice.
   */
  private void checkSameAddresses(User anyChangedUser)
  {
    ArrayList<User> users = model.getUsers();
    boolean allSameAddress = true;
    boolean anyComparison = false;
    for (int i = 0; i < users.size() - 1; i++) {
      for (int j = i + 1; j < users.size(); j++) {
        User user = users.get(i);
        User otherUser = users.get(j);
        if ((!user.isAiPlayer()) && (!otherUser.isAiPlayer())) {
          anyComparison = true;
          String address = user.getIpAddress();
          String otherAddress = otherUser.getIpAddress();
          if ((address != null) && (address.equalsIgnoreCase(otherAddress))) {
            if ((user == anyChangedUser) || (otherUser == anyChangedUser)) {
              String s = otherUser.getName() + " has the same IP address as " + user.getName();
              this.controller.sendSystemChatMessage(s);
            }
            
          }
          else
          {
            allSameAddress = false;
          }
        }
      }
    }
    // anyComparison stops the notice when fewer than two humans exist, where allSameAddress would
    // stay true without any pair being compared.
    if ((!shownSameAddressWarning) && (model.getGameInfo().getMode() == GameMode.TOURNAMENT) && (anyComparison) && (allSameAddress)) {
      controller.sendSystemChatMessage("Games are ranked only if 2 or more players have different IP addresses");
      shownSameAddressWarning = true;
    }
  }
  
  public void apply(TCPMessage.PlayerJoinMessage msg)
  {
    User user = model.getMyUser();
    // When the join is this client's own, the local override is synced to the user's current
    // continue flag.
    if ((user != null) && (user.getUserNumber() == msg.getUserNumber())) {
      setReadyLocal(user, user.isContinue());
    }
    
    model.updatePlayerRankOrder();
    SoundPlayer.get().playJoinGame();
  }
  
  public void apply(TCPMessage.AIJoinMessage msg)
  {
    controller.acceptPendingUsers();
    model.updatePlayerRankOrder();
  }
  
  public void apply(TCPMessage.GameModelMessage msg)
  {
    // Receiving the full model is what initializes a client's lobby: master info is requested for
    // every user, and input is enabled through gameInitialized.
    for (Spectator spectator : model.getSpectators()) {
      getMasterUserInfo(spectator);
    }
    for (Player player : model.getPlayers()) {
      getMasterUserInfo(player);
    }
    gameInitialized = true;
  }
  
  public void apply(TCPMessage.ContinueMessage msg) {
    if (model.isGameStarted())
    {
      return;
    }
    User user = model.getUser(msg.getUserNumber());
        
    if (user == null) {
      logger.severe("User " + msg.getUserNumber() + " has not yet joined and can't be ready.");
    }
    else {
      // Each message toggles the flag, matching the local toggle made when the button was pressed.
      user.setContinue(!user.isContinue());
      model.notifyUserReady(user);
      
      // Local users already heard their sound at press time in update, so only remote ready-ups
      // play one here.
      if ((user.isContinue()) && (!model.getLocalUsers().contains(user))) {
        if ((user instanceof Player)) {
          Player player = (Player)user;
          SoundPlayer.get().playButtonPress(player.getPlayerIndex());
        } else {
          SoundPlayer.get().playButtonPressSpectator();
        }
      }
      boolean startable;
      // Tournament needs exactly the maximum number of players, e.g. 4 of 4; other modes need at
      // least one player.
      if (model.getGameInfo().getMode() == GameMode.TOURNAMENT) {
        startable = (model.getPlayers().size() == Properties.mule.maxNumPlayers);
      } else {
        startable = !model.getPlayers().isEmpty();
      }
      
      // Beyond startable, the start needs every player and the server user to want to continue,
      // and no next phase chosen yet.
      if ((startable) && (model.allPlayersContinue()) && (model.getServerUser().isContinue()) && (model.getNextPhase() == null)) {
        logger.info("Starting Game - All players want to continue");
        model.startGame();
        controller.gameStarted();
        if (controller.isServer()) {
          // Only the host reports the start to the master, with the player list.
          controller.getMasterClient().sendStartGame(model.getPlayers());
        }
        view.setHUDEnabled(true);
        // The outro ends in lobbyListener.finished, which sets the INTRO phase and sends
        // ReadyMessage for local users.
        view.getLobbyPainter().startOutro();
      }
    }
  }
  
  public void apply(final TCPMessage.ChooseDirectionMessage msg) {
    Player player = model.getPlayer(msg.getUserNumber());
    if (player == null) {
      return;
    }
    
    // North and South adjust a player's money in the lobby. South adds minMoneyStep capped at
    // playerStartMoney, and North subtracts it floored at 0; e.g. with a step of 100 and a start
    // of 1000, South from 950 gives 1000.
    if ((msg.direction == ActorSprite.Direction.North) || (msg.direction == ActorSprite.Direction.South))
    {
      int minMoneyStep = Properties.mule.minMoneyStep;
      if (msg.direction == ActorSprite.Direction.South) {
        player.setMoney(Math.min(player.getMoney() + minMoneyStep, Properties.mule.playerStartMoney));
      } else if (msg.direction == ActorSprite.Direction.North) {
        player.setMoney(Math.max(player.getMoney() - minMoneyStep, 0));
      }
    }
  }
  
  /**
   * Applies debug properties in sequence; each later enabled block overwrites the next phase
   * chosen by earlier ones.
   */
  private void setDebugStartup()
  {
    PlanetMap map = model.getMap();
    
    if (Properties.mule.autoAssay) {
      for (Player player : model.getPlayers()) {
        for (int x = 0; x < map.getXSize(); x++)
          for (int y = 0; y < map.getYSize(); y++) {
            PlanetTile tile = map.getTile(x, y);
            this.model.assay(player, tile, false);
          }
      }
    }
    if (Properties.mule.skipIntro) {
      if (Properties.mule.enableHiring) {
        model.setNextPhase(Phase.HIRE);
      } else if (model.getGameInfo().isSingleDevelopment()) {
        model.setNextPhase(Phase.LAND_GRANT);
      } else {
        model.setNextPhase(Phase.LAND_RUSH);
      }
    }
    // Gives each player the three tiles at columns 0 to 2 of row 1 + playerIndex, after clearing
    // their owned-tile list.
    if (Properties.mule.testLandGrant)
    {
      for (Player player : model.getPlayers())
      {
        int playerIndex = player.getPlayerIndex();
        player.getOwnedTiles().clear();
        map.getTile(0, 1 + playerIndex).setOwner(map, player);
        map.getTile(1, 1 + playerIndex).setOwner(map, player);
        map.getTile(2, 1 + playerIndex).setOwner(map, player);
      }
    }
    if (Properties.mule.testLandRush) {
      Player player = model.getPlayersInRankOrder().get(0);
      if (player != null) {
        map.getTile(2, 1).setOwner(map, player);
      }
      model.setNextPhase(Phase.LAND_RUSH);
    }
    
    if (Properties.mule.testLandAuction) {
      model.setNextPhase(Phase.LAND_AUCTION);
      Player player = model.getPlayersInRankOrder().get(0);
      if (player != null) {
        player.getOwnedTiles().clear();
        map.getTile(3, 4).setOwner(map, player);
      }
    }
    // Builds one factory per resource on row 0 and column 0, recalculates building bonuses after
    // all builds, and forces every colony event to a meteorite strike.
    if (Properties.mule.testColonyEvent) {
      Player player = model.getPlayersInRankOrder().get(0);
      if (player != null) {
        player.getOwnedTiles().clear();
        player.setEnergy(4);
        
        debugBuild(player, 0, 0, Resource.Food);
        debugBuild(player, 0, 1, Resource.Energy);
        debugBuild(player, 0, 2, Resource.Smithore);
        debugBuild(player, 0, 3, Resource.Crystite);
        debugBuild(player, 1, 0, Resource.Food);
        debugBuild(player, 2, 0, Resource.Energy);
        
        Building.calcBonuses(player, model.getMap(), model.getHirelingManager());
      }
      model.getColonyEventGenerator().debugSetAllEvents(ColonyEvent.Type.METEORITE_STRIKE);
      model.setNextPhase(Phase.COLONY_EVENT_A);
    }
    if (Properties.mule.testProduction) {
      Player player = model.getPlayersInRankOrder().get(0);
      player.setEnergy(10);
      player.getOwnedTiles().clear();
      debugBuild(player, 0, 0, Resource.Crystite);
      debugBuild(player, 0, 1, Resource.Crystite);
      debugBuild(player, 0, 2, Resource.Crystite);
      debugBuild(player, 0, 3, Resource.Crystite);
      debugBuild(player, 1, 0, Resource.Crystite);
      debugBuild(player, 2, 0, Resource.Crystite);
      
      if (model.getPlayers().size() > 1) {
        player = model.getPlayersInRankOrder().get(1);
        player.setEnergy(10);
        player.getOwnedTiles().clear();
        debugBuild(player, 3, 0, Resource.Crystite);
        debugBuild(player, 4, 0, Resource.Crystite);
      }
      
      model.showFactoryYield();
      model.setNextPhase(Phase.PRODUCTION);
    }
    if (Properties.mule.testCollection) {
      Player player = model.getPlayersInRankOrder().get(0);
      player.setSmithore(50);
      player.getOwnedTiles().clear();
      // debugBuild returns the tile, so the new smithore factory's production can be set directly.
      debugBuild(player, 0, 0, Resource.Smithore).getFactory().setProduction(5);
      model.setNextPhase(Phase.COLLECTION_SMITHORE);
    }
    
    if (Properties.mule.testPlayerEvent) {
      model.getPlayerEventGenerator().debugForceEvent(new PlayerEvent.HomeWorldPackage());
      for (Player player : model.getPlayers()) {
        player.getAvatar().setPosition(model.getShop().getStartLocation());
      }
      model.setNextPhase(Phase.PLAYER_EVENT);
    }
    
    if ((Properties.mule.testDevelopment) || (Properties.mule.testFastDevelopment)) {
      model.setNextPhase(Phase.DEVELOPMENT);
      for (int i = 0; i < model.getPlayersInRankOrder().size(); i++) {
        Player player = model.getPlayersInRankOrder().get(i);
        if (player != null) {
          player.getOwnedTiles().clear();
          debugBuild(player, 0, 1 + i, Resource.Energy);
          debugBuild(player, 1, 1 + i, Resource.Energy);
          debugBuild(player, 2, 1 + i, Resource.Smithore);
          debugBuild(player, 3, 1 + i, null);
          // Fifth tile sits in column 4 at row i for the first two ranks and row i + 1 after that;
          // e.g. i=0 gives (4,0) and i=2 gives (4,3).
          debugBuild(player, 4, i > 1 ? i + 1 : i, null);
          
          // Fast development replaces development only when the first-ranked player is an AI.
          if ((Properties.mule.testFastDevelopment) && (i == 0) && (player.isAiPlayer())) {
            model.setNextPhase(Phase.FAST_DEVELOPMENT);
          }
        }
      }
    }
    if (Properties.mule.testAuction) {
      for (Player player : model.getPlayers()) {
        player.setCrystite(25);
        player.setSmithore(25);
        player.setFood(20);
        player.setEnergy(25);
        player.setMoney(500);
      }
      
      Shop shop = model.getShop();
      shop.setFood(0);
      // The shop's food is emptied before crystite buy and sell prices are computed for the
      // current round.
      shop.calcBuySellPrice(model.getRandom(), model.getMap(), model.getPlayers(), Resource.Crystite, model.getRound());
      model.setNextPhase(Phase.AUCTION_CRYSTITE);
    }
    if (Properties.mule.testSummary) {
      model.setNextPhase(Phase.SUMMARY);
    }
    // Runs whenever the next phase differs from INTRO, a null phase included. It performs round
    // setup; food is read before useFood and written back afterward, so the player's food count
    // stays the same.
    if (model.getNextPhase() != Phase.INTRO) {
      model.updatePlayerRankOrder();
      model.beginNextRound();
      for (Player player : model.getPlayers()) {
        int food = player.getFood();
        player.useFood(model.getRound());
        player.setFood(food);
      }
    }
  }
  
  /**
   * Claims the tile for the player and adds a factory only for a non-null resource; the tile is
   * returned for chaining.
   */
  private PlanetTile debugBuild(Player player, int x, int y, Resource resource) {
    PlanetMap map = model.getMap();
    PlanetTile tile = map.getTile(x, y);
    tile.setOwner(map, player);
    if (resource != null) {
      Factory factory = new Factory(resource, tile);
      tile.addBuilding(map, model.getHirelingManager(), factory);
    }
    return tile;
  }
  
  public void timerFinished(NetworkTimer timer)
  {
  }
  
  private void testMasterConnection()
  {
    controller.getMasterClient().sendTestConnection();
  }
  
  /**
   * Null users are ignored. ID 0 gets the not-logged-in notice, and any other ID sends an
   * asynchronous request keyed by the mode identifier.
   */
  private void getMasterUserInfo(User user)
  {
    if (user != null) {
      if (user.getUserId() != 0L)
      {
        logger.info("Fetching user info for " + user.toString() + " (ID: " + user.getUserId() + ")");
        controller.getMasterClient().getUserInfo(user.getUserId(), model.getGameInfo().getMode().getIdentifier());
      } else {
        userNotLoggedIn(user);
      }
    }
  }
  
  public void apply(UDPMessage.UDPInitMessage msg)
  {
    logger.info("My UDP connection is initialized");
  }
  
  private void userNotLoggedIn(User user) {
    controller.sendSystemChatMessage("%s is not logged in", user);
    // The ranking notice appears once per lobby and only in tournament mode; the per-user line
    // always appears.
    if ((model.getGameInfo().getMode() == GameMode.TOURNAMENT) && (!shownNoUserAccountWarning)) {
      controller.sendSystemChatMessage("Games are ranked only if 2 or more players are logged in");
      shownNoUserAccountWarning = true;
    }
  }
  
  /**
   * Receives master-server replies; each apply method handles one MasterResponse type and updates
   * lobby state.
   */
  private class MasterListener extends MasterClientListener
  {
    private MasterListener() {}
    
    public void apply(MasterResponse.TestConnection msg) {
      // Success sends NewGame at most once but leaves masterServerError as it is; only a
      // successful NewGame reply clears it.
      if (msg.isSuccess()) {
        if (!GameLobbyPhase.this.sentNewGame)
        {
          GameInfo gameInfo = model.getGameInfo();
          controller.getMasterClient().sendNewGame(gameInfo.getGameName(), gameInfo.getMode().getIdentifier(), gameInfo.isSingleDevelopment(), gameInfo.isRiver(), gameInfo.getLastRound(), gameInfo.isAllowSpectators());
          GameLobbyPhase.this.sentNewGame = true;
        }
      } else {
        // The message shows the attempt number before the increment below, and the timer schedules
        // the next test. Retries continue until a test succeeds.
        String s = "Players can't connect to your game. Please validate that you have forwarded port " + Properties.mule.SERVER_TCP_PORT + " to you local IP address.\n" + msg.getSocketError() + "\n" + "Retrying connection..." + " (" + connectionAttempt + ")";
        masterServerError = lineBreaker.breakLines(s);
        GameLobbyPhase.this.connectionAttempt = ((GameLobbyPhase.this.connectionAttempt + 1) % 100);
        testConnectionTimer.start(10.0F);
      }
    }
    
    public void apply(MasterResponse.NewGame msg) {
      if (msg.isError()) {
        String s = "Connection Error: " + msg.getError();
        masterServerError = lineBreaker.breakLines(s);
      } else {
        masterServerError = null;
        GameInfo gameInfo = model.getGameInfo();
        // The game ID, coordinate and server address are copied onto the model's GameInfo before
        // it is set back. A nonzero ID then hides the status in draw and lets end keep the master
        // link.
        gameInfo.setGameID(msg.getGameID());
        gameInfo.setCoordinate(msg.getCoordinate());
        gameInfo.setServerAddress(msg.getServerAddress());
        model.setGameInfo(gameInfo);
        logger.info("Master server gives game ID " + model.getGameInfo().getGameID());
        
        // Every user already in the lobby is reported to the master now that a game ID exists.
        for (User user : model.getUsers()) {
          controller.getMasterClient().sendUserJoin(user.getUserId(), user.getUserNumber(), user.getName());
        }
      }
    }
    
    public void apply(MasterResponse.UserInfo msg) {
      long userId = msg.getUserId();
      // Replies for IDs no longer in the game, error replies and unknown accounts return early,
      // and the address check is skipped for them.
      User user = model.getUserById(userId);
      if (user == null) {
        logger.warning("Got user info for user ID " + userId + " who's not in the game");
        return;
      }
      if (msg.isError()) {
        logger.warning("Couldn't get user info for " + user.toString() + ": " + msg.getError());
        return;
      }
      if (!msg.exists()) {
        logger.warning("User ID " + userId + " doesn't exist on the master server");
        userNotLoggedIn(user);
        return;
      }
      logger.info("Got user info for " + user.toString() + " (ID " + userId + ")");
      user.setIpAddress(msg.getIpAddress());
      UserStatistics statistics = user.getStatistics();
      // Statistics are created lazily, so the reply's rank is used only when the user had none
      // yet.
      if (statistics == null) {
        statistics = new UserStatistics(msg.getRank());
        user.setStatistics(statistics);
      }
      GameMode mode = model.getGameInfo().getMode();
      UserStatistics.GameModeStatistics modeStatistics = msg.getStatistics();
      if (modeStatistics != null) {
        statistics.putGameModeStatistics(mode, modeStatistics);
        model.userStatistics(user);
      } else {
        logger.info("No statistics available for " + user.toString() + " (ID " + userId + ")");
      }
      
      // The address check runs with this user, so only pairs involving this user are announced.
      checkSameAddresses(user);
    }
    
    public void apply(MasterResponse.AvatarImage msg) {
      long userId = msg.getUserId();
      User user = model.getUserById(userId);
      // Only players get avatar images; for spectators or unknown IDs the not-in-game warning is
      // logged.
      if ((user != null) && ((user instanceof Player))) {
        Player player = (Player)user;
        if (msg.hasImage()) {
          GameLobbyPhase.this.logger.info("Loading avatar image for " + player.toString());
          view.getAvatarImageStore().putImage(userId, msg.getInputStream());
        } else {
          GameLobbyPhase.this.logger.info(player.toString() + " has no avatar image");
        }
      } else {
        GameLobbyPhase.this.logger.warning("Got avatar image for player ID " + userId + " who's not in the game.");
      }
    }
  }
  
  /**
   * Runs when the lobby outro finishes: the next phase becomes INTRO, and each local user sends
   * ReadyMessage with the current frame.
   */
  LobbyPainter3.LobbyPainterListener lobbyListener = new LobbyPainter3.LobbyPainterListener() {
    public void finished() {
      model.setNextPhase(Phase.INTRO);
      for (User user : model.getLocalUsers())
        user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
    }
  };
  
  /**
   * Mirrors player additions and removals into the lobby painter; spectators are ignored.
   */
  GameModelObserver modelObserver = new GameModelObserver() {
    public void notifyEvent(GameModelObserver.Event event, Object... args) {
      if (event == GameModelObserver.Event.USER_ADDED) {
        User user = (User)args[0];
        if ((user instanceof Player)) {
          Player player = (Player)user;
          view.getLobbyPainter().addPlayer(player);
        }
      } else if (event == GameModelObserver.Event.USER_REMOVED) {
        User user = (User)args[0];
        if ((user instanceof Player)) {
          Player player = (Player)user;
          view.getLobbyPainter().removePlayer(player);
        }
      }
    }
  };
  
  /**
   * Retry timer for the master connection test: it is started after a failed test and ticked in
   * update, and a further failure restarts it.
   */
  Timer testConnectionTimer = new Timer()
  {
    public void finished() {
      controller.getMasterClient().sendTestConnection();
    }
  };
}
