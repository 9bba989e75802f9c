package com.ralriren.mule.view;

import java.util.ArrayList;

import org.lwjgl.Sys;
import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.Renderable;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.util.Log;

/**
 * An utility class to draw animations using sprite sheets
 */
public class MuleAnimation implements Renderable {

    /**
     * The list of frames
     */
    private ArrayList frames = new ArrayList();
    /**
     * The index of the current frame
     */
    private int currentFrame = -1;
    /**
     * The time left until the frame shall change next
     */
    private long nextChange = 0;
    /**
     * True if the animation is stopped
     */
    private boolean stopped = false;
    /**
     * The time left for the current frame
     */
    private long timeLeft;
    /**
     * The speed multiplier for the animation
     */
    private float speed = 1.0f;

    /**
     * The frame index to stop at
     */
    private int stopAt = -2;

    /**
     * The last timer reading
     */
    private long lastUpdate;
    /**
     * True if this is the first update of the animation
     */
    private boolean firstUpdate = true;
    /**
     * True if we should auto update the animation
     */
    private boolean autoUpdate = true;

    /**
     * The current direction we're playing frames in
     */
    private int direction = 1;
    /**
     * True if we should play frames in reverse once we reach the end
     */
    private boolean pingPong;
    /**
     * True if we should loop the animation
     */
    private boolean loop = true;
    
    /**
     * Create a new animation from a set of images
     *
     * @param spriteSheet The spriteSheet to generate from
     * @param spriteSheetIndices The list of sprite sheet indices of the sprite sheet image we want to flash through
     * @param duration The duration to display each frame
     * @param autoUpdate True if the animation should update itself without the
     * update method being called
     */
    public MuleAnimation(SpriteSheet spriteSheet, int[] spriteSheetIndices, int duration, boolean autoUpdate) {
        // Each index selects a column in row 0 of the sheet. It is kept in the frame so
        // setSpriteSheet can swap images later.
        for (int i = 0; i < spriteSheetIndices.length; i++) {
            addFrame(spriteSheet.getSprite(spriteSheetIndices[i], 0), spriteSheetIndices[i], duration);
        }
        this.autoUpdate = autoUpdate;
    }
    
    /**
     * Replaces the sprite sheet image and the duration for every frame
     *
     * @param spriteSheet The spriteSheet to generate from
     * @param duration The new duration of every frame
     */
    protected void setSpriteSheet(SpriteSheet spriteSheet, int duration) {
        for (int i = 0; i < frames.size(); i++) {
            Frame frame = (Frame) frames.get(i);
            frame.duration = duration;
            frame.image = spriteSheet.getSprite(frame.spriteSheetIndex, 0);
        }
    }

    /**
     * Indicate whether the animation updates itself
     *
     * @param auto True if the animation updates itself
     */
    public void setAutoUpdate(boolean auto) {
        autoUpdate = auto;
    }
    
    /**
     * Set whether the animation reverses its direction at the first and last frame
     */
    public void setPingPong(boolean ping) {
        pingPong = ping;
    }
    
     /**
     * Check whether the animation stopped
     *
     * @return True if the animation stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Sets the speed of the animation
     *
     * @param speed The speed of the animation
     */
    public void setSpeed(float speed) {
        if (speed > 0) {
            // Rescales the time left on the current frame. For example, 100 ms left at speed 1
            // becomes 50 ms at speed 2. Speeds of zero or below are ignored, which keeps every
            // division by speed away from zero.
            nextChange = (long) (nextChange * this.speed / speed);
            this.speed = speed;
        }
    }

    /**
     * Gets the speed of the animation
     *
     * @return Speed The speed of the animation
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Stops the animation
     */
    public void stop() {
        if (frames.size() == 0) {
            return;
        }

        // The time left on the current frame is saved so start() can resume from it. An empty
        // animation is left untouched.
        timeLeft = nextChange;
        stopped = true;
    }

    /**
     * Start the animation
     */
    public void start() {
        if (!stopped) {
            return;
        }
        if (frames.size() == 0) {
            return;
        }

        stopped = false;
        nextChange = timeLeft;
    }

    /**
     * Restart the animation
     */
    public void restart() {
        // Running or stopped, it rewinds to frame 0 with that frame's full duration.
        if (frames.size() == 0) {
            return;
        }

        stopped = false;
        currentFrame = 0;
        nextChange = (int) (((Frame) frames.get(0)).duration / speed);
    }
    
    /**
     * Adds an image to the animation with the specified duration (milliseconds)
     *
     * @param frame The image to add to the animation
     * @param spriteSheetIndex The index of the image in the sprite sheet
     * @param duration The time to display this frame for
     */
    public void addFrame(Image frame, int spriteSheetIndex, int duration) {
        // A zero duration would add nothing to nextChange in nextFrame, so its catch-up loop could
        // never bring the timer back above zero.
        if (duration == 0) {
            Log.error("Invalid duration: " + duration);
            throw new RuntimeException("Invalid duration: " + duration);
        }
        // Only the first frame seeds the timer. Later frames start their own time when they become
        // current.
        if (frames.isEmpty()) {
            nextChange = (int) (duration / speed);
        }
        
        frames.add(new Frame(frame, spriteSheetIndex, duration));
        
        // Every add rewinds to frame 0. Before any frame is added currentFrame is -1, so getWidth,
        // getHeight and getCurrentFrame need at least one frame.
        currentFrame = 0;
    }

    /**
     * @see org.newdawn.slick.Renderable#draw()
     */
    public void draw() {
        draw(0, 0);
    }

    /**
     * Draw the animation at a specified location
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     */
    public void draw(float x, float y) {
        draw(x, y, getWidth(), getHeight());
    }

    /**
     * Draw the animation at a specified location
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     * @param color The color to draw
     */
    public void draw(float x, float y, Color color) {
        draw(x, y, getWidth(), getHeight(), color);
    }

    /**
     * Draw the animation at a specified location with the specified scaling
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     * @param width The width to draw the image
     * @param height The height to draw the image
     */
    public void draw(float x, float y, float width, float height) {
        draw(x, y, width, height, Color.white);
    }

    /**
     * Draw the animation at a specified location with the specified scaling
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     * @param width The width to draw the image
     * @param height The height to draw the image
     * @param color The color to draw
     */
    public void draw(float x, float y, float width, float height, Color color) {
        if (frames.size() == 0) {
            return;
        }
        
        if (autoUpdate) {
            long time = getTime();
            long delta = time - lastUpdate;
            
            // Before the first update lastUpdate is 0, so the raw delta would be the whole system
            // time. The first update counts as no time passing.
            if (firstUpdate) {
                delta = 0;
                firstUpdate = false;
            }
            
            lastUpdate = time;
            // Auto update uses wall-clock time measured here, so frame timing does not depend on
            // how often draw is called.
            nextFrame(delta);
        }
        
        ((Frame) frames.get(currentFrame)).image.draw(x, y, width, height, color);
    }
    
    /**
     * Gets the width of the animation in pixels
     *
     * @return The width in pixels
     */
    public int getWidth() {
        return ((Frame) frames.get(currentFrame)).image.getWidth();
    }
    
    /**
     * Gets the height of the animation in pixels
     *
     * @return The height in pixels
     */
    public int getHeight() {
        return ((Frame) frames.get(currentFrame)).image.getHeight();
    }
    
    /**
     * Draw the animation at a specified location with the specified scaling
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     * @param width The width to draw the image
     * @param height The height to draw the image
     */
    public void drawFlash(float x, float y, float width, float height) {
        drawFlash(x, y, width, height, Color.white);
    }

    /**
     * Draw the animation at a specified location with the specified scaling
     *
     * @param x The x position to draw the animation at
     * @param y The y position to draw the animation at
     * @param width The width to draw the image
     * @param height The height to draw the image
     * @param col The colour to draw in
     */
    public void drawFlash(float x, float y, float width, float height, Color col) {
        if (frames.size() == 0) {
            return;
        }

        if (autoUpdate) {
            long time = getTime();
            long delta = time - lastUpdate;
            
            if (firstUpdate) {
                delta = 0;
                firstUpdate = false;
            }
            
            lastUpdate = time;
            nextFrame(delta);
        }
        ((Frame) frames.get(currentFrame)).image.drawFlash(x, y, width, height, col);
    }

    /**
     * Update the animation
     */
    public void updateNoDraw() {
        if (autoUpdate) {
            long time = getTime();
            long delta = time - lastUpdate;

            if (firstUpdate) {
                delta = 0;
                firstUpdate = false;
            }

            lastUpdate = time;
            nextFrame(delta);
        }
    }

    /**
     * Update the animation by a specified amount
     *
     * @param delta
     *            The amount to update the animation by
     */
    public void update(long delta) {
        nextFrame(delta);
    }

    /**
     * Get the current frame index being displayed
     *
     * @return The current frame index being displayed
     */
    public int getFrame() {
        return currentFrame;
    }
    
    /**
     * Set the frame index we want to display
     *
     * @param index
     *            The index of the frame to display
     */
    public void setCurrentFrame(int index) {
        // The index is used as given by draw and getWidth, so it must lie between 0 and the frame
        // count minus one.
        currentFrame = index;
    }

    /**
     * Get the image that represents a particular frame in the animation
     *
     * @param index The index of the frame image to retrieve
     * @return The image that is used on the given frame of the animation
     */
    public Image getImage(int index) {
        return ((Frame) frames.get(index)).image;
    }

    /**
     * Get the number of frames in this animation
     *
     * @return The number of frames in this animation
     */
    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Get the image that is used on the current from of the animation
     *
     * @return The image that is used on the current from of the animation
     */
    public Image getCurrentFrame() {
        return ((Frame) frames.get(currentFrame)).image;
    }
    
    /**
     * Moves on through frame list
     *
     * @param delta The time that has elapsed since the last update
     */
    private void nextFrame(long delta) {
        if (stopped) {
            return;
        }
        if (frames.size() == 0) {
            return;
        }
        
        nextChange -= delta;
        // When one delta spans several frames this loop advances through all of them, and the
        // overshoot carries into the next frame. For example, with 100 ms frames, 20 ms left and a
        // delta of 250, nextChange goes -230, -130, -30, 70: three frames advance and 70 ms
        // remain.
        while (nextChange < 0 && !stopped) {
            // The stop frame is checked before stepping, so the animation halts showing that frame
            // once its time runs out. The default of -2 matches no index.
            if (currentFrame == stopAt) {
                stopped = true;
                break;
            }
            
            // Without looping or ping-pong, the animation stops on the last frame.
            if (currentFrame == (frames.size() - 1) && !loop && !pingPong) {
                stopped = true;
                break;
            }
            
            currentFrame = (currentFrame + direction) % frames.size();
            
            if (pingPong) {
                // Direction flips on arriving at either end, so the next step heads back. The
                // modulo above wraps forward steps past the last frame to 0.
                if (currentFrame == 0 || currentFrame == (frames.size() - 1)) {
                    direction = -direction;
                }
            }
            
            // The frame duration is divided by speed and truncated to whole milliseconds.
            int inc = (int) (((Frame) frames.get(currentFrame)).duration / speed);
            nextChange = nextChange + inc;
        }
    }

    /**
     * Set looping mode for the animation
     *
     * @param loop True if we should loop the animation
     */
    public void setLooping(boolean loop) {
        this.loop = loop;
    }
    
    /**
     * Get the system time
     *
     * @return The system time in milliseconds
     */
    private long getTime() {
        // Timer ticks are converted to milliseconds. Multiplying before dividing keeps sub-second
        // precision.
        return Sys.getTime() * 1000 / Sys.getTimerResolution();
    }
    
    /**
     * Set the frame at which the animation should stop
     *
     * @param index The index of the frame at which the animation should stop
     */
    public void stopAt(int index) {
        stopAt = index;
    }
    
    /**
     * Get the duration to be shown for one of the frame of animation
     *
     * @param index The index of the animation frame
     * @return The number of milliseconds to show the animation frame
     */
    public int getDuration(int index) {
        return ((Frame) frames.get(index)).duration;
    }

    /**
     * Set the duration to be shown for one of the frame of animation
     *
     * @param index The index of the animation frame
     * @param duration The number of milliseconds to show the animation frame
     */
    public void setDuration(int index, int duration) {
        ((Frame) frames.get(index)).duration = duration;
    }

    /**
     * Get the duration to be shown for each of the frames of animation.
     *
     * @return duration The number of milliseconds to show a frame.
     */
    public int[] getDurations() {
        int[] durations = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            durations[i] = getDuration(i);
        }
        return durations;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String ret = "[Animation (" + frames.size() + ") ";
        for (int i = 0; i < frames.size(); i++) {
            Frame frame = (Frame) frames.get(i);
            ret += frame.duration + ",";
        }
        ret += "]";
        
        return ret;
    }

    /**
     * A single frame
     *
     */
    private class Frame {

        /**
         * The image to be displayed
         */
        public Image image;
        
        /**
         * The index of the image in the sprite sheet
         */
        private int spriteSheetIndex;
        
        /**
         * The duration to display the image
         */
        public int duration;

        /**
         * Create a new frame
         *
         * @param image The image to be displayed
         * @param spriteSheetIndex The index of the image in the sprite sheet
         * @param duration The duration to display the image
         */
        public Frame(Image image, int spriteSheetIndex, int duration) {
            this.image = image;
            this.spriteSheetIndex = spriteSheetIndex;
            this.duration = duration;
        }
    }
}
