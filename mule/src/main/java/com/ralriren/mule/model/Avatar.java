/*
 * Moves a player's avatar in two ways: updateLocal steps it straight from four direction keys,
 * while updateRemote replays positions received through addPosition by interpolating between them.
 * Both paths end in updateActor, which advances the blink effect and any attached Mule and
 * AssayBot. The remote path keeps its state in the positions queue, the currentPos/nextPos pair
 * and the accumulator fields, and clearPositions returns it to buffering. Race and speed decide
 * the sprite sheets and the four movement speeds, and the in-shop flag picks both the speed pair
 * and the collision circle.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.ActorSprite;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

public class Avatar extends Actor {
	
	private static final long serialVersionUID = 1L;	
	private static Logger logger = Logger.getLogger("mule");
	
	/**
	 * Collision circles swapped by setInShop: radius 5 outside the shop, 8 inside.
	 */
	public static Geometry.Circle outOfShopGeometry = new Geometry.Circle(5f);
	public static Geometry.Circle inShopGeometry = new Geometry.Circle(8f);
	
	/**
	 * Unit-length heading of the last local step, (0,0) when standing; stopWalking zeroes it.
	 */
	private Vec2 directionVector;
	private int colorIndex;
	
	private Race race;
	private boolean inShop;		
	
	private Mule mule;
	private AssayBot assayBot;
	
	// Interpolation-related
	private final int MAX_NUM_POSITIONS = 20;
	/**
	 * Received remote positions in arrival order; addPosition leaves at most MAX_NUM_POSITIONS - 1
	 * after each call, so its add never meets a full queue.
	 */
	private ArrayBlockingQueue<Avatar.Position> positions;
	private Avatar.Position currentPos, nextPos;		
	/**
	 * interpolationAccumulator is the time spent on the current segment, interpolationTime that
	 * segment's length, and interpolationMark the walking part of a Starting segment.
	 */
	private float interpolationAccumulator = 0f, interpolationTime = 0f, interpolationMark = 0f;
	private long lastReceivedFrame = -1;	
	private enum WalkState { Starting, Walking, Ending, Idle };
	/**
	 * While true, updateInterpolate waits until numPositionsToBuffer positions are queued before
	 * replaying.
	 */
	private boolean bufferingPositions = true;
	private int numPositionsToBuffer = 2;
	private WalkState walkState;
	private float distance;
	
	private int speed;
	private float landSpeed, landDiagonalSpeed, shopSpeed, shopDiagonalSpeed;
	
	private long sendPositionFrame;
	
	public Avatar(Race race, int colorIndex) {
		this(race, colorIndex, race.getSpeed());
	}
	
	public Avatar(Race race, int colorIndex, int speed) {	
		super();
		position = new Vec2(50, 50);
		directionVector = new Vec2(0f, 0f);
		this.colorIndex = colorIndex;		
		inShop = false;		
		
		this.race = race;
		setGeometry(outOfShopGeometry);
		sendPositionFrame = 0;
		
		positions = new ArrayBlockingQueue<Avatar.Position>(MAX_NUM_POSITIONS);				
		
		// Must run before createSprites, which reads speed to scale the sprite animation.
		setSpeed(speed);
		
		createSprites();
	}
	
	/**
	 * Sprites are rebuilt after deserialization from the restored race, colour index and speed.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {		
	    in.defaultReadObject();
	    createSprites();
	}
	
	private void createSprites() {
		float speedScale = Race.getSpeedFactor(speed);

		ActorSprite smallSprite = null, largeSprite = null;
		// If the race's sprites fail to load, the error is logged and the default race's sprites
		// are used; only a failure there too escapes, as a RuntimeException.
		try {
			smallSprite = ActorSprite.createAvatar(race.getIdentifier(), colorIndex, speedScale, false);
			largeSprite = ActorSprite.createAvatar(race.getIdentifier(), colorIndex, speedScale, true);
		} catch(MuleException e) {
			logger.severe(e.getMessage());
			try {
				smallSprite = ActorSprite.createAvatar(Race.defaultRace.getIdentifier(), colorIndex, speedScale, false);
				largeSprite = ActorSprite.createAvatar(Race.defaultRace.getIdentifier(), colorIndex, speedScale, true);
			} catch(MuleException ee) {
				throw new RuntimeException(ee.getMessage());
			}
		}
		setSmallSprite(smallSprite);
		setBigSprite(largeSprite);
	}

	
	/**
	 * Swaps the sheets of the existing sprites instead of rebuilding them, then resets speed to
	 * the race's own value, replacing any speed given to the constructor.
	 */
	public void setRace(Race race) {
		this.race = race;
		float speedScale = Race.getSpeedFactor(race.getSpeed());
		getSmallSprite().setAvatarSpriteSheet(race.getIdentifier(), colorIndex, false, speedScale);
		getBigSprite().setAvatarSpriteSheet(race.getIdentifier(), colorIndex, true, speedScale);
		setSpeed(race.getSpeed());
	}
	
	/**
	 * Each derived speed is a configured base scaled by the same race speed factor, so all four
	 * change together.
	 */
	private void setSpeed(int speed) {
		this.speed = speed;		
		float s = Race.getSpeedFactor(speed);
		landSpeed = s * Properties.mule.landMovingSpeed;
		landDiagonalSpeed = s * Properties.mule.landDiagonalMovingSpeed;
		shopSpeed = s * Properties.mule.shopMovingSpeed;
		shopDiagonalSpeed = s * Properties.mule.shopDiagonalMovingSpeed;
	}
		
	/**
	 * Applies one frame of key input. Diagonal input uses the diagonal speed on each axis, and f =
	 * 1/sqrt(2) keeps directionVector at length one, e.g. up+right gives (0.707, -0.707). Opposite
	 * keys cancel: up with down moves neither way on y.
	 */
	public strictfp void updateLocal(boolean u, boolean d, boolean r, boolean l, CollisionDetector.CollisionSet collisionSet) {

		float speed;
		float f = 1f;
		speed = getMovingSpeed();
		if((l || r) && (u || d)) {
			f = (float)(1 / (Math.sqrt(2)));
			speed = getDiagonalMovingSpeed();			
		}
		
		// The slowdown is tested at the avatar's centre before it moves, so it holds for the whole
		// step.
		if(collisionSet != null) {
			// If center is occupied by anyone reduce their movement speed
			if(collisionSet.contains(position.x, position.y)) {
				speed *= Properties.mule.obstacleMovingSpeedFactor;
			}
		}
					
		
		// f keeps the direction vector at unit length for diagonal movement
		
		directionVector.x = 0; directionVector.y = 0;
		
		// Directions are set in the order North, South, West, East, so on a diagonal the
		// horizontal one is set last and the sprite faces east or west.
		if(u && !d){
			position.y -= speed * Properties.mule.delta;
			directionVector.y -=f;
			setDirection(ActorSprite.Direction.North);			
		}
		
		if(d && !u){
			position.y += speed * Properties.mule.delta;
			directionVector.y += f;
			setDirection(ActorSprite.Direction.South);					
		}
		
		if(l && !r){
			position.x -= speed * Properties.mule.delta;
			directionVector.x -= f;
			setDirection(ActorSprite.Direction.West);					
		}

		if(r && !l){
			position.x += speed * Properties.mule.delta;
			directionVector.x += f;
			setDirection(ActorSprite.Direction.East);				
		}
		
		if(directionVector.x == 0 && directionVector.y == 0) {
			stopWalking();
		} else {
			startWalking();
		}
		
		updateActor();
	}
	
	/**
	 * Same per-frame role as updateLocal, but the position comes from interpolating received
	 * positions rather than from keys.
	 */
	public void updateRemote(CollisionDetector.CollisionSet collisionSet) {
		updateInterpolate(collisionSet);
		updateActor();
	}
	
	public void updateActor() {			
		getBlink().update();
		if(mule != null){
			mule.update();
		}
		
		if(assayBot != null) {
			assayBot.update();
		}
	}
	
	/**
	 * Snapshot sent for a remote avatar: coordinates plus the frame it was taken in, its facing
	 * and its shop state.
	 */
	public static class Position extends Vec2 {
		private static final long serialVersionUID = 6126051477486236930L;
		public long frame;
		public ActorSprite.Direction dir;	
		public boolean inShop;
		public Position(long f, float x, float y, ActorSprite.Direction dir, boolean s){
			super(x, y);
			this.frame = f;
			this.dir = dir;	
			this.inShop = s;
		}
	};
	
	// Interpolate position between last two positions.
	private void updateInterpolate(CollisionDetector.CollisionSet collisionSet) {
		
		// At most one stale head position is dropped per call, so skipping several duplicates
		// takes one frame each.
		if(bufferingPositions) { // Just built up positions to the target interpolation size
			if(positions.size() < numPositionsToBuffer) {
				return;
			}
			
			// Discard a position if it is close to the current actual position, 
			// This is likely just a retransmission of the last frames position that has been reliably received
			if(position.distance(positions.peek()) < 0.01f) {
				positions.poll();
				return;
			}
						
			// The avatar's present place becomes the first segment end, so the first loop pass (0
			// >= 0) makes it currentPos and pulls the first queued position.
			nextPos = new Position(0, position.x, position.y, getDirection(), isInShop());
			
			interpolationTime = 0f;
			
			// Request another position 
			interpolationAccumulator = 0f;
			
			// Start just standing still, until next position update arrives
			walkState = WalkState.Idle;
			
			// Mark buffered
			bufferingPositions = false;
		}		
		
		// Each pass starts a new segment once the old one has run its length; the subtraction
		// below carries leftover time over, so one long frame can cross several segments.
		while(interpolationAccumulator >= interpolationTime) { // time to grab next position?
			
			currentPos = nextPos;
			nextPos = positions.poll();
			
			// Queue ran dry: snap to the last target and go back to buffering, so playback resumes
			// only after fresh positions arrive.
			if(nextPos == null) {
				setPosition(currentPos.x, currentPos.y);
				clearPositions();
				return;
			}
			
			// Entering or leaving the shop is a jump, not a walk: teleport without interpolating,
			// and the next pass starts its segment from this position.
			if(nextPos.inShop != inShop) {
				setPosition(nextPos.x, nextPos.y);
				setInShop(nextPos.inShop);
				continue;
			}
			
			interpolationAccumulator -= interpolationTime;
			
			distance = currentPos.distance(nextPos);
			float speed = getMovingSpeed();
			if(collisionSet != null) {
				// If center is occupied by anyone reduce their movement speed
				if(collisionSet.contains(currentPos.x, currentPos.y)) {
					speed *= Properties.mule.obstacleMovingSpeedFactor;
				}
			}
			
			// Segment length in seconds is distance over speed, e.g. 10 units at 50 per second
			// gives 0.2.
			interpolationTime = distance / speed;
			
			// Determine what we should do, based on duration of the new interpolationTime
			if(interpolationTime < 0.0001f) {   // this is to avoid division by zero, or very small time inside update
				// With zero time the loop condition still holds, so zero-distance positions are
				// all consumed within the same frame.
				walkState = WalkState.Idle;
				interpolationTime = 0f;		
			} else if(interpolationTime < 0.985f * Properties.mule.timeBetweenPositions) { 
				
				// Moving slower than expected, alternate between starting and ending
				switch(walkState) {
					case Starting:
						walkState = WalkState.Ending;
						break;
					case Walking:
						walkState = WalkState.Ending;
						break;
					case Ending:
						walkState = WalkState.Starting;
						break;
					case Idle:
						walkState = WalkState.Starting;
						break;
				}
			} else {
				walkState = WalkState.Walking;
			}
			
			if(walkState == WalkState.Idle) {
				setDirection(nextPos.dir);	
			}
			else if(walkState == WalkState.Starting) 
			{
				// Starting stretches the segment to the full gap between positions and keeps the
				// true walk time, so the avatar idles first and arrives at the end of the gap.
				interpolationMark = interpolationTime;
				interpolationTime = Properties.mule.timeBetweenPositions;
			} else {
				setDirection(ActorSprite.Direction.get(nextPos.x - currentPos.x, nextPos.y - currentPos.y));
				startWalking();
			}
		}
		
		float tween = 1f;		
		switch(walkState) {
			case Starting:
				// Example: timeBetweenPositions 0.1 and mark 0.04 keep tween below 0 (held at 0,
				// no walking) until the accumulator reaches 0.06, then it runs from 0 to 1 by 0.1.
				tween = 1f + (interpolationAccumulator - interpolationTime) / interpolationMark;
				if(tween < 0f) {
					tween = 0f;
				} else {
					setDirection(ActorSprite.Direction.get(nextPos.x - currentPos.x, nextPos.y - currentPos.y));					
					startWalking();
				}				
				break;
			case Walking:				
				// tween is the elapsed fraction of the segment; for Ending it reaches 1 after the
				// short walk time, when the loop starts the next segment.
				tween = interpolationAccumulator / interpolationTime;				
				startWalking();
				break;
			case Ending:
				tween = interpolationAccumulator / interpolationTime;				
				startWalking();
				break;
			// tween stays 1, so the avatar sits on nextPos.
			case Idle:				
				break;
		}		
		
		// An overshooting fraction is clamped to the target and the walk animation stops.
		if(tween > 1f) {
			logger.severe("Remote avatar interpolation is more than 1.0");
			tween = 1f;
			stopWalking();
		}
		
		setPosition(((1f-tween) * currentPos.x) + (tween * nextPos.x), ((1f-tween) * currentPos.y) + (tween * nextPos.y));
		// Time advances after placing, so the first frame of a segment draws it at its
		// carried-over fraction.
		interpolationAccumulator += Properties.mule.delta;				
	}
	
	
	/**
	 * Refuses positions from a frame older than the newest accepted one, but accepts the same
	 * frame again: after frame 12, frame 11 returns false and another frame 12 is queued.
	 */
	public boolean addPosition(Avatar.Position pos) {
		if(lastReceivedFrame > pos.frame)
		{
			return false;
		}
		positions.add(pos);
		lastReceivedFrame = pos.frame;
		
		// Drop the oldest position when the buffer is full
		if(positions.size() == MAX_NUM_POSITIONS) {
			logger.warning("Filled avatar position buffer");
			positions.poll();
		}
		return true;		
	}
	
	public int getNumPositions() {
		return positions.size();
	}
	
	public float getMovingSpeed() {
		if(inShop) return shopSpeed;
		return landSpeed;
	}
	
	public float getDiagonalMovingSpeed() {
		if(inShop) return shopDiagonalSpeed;
		return landDiagonalSpeed;
	}
	
	
	public Vec2 getDirectionVector() {
		return directionVector;
	}
	
	
	/**
	 * Stops remote playback and returns to buffering; the avatar stays where it was last placed.
	 */
	public void clearPositions() {		 				
		stopWalking();
		currentPos = null;
		nextPos = null;
		positions.clear();
		
		bufferingPositions = true;
	}
	
	public void startWalking() {
		getSprite().setIdle(false);
	}
	
	public void stopWalking() {
		getSprite().setIdle(true);
		directionVector.set(0, 0);
	}
	
	public boolean isWalking() {
		return !getSprite().isIdle();
	}
	
	@Override
	public boolean isInShop() {
		return inShop;
	}

	public void setInShop(boolean inShop) {
		this.inShop = inShop;
		if(inShop)		
		{
			setGeometry(inShopGeometry);
		}
		else
		{
			setGeometry(outOfShopGeometry);
		}
	}
	
	public Mule getMule() {
		return mule;
	}
	
	void setMule(Mule mule) {
		this.mule = mule;
	}
	
	public AssayBot getAssayBot() {
		return assayBot;
	}
	
	public void setAssayBot(AssayBot assayBot) {
		this.assayBot = assayBot;
	}

	public int getColorIndex() {
		return colorIndex;
	}	
	
	public Race getRace() {
		return race;
	}
	
	public long getSendPositionFrame(){
		return sendPositionFrame;
	}

	public void setSendPositionFrame(long sendPositionFrame) {		
		this.sendPositionFrame = sendPositionFrame;
	}
	
}
