/*
 * Draws the shop screen. It blacks out the play area, then draws the background, the stack of
 * mules for sale, the assay bot if one is present, and the prices of the four kinds of equipment
 * and of a mule. It also fills dark backing boxes behind the MessagePainter's terminal and title
 * texts, sized from the widths that painter reports. enterMuleStore sets the highlight alpha to 1
 * and each drawMules call fades it toward 0, so the mules flash on entry and the flash decays over
 * the following frames.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Shop;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.geom.Vector2f;

public class ShopPainter {

	private Graphics graphics;
	private MessagePainter messagePainter;
	private Image background;
	private Image muleImage;
	private Image muleHighlightImage;
	private Image assayBot;
	private int rows = 7;
	private int columns = 2;
	private Vector2f distance = new Vector2f(36, 8);
	private Color messageBackColor = new Color(0, 0, 0);
	private Color muleHighlight = new Color(1, 1, 1, 0.0f);
	private View.TextStyle priceStyle = View.TextStyle.DISPLAY;
	
	public ShopPainter(Graphics g, MessagePainter m) throws SlickException {
		graphics = g;
		messagePainter = m;
		background = new MuleImage("images/shop.png");
		
		// Frames are 32x40 with magenta as the transparent colour; frame 0 is the plain mule and
		// frame 1 is the overlay used for the highlight flash.
		SpriteSheet sheet = new SpriteSheet("images/store-mule.png", 32, 40, new Color(255,0,255));
		muleImage = sheet.getSubImage(0, 0);
		muleHighlightImage = sheet.getSubImage(1, 0);
		
		assayBot = new MuleImage("images/shop_assay_bot.png");
	}
	
	public void draw(Shop shop, boolean assayBotPresent) {
		ViewProperties view = ViewProperties.get();
		int shopX = view.shopOffsetX;
		int shopY = view.shopOffsetY;
		
		graphics.setColor(Color.black);
		graphics.fillRect(view.playAreaX, view.playAreaY, view.playAreaWidth, view.playAreaHeight);
		
		background.draw(shopX, shopY);
		
		// These coordinates are relative to the shop origin; drawMules adds the shop offset
		// itself.
		drawMules(shop, 355, 221);
		if (assayBotPresent) {
			assayBot.draw(shopX + 69, shopY + 263);		
		}
		
		priceStyle.print(""+Properties.mule.crystiteEquipmentCost, shopX + 54, shopY + 15);
		priceStyle.print(""+Properties.mule.smithoreEquipmentCost, shopX + 155, shopY + 15);
		priceStyle.print(""+Properties.mule.energyEquipmentCost,   shopX + 291, shopY + 15);
		priceStyle.print(""+Properties.mule.foodEquipmentCost,     shopX + 391, shopY + 15);
		priceStyle.print(""+shop.getMuleCost(), shopX + 381, shopY + 325);
	}
	
	public void drawTerminalBackground() {
		int width = messagePainter.getTerminalWidth();
		// Nothing is drawn while the terminal is empty or fully transparent. Otherwise the box
		// copies the text's alpha, so it fades together with the text.
		if (width <= 0) return;
		float alpha = messagePainter.getTerminalColor().a;
		if (alpha <= 0) return;
		
		messageBackColor.a = alpha;
		// This adds 5 px of padding on each side, and the box is centred on the terminal x
		// position, starting 2 px above it and 18 px tall.
		width += 10;
		int left = MessagePainter.TERMINAL_POS.x;
		int top = MessagePainter.TERMINAL_POS.y;

		graphics.setColor(messageBackColor);
		graphics.fillRect(left - width/2, top-2, width, 18);
	}
	
	public void drawTitleBackground() {
		int width = messagePainter.getTitleWidth();
		if (width <= 0) return;
		width += 10;
		int left = MessagePainter.TITLE_POS.x;
		int top = MessagePainter.TITLE_POS.y;

		graphics.setColor(Color.black);
		graphics.fillRect(left - width/2, top-2, width, 18);
	}
	
	public void drawMules(Shop shop, float startX, float startY) {
		startX += ViewProperties.get().shopOffsetX;
		startY += ViewProperties.get().shopOffsetY;
		
		if (muleHighlight.a > 0) {
			// The alpha falls by 1.5 per unit of delta, so a full flash from 1 reaches 0 after a
			// summed delta of about 0.67; it is clamped so it never goes negative.
			muleHighlight.a -= 1.5f*Properties.mule.delta;
			if (muleHighlight.a < 0) muleHighlight.a = 0;
		}
		
		int numMules = shop.numMules();
		boolean done = false;
		for (int c = 0; c < columns; c++) {
			float x = startX + c * distance.x;
			float y = startY;
			
			// Each column fills from the top down with 7 rows. A column that is only partly filled
			// is shifted down by 8 px for each missing mule, so its mules sit at the bottom. For
			// example, with 10 mules, column 1 holds 3 and starts (14 - 10) * 8 = 32 px lower. At
			// most 14 mules are drawn.
			if ((c+1)*rows > numMules) {
				y += ((c+1)*rows - numMules) * distance.y;
			}
				
			for (int r = 0; r < rows; r++) {
				// The loop stops once every mule is drawn, and the done flag also breaks the outer
				// column loop.
				if (c * rows + r >= numMules) {
					done = true;
					break;
				}
				
				muleImage.draw(x, y);
				if (muleHighlight.a > 0) {
					muleHighlightImage.draw(x, y, muleHighlight);
				}
				y += distance.y;
			}
			
			if (done) break;
		}
	}
	
	public void enterMuleStore() {
		muleHighlight.a = 1;
	}
}
