package com.ralriren.mule.view;

import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Responsible for drawing a grid cell highlight at the tile location,
 * when in land grant mode.
 * 
 * @invar plotFrame != null;
 * @invar framePos != null;
 */
public class LandGrantPainter {

    /** @invar plotFrame != null; */
    private Image plotFrame;
    /** @invar framePos != null; */
    private Vec2 framePos;
    private boolean frameVisible;    
    
    /**
     * plotFrame is only set by setSkin, which must run before draw.
     */
    public LandGrantPainter() throws SlickException {
        framePos = new Vec2();
    }
    
    void setSkin(MapSkin skin) {       
        plotFrame = skin.getImage("land-grant-frame");
    }
    
    public void moveFrameTo(PlanetTile highlightTile) {
        // Tiles are 64 px, so tile (2, 3) sits 128, 192 px from the map offset.
        framePos.x = ViewProperties.get().mapOffsetX + highlightTile.getPosX() * PlanetTile.SIZE;
        framePos.y = ViewProperties.get().mapOffsetY + highlightTile.getPosY() * PlanetTile.SIZE;
        frameVisible = true;
    }

    public void hideFrame() {
        frameVisible = false;
    }
    private Color graceColor = new Color(1.0f, 1.0f, 1.0f, 0.25f);   
    
    public void draw(boolean landGrabGrace) {
        // During grace, the frame is drawn at quarter alpha.
        final Color color = landGrabGrace? graceColor : Color.white;
        if (frameVisible) {
            plotFrame.draw(framePos.x, framePos.y, color);
        }
    }
}
