/*
 * Loads every image and placement offset that a map skin describes, reading named elements from a
 * MapSkinParser in the constructor and storing all sprites in one string-keyed map. Keys join the
 * element name, a variation index and, for player-coloured graphics, a colour index (such as
 * "-color2"), so callers must rebuild the same strings to fetch images through getImage. Terrain
 * tiles and decals also record how many variations their sheets hold, plus optional collision
 * boxes keyed the same way. Everything is built once in the constructor, and destroy releases
 * every stored image.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2i;

import java.util.HashMap;
import java.util.logging.Logger;

import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class MapSkin {
	private static Logger logger = Logger.getLogger("mule");

	/**
	 * Every sprite by key; filled only during construction, including by the Decals constructors,
	 * which write into it directly, and each entry is released by destroy.
	 */
	private HashMap<String, Image> images = new HashMap<String, Image>();
	/**
	 * Variation count per tile identifier: for example, a 192-pixel-wide sheet of 64-pixel cells
	 * stores 3, with the images stored under identifier+"0" through identifier+"2".
	 */
	private HashMap<String, Integer> tileVariations = new HashMap<String, Integer>();
	/**
	 * Collision boxes keyed by element name plus box index; only filled for elements whose skin
	 * has a matching "-collision" entry.
	 */
	private HashMap<String, CollisionBox> tileCollisions = new HashMap<String, CollisionBox>();

	private Vec2i factoryPos;
	private Vec2i factoryHighlightPos;
	private Vec2i factoryLowEnergyPos;
	/**
	 * Eight positions, read pairwise from a single skin element.
	 */
	private Vec2i[] productionBitPos;
	private Vec2i productionNonePos;
	private Vec2i crystiteAmountPos;

	private Vec2i landGrantOffset;

	private Decals mountains;
	private Decals water;
	private Decals smallWater;
	private Decals dirt;

	public MapSkin(MapSkinParser parser) throws MuleException, SlickException {

		// Only these five types get sheets, variation counts and collision lookups, so getNumTiles
		// has entries just for them.
		PlanetTile.PlanetTileType[] tileTypes = {
			PlanetTile.PlanetTileType.Plain,
			PlanetTile.PlanetTileType.Desert,
			PlanetTile.PlanetTileType.Shop,
			PlanetTile.PlanetTileType.River,
			PlanetTile.PlanetTileType.Crater
		};

		for (PlanetTile.PlanetTileType tileType : tileTypes) {
			String parserName = tileType.identifier;
			String pathname = parser.getElement(parserName).getPathname(0);
			// The sheet is cut into 64x64 cells and only the first row is read: each column is one
			// variation of the tile.
			SpriteSheet tileSheet = new SpriteSheet(pathname, 64, 64);
			int numTileVariations = tileSheet.getHorizontalCount();
			for (int t = 0; t < numTileVariations; t++)
				images.put(parserName + t, tileSheet.getSprite(t, 0));
			tileVariations.put(parserName, numTileVariations);
			// Collision boxes are optional here; the returned box count is not kept.
			loadCollision(parser, parserName);
		}

		// Each Decals gets this skin because its constructor stores sprites into this skin's
		// images map and collision table.
		mountains = new Decals(parser, "decals-mountain", this);
		water = new Decals(parser, "decals-water", this);
		smallWater = new Decals(parser, "decals-small-water", this);
		dirt = new Decals(parser, "decals-dirt", this);

		// Factory
		{
			MapSkinParser.Element factoryPosElement = parser.getElement("factory-pos");
			factoryPos = new Vec2i(factoryPosElement.getInt(0), factoryPosElement.getInt(1));

			String pathname = parser.getElement("factories").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			// The width is split into six columns and the height into one row per Resource value,
			// so a sprite's row is its resource's ordinal: with four resources, a 384x256 image
			// would give 64x64 cells.
			int imageWidth = paletteImage.getWidth() / 6;
			int imageHeight = paletteImage.getHeight() / Resource.values().length;
			// For each avatar colour index i, a separate image is built from the palette source
			// and cut the same way, giving keys such as "factory-" + name + "3-color1" for column
			// 3 and colour 1.
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				SpriteSheet factoryImages = new SpriteSheet(baseImage, imageWidth, imageHeight);
				for (Resource resource : Resource.values())
					for (int r = 0; r < factoryImages.getHorizontalCount(); r++)
						images.put("factory-"+resource.getName()+r+"-color"+i, factoryImages.getSprite(r,resource.ordinal()));
			}
		}

		// Factory highlights
		{
			MapSkinParser.Element factoryHighlightPosElement = parser.getElement("factory-highlight-pos");
			factoryHighlightPos = new Vec2i(factoryHighlightPosElement.getInt(0), factoryHighlightPosElement.getInt(1));

			String pathname = parser.getElement("factory-highlights").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			// Highlights are one row with one column per resource, so keys carry no variation
			// index, only the resource name and colour.
			int imageWidth = paletteImage.getWidth() / Resource.values().length;
			int imageHeight = paletteImage.getHeight();
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				SpriteSheet covers = new SpriteSheet(baseImage, imageWidth, imageHeight);
				for (Resource resource : Resource.values())
					images.put("factory-highlight-"+resource.getName()+"-color"+i, covers.getSprite(resource.ordinal(), 0));
			}
		}

		// Factory low energy
		{
			MapSkinParser.Element factoryLowEnergyPosElement = parser.getElement("factory-low-energy-pos");
			factoryLowEnergyPos = new Vec2i(factoryLowEnergyPosElement.getInt(0), factoryLowEnergyPosElement.getInt(1));

			String pathname = parser.getElement("factory-low-energy").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			int imageWidth = paletteImage.getWidth() / Resource.values().length;
			// Two rows: row r is stored with the suffix "-power"+r, and the column is again the
			// resource's ordinal.
			int imageHeight = paletteImage.getHeight() / 2;
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				SpriteSheet covers = new SpriteSheet(baseImage, imageWidth, imageHeight);
				for (Resource resource : Resource.values())
					for (int r = 0; r < 2; r++)
						images.put("factory-low-energy-"+resource.getName()+"-color"+i+"-power"+r, covers.getSprite(resource.ordinal(), r));
			}
		}

		// Production bits
		{
			MapSkinParser.Element productionBitElement = parser.getElement("production-bit-pos");
			// Sixteen integers are read: position i comes from fields 2i and 2i+1, so position 3
			// uses fields 6 and 7; a missing field makes getInt throw MuleException.
			productionBitPos = new Vec2i[8];
			for (int i = 0; i < productionBitPos.length; i++)
				productionBitPos[i] = new Vec2i(productionBitElement.getInt(2*i+0), productionBitElement.getInt(2*i+1));

			String pathname = parser.getElement("production-bit").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				// The whole image is stored per colour without cutting, under "production-bit"+i
				// with no "-color" separator, unlike the factory keys.
				images.put("production-bit"+i, baseImage);
			}
		}

		// No production
		{
			MapSkinParser.Element productionNoneElement = parser.getElement("production-none-pos");
			productionNonePos = new Vec2i(productionNoneElement.getInt(0), productionNoneElement.getInt(1));

			String pathname = parser.getElement("production-none").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				images.put("production-none"+i, baseImage);
			}
		}

		// Plot border
		{
			String pathname = parser.getElement("plot-border").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				images.put("plot-border"+i, baseImage);
			}
		}

		// Borders
		{
			String[] skinElementNames = { "border-corners", "border-left-right", "border-top-bottom" };
			// The number of equal-width pieces each border strip is cut into: the corner strip
			// into 12 and each side strip into 2, matched by position with the names above.
			int[] skinElementLengths = { 12, 2, 2 };
			for (int i = 0; i < skinElementNames.length; i++) {
				String skinElementName = skinElementNames[i];
				int numBorderImages = skinElementLengths[i];
				String pathname = parser.getElement(skinElementName).getPathname(0);
				PaletteImage paletteImage = new PaletteImage(pathname);
				for(int j=0; j<ViewProperties.get().avatarColors.length;j++) {
					Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[j]);
					// Integer division, so any leftover pixels past the last full piece belong to
					// no sprite.
					int imageWidth = baseImage.getWidth() / numBorderImages;
					int imageHeight = baseImage.getHeight();
					SpriteSheet borders = new SpriteSheet(baseImage, imageWidth, imageHeight);
					for (int k = 0; k < numBorderImages; k++)
						images.put(skinElementName+k+"-color"+j, borders.getSprite(k, 0));
				}
			}
		}

		// Crystite amounts
		{
			MapSkinParser.Element factoryPosElement = parser.getElement("crystite-amount-pos");
			crystiteAmountPos = new Vec2i(factoryPosElement.getInt(0), factoryPosElement.getInt(1));

			// The crystite strip is split into five equal frames and loaded without a palette, so
			// there is one set shared by all colours, keyed "crystite-amounts0" through
			// "crystite-amounts4".
			int numImages = 5;
			String pathname = parser.getElement("crystite-amounts").getPathname(0);
			Image baseImage = new MuleImage(pathname);
			int imageWidth = baseImage.getWidth() / numImages;
			int imageHeight = baseImage.getHeight();
			SpriteSheet factoryImages = new SpriteSheet(baseImage, imageWidth, imageHeight);
			for (int r = 0; r < numImages; r++)
				images.put("crystite-amounts"+r, factoryImages.getSprite(r, 0));
		}

		//Claim
		{
			String pathname = parser.getElement("claim-effect").getPathname(0);
			PaletteImage paletteImage = new PaletteImage(pathname);
			for(int i=0; i<ViewProperties.get().avatarColors.length;i++) {
				Image baseImage = paletteImage.createImage(ViewProperties.get().avatarColors[i]);
				images.put("claim-effect"+i, baseImage);
			}
		}

		// Auction
		{
			String pathname = parser.getElement("land-auction-frame").getPathname(0);
			MuleImage cryBar = new MuleImage(pathname);
			images.put("land-auction-frame", cryBar);
		}
				
		// Land grant frame
		{
			String pathname = parser.getElement("land-grant-frame").getPathname(0);
			MuleImage cryBar = new MuleImage(pathname);
			images.put("land-grant-frame", cryBar);
			
			// The two integers of "land-grant-frame-offset" become landGrantOffset.
			MapSkinParser.Element factoryLowEnergyPosElement = parser.getElement("land-grant-frame-offset");
			landGrantOffset = new Vec2i(factoryLowEnergyPosElement.getInt(0), factoryLowEnergyPosElement.getInt(1));
		}

	}

	/**
	 * An absent key throws a RuntimeException naming the key instead of returning null, so a
	 * mistyped key fails at the lookup.
	 */
	public Image getImage(String parserName) {
		if (images.get(parserName) == null)
			throw new RuntimeException("Missing image: " + parserName);
		return images.get(parserName);
	}

	/**
	 * i must be between 0 and 7, because the array always holds eight positions.
	 */
	public Vec2i getProductionBitPos(int i) {
		return productionBitPos[i];
	}

	public Vec2i getProductionNonePos() {
		return productionNonePos;
	}

	/**
	 * Returns the column count recorded in the constructor for that type's identifier.
	 */
	public int getNumTiles(PlanetTile.PlanetTileType tileType) {
		return tileVariations.get(tileType.identifier);
	}

	public Decals getMountains() {
		return mountains;
	}

	public Decals getWater() {
		return water;
	}

	public Decals getSmallWater() {
		return smallWater;
	}

	public Decals getDirt() {
		return dirt;
	}

	public Vec2i getFactoryPos() {
		return factoryPos;
	}

	public Vec2i getFactoryHighlightPos() {
		return factoryHighlightPos;
	}

	public Vec2i getFactoryLowEnergyPos() {
		return factoryLowEnergyPos;
	}

	public Vec2i getCrystiteAmountPos() {
		return crystiteAmountPos;
	}

	/**
	 * Decal sprites are included, because they were stored in the same map; images are not usable
	 * after this call.
	 */
	public void destroy() throws SlickException {
		for (Image image : images.values())
			image.destroy();
	}

	/**
	 * Reads the optional element parserName+"-collision" as groups of four integers (x, y, width,
	 * height): 8 fields give boxes parserName+"0" and parserName+"1". A field count that is not a
	 * multiple of four throws, and an absent element yields 0 boxes.
	 */
	private int loadCollision(MapSkinParser parser, String parserName) throws MuleException {

		String collisionElementName = parserName + "-collision";
		if(!parser.hasElement(collisionElementName))
			return 0;

		MapSkinParser.Element collisionElement = parser.getElement(collisionElementName);
		if(collisionElement.numFields() % 4 != 0)
			throw new MuleException(collisionElementName + " has an invalid number of fields");
		int n = collisionElement.numFields() / 4;
		for(int i=0; i<n; i++) {
			CollisionBox collisionBox = new CollisionBox(
				collisionElement.getInt(0 + i*4),
				collisionElement.getInt(1 + i*4),
				collisionElement.getInt(2 + i*4),
				collisionElement.getInt(3 + i*4));
			tileCollisions.put(parserName + i, collisionBox);
		}
		return n;
	}

	/**
	 * A strip of equally sized decal sprites whose skin element lists a path, a cell width and a
	 * cell height.
	 */
	public static class Decals {
		private int num;
		private Vec2i size = new Vec2i();

		private Decals(MapSkinParser parser, String parserName, MapSkin mapSkinParser) throws MuleException, SlickException {
			MapSkinParser.Element element = parser.getElement(parserName);
			String pathname = element.getPathname(0);
			// Field 0 is the path inside the skin folder; fields 1 and 2 are the cell width and
			// height used to cut the sheet.
			size.set(element.getInt(1), element.getInt(2));
			SpriteSheet sheet = new SpriteSheet(pathname, size.x, size.y);
			// Each column becomes one sprite, keyed by element name plus index, such as
			// "decals-water0".
			num = sheet.getHorizontalCount();
			for (int i = 0; i < num; i++)
				mapSkinParser.images.put(parserName + i, sheet.getSprite(i, 0));
			mapSkinParser.loadCollision(parser, parserName);
		}

		public int getNum() {
			return num;
		}

		public int getWidth() {
			return size.x;
		}

		public int getHeight() {
			return size.y;
		}
	}

	/**
	 * An immutable rectangle holding the four integers read from a "-collision" element, in the
	 * order they appear.
	 */
	public static class CollisionBox {
		public final int x;
		public final int y;
		public final int width;
		public final int height;

		public CollisionBox(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns null when no box exists for the key; keys are an element name plus box index, such
	 * as a tile identifier followed by "0".
	 */
	public CollisionBox getCollisionBox(String parserName) {
		return tileCollisions.get(parserName);
	}
}
