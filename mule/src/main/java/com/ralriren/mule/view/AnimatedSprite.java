/*
 * Wraps a Slick SpriteSheet and a list of Animations cut from it, with one animation current for
 * drawing. createAnimation turns frame numbers into sheet cells row by row, records the new
 * animation, and makes it current if none is yet. The frame size comes from the first sheet cell.
 * The string constructors load the sheet with magenta as the transparent colour.
 */
package com.ralriren.mule.view;

import java.util.ArrayList;

import org.newdawn.slick.Animation;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class AnimatedSprite {
	private SpriteSheet spriteSheet;
	private ArrayList<Animation> animations;
	private Animation animation;
	private int width;
	private int height;
	/**
	 * Applied to animations created later, while setAutoUpdate also pushes it into those that
	 * already exist.
	 */
	private boolean autoUpdate = true;

	public AnimatedSprite(SpriteSheet s) {
		spriteSheet = s;
		animations = new ArrayList<Animation>();
		width = s.getSubImage(0, 0).getWidth();
		height = s.getSubImage(0, 0).getHeight();
	}

	public AnimatedSprite(String imageFile, int blockWidth, int blockHeight)
			throws SlickException {

		this(new SpriteSheet(imageFile, blockWidth, blockHeight, Color.magenta));
	}

	public AnimatedSprite(SpriteSheet s, int animDuration) throws SlickException {
		this(s);
		// Takes one frame per column. Indices below the column count map to row 0, so this
		// animates the first sheet row.
		int[] animationIndices = new int[s.getHorizontalCount()];
		for (int i = 0; i < animationIndices.length; i++) {
			animationIndices[i] = i;
		}
		createAnimation(animationIndices, animDuration);
	}

	public AnimatedSprite(String imageFile, int blockWidth, int blockHeight, int animDuration)
			throws SlickException {
		this(new SpriteSheet(imageFile, blockWidth, blockHeight, Color.magenta), animDuration);
	}

	public void setAnimation(int i) {
		animation = animations.get(i);
	}

	public Animation getAnimation(int i) {
		return animations.get(i);
	}

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * Frame numbers are read in row-major order. With 4 columns, frame 6 is column 6 % 4 = 2 and
	 * row 6 / 4 = 1.
	 */
	public Animation createAnimation(int[] animFrames, int duration) {
		int frameIndex = 0;
		int cols = spriteSheet.getHorizontalCount();
		int row = 0;
		int col = 0;
		Image[] frameImages = new Image[animFrames.length];
		for (int imageIndex = 0; imageIndex < animFrames.length; imageIndex++) {
			frameIndex = animFrames[imageIndex];
			col = frameIndex % cols;
			row = frameIndex / cols;
			frameImages[imageIndex] = spriteSheet.getSubImage(col, row);
		}
		Animation a = new Animation(frameImages, duration, autoUpdate);
		animations.add(a);
		if (animation == null) {
			animation = a;
		}
		return a;
	}

	public void draw(float x, float y) {
		animation.draw(x, y);
	}

	public void drawCentered(float x, float y) {
		drawCentered(x, y, Color.white);
	}

	public void drawCentered(float x, float y, Color c) {
		// width / 2 is integer division, so an odd width of 33 gives an offset of 16.
		float px = x - width / 2;
		float py = y - height / 2;
		animation.draw(px, py, c);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public void setAutoUpdate(boolean b){
		autoUpdate = b;
		for(Animation a : animations){
			a.setAutoUpdate(b);
		}
	}

}
