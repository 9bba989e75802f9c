package com.ralriren.mule.view;

import org.newdawn.slick.Color;

/**
 * Global properties.
 */
public class ViewProperties {
	
	/**
	 * Eager singleton, created when the class loads; the constructor is private, so get() is the
	 * only access.
	 */
	private static ViewProperties properties = new ViewProperties();
	
	/**
	 * Returns the shared instance.
	 * @return The view properties.
	 */
	public static ViewProperties get() {
		return properties;
	}
	
	/** Width of the screen. */
	public final int screenWidth = 640;
	/** Height of the screen. */
	public final int screenHeight = 480;
	
	/** Width of the game canvas the view is rendered at. */
	public final int REFERENCE_VIEW_WIDTH = 640;
	/** Height of the game canvas the view is rendered at. */
	public final int REFERENCE_VIEW_HEIGHT = 480;
	
	/** Left of play area. */
	public final int playAreaX = 10;
	/** Top of play area. */
	public final int playAreaY = 10;
	/** Width of play area. */
	public final int playAreaWidth = 620;
	/** Height of play area. */
	public final int playAreaHeight = 360;
	
	/** Map position resource. */
	public int mapOffsetX = 32;
	/** Map position resource. */
	public int mapOffsetY = 30;
	
	/** Shop position resource. */
	public final int shopOffsetX = 100;
	/** Shop position resource. */
	public final int shopOffsetY = 16;
	
	/** The view position. */
	private int viewX, viewY;
	/** The view scale. */
	private double viewScale;
	
	// Some calculated positions that are occasionally updated
	private int playViewX, playViewY;
	private int playViewWidth, playViewHeight;
	
	/** Default map color. */
	public final Color mapBaseColor = new Color(252, 222, 148);
	/** Default auction screen color. */
	public final Color auctionBaseColor = new Color(228, 198, 132);
	/** HUD text color. */
	public final Color hudTextColor = new Color(244, 174, 4);
	
	private ViewProperties() {
		// Starts at offset (0, 0) and scale 1, so the play view values are valid before any call
		// to setView.
		setView(0, 0, 1f);
	}
	
	/**
	 * Sets the view position and scale.
	 * @param viewX The view x position in actual scale.
	 * @param viewY The view y position in actual scale.
	 * @param viewScale The scale of the view, 1.0 means full scale.
	 */
	public void setView(int viewX, int viewY, double viewScale) {
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewScale = viewScale;
		// Origins are floored and sizes are ceiled so the pixel rectangle covers the whole scaled
		// area. At scale 1 this gives (10, 110, 620, 360). At viewX 4, viewY 0 and scale 0.5 it
		// gives (9, 55, 310, 180). The y origin uses 110, not playAreaY.
		playViewX = (int)Math.floor(viewX + viewScale * playAreaX);
		playViewY = (int)Math.floor(viewY + viewScale * 110.0);
		playViewWidth = (int)Math.ceil(viewScale * playAreaWidth);
		playViewHeight = (int)Math.ceil(viewScale * playAreaHeight);
	}
	
	/**
	 * Avatar colors relevant for image processing.
	 */
	public final int[] avatarSrcARGB = new int[] {
		0xffff0000,
		0xff00ff00,
		0xff0000ff,
		0xff00ffff,
		0xffffff00,
	};
	
	/**
	 * Destination colors for avatar image processing.
	 */
	public final int[][] avatarDestARGB = new int[][] {
		new int[] {0xfffcfefc, 0xffc4daf3, 0xff69a4ac, 0xff567e7b, -13868688},
	};
	
	/**
	 * Avatar colors.
	 */
	public final Color[][] avatarColors = new Color[][] {
		new Color[] {
			new Color(0xffff0000), new Color(0xffffffff),
			new Color(0xff00ff00), new Color(0xffffffff),
			new Color(0xff0000ff), new Color(0xff69a4ac),
			new Color(0xff00ffff), new Color(0xff567e7b),
			new Color(0xffffff00), new Color(0xff2c6170)},
		new Color[] {
			new Color(0xffff0000), new Color(0xffff3a00),
			new Color(0xff00ff00), new Color(0xffd50000),
			new Color(0xff0000ff), new Color(0xffa90000),
			new Color(0xff00ffff), new Color(0xff7c0000),
			new Color(0xffffff00), new Color(0xff4f0000)},
		new Color[] {
			new Color(0xffff0000), new Color(0xff93de44),
			new Color(0xff00ff00), new Color(0xff0db820),
			new Color(0xff0000ff), new Color(0xff0a9017),
			new Color(0xff00ffff), new Color(0xff06680e),
			new Color(0xffffff00), new Color(0xff024005)},
		new Color[] {
			new Color(0xffff0000), new Color(0xff77fefc),
			new Color(0xff00ff00), new Color(0xff5ec2c5),
			new Color(0xff0000ff), new Color(0xff3a7980),
			new Color(0xff00ffff), new Color(0xff236064),
			new Color(0xffffff00), new Color(0xff0c4748)},
		new Color[] {
			new Color(0xffff0000), new Color(0xffdb619b),
			new Color(0xff00ff00), new Color(0xffb24b8b),
			new Color(0xff0000ff), new Color(0xff89357b),
			new Color(0xff00ffff), new Color(0xff601e6b),
			new Color(0xffffff00), new Color(0xff3d075a)},
		new Color[] {
			new Color(0xffff0000), new Color(0xffff8b2e),
			new Color(0xff00ff00), new Color(0xffd56122),
			new Color(0xff0000ff), new Color(0xffab3716),
			new Color(0xff00ffff), new Color(0xff80240f),
			new Color(0xffffff00), new Color(0xff541008)},
	};
	
	/** Land auction frame colors. */
	public final Color[] landAuctionFrameColors = avatarColors[0];
	
	/**
	 * The main colors that each avatar is drawn in. Used for offline and
	 * online avatar status images.
	 */
	public final java.awt.Color[] avatarMainAWTColors = new java.awt.Color[] {
		new java.awt.Color(0xffdddddd), new java.awt.Color(0xffff3a00),
		new java.awt.Color(0xff17c000), new java.awt.Color(0xff00b4ff),
		new java.awt.Color(0xffdb619b), new java.awt.Color(0xffff8b2e),
		new java.awt.Color(0xff999999),
	};
	
	/**
	 * The main colors borders get drawn in for player profiles on meta-game
	 * pages.
	 */
	public final String[] metaFrameColors = new String[] {
			"#888888",
			"#FF3A00",
			"#17c000",
			"#00b4ff",
			"#DB619B",
			"#FF8B2E",
			"#909090",
	};
	
	/**
	 * Returns the main color for an avatar color index.
	 * @param idx Color index.
	 * @return The main avatar color.
	 */
	public Color getAvatarMainColor(int idx) {
		// Entry 1 of the row; idx must be 0 to 5, one per row of avatarColors.
		return avatarColors[idx][1];
	}
	
	/**
	 * Returns the main avatar color as a six-digit hex string.
	 * @param idx Color index.
	 * @return The color as RRGGBB hex digits.
	 */
	public String getAvatarWebColor(int idx) {
		// getRGB returns ARGB. Every table entry has alpha 0xff, so the hex string always has
		// eight digits and characters 2 to 7 are RRGGBB. For example, 0xffff3a00 gives "ffff3a00",
		// which becomes "ff3a00".
		String result = 
			Integer.toHexString(avatarMainAWTColors[idx].getRGB()).
				substring(2, 8);
		return result;
	}
	
	/**
	 * Returns the main avatar color as an AWT color.
	 * @param idx Color index.
	 * @return The main avatar AWT color.
	 */
	public java.awt.Color getAvatarMainAWTColor(int idx) {
		// This array has seven entries, one more than the number of rows in avatarColors.
		return avatarMainAWTColors[idx];
	}
	
	/**
	 * Returns the number of avatar colors.
	 * @return Number of avatar colors.
	 */
	public int numAvatarColors() {
		// Counts the rows of avatarColors (6), not the seven AWT or meta frame colors.
		return avatarColors.length;
	}
	
	/** Avatar image width. */
	public float avatarImageWidth = 65;
	/** Avatar image height. */
	public float avatarImageHeight = 65;
	
	/**
	 * The play area view screen x position.
	 * @return The view x.
	 */
	public int getPlayViewX() {
		return playViewX;
	}
	
	/**
	 * The play area view screen y position.
	 * @return The view y.
	 */
	public int getPlayViewY() {
		return playViewY;
	}
	
	/**
	 * The play area view screen width.
	 * @return The view width.
	 */
	public int getPlayViewWidth() {
		return playViewWidth;
	}
	
	/**
	 * The play area view screen height.
	 * @return The view height.
	 */
	public int getPlayViewHeight() {
		return playViewHeight;
	}
	
	/**
	 * The view position and scale.
	 * @return The view x in actual scale.
	 */
	public int getViewX() {
		return viewX;
	}
	
	/**
	 * The view y position and scale.
	 * @return The view y in actual scale.
	 */
	public int getViewY() {
		return viewY;
	}
	
	/**
	 * The view position and scale.
	 * @return The scale of the view, where 1.0 means full scale.
	 */
	public double getViewScale() {
		return viewScale;
	}

}
