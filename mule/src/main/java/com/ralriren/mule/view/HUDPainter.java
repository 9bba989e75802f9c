/*
 * Draws the terminal-style HUD frame and the bottom row of player panels plus a store panel, in an
 * in-game form and a lobby form. The constructor builds the frame strips, recolored resource icons
 * and indicator lights once. draw and drawLobby then place the panels at fixed pixel offsets. The
 * setters change how indicator lights are chosen on later draw calls.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;
import com.ralriren.mule.model.Shop;

import java.util.Collection;
import java.util.HashMap;

import org.newdawn.slick.BigImage;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.SpriteSheet;
import org.newdawn.slick.util.MaskUtil;

public class HUDPainter {
    private Graphics graphics;
    private Blinker blinker;
    private BigImage background; 
    private Image[] backgroundParts;
    private Image[] hudlights;
    
    private Image[][] resourceIcons;
    private boolean hudlightsAlwaysVisible;
    private boolean hudlightsInvert;
    private Resource resourceHighlight;

    public HUDPainter(Graphics graphics, Blinker blinker) throws SlickException, MuleException {
        this.graphics = graphics;
        this.blinker = blinker;
        background = new BigImage("images/terminal.png", Image.FILTER_NEAREST);
        // Four border strips cut from the 640-wide image: a 640x10 top, two 10x362 side columns
        // and a 640x110 bottom from y=370. draw paints only these, leaving the area inside the
        // frame to whatever was drawn there.
        backgroundParts = new BigImage[4];
        backgroundParts[0] = background.getSubImage(0, 0, 640, 10);
        backgroundParts[1] = background.getSubImage(630, 10, 10, 362);
        backgroundParts[2] = background.getSubImage(0, 370, 640, 110);
        backgroundParts[3] = background.getSubImage(0, 10, 10, 362);

        PaletteImage source = new PaletteImage("images/hud_resource_icons2.png");
        Color[][] avatarColors = ViewProperties.get().avatarColors;
        resourceIcons = new Image[avatarColors.length][];
        // One icon row per avatar color, made by recoloring the palette image; entry 0 serves the
        // store and uses a fixed two-color map instead of avatarColors[0].
        for (int i = 0; i < avatarColors.length; i++) {
            final Color[] map;
            // an extra palette entry used for the store
            if (i == 0) {
                map = new Color[] { new Color(0xFF0000FF), new Color(0xFFBB4101) };
            } else {
                map = avatarColors[i];
            }

            Image icons = source.createImage(map);
            // Icons are 14x14, and the first five cells of the sheet's top row are taken.
            SpriteSheet ss = new SpriteSheet(icons, 14, 14);
            resourceIcons[i] = new Image[5];
            for (int j = 0; j < resourceIcons[i].length; j++) {
                resourceIcons[i][j] = ss.getSubImage(j, 0);
            }
        }

        final SpriteSheet lightsSheet = new SpriteSheet("images/hudlights.png", 42, 10);
        hudlights = new Image[avatarColors.length];
        // Lights start at color index 1 and use sheet row i-1, so hudlights[0] stays null and only
        // color indices from 1 up have a light image.
        for (int i = 1; i < avatarColors.length; i++) {
            hudlights[i] = lightsSheet.getSprite(0, i - 1);
        }
        hudlightsAlwaysVisible = false;
    }

    public void draw(Collection<Player> playersPlaying, Player currentPlayer, Shop shop, int mouseRegion) {
        // draw background
        backgroundParts[0].draw(0, 0);
        backgroundParts[1].draw(630, 10);
        backgroundParts[2].draw(0, 370);
        backgroundParts[3].draw(0, 10);
        
        View.TextStyle textStyle = View.TextStyle.HUD;

        // draw player panels
        int x = 8 + 105;
        int y = 0 + 387;
        for (Player player: playersPlaying) {            
            int colorIndex = player.getColorIndex();

            // Panels start at x=113 and step 104 pixels per player index; for example, player
            // index 2 gets playerHudX = 113 + 208 = 321, with text centered at 372.
            final int playerHudX = x + player.getPlayerIndex() * 104;

            // draw resources
            resourceIcons[colorIndex][1].draw(playerHudX + 9, y + 48);
            resourceIcons[colorIndex][2].draw(playerHudX + 9, y + 68);
            resourceIcons[colorIndex][0].draw(playerHudX + 50, y + 48);
            resourceIcons[colorIndex][3].draw(playerHudX + 50, y + 68);

            final Color color = ViewProperties.get().getAvatarMainColor(colorIndex);
            textStyle.printCentered(player.getHudName(), color, playerHudX + 51, y + 8);
            textStyle.printCentered("$" + player.getMoney(), color, playerHudX + 51, y + 28);
            textStyle.print("" + player.getSmithore(), color, playerHudX + 25, y + 48);
            textStyle.print("" + player.getFood(), color, playerHudX + 25, y + 68);
            textStyle.print("" + player.getCrystite(), color, playerHudX + 67, y + 48);
            textStyle.print("" + player.getEnergy(), color, playerHudX + 67, y + 68);

            // Normally a player who has continued shows a steady light and the others blink with
            // the blinker. When inverted, only players who have not continued are lit.
            // hudlightsAlwaysVisible forces the light on in both modes.
            boolean lightOn = hudlightsAlwaysVisible;
            if (hudlightsInvert) {
                lightOn |= !player.isContinue();
            } else {
                lightOn |= player.isContinue() || blinker.isVisible();                
            }
            if (lightOn) {
                hudlights[player.getColorIndex()].draw(playerHudX + 30, y - 5);
            }
        }
        
        // draw shop
        final int shopX = 529;
        final int shopY = 387;
        resourceIcons[0][1].draw(shopX + 9, shopY + 48);
        resourceIcons[0][2].draw(shopX + 9, shopY + 68);
        resourceIcons[0][4].draw(shopX + 50, shopY + 48);
        resourceIcons[0][3].draw(shopX + 50, shopY + 68);

        textStyle.printCentered("Store", shopX + 51, shopY + 8);
        textStyle.print("" + shop.getSmithore(), shopX + 25, shopY + 48);
        textStyle.print("" + shop.getFood(), shopX + 25, shopY + 68);
        textStyle.print("" + shop.numMules(), shopX + 67, shopY + 48);
        textStyle.print("" + shop.getEnergy(), shopX + 67, shopY + 68);        
    }    
    
    public void drawLobby(Collection<Player> playersPlaying, HashMap<Integer, Boolean> ready, int currentUserNumber, boolean showAdd) {
        // Masking the inner 624x364 rectangle makes the full background draw only outside it, so
        // the play area stays visible. resetMask at the end removes the mask so later drawing is
        // not clipped.
        MaskUtil.defineMask();
        graphics.fillRect(8, 8, 624, 364);
        MaskUtil.finishDefineMask();
        MaskUtil.drawOffMask();
        background.draw(0, 0);

        View.TextStyle textStyle = View.TextStyle.HUD;
    
        // draw player panels
        int x = 8 + 105;
        int y = 0 + 387;
        for (Player player: playersPlaying) {
            final int playerHudX = x + player.getPlayerIndex() * 104;
            // The ready map is keyed by user number; a player without an entry falls back to
            // isContinue().
            Boolean b = ready.get(player.getUserNumber());
            boolean r = b == null ? player.isContinue() : b;
            
            final Color color = ViewProperties.get().getAvatarMainColor(player.getColorIndex());
            textStyle.printCentered(player.getHudName(), color, playerHudX + 51, y + 8);
            if (r) {
                textStyle.printCentered("Ready", color, playerHudX + 51, y + 46);
            } else {
                textStyle.printCentered("Press", color, playerHudX + 51, y + 46);
                textStyle.printCentered("Button", color, playerHudX + 51, y + 64);
            }
        }
        
        // draw button legend in the shop panel
        final int shopX = 529;
        final int shopY = 387;
        textStyle.printCentered("Buttons", shopX + 51, shopY + 10);
        // The legend letters match the J, U and A bindings that GameInput sets up.
        textStyle.print("J", shopX + 13, shopY + 28);
        textStyle.print("Join", shopX + 13 + 22, shopY + 28);
        textStyle.print("U", shopX + 13, shopY + 28 + 18);
        textStyle.print("Unjoin", shopX + 13 + 22, shopY + 28 + 18);
        if (showAdd) {
            textStyle.print("A", shopX + 13, shopY + 28 + 18 + 18);
            textStyle.print("Add A.I.", shopX + 13 + 22, shopY + 28 + 18 + 18);
        }
        
        // In the lobby every listed player's light is drawn steadily, whatever the light settings
        // are.
        for (Player player: playersPlaying) {
            final int playerHudX = x + player.getPlayerIndex() * 104;
            hudlights[player.getColorIndex()].draw(playerHudX + 30, y - 5);
        }

        MaskUtil.resetMask();
    }

    public void setLightsAlwaysVisible(boolean hudlightsAlwaysVisible) {
        this.hudlightsAlwaysVisible = hudlightsAlwaysVisible;
    }
    
    public void setInvertLights(boolean invert) {
        hudlightsInvert = invert;
    }
    
    public void setResourceHighlight(Resource resource) {
        resourceHighlight = resource;
    }

}
