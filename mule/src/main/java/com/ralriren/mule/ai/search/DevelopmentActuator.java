package com.ralriren.mule.ai.search;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.ActionQueueListener;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.ai.DevelopmentActionControl;
import com.ralriren.mule.ai.DevelopmentActionQueue2;
import com.ralriren.mule.ai.simulator.DevelopmentPlan;
import com.ralriren.mule.controller.WampusMenu;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Mule;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Timer;

import java.util.Random;
import java.util.logging.Logger;

/**
 * Main class for AI development behavior.
 *
 * Does a search for development plans and then enqueues them.
 * When actions are completed listens for any new plans and enqueues them.
 */
public class DevelopmentActuator implements ActionQueueListener {

	private static Logger logger = Logger.getLogger("mule");
	
	/** Queue of actions to perform */
	private DevelopmentActionQueue2 actionQueue;
	
	/** Represents the controls that the queue can do things with */
	private DevelopmentActionControl actionControl;
	
	/** Handles searching for plans */
	private PlanManager planManager;
	
	private AssayChooser assayChooser;
	
	private CrystiteDeduction crystiteDeduction;
	
	private Player myPlayer;
	private Random random;
	
	private boolean hasInitialPlan;
	
	private float wampusProbability = 0.20f;
	
	public DevelopmentActuator(DevelopmentActionControl actionControl, PlanManager planManager, CrystiteDeduction cDeduction, Random random) {
		this.myPlayer = actionControl.getMyPlayer();
		this.random = random;
		
		actionQueue = new DevelopmentActionQueue2(myPlayer);
		
		this.actionControl = actionControl;
		this.planManager = planManager;
		

		this.assayChooser = new AssayChooser(cDeduction, random);		
		this.crystiteDeduction = cDeduction;
	
		// Registering here routes action completions and game events back into this actuator.
		actionQueue.addListener(this);
	}
	
	public void begin(GameModel model) {
		
		//Set how many plans to generate
		setNumPlans(model);
		
		//Clear the action queue and assume that we don't have any plans
		actionQueue.clearActions();
		// Reset so that the next finished search is treated as the initial plan and gets the
		// assay-first check.
		hasInitialPlan = false;
				
		//If the development time is short go straight to the pub
		if (myPlayer.getDevelopmentTime() < Properties.mule.minDevelopmentTime + 0.5f) {
			
			logger.info("AI: " + myPlayer.getName() + " is short on development time and goes to the pub");
			// With under minDevelopmentTime + 0.5 no plan search starts; the only action is the
			// pub.
			actionQueue.addAction(new DevelopmentAction.GoToPub(actionControl));
		} else {
			
			//Start looking for plans
			planManager.startPlanSearch(model, true);
		}
		
	}
	
	/** Do we have an initial plan yet? */
	public boolean hasInitialPlan() {
		return hasInitialPlan;
	}
	
	public void enqueueBestPlan(GameModel model) {
		boolean singleDevelopment = model.getGameInfo().isSingleDevelopment();
		
		//Enqueue the current plan
		if (planManager.hasCurrentPlan()) {
			
			DevelopmentPlan plan = planManager.getCurrentPlan();
			
			Mule mule = myPlayer.getAvatar().getMule();
			// A mule already held serves only the first plot enqueued. Later plots each buy a new
			// one, and only those purchases reduce availableMules.
			boolean hasMule = mule != null; //Do we already have a mule?
			Resource equipResource = null;
			if (mule != null && mule.getEquipment() != null)
				equipResource = mule.getEquipment().getResource();
			
			//How many mules are left in the store?
			int availableMules = model.getShop().numMules();
			
			int numPlayers = model.getPlayers().size();
			
			//Do the developments in order of best to worst
			for (int i = 0; i < plan.numTiles(); i++) {
				
				PlanetTile tile = plan.getTile(i);
				Resource resource = plan.getResource(i);
				
				if (enqueueDevelopPlot(tile, resource, hasMule, equipResource, availableMules, numPlayers, singleDevelopment)) { 
					if (!hasMule) {
						availableMules--;
					}
					
					hasMule = false;
				}
			}
			logger.info("AI: " + myPlayer.getName() + " plans to develop " + plan.toString());
		}
			
		//Ending actions
		if (actionQueue.isEmpty())
			enqueueEndingActions(model);
	}

	private boolean enqueueDevelopPlot(PlanetTile tile, Resource resource, boolean hasMule, Resource equipResource,
			int availableMules, int numPlayers, boolean singleDevelopment) {
		
		if (resource == null)
			return false;
		
		Factory factory = tile.getFactory();
		// Tiles already producing the planned resource are skipped.
		if (factory != null && factory.getResource() == resource)
			return false;
		
		if (!hasMule) {
			// With no mules left in the shop the plot is skipped without any store visits.
			if (availableMules == 0)
				return false;
			
			actionQueue.addAction(new DevelopmentAction.GoToMuleStore(actionControl));
			actionQueue.addAction(new DevelopmentAction.GoToOutfitStore(actionControl, resource));
		} else {
			// A held mule is only re-outfitted when its current equipment differs.
			if (resource != equipResource) {
				actionQueue.addAction(new DevelopmentAction.GoToOutfitStore(actionControl, resource));
			}
		}
		
		actionQueue.addAction(new DevelopmentAction.PlaceMule(actionControl, tile, resource));
		
		return true;
	}

	public DevelopmentActionQueue2 getActionQueue() {
		return actionQueue;
	}

	/** Checks if the plan search has finished and enqueues the result. */
	public void finishSearch(GameModel model) {
		//See if the AI has finished looking for a plan
		if (planManager.finishSearch(model)) {
			
			if (!hasInitialPlan) {
				//Take the first plan available
				
				hasInitialPlan = true;
				
				boolean canAssay = true;
				// There is no assay-first when the plan claims land for crystite.
				if (planManager.getCurrentPlan().getClaimResource() == Resource.Crystite)
					canAssay = false;
						
				if (canAssay && assayChooser.testAssayFirst(model, myPlayer)) {
					if (enqueueAssay(model)) {
						// Clearing the plans lets actionComplete see an empty plan list after the
						// assay and start a fresh search.
						planManager.getPlans().clear();
						return;
					}
				}
				
				enqueueBestPlan(model);
				
			} else {
				//Enqueue the current plan
				enqueueBestPlan(model);
			}
			
		}
	}
	
	public void update(GameModel model, long frame) {
		
		if (planManager.isSearching()) {
			//If we are looking for a plan
			finishSearch(model);
		} else {
			//Update the current actions			
			actionQueue.update(model, frame);
		}
	}
	
	public void landClaimed(PlanetTile tile, GameModel model) {
		//Player lost a claim
		
		if (tile.getOwner() != myPlayer) {
			
			if (planManager.hasCurrentPlan()) {
				if (tile == planManager.getCurrentPlan().getClaimedTile()) {			
					
					logger.info("AI: " + myPlayer.getName() + " lost claim tile. Trying new plan.");
					
					actionQueue.clearActions();
					enqueueBestPlan(model);
				}
			}
		}
	}

	public void wampusCaught(Player catchingPlayer, GameModel model,
			WampusMenu menu) {
		actionQueue.catchWampus(catchingPlayer, menu);
		
	}

	public void assay(Player player, PlanetTile tile, GameModel model) {
		// Recording the result makes chooseTile skip this tile from now on.
		crystiteDeduction.setKnown(tile.getPosX(), tile.getPosY(), tile.getCrystite());
	
		actionQueue.assay(player);
	}

	public void meteoriteStrike(PlanetTile tile) {
		// A struck tile counts as known, so it is no longer an assay candidate.
		crystiteDeduction.setKnown(tile.getPosX(), tile.getPosY(), 4);
	}

	public void mulesChanged(Player player, GameModel model) {
		
		// Only in shared development can another player empty the mule shop; when that happens the
		// queue is rebuilt.
		if (!model.getGameInfo().isSingleDevelopment()) {
			
			//If another player took the last mule a new plan is needed
			if (player != myPlayer) {
				
				if (model.getShop().numMules() == 0) {
					
					//Action queue for this player becomes un-necessary
					actionQueue.clearActions();
					
					enqueueBestPlan(model);
				}
			}
		}
	}
	
	public void sortActionsByDistance(int tileX, int tileY) {
		planManager.getPlans().sortByDistanceTo(tileX, tileY);
	}
	
	/** Enqueue actions for a player who has finished with their current task */
	private void enqueueEndingActions(GameModel model) {
		float timeLeft = model.getDevelopment().getTimeLeft();

		boolean assayed = false;
		
		if (assayChooser.testAssayLast(model, myPlayer))
			assayed = enqueueAssay(model);
		
		if (!assayed) {
			// A wampus hunt needs a live wampus and more than 5 time left, then passes with 20%
			// chance; the debug flag forces it.
			if (Properties.mule.debugWampus || (!model.getWampus().isDead() && timeLeft > 5 && random.nextFloat() < wampusProbability))
				actionQueue.addAction(new DevelopmentAction.CatchWampus(actionControl));
			
			actionQueue.addAction(new DevelopmentAction.GoToPub(actionControl));
		}
	}

	private boolean enqueueAssay(GameModel model) {
		PlanetTile tile = assayChooser.chooseTile(model.getMap(), myPlayer);
		if (tile == null)
			return false;

		Timer timer = model.getDevelopment().getDevelopmentTimer();
		// Before the timer starts, the player's full development time is used.
		float timeLeft = timer.isStarted() ? timer.getTime() : myPlayer.getDevelopmentTime();
		
		logger.info("AI: " + myPlayer.toString() + " want's to assay " + tile.toString() + " with " + timeLeft + " time left.");
		actionQueue.addAction(new DevelopmentAction.GoToAssayStore(actionControl));
		actionQueue.addAction(new DevelopmentAction.Assay(actionControl, tile));
		return true;
	}

	@Override
	public void actionComplete(GameModel model, DevelopmentAction action) {
					
		// After gambling the queue is cleared and nothing further is enqueued.
		if (myPlayer.hasGambled()) {
			
			//Stop development
			logger.info("AI: " + myPlayer.toString() + " gambled and can't do more actions.");
			actionQueue.clearActions();
			
		} else if (actionQueue.isEmpty()) {
			
			//Queue finished or this is the first time through the
			//begin-search-enqueue process
			
			if (action instanceof DevelopmentAction.Assay && planManager.getPlans().isEmpty())  {
				
				//We've assayed and now need to generate a plan, queue is empty
				
				logger.info("AI: " + myPlayer.toString() + " did assay and now needs a new plan.");
				
				actionQueue.clearActions();
				planManager.startPlanSearch(model, false);
				
			} else {
				
				//Finishing actions for this player
				enqueueEndingActions(model);
			}
			
		} else if (action instanceof DevelopmentAction.PlaceMule) {
			
			float timeLeft = model.getDevelopment().getTimeLeft();
			// After placing a mule with under 11 time left, the remaining developments are dropped
			// for the ending actions.
			if (timeLeft < 11) {
				
				logger.info("AI: " + myPlayer + " placed mule but is short on time: " + timeLeft);
				actionQueue.clearActions();
				enqueueEndingActions(model);
			}
		}
	}
	
	/** Set the number of plans to try depending on the number of opponents */
	private void setNumPlans(GameModel model) {
		if (model.getGameInfo().isSingleDevelopment()) {
			planManager.setNumPlans(1);
		} else {
			//Only search for enough plans so we can each have one
			int numPlayers = model.getPlayers().size();		
			for (Player player : model.getPlayers()) {
				// Each player without claimed land adds one more plan. Example: 4 players with 2
				// unclaimed gives 6 plans.
				if (!player.hasClaimedLand)
					numPlayers++;
			}
			numPlayers = Math.max(1, numPlayers);
			planManager.setNumPlans(numPlayers);
		}
	}
}
