/*
 * Renders the planet map from the model with the current skin. The map border is drawn first; then
 * one pass over all tiles draws terrain and crystite readings, and a second pass draws plot
 * borders and factories so they lie over every tile image. Headquarters labels and debug collision
 * boxes follow. setSkin must be called before any drawing, and the shared blinker makes the
 * highlighted player's plots and the land auction frame flash.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Collidable;
import com.ralriren.mule.model.Geometry;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.Building;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.Tile;
import com.ralriren.mule.model.util.Vec2i;

import java.util.Collection;
import java.util.Iterator;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Draws map, converts landscape model + skin to graphics
 */
public class MapPainter {

	private MapSkin skin;

	/**
	 * Indexed by a tile's crystite amount, so only amounts 0 to 4 have an image.
	 */
	private Image[] crystiteAmounts;
	private Image landAuctionFrame;

	private Blinker blinker;
	private Player blinkingPlayer;
	private boolean otherTilesTransparent = false;
	private MapBorderPainter mapBorder;

	private final Color gridColor = new Color(Properties.mule.gridColor[0], Properties.mule.gridColor[1],
			Properties.mule.gridColor[2]);
	private Graphics graphics;

	public MapPainter(Graphics g, Blinker blinker, MapBorderPainter mapBorder) throws SlickException {

		this.graphics = g;
		this.blinker = blinker;
		this.mapBorder = mapBorder;
	}

	/**
	 * Must run before draw, drawProduction or the tile effects, since they all read skin images.
	 */
	void setSkin(MapSkin mapSkin) {
		this.skin = mapSkin;

		// Load map skin images
		crystiteAmounts = new Image[5];
		for (int i = 0; i < crystiteAmounts.length; i++)
			crystiteAmounts[i] = skin.getImage("crystite-amounts" + i);
		landAuctionFrame = skin.getImage("land-auction-frame");
	}

	public void setBlinkingPlayer(Player player) {
		this.blinkingPlayer = player;
	}

	public void setOtherPlayerTilesTransparent(boolean value) {
		otherTilesTransparent = value;
	}

	/**
	 * Draws with no factory highlight and no low-power markers.
	 */
	public void draw(PlanetMap map, Collection<Player> players, Player player) {
		draw(map, players, player, null, false);
	}

	public void draw(PlanetMap map, Collection<Player> players, Player player, Resource highlightFactories,
			boolean highlightLowPower) {

		mapBorder.drawMapBorder(map);

		// First iteration, draw tiles
		for (int x = 0; x < map.getXSize(); x++) {
			for (int y = 0; y < map.getYSize(); y++) {

				PlanetTile tile = map.getTile(x, y);

				// Tile grid coordinates become screen pixels by scaling with PlanetTile.SIZE and
				// adding the map offset.
				int xpos = x * PlanetTile.SIZE + ViewProperties.get().mapOffsetX;
				int ypos = y * PlanetTile.SIZE + ViewProperties.get().mapOffsetY;

				// True for tiles that hold a factory and belong to someone other than the viewing
				// player.
				boolean transparent = tile.getFactory() != null && tile.getOwner() != player;

				drawTile(tile, xpos, ypos, transparent);

				// Crystite amounts are shown only on tiles this player has assayed.
				if (tile.isAssayedBy(player)) {
					int amount = tile.getCrystite();
					Image a = crystiteAmounts[amount];
					Vec2i p = skin.getCrystiteAmountPos();
					a.draw(xpos + p.x, ypos + p.y);
				}
			}
		}

		// Second iteration, draw plot borders and factories
		for (int x = 0; x < map.getXSize(); x++) {
			for (int y = 0; y < map.getYSize(); y++) {
				PlanetTile tile = map.getTile(x, y);
				int xpos = x * PlanetTile.SIZE + ViewProperties.get().mapOffsetX;
				int ypos = y * PlanetTile.SIZE + ViewProperties.get().mapOffsetY;

				// Draw owners plot
				Player plotOwner = tile.getOwner();
				if (plotOwner != null) {
					Image border = null;
					// While blinking, the player's plot border alternates between skin variant 0
					// and the player's own color variant.
					if (plotOwner == blinkingPlayer && blinker.isVisible())
						border = skin.getImage("plot-border" + "0");
					else
						border = skin.getImage("plot-border" + plotOwner.getColorIndex());
					border.draw(xpos, ypos);
				}

				Collection<Building> buildings = tile.getBuildings();
				for (Building building : buildings) {
					if (building instanceof Factory) {
						Factory factory = (Factory) building;

						// Negative when the factory gets less power than it needs, e.g. power 1
						// and need 2 give -1.
						int powerLeft = factory.getPower() - factory.getEnergyNeeded();

						Image f = skin.getImage(factory.getIdentifier());
						Vec2i p = skin.getFactoryPos();
						f.draw(xpos + p.x, ypos + p.y);
						boolean highlightFunction = factory.getResource() == highlightFactories;

						if (highlightLowPower && powerLeft < 0) {
							Image g;
							// With no power at all (powerLeft equals minus the need) the severe
							// marker variant 1 is drawn and the function highlight is suppressed;
							// partial shortfall draws variant 0.
							if (powerLeft == -factory.getEnergyNeeded()) {
								g = skin.getImage(factory.getLowEnergyIdentifier() + "1");
								highlightFunction = false;
							} else
								g = skin.getImage(factory.getLowEnergyIdentifier() + "0");
							Vec2i p2 = skin.getFactoryLowEnergyPos();
							g.draw(xpos + p2.x, ypos + p2.y);
						}

						if (highlightFunction) {
							Image g = skin.getImage(factory.getHighlightIdentifier());
							Vec2i p2 = skin.getFactoryHighlightPos();
							g.draw(xpos + p2.x, ypos + p2.y);
						}

						// Debug option that writes each factory's bonus in red at the tile's
						// top-left.
						if (Properties.mule.showBonuses) {
							graphics.setColor(Color.red);
							graphics.drawString("" + factory.getBonus(), xpos + 3, ypos);
						}
					}
				}
			}
		}

		// Draw headquarters
		if (Properties.mule.enableHomeBase) {
			graphics.setColor(Color.red);
			for (Player p : players) {
				PlanetTile hq = p.getHomeBase();
				if (hq != null) {
					int xpos = hq.getPosX() * PlanetTile.SIZE + ViewProperties.get().mapOffsetX;
					int ypos = hq.getPosY() * PlanetTile.SIZE + ViewProperties.get().mapOffsetY;
					// Places the label 42 pixels right and 48 pixels down inside the headquarters
					// tile.
					graphics.drawString("HQ", xpos + 64 - 22, ypos + 48);

				}
			}
		}

		if (Properties.mule.debugCollisionBoxes)
			drawCollisions(map);
	}

	/**
	 * For every owned factory, draws one production bit per unit, each at its own skin position; a
	 * factory with zero production and zero capacity gets a none marker instead, and zero
	 * production with spare capacity draws nothing.
	 */
	public void drawProduction(Collection<Player> players) {
		// Draw player production quotas
		for (Player p : players) {
			int color = p.getColorIndex();

			for (PlanetTile tile : p.getOwnedTiles()) {
				Factory factory = tile.getFactory();
				if (factory != null) {

					int xpos = tile.getPosX() * PlanetTile.SIZE + ViewProperties.get().mapOffsetX;
					int ypos = tile.getPosY() * PlanetTile.SIZE + ViewProperties.get().mapOffsetY;

					int production = factory.getProduction();
					if (production > 0) {
						Image prodBit = skin.getImage("production-bit" + color);
						for (int i = 0; i < production; i++) {
							Vec2i p2 = skin.getProductionBitPos(i);
							prodBit.draw(xpos + p2.x, ypos + p2.y);
						}
					} else if (factory.getCapacity() == 0) {
						Image g = skin.getImage("production-none" + color);
						Vec2i pNone = skin.getProductionNonePos();
						g.draw(xpos + pNone.x, ypos + pNone.y);
					}
				}
			}
		}
	}

	/**
	 * Draws a tile with its own offset and color tint, then recurses into its tile bits so they
	 * are layered over it at the same base position.
	 */
	private void drawTile(Tile tile, int xpos, int ypos, boolean transparent) {
		Image tileImage = skin.getImage(tile.getIdentifier());

		Color tileColor = tile.getColor();
		tileImage.draw(xpos + tile.getXOffset(), ypos + tile.getYOffset(), tileImage.getWidth(),
				tileImage.getHeight(), tileColor);

		for (Iterator<?> i = tile.getTileBitIterator(); i.hasNext();)
			drawTile((Tile) i.next(), xpos, ypos, transparent);
	}

	public void tileClaimed(PlanetTile tile, EffectPainter effectPainter) {
		// Expects the tile to already have an owner, whose color picks the claim effect image.
		int playerColor = tile.getOwner().getColorIndex();
		Image claimGfx = skin.getImage("claim-effect" + playerColor);
		effectPainter.add(new ClaimTileEffect(tile, claimGfx));
	}

	public void tileSold(PlanetTile tile, EffectPainter effectPainter) {
		effectPainter.add(new ClaimTileEffect(tile, landAuctionFrame));
	}

	public void drawCollisions(PlanetMap map) {
		graphics.setColor(Color.yellow);
		for (int x = 0; x < map.getXSize(); x++) {
			for (int y = 0; y < map.getYSize(); y++) {
				PlanetTile tile = map.getTile(x, y);
				// Collidable positions are in map coordinates and treated as rectangle centres;
				// each geometry is cast to a rectangle.
				for (Collidable col : tile.getCollisionSet().getCollidables()) {
					float fx1 = col.getPosition().x + ViewProperties.get().mapOffsetX;
					float fy1 = col.getPosition().y + ViewProperties.get().mapOffsetY;
					Geometry.Rectangle rect = (Geometry.Rectangle) col.getGeometry();
					graphics.drawRect(fx1 - rect.getHalfWidth(), fy1 - rect.getHalfHeight(), rect.getWidth(),
							rect.getHeight());
				}
			}
		}
	}

	public void drawLandAuction(PlanetTile tile) {
		if (tile == null)
			return;

		// The frame flashes in step with the shared blinker, and nothing is drawn for a null tile.
		if (blinker.isVisible()) {
			int xpos = ViewProperties.get().mapOffsetX + tile.getPosX() * PlanetTile.SIZE;
			int ypos = ViewProperties.get().mapOffsetY + tile.getPosY() * PlanetTile.SIZE;
			landAuctionFrame.draw(xpos, ypos);
		}
	}

	public static class TileGraphic {
		public final Image image;

		public TileGraphic(Image image) {
			this.image = image;
		}
	}

	public Blinker getBlinker() {
		return blinker;
	}

	MapSkin getSkin() {
		return skin;
	}
}
