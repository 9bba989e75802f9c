/*
 * Draws the matchmaking lobby: a background with a door, player avatars standing at fixed slots
 * and, for spectators, a sign with a stats column per player. Once startOutro opens the door, each
 * update call moves every avatar toward the door, first sideways and then upward while fading.
 * When all avatars are done, an outro timer starts and, when it runs out, calls finished on each
 * registered listener. The caller must call update every frame and draw or drawPlayers to render.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.ai.AIPlayerController;
import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Spectator;
import com.ralriren.mule.model.UserStatistics;
import com.ralriren.mule.model.util.Timer;
import com.ralriren.mule.model.util.Vec2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.newdawn.slick.Animation;
import org.newdawn.slick.Color;
import org.newdawn.slick.SlickException;

/**
 * Draws matchmaking screen.
 */
public class LobbyPainter3 {
	private MuleImage background;
	private Animation doorIdle;
	private Animation doorOpening;
	/**
	 * Sprites in the order they were added, which is also the order they are drawn in.
	 */
	private ArrayList<PlayerSprite> players;

	/** x,y offset */
	private static final int[] BACKGROUND_OFFSET = { 8, 8 };
	/** offset within background */
	private static final int[] SIGN_OFFSET = { 36, 225 };
	/** position within background */
	private static final int[][] PLAYER_POS = { { 157, 196 }, { 261, 196 }, { 365, 196 }, { 469, 196 } };
	/**
	 * Shifts the centered text column right of the slot x, e.g. index 0 gives 8 + 157 + 10 = 175.
	 */
	private static final int PLAYER_TEXT_OFFSET = 10;
	/**
	 * Walk target in background coordinates: sprites line up on x = 317, then climb to y = 140.
	 */
	private static final int[] DOOR_POS = { 317, 140 };

	private View.TextStyle style = View.TextStyle.HUD;
	/**
	 * Set only by startOutro; it picks the door animation and enables the walking logic in update.
	 */
	private boolean openDoor = false;
	/**
	 * Started after all sprites finish, or at once when intros are skipped; its finished callback
	 * is what notifies listeners.
	 */
	private Timer outroTimer;
	private ArrayList<LobbyPainterListener> listeners;

	public LobbyPainter3() throws SlickException {
		background = new MuleImage("images/lobby/matchmake.png");

		AnimatedSprite sprite = new AnimatedSprite("images/lobby/matchmake_door.png", 40, 55);
		doorIdle = sprite.createAnimation(new int[] { 0 }, 1000);
		// Nine frames at 120 ms each; with looping off, the door stays on its last, open frame.
		doorOpening = sprite.createAnimation(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 }, 120);
		doorOpening.setLooping(false);

		players = new ArrayList<PlayerSprite>();
		listeners = new ArrayList<LobbyPainterListener>();

		// The timer's finished hook passes completion on to every listener currently registered.
		outroTimer = new Timer() {

			@Override
			public void finished() {
				for (Iterator<LobbyPainterListener> iterator = listeners.iterator(); iterator.hasNext();) {
					LobbyPainterListener listener = iterator.next();
					listener.finished();
				}
			}
		};
	}

	public void addListener(LobbyPainterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LobbyPainterListener listener) {
		listeners.remove(listener);
	}

	public void draw() {

		int x = BACKGROUND_OFFSET[0];
		int y = BACKGROUND_OFFSET[1];
		background.draw(x, y);

		Animation door = openDoor ? doorOpening : doorIdle;
		// The door is placed relative to the background, at screen position 300, 113 with the
		// default offset.
		door.draw(x + 292, y + 105);
	}

	/**
	 * Sprites are drawn even for non-spectators; only the sign labels and per-player numbers
	 * depend on isSpectator.
	 */
	public void drawPlayers(GameInfo gameInfo, boolean isSpectator) {

		// Draw scoreboard for spectators
		if (isSpectator) {
			int x = BACKGROUND_OFFSET[0] + SIGN_OFFSET[0];
			// Rows are 18 pixels apart, and the player columns below print on the same four rows.
			int y = BACKGROUND_OFFSET[1] + SIGN_OFFSET[1];
			// Print stats
			style.print("PLAYED", x, y + 0); //$NON-NLS-1$
			style.print("WON", x, y + 18); //$NON-NLS-1$
			style.print("RATIO", x, y + 36); //$NON-NLS-1$
			style.print("ABANDONED", x, y + 54); //$NON-NLS-1$
		}

		// Draw players
		for (Iterator<PlayerSprite> iterator = players.iterator(); iterator.hasNext();) {
			PlayerSprite playerSprite = iterator.next();
			playerSprite.draw();

			// Draw player info for spectators
			if (isSpectator) {
				int index = playerSprite.player.getPlayerIndex();
				// Print player info
				int x = BACKGROUND_OFFSET[0] + SIGN_OFFSET[0];
				int y = BACKGROUND_OFFSET[1] + SIGN_OFFSET[1];

				// Get statistics
				String played = "";
				String won = "";
				String ratio = "";
				String abandoned = "";

				// There are three cases: stats for this mode give real numbers; a statistics
				// object with no entry for the mode gives zeros; no statistics at all gives N/A
				// for AI or user id 0 players, and an ellipsis otherwise while the statistics are
				// pending.
				if (playerSprite.player.getStatistics() != null) {
					GameMode mode = gameInfo.getMode();
					UserStatistics.GameModeStatistics stats = playerSprite.player.getStatistics()
							.getGameModeStatistics(mode);

					if (stats != null) {
						played = stats.getGamesFinished() + "";
						won = stats.getGamesWon() + "";
						ratio = stats.getWinPercentage() + "%";
						abandoned = stats.getGamesAbandoned() + "";
					} else {
						played = "0";
						won = "0";
						ratio = "-";
						abandoned = "0";
					}
				} else {
					if (playerSprite.player.getController() instanceof AIPlayerController
							|| playerSprite.player.getUserId() == 0) {
						played = "N/A"; //$NON-NLS-1$
						won = "N/A"; //$NON-NLS-1$
						abandoned = "N/A"; //$NON-NLS-1$
					} else {
						played = "..."; //$NON-NLS-1$
						won = "..."; //$NON-NLS-1$
						abandoned = "..."; //$NON-NLS-1$
					}
				}

				int textOffset = BACKGROUND_OFFSET[0] + PLAYER_POS[index][0] + PLAYER_TEXT_OFFSET;
				// The second entry of the player's avatar color pair tints that player's column.
				Color color = ViewProperties.get().avatarColors[playerSprite.player.getColorIndex()][1];
				style.printCentered(played, color, textOffset, y + 0);
				style.printCentered(won, color, textOffset, y + 18);
				style.printCentered(ratio, color, textOffset, y + 36);
				style.printCentered(abandoned, color, textOffset, y + 54);
			}
		}
	}

	public void drawMasterServerStatus(boolean loggedIn, String status) {
		int x = BACKGROUND_OFFSET[0] + SIGN_OFFSET[0];
		int y = BACKGROUND_OFFSET[1] + SIGN_OFFSET[1];
		// A status string takes precedence over the logged-in flag.
		if (status != null)
			style.print(status, x, y);
		else if (!loggedIn)
			style.print("NOT LOGGED IN", x, y); //$NON-NLS-1$
		else
			style.print("CONNECTING TO MASTER SERVER...", x, y + 72); //$NON-NLS-1$
	}

	public void drawSpectators(Collection<Spectator> spectators, HashMap<Integer, Boolean> chatOnly) {

		// TODO: Draw list of spectators
	}

	/**
	 * Print "CONNECTING" below the player
	 */
	public void printInitUdp(Player player) {
		int index = player.getPlayerIndex();
		// Print player info
		int x = BACKGROUND_OFFSET[0] + PLAYER_POS[index][0] + PLAYER_TEXT_OFFSET;
		int y = BACKGROUND_OFFSET[1] + SIGN_OFFSET[1];
		style.printCentered("CONNECTING", player.getColor(), x, y + 72);
	}

	public void addPlayer(Player player) {
		players.add(new PlayerSprite(player));
	}

	/**
	 * Matches by identity and removes every sprite of that player; iterator.remove avoids a
	 * concurrent modification error during the loop.
	 */
	public void removePlayer(Player player) {
		for (Iterator<PlayerSprite> iterator = players.iterator(); iterator.hasNext();) {
			PlayerSprite playerSprite = iterator.next();
			if (playerSprite.player == player)
				iterator.remove();
		}
	}

	public void startOutro() {

		// Open door
		openDoor = true;
		// Rewinds the door so a repeated outro plays the opening again from its first frame.
		doorOpening.restart();

		// A started timer makes update tick it right away instead of waiting for the walking
		// sprites.
		if (Properties.mule.skipIntro)
			outroTimer.start(0);
	}

	/**
	 * Does nothing until the door opens, so sprites stand still before that.
	 */
	public void update() {

		if (openDoor) {
			if (!outroTimer.isStarted()) {

				// Wait for all sprites to complete
				boolean finished = true;
				// All sprites advance each frame; finished stays true only if every sprite is
				// done, and with no players it is true at once.
				for (Iterator<PlayerSprite> iterator = players.iterator(); iterator.hasNext();) {
					PlayerSprite playerSprite = iterator.next();
					playerSprite.update();
					finished = finished && playerSprite.finished;
				}
				if (finished) {
					outroTimer.start(Properties.mule.matchmakingOutroTime);
				}
			} else {
				// Properties.mule.delta is the per-frame time step used by the timer and by all
				// sprite motion.
				outroTimer.tick(Properties.mule.delta);
			}
		}
	}

	/**
	 * Moves one avatar from its slot to the door in three phases: wait, walk horizontally, then
	 * walk north while fading.
	 */
	private static class PlayerSprite {
		private final Player player;
		private Vec2 pos;
		/**
		 * A private tint; lowering its RGB darkens the sprite toward black while the alpha channel
		 * is left unchanged.
		 */
		private Color color = new Color(Color.white);
		private static final float speed = 110;
		/**
		 * Vertical distance above the target over which the fade runs.
		 */
		private static final float alphaDist = 28;

		private float waitingTime;
		private boolean walkHorizontal = true;
		private boolean finished = false;

		public PlayerSprite(Player player) {
			this.player = player;

			// The avatar is put in shop mode and made to stand facing south before any walking
			// starts.
			getAvatar().setInShop(true);
			getAvatar().setDirection(ActorSprite.Direction.South);
			getAvatar().stopWalking();

			int index = player.getPlayerIndex();
			pos = new Vec2();
			pos.x = PLAYER_POS[index][0];
			pos.y = PLAYER_POS[index][1];

			// Players with even index start walking later
			waitingTime = (index % 2 == 0) ? 0.6f : 0;
		}

		public void draw() {
			// A finished sprite has gone through the door and is no longer drawn.
			if (finished)
				return;
			MuleAnimation sprite = getAvatar().getSprite().getAnimation();
			float xpos = BACKGROUND_OFFSET[0] + pos.x;
			float ypos = BACKGROUND_OFFSET[1] + pos.y;
			// The image is offset so that pos lies 22 pixels right of and 40 below its top-left
			// corner.
			sprite.draw(xpos - 22, ypos - 40, color);
		}

		private void update() {

			float xTarget = DOOR_POS[0];
			float yTarget = DOOR_POS[1];

			if (waitingTime > 0) {
				waitingTime -= Properties.mule.delta;
			} else if (walkHorizontal) {
				// The sign of the remaining distance gives the direction; when it flips after a
				// step the sprite has crossed x = 317, so it snaps there and starts the vertical
				// phase.
				float signum = (float) Math.signum(xTarget - pos.x);
				pos.x += signum * speed * Properties.mule.delta;
				if (signum < 0)
					getAvatar().setDirection(ActorSprite.Direction.West);
				else
					getAvatar().setDirection(ActorSprite.Direction.East);
				getAvatar().startWalking();
				float newSignum = (float) Math.signum(xTarget - pos.x);
				if (signum != newSignum) {
					pos.x = xTarget;
					walkHorizontal = false;
				}
			} else if (!finished) {
				// Moves straight up, assuming the target lies above the slot row (140 is less than
				// 196).
				pos.y -= speed * Properties.mule.delta;
				getAvatar().setDirection(ActorSprite.Direction.North);

				// Fade away
				if (pos.y <= yTarget + alphaDist) {
					// A linear fade: it starts at y = 168, e.g. at y = 154, alphaDelta = 14 and
					// alpha = 0.5, and at y = 140 alpha is 0.
					float alphaDelta = yTarget + alphaDist - pos.y;
					float alpha = 1 - alphaDelta / alphaDist;
					color.b = color.g = color.r = alpha;
				}
				if (pos.y <= yTarget)
					finished = true;
			}
		}

		private Avatar getAvatar() {
			return player.getAvatar();
		}
	}

	/**
	 * Callback for the end of the outro, called from the outro timer.
	 */
	public abstract static class LobbyPainterListener {
		public abstract void finished();
	}
}
