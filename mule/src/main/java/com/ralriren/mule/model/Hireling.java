/*
 * A crew candidate of one race, holding its avatar, whether it has been hired, and display text
 * for the race's bonus.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;

import java.io.Serializable;

public class Hireling implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private Avatar avatar;
	private boolean hired;
	private String bonusString;
	
	public Hireling(Race race)
	{
		this.avatar = new Avatar(race, 0, Properties.mule.hirlingSpeed);
		
		// The bonus text is chosen by comparing the race with each name in turn; a race that
		// matches none gets the text "error".
		if(race.equals("humanoid"))
			bonusString = "Random Resource +1 (" + Properties.mule.humanoidBonusProbability + "% chance)";
		else if(race.equals("gollumer"))
			bonusString = "Energy +1";
		else if(race.equals("mechtron"))
			bonusString = "Needs no food (100% time)";
		else if(race.equals("packer"))
			bonusString = "Food +1";
		else if(race.equals("leggite"))
			bonusString = "Speed!";
		else if(race.equals("flapper"))
			bonusString = "Lucky gambler (Money x2)";
		else if(race.equals("spheroid"))
			bonusString = "Crystite +1 Smithore -1";
		else if(race.equals("bonzoid"))
			bonusString = "Smithore +1";
		else
			bonusString = "error";
	}
	
	public Avatar getAvatar() { return avatar; }
	public void setHired(boolean hired) { this.hired = hired; }
	public boolean isHired() { return hired; }
	/**
	 * The speed comes from the avatar's current race, not from the speed value the avatar was
	 * built with.
	 */
	public int getSpeed()
	{
		return avatar.getRace().getSpeed();
	}
	
	public String getBonusString() { return bonusString; }
}
