/*
 * Keeps user settings on a stack whose top is the current set. create pushes one instance that
 * takes defaults from Properties.mule and then overrides them from settings.txt; push copies the
 * top so edits can later be dropped with pop, and saveToFile writes an instance back.
 * Properties.create must run first, since the constructor reads Properties.mule. Version checking
 * is off, so a settings file is read whatever its VERSION line says.
 */
package com.ralriren.mule;

import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User settings, read from and saved to the settings file.
 * A stack of copies allows temporary changes to be discarded.
 */
public final class Settings extends PropertiesBase implements Cloneable {

	/**
	 * Shared by all callers; get, push and pop need create to have run, and Stack.peek throws
	 * EmptyStackException once pop has removed the last entry.
	 */
	private static Stack<Settings> settings;
	private static String settingsPath = "settings.txt";
	
	public static void create() {
		settings = new Stack<Settings>();
		settings.push(new Settings());
	}
	
	public static Settings get() {
		return settings.peek();
	}
	
	static public void push() {
		final Settings settings = Settings.settings.peek().clone();
		Settings.settings.push(settings);
	}
	
	static public void pop() {
		settings.pop();	}
	
	public String username = "";
	public String manualJoinAddress = "";
	public String masterServer = "";
	public String mapSkin;
	
	//Sound settings:
	public boolean soundOn = true;
	public boolean playLoginMusic = true;
	
	public String windowSkin; //Default set below.
	
	public boolean fastAiDevelopment;
	// GUI settings:
	public int vsync;
	public static final int VSYNC_OFF = 0;
	public static final int VSYNC_ON = 1;
	public static final int VSYNC_AUTO = 2;
	
	public boolean useTwoWindows;
	public boolean useAWTGLCanvas;
	public boolean ignoreRepaint;
	public boolean snapFullscreenScale; // Set to true to prevent scaling between pixels in full screen mode.
	public int bufferStrategy;
	
	/**
	 * Each holds 13 entries, so a settings file line for either needs exactly 13 values; slots not
	 * set below stay 0.
	 */
	public int[] primaryKeys;
	public int[] secondaryKeys;

	public Settings() {
		super(false);
		mapSkin = Properties.mule.defaultMapSkin;
		windowSkin = Properties.mule.defaultWindowSkin;
				
		fastAiDevelopment = true;

		vsync  = VSYNC_ON;
		useTwoWindows = false;
		useAWTGLCanvas = false;
		ignoreRepaint = true;
		snapFullscreenScale = true;
		bufferStrategy = 1;

		// Arrows, WASD.
		primaryKeys = new int[13];
		secondaryKeys = new int[13];
		primaryKeys[0] = KeyEvent.VK_UP;
		primaryKeys[1] = KeyEvent.VK_DOWN;
		primaryKeys[2] = KeyEvent.VK_LEFT;
		primaryKeys[3] = KeyEvent.VK_RIGHT;
		primaryKeys[4] = KeyEvent.VK_SPACE;
		primaryKeys[5] = KeyEvent.VK_F5;
		secondaryKeys[0] = KeyEvent.VK_W;
		secondaryKeys[1] = KeyEvent.VK_S;
		secondaryKeys[2] = KeyEvent.VK_A;
		secondaryKeys[3] = KeyEvent.VK_D;
		secondaryKeys[4] = KeyEvent.VK_CONTROL;
		
		try {
			// Read after the defaults are set so file values override them; a missing file keeps
			// the defaults.
			readFromFile(settingsPath);
		} catch (FileNotFoundException e) {
			final Logger logger = Logger.getLogger(Properties.gameShortName);
			logger.info("Settings file not found: " + e.getMessage());
		}
	}
	
	public void saveToFile() {
		try {
			writeToFile(settingsPath);
		} catch (Exception e) {
			final Logger logger = Logger.getLogger(Properties.gameShortName);
			logger.severe("Failed to save settings to \"" + settingsPath + "\". " + e.toString());
		}
	}
	
	@Override
	public Settings clone() {
		Settings clone = null;
		try {
			// super.clone copies fields shallowly, so the key arrays are copied to keep remapping
			// on a pushed copy from changing the entry below it.
			clone = (Settings) super.clone();
			clone.primaryKeys = primaryKeys.clone();
			clone.secondaryKeys = secondaryKeys.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			final Logger logger = Logger.getLogger(Properties.gameShortName);
			logger.log(Level.SEVERE, e.toString(), e);
		}
		return clone;
	}
}
