package com.ralriren.mule.view;

import org.newdawn.slick.Color;
import org.newdawn.slick.Font;
import org.newdawn.slick.SpriteSheet;

/**
 * A fixed-width bitmap font. Each character is one cell of the sprite sheet, counted row by row
 * from startChar. Unlike Slick's SpriteSheetFont, the advance from one character to the next can
 * be set smaller than the cell. Characters outside the sheet are skipped but still advance.
 */
public class MuleSpriteSheetFont implements Font {

	private final SpriteSheet sheet;
	private final char startChar;
	private final int cellHeight;
	private int charWidth;

	public MuleSpriteSheetFont(SpriteSheet sheet, char startChar) {
		this.sheet = sheet;
		this.startChar = startChar;
		charWidth = sheet.getSprite(0, 0).getWidth();
		cellHeight = sheet.getSprite(0, 0).getHeight();
	}

	/**
	 * Sets the horizontal advance per character; it starts as the cell width.
	 */
	public void setCharWidth(int charWidth) {
		this.charWidth = charWidth;
	}

	public int getWidth(String text) {
		return charWidth * text.length();
	}

	public int getHeight(String text) {
		return cellHeight;
	}

	public int getLineHeight() {
		return cellHeight;
	}

	public void drawString(float x, float y, String text) {
		drawString(x, y, text, Color.white);
	}

	public void drawString(float x, float y, String text, Color col) {
		drawString(x, y, text, col, 0, text.length() - 1);
	}

	/**
	 * Draws the characters from startIndex to endIndex, both included, at the places they take in
	 * the whole text.
	 */
	public void drawString(float x, float y, String text, Color col, int startIndex, int endIndex) {
		int columns = sheet.getHorizontalCount();
		int cells = columns * sheet.getVerticalCount();
		for (int i = Math.max(startIndex, 0); i <= endIndex && i < text.length(); i++) {
			int index = text.charAt(i) - startChar;
			if (index >= 0 && index < cells) {
				sheet.getSprite(index % columns, index / columns).draw(x + i * charWidth, y, col);
			}
		}
	}
}
