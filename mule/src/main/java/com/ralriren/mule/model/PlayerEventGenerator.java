/*
 * Picks at most one personal event for a player on each call, and applies it. The constructor puts
 * one instance of every event type in a list and shuffles it with the model's Random. nextEvent
 * splits the list: events before that index have been used, and those from it onward are still
 * available. A chosen event is swapped into the boundary slot and the index advances, so each
 * event fires at most once per generator. apply runs the chosen event with a money step derived
 * from the round.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

public final class PlayerEventGenerator implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger("mule");

	public PlayerEventGenerator(final GameModel model) {
		this.events = new ArrayList<PlayerEvent>();
		this.events.add(new PlayerEvent.HomeWorldPackage());
		this.events.add(new PlayerEvent.WanderingSpaceTraveler());
		this.events.add(new PlayerEvent.BestBuiltMule());
		this.events.add(new PlayerEvent.TapDancingMule());
		this.events.add(new PlayerEvent.AgricultureAward());
		this.events.add(new PlayerEvent.WormInfestation());
		this.events.add(new PlayerEvent.MuseumBoughtComputer());
		this.events.add(new PlayerEvent.SwampEelEating());
		this.events.add(new PlayerEvent.Charity());
		this.events.add(new PlayerEvent.ArtificialDumbness());
		this.events.add(new PlayerEvent.RelativeDied());
		this.events.add(new PlayerEvent.DeadMooseRat());
		this.events.add(new PlayerEvent.ExtraPlot());
		this.events.add(new PlayerEvent.MischievousElves());
		this.events.add(new PlayerEvent.MuleLostBolt());
		this.events.add(new PlayerEvent.MulesDeteriorated());
		this.events.add(new PlayerEvent.DirtySolarCollectors());
		this.events.add(new PlayerEvent.GypsyInlaws());
		this.events.add(new PlayerEvent.FlyingCatBugs());
		this.events.add(new PlayerEvent.KazingaRaces());
		this.events.add(new PlayerEvent.BatLizard());
		this.events.add(new PlayerEvent.LostPlot());
		Collections.shuffle(this.events, model.getRandom());
    this.nextEvent = 0;
	}

  /**
   * While set, the forced event is returned on every call, ahead of the round, chance and rank
   * checks, and without advancing nextEvent.
   */
  public strictfp void debugForceEvent(final PlayerEvent event) { debugEvent = event; } 
    
	public strictfp PlayerEvent nextEvent(final Player player, final GameModel model) {
	  if (debugEvent!=null) return debugEvent;
	  
	  if (model.getRound()==1) return null; // Only start after round 1.

		// If playerEventChance were 0.3, about 70% of calls would stop here with no event.
		if (model.getRandom().nextFloat() > Properties.mule.playerEventChance) return null;
	
    int rank = player.getRank();
    
    if (model.getPlayersInRankOrder().size() == 1)
      rank = 2; // A single player is treated as rank 2, so both good and bad events can occur.
      
    if (rank>1 && player.getFood()==0) {
      // A home-world package comes quickly when a player is starving.
      logger.info("Player event pitys player without food.");
      // The search covers only unused events. It moves the package to the boundary slot so that
      // the main loop tests it first. Rank is above 1 here, and the package's condition is always
      // true, so it passes every filter and is picked if it is still unused.
      for (int i=nextEvent ; i<events.size() ; ++i) {
        PlayerEvent test = events.get(i);
        if (test instanceof PlayerEvent.HomeWorldPackage) {
          Collections.swap(events, i, nextEvent);
          break;
        }
      }
    }
    
		PlayerEvent result = null;
		
		for (int i=nextEvent ; i<events.size() ; ++i) {
			PlayerEvent test = events.get(i);

			// If the last round is 12, rounds 11 and 12 skip bad events. A rank-1 player then gets
			// nothing at all.
			if (model.getRound() > (model.getGameInfo().getLastRound()-2) && !test.isGood()) {
			  // Only good events at the last couple rounds.
			  continue;
			}

			if (rank==1 && test.isGood()) continue; // Rank 1 gets no good events.
			if (rank>=3 && !test.isGood()) continue; // Rank 3 and below get no bad events.
			
			if (test.condition(player, model)) {
				result = test;
				// The event moves into the used part of the list and will not be offered again.
				// Events that were skipped stay available for later calls.
				Collections.swap(events, i, nextEvent);
				++nextEvent;
				break;
			}
		}

		return result;
	}

	public strictfp String apply(final PlayerEvent event, final Player player, final GameModel model) {
	  // The money step rises every four rounds: rounds 1-3 give 25, rounds 4-7 give 50, rounds
	  // 8-11 give 75, and round 12 gives 100.
	  return event.action(player, model, 25*(model.getRound()/4+1));
	}

	private ArrayList<PlayerEvent> events;
	private int nextEvent;
  private PlayerEvent debugEvent = null;
}
