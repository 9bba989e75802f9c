package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.model.Hireling;
import com.ralriren.mule.model.HirelingManager;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * TODO make sure the selection frame is being completely drawn out (cut on the right).
 * @invar selectionFrame != null;
 */
public class HirelingPainter {
    
    /** @invar graphics != null; */
    private Graphics graphics;
    /** @invar selectionFrame != null; */
    private ArrayList<Image> selectionFrame;

    /**
     * One frame per avatar color index, mapped from the same source image, so a player's color
     * index selects the frame.
     */
    public HirelingPainter(Graphics graphics) throws SlickException, MuleException {
        this.graphics = graphics;
        selectionFrame = new ArrayList<>();
        
        PaletteImage source = new PaletteImage("images/hire-frame.png");
        for (int i = 0; i < ViewProperties.get().avatarColors.length; i++) {
            final Color[] avatarColors = ViewProperties.get().avatarColors[i];
            selectionFrame.add(source.createImage(avatarColors));
        }        
    }

    /**
     * @pre hirelingManager != null;
     */
    public void drawSelection(HirelingManager hirelingManager, Player player) {
        /* get the hireling that the player wants to buy */
        final Hireling hireling = hirelingManager.getSelectedHireling();

        // The selected hireling is used without a check and must be non-null. Its position is
        // map-relative and the map offset turns it into screen coordinates.
        final Image frame = selectionFrame.get(player.getColorIndex());
        final Vec2 position = hireling.getAvatar().getPosition();
        final float x = ViewProperties.get().mapOffsetX + position.x;
        final float y = ViewProperties.get().mapOffsetY + position.y;
        frame.draw(x - 30, y - 48);
        graphics.setColor(Color.black);
        // The black 260x45 box sits behind both text lines, starting 60 px left of the hireling.
        graphics.fillRect(x - 60, y + 20, 260, 45);
        /* draw the quality rating (speed and bonus specials)... */
        View.TextStyle.TERMINAL.print("Speed " + hireling.getSpeed(), (int)x - 55, (int) y + 25);
        /* ...and a string explaining the bonus */
        View.TextStyle.TERMINAL.print(hireling.getBonusString(), (int) x - 55, (int) y + 45);
        // The color is reset to white so later drawing is not tinted black.
        graphics.setColor(Color.white);
    }
}
