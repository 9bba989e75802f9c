package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Collidable;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.ColonyEvent;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.GameModelObserver;
import com.ralriren.mule.model.Geometry;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Wampus;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.sound.SoundPlayer;

import java.util.Random;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.AngelCodeFont;
import org.newdawn.slick.Color;
import org.newdawn.slick.Font;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

/**
 * Drawing the scene onto the game window.
 */
public final class View implements GameModelObserver {
	
	/** Text styles. */
	public enum TextStyle {
		/** Text used for debugging. */
		DEBUG,
		/** Text used in screens that appears to be from a terminal. */
		TERMINAL,
		/**
		 * Text that makes the screen appear to be a monitor displaying when
		 * things are bought and sold when they end the turn or are on an
		 * auction.
		 */
		DISPLAY,
		/** Text used in the head-up display. */
		HUD,
		/** Small text used in the head-up display. */
		HUD_SMALL,
		/** Big text style. */
		BIG,
		/** For floating text round a player indicating '$NNN'. */
		FLOATING_SELL,
		/** For floating text round a player indicating '-$NNN'. */
		FLOATING_BUY,
		;
		
		/**
		 * Unset until a View is constructed, so printing with any style before that throws
		 * NullPointerException. These are enum fields, so every View shares them and the latest
		 * constructor's values win.
		 */
		public Font font;
		public Color color;
		
		/**
		 * Prints the string at (x,y) with the text style's color.
		 * @param str The string to print.
		 * @param x The x position of the text.
		 * @param y The y position of the text.
		 */
		public void print(String str, int x, int y) {
			font.drawString(x, y, str, color);
		}
		
		/**
		 * Prints the string at (x,y) with a given color.
		 * @param str The string to print.
		 * @param color The color of the string.
		 * @param x The x position of the text.
		 * @param y The y position of the text.
		 */
		public void print(String str, Color color, int x, int y) {
			font.drawString(x, y, str, color);
		}
		
		/**
		 * Prints the string centered around xCenter at y with the text style's
		 * color.
		 * @param str The string to print.
		 * @param xCenter The x position of the center of the text.
		 * @param y The y position of the text.
		 */
		public void printCentered(String str, int xCenter, int y) {
			printCentered(str, color, xCenter, y);
		}
		
		/**
		 * Prints the string centered around xCenter at y with a given color.
		 * @param str The string to print.
		 * @param color The color of the string.
		 * @param xCenter The x position of the center of the text.
		 * @param y The y position of the text.
		 */
		public void printCentered(String str, Color color, int xCenter, int y) {
			// Integer division rounds the half width down. For example, xCenter 320 and a width of
			// 101 give x = 320 - 50 = 270.
			int x = xCenter - font.getWidth(str) / 2;
			font.drawString(x, y, str, color);
		}
		
		/**
		 * Prints the string right-aligned at xRight at y with the text style's
		 * color.
		 * @param str The string to print.
		 * @param xRight The x position of the right side of the text.
		 * @param y The y position of the text.
		 */
		public void printRight(String str, int xRight, int y) {
			printRight(str, color, xRight, y);
		}
		
		/**
		 * Prints the string right-aligned at xRight at y with a given color.
		 * @param str The string to print.
		 * @param color The color of the string.
		 * @param xRight The x position of the right side of the text.
		 * @param y The y position of the text.
		 */
		public void printRight(String str, Color color, int xRight, int y) {
			// The right edge lands exactly on xRight. For example, xRight 600 and a width of 48
			// give x = 552.
			int x = xRight - font.getWidth(str);
			font.drawString(x, y, str, color);
		}
		
		/**
		 * Returns the width of the string when rendered with this style. 
		 * @param str The string to measure.
		 * @return The width of the string when rendered with this style.
		 */
		public int getWidth(String str) {
			return font.getWidth(str);
		}
		
		/**
		 * Returns the line height when using this style.
		 * @return The line height when using this style.
		 */
		public int getLineHeight() {
			return font.getLineHeight();
		}
		
	}
	
	private Logger logger = Logger.getLogger("mule");
	
	private Graphics graphics;
	
	private AvatarImageStore avatarImageStore;
	private Blinker globalBlinker;
	private LobbyPainter3 lobbyPainter;
	private IntroPainter introPainter;
	private MapPainter mapPainter;
	private MapBorderPainter mapBorderPainter;
	private ActorPainter actorPainter;
	private MessagePainter messagePainter;
	private LandGrantPainter landGrantPainter;
	private HUDPainter hudPainter;
	private ShopPainter shopPainter;
	private AuctionPainter auctionPainter;
	private CollectionPainter collectionPainter;
	private ColonyEventPainter colonyEventPainter;
	private SummaryPainter3 summaryPainter;
	private MenuPainter menuPainter;
	private HirelingPainter hirelingPainter;
	private EffectPainter effectPainter;
	private ReconnectPainter reconnectPainter;
	private PathFindingPainter pathFindingPainter;
	private ArrowPainter arrowPainter;	
	private Random random;
	private boolean hudEnabled = true;
	/**
	 * Static, so every View shares this 75% opaque black.
	 */
	private static Color focusBackgroundColor = new Color(0f, 0f, 0f, 0.75f);
	private AnimatedSprite wumpus;
	
	/**
	 * Creates all the view components: the painters for the other components.
	 * @throws MuleException If it cannot find any of the images for the 
	 * painters. 
	 * @throws SlickException if any other error occurs when loading the
	 * fonts and images. 
	 */
	public View(Graphics graphicsIn, boolean enableFlat3d) 
	throws MuleException, SlickException {
		logger.info("Creating view...");
		graphics = graphicsIn;
		MuleImage auctionTextImage =
			new MuleImage("images/auction3/auction_text.png", Color.magenta);
		MuleImage bigText = 
			new MuleImage("images/font-big.png", Color.magenta);
		MuleImage hudImage = new MuleImage("fonts/hud.png");
		MuleImage displayFontImage = 
			new MuleImage("fonts/arial_14px_bold_00.png");
		MuleSpriteSheetFont auctionFont = 
			new MuleSpriteSheetFont(new SpriteSheet(auctionTextImage, 10, 18), ' ');
		MuleSpriteSheetFont bigFont =  
			new MuleSpriteSheetFont(new SpriteSheet(bigText, 16, 32), ' ');
		AngelCodeFont hudFont =
			new AngelCodeFont(
					"fonts/hud.fnt",
					hudImage);
		AngelCodeFont displayFont =
			new AngelCodeFont(
					"fonts/arial_14px_bold_adjusted.fnt", 
					displayFontImage);
		// The character advance is one pixel less than the 16-pixel sprite cell, and the auction
		// font's below is one less than its 10-pixel cell.
		bigFont.setCharWidth(15);
		auctionFont.setCharWidth(9);
		final Color terminalColor = new Color(161, 26, 0);
		final Color displayColor = new Color(244, 174, 4);
		// DEBUG takes whatever font the graphics context has at construction time.
		TextStyle.DEBUG.font = graphicsIn.getFont();
		// A new Color is built per style, so changing one style's color never alters Color.white
		// or another style.
		TextStyle.DEBUG.color = new Color(Color.white);
		TextStyle.TERMINAL.font = displayFont;
		TextStyle.TERMINAL.color = new Color(terminalColor);
		TextStyle.FLOATING_BUY.font = displayFont;
		TextStyle.FLOATING_BUY.color = new Color(Color.red);
		TextStyle.FLOATING_SELL.font = displayFont;
		TextStyle.FLOATING_SELL.color = new Color(Color.yellow);
		TextStyle.DISPLAY.font = displayFont;
		TextStyle.DISPLAY.color = new Color(displayColor);
		TextStyle.HUD.font = displayFont;
		TextStyle.HUD.color = new Color(displayColor);
		TextStyle.HUD_SMALL.font = hudFont;
		// Copies hudTextColor, so HUD_SMALL stays independent of the shared ViewProperties
		// instance.
		TextStyle.HUD_SMALL.color = 
			new Color(ViewProperties.get().hudTextColor);
		TextStyle.BIG.font = bigFont;
		TextStyle.BIG.color = new Color(Color.white);
		
		SpriteLoader.initialize();
		
		LandPingEffect.initialize();
		avatarImageStore = new AvatarImageStore();
		// One blinker is passed to both the HUD and map painters so their blinking stays in phase.
		globalBlinker = new Blinker(Properties.mule.globalBlinksPerSecond);
		random = new Random();
		hudPainter = new HUDPainter(graphics, globalBlinker);
		lobbyPainter = new LobbyPainter3();
		introPainter = new IntroPainter();
		// Painters handed to other constructors must be created first. The map border painter
		// feeds the map painter, the actor painter feeds the auction and summary painters, the
		// message painter feeds the shop painter, and the map and intro painters feed the colony
		// event painter. Reordering these lines would pass null.
		mapBorderPainter = new MapBorderPainter(graphics);
		mapPainter = new MapPainter(graphics, globalBlinker, mapBorderPainter);
		actorPainter = new ActorPainter(graphics);
		messagePainter = new MessagePainter(graphics);
		landGrantPainter = new LandGrantPainter();
		shopPainter = new ShopPainter(graphics, messagePainter);
		auctionPainter = new AuctionPainter(graphics, actorPainter);
		collectionPainter = new CollectionPainter(graphics);
		colonyEventPainter = new ColonyEventPainter(mapPainter, introPainter);
		summaryPainter = new SummaryPainter3(graphics, actorPainter);
		hirelingPainter = new HirelingPainter(graphics);
		menuPainter = new MenuPainter(graphics);
		effectPainter = new EffectPainter();
		reconnectPainter = new ReconnectPainter(graphics);
		pathFindingPainter = new PathFindingPainter(graphics);
		arrowPainter = new ArrowPainter();
		wumpus = new AnimatedSprite("images/wumpus/wumpus.png", 7, 9, 100); 
		// Slick animation durations are in milliseconds: frame 0 is held for 600 and frame 1 for
		// 100.
		wumpus.getAnimation().setDuration(0, 600);
		wumpus.getAnimation().setDuration(1, 100);
		logger.info("Finished creating view");
	}
	
	/**
	 * Updates any components tht need an update, e.g. painting blinks, etc.
	 */
	public void update(){
		globalBlinker.update();
		messagePainter.update();
		effectPainter.update();
	}
	
	/**
	 * Returns the global blinker from which any object can synchronize
	 * blinking.
	 * @return The global blinker for blinking.
	 */
	public Blinker getGlobalBlinker() {
		return globalBlinker;
	}
	
	/**
	 * Returns the lobby painter.
	 * @return The lobby painter.
	 */
	public LobbyPainter3 getLobbyPainter() {
		return lobbyPainter;
	}
	
	/**
	 * Returns the begin screen painter.
	 * @return The begin screen painter.
	 */
	public IntroPainter getIntroPainter() {
		return introPainter;
	}
	
	/**
	 * Returns the land grant painter.
	 * @return The land grant painter.
	 */
	public LandGrantPainter getLandGrantPainter() {
		return landGrantPainter;
	}
	
	/**
	 * Returns the path finding painter.
	 * @return The path finding painter.
	 */
	public PathFindingPainter getPathFindingPainter() {
		return pathFindingPainter;
	}
	
	/**
	 * Prints the string at (x, y) with the default color.
	 * @param str What to print.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	public void print(String str, float x, float y) {
		print(str, TextStyle.DEBUG, x, y);
	}
	
	/**
	 * Prints the string at (x, y) with the text style's color.
	 * @param str What to print.
	 * @param textStyle The text style to print with.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	public void print(String str, TextStyle textStyle, float x,
			float y) {
		print(str, textStyle, textStyle.color, x, y);
	}
	
	/**
	 * Prints the string at (x, y) with the given color.
	 * @param str What to print.
	 * @param textStyle The text style to print with.
	 * @param color The color to use.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	public void print(String str, TextStyle textStyle, Color color, float x,
			float y) {
		textStyle.font.drawString(x, y, str, color);
	}

	/**
	 * Prints the string at the x position that it will be centered.
	 * @param str The string to print.
	 * @param textStyle The text style to print with.
	 * @param y The y ordinate at which to print.
	 */
	public void printCentered(String str, TextStyle textStyle, float y) {
		float x = calcCentered(str, textStyle);
		print(str, textStyle, textStyle.color, x, y);
	}
	
	/**
	 * Prints the string at the x position that it will be centered.
	 * @param str The string to print.
	 * @param textStyle The text style to print with.
	 * @param color The color of the text.
	 * @param y The y ordinate at which to print.
	 */
	public void printCentered(String str, TextStyle textStyle, Color color, float y) {
		print(str, textStyle, color, calcCentered(str, textStyle), y);
	}
	
	/**
	 * Calculates the x ordinate at which to print so that the string is
	 * centered.
	 * @param str The string to print.
	 * @param textStyle The text style to print with.
	 * @return The x ordinate at which the text will be centered.
	 */
	public int calcCentered(String str, TextStyle textStyle) {
		int width = textStyle.font.getWidth(str);
		// Centers on the full screen width, not the play area. For example, a 200-pixel string on
		// the 640-pixel screen starts at 320 - 100 = 220.
		return ViewProperties.get().screenWidth / 2  - width / 2;
	}
	
	/**
	 * Returns the object that paints the avatar.
	 * @return Avatar painter.
	 */
	public ActorPainter getActorPainter() {
		return actorPainter;
	}
	
	/**
	 * Enables or disables the head-up display.
	 * @param hudEnabledIn Enables the head-up display if true, disables if
	 * false.
	 */
	public void setHUDEnabled(boolean hudEnabledIn) {
		hudEnabled = hudEnabledIn;
	}
	
	/**
	 * Returns true if the heads up display is enabled, false if it's not.
	 * @return true if the heads up display is enabled, false if it's not.
	 */
	public boolean isHUDEnabled() {
		return hudEnabled;
	}
	
	/**
	 * Returns the HUD painter.
	 * @return The HUD painter.
	 */
	public HUDPainter getHUDPainter() {
		return hudPainter;
	}
	
	/**
	 * @return The object that renders the shop.
	 */
	public ShopPainter getShopPainter() {
		return shopPainter;
	} 
	
	/**
	 * Shows a recent message to the user in a terminal window.
	 */
	public void drawTerminalMessage() {
		 messagePainter.drawTerminal(graphics);
	}
	
	/**
	 * Shows information text to the user in the play area.
	 */
	public void drawInfoMessages() {
		messagePainter.drawInfo(graphics);
	}
	
	/**
	 * Draws any floating messages.
	 */
	public void drawFloatingMessages() {
		messagePainter.drawFloating(graphics);
	}
	
	private boolean titleEnabled = true;
	
	/**
	 * Only gates drawTitle; setTitle and fadeTitle still update the stored title while it is
	 * disabled.
	 */
	public void setTitleEnabled(boolean isEnabled) {
		titleEnabled = isEnabled;
	}
	
	/**
	 * Draws the title, whcih is always displayed in the title position.
	 */
	public void drawTitle() {
		if (titleEnabled) {
			messagePainter.drawSimpleTitle();	
		}
	}
	
	/**
	 * Draws the big message.
	 */
	public void drawBigMessage() {
		messagePainter.drawBig(graphics);
	}
	
	/**
	 * Sets the message that is shown at the 'title bar' area.
	 * @param message The message.
	 */
	public void setTitle(String message) {
		// Built with messagePainter.new because TitleMessage is an inner class bound to this
		// painter.
		messagePainter.setTitle(messagePainter.new TitleMessage(message));
	}
	
	/**
	 * Fades and clears the title.
	 */
	public void fadeTitle() {
		messagePainter.fadeTitle();
	}
	
	/**
	 * Sets the message that is shown at the terminal message area.
	 * @param message The message.
	 * @param displayLongness How long the message is displayed.
	 */
	public void setTerminalMessage(String message, float displayLongness) {
		messagePainter.setTerminalMessage(messagePainter.new TerminalMessage(
				message, displayLongness));
	}
	
	/**
	 * Sets the message that is shown at the terminal message area.
	 * @param message The message.
	 */
	public void setTerminalMessage(String message) {
		messagePainter.setTerminalMessage(messagePainter.new TerminalMessage(
				message));
	}
	
	/**
	 * Sets the terminal message to show a message in a color that corresponds
	 * to a given player but customized with the players name.
	 * @param message The message to display in which the string '%s'
	 * will be replaced by the player's name
	 * @param player The player to get the name and color from.
	 * @param displayLongness How long the message is displayed.
	 */
	public void setTerminalMessage(String message, Player player,
			float displayLongness) {
		// Every literal "%s" is replaced with the name; this is not format syntax, and a message
		// without "%s" is shown unchanged.
		setTerminalMessage(message.replace("%s", player.getName()), 
				player.getColorIndex(), displayLongness);
	}
	
	/**
	 * Sets the message that is shown at the terminal message area.
	 * @param message The message.
	 * @param colorIdx The color index of the color of the message.
	 * @param displayLongness How long the message is displayed.
	 */
	public void setTerminalMessage(String message, int colorIdx, 
										   float displayLongness) {
		// colorIdx selects a row of avatarColors, which has six rows, so it must be 0 to 5. This
		// overload uses entry 5 of the row, while the scrolling player overload uses entry 3.
		Color textColor = 
			ViewProperties.get().avatarColors[colorIdx][5];
		messagePainter.setTerminalMessage(
				messagePainter.new TerminalMessage(
						message, textColor, displayLongness));
	}
	
	/**
	 * Sets the message that is shown at the terminal message area.
	 * @param message The message to show.
	 * @param scrollingTerminalMessageListener The listener interface to
	 * notify when the message is first displayed and when the message has
	 * finished displaying.
	 */
	public void setScrollingTerminalMessage(
		String message, 
		MessagePainter.ScrollingTerminalMessageListener 
			scrollingTerminalMessageListener) {
		messagePainter.setTerminalMessage(
				messagePainter.new ScrollingTerminalMessage(message, 
															scrollingTerminalMessageListener));
	}
	
	/**
	 * Sets the message that is shown at the terminal message area.
	 * @param message The message to show. The string '%s' is replaced by the
	 * player's name.
	 * @param player The player that corresponds to the scrolling message's
	 * color and name.
	 * @param scrollingTerminalMessageListener The listener interface to
	 * notify when the message is first displayed and when the message has
	 * finished displaying.
	 */
	public void setScrollingTerminalMessage(
			String message, 
			Player player, 
			MessagePainter.ScrollingTerminalMessageListener 
			scrollingTerminalMessageListener) {
		String textMessage = message.replace("%s", player.getName());
		Color textColor = ViewProperties.get().avatarColors[player.getColorIndex()][3];
		messagePainter.setTerminalMessage(messagePainter.new ScrollingTerminalMessage(
				textMessage, textColor, scrollingTerminalMessageListener));
	}
	
	/**
	 * Changes the terminal message without resetting how long the message is
	 * displayed.
	 * @param textMessage The new message.
	 */
	public void changeTerminalMessage(String textMessage) {
		messagePainter.changeTerminalMessage(textMessage);
	}
	
	/**
	 * Fades and clears the terminal message.
	 */
	public void fadeTerminalMessage() {
		messagePainter.removeTerminalMessage();
	}
	
	/**
	 * Draws the collision set with a colored outline.
	 * @param collisionSet The collision set to draw.
	 * @param color Outline color.
	 * @param xOffset The x offset to draw.
	 * @param yOffset The y offset to draw.
	 */
	public void draw(CollisionDetector.CollisionSet collisionSet, Color color, float xOffset, float yOffset) {
		// The graphics context is shared by all painters, so its color is restored when done.
		Color oldColor = graphics.getColor();
		graphics.setColor(color);
		for (Collidable collidable : collisionSet.getCollidables()) {
			// Positions are shape centers; the offsets move model coordinates to screen
			// coordinates. Geometries other than rectangles and circles are skipped.
			float cx = (collidable.getPosition().x + xOffset);
			float cy = (collidable.getPosition().y + yOffset);
			Geometry geom = collidable.getGeometry();
			if (geom instanceof Geometry.Rectangle) {
				Geometry.Rectangle rect = (Geometry.Rectangle)geom;
				graphics.drawRect(cx - rect.getHalfWidth(), 
								  cy - rect.getHalfHeight(), 
								  rect.getWidth(), 
								  rect.getHeight());
			} else if (geom instanceof Geometry.Circle) {
				Geometry.Circle circ = (Geometry.Circle)geom;
				float r = circ.getRadius();
				// The oval's bounding box is derived from the center. For example, radius 8 at
				// (50, 40) draws at (42, 32) with a size of 16 by 16.
				graphics.drawOval(cx - r, cy - r, 2 * r, 2 * r);
			}
		}
		graphics.setColor(oldColor);
	}
	
	/* (non-Javadoc)
	 * @see com.ralriren.mule.model.GameModelObserver#notifyEvent(
	 *      com.ralriren.mule.model.GameModelObserver.Event, java.lang.Object[])
	 */
	public void notifyEvent(Event event, Object... args) {
		// The args layout depends on the event. LAND_CLAIMED passes a PlanetTile. BUYING and
		// TRADE_ASSAY pass a Player and an Integer amount. TOO_EXPENSIVE passes a Player. SELL
		// passes a Player and a Boolean. A wrong type throws ClassCastException, and a null
		// Integer or Boolean throws NullPointerException on unboxing. All other events are
		// ignored.
		switch (event) {
			case LAND_CLAIMED: {
				PlanetTile tile = (PlanetTile)args[0];
				mapPainter.tileClaimed(tile, effectPainter);
			} break;
			// BUYING shares TRADE_ASSAY's handling.
			case BUYING: {
				/* Fall-through */
			}
			case TRADE_ASSAY: {
				Player player = (Player)args[0];
				int moneyDelta = (Integer)args[1];
				createFloatingMoney(player, moneyDelta);
			} break;
			case TOO_EXPENSIVE: {
				Player player = (Player)args[0];
				createFloatingText(player, "TOO EXPENSIVE", TextStyle.FLOATING_BUY);
			} break;
			case SELL: {
				Player player = (Player)args[0];
				boolean isSelling = (Boolean)args[1];
				if (isSelling) {
					createFloatingText(player, "SELL LAND", TextStyle.FLOATING_SELL);
				} else {
					createFloatingText(player, "NOT SELLING", TextStyle.FLOATING_BUY);
				}
			} break;
			default:
		}
	}
	
	/**
	 * Negative amounts show their magnitude in the buy style, for example -120 becomes "-$120".
	 * Zero and positive amounts use the sell style, for example 0 becomes "$0".
	 */
	private void createFloatingMoney(Player player, int moneyChange) {
		String text = null;
		TextStyle style = null;
		if (moneyChange < 0) {
			// Use buy style
			text = "-$" + (-moneyChange);
			style = TextStyle.FLOATING_BUY;
		} else {
			// Use sell style
			text = "$" + moneyChange;
			style = TextStyle.FLOATING_SELL;
		}
		createFloatingText(player, text, style);
	}

	private void createFloatingText(Player player, String text, TextStyle style) {
		Avatar avatar = player.getAvatar();
		float playerX = avatar.getPosition().x;
		float playerY = avatar.getPosition().y;
		float x = 0f;
		float y = 0f;
		// In the shop the avatar is placed relative to the shop, so the shop offset applies;
		// otherwise the map offset does.
		if (avatar.isInShop()) {
			// Display above shop.
			x = playerX + ViewProperties.get().shopOffsetX;
			y = playerY + ViewProperties.get().shopOffsetY;
		} else {
			// Display above player.
			x = playerX + ViewProperties.get().mapOffsetX;
			y = playerY + ViewProperties.get().mapOffsetY;
		}
		// The text is nudged 15 pixels right and 10 up from the avatar's screen point. For
		// example, an avatar at (100, 50) on the map appears at (32+100+15, 30+50-10) = (147, 70).
		messagePainter.addFloatingMessage(new MessagePainter.FloatingMessage(
				text, style, x + 15, y - 10
		));	
	}

	/**
	 * Draws a transition between two transitionables. If there is no
	 * transition, only the second transitionable is drawn. 
	 * @param transition The transition to render.
	 * @param transitionableA First transitionable. 
	 * @param transitionableB Second transitionable.
	 */
	public void drawTransition(Transition transition,
			Transitionable transitionableA,
			Transitionable transitionableB) {
		// With no transition, transitionableA is never touched and may be null.
		if (transition == null) {
			transitionableB.draw();
		} else {
			transition.draw(transitionableA, transitionableB, 
					graphics);
		}
	}
	
	/**
	 * Draws the HUD timer.
	 * @param timerPosition The current timer value.
	 */
	public void drawTimer(float timerPosition)
	{
		float timerProgress = timerPosition / 
			Properties.mule.maxTimerDuration;
		// Clamped from above only, so the fill never exceeds its area once the timer passes the
		// maximum.
		timerProgress = Math.min(timerProgress, 1);
		
		// Calculate fill height
		final int timerFillAreaHeight = (Properties.mule.showTimerDigits) ? 299 : 321;
		float timerFillHeight = 
			timerFillAreaHeight * timerProgress;
	
		// Backup old draw color
		Color oldColor = graphics.getColor();
		graphics.setColor(ViewProperties.get().hudTextColor);
		
		// Draw the timer fill rect
		float fillX = 612;
		// The fill is anchored at the bottom (y = 29 + area) and grows upward. For example, with
		// area 321 and a fill of 100, fillY = 250 and the bottom stays at 350.
		float fillY = 29 + timerFillAreaHeight - timerFillHeight;
		float fillWidth = 16;
		float fillHeight = timerFillHeight;
		graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
		
		// Rounded up so a fraction of a second left still shows 1. The number is hidden once it
		// reaches 0.
		int numberOut = 
			(int)Math.ceil(timerPosition);
		if (Properties.mule.showTimerDigits && numberOut > 0) {
			// x 620 is the middle of the fill bar (612 + 16 / 2). The digits sit 7 pixels below
			// the fill area.
			TextStyle.TERMINAL.printCentered(numberOut+"", 620,
													29 + timerFillAreaHeight + 7);
		}
		
		// Restore draw color
		graphics.setColor(oldColor);
	}
	
	/**
	 * Begins the rendering of a colony event.
	 * @param colonyEvent The colony event to render.
	 * @param gameModel The current game model.
	 */
	public void beginColonyEvent(ColonyEvent colonyEvent, 
								 GameModel gameModel) {
		colonyEventPainter.begin(colonyEvent, gameModel);
	}
	
	/**
	 * Updates the rendering of a colony event.
	 * @param colonyEvent The colony event to render.
	 * @param delta deltaTime time
	 */
	public void updateColonyEvent(ColonyEvent colonyEvent, float delta) {
		colonyEventPainter.update(colonyEvent, delta);
	}
	
	/**
	 * Returns true if it's time to apply a colony event.
	 * @param colonyEvent The colony event to test.
	 * @return True if it's time to apply, false if it's not.
	 */
	public boolean isColonyEventAppliable(ColonyEvent colonyEvent) {
		return colonyEventPainter.isTimeToApply(colonyEvent);
	}
	
	/**
	 * Returns true if it's time to finish a colony event
	 * @param colonyEvent The colony event to test.
	 * @return True if it's time to finish a colony event.
	 */
	public boolean isColonyEventFinished(ColonyEvent colonyEvent) {
		return colonyEventPainter.isFinished(colonyEvent);
	}

	/**
	 * Draws a colony event in whatever state it is in.
	 * @param colonyEvent The colony event to draw.
	 * @param round The round to check against the given colony event.
	 */
	public void drawColonyEvent(ColonyEvent colonyEvent, int round) {
		// Null events and events belonging to another round draw nothing.
		if (colonyEvent == null) return;
		if (colonyEvent.round != round) return;
		colonyEventPainter.draw(colonyEvent);	
	}
	
	/**
	 * Draws the wampus.
	 * @param wampus The wampus to draw.
	 */
	public void drawWampus(Wampus wampus) {
		if (wampus.isVisible()) {
			// The sprite is centered on the model position and shifted by the map offset into
			// screen space.
			wumpus.draw(
				ViewProperties.get().mapOffsetX + 
				wampus.getPos().x - wumpus.getWidth() / 2,
				ViewProperties.get().mapOffsetY + 
				wampus.getPos().y - wumpus.getHeight() / 2);
		}
	}
	
	/**
	 * Prepares to render the shop interface.
	 */
	public void enterMuleStore() {
		shopPainter.enterMuleStore();
	}
	
	/* (non-Javadoc)
	 * @see com.ralriren.mule.model.GameModelObserver#close()
	 */
	public void close() {
		// Nothing to release; required by GameModelObserver.
		;
	}

	/**
	 * Returns the reconnect painter.
	 * @return The reconnect painter.
	 */
	public ReconnectPainter getReconnectPainter() {
		return reconnectPainter;
	}

	/**
	 * @return The auction painter.
	 */
	public AuctionPainter getAuctionPainter() {
		return auctionPainter;
	}
	
	/**
	 * Returns the map painter.
	 * @return The map painter.
	 */
	public MapPainter getMapPainter() {
		return mapPainter;
	}

	/**
	 * Returns the menu painter.
	 * @return The menu painter.
	 */
	public MenuPainter getMenuPainter() {
		return menuPainter;
	}

	/**
	 * Returns the effect painter.
	 * @return The effect painter.
	 */
	public EffectPainter getEffectPainter() {
		return effectPainter;
	}

	/**
	 * Returns the summary painter.
	 * @return The summary painter.
	 */
	public SummaryPainter3 getSummaryPainter() {
		return summaryPainter;
	}

	/**
	 * Returns the hireling painter.
	 * @return The hireling painter.
	 */
	public HirelingPainter getHirelingPainter() {
		return hirelingPainter;
	}

	/**
	 * Returns the avatar image store.
	 * @return The avatar image store.
	 */
	public AvatarImageStore getAvatarImageStore() {
		return avatarImageStore;
	}

	/** 
	 * Sets a big message to display.
	 * @param message The message to show.
	 */
	public void setBigMessage(String message) {
		messagePainter.setBigMessage(new MessagePainter.BigMessage(message));
	}

	/**
	 * Sets the map skin for all components that depend on it.
	 * @param mapSkin The map skin to set.
	 */
	public void setMapSkin(MapSkin mapSkin) {
		mapPainter.setSkin(mapSkin);
		landGrantPainter.setSkin(mapSkin);
	}

	/**
	 * Returns the arrow painter.
	 * @return The arrow painter.
	 */
	public ArrowPainter getArrowPainter() {
		return arrowPainter;
	}

	/**
	 * Prepares the view to render a frame. 
	 */
	public void beginFrame() {
		// Replaces the current OpenGL matrix with identity so transforms from the previous frame
		// do not accumulate.
		GL11.glLoadIdentity();
	}

	/**
	 * Scissor clipping is not applied; this method has no effect.
	 * @param x The x position, in screen pixels.
	 * @param y The y position, in screen pixels.
	 * @param width The width in screen pixels.
	 * @param height The height in screen pixels.
	 */
	public void setScissorBox(int x, int y, int width, int height) {
	}
	
	/**
	 * Scissor clipping is not applied; this method has no effect.
	 */
	public void clearScissorBox() {
	}
	
	/**
	 * Returns the message painter.
	 * @return The message painter.
	 */
	public MessagePainter getMessagePainter() {
		return messagePainter;
	}
	
	/**
	 * Returns the Random object the view uses that contains a random seed.
	 * @return The Random object the view uses.
	 */
	public Random getRandom() {
		return random;
	}

	/**
	 * The collection painter.
	 * @return collection painter.
	 */
	public CollectionPainter getCollectionPainter() {
		return collectionPainter;
	}

	/**
	 * The game's sound player.
	 * @return the shared sound player.
	 */
	public SoundPlayer getSoundPlayer() {
		return SoundPlayer.get();
	}
	
	/**
	 * Draws a prompt to focus the game when the focus is lost.
	 */
	public void drawFocusLost() {
		TextStyle style = TextStyle.HUD;
		graphics.setColor(focusBackgroundColor);
		// The bar spans x 8 to 632 and y 175 to 215, and the text line starts at y 187. The
		// graphics color is left set to the translucent black afterwards.
		graphics.fillRect(8, 175, 624, 40);
		style.printCentered("CLICK HERE OR PRESS ESCAPE TO FOCUS THE GAME", 
			ViewProperties.get().screenWidth / 2, 187);
	}
	
}
