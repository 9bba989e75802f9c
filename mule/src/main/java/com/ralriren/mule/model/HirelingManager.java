/*
 * Runs crew hiring in the shop: one hireling per race, a cursor over the unhired ones, and
 * movement controllers that walk avatars to targets. reset lines the hirelings up and puts the
 * cursor in the middle. hireSelected gives the chosen race and position to a player, may roll a
 * humanoid bonus resource, recalculates building bonuses and moves the cursor on. walkToPub sends
 * those still unhired into a formation. Controllers from both accumulate in one list until
 * clearTargetControllers empties it.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.TargetPlayerController;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.ActorSprite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Logger;

public class HirelingManager implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("mule");
	
	private ArrayList<Hireling> hirelings;
	private int selection;
	private Resource humanoidBonusResource;
	private Random random;
	private ArrayList<TargetPlayerController> targetControllers;
	
	public HirelingManager(Random random)
	{
		this.random = random;
		hirelings = new ArrayList<Hireling>();
		for(Race race : Race.races)
			hirelings.add(new Hireling(race));
		targetControllers = new ArrayList<TargetPlayerController>();
	}
	
	public void reset()
	{
		// The cursor starts at the middle index: with 8 hirelings it is 4.
		selection = hirelings.size()/2;
		for(int i=0; i<hirelings.size(); i++)
		{
			Hireling hireling = hirelings.get(i);
			hireling.setHired(false);
			Avatar avatar = hireling.getAvatar();
			// Places them in one row, 40 units apart, starting at x 80.
			avatar.setPosition(80+i*40, 165);
			avatar.setInShop(true);
			avatar.getSprite().setAlwaysIdleSouth(true);
		}
	}
	
	public ArrayList<Hireling> getHirelings() { return hirelings; }
	
	public void moveSelection(ActorSprite.Direction dir)
	{
		int delta = 0;
		if(dir == ActorSprite.Direction.East)
			delta = 1;
		else if(dir == ActorSprite.Direction.West)
			delta = -1;
		if(delta == 0)
			return;
		// Steps in the given direction until it reaches an unhired hireling, so at least one must
		// be unhired. Adding size before the modulo keeps the index non-negative: stepping west
		// from 0 with 8 hirelings gives (0 - 1 + 8) % 8 = 7.
		do
		{
			selection = (selection + delta + hirelings.size()) % hirelings.size();
		}
		while(hirelings.get(selection).isHired());
	}
	
	public Hireling getSelectedHireling()
	{
		return hirelings.get(selection);
	}
	
	public ArrayList<TargetPlayerController> getTargetControllers()
	{
		return targetControllers;
	}
	
	/**
	 * The player's avatar takes the hireling's race and spot and is given a target 25 units
	 * further along y. Building bonuses are recalculated only after the race and any humanoid
	 * bonus are settled.
	 */
	public strictfp void hireSelected(Player player, PlanetMap map)
	{
		Hireling hireling = getSelectedHireling();
		hireling.setHired(true);
		Race race = hireling.getAvatar().getRace();
		Avatar avatar = player.getAvatar();
		avatar.setRace(race);
		avatar.setPosition(hireling.getAvatar().getPosition());
		avatar.setInShop(true);
		if(race.equals("humanoid"))
		{
			// The property is a percentage, so 25 becomes 0.25. On success, one of resource ids 0
			// to 3 is picked uniformly. A failed roll clears any earlier bonus.
			float probability = Properties.mule.humanoidBonusProbability * 0.01f;
			if(random.nextFloat() <= probability)
				humanoidBonusResource = Resource.get(random.nextInt(4));
			else
				humanoidBonusResource = null;
			
			logger.info("Humanoid bonus resource: " + humanoidBonusResource);
		}
		
		TargetPlayerController targetController = new TargetPlayerController(avatar);
		Vec2 target = new Vec2(avatar.getPosition());
		target.y += 25;
		targetController.addTarget(target);
		targetControllers.add(targetController);
		Building.calcBonuses(player, map, this);
		// Moves the cursor off the hireling just hired.
		moveSelection(ActorSprite.Direction.East);
	}
	
	public void clearTargetControllers()
	{
		targetControllers.clear();
	}
	
	/**
	 * Each unhired hireling gets two targets: the start point shifted by its slot's x, then the
	 * end point shifted by the whole slot. The eight slots form two columns 16 apart and four rows
	 * 13 apart, and they are filled in order, so at most eight unhired hirelings fit.
	 */
	public void walkToPub()
	{
		Vec2 start = new Vec2(284, 165);
		Vec2 end = new Vec2(284, 237);
		
		Vec2[] fieldTargets = new Vec2[8];
		fieldTargets[0] = new Vec2(0, 0);
		fieldTargets[1] = new Vec2(16, 0);
		fieldTargets[2] = new Vec2(0, 13);
		fieldTargets[3] = new Vec2(16, 13);
		fieldTargets[4] = new Vec2(0, 26);
		fieldTargets[5] = new Vec2(16, 26);
		fieldTargets[6] = new Vec2(0, 39);
		fieldTargets[7] = new Vec2(16, 39);
		int i=0;
		for(Hireling hireling : hirelings)
		{
			if(!hireling.isHired())
			{
				TargetPlayerController targetController = new TargetPlayerController(hireling.getAvatar());
				targetController.addTarget(start).add(fieldTargets[i].x, 0);
				targetController.addTarget(end).add(fieldTargets[i]);
				targetControllers.add(targetController);
				i++;
			}
		}
	}
	
	public boolean hasHumanoidBonusResource()
	{
		return humanoidBonusResource != null;
	}
	
	public Resource getHumanoidBonusResource()
	{
		return humanoidBonusResource;
	}
}
