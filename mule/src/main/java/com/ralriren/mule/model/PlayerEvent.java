/*
 * Holds the random personal events that can happen to a player, one nested subclass per event.
 * Each subclass reports through isGood whether it helps or hurts, may override condition to say
 * whether it applies to this player and model, and implements action, which changes the player's
 * goods, money or land and returns the message to show. PlayerEventGenerator filters on isGood and
 * condition before it picks one, and then calls action with MONEY_CHANGE, a base amount that grows
 * with the round. Most money rewards and costs are small multiples of that amount.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class PlayerEvent implements Serializable {
	private static final long serialVersionUID = 7680441361222391310L;

	/**
	 * PlayerEventGenerator uses this flag to keep good events from rank 1, bad events from rank 3
	 * and below, and bad events from the last rounds.
	 */
	public abstract boolean isGood();
	/**
	 * The default makes an event eligible for any player, so only events whose action needs
	 * something on the board override it.
	 */
	boolean condition(final Player player, final GameModel model) { return true; }
	/**
	 * Implementations apply the effect straight to the player or map and return the text to show.
	 * MONEY_CHANGE is 25*(round/4+1) when called through PlayerEventGenerator.apply.
	 */
	abstract String action(final Player player, final GameModel model, final int MONEY_CHANGE);
	

	@Override
	public String toString() {
		// Returns the bare nested class name, such as HomeWorldPackage, with no outer class
		// prefix.
		return getClass().getSimpleName();
	}

	public static class HomeWorldPackage extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			// Adds goods rather than money, so the round-based MONEY_CHANGE plays no part here.
			player.setFood(player.getFood()+3);
			player.setEnergy(player.getEnergy()+2);
			return "You just received a package from your home-world relatives containing 3 food and 2 energy units";
		}
	}

	public static class WanderingSpaceTraveler extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			player.setSmithore(player.getSmithore()+2);
			return "A wandering space traveler repaid your hospitality by leaving two bars of smithore";
		}
	}

	public static class BestBuiltMule extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}
		
		/**
		 * Eligible only when at least one owned tile has a non-empty building list.
		 */
		@Override public boolean condition(final Player player, final GameModel model) {
			for (final PlanetTile tile : player.getOwnedTiles()) {
				if (!tile.getBuildings().isEmpty()) return true;
			}
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			// At round 4 MONEY_CHANGE is 50, so the prize is 100.
			final int smallReward = 2*MONEY_CHANGE;
			player.setMoney(player.getMoney() + smallReward);
			return "Your M.U.L.E. was judged \"Best Built\" at the colony fair. You won $"+smallReward;
		}
	}

	public static class TapDancingMule extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public boolean condition(final Player player, final GameModel model) {
			for (final PlanetTile tile : player.getOwnedTiles()) {
				if (!tile.getBuildings().isEmpty()) return true;
			}
			return false;
		}
		
		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			final int mediumReward = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() + mediumReward);
			return "Your M.U.L.E. won the colony tap-dancing contest. You collected $"+mediumReward;
		}
	}

	public static class AgricultureAward extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}
		
    /**
     * Same test as the loop in action, so whenever this event is chosen the total is at least one
     * plot's reward.
     */
    public boolean condition(final Player player, final GameModel model) {
      for (final PlanetTile tile : player.getOwnedTiles()) {
        if (tile.getFactoryWithResource(Resource.Food)!=null) return true;
      }
      return false;
    }
    
		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			int bigReward = 0;
      final int rewardPerPlot = 2*MONEY_CHANGE;

      // Pays per plot rather than once: with 3 food plots at round 4, each plot is worth 2*50=100,
      // for a total of 300.
      for (final PlanetTile tile : player.getOwnedTiles()) {
        if (tile.getFactoryWithResource(Resource.Food)!=null) bigReward += rewardPerPlot;
      }
			player.setMoney(player.getMoney() + bigReward);
			return "The colony council for agriculture awarded you $"+rewardPerPlot+" for each food plot you have developed. The total grant is $"+bigReward;
		}
	}

	public static class WormInfestation extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int moderateReward = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() + moderateReward);
			return "The colony awarded you $"+moderateReward+" for stopping the Wart Worm infestation";
		}
	}

	public static class MuseumBoughtComputer extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int goodReward = 8*MONEY_CHANGE;
			player.setMoney(player.getMoney() + goodReward);
			return "The museum bought your antique personal computer for $"+goodReward;
		}
	}

	public static class SwampEelEating extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int yuckyReward = 2*MONEY_CHANGE;
			player.setMoney(player.getMoney() + yuckyReward);
			return "You won the colony Swamp Eel eating contest and collected $"+yuckyReward+" (Yuck!)";
		}
	}

	public static class Charity extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int charityHelp = 3*MONEY_CHANGE;
			player.setMoney(player.getMoney() + charityHelp);
			return "A charity from your home-world took pity on you and sent $"+charityHelp;
		}
	}

	public static class ArtificialDumbness extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int dumbnessReward = 6*MONEY_CHANGE;
			player.setMoney(player.getMoney() + dumbnessReward);
			return "Your offworld investments in Artificial Dumbness paid $"+dumbnessReward+" in dividends";
		}
	}

	public static class RelativeDied extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int relativeReward = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() + relativeReward);
			return "A distant relative died and left you a vast fortune. But after taxes you only got $"+relativeReward;
		}
	}

	public static class DeadMooseRat extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int deadReward = 2*MONEY_CHANGE;
			player.setMoney(player.getMoney() + deadReward);
			return "You found a dead Moose Rat and sold the hide for $"+deadReward;
		}
	}

	public static class ExtraPlot extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return true;
		}

		@Override public boolean condition(final Player player, final GameModel model) {
      // Scans the whole map for any tile with no owner that is not the Shop. This is the same test
      // action uses to build its list.
      final PlanetMap map = model.getMap();
      for (int y=0 ; y<map.getYSize() ; ++y) {
        for (int x=0 ; x<map.getXSize() ; ++x) {
          final PlanetTile tile = map.getTile(x, y);
          if (tile.getOwner()==null && tile.getType()!= PlanetTile.PlanetTileType.Shop) return true;
        }
      }
      return false;
    }
    
    public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      // Collects every free tile so that one can be drawn at random.
      final ArrayList<PlanetTile> freePlots = new ArrayList<PlanetTile>();
      final PlanetMap map = model.getMap();
      for (int y=0 ; y<map.getYSize() ; ++y) {
        for (int x=0 ; x<map.getXSize() ; ++x) {
          final PlanetTile tile = map.getTile(x, y);
          if (tile.getOwner()==null && tile.getType()!= PlanetTile.PlanetTileType.Shop) freePlots.add(tile);
        }
      }
      // nextInt needs a positive bound, so this step relies on condition having found at least one
      // free plot. The draw uses the model's Random, the same source the generator shuffles with.
      final int rewardIndex = model.getRandom().nextInt(freePlots.size());
      final PlanetTile reward = freePlots.get(rewardIndex);
      // The map is passed along with the new owner, so setOwner can update map-level state as well
      // as the tile.
      reward.setOwner(map, player);
			return "You received an extra plot of land to encourage colony development";
		}
	}

	public static class MischievousElves extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			// Integer division rounds down: 5 food leaves 2, 1 leaves 0, and 0 stays 0.
			player.setFood(player.getFood() / 2);
			return "Mischievous Glac-Elves broke into your storage shed and stole half your food";
		}
	}

	public static class MuleLostBolt extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		/**
		 * Only players with at least one built-on tile can lose a bolt.
		 */
		@Override public boolean condition(final Player player, final GameModel model) {
			for (final PlanetTile tile : player.getOwnedTiles()) {
				if (!tile.getBuildings().isEmpty()) return true;
			}
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
			final int lostBoltCost = 3*MONEY_CHANGE;
			// Nothing here stops money from going below zero.
			player.setMoney(player.getMoney() - lostBoltCost);
			return "One of your M.U.L.E.s lost a bolt. Repairs cost you $"+lostBoltCost;
		}
	}

	public static class MulesDeteriorated extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public boolean condition(final Player player, final GameModel model) {
			for (final PlanetTile tile : player.getOwnedTiles()) {
				// Counts a tile if it has a factory producing either Crystite or Smithore.
				if (tile.getFactoryWithResource(Resource.Crystite, Resource.Smithore)!=null) return true;
			}
			return false;
		}
    
    @Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      // The repair cost is charged per mining plot: two such plots at round 8 (MONEY_CHANGE 75)
      // cost 2*150=300.
      final int totalMineCostPerPlot = 2*MONEY_CHANGE;
      int totalCost = 0;
      for (final PlanetTile tile : player.getOwnedTiles()) {
        if (tile.getFactoryWithResource(Resource.Crystite, Resource.Smithore)!=null) totalCost += totalMineCostPerPlot;
      }
      player.setMoney(player.getMoney() - totalCost);
      return "Your mining M.U.L.E.s have deteriorated from heavy use and cost $"+totalMineCostPerPlot+" each to repair. The total cost is $"+totalCost;
    }
	}

	public static class DirtySolarCollectors extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public boolean condition(final Player player, final GameModel model) {
			for (final PlanetTile tile : player.getOwnedTiles()) {
        // Only tiles with an Energy factory count, matching the per-plot charge in action.
        if (tile.getFactoryWithResource(Resource.Energy)!=null) return true;
			}
			return false;
		}
		
    @Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int totalEnergyCostPerPlot = 2*MONEY_CHANGE;
      int totalCost = 0;
      for (final PlanetTile tile : player.getOwnedTiles()) {
        // With one energy plot at round 1, the charge is 2*25=50.
        if (tile.getFactoryWithResource(Resource.Energy)!=null) totalCost += totalEnergyCostPerPlot;
      }
			player.setMoney(player.getMoney() - totalCost);
			return "The Solar Collectors on your energy M.U.L.E.s are dirty. Cleaning cost you $"+totalEnergyCostPerPlot+" each for a total of $"+totalCost;
		}
	}

	public static class GypsyInlaws extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int bigCost = 6*MONEY_CHANGE;
			// This is a flat charge, independent of how much land the player owns.
			player.setMoney(player.getMoney() - bigCost);			
      return "Your Space Gypsy inlaws made a mess of the town. It cost you $"+bigCost+" to clean it up";
		}
	}

	public static class FlyingCatBugs extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int moderateCost = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() - moderateCost);
      return "Flying Cat-Bugs ate the roof off your house. Repairs cost $"+moderateCost;
		}
	}

	public static class KazingaRaces extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int moderateCost = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() - moderateCost);
      return "You lost $"+moderateCost+" betting on the two-legged Kazinga races";
		}
	}

	public static class BatLizard extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		@Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      final int moderateCost = 4*MONEY_CHANGE;
			player.setMoney(player.getMoney() - moderateCost);
			return "Your child was bitten by a Bat-Lizard and the hospital bill cost you $"+moderateCost;
    }
	}

	public static class LostPlot extends PlayerEvent {
		private static final long serialVersionUID = -7940228927780771712L;

		@Override public boolean isGood() {
			return false;
		}

		/**
		 * Eligible only when the player owns at least one tile with no buildings. Only such a tile
		 * can be taken.
		 */
		@Override public boolean condition(final Player player, final GameModel model) {
      for (final PlanetTile tile : player.getOwnedTiles()) {
        if (tile.getBuildings().isEmpty()) return true;
      }
      return false;
    }
    
    @Override public String action(final Player player, final GameModel model, final int MONEY_CHANGE) {
      PlanetTile lostPlot = null;
      // The loop does not stop at a match, so the plot taken is the last undeveloped tile in
      // getOwnedTiles order.
      for (final PlanetTile tile : player.getOwnedTiles()) {
        if (tile.getBuildings().isEmpty()) lostPlot = tile;
      }
			// lostPlot is non-null only because condition found an undeveloped tile. Setting the
			// owner to null returns the tile to the free land that ExtraPlot draws from.
			lostPlot.setOwner(model.getMap(), null);
			return "You lost a plot of land because the claim was not recorded";
		}
	}

}
