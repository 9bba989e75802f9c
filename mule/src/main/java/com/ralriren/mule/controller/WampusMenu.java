/*
 * Holds the popup shown to one player after a Wampus event. show stores the player, builds the
 * reward text from the Wampus money reward and starts a half-second intro. While visible, update
 * runs each frame: it counts the intro down by the frame delta and ignores input until it ends,
 * and then, with pressContinue set, an action press calls hide.
 */
package com.ralriren.mule.controller;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Wampus;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.sound.SoundPlayer;

import java.util.ArrayList;

public class WampusMenu {
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private int selection;
	private boolean visible;
	private String rewardText;
	private float introTimer;
	private boolean pressContinue;
	private Player player;

	public class MenuItem {
		private String text;

		public MenuItem(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	public WampusMenu() {
		items.add(new MenuItem("Accept the treasure worth $200"));
		items.add(new MenuItem("Search the cave for smithore"));
		visible = false;
		introTimer = 0.0f;
	}

	public void show(Player player, Wampus wampus) {
		selection = 0;
		visible = true;
		// Half a second in which update ignores input; isIntroComplete is true only after update
		// sets this to exactly zero.
		introTimer = 0.5f;
		rewardText = null;
		pressContinue = true;
		rewardText = "IT GIVES YOU $" + wampus.getMoneyReward()
				+ " TO LET IT GO";
		this.player = player;
	}

	public void hide() {
		visible = false;
		// Clears the player reference, so getPlayer returns null while the popup is hidden.
		this.player = null;
	}

	public boolean isVisible() {
		return visible;
	}

	public void update(PlayerController controller, Wampus wampus,
			Client client, SoundPlayer player) {
		if (!visible)
			return;

		if (introTimer > 0.0f) {
			introTimer -= Properties.mule.delta;
			if (introTimer <= 0.0f) {
				// Clamp to zero so the exact comparison in isIntroComplete can succeed; for
				// example, 0.5 minus frames of 0.3 leaves -0.1, which is reset to 0.
				introTimer = 0.0f;
			} else {
				return;
			}
		}

		if (pressContinue) {
			if (controller.isActionButtonPressed()) {
				hide();
			}
		} else {
			if (controller.isDownPressed()) {
				selection = (selection + 1) % items.size();
			} else if (controller.isUpPressed()) {
				// Adding the size before the modulo keeps the index non-negative: with two items,
				// 0 wraps to (0+2-1)%2 = 1.
				selection = (selection + items.size() - 1) % items.size();
			}
			if (controller.isActionButtonPressed()) {
				if (selection == 0) {
					rewardText = "It gives you $200 to let it free again";
				} else {
					rewardText = "You found "
							+ wampus.getSmithoreReward()
							+ " smithore";
				}
				pressContinue = true;
			}
		}
	}

	public boolean isIntroComplete() {
		return introTimer == 0.0f;
	}

	public Player getPlayer() {
		return player;		
	}
	
	public String getRewardText() {
		return rewardText;
	}

	public ArrayList<MenuItem> getItems() {
		return items;
	}

	public int getSelection() {
		return selection;
	}

	public MenuItem getSelectedItem() {
		return items.get(selection);
	}
}
