package com.ralriren.mule.model;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.sound.SoundPlayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * The wampus of one development turn. It shows for a while on a mountain plot nobody owns, hides,
 * and shows again elsewhere. The whole schedule is drawn from the model's random source when it
 * is made, and update only looks it up by update number, so every peer sees the same.
 */
public class Wampus implements Serializable {

	private static final long serialVersionUID = 1L;

	// Game seconds, as the development timer counts them.
	private static final float MIN_HIDDEN = 2.0f, MAX_HIDDEN = 5.0f;
	private static final float MIN_SHOWN = 2.5f, MAX_SHOWN = 4.0f;
	// How close (in map pixels, each way) a catch must be; anywhere on its plot when easy.
	private static final float CATCH_DISTANCE = 16;
	private static final float EASY_CATCH_DISTANCE = PlanetTile.SIZE / 2;

	private final PlanetMap map;
	private final int round;
	// Unowned mountain plots.
	private final ArrayList<PlanetTile> mountains = new ArrayList<PlanetTile>();
	// {first update, update after the last, pick of the plot}
	private final ArrayList<long[]> appearances = new ArrayList<long[]>();
	private final Vec2 pos = new Vec2();
	private boolean visible;
	private boolean appeared;
	private boolean dead;
	private Player caughtBy;
	private int announced = -1;

	public Wampus(PlanetMap map, Random random, int round) {
		this.map = map;
		this.round = round;
		for (int y = 0; y < map.getYSize(); y++) {
			for (int x = 0; x < map.getXSize(); x++) {
				PlanetTile tile = map.getTile(x, y);
				PlanetTile.PlanetTileType type = tile.getType();
				if (tile.getOwner() == null && (type == PlanetTile.PlanetTileType.Mountain1
						|| type == PlanetTile.PlanetTileType.Mountain2 || type == PlanetTile.PlanetTileType.Mountain3)) {
					mountains.add(tile);
				}
			}
		}
		// Twice the longest turn, as updates go on while the development timer stands still.
		long end = updates(2 * Properties.mule.maxDevelopmentTime);
		long update = 0;
		while (update < end) {
			update += updates(MIN_HIDDEN + random.nextFloat() * (MAX_HIDDEN - MIN_HIDDEN));
			long shown = updates(MIN_SHOWN + random.nextFloat() * (MAX_SHOWN - MIN_SHOWN));
			appearances.add(new long[] { update, update + shown, random.nextInt(Integer.MAX_VALUE) });
			update += shown;
		}
	}

	private static long updates(float seconds) {
		return (long) (seconds / Properties.mule.delta);
	}

	/**
	 * Shows or hides the wampus for the update number. The sound player (null while the shop is
	 * shown) plays once as it appears, higher the nearer it is to the shop.
	 */
	public void update(long updateNumber, SoundPlayer soundPlayer) {
		visible = false;
		if (dead || caughtBy != null || mountains.isEmpty()) {
			return;
		}
		for (int i = 0; i < appearances.size(); i++) {
			long[] appearance = appearances.get(i);
			if (updateNumber >= appearance[0] && updateNumber < appearance[1]) {
				pos.set(mountains.get((int) (appearance[2] % mountains.size())).getCenter());
				visible = true;
				appeared = true;
				if (i > announced) {
					announced = i;
					if (soundPlayer != null) {
						soundPlayer.playWampusAppeared(pos.distance(map.getShopCenter()));
					}
				}
				return;
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Where it shows or last showed, in map pixels.
	 */
	public Vec2 getPos() {
		return pos;
	}

	public boolean hasAppeared() {
		return appeared;
	}

	/**
	 * True at the wampus while it shows; with Properties.easyToCatchWampus anywhere on the plot
	 * where it last showed, shown or not. Never once it is caught or dead.
	 */
	public boolean canBeCaughtAt(float x, float y) {
		if (dead || caughtBy != null || !appeared) {
			return false;
		}
		if (Properties.mule.easyToCatchWampus) {
			return Math.abs(x - pos.x) <= EASY_CATCH_DISTANCE && Math.abs(y - pos.y) <= EASY_CATCH_DISTANCE;
		}
		return visible && Math.abs(x - pos.x) <= CATCH_DISTANCE && Math.abs(y - pos.y) <= CATCH_DISTANCE;
	}

	/**
	 * @return true only for a new catch; the wampus is caught once.
	 */
	public boolean setCaughtBy(Player player) {
		if (caughtBy != null) {
			return false;
		}
		caughtBy = player;
		visible = false;
		return true;
	}

	public boolean isCaughtBy(Player player) {
		return caughtBy != null && caughtBy.equals(player);
	}

	/**
	 * $100 in rounds 1 to 3, $200 in 4 to 7, $300 in 8 to 11, $400 in round 12.
	 */
	public int getMoneyReward() {
		return 100 * (round / 4 + 1);
	}

	/**
	 * As much smithore as the money reward buys at the shop's starting price.
	 */
	public int getSmithoreReward() {
		return getMoneyReward() / Properties.mule.shopSmithoreInitialPrice;
	}

	public void die() {
		dead = true;
		visible = false;
	}

	public boolean isDead() {
		return dead;
	}

	/**
	 * False when there is no unowned mountain for it to show on.
	 */
	public boolean hasMountains() {
		return !mountains.isEmpty();
	}

	/**
	 * It no longer shows on a claimed plot.
	 */
	public void landClaimed(PlanetTile tile) {
		mountains.remove(tile);
	}
}
