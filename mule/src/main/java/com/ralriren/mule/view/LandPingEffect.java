/*
 * Draws a ping image at a map position in an avatar color, growing from zero scale while it fades
 * out. initialize must load the shared image before any ping is drawn.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/** @invar landPing != null; */
public class LandPingEffect extends Effect {
    private float scale;
    private float posX, posY;
    private Color color;

    private static Image landPing;
    
    public static void initialize() throws SlickException {
        landPing = new Image("images/land_ping.png");
    }
    
    public LandPingEffect(int colorIndex, float x, float y) {
        posX = ViewProperties.get().mapOffsetX + x;
        posY = ViewProperties.get().mapOffsetY + y + 1;
        color = new Color(ViewProperties.get().getAvatarMainColor(colorIndex));
        
        // ping grows from nothing while fading out
        scale = 0.0f;
    }    

    @Override
    public void update() {
        // Alpha falls 2 per unit of delta while scale grows 3.5, so a ping ends after 0.5 units at
        // about 1.75 scale. Clamping alpha to exactly 0 lets isFinished compare with ==.
        scale += 3.5f * Properties.mule.delta;
        color.a -= 2.0f * Properties.mule.delta;
        if (color.a < 0.0f) color.a = 0.0f;
    }

    @Override
    public void draw() {
        if (color.a > 0.0f) {
            // Offsetting by half the scaled size keeps the ping centered on its position as it
            // grows.
            float x = posX - scale * (landPing.getWidth() / 2);
            float y = posY - scale * (landPing.getHeight() / 2);
            landPing.draw(x, y, scale, color);
        }
    }

    @Override
    public boolean isFinished() {
        return color.a == 0.0f;
    }

}
