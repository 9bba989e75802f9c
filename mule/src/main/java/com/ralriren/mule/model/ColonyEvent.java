/*
 * Represents one random colony event for a round: the constructor uses the model's random source
 * to pick the event's target tile or tiles and to decide whether the event can apply, and
 * applyEvent later changes the map, factories, players and shop to match. Creation and application
 * are separate steps, so the chosen tiles, the round and the applicable flag are fixed when the
 * object is built and read back when applyEvent runs against the model. Type holds each event's
 * display name and its longer description.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.PlanetTile.PlanetTileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.logging.Logger;

public final class ColonyEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("mule");

	/**
	 * Each constant's description is its name followed by the suffix text, so SHIP_RETURNS, with
	 * an empty suffix, has its name alone as its description.
	 */
	public static enum Type {
		PEST_ATTACK(false, "Planetary Pest", " - Eats all Food at one Plot"),
		PIRATE_SHIP(false, "Space Pirates", " - Steal all the Colony's Crystite"),
		ACID_RAIN_STORM(true, "Acid Rain", " - Increases Food but decreases Energy production"),
		PLANET_QUAKE(false, "Planetquake", " - Halves all production of Crystite and Smithore"),
		SUNSPOT_ACTIVITY(true, "Sunspot Activity", " - Increases all Energy production"),
		METEORITE_STRIKE(true, "Meteorite Strike", " - Enriches a Plot with Crystite"),
		RADIATION(true, "Radiation", " - Causes a M.U.L.E. to Go Crazy"),
		FIRE_IN_STORE(false, "Fire in Store", " - The whole Stock is Burned"),
		SHIP_RETURNS(false, "Return of the Colonial Ship", "");

		public final boolean categoryA;
		public final String name;
		public final String description;

		private Type(boolean categoryA, String name, String description) {
			this.categoryA = categoryA;
			this.name = name;
			this.description = this.name + description;
		}
	}

	/**
	 * Cleared by the constructor when PEST_ATTACK or RADIATION find no candidate tile, or when
	 * SUNSPOT_ACTIVITY finds no owned Energy factory with a nonzero yield potential; it stays true
	 * for every other type.
	 */
	private boolean applicable;
	public final Type type;
	/**
	 * Primary target of the event; null for colony-wide events and whenever no candidate was
	 * found.
	 */
	public final PlanetTile tile;
	/** To save tile if event requires two tiles (e.g. QUAKE)  */
	private PlanetTile secondaryTile;
	/** What round the event is intended to occur. */
	public final int round;

	public ColonyEvent(Type type, GameModel model) {
		this.type = type;
		// The round is read once here, so the event stays tied to the round in which it was
		// created.
		round = model.getRound();
		applicable = true;
		Random random = model.getRandom();
		switch (type) {
		case PEST_ATTACK: {
			// Only tiles with food production.
			ArrayList<PlanetTile> tiles = new ArrayList<PlanetTile>();
			ArrayList<Player> players = model.getPlayersInRankOrder();
			// Consider only first place player.
			for (int p = 0; p < Math.min(1, players.size()); p++) {
				for (PlanetTile tile : players.get(p).getOwnedTiles()) {
					Factory factory = tile.getFactoryWithResource(Resource.Food);
					// Only Food factories that are currently producing qualify, because the attack
					// sets production to zero.
					if (factory != null && factory.getProduction() > 0) {
						tiles.add(tile);
					}
				}
			}
			if (tiles.size() == 0) {
				this.tile = null;
				applicable = false;
			} else {
				this.tile = tiles.get(random.nextInt(tiles.size()));
			}
			break;
		}
		case RADIATION: {
			// Only the rich player.
			ArrayList<PlanetTile> tiles = new ArrayList<PlanetTile>();
			ArrayList<Player> players = model.getPlayersInRankOrder();
			// Uses the same first-ranked restriction as PEST_ATTACK, but a factory of any resource
			// qualifies the tile.
			for (int p = 0; p < Math.min(1, players.size()); p++) {
				for (PlanetTile tile : players.get(p).getOwnedTiles()) {
					Factory factory = tile.getFactory();
					if (factory != null) tiles.add(tile);
				}
			}
			if (tiles.size() == 0) {
				this.tile = null;
				applicable = false;
			} else {
				this.tile = tiles.get(random.nextInt(tiles.size()));
			}
			break;
		}
		case ACID_RAIN_STORM: {
			PlanetMap map = model.getMap();
			// Only this random tile's row matters later: applyEvent treats that row as the centre
			// of the storm.
			this.tile = map.getTile(random.nextInt(map.getXSize()), random.nextInt(map.getYSize()));
			break;
		}
		case SUNSPOT_ACTIVITY: {
			tile = null;
			secondaryTile = null;
			applicable = false;
			// Stops at the first owned Energy factory with a nonzero yield potential; the inner
			// break only leaves one player's tiles, so the outer check is needed to end the whole
			// search.
			for (Player player : model.getPlayers()) {
				for (PlanetTile t : player.getOwnedTiles()) {
					Factory factory = t.getFactoryWithResource(Resource.Energy);
					if (factory != null && factory.getYieldPotential() != 0) {
						applicable = true;
						break;
					}
				}
				if (applicable) break;
			}
			break;
		}
		case SHIP_RETURNS: {
			this.tile = null;
			secondaryTile = null;
			break;
		}
		case METEORITE_STRIKE: {
			PlanetMap map = model.getMap();
			PlanetTile tile;
			// Redraws until a tile with at most 2 crystite that is neither Shop nor River comes
			// up; the loop ends only once such a tile is drawn.
			do {
				tile = map.getTile(random.nextInt(map.getXSize()), random.nextInt(map.getYSize()));
			} while (tile.getCrystite() > 2 || tile.getType() == PlanetTileType.Shop || tile.getType() == PlanetTileType.River);
			this.tile = tile;
			break;
		}
		case PLANET_QUAKE: {
			// Terrain is damaged on only about half of all quakes; otherwise tile and
			// secondaryTile stay null and applyEvent only halves production.
			if (random.nextFloat() < 0.5f) {
				ArrayList<PlanetTile> tiles = new ArrayList<PlanetTile>();
				PlanetMap map = model.getMap();
				for (int j = 0; j < map.getYSize(); j++) {
					for (int i = 0; i < map.getXSize(); i++) {
						PlanetTile tile = map.getTile(i, j);
						// A candidate carries the mountain tile bit and is either unowned or owned
						// by the player whose rank is 1.
						if (tile.findLastTileBit("1mountain") != null && (tile.getOwner() == null || tile.getOwner().getRank() == 1)) {
							tiles.add(tile);
						}
					}
				}
				if (tiles.size() == 0) {
					// No mountains
				} else {
					Collections.shuffle(tiles, model.getRandom());

					// Find a suitable tile
					boolean found = false;
					PlanetTile tile = null, secTile = null;
					PlanetTile[] oneOfTwo = new PlanetTile[2];
					tileLoop: for (PlanetTile t : tiles) {
						int x = t.getPosX();
						int y = t.getPosY();
						// The neighbour order is randomised for each tile: an offset of -1 checks
						// x+1 first, and +1 checks x-1 first.
						int offset = random.nextFloat() < 0.5f ? -1 : 1;
						oneOfTwo[0] = map.getTile(x - offset, y);
						oneOfTwo[1] = map.getTile(x + offset, y);
						for (PlanetTile secTileCandidate : oneOfTwo) {
							if (secTileCandidate != null && secTileCandidate.getType() == PlanetTileType.Plain) {
								tile = t;
								secTile = secTileCandidate;
								// An owned Plain neighbour is recorded, but the search goes on for
								// an unowned one; if none turns up, the last owned pair recorded
								// is kept, and if no tile has a Plain neighbour both stay null.
								if (secTileCandidate.getOwner() != null) continue; // Prefer unowned tiles
								found = true;
								break;
							}
						}
						if (found) break tileLoop;
					}
					this.tile = tile;
					this.secondaryTile = secTile;
					// This break leaves the switch, so the null assignments below only run on the
					// no-quake and no-mountain paths.
					break;
				}
			}
			this.tile = null;
			this.secondaryTile = null;
			break;
		}
		default: {
			this.tile = null;
			this.secondaryTile = null;
			break;
		}
		}
	}

	/**
	 * Apply the event effects to the game state.
	 */
	public strictfp void applyEvent(GameModel model) {
		Shop shop = model.getShop();
		PlanetMap map = model.getMap();
		HirelingManager hirelingMgr = model.getHirelingManager();
		switch (type) {
		case PEST_ATTACK: {
			// tile is non-null only when the constructor found a producing Food factory on it.
			if (tile != null) tile.getFactory().setProduction(0);
			break;
		}
		case RADIATION: {
			if (tile != null) {
				logger.info("Radiation strikes " + tile.getOwner() + " " + tile);
				// Clears the buildings on the chosen factory tile of the first-ranked player.
				tile.removeBuildings(map, hirelingMgr);
			}
			break;
		}
		case ACID_RAIN_STORM: {
			// The constructor always picks a tile for this event, so only its row is read here.
			int centerY = tile.getPosY();
			for (int j = 0; j < map.getYSize(); j++) {
				for (int i = 0; i < map.getXSize(); i++) {
					Factory factory = map.getTile(i, j).getFactory();
					// Factories with zero yield potential are left unchanged.
					if (factory == null || factory.getYieldPotential() == 0) continue;
					if (factory.getResource() == Resource.Food) {
						// Example: a Food factory with bonus 0 on the centre row ends at 4, and
						// one on any other row ends at 1; an Energy factory on the centre row
						// drops by 2, and one elsewhere drops by 1.
						if (j == centerY) {
							factory.setTemporaryBonus(factory.getTemporaryBonus() + 4);
						} else {
							factory.setTemporaryBonus(factory.getTemporaryBonus() + 1);
						}
					} else if (factory.getResource() == Resource.Energy) {
						if (j == centerY) {
							factory.setTemporaryBonus(factory.getTemporaryBonus() - 2);
						} else {
							factory.setTemporaryBonus(factory.getTemporaryBonus() - 1);
						}
					}
				}
			}
			break;
		}
		case SUNSPOT_ACTIVITY: {
			for (Player player : model.getPlayers()) {
				for (PlanetTile t : player.getOwnedTiles()) {
					Factory factory = t.getFactoryWithResource(Resource.Energy);
					if (factory == null || factory.getYieldPotential() == 0) continue;
					// Affects the same factories the constructor tested for applicability: owned
					// Energy factories with a nonzero yield potential.
					factory.setTemporaryBonus(factory.getTemporaryBonus() + 3);
				}
			}
			break;
		}
		case SHIP_RETURNS: {
			break;
		}
		case PLANET_QUAKE: {
			// Halving applies to every owned Smithore or Crystite factory, whether or not the
			// quake picked tiles.
			for (Player player : model.getPlayers()) {
				for (PlanetTile t : player.getOwnedTiles()) {
					Factory factory = t.getFactoryWithResource(Resource.Smithore, Resource.Crystite);
					if (factory != null) {
						factory.setProduction(factory.getProduction() / 2);
					}
				}
			}
			// The constructor sets tile and secondaryTile together, so a non-null tile means the
			// secondary tile is set as well.
			if (tile != null) {
				tile.removeBuildings(map, hirelingMgr);
				secondaryTile.removeBuildings(map, hirelingMgr);
				// The centre tile drops one mountain level (Mountain3 to Mountain2, Mountain2 to
				// Mountain1, Mountain1 to Plain), other types keep their type, and the Plain
				// neighbour is raised to Mountain1.
				if (tile.getType() == PlanetTileType.Mountain1) {
					tile.setType(PlanetTileType.Plain);
				} else if (tile.getType() == PlanetTileType.Mountain2) {
					tile.setType(PlanetTileType.Mountain1);
				} else if (tile.getType() == PlanetTileType.Mountain3) {
					tile.setType(PlanetTileType.Mountain2);
				}
				secondaryTile.setType(PlanetTileType.Mountain1);
				// Collision shapes are cleared and rebuilt from the map skin, so movement matches
				// the new terrain types.
				tile.getCollisionSet().clear();
				secondaryTile.getCollisionSet().clear();
				tile.constructCollidables(map.getSkin());
				secondaryTile.constructCollidables(map.getSkin());
			}
			break;
		}
		case METEORITE_STRIKE: {
			// Turns the tile into a crater holding 4 crystite; tile bits and collision shapes are
			// cleared before the type change, and every AI is then notified of the changed tile.
			tile.removeBuildings(map, hirelingMgr);
			tile.setCrystite(4);
			tile.getCollisionSet().clear();
			tile.clearTileBits();
			tile.setType(PlanetTileType.Crater);
			tile.setIdentifier(PlanetTileType.Crater.identifier, 0);
			for (AbstractAI ai : model.getAiSystem().getAIs()) {
				ai.meteoriteStrike(tile);
			}
			break;
		}
		case PIRATE_SHIP: {
			for (Player player : model.getPlayers()) {
				// Players with a depot keep their crystite stock, but Crystite factories stop
				// producing for every player.
				if (!player.hasDepot()) player.setCrystite(0);
				for (PlanetTile t : player.getOwnedTiles()) {
					Factory factory = t.getFactoryWithResource(Resource.Crystite);
					if (factory != null) {
						factory.setProduction(0);
					}
				}
			}
			break;
		}
		case FIRE_IN_STORE: {
			// The shop's crystite stock is left untouched.
			shop.setFood(0);
			shop.setEnergy(0);
			shop.setSmithore(0);
			break;
		}
		default: {
			// Every current Type has its own case, so this line is reached only by a Type added
			// without one.
			logger.severe("Random event effect not implemented yet: " + type);
		}
		}
	}

	public strictfp boolean isCategoryA() {
		return type.categoryA;
	}

	public strictfp String getEventName() {
		return type.name;
	}

	public strictfp String getEventDescription() {
		return type.description;
	}

	public strictfp PlanetTile getSecondaryTile() {
		return secondaryTile;
	}

	public strictfp Type getType() {
		return type;
	}

	public strictfp PlanetTile getTile() {
		return tile;
	}

	public strictfp boolean isApplicable() {
		return applicable;
	}
}
