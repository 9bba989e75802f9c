/*
 * Defines a step-driven animation contract and three scripted scenes that move Sprite objects
 * across a fixed stage. A caller invokes begin once to set each sprite's frames, frame duration
 * and start position. It then calls update with the elapsed time and draw with a Graphics context
 * until isCompleted returns true. Every update moves sprites by a fixed number of pixels per call,
 * so the speed on screen depends on how often update runs. Delta is only passed on to each
 * Sprite's own update.
 */
package com.ralriren.mule.frame;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Random;

public abstract class Animation {

	public abstract void begin();

	public abstract void draw(Graphics g);

	public abstract boolean isCompleted();

	public abstract void update(int delta);

	public static class Parade
					extends Animation {

		private int[]	walkLeftFrames	= { 17, 18, 19, 20, 21, 22, 23, 24 };
		private ArrayList<Sprite>	avatars;

		public Parade(ArrayList<Sprite> avatars)
		{
			this.avatars = avatars;
		}

		@Override
		public void begin()
		{
			for(int i = 0; i < avatars.size(); i++){
				Sprite img = avatars.get(i);
				img.duration = 80;
				img.setFrames(walkLeftFrames);
				// Avatars start off the right edge in a row spaced 100 pixels apart, for example
				// the third at x = 800. The last one in the list is therefore furthest right.
				img.setPos(600 + (100 * i), 140);
			}
		}

		@Override
		public void draw(Graphics g)
		{
			for(Sprite sp : avatars){
				sp.draw(g);
			}

		}

		@Override
		public boolean isCompleted()
		{
			// Only the last avatar is tested: it starts furthest right and all avatars move at the
			// same rate, so it is the last to pass -70. An empty list makes get(-1) throw.
			return avatars.get(avatars.size() - 1).x < -70;
		}

		@Override
		public void update(int delta)
		{
			for(Sprite sp : avatars){
				// Moves one pixel left per call, whatever the value of delta.
				sp.x--;
				sp.update(delta);
			}
		}
	}

	public static class WalkingMule
					extends Animation {

		private int[]	muleWalkRight	= { 9, 10, 9, 11 };
		private Sprite	mule;

		public WalkingMule(Sprite mule)
		{
			this.mule = mule;
		}

		@Override
		public void begin()
		{
			mule.setFrames(muleWalkRight);
			mule.setPos(-70, 110);
			mule.duration = 180;
		}

		@Override
		public void draw(Graphics g)
		{
			mule.draw(g);
		}

		@Override
		public boolean isCompleted()
		{
			// The mule starts at x = -70, so it takes 751 update calls to pass 680.
			return mule.x > 680;
		}

		@Override
		public void update(int delta)
		{
			mule.x++;
			mule.update(delta);
		}

	}

	public static class ChaseMule
					extends Animation {

		private int[]	avatarWalkRight	= { 25, 26, 27, 28, 29, 30, 31, 32 };
		private int[]	muleWalkRight	= { 9, 10, 9, 11 };
		private int[]	muleIdleRight	= { 9, 13 };

		/**
		 * Seeded from the clock, so the avatars' vertical offsets differ from run to run.
		 */
		private Random	random			= new Random(System.currentTimeMillis());
		/**
		 * Milliseconds the mule pauses at x = 280. The same value also decides when the avatars
		 * start moving.
		 */
		private int		blinkTime;

		private ArrayList<Sprite>	avatars;
		private Sprite	mule;

		public ChaseMule(ArrayList<Sprite> avatars, Sprite mule)
		{
			this.avatars = avatars;
			this.mule = mule;
		}

		@Override
		public void begin()
		{
			for(int i = 0; i < avatars.size(); i++){
				Sprite img = avatars.get(i);
				img.setFrames(avatarWalkRight);
				// Avatars queue off the left edge 30 pixels apart (-33, -63, -93, and so on), each
				// at a random height from 130 to 149.
				img.setPos(-33 - (30 * i), 130 + random.nextInt(20));
				img.duration = 40;
			}

			mule.setFrames(muleWalkRight);
			mule.setPos(-70, 110);
			mule.duration = 180;
			blinkTime = 1600;
		}

		@Override
		public void draw(Graphics g)
		{
			for(Sprite sp : avatars){
				sp.draw(g);
			}
			mule.draw(g);
		}

		@Override
		public boolean isCompleted()
		{
			// The last avatar starts furthest left and all avatars move at the same speed, so it
			// is the last to pass 665.
			return avatars.get(avatars.size() - 1).x > 665;
		}

		@Override
		public void update(int delta)
		{
			// The mule has three phases. It walks right one pixel per call until x = 280, then
			// idles while blinkTime counts down by delta, then walks on at two pixels per call.
			if(mule.x < 280){
				mule.x++;
				// Switches to the idle frames on the call that arrives at 280. Later calls skip
				// this branch, so the switch happens once.
				if(mule.x >= 280){
					mule.setFrames(muleIdleRight);
					mule.duration = 400;
				}
			}
			else if(blinkTime > 0){
				blinkTime -= delta;
				// Starting from 1600 with a delta of 16, this fires on the 100th idle update. The
				// walk then resumes with a frame duration of 90 instead of 180.
				if(blinkTime <= 0){
					mule.setFrames(muleWalkRight);
					mule.duration = 90;
				}
			}
			else{
				mule.x += 2;
			}

			// The avatars stay frozen, and their frames do not advance, until less than 150 ms of
			// the pause remains. From then on they move three pixels per call, outpacing the
			// mule's two.
			if(blinkTime < 150){
				for(Sprite sp : avatars){
					sp.x += 3;
					sp.update(delta);
				}
			}
			mule.update(delta);
		}
	}

}
