package com.ralriren.mule.ai.search;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.CrystiteDeduction;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The policy for deciding if the AI player will assay and what tile.
 */
public class AssayChooser {
	
	/**
	 * Draws from this generator decide both whether to assay and which tile to pick.
	 */
	private Random random;
	private CrystiteDeduction crystiteDeduction;
	
	private float assayFirstProbability = 0.05f;
	private float assayLastProbability = 0.15f;
	
	public AssayChooser(CrystiteDeduction crystiteDeduction, Random random) {
		this.crystiteDeduction = crystiteDeduction;
		this.random = random;
	}

	/**
	 * Test if this player wants to do an assay first.
	 * The choice is based on their development time and some randomness
	 * to make gameplay more interesting.
	 */
	public boolean testAssayFirst(GameModel model, Player myPlayer) {
		// Players with under half the maximum development time never assay first.
		if (myPlayer.getDevelopmentTime() < 0.5f * Properties.mule.maxDevelopmentTime)
			return false;
		
		// nextFloat is in [0,1), so this check passes on about 5% of calls.
		if (random.nextFloat() > assayFirstProbability)
			return false;
		
		if (Properties.mule.debugAssayFirst)
				return true;
		
		return true;
	}
	

	/**
	 * Test if this player wants to do an assay last.
	 */
	public boolean testAssayLast(GameModel model, Player myPlayer) {
		if (Properties.mule.debugAssayLast)
			return true;
		
		float timeLeft = model.getDevelopment().getTimeLeft();
		
		// Fast AI development needs at least 60% of the maximum time left to assay last, normal
		// development 25%.
		if (model.getGameInfo().isFastAiDevelopment()) {
			if (timeLeft < 0.6f * Properties.mule.maxDevelopmentTime)
				return false;
		} else {
			if (timeLeft < 0.25f * Properties.mule.maxDevelopmentTime)
				return false;
		}
		
		if (random.nextFloat() > assayLastProbability)
			return false;
		
		if (Properties.mule.debugAssayLast)
			return true;
		
		return true;
	}
	
	/**
	 * Picks a random tile whose crystite is unknown, skipping the shop. Own empty tiles are
	 * preferred over unowned ones, and null means there is no candidate.
	 */
	public PlanetTile chooseTile(PlanetMap map, Player myPlayer) {
		
		List<PlanetTile> chooseTile = new ArrayList<PlanetTile>(15);
		List<PlanetTile> chooseUnowned = new ArrayList<PlanetTile>(40);
		
		for (int i = 0; i < map.getXSize(); i++) {
			for (int j = 0; j < map.getYSize(); j++) {
				PlanetTile tile = map.getTile(i, j);
				
				if (crystiteDeduction.isKnown(tile))
					continue;
				
				if (tile.getType() == PlanetTile.PlanetTileType.Shop)
					continue;

				if (tile.getOwner() == null)
					chooseUnowned.add(tile);
				else if (tile.getOwner() == myPlayer && tile.isEmpty())
					chooseTile.add(tile);
				
			}
		}
		
		if (!chooseTile.isEmpty())
			chooseUnowned = null; //gc
		else {
			if (!chooseUnowned.isEmpty())
				chooseTile = chooseUnowned;
			else
				return null;
		}
		
		// The list is never empty here, so the bound passed to nextInt is positive.
		return chooseTile.get(random.nextInt(chooseTile.size()));
	}

}
