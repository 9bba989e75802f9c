package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * Animated summary screen: players walking into a lineup at game end.
 */
public class SummaryPainter3 {
	
	/** Logger */
	private Logger logger = Logger.getLogger("mule");
	
	/** Graphics */
	private Graphics graphics;
	
	/** Actor painter */
	private ActorPainter actorPainter;
	
	/** Background */
	private MuleImage background;
	
	/** Player sprites */
	private ArrayList<PlayerSprite> players;
	
	/** Started */
	private boolean started;
	
	/** Finished */
	private boolean finished;
	
	/** Text to display for winner */
	private String winText;
	
	/** Text to display for how to toggle map */
	private String toggleMapText;
	
	/** Listeners */
	private ArrayList<SummaryListener> listeners;

	/**
	 * Constructor.
	 * 
	 * @param graphics graphics
	 * @param actorPainter actor painter
	 * @throws SlickException on error
	 */
	public SummaryPainter3(Graphics graphics, ActorPainter actorPainter) throws SlickException {
		this.graphics = graphics;
		this.actorPainter = actorPainter;
	
		this.background = new MuleImage("images/summary.png");
		this.listeners = new ArrayList<SummaryListener>();
		this.players = new ArrayList<PlayerSprite>(4);
		this.winText = null;
		this.toggleMapText = null;
	}
	
	/**
	 * Adds a listener.
	 * 
	 * @param listener listener
	 */
	public void addListener(SummaryListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Removes a listener.
	 * 
	 * @param listener listener
	 */
	public void removeListener(SummaryListener listener) {
		this.listeners.remove(listener);
	}

	
	/**
	 * Starts the summary animation for the given players.
	 * 
	 * @param players players
	 */
	public void start(ArrayList<Player> players) {
		// A sprite list left over from a start without a matching stop is logged and dropped, so
		// old and new sprites never share the lineup.
		if (!this.players.isEmpty()) {
			logger.severe("Player sprites not empty at start of summary animation.");
			this.players.clear();
		}
		
		for (int i = 0; i < players.size(); i++) {
			// The list index sets both the starting x and the lineup slot, so player order decides
			// who stands where.
			PlayerSprite sprite = new PlayerSprite(players.get(i), i);
			this.players.add(sprite);
		}
		
		this.started = true;
		this.finished = false;
	}
	
	/**
	 * @return true if the summary animation has finished, false otherwise
	 */
	public boolean isSummaryFinished() {
		return this.finished;
	}

	
	/**
	 * Has the given player cheer.
	 * 
	 * @param player player
	 * @param winText win text to display
	 */
	public void setWinner(Player player, String winText) {
		// Let cheer
		for (PlayerSprite sprite : this.players) {
			// Players are matched by reference, not by equals.
			if (sprite.player == player) {
				sprite.setCheering(true);
			}
		}
		this.winText = winText;
	}
	
	/**
	 * Show the toggle map text.
	 */
	public void showToggleMap() {
		this.toggleMapText = "Press Button to Show Colony";
	}

	/**
	 * Update
	 */
	public void update() {
		if (!this.started) return;
		// An empty player list counts as finished, so listeners fire on the first update after
		// start.
		boolean finished = true;
		
		// Update sprites
		for (PlayerSprite sprite : this.players) {
			sprite.update();
			
			if (!sprite.finished) {
				finished = false;
			}
		}
		
		// Trigger finish event if all finished
		if (!this.finished && finished) {
			// The flag is set before notifying and only start or stop clears it, so listeners hear
			// summaryFinished once per run.
			this.finished = true;
			for (SummaryListener listener : this.listeners) {
				listener.summaryFinished();
			}
		}

	}
	
	/**
	 * Draw
	 * 
	 * @param totalPoints total map points
	 */
	public void draw(int totalPoints) {
		// Background
		this.background.draw(8f, 8f);
		
		// Players
		for (PlayerSprite sprite : this.players) {
			this.actorPainter.drawActor(sprite.getAvatar(), sprite.pos.x, sprite.pos.y, 1f);
		}

		// Text
		if (this.finished) {
			int x = 8;
			int y = 8;
			
			View.TextStyle textStyle = View.TextStyle.TERMINAL;
			for (int i = 0; i < this.players.size(); i++) {
				int posX = x + 200;
				// Rows are 41 apart. For example, row 2 is at 8 + 118 + 82 = 208.
				int posY = y + 118 + i*41;
				Player player = this.players.get(i).player;
				Color color = textStyle.color;
				player.getColor();
				
				int landPoints = player.getLandPoints();
				int goodsPoints = player.getGoodsPoints();
				// The colony column is land points plus goods points.
				int colPoints = landPoints + goodsPoints;
				
				Player p = player;
				textStyle.printRight("" + p.getMoney(), color, posX+0, posY);
				textStyle.printRight("" + p.getOwnedTiles().size(), color, posX+105, posY);
				textStyle.printRight("" + colPoints, color, posX+210, posY);
				textStyle.printRight("" + p.getPoints(), color, posX+315, posY);
			}
			
			// Total points
			Color color = textStyle.color;
			// x is 8 + 200 + 315 = 523, the same right edge as each player's points column.
			textStyle.printRight("" + totalPoints, color, x+200 + 315, y+282);
			
			// Who won
			if (this.winText != null) {
				textStyle.printCentered(winText, 320, 48);
			}
			
			// How to toggle map
			if (this.toggleMapText != null) {
				textStyle.printCentered(toggleMapText, 320, 326);
			}
		}
	}
	
	/**
	 * Stops
	 */
	public void stop() {
		this.players.clear();
		
		this.started = false;
		this.finished = false;
	}
	
	/**
	 * Player sprite
	 */
	private static class PlayerSprite {
		/** Player */
		private final Player player;
		/** Current position */
		private Vec2 pos;
		/** End Y */
		private float endY;
		
		/** Start position of lineup */
		private static final Vec2 lineupStart = new Vec2(55, 95);
		/** Spacing */
		private static final float lineupSpacing = 46;
		/** Speed */
		private static final float speed = 30 * 4;
		
		/** Finished */
		private boolean finished = false;
		/** Cheering */
		private boolean cheering = false;
		/** Cheer jump speed */
		private float jumpSpeed;
		
		/**
		 * Constructor.
		 * 
		 * @param player player
		 * @param index position in the lineup
		 */
		public PlayerSprite(Player player, int index) {
			this.player = player;
			
			this.pos = new Vec2();
			// Sprites start off screen to the right, 110 apart. Index 0 starts at 650 and index 3
			// at 980, so later players reach the lineup later.
			this.pos.x = 650 + 110*index;
			this.pos.y = 285;
			// For example, index 2 stops at 95 + 46 * 2 = 187.
			this.endY = lineupStart.y + lineupSpacing * index;
			
			getAvatar().setInShop(true);
			getAvatar().startWalking();
			getAvatar().setDirection(ActorSprite.Direction.West);
		}
		
		/**
		 * Update
		 */
		private void update() {
			// The sprite walks west to x 55, then up toward endY, then cheers. It is finished only
			// after reaching endY, and cheering continues after that.
			if (this.pos.x > lineupStart.x) {
				this.pos.x -= speed * Properties.mule.delta;
				if (this.pos.x <= lineupStart.x) {
					getAvatar().setDirection(ActorSprite.Direction.North);
					this.pos.x = lineupStart.x;
				}
			}
			else if (this.pos.y > this.endY) {
				this.pos.y -= speed * Properties.mule.delta;
				if (this.pos.y <= this.endY) {
					getAvatar().setDirection(ActorSprite.Direction.South);
					getAvatar().stopWalking();
					this.pos.y = this.endY;
					this.finished = true;
				}
			}
			else if (this.cheering) {
				// Positive speed moves down. While the sprite is held on the ground, gravity keeps
				// raising the speed. Once it passes 400, the sprite launches upward at -200, so it
				// hops about every 1 + 400/600 delta units.
				if (this.jumpSpeed > 400) {
					this.jumpSpeed = -200;
				}
				
				this.jumpSpeed += 600 * Properties.mule.delta;
				this.pos.y += this.jumpSpeed * Properties.mule.delta;
				// Landing is clamped so a jump never ends below the lineup slot.
				if (this.pos.y > this.endY) {
					this.pos.y = this.endY;
				}
			}
		}
		
		/**
		 * Sets cheering to true/false.
		 * 
		 * @param cheer cheering
		 */
		private void setCheering(boolean cheer) {
			this.cheering = cheer;
			// Starting from zero makes the first hop wait for the speed to build past 400.
			this.jumpSpeed = 0;
		}
		
		/**
		 * @return avatar
		 */
		private Avatar getAvatar() {
			return this.player.getAvatar();
		}
	}
	
	
	/**
	 * Summary listener.
	 */
	public static class SummaryListener {
		/**
		 * Override to receive events.
		 */
		public void summaryFinished() {}
	}
	
}
