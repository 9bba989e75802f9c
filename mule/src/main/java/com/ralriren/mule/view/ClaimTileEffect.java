/*
 * Draws an image over a claimed map tile that fades and swells from its center, finishing once
 * fully transparent. Alpha starts at 0.5 and drops by 0.7 per unit of delta, so it lasts about
 * 0.71 units.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetTile;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;

public class ClaimTileEffect extends Effect {

	public final Image image;
	private float posX, posY;
	private Color color;
	private float scale;
	
	public ClaimTileEffect(PlanetTile tile, Image image) {
		this.image = image;
		posX = tile.getPosX() * PlanetTile.SIZE - 1;
		posY = tile.getPosY() * PlanetTile.SIZE - 1;
		color = new Color(1, 1, 1, 0.5f);
		scale = 1.02f;
	}

	@Override
	public void update() {
		if (color.a > 0) {
			color.a -= Properties.mule.delta * 0.7f;
			if (color.a <= 0) color.a = 0;
			scale += Properties.mule.delta * 0.57f;
		}
	}

	@Override
	public void draw() {
		if (color.a > 0) {
			// Shifting by half the extra size keeps growth centered; at scale 1.1 the image moves
			// left by 0.05 of its width.
			image.draw(
				posX - image.getWidth()*(scale-1)*0.5f + ViewProperties.get().mapOffsetX,
				posY - image.getHeight()*(scale-1)*0.5f + ViewProperties.get().mapOffsetY,
				scale, color);
		}
	}

	@Override
	public boolean isFinished() {
		return color.a == 0;
	}

}
