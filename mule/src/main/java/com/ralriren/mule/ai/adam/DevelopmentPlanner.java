/*
 * Turns a development plan for one AI player into queued actions. begin either fills myPlan from
 * the LP solver or starts a multi-plan search. finalizePlan merges finished search results into
 * myPlan, lists the owned tiles whose planned resource differs from the current one, sorts them by
 * net mule and equipment cost and enqueues the trips with one of two schemes. Calls such as
 * switchSetup, doActionAtTile and catchWampus are made on the same DevelopmentState that later
 * checks read as enqueueing proceeds. done marks that this turn's plan has been handled; reset
 * clears it.
 */
package com.ralriren.mule.ai.adam;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.DevelopmentActionQueue2;
import com.ralriren.mule.ai.simulator.DevelopmentPlan;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Logger;

public class DevelopmentPlanner
{
  private final static Logger logger = Logger.getLogger("mule");
  
  private AdamAI ai;
  private Player myPlayer;
  
  private DevelopmentActionQueue2 actionQueue;
  private DevelopmentActionControl actionControl;
  private SearchPlanManager searchPlanManager;
  
  // helper structures
  private SafeSort mySort;
  private DevelopmentState state;
  
  // stuff from the last plan call
  private LinkedList<PlanetTile> planOrder;
  /**
   * Planned resource per tile. A missing or null entry means the tile should end up empty. It is
   * package-visible and is also passed to the LP solver to fill in begin.
   */
  HashMap<PlanetTile, Resource> myPlan;
  private boolean singleDev;
  
  private boolean done;
  /**
   * Drawn once in [0, 0.25); this is the chance of opening a turn with an assay.
   */
  private float assayFirstProbability;
  
  /**
   * Sorts tiles by ascending net cost. A developed tile subtracts the mule price plus its current
   * resource's equipment cost, and a planned resource adds the same for itself. With mule price
   * 100, a current equipment cost of 25 and a planned one of 50, the cost is -125 + 150 = 25. A
   * tile that is only stripped scores -125 and sorts ahead of an undeveloped tile being filled at
   * +150. The comparator reads state and myPlan, so both must be set for the turn before sorting.
   */
  private class SafeSort implements Comparator<PlanetTile>
  {
    @Override
    public int compare(PlanetTile t1, PlanetTile t2)
    {
      return getNetCost(t1).compareTo(getNetCost(t2));
    }

    private Integer getNetCost(PlanetTile t)
    {
      int mulePrice = state.mulePrice;
      int costHandicap = 0;
      
      if(t.isEmpty() == false)
        costHandicap -= (mulePrice + state.get(t).equipmentCost);
      
      if(myPlan.get(t) != null)
        costHandicap += (mulePrice + myPlan.get(t).equipmentCost);
      return costHandicap;
    }
  }
  
  public DevelopmentPlanner(AdamAI ai, DevelopmentActionControl actionControl, PlanetMap map, SearchPlanManager searchPlanManager)
  {
    this.ai = ai;
    this.myPlayer = actionControl.getMyPlayer();
    this.actionControl = actionControl;
    this.searchPlanManager = searchPlanManager;
    
    state = new DevelopmentState(map.getXSize(), map.getYSize());
    planOrder = new LinkedList<PlanetTile>();
    myPlan = new HashMap<PlanetTile, Resource>();
    mySort = new SafeSort();
    
    assayFirstProbability = 0.25f * ai.getRandom().nextFloat();
  }

  boolean isSearching()
  {
    return searchPlanManager.isSearching();
  }
    
  boolean isDone()
  {
    return done;
  }
  
  void setQueue(DevelopmentActionQueue2 actionQueue)
  {
    this.actionQueue = actionQueue;
  }
  
  /**
   * Clears done and reloads the simulated state from the model; begin and finalizePlan work from
   * this state.
   */
  public void reset(GameModel model)
  {
    done = false;
    state.reset(model, ai);
  }

  public void begin(GameModel model, PlayerLP lp)
  {
    singleDev = model.getGameInfo().isSingleDevelopment();
    
    // quick escape, might not need it, but just in case
    if(myPlayer.getDevelopmentTime() < Properties.mule.minDevelopmentTime + 0.5f)
    {
      // With less than minDevelopmentTime plus 0.5 available, only a pub trip is queued, and done
      // is set without building any plan.
      logger.info("AI: " + myPlayer.getName() + " is short on development time and goes to the pub");
      actionQueue.addAction(new DevelopmentAction.GoToPub(actionControl));
      done = true;
      return;
    }
    
    // sometimes start by assaying a random owned tile
    if(myPlayer.getDevelopmentTime() >= Properties.mule.maxDevelopmentTime * 0.5f)
    {
      // Only with at least half of maxDevelopmentTime available and extras on, a draw below
      // assayFirstProbability queues an assay of a random owned tile ahead of the plan.
      float chance = ai.getRandom().nextFloat();
      if(chance < assayFirstProbability && Properties.mule.turnOffExtras == false)
      {
        PlanetTile t = state.assayRandomTile(myPlayer.getOwnedTiles(), ai.getRandom());
        if(t != null)
        {
          logger.info("AI: " + myPlayer.getName() + " starts by assaying " + t);
          actionQueue.addAction(new DevelopmentAction.GoToAssayStore(actionControl));
          actionQueue.addAction(new DevelopmentAction.Assay(actionControl, t));
        }
      }
    }
    
    // LP -- fill myPlan with the LP's solution
    if(lp.makeDevelopmentPlan(model, state.crystiteDeduction, true, true, myPlan) == false)
    {
      // When the LP yields no plan, a search starts instead and done stays false; the actuator
      // then keeps calling finalizePlan until the search finishes.
      logger.info("AI: " + myPlayer.getName() + " LP was infeasible (or ignored).");
      searchPlanManager.clearPlans();
      
      // Single development searches one plan. Otherwise there is one plan per player (at least
      // one) plus one per player who has not claimed land, so four players with two still
      // unclaimed gives 6.
      int numPlans = 1;           // single development
      if(singleDev == false)
      {
        numPlans = Math.max(1, model.getPlayers().size());
        for(Player p : model.getPlayers())
          if(p.hasClaimedLand == false)
            numPlans++;
      }
      searchPlanManager.setNumPlans(numPlans);
      searchPlanManager.startPlanSearch(model, state.crystiteDeduction, true);
    }
    else
      finalizePlan(model);
  }
  
  /**
   * Returns without setting done while a search is unfinished, so callers can invoke it
   * repeatedly. A finished search adds to myPlan: owned developments absent from the plan keep
   * their current resource, and search tiles are added only where the simulated state shows no
   * resource. The changed owned tiles are then ordered and enqueued, and done is set.
   */
  public void finalizePlan(GameModel model)
  {
    if(isSearching() == true)  // wait for search to finish
    {
      if(searchPlanManager.finishSearch(model) == false)
        return;
      
      if(searchPlanManager.hasCurrentPlan() == true)
      {
        DevelopmentPlan plan = searchPlanManager.getCurrentPlan();
        
        // keep existing developments that aren't in the plan
        for(PlanetTile t : myPlayer.getOwnedTiles())
          if(myPlan.containsKey(t) == false && t.isEmpty() == false)
            myPlan.put(t, t.getFactory().getResource());
        
        // fold in search results for undeveloped tiles
        for(int i = 0; i < plan.numTiles(); i++)
          if(state.get(plan.getTile(i)) == null)
            myPlan.put(plan.getTile(i), plan.getResource(i));
  
        logger.info("AI: " + myPlayer.getName() + " is adding the search results to the plan.");
      }
      else
        logger.info("AI: " + myPlayer.getName() + " had no search plans to add.");
    }
    
    // collect owned tiles whose planned resource differs from the current one
    planOrder.clear();
    // Resources are compared by identity. A tile planned empty that is already empty is skipped,
    // while one planned empty but developed is kept so it gets stripped.
    for(PlanetTile t : myPlayer.getOwnedTiles())
      if(myPlan.get(t) != state.get(t))
        planOrder.add(t);
    
    // sort for minimal cost
    Collections.sort(planOrder, mySort);
    
    logger.info("AI: " + myPlayer.getName() + " picked " + planOrder.size() + " tiles to be modified");
    for(PlanetTile t : planOrder)
      logger.info("\t" + (planOrder.indexOf(t)+1) + ". make plot (" + t.getPosX() + "," + t.getPosY() + ") into " + (myPlan.get(t) == null ? "Empty" : myPlan.get(t).getName()) + " from " + (t.isEmpty() ? "Empty" : PlanetTile.getResourceFromTile(t)));
    
    // queue actions
    if(Settings.get().fastAiDevelopment == true)
      enqueueNormal(model);
    else
      enqueueHeuristic(model);
    
    done = true;
  }

  /**
   * Returns true to deliver the planned resource and false to only strip the tile. Undeveloped
   * tiles always get it and tiles planned empty never do. Otherwise the current outfit must match
   * the plan, or the state must allow switching to it.
   */
  private boolean bringMule(PlanetTile t)
  {
    Resource wantResource = myPlan.get(t);
    Resource haveResource = state.get(t);
    
    if(haveResource == null)  // the tile is undeveloped
      return true;
    if(wantResource == null)  // the tile doesn't need anything on it!
    {
      logger.info("Stripping because want it empty");
      return false;
    }
    if(state.muleResource == wantResource) // we have the right gear
      return true;
    if(state.testSwitchSetup(wantResource) == false)
    {
      logger.info("Stripping because short on something (either money or mules).");
      return false;
    }
    return true;
  }
  
  /**
   * Walks planOrder once. Each developed tile is stripped first; in fast AI development the
   * simulated outfit is then cleared and a mule store trip queued. The planned resource, if any,
   * is delivered next. Failures from enqueueDevelop are ignored here, so later tiles are still
   * tried.
   */
  public void enqueueNormal(GameModel model)
  {
    logger.info("AI: " + myPlayer.getName() + " is using the default (pretty lame) enqueueing scheme.");
    
    for(PlanetTile t : planOrder)
    {
      // deplete the tile
      if(t.isEmpty() == false)
      {
        enqueueDevelop(t, null);
        if(model.getGameInfo().isFastAiDevelopment())
        {
          // make sure we keep the right assumption
          state.switchSetup(null);
          actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
        }
      }
      
      // fill the tile?
      if(myPlan.get(t) != null)
        enqueueDevelop(t, myPlan.get(t));
    }
    
    // A NullAction keeps the queue non-empty when nothing was queued and the state reports the
    // wampus already caught.
    if(actionQueue.isEmpty() == true && enqueueHuntWampus() == false)
      actionQueue.addAction(new DevelopmentAction.NullAction(actionControl)); // never leave the queue empty
  }
  
  /**
   * Repeats until planOrder empties or a delivery cannot be equipped. Each round prefers the first
   * tile whose planned resource matches the current outfit, saving an outfit trip; otherwise it
   * takes the cheapest tile at the head. A tile that was only stripped stays in the list, and next
   * round its state is empty, so bringMule lets it be filled.
   */
  public void enqueueHeuristic(GameModel model)
  {
    logger.info("AI: " + myPlayer.getName() + " is using the heuristic enqueueing scheme.");
    
    PlanetTile t = null;
    while(planOrder.isEmpty() == false)
    {
      // can I pick an existing setup?
      ListIterator<PlanetTile> iter = planOrder.listIterator();
      while(iter.hasNext())
      {
        t = iter.next();
        if(myPlan.get(t) == state.muleResource)
        {
          // Nulling iter flags a match. A scan that finds none leaves iter set and t at the last
          // tile, which is then replaced by the head.
          iter = null;
          break;
        }
      }

      // if not, pick min cost
      if(iter != null)
        t = planOrder.getFirst();

      // try to equip the tile
      if(enqueueDevelop(t, bringMule(t) ? myPlan.get(t) : null) == false)
      {
        logger.info("AI: " + myPlayer.getName() + " was forced to end the enqueueing early.");
        break;
      }
      
      // don't come back to it in the loop if it's working
      if(state.get(t) == myPlan.get(t))
        planOrder.remove(t);
    }
    
    if(planOrder.isEmpty() == true)
      logger.info("AI: " + myPlayer.getName() + " successfully enqueued the entire plan.");
    
    // clean up the muleresource
    if(state.switchSetup(null) == true)
      actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
    
    // hunt the wampus if there is nothing else to do
    if(actionQueue.isEmpty() == true && enqueueHuntWampus() == false)
      actionQueue.addAction(new DevelopmentAction.NullAction(actionControl)); // never leave the queue empty
  }

  /**
   * Equips for deliver first; a null deliver means arriving without equipment and selling any held
   * mule. The mule is placed only if the state reports a change at the tile. Returns false only
   * when equipping fails, in which case nothing is queued for the tile; a skipped placement still
   * returns true.
   */
  private boolean enqueueDevelop(PlanetTile t, Resource deliver)
  {
    logger.info("AI: " + myPlayer.getName() + " ------- is trying " +
      t + ": " + (state.get(t) == null ? "Empty" : state.get(t)) + " --> " + (deliver == null ? "Empty" : deliver));
    
    if(enqueueEquipViaWampus(deliver) == false)
      return false;
    
    // skip tiles that already hold the delivered resource
    if(state.doActionAtTile(t) == true)
    {
      actionQueue.addAction(new DevelopmentAction.PlaceMule(actionControl, t, deliver));
      logger.info("AI: " + myPlayer.getName() + " ------- succeeded.");
    }
    else
      logger.info("AI: " + myPlayer.getName() + " ------- tried to redevelop a tile with the same Resource!"); 
    
    return true;
  }
  
  /**
   * Queues the trips needed to carry wantEquipment and records the new outfit in the state. If the
   * switch is not possible and no mules remain, it fails. Otherwise it tries one wampus hunt and
   * repeats the call; since the hunt returns false once the state reports a catch, a second
   * shortfall fails instead of recursing again. The hunt sells a held mule first, so the retry
   * sees no mule and queues a mule store purchase before the outfit store.
   */
  private boolean enqueueEquipViaWampus(Resource wantEquipment)
  {
    Resource haveEquipment = state.muleResource;
    if(wantEquipment == haveEquipment) // we are equipped
      return true;
    
    if(wantEquipment == null) // go find a store to sell our mule
    {
      state.switchSetup(null);
      actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
      return true;
    }
    
    if(state.testSwitchSetup(wantEquipment) == false)
    {
      if(state.numMules == 0)
      {
        logger.info("AI: " + myPlayer.getName() + " has no mules to buy");
        return false;
      }
      else
      {
        if(state.muleResource == null)
          logger.info("AI: " + myPlayer.getName() + " couldn't afford to equip a new mule");
        else
          logger.info("AI: " + myPlayer.getName() + " couldn't afford to re-equip his current mule");
      
        if(enqueueHuntWampus() == true)
          return enqueueEquipViaWampus(wantEquipment);
        else
          return false;
      }
    }
    
    if(haveEquipment == null) // develop needs a mule
      actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
    
    // equip
    actionQueue.addAction(new DevelopmentAction.GoToOutfitStore(actionControl, wantEquipment));
    state.switchSetup(wantEquipment);
    return true;
  }
  
  /**
   * Marks the catch in the state and queues the hunt. When switchSetup(null) reports it dropped a
   * mule, a mule store trip is queued before the hunt.
   */
  private boolean enqueueHuntWampus()
  {
    logger.info("AI: " + myPlayer.getName() + " tries to hunt the wampus.");
    if(state.catchWampus() == false) // already caught
    {
      logger.info("\t\t\t\t --- already caught.");
      return false;
    }
    
    logger.info("\t\t\t\t --- success (at least in theory)!");
    if(state.switchSetup(null) == true)
      actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
    actionQueue.addAction(new DevelopmentAction.CatchWampus(actionControl));
    return true;
  }
}
