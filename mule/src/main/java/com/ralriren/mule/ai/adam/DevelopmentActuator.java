/*
 * Runs one AI player's development turn. It hands its action queue to the planner, then starts
 * planning either on the caller's thread or on a background thread. Each update waits for that
 * thread and finishes any pending plan search; once the planner reports done, it advances the
 * queue outside the fast-development phase. As the queue's listener it reacts to finished actions:
 * it clears the queue after a gamble, and when the queue runs dry or time gets short it appends
 * closing actions (selling a carried mule, hunting the wampus, assaying an unknown tile or going
 * to the pub).
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.ActionQueueListener;
import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.DevelopmentActionQueue2;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.logging.Logger;

public class DevelopmentActuator implements ActionQueueListener
{
  private final static Logger logger = Logger.getLogger("mule");
  
  private AdamAI ai;
  private Player myPlayer;
  private DevelopmentActionQueue2 actionQueue;
  private DevelopmentActionControl actionControl;
  private DevelopmentPlanner developmentPlanner;
  
  /**
   * Per-instance thresholds drawn once in the constructor: wampusProbability lies in [0.5, 1.0)
   * and assayLastProbability in [0.5, 0.75). A later uniform draw must not exceed the threshold
   * for the hunt or assay to go ahead.
   */
  private float wampusProbability;
  private float assayLastProbability;
  
  private Throwable threadException;
  private Thread myThread;
  
  public DevelopmentActuator(DevelopmentActionControl actionControl, DevelopmentPlanner developmentPlanner, AdamAI ai)
  {
    this.myPlayer = actionControl.getMyPlayer();
    this.actionQueue = new DevelopmentActionQueue2(myPlayer);
    this.actionControl = actionControl;
    this.developmentPlanner = developmentPlanner;
    this.ai = ai;
    
    wampusProbability = 0.5f + 0.5f * ai.getRandom().nextFloat();
    assayLastProbability = 0.5f + 0.25f * ai.getRandom().nextFloat();
    // The planner enqueues straight into this queue, and registering as listener routes each
    // finished action to actionComplete.
    developmentPlanner.setQueue(actionQueue);
    actionQueue.addListener(this);
  }
  
  public DevelopmentActionQueue2 getActionQueue()
  {
    return actionQueue;
  }
  
  /**
   * Only the planner's begin runs off the caller's thread. Any Throwable it raises is stored in
   * threadException and printed, so the thread simply ends instead of propagating it.
   */
  private void runDevelopmentThread(final GameModel model, final PlayerLP playerLP)
  {
    myThread = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          developmentPlanner.begin(model, playerLP);
        }
        catch(Throwable e)
        {
          threadException = e;
          System.err.println("Error in DevelopmentActuator.runDevelopmentThread: " + e.toString());
        }
        return;
      }
    });
    myThread.start();
  }
  
  /**
   * Blocks until the planning thread ends, so planner state read afterwards is complete. With no
   * thread, or one already finished, it returns at once; an interrupt is printed and the method
   * returns without waiting further.
   */
  public void mergeThread(GameModel model)
  {
    if(myThread == null)
      return;
    
    if(myThread.isAlive() == false)
      return;
    
    try
    {
      myThread.join();
      logger.info("Merged the development thread.");
    }
    catch(InterruptedException e)
    {
      System.err.println("Error in DevelopmentActuator.mergeThread: " + e.toString());
    }
    
    return;
  }
  
  /**
   * Clears old actions and reloads the planner's state from the model, then plans on the caller's
   * thread. On return the planner is either done or has a plan search running.
   */
  public void begin(GameModel model, PlayerLP lp)
  {
    actionQueue.clearActions();
    
    logger.info("AI: " + myPlayer.getName() + " copying development state.");
    developmentPlanner.reset(model);
    logger.info("AI: " + myPlayer.getName() + " beginning UN-threaded development.");
    developmentPlanner.begin(model, lp);
  }
  
  /**
   * Same preparation as begin, but planning runs on a new thread that update or checkPlanner later
   * join through mergeThread.
   */
  public void beginThreaded(GameModel model, PlayerLP lp)
  {
    actionQueue.clearActions();
    
    logger.info("AI: " + myPlayer.getName() + " copying development state.");
    developmentPlanner.reset(model);
    logger.info("AI: " + myPlayer.getName() + " beginning threaded development.");
    runDevelopmentThread(model, lp);
  }
  
  /**
   * While the planner is not done, each call joins the planning thread and, if a plan search is
   * running, asks the planner to finalize. finalizePlan returns early until the search finishes,
   * so this polling repeats across updates. Queued actions advance only once the planner is done,
   * and not in the FAST_DEVELOPMENT phase.
   */
  public void update(GameModel model, long time)
  {
    // short circuit
    if(model.getDevelopment().getDevelopmentTimer().isStarted() == false)
      return;
    
    if(developmentPlanner.isDone() == false) // planner is still active
    {
      mergeThread(model);
      if(developmentPlanner.isSearching() == false)
        return;
        
      developmentPlanner.finalizePlan(model);
    }
    else if(model.getPhase() != Phase.FAST_DEVELOPMENT) // feed actions to the queue
      actionQueue.update(model, time);
    return;
  }
  
  /**
   * The planner half of update, without advancing the queue.
   */
  public void checkPlanner(GameModel model)
  {
    if(model.getDevelopment().getDevelopmentTimer().isStarted() == false)
      return;
    
    if(developmentPlanner.isDone() == false) // planner is still active
    {
      mergeThread(model);
      if(developmentPlanner.isSearching() == false)
        return;
      developmentPlanner.finalizePlan(model);
    }
    return;
  }
  
  public void landClaimed(PlanetTile claimedTile, GameModel model)
  {
  }
  
  /**
   * Called by the queue after each action, with the checks taken in priority order. A gamble
   * empties the queue for the rest of the turn, and an empty queue triggers the closing actions.
   * After a mule is placed with timeLeft below 11, the rest of the plan is dropped in favour of
   * the closing actions; any other completion leaves the queue as it is.
   */
  public void actionComplete(GameModel model, DevelopmentAction action)
  {
    if(myPlayer.hasGambled())  // gambled!
    {
      logger.info("AI: " + myPlayer.getName() + " gambled and can't do more actions.");
      actionQueue.clearActions();
    }
    else if(actionQueue.isEmpty() == true)
    {
      logger.info("AI: " + myPlayer.getName() + " action queue is empty.");
      doEndingActions(model);
    }
    else if(action instanceof DevelopmentAction.PlaceMule)
    {
      float timeLeft = model.getDevelopment().getTimeLeft();
      if(timeLeft < 11.0f)
      {
        logger.info("AI: " + myPlayer.getName() + " developed a tile but is short on time: " + timeLeft);
        actionQueue.clearActions();
        doEndingActions(model);
      }
    }
    return;
  }
  
  /**
   * A carried mule is sold first and the method stops; when that trip completes and empties the
   * queue, actionComplete comes back here with no mule. Because && binds tighter than ||, the test
   * reads turnOffExtras || (no hunt && no assay). The assay test runs only if the hunt is
   * declined, and neither runs with extras off, so a true result from either means no pub trip is
   * queued.
   */
  private void doEndingActions(GameModel model)
  {
    if(myPlayer.getAvatar().getMule() != null)
    {
      actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
      logger.info("AI: " + myPlayer.getName() + " needs to sell his mule before doing anything else!");
      return;
    }
    if(Properties.mule.turnOffExtras == true ||     // there are no extras
      (testHuntWampus(model) == false) &&           // don't hunt wampus
      (testAssayLast(model) == false))              // don't assay
    {
      actionQueue.addAction(new DevelopmentAction.GoToPub(actionControl));
    }
    return;
  }
  
  public void wampusCaught(Player player, GameModel model, WampusMenu menu)
  {
    actionQueue.catchWampus(player, menu);
  }
  
  public void assay(Player player, PlanetTile tile, GameModel model)
  {
    actionQueue.assay(player);
    return;
  }
  
  /**
   * In a game that is not single-development, when another player's change leaves the shop with no
   * mules, the queued plan is dropped and finalizePlan is rerun to reorder and requeue it.
   */
  public void mulesChanged(Player player, GameModel model)
  {
    // another player took the last mule: replan
    if(model.getGameInfo().isSingleDevelopment() == false &&
      player != myPlayer &&
      model.getShop().numMules() == 0)
    {
      actionQueue.clearActions();
      developmentPlanner.finalizePlan(model);
    }
    return;
  }

  
  /**
   * Decides whether to hunt and, if so, queues the hunt; a dead wampus always means no. With no
   * development timer running it hunts unconditionally. In fast AI development it needs at least
   * 60% of maxDevelopmentTime left; otherwise it needs 25% plus a draw no greater than
   * wampusProbability. With a maximum of 50, for example, those limits are 30 and 12.5.
   */
  public boolean testHuntWampus(GameModel model)
  {
    // there's no point in hunting a dead wampus
    if(model.getWampus().isDead() == true)
      return false;
    
    // check if we even have time
    float timeLeft = model.getDevelopment().getTimeLeft();
    float minTime;

    // no timer running, so there is nothing better to do
    if(model.getDevelopment().getDevelopmentTimer().isStarted() == false)
    {
      logger.info("AI: " + myPlayer.getName() + " has nothing better to do than hunt the wampus.");
      actionQueue.addAction(new DevelopmentAction.CatchWampus(actionControl));
      return true;
    }    
    else if(model.getGameInfo().isFastAiDevelopment() == true)
    {
      minTime = Properties.mule.maxDevelopmentTime * 0.60f;
      if(timeLeft < minTime)
      {
        logger.info("AI: " + myPlayer.getName() + " not enough time to assay.");
        return false;
      }
    }
    else
    {
      minTime = Properties.mule.maxDevelopmentTime * 0.25f;
      if(timeLeft < minTime)
      {
        logger.info("AI: " + myPlayer.getName() + " not enough time to assay.");
        return false;
      }
      float chance = ai.getRandom().nextFloat();
      if(chance > wampusProbability)
      {
        logger.info("AI: " + myPlayer.getName() + " chose not to hunt the wampus.");
        return false;
      }
    }
    logger.info("AI: " + myPlayer.getName() + " is hunting the wampus.");
    actionQueue.addAction(new DevelopmentAction.CatchWampus(actionControl));
    return true;
  }
  
  /**
   * Uses the same time limits as the hunt, then a draw against assayLastProbability in both modes,
   * then a target tile. On success the assay store trip and the assay are queued in that order.
   * The debug property returns true before any of this, queuing nothing.
   */
  public boolean testAssayLast(GameModel model)
  {
    if(Properties.mule.debugAssayLast)
      return true;
    
    // check if we even have time
    float timeLeft = model.getDevelopment().getTimeLeft();
    float minTime;
    
    if(model.getGameInfo().isFastAiDevelopment() == true)
    {
      minTime = Properties.mule.maxDevelopmentTime * 0.60f;
      if(timeLeft < minTime)
      {
        logger.info("AI: " + myPlayer.getName() + " not enough time to assay.");
        return false;
      }
    }
    else
    {
      minTime = Properties.mule.maxDevelopmentTime * 0.25f;
      if(timeLeft < minTime)
      {
        logger.info("AI: " + myPlayer.getName() + " not enough time to assay.");
        return false;
      }
    }
    
    float chance = ai.getRandom().nextFloat();
    if(chance > assayLastProbability)
    {
      logger.info("AI: " + myPlayer.getName() + " chose not to assay.");
      return false;
    }
    
    // check if there's anything to assay
    PlanetTile toAssay = chooseAssayTile(model.getMap());
    if(toAssay == null)
    {
      logger.info("AI: " + myPlayer.getName() + " nothing left to assay.");
      return false;
    }

    logger.info("AI: " + myPlayer.getName() + " is assaying " + toAssay + ".");
    actionQueue.addAction(new DevelopmentAction.GoToAssayStore(actionControl));
    actionQueue.addAction(new DevelopmentAction.Assay(actionControl, toAssay));
    return true;
  }
  
  /**
   * Returns null when the crystite deduction knows every tile or no candidate remains. It scans
   * the whole map, skipping known tiles, shop tiles and tiles owned by other players, and keeps
   * own and unowned tiles in separate lists. It then picks uniformly at random from the owned list
   * if that has any tiles, else from the unowned list; the list capacities are only initial sizes.
   */
  public PlanetTile chooseAssayTile(PlanetMap map)
  {
    if(ai.getCrystiteDeduction().isAllKnown() == true)
      return null; // nothing to assay
    
    ArrayList<PlanetTile> ownedCandidates = new ArrayList<PlanetTile>(15);
    ArrayList<PlanetTile> unownedCandidates = new ArrayList<PlanetTile>(40);
    
    for(int x = 0; x < map.getXSize(); x++)
    {
      for(int y = 0; y < map.getYSize(); y++)
      {
        PlanetTile tile = map.getTile(x, y);
        if(ai.getCrystiteDeduction().isKnown(tile) == true ||
          tile.getType() == PlanetTile.PlanetTileType.Shop)
          continue;
         
        if(tile.getOwner() == null)
          unownedCandidates.add(tile);
        else if(tile.getOwner() == myPlayer)
          ownedCandidates.add(tile);
        else
          continue;
      }
    }
    
    // prefer a tile we own
    ArrayList<PlanetTile> candidates = null;
    if(ownedCandidates.isEmpty() == true)
    {
      if(unownedCandidates.isEmpty() == true) // nothing left to assay
        return null;
      candidates = unownedCandidates;
    }
    else
      candidates = ownedCandidates;
    return candidates.get(ai.getRandom().nextInt(candidates.size()));
  }
}
