package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.controller.GameController;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;

import java.io.IOException;
import java.util.logging.Logger;

import org.newdawn.slick.GameContainer;
import org.newdawn.slick.SlickException;

/**
 * The view part of the game.  Holds the view, the input and the game
 * controller, and drives their update, render and close.
 *
 * @see com.ralriren.mule.controller.GameController
 *
 */
public class MuleGame {
    private static Logger logger = Logger.getLogger("mule");

    private final String title;
    private final GameInput gameInput;
    private GameController gameController;
    private View view;
    private boolean closed;
    
    // Debug info
    private int numUpdates = 0;
    private int numRenders = 0;
    
    /**
     * Creates new MuleGame.  MuleGame should be uninitialized after instantiation.
     * 
     * @param title
     * @throws MuleException 
     */
    public MuleGame(String title) throws MuleException {
        this.title = title;
        // Starts closed; only a completed init clears the flag, so isClosed stays true if init
        // throws.
        this.closed = true;
        this.gameInput = new GameInput();
    }

    /**
     * Initialize the game and its components.  This needs to be called before the game can
     * be rendered.
     * 
     * @param gameContainer
     * @param gameInfo
     * @param userInfo 
     * @param client
     * @throws com.ralriren.mule.MuleException 
     */
    public void init(MuleGameContainer gameContainer, GameInfo gameInfo, UserInfo userInfo, MasterClient client) throws MuleException {
        try {
            // Slick errors are wrapped as MuleException. If the view cannot be built, no model or
            // controller is created.
            view = new View(gameContainer.getGraphics(), gameContainer.isSoundOn());
        } catch (SlickException e) {
            throw new MuleException(e);
        }

        GameModel gameModel = null;
        // A reconnecting user starts the model in the RECONNECT phase instead of CONNECT.
        if (userInfo.isReconnect()) {
                gameModel = new GameModel(Phase.RECONNECT, gameInfo);
        } else {
                gameModel = new GameModel(Phase.CONNECT, gameInfo);
        }

        this.gameController = new GameController(gameModel, view, gameInput, client, userInfo);

        // The debug counters restart with each init.
        numUpdates = 0;
        numRenders = 0;
        closed = false;
    }

    /**
     * Update status of all drawn objects.
     */
    public void update() {
        // Input is polled before the controller runs, so the controller sees this tick's input.
        gameInput.update();
        gameController.update(gameInput);
        numUpdates++;
    }

    /**
     * Update display.
     */
    public void render() {
        gameController.draw();
        numRenders++;
    }

    public void idle() {
        gameController.idle();
    }

    public boolean closeRequested() {
        return gameController.isCloseRequested();
    }

    public String getCloseString() {
        return gameController.getCloseString();
    }

    
    /**
     * Close the game and all of its components.
     */
    public void close() throws IOException {
        // References are cleared after closing, so a second call only sets the flag. The view is
        // closed before the controller.
        closed = true;

        if (view != null) {
            view.close();
        }

        if (gameController != null) {
            gameController.close();
        }

        this.gameController = null;
        this.view = null;
    }

    /**
     * Returns whether or not the game is closed.
     * 
     * @return whether or not the game is closed
     */
    public boolean isClosed() {
        return closed;
    }

    // ===================================================================
    //
    //                      GETTERS and SETTERS
    //
    // ===================================================================

    /** 
     * Returns title or name of game.
     */
    public String getTitle() {
        return title;
    }

    /** 
     * Don't use this method.  Use <code>init(MuleGameContainer, GameInfo, UserInfo, MasterClient)</code>
     * instead.
     * 
     * @deprecated
     */
    public void init(GameContainer container) throws SlickException {
        // Always throws; the four-argument init is the only way to set the game up.
        throw new SlickException("Don't use this init method.");
    }

    /** 
     * Returns View object associated with this game.
     * 
     * @return View of this game
     */
    public View getView() {
        return view;
    }

    /**
     * Returns GameController object associated with this game.
     * 
     * @return GameController used by this game
     */
    public GameController getController() {
        return gameController;
    }

    /**
     * Returns GameInput object for this game.
     * 
     * @return GameInput used for this game
     */
    public GameInput getInput() {
        return gameInput;
    }
}
