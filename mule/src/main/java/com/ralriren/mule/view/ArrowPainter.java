/*
 * Keeps four arrow images, one per cardinal direction, that pulse outward from a point and can
 * fade or fly away. The constructor cuts them from a 32-pixel sheet, and they stay hidden until
 * reset() shows them all. update() moves and fades each visible arrow, and draw() places each one
 * at the point's map position pushed out along its own direction.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.ActorSprite.Direction;

import java.util.ArrayList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

/**
 * Draws directional arrows.
 */
public class ArrowPainter {

	private ArrayList<Arrow> arrows;

	public ArrowPainter() throws SlickException {
		Image image = new MuleImage("images/arrows.png", Color.magenta);
		SpriteSheet sheet = new SpriteSheet(image, 32, 32);
		arrows = new ArrayList<Arrow>();
		// Sheet columns are ordered south, west, east, north, which differs from the order the
		// arrows are added in.
		arrows.add(new Arrow(Direction.South, sheet.getSprite(0, 0)));
		arrows.add(new Arrow(Direction.East, sheet.getSprite(2, 0)));
		arrows.add(new Arrow(Direction.West, sheet.getSprite(1, 0)));
		arrows.add(new Arrow(Direction.North, sheet.getSprite(3, 0)));
	}

	public void reset() {
		for (Arrow a : arrows) {
			a.reset();
		}
	}

	/**
	 * Only arrows facing dir are removed. Passing None matches none of them.
	 */
	public void remove(Direction dir) {
		for (Arrow a : arrows) {
			if (a.direction == dir) {
				a.remove();
			}
		}
	}

	public void fadeAll() {
		for (Arrow a : arrows) {
			a.fade();
		}
	}

	public void update(float delta) {
		for (Arrow a : arrows) {
			a.update(delta);
		}
	}

	public void draw(Vec2 pos) {
		float xDraw = pos.x + ViewProperties.get().mapOffsetX;
		float yDraw = pos.y + ViewProperties.get().mapOffsetY;
		for (Arrow a : arrows) {
			a.draw(xDraw, yDraw);
		}
	}

	private static class Arrow {
		private Image image;
		private Direction direction;
		private static float OFFSET_MIN = 32.0f;
		private static float OFFSET_NEAR = 42.0f;
		private Color color;
		private boolean fading;
		private boolean removed;
		private boolean visible;
		private Strobe strobe;
		/**
		 * Current distance from the centre point along the arrow's direction.
		 */
		private float pos;

		public Arrow(Direction direction, Image image) {
			this.direction = direction;
			this.image = image;
			color = new Color(Color.white);
			strobe = new Strobe(OFFSET_MIN, OFFSET_NEAR, 18f);
			visible = false;
		}

		/**
		 * Makes the arrow visible and opaque again, and restarts the strobe at the minimum
		 * distance of 32.
		 */
		public void reset() {
			fading = false;
			removed = false;
			visible = true;
			color.a = 1f;
			strobe.setValue(OFFSET_MIN);
			pos = strobe.getValue();
		}

		/**
		 * A removed arrow both moves outward and fades. fade() on its own keeps the arrow pulsing
		 * where it is.
		 */
		public void remove() {
			removed = true;
			fading = true;
		}

		public void fade() {
			fading = true;
		}

		public void update(float delta) {
			if (!visible) {
				return;
			}
			// Removed arrows leave the strobe and move outward at 90 units per unit of delta.
			if (removed) {
				pos += 90f * delta;
			}
			else {
				strobe.update();
				pos = strobe.getValue();
			}
			if (fading) {
				// Alpha falls by 2 per unit of delta, so from full opacity an arrow vanishes after
				// 0.5 units of delta. A delta of 0.1, for example, takes 0.2 off. At zero the
				// arrow turns invisible and is skipped until reset.
				color.a -= 2.0f * delta;
				if (color.a <= 0f) {
					color.a = 0f;
					visible = false;
				}
			}
		}

		public void draw(float x, float y) {
			if (!visible) {
				return;
			}
			// Centres the image on the point before applying the directional offset.
			draw(x - image.getWidth() / 2, y - image.getHeight() / 2, pos);
		}

		private void draw(float x, float y, float pos) {
			switch (direction) {
				case South:
					y += pos;
					break;
				case North:
					y -= pos;
					break;
				case East:
					x += pos;
					break;
				case West:
					x -= pos;
					break;
				default:
					break;
			}
			x = Math.round(x);
			y = Math.round(y);
			image.draw(x, y, color);
		}
	}
}
