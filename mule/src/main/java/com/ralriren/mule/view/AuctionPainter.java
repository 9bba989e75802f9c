package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.AuctionState;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.EnumMap;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

/**
 * Draws the auction screen: background, headers, price markers, player markers, resource displays
 * and centered notification labels. update() must run every frame to drive the spoilage blink and
 * the Go fade.
 */
public class AuctionPainter {

	private ActorPainter actorPainter;
	private SoundPlayer sound;
	
	/* resources */
	private Image
		background,
		auctionHeader;
		
	private SpriteSheet criticalLights;
		
	private EnumMap<Resource, Image> resourceHeaders;
	private EnumMap<Resource, Image> signs;

	private Image landAuctionHeader;
	private Image landAuctionSign; 
	private Image[] headerNumbers;
	
	private Image 
		lineDashed,
		lineSolid,
		lineContact,
		house;
		
	private final Graphics graphics;
	
	// state
	private boolean showSpoilage = false;
	private Color spoilageColor = new Color(Color.red);
	private float spoilageTimer = Properties.mule.spoilageBlinkTime;
	
	// rendering setting 	
	private View.TextStyle displayStyle = View.TextStyle.HUD;
	private View.TextStyle auctionStyle = View.TextStyle.TERMINAL;
	
	// notifications
	private Label chooseBuySellLabel;
	private Label landAuctionLabel;
	private Label[] skippedLabels;
	private Label noGoodsLabel;
	private Label goLabel;
	private float goLabelLife;
	
	// positions and sizes
	private final int xPos = ViewProperties.get().mapOffsetX;
	private final int yPos = ViewProperties.get().mapOffsetY;
	/**
	 * topPos is the row for maxTick and bottomPos the row for minTick, so higher ticks are drawn
	 * higher up. tickToPosition maps between the two.
	 */
	private final int topPos = 84 + yPos;
	private final int bottomPos = 259 + yPos;
	
	// horizontal center used for centered texts and labels
	private static final int textCenterX = 640 / 2 - 2;
	
	
	/**
	 * Loads the images and sets up the notification labels.
	 */
	public AuctionPainter(Graphics graphics, ActorPainter actorPainter) throws SlickException {
		
		this.graphics = graphics;
		this.actorPainter = actorPainter;
		sound = SoundPlayer.get();
		
		// load the images
		background = new MuleImage("images/auction3/auction_background.png");
		auctionHeader = new MuleImage("images/auction4/auction_header_auction.png");
		resourceHeaders = new EnumMap<Resource, Image>(Resource.class);
		resourceHeaders.put(Resource.Food, new MuleImage("images/auction4/auction_header_food.png"));
		resourceHeaders.put(Resource.Energy, new MuleImage("images/auction4/auction_header_energy.png"));
		resourceHeaders.put(Resource.Smithore, new MuleImage("images/auction4/auction_header_smithore.png"));
		resourceHeaders.put(Resource.Crystite, new MuleImage("images/auction4/auction_header_crystite.png"));
		landAuctionHeader = new MuleImage("images/auction4/auction_header_land.png");
		signs = new EnumMap<Resource, Image>(Resource.class);
		// Sprite columns 0 to 4 are crystite, smithore, energy, food and then land, so this order
		// must match the sheet.
		SpriteSheet sheet = new SpriteSheet(new MuleImage("images/auction3/auction_signs2.png"), 70, 80); // for the auctions
		signs.put(Resource.Crystite, sheet.getSprite(0, 0));
		signs.put(Resource.Smithore, sheet.getSprite(1, 0));
		signs.put(Resource.Energy, sheet.getSprite(2, 0));
		signs.put(Resource.Food, sheet.getSprite(3, 0));
		landAuctionSign = sheet.getSprite(4, 0);
		// One sprite per digit 0 to 9, indexed by the digit's value. drawAuction therefore needs
		// rounds between 0 and 99.
		headerNumbers = new Image[10];
		SpriteSheet numbersSheet = new SpriteSheet(new MuleImage("images/auction4/auction_header_numbers.png"), 20, 34);
		for( int i = 0; i < 10; i++){
			headerNumbers[i] = numbersSheet.getSprite(i, 0);
		}
		lineDashed = new MuleImage("images/auction2/auction_line_dashed.png", Color.magenta);
		lineSolid = new MuleImage("images/auction2/auction_line_solid.png", Color.magenta);
		lineContact = new MuleImage("images/auction3/auction_line_contact.png", Color.magenta);
		house = new MuleImage("images/auction/auction_shopicon.png", Color.magenta);
		criticalLights = new SpriteSheet(new MuleImage("images/auction3/auction_lights.png"), 11, 6);
		
		// notification labels
		chooseBuySellLabel = new Label("Press Stick to Declare", "Buyer or Seller", "");
		landAuctionLabel = new Label("Land Auction", "");
		noGoodsLabel = new Label("No Goods", "For Sale");
		goLabel = new Label("Go!");
		// drawAuctionSkipped looks labels up by ordinal, so this relies on Resource.get(i) giving
		// the value with ordinal i.
		skippedLabels = new Label[Resource.values().length];
		for (int i = 0; i < Resource.values().length; i++) {
			skippedLabels[i] = new Label(Resource.get(i).getName(), "Skipped");
		}
	}

	public void update() {
		
		// spoilage blinking
		spoilageTimer -= Properties.mule.delta;
		// While shown, alpha toggles between 0 and 1 each period, with the sound playing each time
		// it turns visible. Adding the period back instead of resetting the timer keeps the
		// cadence when a frame overshoots.
		if (spoilageTimer <= 0) {
			if (showSpoilage) {
				if (spoilageColor.a == 1) {
					spoilageColor.a = 0;
				}
				else {
					spoilageColor.a = 1; sound.playSpoilage();
				}
			}
			spoilageTimer += Properties.mule.spoilageBlinkTime;
		}
		
		// this fades the go text
		if (goLabelLife > 0) {
			// Life starts at 2.0 and drops 2.2 per second. Alpha is capped at 1, so the label
			// stays opaque for about 0.45 s and then fades out over about 0.45 s.
			goLabelLife -= Properties.mule.delta * 2.2f;
			if (goLabelLife < 0) {
				goLabelLife = 0;
			}
			goLabel.setAlpha(Math.min(1.0f, goLabelLife));
		}
	}
	
	/**
	 * Turns the blinking spoilage indicator on or off.
	 * @param showSpoilage True to show the spoilage indicator.
	 */
	public void setShowSpoilage(boolean showSpoilage) {
		// Each switch restarts a full period with the indicator lit.
		this.spoilageColor.a = 1;
		this.spoilageTimer = Properties.mule.spoilageBlinkTime;
		this.showSpoilage = showSpoilage;
		if (showSpoilage) sound.playSpoilage();
	}
	
	/**
	 * Tells the auction painter to draw "Go!" on the screen.
	 */
	public void startGoText() {
		goLabelLife = 2.0f;
	}
	
	/**
	 * Draws the auction background, header, sign and round count.
	 * @param auctionedResource The auctioned resource or null for land.
	 * @param rounds The round number shown in the header.
	 * @param showRoundCount If true draws the header with the round number.
	 */
	public void drawAuction(Resource auctionedResource, int rounds, boolean showRoundCount) {

		background.draw(8, 8);
		
		// Both lookups give null for land (null resource), and those nulls are replaced just
		// below.
		Image sign = signs.get(auctionedResource);
		Image header = resourceHeaders.get(auctionedResource);
		
		if (auctionedResource == null) {
			sign = landAuctionSign;
			header = landAuctionHeader;
		}
		
		sign.draw(xPos - 12, yPos + 2);
		
		if (showRoundCount) {
			int posX = textCenterX;
			int posY = yPos - 12;
			
			// The header is centered on textCenterX: resource header, auction header, an 8 px gap
			// and one or two digits. For example, widths 200 and 150 with 20 px digits and rounds
			// 12 give 398, so drawing starts 199 px left of center.
			int headerWidth = header.getWidth() + auctionHeader.getWidth() + 8;
			
			if (rounds < 10) {
				headerWidth += headerNumbers[0].getWidth();
			}
			else {
				headerWidth += 2 * headerNumbers[0].getWidth();
			}

			posX -= headerWidth / 2;
			header.draw(posX, posY);
			posX += header.getWidth();
			auctionHeader.draw(posX, posY);
			posX += auctionHeader.getWidth() + 8;
			
			if (rounds < 10) {
				headerNumbers[rounds].draw(posX, posY);
			}
			else {
				headerNumbers[rounds/10].draw(posX, posY);
				posX += headerNumbers[rounds/10].getWidth();
				headerNumbers[rounds % 10].draw(posX, posY);
			}
		}
	}
	
	/**
	 * Draws the sell price, shop count and price on the screen.
	 * @param resource The auctioned resource.
	 * @param shopCount Number of shops.
	 * @param sellPrice The bottom price, used when no limits are given.
	 * @param shopPrice Shop store price.
	 * @param limits The limits of the auction for price display.
	 */
	public void drawShopPrices(Resource resource, int shopCount, int sellPrice, int shopPrice, AuctionLimits limits, boolean isTurnPlayerBuying) {
		// When limits are given, their minimum price overrides the sellPrice argument.
		if (limits != null) {
			sellPrice = limits.getMinPrice();
		}
		// Crystite never shows a shop count or shop price.
		if (resource != Resource.Crystite) {
			if (shopCount > 0) {
				displayStyle.printCentered("" + shopCount, xPos + 551, yPos + 28);
				house.draw(xPos + 537, yPos + 66);
				displayStyle.printCentered("$"+shopPrice, xPos + 551, yPos + 50);
			}
		}
		drawBottomPrice(sellPrice, isTurnPlayerBuying);
		
		// don't draw the shop icon when the turn player is buying
		if (!isTurnPlayerBuying) house.draw(xPos + 8, yPos + 242);
	}
	
	/**
	 * Draws the bottom price of the auction.
	 * @param sellPrice The number shown in the displays.
	 * @param isPlayerBuying Selects where the price is drawn.
	 */
	public void drawBottomPrice(int sellPrice, boolean isPlayerBuying) {
		if (isPlayerBuying) {
			displayStyle.printCentered("$"+sellPrice, xPos + 551, yPos + 271);
		}
		else {
			displayStyle.printCentered("$"+sellPrice, xPos + 22, yPos + 226);
		}
	}
			
	
	/**
	 * Renders the buy and sell markers as well as all player markers.
	 * @param players The list with all players.
	 * @param state The current auction limits.
	 * @param showSellMarker One boolean to determine whether the sell marker should be drawn.
	 * @param showBuyMarker One boolean to determine whether the buy marker should be drawn.
	 * @param showLabels If true draws the price next to players inside the auction, otherwise BUY or SELL labels.
	 */
	public void drawPlayers(ArrayList<Player> players, AuctionLimits state, boolean showSellMarker, boolean showBuyMarker, boolean showLabels) {
		
		// draw the buy and sell markers
		if (state.auctionSellTick == state.auctionBuyTick) {
			// When buy and sell meet, a single solid line marks that tick.
			int tickPosition = tickToPosition(state.auctionBuyTick, state.minTick, state.maxTick);
			lineSolid.draw(xPos + 82, tickPosition - 2);
		}
		else {
			// Both ticks are clamped into the min..max range before conversion.
			int buyPosition = tickToPosition(Math.max(state.auctionBuyTick, state.minTick), state.minTick, state.maxTick);
			int sellPosition = tickToPosition(Math.min(state.auctionSellTick, state.maxTick), state.minTick, state.maxTick);
			if (showSellMarker) {
				lineDashed.draw(xPos + 82, sellPosition - 2);
			}
			if (showBuyMarker) {
				lineDashed.draw(xPos + 82, buyPosition - 2);
			}
		}
		
		// iterate over all players to draw the player marks
		for(Player player : players) {
			int playerIndex = player.getPlayerIndex();
			// Player columns are 104 px apart by player index.
			int posX = xPos + 132 + playerIndex*104;
			int posY = 0;
			AuctionState playerState = player.getAuctionState();
			
			if (playerState.isInAuction()) {
				posY = tickToPosition(playerState.getTick(), state.minTick, state.maxTick);
			}
			else {
				// Players outside the auction sit below the bottom line (buyers) or above the top
				// line (sellers), offset by tick divided by pixel ratio using integer division.
				if (player.isBuyer()) {
					posY = bottomPos - playerState.getTick() / state.getPixelRatio();
				}
				else {
					posY = topPos - playerState.getTick() / state.getPixelRatio();
				}
			}
			ActorSprite sprite = player.getAvatar().getSprite();
			float x = posX - sprite.getCenterX();
			// The extra 6 px lifts the avatar above its marker point.
			float y = posY - sprite.getCenterY() - 6;
			actorPainter.drawActor(player.getAvatar(), x, y, 1);

			if (showLabels) {
				if (playerState.isInAuction()) {
					auctionStyle.printCentered("$" + playerState.getPrice(state), posX, posY + 6);
				}
				else if (player.isBuyer()) {
					auctionStyle.print("BUY", xPos + 147 + playerIndex*104, yPos + 268);
				}
				else {
					auctionStyle.print("SELL", xPos + 147 + playerIndex*104, yPos + 55);
				}					
			}
		}
	}
	
	public void drawAmount(Resource resource, ArrayList<Player> players) {
		for(Player player : players) {
			int amount = player.getResource(resource);
			drawDisplay(player, "" + amount, -1);
		}
	}
	
	/**
	 * Shows amount minus the critical requirement. A negative result selects light sprite 0, zero
	 * or more selects sprite 1.
	 */
	public void drawCritical(Resource resource, ArrayList<Player> players, int criticalAmount, int radius) {
		for(Player player : players) {
			int amount = player.getResource(resource);
			int criticalTotal = player.getResourceCritical(resource, criticalAmount, radius);
			int overflow = amount - criticalTotal;
			drawDisplay(player, "" + overflow, overflow < 0 ? 0 : 1);
		}
	}
	
	/**
	 * A lightType of -1 draws no light. Otherwise it is the column in the criticalLights sheet.
	 */
	void drawDisplay(Player player, String number, int lightType) {
		int playerIndex = player.getPlayerIndex();
		displayStyle.printCentered(number, xPos + 132 + playerIndex*104, yPos + 293);
		if (lightType >= 0) {
			criticalLights.getSprite(lightType, 0).draw(xPos + 150 + playerIndex*104, yPos + 304);
		}
	}
	

	
	/**
	 * Converts the auction tick to a vertical position on the auction screen.
	 * @param tick Tick to convert.
	 * @param minTick Minimum tick.
	 * @param maxTick Maximum tick.
	 * @return Vertical line position.
	 */
	public int tickToPosition(int tick, int minTick, int maxTick) {
		// rel is 0 at minTick and 1 at maxTick, and values outside that range snap to the edges.
		// For example, min 0, max 100 and tick 25 give 259 - 175 * 0.25 = 215.25, which rounds to
		// 215 (plus yPos). maxTick must exceed minTick.
		float rel = (float)(tick-minTick) / (maxTick-minTick);

		if (rel < 0) {
			return bottomPos;
		}
		else if (rel > 1) {
			return topPos;
		}
		else {
			return Math.round(bottomPos + (topPos-bottomPos) * rel);
		}
	}
	
	/**
	 * Draws a line timer next to the currently auctioned resource.
	 * @param timer The timer to draw.
	 */
	public void drawTimer(NetworkTimer timer) {

		int width = 18;
		int height = 120 + 2;
		
		int fill = height;
		if (timer.isStarted())
		{
			// The bar is measured from the bottom. A running timer keeps at least 1 px until it
			// finishes, and an unstarted timer shows a full bar.
			fill = Math.round(timer.getTime() / timer.getTotalTime() * height);
			if (fill == 0 && !timer.isFinished())
				fill = 1;
		}

		int x = xPos + 543;
		int y = yPos + 108;
		
		graphics.setColor(ViewProperties.get().hudTextColor);
		// The bar grows upward from the bottom edge at y + height.
		graphics.fillRect(x, y + (height - fill), width, fill);
	}
	
	public void drawLandAuctionLabel(String playerName) {
		// Row 1 is the second row, left blank at construction for the player name.
		landAuctionLabel.setRow(1, playerName);
		landAuctionLabel.draw(graphics);
	}
	
	public void drawLandAuctionCountdown(int time) {
		// This y is absolute and is not offset by yPos.
		auctionStyle.printCentered("" + time, textCenterX, 185);
	}
	
	public void drawChooseBuySell(String playerName) {
		// Row 2 is the third row, reserved as an empty placeholder in the constructor.
		chooseBuySellLabel.setRow(2, playerName);
		chooseBuySellLabel.draw(graphics);
	}
	
	public void drawAuctionSkipped(Resource resource) {
		skippedLabels[resource.ordinal()].draw(graphics);
	}
	
	public void drawNoGoodsForSale() {
		noGoodsLabel.draw(graphics);
	}
	
	public void drawGoText() {
		// Skips drawing once the fade has reached zero.
		if (goLabel.getAlpha() != 0.0f) goLabel.draw(graphics);
	}
	
	public void drawCollectionTitle(String title) {
		if (title != null) auctionStyle.printCentered(title, textCenterX, 353);
	}
	
	/**
	 * Class to hold labels text for drawing them.
	 */
	private static class Label {
		
		private static View.TextStyle style = View.TextStyle.TERMINAL;

		private String[] rows;
		private int x, y;
		private int width, height;
		private Color textColor = new Color(style.color);
		private Color backgroundColor = new Color(Color.black);
		
		private static final int horizontalPadding = 19;
		private static final int verticalPadding = 10;
		private static final int lineHeight = style.getLineHeight();
		private static final int lineSpacing = 0;
		
		/**
		 * Calculates all the necessary positions.
		 * @param rows All the rows of text to draw in this label.
		 */
		public Label(String... rows) {
			
			this.rows = rows;
			
			// calculate the width and height
			width = 0;
			// Example: two rows give 2 * lineHeight, and vertical padding adds 20 more below.
			height = rows.length * lineHeight + (rows.length - 1) * lineSpacing;
			for (String row : rows) {
				int rowWidth = style.getWidth(row);
				if (rowWidth > width) width = rowWidth;
			}
			width += horizontalPadding * 2;
			
			height += verticalPadding * 2;
			
			// center the label on the screen (center x and center y)
			x = textCenterX - width/2;
			y = 195-height/2;
		}
		
		public void setRow(int index, String row) {
			// The index must be within the rows given at construction. The width is not
			// recomputed, so longer text can exceed the measured box.
			rows[index] = row;
		}
		
		public float getAlpha() {
			return textColor.a;
		}
		
		public void setAlpha(float alpha) {
			this.textColor.a = alpha;
			this.backgroundColor.a = alpha;
		}
		
		public void draw(Graphics g) {
			g.setColor(backgroundColor);
			g.fillRect(x, y, width, height);
			for (int i = 0; i < rows.length; i++) {
				String row = rows[i];
				// Each row is centered on its own, starting below the top padding.
				style.printCentered(row, textColor, textCenterX, y + verticalPadding + i*(lineHeight+lineSpacing));
			}
		}
	}
}
