/*
 * Plays the colonial ship landing in the first round and its takeoff in later rounds, and sets the
 * shop tile's identifiers for each case. update advances the intro painter until it reports the
 * animation complete, then chooses the next phase and sends a ready message for every local user.
 * A flag keeps that hand-off from repeating while the animation stays complete.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.IntroPainter;
import com.ralriren.mule.view.Transition;

public class IntroPhase extends PhaseController {
    
    /**
     * True only in the first round; it chooses landing over takeoff throughout the phase.
     */
    private boolean shipIsEntering;
    
    /**
     * Stops goToNextPhase from resending ready messages on later updates.
     */
    private boolean goingToNextPhase;
    
    @Override
    public void begin() {
        shipIsEntering = model.getRound() == Properties.mule.firstRound;
        goingToNextPhase = false;
        
        if(shipIsEntering) {
            if(model.getGameInfo().getMode() == GameMode.TOURNAMENT) {
                view.setTerminalMessage("Landing on Planet Irata sector " + model.getGameInfo().getCoordinateString());
            } else {
                view.setTerminalMessage(model.getGameInfo().getCodeName() + " - Simulated Landing on Planet Irata");
            }
            
            view.getIntroPainter().startLanding();
            
            // During landing on a river map, the shop tile and the tile below it (posY + 1) are
            // set to River, with second arguments 1 and 2. Without a river, the shop tile shows as
            // Plain.
            if(model.getGameInfo().isRiver()) {
                PlanetTile shopTile = model.getMap().getShopTile();
                PlanetTile tile = model.getMap().getTile(shopTile.getPosX(), shopTile.getPosY() + 1);
                
                shopTile.setIdentifier(PlanetTile.PlanetTileType.River.identifier, 1);
                tile.setIdentifier(PlanetTile.PlanetTileType.River.identifier, 2);
            } else {
                model.getMap().getShopTile().setIdentifier(PlanetTile.PlanetTileType.Plain.identifier, 0);
            }
        } else {
            PlanetTile shopTile = model.getMap().getShopTile();
            // In takeoff rounds the shop tile is restored to Shop, and on river maps the tile
            // below goes back to River with 0.
            shopTile.setIdentifier(PlanetTile.PlanetTileType.Shop.identifier, 0);
            
            if(model.getGameInfo().isRiver()) {
                model.getMap().getTile(shopTile.getPosX(), shopTile.getPosY() + 1)
                        .setIdentifier(PlanetTile.PlanetTileType.River.identifier, 0);
            }
            
            view.setTerminalMessage("The Colonial Ship will be back in " + model.getGameInfo().getLastRound() + " months");
            view.getIntroPainter().startTakeoff();
        }
    }
    
    @Override
    public void draw() {
        view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
        view.getIntroPainter().draw();
    }
    
    @Override
    public Transition end() {
        view.fadeTitle();
        
        if(shipIsEntering) {
            // Only the landing hands over through a play-area transition.
            return BlobbyTransition.createPlayAreaTransition();
        } else {
            return null;
        }
    }
    
    @Override
    public void timerFinished(NetworkTimer timer) {
    }
    
    @Override
    public void update(GameInput input) {
        IntroPainter introPainter = view.getIntroPainter();
        introPainter.update();
        
        if(shipIsEntering) {
            if(introPainter.isLandingComplete()) {
                goToNextPhase();
            }
        } else {
            if(introPainter.isTakeoffComplete()) {
                goToNextPhase();
            }
        }
    }
    
    private void goToNextPhase() {
        if(!goingToNextPhase) {
            if(shipIsEntering) {
                view.fadeTitle();
                
                model.setNextPhase(Phase.SUMMARY);
            } else {
                // After takeoff: HIRE if hiring is enabled, else LAND_GRANT for single-development
                // games, else LAND_RUSH.
                if(Properties.mule.enableHiring) {
                    model.setNextPhase(Phase.HIRE);
                } else if(model.getGameInfo().isSingleDevelopment()) {
                    model.setNextPhase(Phase.LAND_GRANT);
                } else {
                    model.setNextPhase(Phase.LAND_RUSH);
                }
            }
            
            for(User user : model.getLocalUsers()) {
                user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
            }
            
            goingToNextPhase = true;
        }
    }
}
