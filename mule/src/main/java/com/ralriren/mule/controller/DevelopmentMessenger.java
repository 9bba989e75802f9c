package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.view.View;

import java.util.logging.Logger;

/**
 * Messenger for the development version of MULE.
 * Uses in game messages.
 */
public class DevelopmentMessenger
{

    /**
     * Used for logging
     */
    private static Logger logger = Logger.getLogger("mule");

    /**
     * Creates a new messenger
     */
    public DevelopmentMessenger()
    {
    }

    /**
     * @param view The current view
     * @param controller the controller
     * @param player the player who has gambled
     * @param money the amount of money the player has won in the pub
     */
    public void gamble(final View view, final GameController controller, final Player player, final int money)
    {
        // The "%s" is replaced by the player name in showMessage. For example, money 150 gives
        // "<name> won $150 in the pub".
        showMessage(view, player, "%s won $" + money + " in the pub");
    }

    /**
     * @param view The current view
     * @param controller the controller
     * @param player the player who has assayed for crystite
     * @param quantity the amount of crystite found (0, 1, 2, 3, 4)
     */
    public void assay(final View view, final GameController controller, final Player player, final int quantity)
    {
        final String resource = Resource.Crystite.getName();
        // Only quantities 0 through 4 produce a message, so callers must stay within that range.
        String msg = null;
        if (quantity == 0)
        {
            msg = "No " + resource + " found";
        }
        else if (quantity == 1)
        {
            msg = "Found Low amounts of " + resource;
        }
        else if (quantity == 2)
        {
            msg = "Found Medium amounts of " + resource;
        }
        else if (quantity == 3)
        {
            msg = "Found High amounts of " + resource;
        }
        else if (quantity == 4)
        {
            msg = "Found Very High amounts of " + resource;
        }
        showMessage(view, player, msg);
    }

    /**
     * @param view The current view
     * @param controller the controller
     * @param player the player who caught the wampus
     * @param money the amount of money won from the wampus
     */
    public void wampusCaught(final View view, final GameController controller, final Player player, final int money)
    {
        showMessage(view, player, "%s caught the Mountain Wampus and got $" + money);
    }

    /**
     * Outputs a message to the terminal in the Development build.
     * @param view The current view
     * @param player the player who the event is associated with
     * @param msg the message to show, %s will be replaced by the player name
     */
    private void showMessage(final View view, final Player player, final String msg)
    {
        // Replace %s with the name of the player
        String realmsg = msg.replace("%s", player.getName());
        // The message is tinted with the player's colour index and stays visible for
        // developmentMessageLife.
        view.setTerminalMessage(realmsg, player.getColorIndex(), Properties.mule.developmentMessageLife);
        logger.info(realmsg);
    }

}
