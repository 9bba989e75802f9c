/*
 * Draws game actors in back-to-front order so those lower on screen overlap those above them.
 * draw() copies normal and transparent actors into a reused array of ActorDrawable slots, each
 * with an alpha, and sorts the filled part with YOrdering by ascending y. It then draws each actor
 * at its map or shop offset, minus the sprite centre. Mules with visible equipment get the
 * equipment drawn over them. drawMini paints a scaled avatar icon. Every drawActor call shares the
 * two static Color objects, writing them just before use.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.Actor;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Mule;
import com.ralriren.mule.model.MuleEquipment;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public class ActorPainter {

	/**
	 * Slot pool that grows to the largest actor count seen and is never shrunk, so later frames
	 * allocate nothing. Slots past the current count keep stale entries, but they lie outside the
	 * sorted and drawn range.
	 */
	private ActorDrawable[] actorList = new ActorDrawable[0];
	private YOrdering actorOrdering = new YOrdering();
	/**
	 * Passed as the transparent set by the one-argument draw, so that path adds no transparent
	 * actors.
	 */
	private Collection<Actor> emptyActorCollection = new ArrayList<Actor>();
	private Graphics graphics;

	private static final Color drawColor = new Color(Color.white);
	private static final Color blinkColor = new Color(Color.black);
	private static final float transparentAlpha = 0.3f;

	public ActorPainter(Graphics g) {
		this.graphics = g;
	}

	public void draw(Collection<Actor> normalActors) {
		draw(normalActors, emptyActorCollection);
	}

	/**
	 * Draws the given actors.
	 * 
	 * @param normalActors
	 *            normal opaque actors
	 * @param transparentActors
	 *            transparent actors
	 */
	public void draw(Collection<Actor> normalActors,
			Collection<Actor> transparentActors) {

		// Transparent actors fill the first slots and normal ones follow. Arrays.sort on objects
		// is stable, so an actor of each kind at equal y keeps the transparent one drawn first,
		// under the opaque one.
		int actorTotal = normalActors.size() + transparentActors.size();
		if (actorTotal > actorList.length) {
			actorList = new ActorDrawable[actorTotal];
			for (int i = 0; i < actorTotal; i++) {
				actorList[i] = new ActorDrawable();
			}
		}
		int i = 0;
		for (Actor a : transparentActors) {
			actorList[i].alpha = transparentAlpha;
			actorList[i].actor = a;
			i++;
		}
		for (Actor a : normalActors) {
			actorList[i].alpha = 1f;
			actorList[i].actor = a;
			i++;
		}
		Arrays.sort(actorList, 0, actorTotal, actorOrdering);
		for (i = 0; i < actorTotal; i++) {
			Actor a = actorList[i].actor;
			float alpha = actorList[i].alpha;
			// Sorting puts null actors last, so the first null ends the pass.
			if (a != null) {
				drawActor(a, alpha);
			} else {
				break;
			}
		}
	}

	private void drawActor(Actor nextActor, float alpha) {
		Vec2 pos = nextActor.getPosition();
		ActorSprite sprite = nextActor.getSprite();
		float xDraw = pos.x;
		float yDraw = pos.y;
		if (nextActor.isInShop()) {
			// fixed offset of the shop area
			xDraw += ViewProperties.get().shopOffsetX;
			yDraw += ViewProperties.get().shopOffsetY;
		} else {
			xDraw += ViewProperties.get().mapOffsetX;
			yDraw += ViewProperties.get().mapOffsetY;
		}
		xDraw -= sprite.getCenterX();
		yDraw -= sprite.getCenterY();
		// Rounds to the nearest whole pixel, with halves going up: 10.5 becomes 11 and -2.5
		// becomes -2. This keeps sprite edges on pixel boundaries.
		xDraw = (float) Math.floor(xDraw + 0.5f);
		yDraw = (float) Math.floor(yDraw + 0.5f);
		drawActor(nextActor, xDraw, yDraw, alpha);
		if (nextActor instanceof Mule) {
			Mule mule = (Mule) nextActor;
			MuleEquipment equip = mule.getEquipment();
			// Equipment goes through the positioning overload after the mule, so it uses its own
			// position and sprite centre, is painted on top, and shares the mule's alpha.
			if (mule.isEquipmentVisible()) {
				equip.update();
				drawActor(equip, alpha);
			}
		}
	}

	/**
	 * Draws the sprite's current animation tinted with the actor colour, with alpha scaled by the
	 * given factor. A blinking actor then gets the same frame drawn again in black at the blink
	 * alpha, darkening it. All four drawColor components are overwritten on each call, so nothing
	 * carries over from the previous actor.
	 */
	protected void drawActor(Actor actor, float x, float y, float alpha) {
		MuleAnimation animation = actor.getSprite().getAnimation();
		// TODO: maybe there's a better way to set color of animation
		Color color = actor.getColor();
		drawColor.r = color.r;
		drawColor.g = color.g;
		drawColor.b = color.b;
		drawColor.a = color.a * alpha;
		animation.draw(x, y, drawColor);
		if (actor.getBlink().isBlinking()) {
			blinkColor.a = actor.getBlink().getAlpha();
			animation.draw(x, y, blinkColor);
		}
	}

	private static class ActorDrawable {
		public float alpha;
		public Actor actor;
	}

	private static class YOrdering implements Comparator<ActorDrawable> {

		/**
		 * Puts null actors after all real ones. Real actors are ordered by ascending position y,
		 * so with y growing downward the lower actors are drawn later.
		 */
		public int compare(ActorDrawable da1, ActorDrawable da2) {
			Actor a1 = da1.actor;
			Actor a2 = da2.actor;
			if (a1 == null) {
				if (a2 == null) {
					return 0;
				} else {
					return 1;
				}
			} else {
				if (a2 == null) {
					return -1;
				} else {
					float y1 = a1.getPosition().y;
					float y2 = a2.getPosition().y;
					if (y1 < y2) {
						return -1;
					} else if (y1 > y2) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
	}

	/**
	 * Draws the small sprite's idle south animation at 40% size, centred on the map-adjusted point
	 * and raised 3 pixels. For example, a 32 by 48 frame becomes 12.8 by 19.2 and is drawn 6.4
	 * left and 9.6 up from that point.
	 */
	public void drawMini(Avatar a, Vec2 pos) {
		float xDraw = pos.x + ViewProperties.get().mapOffsetX;
		float yDraw = pos.y + ViewProperties.get().mapOffsetY - 3;
		ActorSprite avatarSprite = a.getSmallSprite();
		MuleAnimation avatarAnim = avatarSprite.getAnimation(
				ActorSprite.Direction.South, true);

		float xScale = 0.4f;
		float yScale = 0.4f;

		float w = avatarAnim.getWidth() * xScale;
		float h = avatarAnim.getHeight() * yScale;
		avatarAnim.draw(xDraw - w / 2, yDraw - h / 2, w, h);
	}
}
