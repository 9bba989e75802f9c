/*
 * Animates and draws one vertical bar per player for a single resource, plus an optional red
 * critical-level line. Callers run begin, then targetCurrentResources, then update once per frame
 * until isAdjustingResourceBars turns false, drawing along the way. Each bar stores its height in
 * pixels at six per unit and converts back to whole units for amounts. end clears the bars, and
 * begin must follow before the next collection.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;

import java.util.ArrayList;
import java.util.Collection;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

public class CollectionPainter {

	private Graphics graphics;
	private Resource resource;
	
	private final int xPos = ViewProperties.get().mapOffsetX;
	private final int yPos = ViewProperties.get().mapOffsetY;
	/**
	 * Bar baseline is 259 pixels below the map's top offset.
	 */
	private final int bottomPos = yPos + 259;
	private final Color criticalLineColor = new Color(.8f, 0f, 0f);
	private ArrayList<ResourceBar> resourceBars;
	private boolean adjustingBars;
	
	public CollectionPainter(Graphics graphics) {
		this.graphics = graphics;
		
		resourceBars = new ArrayList<ResourceBar>();
	}
	
	public void begin(Collection<Player> players, Resource resource) {
		this.resource = resource;
		
		for (Player player : players) {
			resourceBars.add(new ResourceBar(player, resource));
		}
		
		adjustingBars = false;
	}
	
	public void targetCurrentResources() {
		for (ResourceBar resourceBar : resourceBars) {
			resourceBar.setTarget(resourceBar.player.getResource(resource));
		}
		
		adjustingBars = true;
	}
	
	public boolean isAdjustingResourceBars() {
		return adjustingBars;
	}
	
	public void update() {
		// Stays true while any bar still moved during this call, so callers can wait for every bar
		// to settle.
		adjustingBars = false;
		
		for (ResourceBar resourceBar : resourceBars) {
			if (resourceBar.update()) {
				adjustingBars = true;
			}
		}
	}
	
	public void updateDisplayAmounts() {
		for (ResourceBar resourceBar: resourceBars) {
			resourceBar.updateDisplayAmount();
		}
	}
	
	public void draw(GameModel model, boolean drawCritical) {
		// The local copy shadows the field and lifts the drawing baseline 27 pixels.
		int bottomPos = this.bottomPos - 27;
		for (ResourceBar resourceBar : resourceBars) {
			int playerIndex = resourceBar.player.getPlayerIndex();
			// Columns sit 104 pixels apart, starting 121 pixels right of the map edge.
			int xPos = this.xPos + 121 + playerIndex * 104;
			
			int colorIndex = resourceBar.player.getColorIndex();
			Color[] colors = ViewProperties.get().avatarColors[colorIndex];
			Color edgeColor = colors[9];
			Color fillColor = colors[3];
			
			int height = Math.min(resourceBar.getIntHeight(), 159);
			if (height > 0) {
				graphics.setColor(edgeColor);
				// The edge rectangle is one pixel larger on every side than the fill drawn over
				// it.
				graphics.fillRect(xPos, bottomPos - height - 1, 21, height + 2);
				graphics.setColor(fillColor);
				graphics.fillRect(xPos + 1, bottomPos - height, 19, height);
			}
			
			if (drawCritical) {
				int critical = Math.round(resourceBar.player.getResourceCritical(resource, model) * 6);
				// One wrap only: 30 units gives 180 pixels, which draws at 21 pixels.
				if (critical > 159) {
					critical -= 159;
				}
				// Negative critical values draw no line.
				if (critical >= 0) {
					graphics.setColor(criticalLineColor);
					graphics.fillRect(xPos - 5, bottomPos - critical - 1, 31, 2);
				}
			}
		}
	}
	
	public void drawDisplayAmount(AuctionPainter auctionPainter) {
		for (ResourceBar resourceBar : resourceBars) {
			String amountString = "" + resourceBar.getDisplayAmount();
			auctionPainter.drawDisplay(resourceBar.player, amountString, -1);
		}
	}
	
	public int getAmount(Player player) {
		for (ResourceBar resourceBar : resourceBars) {
			if (resourceBar.player == player) {
				return resourceBar.getAmount();
			}
		}
		// -1 means the player has no bar in this collection.
		return -1;
	}
	
	/**
	 * begin appends without clearing, so this must run between collections.
	 */
	public void end() {
		resourceBars.clear();
	}
	
	private static class ResourceBar {
		private static final float UNIT_SIZE = 6f;
		/**
		 * Pixels moved per update, scaled by the frame delta.
		 */
		private static final float SPEED = 25;
		
		private Player player;
		private float height;
		private float target;
		private int displayAmount;
		
		public ResourceBar(Player player, Resource resource) {
			this.player = player;
			// The bar starts at the amount held before usage: 4 held and 2 used gives 36 pixels.
			height = (player.getResource(resource) + player.getUsage(resource)) * UNIT_SIZE;
			target = height;
			displayAmount = getAmount();
		}
		
		public boolean update() {
			if (target > height) {
				height += SPEED * Properties.mule.delta;
				// Clamping stops the bar from overshooting, so it settles exactly on the target.
				if (height > target) {
					height = target;
				}
				
				return true;
			}
			else if (target < height) {
				height -= SPEED * Properties.mule.delta;
				if (height < target) {
					height = target;
				}
				
				return true;
			}
			
			return false;
		}
		
		public void updateDisplayAmount() {
			displayAmount = getAmount();
		}
		
		public void setTarget(int amount) {
			target = amount * UNIT_SIZE;
		}
		
		public int getIntHeight() {
			return Math.round(height);
		}
		
		public int getAmount() {
			// Rounds to the nearest unit, so a half-moved bar reports an in-between amount.
			return Math.round(height / UNIT_SIZE);
		}
		
		public int getDisplayAmount() {
			return displayAmount;
		}
	}
}
