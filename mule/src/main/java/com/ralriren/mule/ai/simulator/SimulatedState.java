/*
 * Snapshot of a whole game, made of map, shop and players in rank order, that an AI can advance
 * one round per simulate call. initialize builds it from a GameModel; copy overwrites it from
 * another state, reusing existing objects, so one base state can be cloned cheaply for many
 * trials. simulate applies consumption, spoil, production, selling, buying, scoring and mule
 * building in a fixed order, then advances the round.
 */
package com.ralriren.mule.ai.simulator;

import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.Resource;

import java.util.ArrayList;

final class SimulatedState {

	SimulatedMap map = new SimulatedMap();
	SimulatedShop shop = new SimulatedShop();
	ArrayList<SimulatedPlayer> players = new ArrayList<SimulatedPlayer>();
	/**
	 * Index in players of the player the simulation is run for; set in initialize by identity
	 * comparison and kept unchanged if that player is not found.
	 */
	int myPlayer;
	int round;
	int lastRound;

	public SimulatedState() {}
	
	public void initialize(GameModel gameModel, Player player) {
		map.initialize(gameModel.getMap());
		shop.initialize(gameModel.getShop());

		resize(gameModel.getPlayers().size());

		ArrayList<Player> playersInRankOrder = gameModel.getPlayersInRankOrder();
		for (int i = 0; i < playersInRankOrder.size(); i++) {
			Player rankedPlayer = playersInRankOrder.get(i);
			// The rank position doubles as arrayIndex, so tile owners refer to rank positions.
			players.get(i).initialize(rankedPlayer, i, map);

			if (rankedPlayer == player) {
				myPlayer = i;
			}
		}

		round = gameModel.getRound();
		lastRound = gameModel.getGameInfo().getLastRound();
	}
	
	public void copy(SimulatedState state) {
		map.copy(state.map);
		shop.copy(state.shop);
		
		resize(state.players.size());

		for (int i = 0; i < players.size(); i++) {
			players.get(i).copy(state.players.get(i));
		}

		myPlayer = state.myPlayer;
		round = state.round;
		lastRound = state.lastRound;
	}

	private void resize(int newSize) {
		// Objects are rebuilt only on a size change, so copying between states of the same size
		// reuses the SimulatedPlayer instances.
		if (players.size() != newSize) {
			players.clear();
			for (int i = 0; i < newSize; i++) {
				players.add(new SimulatedPlayer());
			}
		}
	}

	public SimulatedMap getMap() {
		return map;
	}
	
	public ArrayList<SimulatedPlayer> getPlayers() {
		return players;
	}
	
	public int getRound() {
		return round;
	}
	
	public SimulatedShop getShop() {
		return shop;
	}

	public SimulatedPlayer getMyPlayer() {
		return players.get(myPlayer);
	}

	public SimulatedPlayer getPlayer(Player player) {
		for (SimulatedPlayer temp : players) {
			// Matches by identity and returns null when no entry wraps the given player.
			if (temp.player == player) {
				return temp;
			}
		}
		return null;
	}

	public void simulate(boolean force) {

		for (SimulatedPlayer player : players) {
			// Food is consumed only when forced, while energy use and spoil always happen; spoil
			// comes after use, so only what remains is reduced.
			if (force) {
				player.useFood(round);
			}
			player.useEnergy();
			player.spoil();
		}

		// Production comes after spoil, so new output is not spoiled in the same round.
		map.produce(players);

		// The crystite price is estimated before players sell, so crystite sales use the new
		// buyPrice.
		shop.estimateCrystitePrice();

		for (SimulatedPlayer player : players) {
			player.sellSmithore(shop);
			player.sellCrystite(shop);
		}

		SimulatedPlayer myPlayer = players.get(this.myPlayer);
		
		// Only this state's own player sells surplus food and energy; in the last round its whole
		// energy stock is sold.
		myPlayer.sellFood(shop, round);
		myPlayer.sellEnergy(shop, round == lastRound);
		
		// Players buy from the highest index down to zero, so the player at index 0 buys last and
		// gets whatever the shop has left.
		for (int i = players.size()-1; i >= 0; i--) {
			SimulatedPlayer player = players.get(i);
			player.buyFood(shop, round);
			player.buyEnergy(shop, round == lastRound);
		}
		
		// Only the own player's score is recalculated.
		getMyPlayer().calcPoints(shop);
		
		shop.buildMules();
		// Incremented last, so the next call uses the following round's requirements.
		round++;

	}
	
	public void print() {
		System.out.print("Shop ");
		System.out.print("Metal: " + shop.smithore + " $" + shop.smithorePrices.price + ", ");
		System.out.print("Crys: " + shop.crystite + " $" + shop.crystitePrices.price + ", ");
		System.out.print("Ergy: " + shop.energy + " $" + shop.energyPrices.price + ", ");
		System.out.print("Food: " + shop.food + " $" + shop.foodPrices.price + ", ");
		System.out.print("Mules: " + shop.numMules + " $" + shop.mulePrice);
		System.out.println();

		for (SimulatedPlayer player : getPlayers()) {
			System.out.print(player.player.getName());
			if (player == getMyPlayer()) {
				System.out.print(" <me>");
			}
			System.out.print(" - ");
			
			System.out.print("Smith: " + player.smithore + ", ");
			System.out.print("Crys: " + player.crystite + ", ");
			System.out.print("Ener: " + player.energy + " (buy " + player.energyBoughtTotal +"), ");
			System.out.print("Food: " + player.food + " (buy " + player.foodBoughtTotal +"), ");
			System.out.print("Fact: ");
			for (Resource resource : Resource.values()) {
				System.out.print(resource.name.charAt(0) + "=" + player.numFactories(resource) + ",");
			}
			System.out.print(" ");
			System.out.print("Money: $" + player.money + ", ");
			System.out.print("Points: " + player.points);
			System.out.println();
		}


	}
}
