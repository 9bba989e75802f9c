/*
 * Items a player can buy in the lab. Each has a price, an earliest round, a rank requirement and a
 * menu label, all read from game properties except for NONE, the free cancel entry.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;

public enum LabItem
{
	NONE(0, 0, 0, "Cancel"),
	DEPOT(Properties.mule.depotPrice, Properties.mule.depotRound, Properties.mule.depotRank, "Depot"),
	WATER_TANK(Properties.mule.waterTankPrice, Properties.mule.waterTankRound, Properties.mule.waterTankRank, "Water Tank"),
	POWER_PLANT(Properties.mule.powerPlantPrice, Properties.mule.powerPlantRound, Properties.mule.powerPlantRank, "Power Plant"),
	MINING_TOWER(Properties.mule.miningTowerPrice, Properties.mule.miningTowerRound, Properties.mule.miningTowerRank, "Mining Tower");
	
	public final int price;
	public final String menuName;
	public final int round;
	public final int rank;
	
	LabItem(int price, int round, int rank, String menuName)
	{
		this.price = price;
		this.round = round;
		this.rank = rank;
		this.menuName = menuName;
	}
	
	public boolean isAvailableFor(Player player, int round, int skillBonus)
	{
		if(player.getMoney() < price)
			return false;
		
		// Needs the player's rank plus 4, minus the skill bonus, to reach the item's rank: rank 2
		// with skill bonus 1 against item rank 6 gives 5 < 6, so the item is refused.
		if(player.getRank() + 4 - skillBonus < rank)
			return false;
		
		if(round < this.round)
			return false;
		
		// DEPOT is the only item with an extra rule: a player may not buy it while already holding
		// one.
		switch(this)
		{
		case DEPOT:
			if(player.hasDepot())
				return false;
			break;
		case NONE:
			return true;
		default:
			return true;
		}
		return true;
	}
	
	/**
	 * Out-of-range ids map to NONE instead of throwing, so both -1 and 5 give NONE.
	 */
	public static LabItem get(int id)
	{
		if(id < 0 || id >= LabItem.values().length)
			return NONE;
		return LabItem.values()[id];
	}
	
	public static String getDescription()
	{
		return "No description";
	}

	public String getMenuName() { return menuName; }
}
