/*
 * Steps a cursor over the unowned non-shop tiles during the land grant. begin rebuilds the list
 * and resets the cursor to -1, and nextTile advances it. The grant ends when the list runs out or
 * when checkFinished finds that every player has claimed land.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public final class LandGrant implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<PlanetTile> freeTiles;
	private int currentTile;
	private boolean finished;
	
	public LandGrant()
	{
		freeTiles = new ArrayList<PlanetTile>(45);
	}
	
	public void begin(PlanetMap map)
	{
		freeTiles.clear();
		currentTile = -1;
		finished = false;
		// Rows are scanned outermost, so the cursor sweeps each row from left to right.
		for(int y=0; y<map.getYSize(); y++)
		{
			for(int x=0; x<map.getXSize(); x++)
			{
				PlanetTile tile = map.getTile(x, y);
				if(tile.getType() != PlanetTile.PlanetTileType.Shop && tile.getOwner() == null)
					freeTiles.add(tile);
			}
		}
	}
	
	public boolean checkFinished(Collection<Player> players)
	{
		// An empty player collection counts as finished; once set, the finished flag stays until
		// begin runs.
		boolean finished = true;
		for(Player player : players)
			if(!player.hasClaimedLand)
				finished = false;
		if(finished)
			this.finished = true;
		return finished;
	}
	
	public PlanetTile getTile()
	{
		return getTile(currentTile);
	}
	
	public PlanetTile getNextTile()
	{
		return getTile(currentTile+1);
	}
	
	/**
	 * Out-of-range indexes give null, so getTile returns null before the first nextTile.
	 */
	public PlanetTile getTile(int index)
	{
		if(index < 0 || index >= freeTiles.size())
			return null;
		return freeTiles.get(index);
	}
	
	public boolean hasNextTile()
	{
		if(finished)
			return false;
		
		// With 3 tiles, cursor values -1, 0 and 1 have a next tile, but 2 does not.
		return currentTile < freeTiles.size()-1;
	}
	
	public void nextTile()
	{
		currentTile++;
	}
	
	public boolean isStarted()
	{
		return currentTile >= 0;
	}

	public int getTileIndex()
	{
		return currentTile;
	}

	public int numFreeTiles()
	{
		return freeTiles.size();
	}
	
	/**
	 * Has no range check, so a bad index throws.
	 */
	public PlanetTile getFreeTile(int index)
	{
		return freeTiles.get(index);
	}
}
