/*
 * Draws the overlay shown after catching the mountain wampus: a black panel with a title, a cave
 * picture, and either the reward text with a prompt or the menu items with the selected one in
 * white. It also draws one frame of the player's large avatar sprite facing north onto the panel.
 * All positions are fixed pixel offsets from the panel's top-left corner.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.controller.WampusMenu;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

/**
 * Specialized drawing of menus
 */
public class MenuPainter {
	private Image wampusCave;
	private Graphics graphics;
	private View.TextStyle style = View.TextStyle.HUD;


	public MenuPainter(Graphics graphics) throws SlickException {
		this.graphics = graphics;

		wampusCave = new MuleImage("images/wumpus/wumpus_cave.png");
	}

	public void drawWampusMenu(WampusMenu menu) {

		// A hidden menu draws nothing.
		if(!menu.isVisible())
			return;

		int x = 158;
		int y = 49;

		int menuWidth = 324;
		int menuHeight = 288;

		int tx = x + 2;
		int ty = y + 21;

		graphics.setColor(Color.black);
		graphics.fillRect(x, y, menuWidth, menuHeight);

		String resultText = menu.getRewardText();

		// x+162 is half of menuWidth (324), so the title is centred on the panel.
		style.printCentered("YOU CAUGHT THE MOUNTAIN WAMPUS", x+162, y+3);

		if(resultText != null) {
			if(menu.getSelection() == 0)
				wampusCave.draw(tx, ty);
			else
				wampusCave.draw(tx, ty);
			style.print(resultText, x+38, y+248);
			style.print("PRESS BUTTON TO CONTINUE", x+38, y+248+20);
		} else {
			wampusCave.draw(tx, ty);
			WampusMenu.MenuItem selectedItem = menu.getSelectedItem();
			int mx = x + 38;
			int my = y + 249;
			// Items are listed 20 pixels apart, starting 249 pixels below the panel top.
			for(WampusMenu.MenuItem item : menu.getItems()) {
				if(item == selectedItem)
					style.print(item.getText(), Color.white, mx, my);
				else
					style.print(item.getText(), mx, my);
				my += 20;
			}
		}

		int pX = x+207;
		int pY = y+170;
		menu.getPlayer().getAvatar().getBigSprite().getAnimation(ActorSprite.Direction.North, false).getImage(2).draw(pX, pY);
		// Sets the shared Graphics colour back to white, because the panel fill above left it
		// black.
		graphics.setColor(Color.white);
	}
}
