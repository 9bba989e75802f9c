/*
 * Gives a game character a small and a big sprite, a color and a blink fade. getSprite picks the
 * big sprite while the subclass reports it is in the shop and the small one otherwise, and
 * direction and idle state are read from that sprite, while setDirection turns both sprites so
 * switching between them keeps the facing.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.view.ActorSprite;
import com.ralriren.mule.view.ActorSprite.Direction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.newdawn.slick.Color;

public abstract class Actor extends Collidable {

    private static final long serialVersionUID = 1971969353123470826L;

    /**
     * Transient, like bigSprite, so both are null after deserialization until set again;
     * setDirection needs both to be set.
     */
    private transient ActorSprite smallSprite;

    private transient ActorSprite bigSprite;

    private Color color = new Color(Color.white);

    /**
     * Alpha falls by 3 per unit of summed delta, so a full blink fades out once the deltas add up
     * to 1/3.
     */
    private Blink blink = new Blink(3);

    public void setSmallSprite(ActorSprite smallSprite) {
        this.smallSprite = smallSprite;
    }

    public void setBigSprite(ActorSprite bigSprite) {
        this.bigSprite = bigSprite;
    }

    public abstract boolean isInShop();

    public Direction getDirection() {
        return getSprite().getDirection();
    }

    public void setDirection(Direction direction) {
        smallSprite.setDirection(direction);
        bigSprite.setDirection(direction);
    }

    public boolean isIdle() {
        return getSprite().isIdle();
    }

    public ActorSprite getSprite() {
        if (isInShop()) {
            return bigSprite;
        } else {
            return smallSprite;
        }
    }

    public ActorSprite getBigSprite() {
        return bigSprite;
    }

    public ActorSprite getSmallSprite() {
        return smallSprite;
    }

    public Color getColor() {
        return color;
    }

    // Slick's Color keeps its renderer in a transient field, so a color read from a stream gets a
    // new one before it is drawn.
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        color = new Color(color);
    }

    public Blink getBlink() {
        return blink;
    }

    public static class Blink implements Serializable {

        private static final long serialVersionUID = -511717346352119516L;

        private float speed;

        private float alpha;

        public Blink(float speed) {
            this.speed = speed;
            this.alpha = 0f;
        }

        public void blink() {
            alpha = 1f;
        }

        public void update() {
            if (alpha > 0f) {
                // With speed 3 and delta 0.1 the alpha goes 1, 0.7, 0.4, 0.1, then would reach
                // -0.2 and is clamped to 0, which ends the blink.
                alpha -= speed * Properties.mule.delta;
                if (alpha <= 0f) {
                    alpha = 0f;
                }
            }
        }

        public boolean isBlinking() {
            return alpha > 0f;
        }

        public float getAlpha() {
            return alpha;
        }
    }
}
