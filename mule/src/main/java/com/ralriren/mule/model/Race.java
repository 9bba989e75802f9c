/*
 * Defines the eight playable races as a fixed table, each with a display name and an identifier,
 * and looks them up by identifier. Two races are equal when their identifiers match. Every race
 * reports the same default speed, and getSpeedFactor turns a speed into a multiplier relative to
 * that default.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;

import java.io.Serializable;

public class Race implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final Race races[] = new Race[] {
		new Race("humanoid", "race0"),
		new Race("gollumer", "race1"),
		new Race("mechtron", "race2"),
		new Race("packer", "race3"),
		new Race("leggite", "race4"),
		new Race("bonzoid", "race5"),
		new Race("spheroid", "race6"),
		new Race("flapper", "race7")
	};
	
	public static final Race defaultRace = races[0];
	public static final Race raceMechanical = races[2];
	
	public Race(final String name, final String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getSpeed() {
	  return Properties.mule.defaultRaceSpeed;
	}
	
	public static float getSpeedFactor(final int speed) {
	  // A speed equal to the default gives 1.0, and half the default gives 0.5.
	  return (float)speed/(float)Properties.mule.defaultRaceSpeed;
	}
	
	public static Race getRace(final String id) {
			// Linear search by identifier. An unknown id, or a null one, returns null.
			for (Race race : races) {
					if (race.identifier.equals(id)) return race;
			}
			return null;
	}

	public int hashCode() {
			return name.hashCode();
	}

	public boolean equals(Object other) {
			return other!=null && (other instanceof Race) && ((Race)other).identifier.equals(identifier);
	}
	
	
	private final String name;
	private final String identifier;
}
