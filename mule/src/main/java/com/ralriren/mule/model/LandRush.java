/*
 * Makes the land rush run at most once per round, and holds a list of free directions that callers
 * fill and read.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.view.ActorSprite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public class LandRush implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private Random random;
	private ArrayList<ActorSprite.Direction> freeDirections;
	private int lastLandRushRound;
	
	public LandRush(Random random)
	{
		this.random = random;
		freeDirections = new ArrayList<ActorSprite.Direction>();
		lastLandRushRound = -1;
	}
	
	/**
	 * Succeeds only when the model's round is later than the last one recorded, then records that
	 * round; a second call in the same round returns false.
	 */
	public boolean init(GameModel model)
	{
		if(model.getRound() <= lastLandRushRound)
			return false;
		
		lastLandRushRound = model.getRound();
		return true;
	}
	
	public ArrayList<ActorSprite.Direction> getFreeDirections()
	{
		return freeDirections;
	}
}
