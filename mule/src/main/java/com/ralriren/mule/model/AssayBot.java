/*
 * Runs a bot that follows its avatar and, on request, walks to a tile and spins there while a
 * timer runs. assay stores the start and target points, works out the travel time and starts the
 * timer; update then moves or spins the bot, or falls back to following while no assay runs. When
 * the timer finishes, the bot faces back toward its start and the listener given to assay is
 * called once.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.ActorSprite.Direction;

import java.io.Serializable;

public class AssayBot extends FollowActor {

    private static final long serialVersionUID = 1L;

    private Vec2 startPos;
    private Vec2 assayPos;
    private float travelTime;

    private float speed = 120;

    private float spinTimer;
    private Timer assayTimer = new AssayTimer();

    private class AssayTimer extends Timer implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public strictfp void finished() {

            Direction direction = Direction.get(startPos.x - assayPos.x, startPos.y - assayPos.y);
            AssayBot.this.setDirection(direction);

            // The listener is cleared after its call, so one assay notifies it only once.
            if (assayListener != null) {
                assayListener.finished();
                assayListener = null;
            }
        }
    }

    public interface AssayListener {

        public void finished();
    }

    /**
     * Transient, so a bot read from a stream has no listener until assay is called again.
     */
    private transient AssayListener assayListener;

    public AssayBot(Avatar avatar) {
        super(avatar, 22);
        createSprites();
        clearPositions();

        startPos = new Vec2();
        assayPos = new Vec2();
    }

    public strictfp void createSprites() {
        setSmallSprite(ActorSprite.createAssayBot(false));
        setBigSprite(ActorSprite.createAssayBot(true));
        setDirection(ActorSprite.Direction.South);
    }

    // Starts assaying the given tile: the bot moves next to the tile's center and spins there until the timer finishes.
    public strictfp void assay(PlanetTile tile, AssayListener assayListener) {

        startPos.set(position);
        assayPos.set(tile.getCenter());
        assayPos.x += 20;
        assayPos.y -= 9;

        Direction direction = Direction.get(assayPos.x - startPos.x, assayPos.y - startPos.y);
        // A distance of 60 at speed 120 gives a travelTime of 0.5, in the same units as the
        // timer's time.
        travelTime = assayPos.distance(startPos) / speed;

        setDirection(direction);
        // Zero makes the first spin step happen on the first update after the travel phase.
        spinTimer = 0;

        this.assayListener = assayListener;
        assayTimer.start(Properties.mule.assayTime);
    }

    public strictfp boolean isAssaying() {
        return assayTimer.isStarted() && !assayTimer.isFinished();
    }

    public strictfp void stopAssay() {
        assayTimer.reset();
        getColor().a = 1;
    }

    public strictfp void update() {
        if (isAssaying()) {

            assayTimer.tick(Properties.mule.delta);

            float fraction = 1f;
            float time = assayTimer.getTime();
            float total = assayTimer.getTotal();
            // The travel phase is measured back from total: with total 4 and travelTime 1, time
            // 3.5 gives fraction 0.5, and once time drops to 3 or below the bot spins at full
            // fraction.
            if (time > total - travelTime) {
                fraction = (total - time) / travelTime;
            } else {
                spinTimer -= Properties.mule.delta;
                if (spinTimer <= 0) {
                    switch (getDirection()) {
                        case North:
                            setDirection(Direction.East);
                            break;
                        case South:
                            setDirection(Direction.West);
                            break;
                        case East:
                            setDirection(Direction.South);
                            break;
                        case West:
                            setDirection(Direction.North);
                            break;
                    }
                    // Adding rather than assigning keeps steps 0.05 apart on average when a frame
                    // overshoots the timer.
                    spinTimer += 0.05f;
                }

                if (time < 0.5f) {
                    // Over the last 0.5 of time the alpha follows it, e.g. time 0.25 gives alpha
                    // 0.5; stopAssay sets it back to 1.
                    getColor().a = time / 0.5f;
                }
            }

            // Linear blend from startPos at fraction 0 to assayPos at fraction 1.
            position.x = assayPos.x * fraction + startPos.x * (1 - fraction);
            position.y = assayPos.y * fraction + startPos.y * (1 - fraction);
        } else {
            updateFollow();
        }
    }
}
