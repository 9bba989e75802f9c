/*
 * Holds the eight animations of a sprite, a walking and an idle one per cardinal direction, and
 * picks the one to show from the current direction and idle flag. setDirection and setIdle stop
 * the outgoing animation and start the incoming one, so only the visible one runs. The static
 * factories build avatars, mules, equipment and assay bots from SpriteLoader sheets, and each sets
 * frame durations and a pixel centre. ActorPainter subtracts that centre from the actor position
 * when drawing. The nested Direction enum maps numeric codes and movement vectors to directions.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;

import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.geom.Vector2f;

/**
 * Container for different Animation instances. This also takes care of selecting which animation to
 * draw based on direction information.
 * 
 */
public class ActorSprite {
	private MuleAnimation north;
	private MuleAnimation south;
	private MuleAnimation east;
	private MuleAnimation west;
	private MuleAnimation idleNorth;
	private MuleAnimation idleSouth;
	private MuleAnimation idleEast;
	private MuleAnimation idleWest;
	/**
	 * Starts facing south and idle, matching the default branches of getAnimation.
	 */
	private Direction direction = Direction.South;
	/**
	 * Offset from the draw origin to the actor's reference point. Only the factories set it.
	 */
	private float centerX = 0;
	private float centerY = 0;
	private boolean idle = true;
	private boolean alwaysIdleSouth = false;
	
	//this indicates if animation objects with this sprite should be set
	//to run continuously or if they need to be updated manually
	private static final boolean autoUpdate = true;

	public boolean isIdle() {
		return idle;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public void setDirection(Direction newDir) {
		if (newDir != direction) {
			getAnimation().stop();
			direction = newDir;
			getAnimation().start();
		}
	}

	public Direction getDirection() {
		return direction;
	}

	public void setIdle(boolean idle) {
		if (this.idle != idle) {
			getAnimation().stop();
			this.idle = idle;
			getAnimation().start();
		}
	}

	public void setAlwaysIdleSouth(boolean alwaysIdleSouth) {
		this.alwaysIdleSouth = alwaysIdleSouth;
	}

	public MuleAnimation getAnimation() {
		return getAnimation(direction, idle);
	}

	/**
	 * When idle, alwaysIdleSouth wins over dir, so large avatars always show their south-facing
	 * idle pose. Direction.None falls through to the south animations.
	 */
	public MuleAnimation getAnimation(Direction dir, boolean idle) {

		if (idle) {
			if (alwaysIdleSouth) {
				return idleSouth;
			}
			switch (dir) {
				case North:
					return idleNorth;
				case South:
					return idleSouth;
				case East:
					return idleEast;
				case West:
					return idleWest;
				default:
					return idleSouth;
			}
		}

		switch (dir) {
			case North:
				return north;
			case South:
				return south;
			case East:
				return east;
			case West:
				return west;
			default:
				return south;
		}
	}
	
	/**
	 * The assay bot's idle fields point at its walking animations, so those four objects are
	 * simply set twice.
	 */
	public void setAutoUpdate(boolean b){
		north.setAutoUpdate(b);
		east.setAutoUpdate(b);
		west.setAutoUpdate(b);
		south.setAutoUpdate(b);
		idleSouth.setAutoUpdate(b);
		idleNorth.setAutoUpdate(b);
		idleEast.setAutoUpdate(b);
		idleWest.setAutoUpdate(b);
	}
	
	/**
	 * Builds the eight-frame walking cycles and one-frame idle poses from the avatar sheet. Idle
	 * north, west and east reuse a frame from inside the matching walking list. Large avatars get
	 * a centre twice that of small ones, 16,40 against 8,20. Any exception during loading is
	 * rethrown wrapped in MuleException.
	 */
	public static ActorSprite createAvatar(String name, int index, float avatarSpeed, boolean large)
			throws MuleException {

		try {
			boolean idle = false;
			SpriteSheet sheet = SpriteLoader.getAvatarSpriteSheet(name, index, large);
			ActorSprite sprite = new ActorSprite();
			int duration = calcAvatarFrameDuration(large, idle, avatarSpeed);
			sprite.south = createAnimation(sheet, new int[] { 3, 4, 5, 6, 7, 8, 1, 2 }, duration);
			sprite.north = createAnimation(sheet, new int[] { 11, 12, 13, 14, 15, 16, 9, 10 }, duration);
			sprite.west = createAnimation(sheet, new int[] { 19, 20, 21, 22, 23, 24, 17, 18 }, duration);
			sprite.east = createAnimation(sheet, new int[] { 27, 28, 29, 30, 31, 32, 25, 26 }, duration);
			idle = true;
			duration = calcAvatarFrameDuration(large, idle, avatarSpeed);
			sprite.idleSouth = createAnimation(sheet, new int[] { 0 }, duration);
			sprite.idleNorth = createAnimation(sheet, new int[] { 13 }, duration);
			sprite.idleWest = createAnimation(sheet, new int[] { 21 }, duration);
			sprite.idleEast = createAnimation(sheet, new int[] { 29 }, duration);
			if(large){
				sprite.alwaysIdleSouth = true;
			}
			sprite.centerX = large ? 16f : 8f;
			sprite.centerY = large ? 40f : 20f;
			return sprite;
		}
		catch (Exception e) {
			throw new MuleException(e);
		}
	}

	/**
	 * Walking frame time in milliseconds is inversely proportional to speed: speed 2 gives
	 * round(60 / 2) = 30 ms, and speed 0.5 gives 120 ms. Idle poses always hold for 500 ms.
	 */
	private static int calcAvatarFrameDuration(boolean large, boolean idle, float speed) {
		if (idle) {
			return 500;
		}
		else {
			return Math.round(60f / speed);
		}
	}

	/**
	 * Create a sprite instance for a mule.
	 */
	public static ActorSprite createMule(boolean large) {
		ActorSprite sprite = createMuleSprite("mule", -1, large);
		if (large) {
			sprite.centerX = 32;
			sprite.centerY = 70;
		}
		else {
			sprite.centerX = 16;
			sprite.centerY = 36;
		}
		return sprite;
	}

	/**
	 * Creates a sprite instance for mule equipment.
	 */
	public static ActorSprite createMuleEquipment(String name, int index, boolean large) {
		// Equipment animations are switched out of automatic advancing, so they move only when
		// updated by hand.
		ActorSprite sprite = createMuleSprite(name, index, large);
		sprite.setAutoUpdate(false);
		if (large) {
			sprite.centerX = 32;
			sprite.centerY = 71;
		}
		else {
			sprite.centerX = 16;
			sprite.centerY = 36;
		}
		return sprite;
	}
	
	/**
	 * The bot has three-frame walking cycles of 100 ms per frame. Its idle fields share the same
	 * animation objects as walking, so a bot keeps cycling even when marked idle.
	 */
	public static ActorSprite createAssayBot(boolean large){
		SpriteSheet sheet = SpriteLoader.getAssayBotSpriteSheet(large);
		ActorSprite sprite = new ActorSprite();
		int duration = large ? 100 : 100;
		sprite.south = createAnimation(sheet, new int[] { 1,0,2 }, duration);
		sprite.north = createAnimation(sheet, new int[] { 4,3,5 }, duration);
		sprite.west = createAnimation(sheet, new int[] { 7,6,8 }, duration);
		sprite.east = createAnimation(sheet, new int[] { 10,9,11 }, duration);
		
		duration = 1500;
		
		//idle animations reuse the walking animations
		sprite.idleSouth = sprite.south;
		sprite.idleNorth = sprite.north;
		sprite.idleWest = sprite.west;
		sprite.idleEast = sprite.east;
		
		if (large) {
			sprite.centerX = 17;
			sprite.centerY = 37;
		}
		else {
			sprite.centerX = 9;
			sprite.centerY = 18;
		}
		return sprite;
	}
	
	/**
	 * Builds walking cycles of three frames at 120 ms for large sheets or 140 ms for small ones.
	 * The idle poses hold a frame for 1500 ms. Large sheets give west and east idle two frames,
	 * and the second frame's duration is set to 180 ms, so the pose holds long and then flicks
	 * briefly. colorIndex is passed straight to SpriteLoader, and createMule passes -1.
	 */
	private static ActorSprite createMuleSprite(String name, int colorIndex, boolean large) {
		SpriteSheet sheet = SpriteLoader.getMuleSpriteSheet(name, colorIndex, large);
		ActorSprite sprite = new ActorSprite();
		int duration = large ? 120 : 140;
		sprite.south = createAnimation(sheet, new int[] { 1, 0, 2 }, duration);
		sprite.north = createAnimation(sheet, new int[] { 4, 3, 5 }, duration);
		sprite.west = createAnimation(sheet, new int[] { 7, 6, 8 }, duration);
		sprite.east = createAnimation(sheet, new int[] { 10, 9, 11 }, duration);

		duration = 1500;
		sprite.idleSouth = createAnimation(sheet, new int[] { 0 }, duration);
		sprite.idleNorth = createAnimation(sheet, new int[] { 3 }, duration);
		if (large) {
			sprite.idleWest = createAnimation(sheet, new int[] { 6, 12 }, duration);
			sprite.idleWest.setDuration(1, 180);
			sprite.idleEast = createAnimation(sheet, new int[] { 9, 13 }, duration);
			sprite.idleEast.setDuration(1, 180);
		}
		else {
			sprite.idleWest = createAnimation(sheet, new int[] { 6 }, duration);
			sprite.idleEast = createAnimation(sheet, new int[] { 9 }, duration);
		}
		return sprite;
	}

	/**
	 * Every animation runs at normal speed and loops, which both the walking cycles and the
	 * repeating idle poses rely on.
	 */
	private static MuleAnimation createAnimation(SpriteSheet sheet, int[] frames, int duration) {
		MuleAnimation anim = new MuleAnimation(sheet, frames, duration, true);
		anim.setSpeed(1f);
		anim.setLooping(true);
		return anim;
	}

	private ActorSprite() {
	}

	/**
	 * Reads or sets the frame of the animation currently selected by direction and idle only. The
	 * other seven animations are left untouched.
	 */
	public int getFrame() {
		return getAnimation().getFrame();
	}
	
	public void setFrame(int i){
		getAnimation().setCurrentFrame(i);
	}
	
	/**
	 * Changes the sprite sheet of a sprite. This is needed for avatars.
	 */
	public void setAvatarSpriteSheet(String name, int index, boolean large, float speed){
		SpriteSheet sheet = SpriteLoader.getAvatarSpriteSheet(name, index, large);
		int duration = calcAvatarFrameDuration(large, false, speed);
		north.setSpriteSheet(sheet,duration);
		south.setSpriteSheet(sheet,duration);
		east.setSpriteSheet(sheet,duration);
		west.setSpriteSheet(sheet,duration);
		duration = calcAvatarFrameDuration(large, true, speed);
		idleNorth.setSpriteSheet(sheet,duration);
		idleSouth.setSpriteSheet(sheet,duration);
		idleEast.setSpriteSheet(sheet,duration);
		idleWest.setSpriteSheet(sheet,duration);
	}

	public static enum Direction {
		North(1, new Vector2f(0, -1)), South(2, new Vector2f(0, 1)), East(3, new Vector2f(1, 0)), West(
				4, new Vector2f(-1, 0)), None(-1, new Vector2f(0, 0));

		/**
		 * Numeric code used by get(int). None is -1.
		 */
		public final int value;
		/**
		 * Unit step in screen coordinates, where y grows downward, so North is (0, -1).
		 */
		public final Vector2f vector;

		private Direction(int value, Vector2f vector) {
			this.value = value;
			this.vector = vector;
		}

		/**
		 * Returns a direction instance based on the given value.
		 */
		public static Direction get(int val) {
			switch (val) {
				case 1:
					return North;
				case 2:
					return South;
				case 3:
					return East;
				case 4:
					return West;
				default:
					return None;
			}
		}

		/**
		 * Calculates the direction of the given movement vector. Returns None when vector cannot be
		 * normalized to the cardinal directions.
		 */
		public static Direction get(float x, float y) {
			if (2 * Math.abs(x) > Math.abs(y)) {
				if (x < 0) {
					return West;
				}
				else if (x > 0) {
					return East;
				}
			}
			else {
				if (y < 0) {
					return North;
				}
				else if (y > 0) {
					return South;
				}
			}
			return None;
		}
	};
}
