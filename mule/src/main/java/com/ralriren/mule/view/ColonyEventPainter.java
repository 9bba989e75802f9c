/*
 * Plays the animation and sound for each colony event by dispatching on the event's type to one of
 * nine inner painters. Each painter is built once in the constructor and reused for every event of
 * its type, so its begin must reset all of its state. The caller calls begin first, then update
 * and draw each frame, and polls isTimeToApply to know when to apply the event's effect and
 * isFinished to know when the sequence is over. MeteoriteStrike and PlanetQuake both drive the
 * static MapShaker, which jitters the shared map offset in ViewProperties and restores it when
 * disabled.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.ColonyEvent;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.map.Tile;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.newdawn.slick.Animation;
import org.newdawn.slick.BigImage;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

public class ColonyEventPainter {

	private PirateShip pirateShip;
	private FireInStore fireInStore;
	private MeteoriteStrike meteoriteStrike;
	private Radiation radiation;
	private SunspotActivity sunspotActivity;
	private AcidRainStorm acidRainStorm;
	private PestAttack pestAttack;
	private PlanetQuake planetQuake;
	private ShipReturns shipReturns;
	/**
	 * Used by the non-static painters to start each event's sound in begin or on impact.
	 */
	private SoundPlayer sound = SoundPlayer.get();

	/**
	 * Apart from ShipReturns, which ignores it, each painter counts its timers down by delta as
	 * seconds and moves sprites by speed times delta.
	 */
	private interface EventPainter {

		void begin(ColonyEvent event, GameModel gameModel);
		
		void update(float delta);

		void draw();

		/**
		 * Indication that this colony event should take effect.
		 * 
		 * @return <code>true</code> if time to apply the events effect.
		 */
		boolean isTimeToApply();

		/**
		 * @return <code>true</code> if the event is finished.
		 */
		boolean isFinished();
		
	}

	/**
	 * Loads every painter's images up front, so a missing resource fails here with SlickException
	 * rather than mid-event.
	 */
	public ColonyEventPainter(MapPainter mapPainter, IntroPainter introPainter) 
														throws SlickException {
		pirateShip = new PirateShip();
		fireInStore = new FireInStore();
		meteoriteStrike = new MeteoriteStrike();
		radiation = new Radiation();
		sunspotActivity = new SunspotActivity();
		acidRainStorm = new AcidRainStorm();
		pestAttack = new PestAttack();
		planetQuake = new PlanetQuake(mapPainter);
		shipReturns = new ShipReturns(introPainter);
	}
	
	public void begin(ColonyEvent event, GameModel gameModel) { 
		getPainter(event.getType()).begin(event, gameModel);
	}
	
	public void update(ColonyEvent event, float delta) {
		getPainter(event.getType()).update(delta);
	}
	
	public void draw(ColonyEvent event){
		getPainter(event.getType()).draw();
	}
	
	public boolean isTimeToApply(ColonyEvent event) {
		return getPainter(event.getType()).isTimeToApply();
	}
	
	public boolean isFinished(ColonyEvent event) {
		return getPainter(event.getType()).isFinished();
	}
	
	/**
	 * Switching on a null type throws NullPointerException; a type without a case reaches the
	 * default and throws.
	 */
	private EventPainter getPainter(ColonyEvent.Type type) {
		switch (type) {
		case PIRATE_SHIP:
			return pirateShip;
		case FIRE_IN_STORE:
			return fireInStore;
		case METEORITE_STRIKE:
			return meteoriteStrike;
		case RADIATION:
			return radiation;
		case SUNSPOT_ACTIVITY:
			return sunspotActivity;
		case ACID_RAIN_STORM:
			return acidRainStorm;
		case PEST_ATTACK:
			return pestAttack;
		case PLANET_QUAKE:
			return planetQuake;
		case SHIP_RETURNS:
			return shipReturns;
		default:
			throw new RuntimeException("No painter exists for colony event: " 
																	+ type);
		}		
	}
	
	
	/**
	 * <h1>Pirate Ship Event</h1>
	 * 
	 * <p>Pirates teleport onto the screen, beam for a while, cool down and 
	 * warp off to the right.
	 */
	private class PirateShip implements EventPainter {
		
		private AnimatedSprite pirateShip;
		
		private Animation teleportAnimation;
		private Animation beamAnimation;
		private Animation cooldownAnimation;
		private Animation warpAnimation;
		
		// Time in milliseconds for one animation frame
		private static final int BEAM_DURATION = 50;
		/**
		 * Frame duration in milliseconds; it also sets the warp phase length and therefore the
		 * warp speed.
		 */
		private static final int WARP_DURATION = BEAM_DURATION;

		// Pirate ship start position
		private final Vec2 START_POS = new Vec2(185, 62);
		
		// Time in seconds the animation is running
		private float teleportTime;
		private float beamTime;
		private float cooldownTime;
		private float totalWarpTime;
		private float warpTime;
		private float waitTime;
		
		// Current pixel position
		private Vec2 pos;
		
		public PirateShip() throws SlickException {
			BigImage sprites = new BigImage("images/events/pirate_ship.png");
			// Frames are 271 by 132 pixels; frames 0 to 29 are split in order into the four phase
			// animations below.
			SpriteSheet spriteSheet = new SpriteSheet(sprites, 271, 132);
			pirateShip = new AnimatedSprite(spriteSheet);
			
			// Create all animations with given frames and frame duration in millisecs
			teleportAnimation = pirateShip.createAnimation(
											new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, BEAM_DURATION);
			beamAnimation = pirateShip.createAnimation(
											new int[]{10, 11, 12, 13, 14}, BEAM_DURATION);
			cooldownAnimation = pirateShip.createAnimation(
											new int[]{15, 16, 17, 18, 19, 20}, BEAM_DURATION);
			warpAnimation = pirateShip.createAnimation(
											new int[]{21, 22, 23, 24, 25, 26, 27, 28, 29}, 
											WARP_DURATION);
			teleportAnimation.setLooping(false);
			// Only the beam loops, because its phase lasts a fixed 4.1 seconds, far longer than
			// its 5 frames of 50 ms; the others play once over their phase.
			beamAnimation.setLooping(true);
			cooldownAnimation.setLooping(false);
			warpAnimation.setLooping(false);
			pos = new Vec2();
		}
		
		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			pos.set(START_POS);
			teleportAnimation.restart();
			beamAnimation.restart();
			cooldownAnimation.restart();
			warpAnimation.restart();
			
			// Calc times for different animations (seconds)
			float multiplier = Properties.mule.gameSecond / 1000f;
			teleportTime = multiplier * (BEAM_DURATION * 10);
			beamTime = 4.1f;
			cooldownTime = multiplier * (BEAM_DURATION * 6);
			totalWarpTime = multiplier * (WARP_DURATION * 9);
			warpTime = totalWarpTime;
			waitTime = 4.5f;
			
			sound.playPirates();
		}
		
		@Override
		public boolean isTimeToApply() {
			// Stays true through cooldown, warp and wait once the beam phase has run out.
			return beamTime <= 0;
		}
		
		@Override
		public boolean isFinished() {
			return waitTime <= 0;
		}
		
		@Override
		public void draw() {
			// Picks the animation from the first phase with time left, in the same order update
			// drains them; after the warp phase, the last warp frame stays drawn at its end
			// position.
			if (teleportTime > 0) {
				teleportAnimation.draw(pos.x, pos.y);
			} else if (beamTime > 0) {
				beamAnimation.draw(pos.x, pos.y);
			} else if (cooldownTime > 0) {
				cooldownAnimation.draw(pos.x, pos.y);
			} else {
				warpAnimation.draw(pos.x, pos.y);
			}
		}
		
		@Override
		public void update(float delta) {
			// Only one phase ticks per call, and any time left over after a phase goes negative is
			// not carried into the next.
			if (teleportTime > 0) {
				teleportTime -= delta;
			} else if (beamTime > 0) {
				beamTime -= delta;
			} else if (cooldownTime > 0) {
				cooldownTime -= delta;
			} else if (warpTime > 0) {
				warpTime -= delta;
				// t falls from 1 to 0, so x moves from 185 to 640; halfway, t = 0.5 gives 92.5 +
				// 320 = 412.5. On the final step warpTime can go below zero, which puts x slightly
				// past 640.
				float t = warpTime / totalWarpTime;
				pos.x = START_POS.x * t + (1f-t) * 640;
			} else if (waitTime > 0) {
				// The wait phase counts down by the global Properties.mule.delta, not by the delta
				// passed in.
				waitTime -= Properties.mule.delta;
			}
		}
	}

	
	/**
	 * Over a 5.5 second timer, the effect applies once 1.5 seconds have passed (timer below 4),
	 * the fire disappears for the last second, and the event finishes at 0.
	 */
	private class FireInStore implements EventPainter {

		private AnimatedSprite fire;
		private float timer;
		
		public FireInStore() throws SlickException {
			fire = new AnimatedSprite("images/events/shopfire.png", 28, 47, 200);
		}
		
		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			timer = 5.5f;
			
			sound.playFire();
		}
		
		@Override
		public void update(float delta) {
			timer -= delta;
			// Clamping keeps the timer at exactly 0, so isFinished holds from then on.
			if (timer < 0) timer = 0;
		}
		
		@Override
		public boolean isTimeToApply() {
			return timer < 4;
		}
		
		@Override
		public boolean isFinished() {
			return timer <= 0;
		}
		
		@Override
		public void draw() {
			if (timer > 1) {
				fire.draw(305, 160);
			}
		}
	}
	
	
	/**
	 * Handles the map shaking.
	 */
	private static class MapShaker {

		/**
		 * The offsets are captured once, when the class is first used, and setEnabled(false)
		 * writes them back; any later change made elsewhere would be overwritten when shaking
		 * stops.
		 */
		private static int mapX = ViewProperties.get().mapOffsetX;
		private static int mapY = ViewProperties.get().mapOffsetY;
		private static int counter;
		/**
		 * Static state, so MeteoriteStrike and PlanetQuake share a single shaker.
		 */
		private static boolean enabled;
		private static Random random = new Random();

		private static void setEnabled(boolean enable) {
			enabled = enable;
			if (enabled) {
				// Resetting the counter makes the first update after enabling jitter at once.
				counter = 0;
			} else {
				ViewProperties.get().mapOffsetX = mapX;
				ViewProperties.get().mapOffsetY = mapY;
			}
		}

		/**
		 * The counter alternates between 1 and 0, so a new offset is drawn on every second call;
		 * nextInt(8) - 4 gives -4 to 3 pixels, for example 0 gives -4 and 7 gives +3.
		 */
		private static void update() {
			if (enabled) {
				if (counter == 0) {
					ViewProperties.get().mapOffsetX = mapX + random.nextInt(8)
							- 4;
					ViewProperties.get().mapOffsetY = mapY + random.nextInt(8)
							- 4;
					counter = 1;
				} else {
					counter--;
				}
			}
		}
	}

	
	private class MeteoriteStrike implements EventPainter {
		
		private AnimatedSprite meteorite;
		
		private Image shadow;
		private Vec2 pos;
		private Vec2 target;
		/**
		 * Targets right of x = 320 get +1 and start to the left of the target, moving right; the
		 * others start to the right, moving left.
		 */
		private float sign;
		/**
		 * Pixels per second on both axes, so the fall is a 45-degree diagonal.
		 */
		private float speed = 71;

		private boolean landed;
		private float timer;
		private Color shadowColor;

		private final float WAIT_TIME = 4;
		
		public MeteoriteStrike() throws SlickException {
			meteorite = new AnimatedSprite("images/events/meteor_sprite.png", 34, 33, 200);
			shadow = new MuleImage("images/events/meteor_shadow.png");
			pos = new Vec2();
			target = new Vec2();
			shadowColor = new Color(Color.white);
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			
			// Landing point slightly above the tile center
			target.set(event.tile.getCenter().x, event.tile.getCenter().y - 5);
			sign = target.x > 320? 1 : -1;

			// Diagonal distance to travel so the meteorite starts above the screen
			float radius = Math.max(meteorite.getWidth(), meteorite.getHeight()) / 2
				+ target.y + ViewProperties.get().mapOffsetY + 7;
			
			// Start position
			pos.x = target.x - sign * radius;
			pos.y = target.y - radius;

			timer = WAIT_TIME;
			// Resetting alpha makes the shadow fade in again for each strike.
			shadowColor.a = 0;
			landed = false;
			
			sound.playMeteorTail();
		}
		
		@Override
		public void update(float delta) {
			// After impact the map shakes for 0.3 seconds; the effect applies from the first
			// landed update, and the event finishes when the 4 second timer reaches 0.
			if (landed) {
				MapShaker.update();
				timer -= delta;
				if (timer < WAIT_TIME - 0.3f) {
					MapShaker.setEnabled(false);
				}
				return;
			}
			
			pos.x += sign * speed * delta;
			pos.y += speed * delta;
			
			// Shadow fades in while the meteorite falls
			if (shadowColor.a < 0.2f) {
				// The alpha rises by 0.1 per second until it reaches at least 0.2.
				shadowColor.a += 0.1f * delta;
			}
			
			// Both axes start radius away and move at the same speed, so x reaches the target
			// together with y; snapping removes the overshoot.
			if (pos.y >= target.y) {
				landed = true;
				sound.playMeteorImpact();
				MapShaker.setEnabled(true);
				pos.set(target);
			}
		}
		
		@Override
		public boolean isTimeToApply() {
			return timer < WAIT_TIME;
		}
		
		@Override
		public boolean isFinished() {
			return timer <= 0;
		}
		
		@Override
		public void draw() {
			int ox = ViewProperties.get().mapOffsetX;
			int oy = ViewProperties.get().mapOffsetY;
			// Positions are map-relative, so adding the current offsets makes the meteorite shake
			// with the map.
			meteorite.drawCentered(pos.x + ox, pos.y + oy);
			if (!landed) {
				// The shadow tracks the meteorite's x but stays on the target's row, and it is
				// hidden once the meteorite has landed.
				shadow.draw(
						pos.x + ox + 2 - shadow.getWidth() / 2, 
						target.y + oy + 15 - shadow.getHeight() / 2, 
						shadowColor);
			}
		}
	}

	
	private class Radiation implements EventPainter {
		
		private AnimatedSprite radiation;
		private AnimatedSprite mule;
		private Vec2 pos;
		private boolean goingRight;
		private float introTimer;
		private float standingTimer;
		private float outroTimer;
		private boolean active;
		
		private static final float speed = 90;
		
		public Radiation() throws SlickException {
			radiation = new AnimatedSprite("images/events/mulefault.png", 13, 15, 100);
			
			// Create mule sprites, these are only used to draw mule rush animation
			SpriteSheet spriteSheet = SpriteLoader.getMuleSpriteSheet("mule", 0, false);
			mule = new AnimatedSprite(spriteSheet);
			// Animation 0 (frames 6 to 8) is used for running left, and animation 1 (frames 9 to
			// 11) for running right.
			mule.createAnimation(new int[] { 6, 7, 8 }, 120);
			mule.createAnimation(new int[] { 9, 10, 11 }, 120);
			pos = new Vec2();
		}
		
		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			// With no tile, nothing is drawn: the intro is zero, so the effect applies at once,
			// and the event ends after a 4 second outro.
			if (event.tile != null) {
				pos.set(event.tile.getCenter().x + 25, event.tile.getCenter().y + 18);
				// Tiles with a column index above 3 send the mule right; the others send it left.
				if (event.tile.getPosX() > 3) {
					goingRight = true;
					mule.setAnimation(1);
				} else {
					goingRight = false;
					mule.setAnimation(0);
				}
				// Stopped so the mule stands still until the standing phase ends.
				mule.getAnimation().stop();
				introTimer = 1.0f;
				standingTimer = 2.2f;
				outroTimer = 1.0f;
				active = true;
			} else {
				introTimer = 0;
				standingTimer = 0;
				outroTimer = 4;
				active = false;
			}
		}
		
		@Override
		public void draw() {
			if (!active || introTimer > 0) return;
			
			mule.draw(pos.x, pos.y);
			if (goingRight) {
				radiation.draw(pos.x + 21, pos.y + 15);
			} else {
				radiation.draw(pos.x, pos.y + 15);				
			}
		}
		
		@Override
		public boolean isTimeToApply() {
			// Exact comparison works because update clamps introTimer, and likewise outroTimer, to
			// exactly 0.
			return introTimer == 0;
		}
		
		@Override
		public boolean isFinished() {
			return outroTimer == 0;
		}
		
		/**
		 * The phases run in order: a 1 second intro that ends with the sound, 2.2 seconds
		 * standing, a run at 90 pixels per second until the mule is past x = 640 or its own width
		 * past 0, then a 1 second outro.
		 */
		@Override
		public void update(float delta) {
			if (introTimer > 0) {
				introTimer -= delta;
				if (introTimer <= 0) {
					introTimer = 0;
					sound.playRadiation();
				}
				return;
			}
			
			if (standingTimer > 0) {
				standingTimer -= delta;
				if (standingTimer <= 0) {
					standingTimer = 0;
					mule.getAnimation().start();
				}
				return;
			}
			
			if (active) {
				if (goingRight) {
					pos.x += speed * delta;
				} else {
					pos.x -= speed * delta;					
				}
				if (pos.x < -mule.getWidth() || pos.x > 640) {
					active = false;
				}
			} else {
				outroTimer -= delta;
				if (outroTimer <= 0) {
					outroTimer = 0;
				}
			}
		}
	}

	
	private class SunspotActivity implements EventPainter {

		private SpriteSheet spriteSheet;
		private ArrayList<AnimatedSprite> sunspots;
		private ArrayList<Vec2> sunspotPositions;
		private ArrayList<Vec2> factoryPositions;
		private Color color;
		private Random random;
		private float timer;
		private float totalTime;

		public SunspotActivity() throws SlickException {
			totalTime = 6.5f;
			color = new Color(Color.white);
			spriteSheet = new SpriteSheet("images/events/sunspots.png", 12, 12, Color.magenta);
			sunspots = new ArrayList<AnimatedSprite>();
			sunspotPositions = new ArrayList<Vec2>();
			
			// The four sunspots use 110, 130, 150 and 170 ms frames so they cycle out of step;
			// update advances them manually instead of on draw.
			for (int i = 0; i < 4; i++) {
				int frameDuration = 110 + 20*i;
				AnimatedSprite sunspot = new AnimatedSprite(spriteSheet, frameDuration);
				sunspot.getAnimation().setAutoUpdate(false);
				sunspot.getAnimation().setLooping(false);
				sunspots.add(sunspot);
				sunspotPositions.add(new Vec2());
			}
			
			factoryPositions = new ArrayList<Vec2>();
			random = new Random();
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			factoryPositions.clear();
			
			// Every owned tile of every player with an energy factory adds an outlet point 20 and
			// 8 pixels from the tile centre, with the map offset fixed at begin.
			Iterator iterator = gameModel.getPlayers().iterator();
			while (iterator.hasNext()) {
				for (PlanetTile tile : ((Player) iterator.next()).getOwnedTiles()) {
					
					// If factory exists, find coordinates of factory energy outlet
					if (tile.getFactoryWithResource(Resource.Energy) != null) {
						factoryPositions.add(new Vec2(
								ViewProperties.get().mapOffsetX + tile.getCenter().x + 20, 
								ViewProperties.get().mapOffsetY + tile.getCenter().y +  8));
					}
				}
			}
			
			// No energy factories? Don't display anything
			if (factoryPositions.isEmpty()) {
				timer = 3;
			} else {
				sound.playSolarWind();
				timer = totalTime;
			}
			
			for (int i = 0; i < sunspotPositions.size(); i++) {
				updatePosition(i);
			}
		}

		@Override
		public void draw() {
			// Alpha rises over the first second and falls over the last one; for example, timer
			// 6.0 gives 6.5 - 6.0 = 0.5.
			if (totalTime - timer < 1) {
				color.a = totalTime - timer;
			} else if (timer < 1) {
				color.a = timer;
			} else {
				color.a = 1.0f;
			}
			for (Vec2 factoryPos : factoryPositions) {
				for (int i = 0; i < sunspots.size(); i++) {
					Vec2 offset = sunspotPositions.get(i);
					sunspots.get(i).drawCentered(factoryPos.x + offset.x, factoryPos.y + offset.y, color);
					Animation animation = sunspots.get(i).getAnimation();
					// The offsets and animations are shared by all outlets, so a sunspot moved
					// during one factory's pass shows at its new spot for the factories drawn
					// after it in the same frame.
					if (animation.getFrame() >= animation.getFrameCount()-1) {
						updatePosition(i);
					}
				}
			}
		}

		private void updatePosition(int spotID) {
			Vec2 pos = sunspotPositions.get(spotID);
			// Offsets range from -10 to 9 pixels around the outlet.
			pos.x = random.nextInt(20) - 10;
			pos.y = random.nextInt(20) - 10;
			sunspots.get(spotID).getAnimation().restart();
		}

		@Override
		public boolean isTimeToApply() {
			return timer < 4;
		}

		@Override
		public boolean isFinished() {
			return timer <= 0;
		}

		@Override
		public void update(float delta) {
			timer -= delta;
			if (timer < 0) timer = 0;
			
			for (int i = 0; i < sunspots.size(); i++) {
				// Advances a fixed 16 ms per update, whatever delta is.
				sunspots.get(i).getAnimation().update(16);
			}
		}
	}

	
	private class AcidRainStorm implements EventPainter {

		private AnimatedSprite cloud;
		private Vec2 pos;
		private float timer;
		
		private final float waitTime = 0.5f;

		public AcidRainStorm() throws SlickException {
			cloud = new AnimatedSprite("images/events/acidrain.png", 54, 44, 200);
			pos = new Vec2();
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			// The cloud starts one width off the left edge, 30 pixels above the tile centre row,
			// with the map's y offset added.
			pos.set(-cloud.getWidth(), ViewProperties.get().mapOffsetY + event.tile.getCenter().y - 30);
			timer = waitTime;
			
			sound.playStorm();
		}

		@Override
		public void draw() {
			cloud.draw(pos.x, pos.y);
		}

		@Override
		public boolean isTimeToApply() {
			// True from the first wait countdown after the cloud, moving at 80 pixels per second,
			// has passed x = 640; the event finishes 0.5 seconds later.
			return timer < waitTime;
		}

		@Override
		public boolean isFinished() {
			return timer <= 0;
		}

		@Override
		public void update(float delta) {
			if (pos.x > 640) {
				timer -= Properties.mule.delta;
				if (timer <= 0) {
					timer = 0;
				}
			} else {
				pos.x += 80 * delta;
			}
		}
	}
	

	private class PestAttack implements EventPainter {

		private AnimatedSprite pest;
		private Vec2[] pos;
		private float timer;
		private boolean active;

		public PestAttack() throws SlickException {
			pest = new AnimatedSprite("images/events/pest.png", 29, 29, 100);
			// Auto-update is off; update advances the animation 16 ms per call instead.
			pest.setAutoUpdate(false);
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			
			if (event.tile != null) {
				gameModel.getRandom();
				// The tile's top-left corner in screen pixels; the four pests sit near its corners
				// at +5 and +32.
				int x = ViewProperties.get().mapOffsetX + event.tile.getPosX() * PlanetTile.SIZE;
				int y = ViewProperties.get().mapOffsetY + event.tile.getPosY() * PlanetTile.SIZE;
				pos = new Vec2[4];
				pos[0] = new Vec2(x + 5, y + 5);
				pos[1] = new Vec2(x + 32, y + 32);
				pos[2] = new Vec2(x + 32, y + 5);
				pos[3] = new Vec2(x + 5, y + 32);
				// The effect applies 2 seconds in (timer below 6). A missing tile gives a 4 second
				// timer that is already below 6, so it applies at once, and draw returns before
				// touching pos.
				timer = 8;
				active = true;
				sound.playPest();
			} else {
				timer = 4;
				active = false;
			}
		}

		@Override
		public void draw() {
			if (!active) return;
			
			for (Vec2 p : pos) {
				pest.draw(p.x, p.y);				
			}
		}

		@Override
		public boolean isTimeToApply() {
			return timer < 8 - 2;
		}

		@Override
		public boolean isFinished() {
			return timer <= 0;
		}

		@Override
		public void update(float delta) {
			pest.getAnimation().update(16);
			timer -= delta;
			if (timer < 0) timer = 0;
		}
	}


	private class PlanetQuake implements EventPainter {
		
		private float shakeTime;
		private float waitTime;
		private Tile mountain;
		private Vec2 pos;
		private Vec2 target;
		private Tile secondaryTile;
		private final MapPainter mapPainter;

		private final float speed = 15;
		
		public PlanetQuake(MapPainter mapPainter) {
			pos = new Vec2();
			target = new Vec2();
			this.mapPainter = mapPainter;
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			// The 4 second wait only counts down after the 4 second shake has ended.
			shakeTime = 4;
			waitTime = 4;
			MapShaker.setEnabled(true);
			mountain = null;
			if (event.tile != null) {
				// The mountain bit is removed from the source tile and drawn separately while it
				// slides, then added to the secondary tile in placeMountain.
				mountain = event.tile.findLastTileBit("1mountain");
				event.tile.removeTileBit(mountain);
				// Map-relative pixel positions keep the bit's own offset on both tiles; only x is
				// animated, at 15 pixels per second.
				pos.set(
						event.tile.getPosX() * PlanetTile.SIZE + mountain.getXOffset(), 
						event.tile.getPosY() * PlanetTile.SIZE + mountain.getYOffset());
				target.set(
						event.getSecondaryTile().getPosX() * PlanetTile.SIZE + mountain.getXOffset(),
						event.getSecondaryTile().getPosY() * PlanetTile.SIZE + mountain.getYOffset());
				secondaryTile = event.getSecondaryTile();
			}
			sound.playEarthquake();
		}

		@Override
		public void draw() {
			if (mountain != null) {
				mapPainter.getSkin().getImage(mountain.getIdentifier()).draw(
							pos.x + ViewProperties.get().mapOffsetX, 
							pos.y + ViewProperties.get().mapOffsetY);							
			}
		}

		@Override
		public boolean isTimeToApply() {
			// Both checks also wait for the mountain to be placed, which sets mountain to null.
			return mountain == null && shakeTime <= 0;
		}

		@Override
		public boolean isFinished() {
			return mountain == null && waitTime <= 0;
		}

		@Override
		public void update(float delta) {
			if (shakeTime > 0) {
				shakeTime -= delta;
				if (shakeTime <= 0) {
					MapShaker.setEnabled(false);
					shakeTime = 0;
				}
			} else {
				waitTime -= delta;
			}
			
			if (mountain != null) {
				if (pos.x < target.x) {
					pos.x += speed * delta;
					if (pos.x >= target.x) {
						pos.x = target.x;
						placeMountain();
					}
				} else if (pos.x > target.x) {
					pos.x -= speed * delta;
					if (pos.x <= target.x) {
						pos.x = target.x;
						placeMountain();
					}					
				}
			}
			// Runs every frame; once shaking is disabled, it does nothing.
			MapShaker.update();
		}
		
		private void placeMountain() {
			// The bit is re-added under the same name, identifier and offsets; clearing mountain
			// stops drawing it.
			secondaryTile.addTileBit(mountain.getName(), mountain.getIdentifier(), 
					mountain.getXOffset(), mountain.getYOffset());			
			mountain = null;
		}
	}
	
	
	/**
	 * Hands the whole event to the intro's landing sequence; the effect applies and the event
	 * finishes together, once the landing is complete.
	 */
	private static class ShipReturns implements EventPainter {

		private IntroPainter intro;
		
		public ShipReturns(IntroPainter intro) throws SlickException {
			this.intro = intro;
		}

		@Override
		public void begin(ColonyEvent event, GameModel gameModel) {
			intro.startLanding();
		}
		
		@Override
		public void update(float delta) {
			intro.update();
		}

		@Override
		public boolean isTimeToApply() {
			return isFinished();
		}

		@Override
		public boolean isFinished() {
			return intro.isLandingComplete();
		}

		@Override
		public void draw() {
			intro.draw();
		}
	}
}
