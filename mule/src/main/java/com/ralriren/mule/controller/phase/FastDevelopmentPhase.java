/*
 * Runs one player's development turn with the player's AI choosing the moves. On the server, a
 * repeating action timer asks the AI for its next DevelopmentAction. Actions that change the map
 * become a FastDevelopmentMessage sent through the player, and the timer then waits an
 * action-specific delay before asking again. apply carries each message out on the model (pickup,
 * develop, assay, wampus catch, gamble), plays sounds, posts messages and reports completion back
 * to the AI. Gambling stops the development timer and starts a six-second outro timer, which picks
 * the next phase and sends a ready message for each local user.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.ai.AbstractAI;
import com.ralriren.mule.ai.DevelopmentAction;
import com.ralriren.mule.controller.DevelopmentMessenger;
import com.ralriren.mule.model.Actor;
import com.ralriren.mule.model.AssayBot;
import com.ralriren.mule.model.Development;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.ArrayList;
import java.util.logging.Logger;

public class FastDevelopmentPhase extends PhaseController {
    
    private static Logger logger = Logger.getLogger("mule");
    
    private Player player;
    
    private AbstractAI playerAi;
    
    /**
     * Carried across calls to nextAction, so a later PICKUP or DEVELOP message sends whatever
     * resource an earlier GoToOutfitStore or pickup left here; begin resets it to null.
     */
    private Resource resource;
    
    /**
     * Stays -1 until a PlaceMule or Assay action sets it, and is then reused by later messages.
     */
    private int tileX;
    
    private int tileY;
    
    private DevelopmentMessenger developmentMessenger = new DevelopmentMessenger();
    
    private AssayBot assayBot;
    
    /**
     * Scratch list reused by draw each frame; it holds only the assay bot, which may be null, and
     * is cleared right after painting.
     */
    private ArrayList<Actor> actors = new ArrayList<Actor>();
    
    /**
     * Action the AI is currently carrying out; while it is non-null, nextAction asks for nothing
     * new, and actionCompleted clears it.
     */
    private DevelopmentAction nextAction;
    
    @Override
    public void begin() {
        Development development = model.getDevelopment();
        
        // Advances to a player when none is current yet, so getCurrentPlayer below has one to
        // return.
        if(!development.hasCurrentPlayer()) {
            development.nextPlayer();
        }
        
        player = development.getCurrentPlayer();
        player.setGambled(false);
        player.setEnteredShop(false);
        
        // Only the server drives the AI, and there the player's controller is cast to
        // AIPlayerController; elsewhere playerAi stays null, so actionCompleted does nothing.
        if(controller.isServer()) {
            playerAi = ((AIPlayerController)player.getController()).getAi();
        }
        
        nextAction = null;
        resource = null;
        tileX = -1;
        tileY = -1;
        
        model.getDevelopment().getDevelopmentTimer().start(player.getDevelopmentTime());
        model.createWampus();
        
        player.setContinue(true);
        
        view.getMapPainter().setBlinkingPlayer(null);
        view.setTitle("Development #" + model.getRound());
        view.fadeTerminalMessage();
        
        // The first AI decision is requested one second into the phase.
        actionTimer.start(1f);
    }
    
    @Override
    public void draw() {
        view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer());
        
        // assayBot is null except while an assay is running.
        actors.add(assayBot);
        view.getActorPainter().draw(actors);
        actors.clear();
        
        view.getEffectPainter().draw();
        view.getMessagePainter().drawSimpleTitle();
        view.drawTimer(model.getDevelopment().getTimeLeft());
    }
    
    @Override
    public Transition end() {
        player = null;
        playerAi = null;
        nextAction = null;
        
        return null;
    }
    
    @Override
    public void timerFinished(NetworkTimer timer) {
    }
    
    @Override
    public strictfp void apply(TCPMessage.FastDevelopmentMessage message) {
        PlanetTile tile;
        
        switch(message.action) {
            case PICKUP:
                tile = model.getMap().getTile(message.tileX, message.tileY);
                // The tile's factory resource is read before developLand is called on the tile,
                // and is kept for later messages.
                resource = tile.getFactory().getResource();
                
                model.developLand(player, tile);
                model.sellMule(player, false);
                
                SoundPlayer.get().playUnbuild();
                break;
            
            case DEVELOP:
                tile = model.getMap().getTile(message.tileX, message.tileY);
                
                model.buyMule(player, false);
                model.equipMule(player, message.resource, false);
                model.developLand(player, tile);
                
                SoundPlayer.get().playBuild();
                break;
            
            case ASSAY:
                final PlanetTile tile2 = model.getMap().getTile(message.tileX, message.tileY);
                model.buyAssay(player, false);
                
                Vec2 tileCenter = tile2.getCenter();
                
                assayBot = new AssayBot(null);
                assayBot.setPosition(tileCenter.x - 25f, tileCenter.y + 25f);
                // The assay result is computed only when the bot's listener fires. The listener
                // plays a finding sound for a positive result, posts the message, drops the bot
                // and only then calls actionCompleted.
                assayBot.assay(tile2, new AssayBot.AssayListener() {
                    public void finished() {
                        int assay = model.assay(player, tile2, false);
                        
                        if(assay > 0) {
                            SoundPlayer.get().playAssayFinding();
                        }
                        
                        developmentMessenger.assay(view, controller, player, assay);
                        assayBot = null;
                        
                        actionCompleted();
                    }
                });
                
                SoundPlayer.get().playAssay();
                
                // Completion is reported by the assay listener.
                return;
            
            case CATCH_WAMPUS:
                model.getWampus().setCaughtBy(player);
                
                // The reward is asked for with a second argument of 0.
                int wampusReward = model.wampusReward(player, 0);
                SoundPlayer.get().playCatchWampus();
                developmentMessenger.wampusCaught(view, controller, player, wampusReward);
                break;
            
            case GAMBLE:
                // The gamble is given half the player's development time, e.g. 40 gives 20.
                float realTime = 0.5f * player.getDevelopmentTime();
                int gamble = model.gamble(player, realTime, false);
                
                SoundPlayer.get().playPub();
                developmentMessenger.gamble(view, controller, player, gamble);
                
                // Halting the development timer leaves the six-second outro timer as what ends the
                // turn.
                model.getDevelopment().getDevelopmentTimer().stop();
                
                outroTimer.start(6f);
                break;
        }
        
        // Reached by every case except ASSAY, which returns early.
        actionCompleted();
    }
    
    @Override
    public void update(GameInput input) {
        if(assayBot != null) {
            assayBot.update();
        }
        
        // All three timers advance by the same fixed delta per update.
        model.getDevelopment().getDevelopmentTimer().tick(Properties.mule.delta);
        actionTimer.tick(Properties.mule.delta);
        outroTimer.tick(Properties.mule.delta);
    }
    
    /**
     * Compares against the class's simple name, e.g. "Assay" with DevelopmentAction.Assay.class
     * gives true.
     */
    public <T> boolean actionEquals(String action, Class<T> clazz) {
        return getAction(clazz).equals(action);
    }
    
    public <T> String getAction(Class<T> clazz) {
        return clazz.getSimpleName();
    }
    
    /**
     * Returns the seconds the action timer should wait before asking again. It returns 0 while an
     * action is still pending or when the AI offers none, so the timer is restarted with no delay.
     */
    private float nextAction() {
        if(nextAction != null) {
            return 0;
        }
        
        nextAction = playerAi.nextDevelopmentAction(model);
        
        if(nextAction == null) {
            return 0;
        }
        
        TCPMessage.FastDevelopmentMessage.Action action = null;
        float delay = 0f;
        
        logger.info("Next action: " + nextAction);
        
        // Store visits send no message, so action stays null, completion is reported at once and
        // the delay stays 0.
        if(nextAction instanceof DevelopmentAction.GoToMuleStore) {
        } else if(nextAction instanceof DevelopmentAction.GoToOutfitStore) {
            resource = ((DevelopmentAction.GoToOutfitStore)nextAction).getResource();
        } else if(nextAction instanceof DevelopmentAction.PlaceMule) {
            DevelopmentAction.PlaceMule nextAction = (DevelopmentAction.PlaceMule)this.nextAction;
            
            tileX = nextAction.getTile().getPosX();
            tileY = nextAction.getTile().getPosY();
            
            // A PlaceMule with no target resource picks the mule up and clears the remembered
            // resource; otherwise it develops the tile with that resource.
            action = (nextAction.targetResource == null) ? TCPMessage.FastDevelopmentMessage.Action.PICKUP
                    : TCPMessage.FastDevelopmentMessage.Action.DEVELOP;
            
            if(action == TCPMessage.FastDevelopmentMessage.Action.PICKUP) {
                resource = null;
            }
            
            delay = 3f;
        } else if(nextAction instanceof DevelopmentAction.CatchWampus) {
            action = TCPMessage.FastDevelopmentMessage.Action.CATCH_WAMPUS;
            delay = 4f;
        } else if(nextAction instanceof DevelopmentAction.GoToAssayStore) {
        } else if(nextAction instanceof DevelopmentAction.Assay) {
            DevelopmentAction.Assay nextAction = (DevelopmentAction.Assay)this.nextAction;
            
            tileX = nextAction.getTile().getPosX();
            tileY = nextAction.getTile().getPosY();
            action = TCPMessage.FastDevelopmentMessage.Action.ASSAY;
            // The wait covers the assay's running time plus 4 seconds.
            delay = Properties.mule.assayTime + 4f;
        } else if(nextAction instanceof DevelopmentAction.GoToPub) {
            action = TCPMessage.FastDevelopmentMessage.Action.GAMBLE;
            // An infinite delay means the action timer never fires again; the outro timer ends the
            // turn instead.
            delay = Float.POSITIVE_INFINITY;
        } else {
            logger.severe("Unknown AI action: " + nextAction);
        }
        
        // With a message sent, completion comes later, from apply when the message is handled.
        // Without one, completion is reported here.
        if(action != null) {
            TCPMessage.FastDevelopmentMessage message = new TCPMessage.FastDevelopmentMessage(action, resource, tileX, tileY);
            player.send(controller.getClient(), message);
        } else {
            actionCompleted();
        }
        
        return delay;
    }
    
    /**
     * Reports completion to the AI and frees nextAction for the next decision; this only happens
     * where playerAi was set, which is the server.
     */
    private void actionCompleted() {
        if(playerAi != null) {
            playerAi.developmentActionCompleted(model, nextAction);
            nextAction = null;
        }
    }
    
    Timer actionTimer = new Timer() {
        @Override
        public void finished() {
            // Once the player has gambled, the AI is asked for nothing more.
            if(controller.isServer() && !player.hasGambled()) {
                float delay = nextAction();
                actionTimer.start(delay);
            }
        }
    };
    
    Timer assayTimer = new Timer() {
        @Override
        public void finished() {
            SoundPlayer.get().playAssayFinding();
        }
    };
    
    Timer outroTimer = new Timer() {
        @Override
        public void finished() {
            // After the last player the game goes to COLONY_EVENT_A; otherwise it goes to the next
            // player's PLAYER_EVENT.
            if(model.getDevelopment().isLastPlayer()) {
                model.setNextPhase(Phase.COLONY_EVENT_A);
            } else {
                model.setNextPhase(Phase.PLAYER_EVENT);
            }
            
            // Each local user reports ready with the current frame.
            for(User user : model.getLocalUsers()) {
                user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
            }
        }
    };
}
