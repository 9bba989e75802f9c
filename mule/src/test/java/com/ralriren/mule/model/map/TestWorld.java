package com.ralriren.mule.model.map;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.User;
import com.ralriren.mule.view.MapSkin;
import com.ralriren.mule.view.MapSkinParser;

import java.lang.reflect.Method;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Test set-up shared by the map and wampus tests. Avatars, mules and the map skin are OpenGL
 * textures, so this needs a display (run under Xvfb) and the LWJGL natives on java.library.path,
 * and the game's resources on the class path. open() in @BeforeClass, close() in @AfterClass.
 */
public final class TestWorld {

	private static MapSkin skin;

	public static void open() throws Exception {
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
		Properties.create();
		// The view loads the sprite sheets of avatars and mules before any model exists.
		Method initialize = Class.forName("com.ralriren.mule.view.SpriteLoader").getDeclaredMethod("initialize");
		initialize.setAccessible(true);
		initialize.invoke(null);
		skin = new MapSkin(new MapSkinParser(Properties.mule.DEFAULT_MAP_SKINS));
	}

	public static void close() {
		Display.destroy();
	}

	public static MapSkin getSkin() {
		return skin;
	}

	/**
	 * A model as the host makes it (GameController.setModel sets the skin, ConnectPhase
	 * initializes the game), with the random seed fixed and no river.
	 */
	public static GameModel createGame() {
		Properties.mule.debugRandomSeed = true;
		GameModel game = new GameModel(Phase.DEVELOPMENT, new GameInfo("localhost", "test"));
		game.getMap().setSkin(skin);
		game.initializeGame();
		return game;
	}

	public static Player createPlayer(GameModel game, int userNumber) {
		return game.createPlayer(new User("P" + userNumber, userNumber, userNumber, "race0"));
	}
}
