/*
 * Draws the reconnect overlay: a translucent black panel, a centred title, and one row per recent
 * user in that user's colour, with "Ready" beside each user whose user number is in the ready
 * list. A separate call prints a status line or countdown near the bottom of the panel. All
 * positions are fixed offsets from xPos/yPos.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.User;

import java.util.ArrayList;
import java.util.Collection;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public class ReconnectPainter {

	private Graphics graphics;
	private Color background;
	private View.TextStyle titleStyle;
	private View.TextStyle textStyle;
	private int xPos = 110;
	private int yPos = 72;
		
	public ReconnectPainter(Graphics g) {
		graphics = g;		
		background = new Color(0, 0, 0, 0.6f);
		titleStyle = View.TextStyle.BIG;
		textStyle = View.TextStyle.DEBUG;
	}
	
	public void draw(Collection<User> recentUsers, ArrayList<Integer> readyPlayers) {
		graphics.setColor(background);
		graphics.fillRect(xPos, yPos, 419, 236);
		titleStyle.printCentered("Reconnect", Color.white, 320, yPos + 20);

		int i = 0;
		for (User user : recentUsers) {
			// Rows are 20 px apart and start 60 px below the panel top, so the third user (i = 2)
			// is drawn at y = 72 + 60 + 40 = 172.
			int y = yPos + 60 + i*20;
			Color color = user.getColor();
			boolean ready = readyPlayers.contains(user.getUserNumber());
			textStyle.print(user.getName(), color, xPos + 30, y);
			if (ready) {
				textStyle.print("Ready", color, xPos + 330, y);
			}
			i++;
		}
	}
	
	public void drawStatusTimer(String text, float time) {
		// Turns the seconds left into a countdown that rounds up. For example, 2.5 shows 3, while
		// 2.0 shows 2 because 1.9999 truncates to 1; a time of 0 shows 1.
		drawStatus(text + (1 + (int)(time - 0.0001f)));
	}
	
	public void drawStatus(String text) {
		textStyle.printCentered(text, 320, yPos + 200);
	}
}
