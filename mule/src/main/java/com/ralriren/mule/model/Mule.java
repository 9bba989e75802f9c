/*
 * A mule that trails its owner's avatar. On each update it moves one of three ways: with no avatar
 * to follow it walks straight in its facing direction, while outfitting it rises and falls along y
 * and shows its equipment from the halfway point, and otherwise it follows. Its equipment supplies
 * the resource and lab item of the factory it can build on a tile.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.ViewProperties;

import java.util.logging.Logger;

public class Mule extends FollowActor
{
	private static final long serialVersionUID = 1656293308021819801L;
	 
	private static Logger logger = Logger.getLogger("mule");
	
	private Player owner;	
	private MuleEquipment equipment;
	private float outfitTime;
	private boolean drawEquipment;
	
	// Used for outfit movement animation
	private float outfitStartY;
	/**
	 * Peak vertical travel of the outfit animation, and the smallest gap kept between the avatar
	 * and the animation's start point.
	 */
	private static float outfitRangeY = 50;
	
	Mule(Player owner)
	{
		super(owner.getAvatar(), 22);
		this.owner = owner;
		equipment = null;
		outfitTime = 0;
		drawEquipment = false;
		createSprites();
		clearPositions();
	}

	/**
	 * Builds the equipment from the factory's resource and lab item in the owner's colour;
	 * setEquipment makes it visible at once.
	 */
	Mule(Player owner, Factory factory)
	{
		this(owner);
		Avatar avatar = owner.getAvatar();
		LabItem item = factory.getLabItem();
		MuleEquipment equipment = new MuleEquipment(this, avatar.getColorIndex(), factory.getResource(), item);
		setEquipment(equipment);
	}

	public void createSprites()
	{
		setSmallSprite(ActorSprite.createMule(false));
		setBigSprite(ActorSprite.createMule(true));
		setDirection(ActorSprite.Direction.South);
	}
	
	public strictfp void update()
	{		
		// A null followed avatar means the mule has run away: it moves along its direction vector
		// by speed times the fixed time step.
		if(followedAvatar == null)
		{
			position.set(
					position.x + getDirection().vector.x * Properties.mule.landMovingSpeed * Properties.mule.delta,
					position.y + getDirection().vector.y * Properties.mule.landMovingSpeed * Properties.mule.delta);
		}
		else if(outfitTime > 0)
		{
			// t runs from 0 to 1 over the outfit, and the upward offset peaks at outfitRangeY when
			// t is 0.5: t 0.25 gives 2*50*0.25 = 25, t 0.75 gives 2*50*(0.75 - 0.5) = 25, and t 1
			// gives 0.
			float t = 1.0f - outfitTime / Properties.mule.outfitMuleTime;
			position.y = outfitStartY - 2*outfitRangeY*(t - 2*Math.max(0, t - 0.5f));
			if(t > 0.5f && !drawEquipment)
				drawEquipment = true;
			
			// Clamping at zero ends the outfit, so the next update goes back to following.
			outfitTime -= Properties.mule.delta;
			if(outfitTime < 0)
				outfitTime = 0;
		}
		else
		{
			updateFollow();
		}
	}

	public Resource getResource() { return equipment == null ? null : equipment.getResource(); }
	public MuleEquipment getEquipment() { return equipment; }
	public Player getOwner() { return owner; }
	public void setInShop(boolean inShop) { this.inShop = inShop; }
	
	/**
	 * Detaches from the owner on both sides and leaves the shop, heading East when right of x 320
	 * and West otherwise.
	 */
	public void runAway()
	{
		logger.info("Mule runs away for " + owner);
		owner.getAvatar().setMule(null);
		followedAvatar = null;
		float middle = 640/2;
		getSprite().setIdle(false);
		if(isInShop())
			inShop = false;
		if(position.x > middle)
			setDirection(ActorSprite.Direction.East);
		else
			setDirection(ActorSprite.Direction.West);
	}
	
	public boolean isRunningAway()
	{
		return followedAvatar == null;
	}
	
	/**
	 * Counts as off the map only once its position plus the view offset is more than 8 units past
	 * either edge of the 640-wide screen; a mule in the shop never does.
	 */
	public boolean isOutsideMap()
	{
		if(!isInShop())
		{
			ViewProperties viewProps = ViewProperties.get();
			float x = position.x+viewProps.mapOffsetX;
			if(x < -8 || x > 640 + 8)
				return true;
		}
		return false;
	}
	
	/**
	 * Removing equipment also cancels any outfit animation; unlike outfit, adding equipment shows
	 * it at once.
	 */
	public void setEquipment(MuleEquipment equipment)
	{
		this.equipment = equipment;
		if(this.equipment == null)
		{
			outfitTime = 0;
			drawEquipment = false;
		}
		else
		{
			drawEquipment = true;
		}
	}
	
	/**
	 * Needs a followed avatar. Lines the mule and its stored positions up on the avatar's x,
	 * starts at least outfitRangeY below the avatar, and hides the equipment until update passes
	 * the midpoint.
	 */
	public void outfit(MuleEquipment equipment)
	{
		this.equipment = equipment;
		outfitTime = Properties.mule.outfitMuleTime;
		position.x = followedAvatar.getPosition().x;
		outfitStartY = Math.max(position.y, followedAvatar.getPosition().y + outfitRangeY);
		for(int i=0; i<positions.length; i++)
			positions[i].x = position.x;
		setDirection(ActorSprite.Direction.North);
		getSprite().setIdle(false);
		drawEquipment = false;
	}
	
	public boolean isEquipmentVisible()
	{
		return drawEquipment;
	}
	
	public boolean isOutfitting()
	{
		return outfitTime > 0;
	}
	
	/**
	 * Gives no building when the mule has no equipment.
	 */
	public Building createBuilding(PlanetTile tile)
	{
		if(equipment == null)
			return null;
		
		Resource resource = equipment.getResource();
		LabItem labItem = equipment.getLabItem();
		return new Factory(resource, tile, labItem);
	}
}
