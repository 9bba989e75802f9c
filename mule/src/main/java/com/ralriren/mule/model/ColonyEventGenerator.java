package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.ColonyEvent.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class ColonyEventGenerator implements Serializable {
	private static final long serialVersionUID = -7046956227365301012L;
	private ArrayList<Type> events;
	private ColonyEvent current;

	/**
	 * Generates the list of colony events for this game, indexed by round. The
	 * first rounds draw from the first pool only; the leftovers of that pool
	 * are shuffled together with the second pool for the remaining rounds.
	 */
	public void generate(GameModel model) {
		ArrayList<Type> A = new ArrayList<Type>(20);
		add(A, Type.PIRATE_SHIP, 2);
		add(A, Type.ACID_RAIN_STORM, 3);
		add(A, Type.SUNSPOT_ACTIVITY, 3);
		add(A, Type.FIRE_IN_STORE, 2);
		Collections.shuffle(A, model.getRandom());
		// Both pools are shuffled with the model's random source, so the sequence depends on its
		// seed.
		Collections.shuffle(A, model.getRandom());

		events = new ArrayList<Type>(20);

        // The first round there are no events.
        events.add(null);
		int x = 2;
		for (int i = 0; i < x; i++) {
			events.add(A.get(i));
		}

		ArrayList<Type> B = new ArrayList<Type>(20);
		for (int i = x; i < A.size(); i++) {
			B.add(A.get(i));
		}

        add(B, Type.PEST_ATTACK, 3);
        add(B, Type.PLANET_QUAKE, 3);
        add(B, Type.METEORITE_STRIKE, 2);
        add(B, Type.RADIATION, 2);
        Collections.shuffle(B, model.getRandom());
        Collections.shuffle(B, model.getRandom());

		for (int i = 0; i < B.size(); i++) {
			events.add(B.get(i));
		}
		// getLastRound() must not exceed 20, or set throws IndexOutOfBoundsException. The same
		// limit applies to getEventType.
		events.set(model.getGameInfo().getLastRound(), Type.SHIP_RETURNS);
        if (Properties.mule.developerMode) {
        }
	}

    public void debugSetAllEvents(Type type) {
        for (int i = 0; i < events.size(); i++) {
            events.set(i, type);
        }
    }

	private void add(ArrayList<Type> list, Type type, int n) {
		for (int i = 0; i < n; i++) {
			list.add(type);
		}
	}

	public Type getEventType(GameModel model) {
		// The round is used directly as the index, so round 0 yields null.
		return events.get(model.getRound());
	}

	public ColonyEvent createEvent(GameModel model) {
		Type type = getEventType(model);
		current = new ColonyEvent(type, model);
		return current;
	}

	public ColonyEvent getCurrentEvent() {
		return current;
	}
}
