/*
 * Adds view switching on top of the inherited land-auction flow. showAuction and showMap swap
 * between a map view and an auction view and start a play-area transition. update advances that
 * transition and drops it once it is complete. draw paints the current view alone, or both views
 * through the transition while it runs.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.controller.AuctionController;
import com.ralriren.mule.model.AuctionLimits;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.view.AuctionPainter;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;
import com.ralriren.mule.view.Transitionable;

import java.util.logging.Logger;

public class LandAuctionPhase extends AbstractLandAuctionPhase {
    
    private static Logger logger = Logger.getLogger("mule");
    
    private Transitionable prevView;
    
    private Transitionable currentView;
    
    private Transition transition;
    
    public LandAuctionPhase() {
        super(new AuctionController(null, true));
    }
    
    @Override
    public void begin() {
        super.begin();
        
        prevView = null;
        // The phase starts on the map, with no transition running.
        currentView = mapPainter;
        transition = null;
    }
    
    @Override
    public void update(GameInput input) {
        super.update(input);
        
        if(transition != null) {
            transition.update(Properties.mule.delta);
            
            if(transition.isComplete()) {
                transition = null;
            }
        }
    }
    
    @Override
    public void draw() {
        if(transition == null) {
            currentView.draw();
        } else {
            view.drawTransition(transition, prevView, currentView);
        }
    }
    
    @Override
    protected void showAuction() {
        prevView = mapPainter;
        currentView = auctionPainter;
        transition = BlobbyTransition.createPlayAreaTransition();
    }
    
    @Override
    protected void showMap() {
        prevView = auctionPainter;
        currentView = mapPainter;
        transition = BlobbyTransition.createPlayAreaTransition();
    }
    
    Transitionable mapPainter = new Transitionable() {
        public void draw() {
            view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
            
            // Effects are drawn while the buy timer is running; otherwise the auctioned tile is
            // highlighted only until the countdown starts.
            if(showBuyTimer.isStarted()) {
                view.getEffectPainter().draw();
            } else if(!model.getCountdown().isStarted()) {
                view.getMapPainter().drawLandAuction(model.getLandAuction().getAuctionTile());
            }
        }
    };
    
    Transitionable auctionPainter = new Transitionable() {
        public void draw() {
            AuctionLimits currentLimits = model.getAuction().getCurrentLimits();
            
            AuctionPainter painter = view.getAuctionPainter();
            painter.drawAuction(null, model.getRound(), true);
            painter.drawPlayers(model.getPlayersInRankOrder(), currentLimits, false, true, true);
            

            // The bottom price shown is the higher of the minimum bid and the land price, flagged
            // true when the minimum wins; e.g. minimum 150 against land 120 draws 150 with true.
            int minPrice = currentLimits.tickToPrice(currentLimits.minTick);
            int landPrice = model.getLandAuction().getAuctionPrice();
            
            if(minPrice > landPrice) {
                painter.drawBottomPrice(minPrice, true);
            } else {
                painter.drawBottomPrice(landPrice, false);
            }
            
            NetworkTimer countdown = model.getCountdown();
            
            // Until the countdown finishes, the label shows whole seconds only once it has started
            // and is below auctionCountdownTime; otherwise it is blank. After the countdown
            // finishes, the go text replaces it.
            if(!countdown.isFinished()) {
                String label = "";
                
                if(countdown.isStarted()) {
                    if(countdown.getTime() < Properties.mule.auctionCountdownTime) {
                        label = countdown.getTimeAsInteger() + "";
                    }
                }
                
                painter.drawLandAuctionLabel(label);
            } else {
                painter.drawGoText();
            }
            
            painter.drawTimer(model.getPhaseTimer());
        }
    };
}
