/*
 * Draws an image whose alpha is driven by a Strobe; update should run once per frame before draw.
 * In smooth mode the alpha is the strobe value clamped to 0..1. Otherwise the alpha jumps between
 * the strobe's min while it falls and its max while it rises, which gives a hard blink.
 */
package com.ralriren.mule.view;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public class StrobeImage {
	private Image image;
	private Strobe strobe;
	/**
	 * The tint stays white, so only its alpha changes how the image is drawn.
	 */
	private Color color = new Color(1, 1, 1, 1);
	private boolean smooth;	

	public StrobeImage(Image i, float min, float max, float speed) {
		image = i;
		smooth = false;
		strobe = new Strobe(min, max, speed);
	}
	
	public Strobe getStrobe() {return strobe;}
	public Image getImage() {return image;}
	
	public void setSmooth(boolean value) {smooth = value;}
	
	public void update() {
		strobe.update();
		
		if (smooth) {
			color.a = Math.min(Math.max(strobe.getValue(), 0), 1);
		} else {
			color.a = strobe.isDecreasing() ? strobe.getMin() : strobe.getMax();
		}
	}
	
	public void draw(float x, float y) {
		image.draw(x, y, color);
	}
}
