/*
 * Animates the intro ship landing on or taking off from a fixed spot, with thruster flames, dust
 * puffs from fixed points below the engines and a ring of dust from the hull. startLanding or
 * startTakeoff clears the dust, plays the matching sound and puts the ship at its start height.
 * Each update spawns engine dust, moves the ship and ages every particle; draw paints the dust
 * first and the ship on top. The ship's position is unset until a start method runs, so one must
 * be called before draw.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.sound.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.newdawn.slick.Color;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;

/*
 * TODO: dust particles on hull (flat particle system) as it rises up
 * TODO: cracking sound before dust spawns
 * TODO: static for radio
 * TODO: progressive fade out radio chatter
 * TODO: vertical lines on ship on landing/takeoff
 * TODO: shift 3 intro screens down to match 480 height
 * TODO: crop first frame of thrusters? hidden thrusters are easier on the eye on takeoff
 */
public class IntroPainter {   
    private Ship ship;
    
    private SpriteSheet dustSheet;
    /** @invar engineDust.size() > 0; */
    /** @invar for (Dust i: engineDust) i != null; */
    private ArrayList<Dust> engineDust;
    /**
     * Next slot to reuse: engine dust is recycled round-robin, so once the pool wraps the oldest
     * of the 40 particles is respawned.
     */
    private int engineDustIndex = 0;
    /**
     * Per-thruster countdowns to the next engine dust spawn, one for each of the four DUST_OFFSETS
     * points.
     */
    private float engineDustSpawnTimes[];
    
    /** @invar hullDust.size() > 0 */
    /** @invar for (Dust i: hullDust) i != null; */
    private ArrayList<Dust> hullDust;

    private Random random;
    
    private SoundPlayer sound = SoundPlayer.get();
    
    private static final int[][] THRUSTER_OFFSETS = 
            new int[][]{{-4, 93}, {94, 93}, {94, 40}, {-4, 40}};
    private static final int[][] DUST_OFFSETS = 
            new int[][]{{240, 204}, {337, 204}, {337, 151}, {240, 151}};
    /**
     * Ship y runs between -126, off the top where landing starts and takeoff ends, and LANDING_Y;
     * larger y is lower on screen.
     */
    private static final Vec2 SHIP_START_POS = new Vec2(265, -126);
    private static final int LANDING_Y = 141;
    
    public IntroPainter() throws SlickException {
        dustSheet = new SpriteSheet("images/intro/ship_dust.png", 38, 29);
        engineDust = new ArrayList<>();
        hullDust = new ArrayList<>();
        
        final int NUM_ENGINE_DUST = 40;
        for (int i = 0; i < NUM_ENGINE_DUST; i++) {
            engineDust.add(new Dust(dustSheet));
        }
        engineDustSpawnTimes = new float[4];

        final int NUM_HULL_DUST = 15;
        for (int i = 0; i < NUM_HULL_DUST; i++) {
            hullDust.add(new Dust(dustSheet));
        }
        
        ship = new Ship();
        random = new Random();
    }

    public void startLanding() {
        clearDust();
        sound.playShipLanding();
        ship.startLanding();
    }
    
    public void startTakeoff() {
        clearDust();
        sound.playShipTakeoff();
        ship.startTakeoff();
    }
    
    /**
     * True before any start call, and true again only once the wait after touchdown has ended, not
     * at the moment the ship reaches the ground.
     */
    public boolean isLandingComplete() {
        return !ship.landing;
    }
    
    public boolean isTakeoffComplete() {
        return !ship.takeoff;
    }

    private void clearDust() {
        Arrays.fill(engineDustSpawnTimes, 0.0f);
        for (final Dust dust: engineDust) {
            dust.color.a = 0.0f;
        }
        for (final Dust dust: hullDust) {
            dust.color.a = 0.0f;
        }
    }
    
    public void update() {
        // Engine dust spawns only while the thrusters are on and the ship is below y=41. The
        // interval is recomputed at each spawn and grows with height: at y=141 it is 0.2*0.155 =
        // 0.031, and at y=41 it is 0.2*(0.155+1.0) = 0.231.
        if (ship.thrustersOn && ship.pos.y > 41.0f) {
            for (int i = 0; i < 4; i++) {
                engineDustSpawnTimes[i] -= Properties.mule.delta;
                if (engineDustSpawnTimes[i] <= 0.0f) {
                    final float timeScale = 0.20f;
                    engineDustSpawnTimes[i] = 0.155f * timeScale + 0.010f * timeScale * (LANDING_Y - ship.pos.y);
                    engineDust.get(engineDustIndex).spawnEngine(i, ship.pos.y, random);
                    engineDustIndex = (engineDustIndex + 1) % engineDust.size();
                }
            }
        }
        ship.update();
        for (final Dust dust: engineDust) {
            dust.update();
        }
        for (final Dust dust: hullDust) {
            dust.update();
        }
    }
    
    public void draw() {
        for (final Dust dust: engineDust) {
            dust.draw();
        }
        for (final Dust dust: hullDust) {
            dust.draw();
        }
        ship.draw();
    }

    private class Ship {
        private MuleImage shipSprite;
        private AnimatedSprite thrusterSprite;
        
        private Vec2 pos;
        private float waitingTime;
        private boolean landing;
        private boolean takeoff;
        private boolean thrustersOn;
        private boolean spawnedHullDust;
        
        public Ship() throws SlickException {
            /** @invar shipSprite != null; */
            shipSprite = new MuleImage("images/intro/ship.png");
            
            /** @invar thrusterSprite != null; */ 
            thrusterSprite = new AnimatedSprite("images/intro/ship_thrust.png", 21, 39, 50);
        }

        public void startLanding() {
            pos = new Vec2(SHIP_START_POS);
            waitingTime = 0.0f;
            landing = true;
            takeoff = false;
            thrustersOn = true;
            spawnedHullDust = false;
        }

        public void startTakeoff() {
            pos = new Vec2(SHIP_START_POS.x, LANDING_Y);
            waitingTime = 0.0f;
            landing = false;
            takeoff = true;
            thrustersOn = true;
            spawnHullDust();
        }
        
        public void update() {
            // A pending wait takes priority over movement; landing and takeoff are cleared only
            // when it runs out, which is what the completion checks see.
            if (waitingTime > 0.0f) {
                waitingTime -= Properties.mule.delta;
                if (waitingTime <= 0.0f) {
                    waitingTime = 0.0f;
                    landing = false;
                    takeoff = false;
                }
            } else if (landing) {
                final float timeScale = 8.0f;
                final float landDistanceFactor = 0.2f;
                // Speed is 76.8 plus a fifth of the remaining distance, so the ship slows as it
                // nears the ground; from y=-126 it starts at 76.8 + 0.2*267 = 130.2 per unit of
                // delta.
                float speed = 24.0f * 0.40f * timeScale + landDistanceFactor * Math.abs(pos.y - LANDING_Y);
                pos.y += speed * Properties.mule.delta;
                final int spawnY = LANDING_Y - 8;
                // Within 8 pixels of the ground the thrusters cut out and the hull dust ring
                // spawns, only once because of spawnedHullDust.
                if (pos.y > spawnY) {
                    thrustersOn = false;
                    if (!spawnedHullDust) {
                        spawnHullDust();
                    }
                }
                // Clamping to LANDING_Y starts a 4-unit wait before landing counts as complete.
                if (pos.y >= LANDING_Y) {
                    pos.y = LANDING_Y;
                    waitingTime = 4.0f;
                }
            } else if (takeoff) {
                final float timeScale = 8.0f;
                float speed = 3.75f * timeScale;
                final float cutoffY = 111;
                // Below y=111 the base speed of 30 drops by 0.65 per pixel, so the ship lifts
                // slowly and then speeds up; at y=141 the speed is 30 - 19.5 = 10.5.
                if (pos.y > cutoffY) {
                    final float slowFactor = 0.65f;
                    speed -= slowFactor * (pos.y - cutoffY);
                }
                pos.y -= speed * Properties.mule.delta;
                
                // Past the start height the ship is clamped and a 2-unit wait begins; thrustersOn
                // stays set, but no engine dust spawns because y is above 41.
                if (pos.y < SHIP_START_POS.y) {
                    pos.y = SHIP_START_POS.y;
                    waitingTime = 2.0f;
                }
            }
        }
        
        public void draw() {
            if (thrustersOn) {
                // Flames are drawn at fixed offsets from the ship's top-left corner, before the
                // hull so the hull covers them.
                for (final int[] points: THRUSTER_OFFSETS) {
                    thrusterSprite.draw(pos.x + points[0], pos.y + points[1]);
                }
            }
            
            shipSprite.draw(pos.x, pos.y);
        }

        private void spawnHullDust() {
            // The ring is centered 20 pixels below the center of the ship image.
            final float cx = pos.x + shipSprite.getWidth() / 2.0f;
            final float cy = pos.y + shipSprite.getHeight() / 2.0f + 20;
            final int count = hullDust.size();
            for (int i = 0; i < count; i++) {
                hullDust.get(i).spawnHull(cx, cy, i, count, random);
            }
            spawnedHullDust = true;
        }
    }
    
    private static class Dust {
        private AnimatedSprite sprite;
        private Vec2 pos;
        private Vec2 vel;
        private Color color;
        
        public Dust(SpriteSheet dustSheet) throws SlickException {
            sprite = new AnimatedSprite(dustSheet, 100);
            pos = new Vec2(10, 10);
            vel = new Vec2(0, 0);
            color = new Color(1.0f, 1.0f, 1.0f, 0.0f);
        }
        
        /**
         * Engine dust starts at a fixed point for thruster i, not at a point relative to the ship.
         * It flies in a random direction at 20 to 40, with vertical speed squashed by 0.75.
         * Starting alpha fades with height: at y=41 it is 1 - 100/200 = 0.5, and at LANDING_Y or
         * lower it is 1.
         */
        public void spawnEngine(int i, float shipPosY, Random random) {
            pos.set(ViewProperties.get().mapOffsetX + IntroPainter.DUST_OFFSETS[i][0], 
                    ViewProperties.get().mapOffsetY + IntroPainter.DUST_OFFSETS[i][1]);
            final double r = random.nextDouble() * 2 * Math.PI;
            final float s = 20.0f + 20.0f * random.nextFloat();
            vel.x = s * (float)Math.cos(r);
            vel.y = s * (float)Math.sin(r) * 0.75f;
            
            final float fadeFactor = MuleMath.clamp((LANDING_Y - shipPosY) / 200.0f, 0.0f, 1.0f);
            color.a = 1.0f - fadeFactor;
        }

        public void spawnHull(float cx, float cy, int i, int count, Random random) {            
            // Particles are evenly spaced on a radius-20 ring flattened to 0.75 vertically and
            // move outward at 38 to 46; with 15 particles, particle 0 starts 20 right of center
            // and moves straight right.
            final double theta = 2.0 * Math.PI * i / count;
            final float cos = (float)Math.cos(theta);
            final float sin = 0.75f * (float)Math.sin(theta);
            
            final float r = 20.0f;
            pos.set(cx + r * cos, cy + r * sin);
            
            final float s = 38.0f + 8.0f * random.nextFloat();
            vel.x = s * cos;
            vel.y = s * sin;
            
            color.a = 1.0f;
        }

        public void update() {
            // Alpha doubles as the live flag. A full particle fades out after 1.25 units of delta,
            // is clamped to 0 and then stops moving and drawing; clearDust relies on this to
            // deactivate particles.
            if (color.a > 0.0f) {
                color.a -= 0.8f * Properties.mule.delta;
                if (color.a > 0.0f) {
                    pos.x += vel.x * Properties.mule.delta;
                    pos.y += vel.y * Properties.mule.delta;
                } else {
                    color.a = 0.0f;
                }
            }
        }
        
        public void draw() {
            if (color.a > 0.0f) {
                sprite.drawCentered(pos.x, pos.y, color);
            }
        }
    }
}
