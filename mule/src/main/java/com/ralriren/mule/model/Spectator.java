/*
 * Wraps a copied User as a non-playing watcher and gives it a placeholder Player, created at
 * construction and marked ready whenever the spectator's ready flag is set.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.view.ViewProperties;

/**
 * A user who watches the game without playing.
 */
public class Spectator extends User {
    private static final long serialVersionUID = 4226552407769393160L;
    
    /** Placeholder player standing in for the spectator */
    private Player myDummyPlayer;

    public Spectator(User parent) {
        super(parent);
        myDummyPlayer = Player.createDummyPlayer();
        
    }
    
    @Override
    public String toString() {
        return "(S" + getUserNumber() + ") " + getName();
    }

    @Override
    public int getColorIndex() {
        // Uses the last index of the avatar color table, so every spectator gets that final color.
        return ViewProperties.get().avatarMainAWTColors.length - 1;
    }
    
    @Override
    public void setReady(boolean ready) {
        super.setReady(ready);
        // The placeholder is set ready on every call, even when ready is false.
        myDummyPlayer.setReady(true);
    }
    
    public Player getDummyPlayer() {
        return myDummyPlayer;
    }
    
    public boolean isSpectator() {
        return true;
    }
}
