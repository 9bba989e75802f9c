/*
 * Holds a per-tile grid of crystite amounts in which -1 marks an unknown tile; setAmount fills
 * single tiles and setAllKnown copies every tile's value from a PlanetMap.
 */
package com.ralriren.mule.ai;

import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

public class OldCrystiteDeduction
{
	private int[][]						crystite;

	public OldCrystiteDeduction(int width, int height)
	{
		crystite = new int[width][height];

		for (int x = 0; x < width; ++x)
		{
			for (int y = 0; y < height; ++y)
			{
				// -1 is the value isKnown tests for, so every tile starts unknown, and storing -1
				// later would also read as unknown.
				crystite[x][y] = -1;
			}
		}
	}

	public boolean isKnown(PlanetTile tile)
	{
		return isKnown(tile.getPosX(), tile.getPosY());
	}

	public boolean isKnown(int x, int y)
	{
		return crystite[x][y] != -1;
	}

	public void setAmount(int x, int y, int amount)
	{
		crystite[x][y] = amount;
	}

	public void setAllKnown(PlanetMap map)
	{
		for (int x = 0; x < map.getXSize(); ++x)
		{
			for (int y = 0; y < map.getYSize(); ++y)
			{
				crystite[x][y] = map.getTile(x, y).getCrystite();
			}
		}
	}
}
