/*
 * Lists the four producible resources, each carrying its equipment cost and energy requirement as
 * read from Properties. Energy requires no energy.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;

import java.util.logging.Logger;

public enum Resource {
	Crystite("Crystite", Properties.mule.crystiteEquipmentCost, Properties.mule.crystiteEnergyRequirement),
	Smithore("Smithore", Properties.mule.smithoreEquipmentCost, Properties.mule.smithoreEnergyRequirement),
	Food("Food", Properties.mule.foodEquipmentCost, Properties.mule.foodEnergyRequirement),
	Energy("Energy", Properties.mule.energyEquipmentCost, 0);

	Resource(final String name, final int equipment, final int energy) {
		this.name = name;
		this.equipmentCost = equipment;
		this.energyCost = energy;
	}

	/**
	 * Turns a stored ordinal back into a constant. An out-of-range value such as 7 or -1 is logged
	 * and yields Smithore instead of throwing.
	 */
	public static Resource get(final int ordinal) {
		if (ordinal<0 || ordinal>=values().length) {
			Logger.getLogger("mule").severe("Invalid resource ordinal " + ordinal);
			return Smithore;
		}
		return values()[ordinal];
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public final int equipmentCost;
	public final int energyCost;
	public final String name;
}
