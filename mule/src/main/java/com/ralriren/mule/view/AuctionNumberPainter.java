/*
 * Draws one- or two-digit auction header numbers using ten digit images cut from one sprite sheet.
 */
package com.ralriren.mule.view;

import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class AuctionNumberPainter {

	private Image[] headerNumbers = new Image[10];
	
	public AuctionNumberPainter() throws SlickException {
		// Cells are 20 by 34 pixels; cell i of row 0 shows digit i.
		SpriteSheet sheet = new SpriteSheet(new MuleImage("images/auction4/auction_header_numbers.png"), 20, 34);
		for (int i = 0; i < 10; i++) {
			headerNumbers[i] = sheet.getSprite(i, 0);
		}
	}

	public int getWidth(int number) {
		if (number < 10) {
			return headerNumbers[0].getWidth();
		}
		// 47 splits into tens 4 (47/10) and units 7 (47%10).
		return headerNumbers[number/10].getWidth() + headerNumbers[number%10].getWidth();
	}
	
	public void draw(int number, int x, int y) {
		if (number < 10) {
			headerNumbers[number].draw(x, y);
		} else {
			headerNumbers[number/10].draw(x, y);
			// The units digit starts right after the tens digit's width.
			x += headerNumbers[number/10].getWidth();
			headerNumbers[number%10].draw(x, y);
		}
		
	}

}
