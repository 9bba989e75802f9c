package com.ralriren.mule.view;

import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Race;
import com.ralriren.mule.model.map.PlanetTile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.newdawn.slick.BigImage;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SpriteSheet;

/**
 * Loads the game's images, sprite sheets, fonts and default map skin from the class path through
 * the code that loads them, so a missing or too small file fails. Images are OpenGL textures, so
 * this needs a display (run under Xvfb) and the LWJGL natives on java.library.path.
 */
public class ResourcesTest {

	private static View view;

	@BeforeClass
	public static void createDisplayAndView() throws Exception {
		Properties.create();
		Display.setDisplayMode(new DisplayMode(640, 480));
		Display.create();
		view = new View(new Graphics(640, 480), false);
	}

	@AfterClass
	public static void destroyDisplay() {
		Display.destroy();
	}

	@Test
	public void viewLoadsEveryImageSheetAndFont() throws Exception {
		// The painters cut their sheets when the view is made; the actors cut theirs when the
		// model makes them, for every race and player colour.
		for (int color = 0; color < ViewProperties.get().avatarColors.length; color++) {
			for (boolean large : new boolean[] { true, false }) {
				for (Race race : Race.races)
					ActorSprite.createAvatar(race.getIdentifier(), color, 1, large);
				for (String equipment : new String[] { "food", "energy", "crystite", "smithore" })
					ActorSprite.createMuleEquipment(equipment, color, large);
			}
		}
		for (boolean large : new boolean[] { true, false }) {
			ActorSprite.createMule(large);
			ActorSprite.createAssayBot(large);
		}
		// Drawn without a size check: HUDPainter cuts its frame out of 640 x 480, and the big font
		// needs cells from ' ' to '~'.
		Image terminal = new BigImage("images/terminal.png", Image.FILTER_NEAREST);
		assertTrue(terminal.getWidth() >= 640 && terminal.getHeight() >= 480);
		SpriteSheet bigFont = new SpriteSheet(new MuleImage("images/font-big.png"), 16, 32);
		assertTrue(bigFont.getHorizontalCount() * bigFont.getVerticalCount() > '~' - ' ');
		// The AngelCode fonts have a glyph for every printable ASCII character.
		for (View.TextStyle style : new View.TextStyle[] { View.TextStyle.TERMINAL, View.TextStyle.HUD_SMALL })
			for (char c = '!'; c <= '~'; c++)
				assertTrue(style + " has no '" + c + "'", style.font.getWidth(String.valueOf(c)) > 0);
	}

	@Test
	public void defaultMapSkinLoadsThroughItsParser() throws Exception {
		MapSkin skin = new MapSkin(new MapSkinParser(Properties.mule.DEFAULT_MAP_SKINS));
		view.setMapSkin(skin);
		// The river variant the map code names (IntroPhase, MapBorderPainter, PlanetMapGenerator).
		skin.getImage(PlanetTile.PlanetTileType.River.identifier + "2");
	}
}
