/*
 * Runs the production phase in three stages, advanced by update on each frame: a power countdown,
 * then a production stage, then an outro countdown that sends ready messages for the colony event
 * phase. During production, one factory gains one unit at randomly timed ticks. finishPower
 * charges each player's energy use and gathers the factories with positive capacity into a shared
 * list. The tick loop and finishProduction both walk that list. Once every player has sent
 * Continue, apply finishes both stages immediately, and end never returns a transition.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.ColonyEvent;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.map.Factory;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Generate resources via factories
 */
public class ProductionPhase extends PhaseController {
	private static Logger logger = Logger.getLogger("mule");

	private float powerTimer;
	private float produceTimer;
	private float skipTimer;
	private float outroTimer;

	private boolean powerFinished;
	private boolean productionFinished;
	private int productionClicks;
	private ArrayList<Factory> factories;
	private Random random;

	@Override
	public void begin() {
		controller.checkClientSynchronization();

		// Seeding from the model's generator ties this phase's shuffles and tick intervals to the
		// model's random sequence rather than to a fresh seed.
		random = new Random(model.getRandom().nextLong());

		powerTimer = Properties.mule.productionPowerTime;
		produceTimer = Properties.mule.productionStartProduceTime;
		skipTimer = 5.0f;
		outroTimer = Properties.mule.productionResultTime;

		powerFinished = false;
		productionFinished = false;
		productionClicks = 0;
		factories = new ArrayList<Factory>();

		// Continue flags are cleared so apply and allPlayersContinue count only presses made
		// during this phase.
		for (Player player : model.getPlayers()) {
			player.setContinue(false);
		}
		view.getHUDPainter().setLightsAlwaysVisible(false);
		view.getHUDPainter().setInvertLights(true);

		view.setTitle("Production #" + model.getRound());

		SoundPlayer.get().playBeginPhase();

		model.showFactoryYield();
	}

	@Override
	public void draw() {
		ColonyEvent colonyEvent = model.getColonyEventGenerator().getCurrentEvent();
		view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer(), null, powerFinished);
		if (powerFinished) {
			view.getMapPainter().drawProduction(model.getPlayers());
		}
		view.drawColonyEvent(colonyEvent, model.getRound());
	}

	@Override
	public Transition end() {
		return null;
	}

	@Override
	public void timerFinished(NetworkTimer timer) {
	}

	@Override
	public void update(GameInput input) {
		if (isAllPlayersAi()) {
			// With no human players there is no action-button check, so input key 4 sends a
			// Continue for every local player on each frame it is down; apply ignores repeats
			// because it checks isContinue first.
			if (input.isDown(4)) {
				for (Player player : model.getLocalPlayers()) {
					player.sendUnordered(controller.getClient(), new TCPMessage.ContinueMessage());
				}
			}
		} else {
			for (Player player : model.getLocalPlayers()) {
				// The isContinue check stops a held button from sending again once its Continue
				// has been applied.
				if (!player.isContinue() && player.getController().isActionButtonPressed()) {
					player.sendUnordered(controller.getClient(), new TCPMessage.ContinueMessage());
				}
			}
		}

		// Stages run strictly in order, because each branch is reached only after the previous
		// stage's flag or timer is done.
		if (!powerFinished) {
			powerTimer -= Properties.mule.delta;
			if (powerTimer <= 0) {
				powerTimer = 0;
				finishPower();
			}
		} else if (!productionFinished) {
			produceTimer -= Properties.mule.delta;
			if (produceTimer <= 0) {
				float produceTimeMin = Properties.mule.produceTimeMin;
				float produceTimeMax = Properties.mule.produceTimeMax;
				float randTime = random.nextFloat();
				// The interval is added rather than assigned, so any overshoot below zero is taken
				// from the next interval; for example, min 0.2, max 0.6 and a random value of 0.5
				// add 0.4.
				produceTimer += produceTimeMin + (randTime * (produceTimeMax - produceTimeMin));

				// The stage is assumed to be done until a factory below capacity is found.
				// Shuffling and then taking the first such factory raises one random unfinished
				// factory by one unit per tick. With an empty list the stage ends without the
				// sound, the fade or setAllContinue.
				productionFinished = true;
				if (factories.size() > 0) {
					Collections.shuffle(factories, random);
					for (int i = 0; i < factories.size(); i++) {
						Factory factory = factories.get(i);
						if (factory.getProduction() < factory.getCapacity()) {
							factory.setProduction(factory.getProduction() + 1);
							productionFinished = false;
							break;
						}
					}
					if (!productionFinished) {
						productionClicks++;
						SoundPlayer.get().playProduction();
					} else {
						view.fadeTerminalMessage();
						setAllContinue();
					}
				}
			}

			// The skip prompt appears once skipTimer has drained. apply sets skipTimer to 0 for a
			// waiting local player, so the prompt never overwrites "Waiting for other Players".
			if (skipTimer > 0) {
				skipTimer -= Properties.mule.delta;
				if (skipTimer <= 0) {
					skipTimer = 0.0f;
					view.setTerminalMessage("Press your Button to Skip");
				}
			}
		} else if (outroTimer > 0) {
			// The timer is pinned to 0 so this branch is skipped on later frames, and the ready
			// messages go out only once.
			outroTimer -= Properties.mule.delta;
			if (outroTimer <= 0) {
				outroTimer = 0f;
				logProduction(false);
				view.fadeTerminalMessage();
				model.setNextPhase(Phase.COLONY_EVENT_B);
				for(User user : model.getLocalUsers()) {
					user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
				}
			}
		}
	}

	private boolean isAllPlayersAi() {
		for (Player player : model.getPlayers()) {
			if (!player.isAiPlayer()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void apply(TCPMessage.ContinueMessage message) {
		// A player's Continue counts only once. When it completes the set, power and production
		// end at once, and finishPower's guard keeps the factory list already collected if the
		// power stage had finished.
		Player player = model.getPlayer(message.getUserNumber());

		if (!player.isContinue()) {
			if (!player.isAiPlayer()) {
				SoundPlayer.get().playButtonPress(player.getPlayerIndex());
			}
			player.setContinue(true);
			if (model.allPlayersContinue()) {
				logger.info("Skipping production");
				finishPower();
				finishProduction();
				setAllContinue();
				view.fadeTerminalMessage();
			} else if (player == model.getMyPlayer()) {
				view.setTerminalMessage("Waiting for other Players");
				skipTimer = 0;
			}
		}
	}

	/**
	 * The early return lets both the timer and a skip call this, while energy is charged only
	 * once. The energy message appears only for the local player, and only when they own a
	 * factory.
	 */
	private void finishPower() {
		if (powerFinished) {
			return;
		}
		boolean hasFactory = false;
		Player myPlayer = model.getMyPlayer();

		label: for (PlanetTile tile : myPlayer.getOwnedTiles()) {
			if (tile.getFactory() != null) {
				hasFactory = true;
				break label;
			}
		}

		if (hasFactory) {
			int energy = myPlayer.getEnergy();
			int energyRequirement = myPlayer.getEnergyRequirement();
			int percentage = 100;
			// The percentage is a whole number that is truncated: energy 3 against a requirement
			// of 4 gives 0.75 times 100, which is "Energy at 75%".
			if (energy < energyRequirement) {
				percentage = (int) ((energyRequirement == 0 ? 1.0f
						: (float) (energy) / (float) energyRequirement)*100.0f);
				SoundPlayer.get().playPowerDown();
			} else {
				SoundPlayer.get().playPowerUp();
			}
			view.setTerminalMessage("Energy at " + percentage + "%");
		}

		factories.clear();
		for (Player player : model.getPlayers()) {
			logger.info(player.toString() + " has " + player.getEnergy() + " energy and needs "
					+ player.getEnergyRequirement() + " energy");
			// Energy is charged using the model's generator, not the phase's, before the factories
			// are gathered.
			player.useEnergy(model.getRandom());

			for (PlanetTile tile : player.getOwnedTiles()) {
				Factory factory = tile.getFactory();
				if (factory != null) {
					// Factories with zero capacity are left out, so the tick loop never picks one
					// that cannot grow.
					if (factory.getCapacity() > 0) {
						factories.add(factory);
					}
				}
			}
		}
		logProduction(true);
		powerFinished = true;
	}

	/**
	 * Each collected factory jumps straight to capacity, which is the state the tick loop would
	 * reach in the end.
	 */
	private void finishProduction() {
		for (int i = 0; i < factories.size(); i++) {
			Factory factory = factories.get(i);
			factory.setProduction(factory.getCapacity());
		}
		productionFinished = true;
	}

	private void setAllContinue() {
		for (Player player : model.getPlayers()) {
			player.setContinue(true);
		}
		view.getHUDPainter().setInvertLights(false);
	}

	/**
	 * With expected true it totals getExpectedProduction, and it is called that way right after
	 * power is charged; with false it totals actual production, and it is called that way when the
	 * outro ends.
	 */
	private void logProduction(boolean expected) {
		for (Player player : model.getPlayers()) {
			int foodTotal = 0;
			int energyTotal = 0;
			int smithoreTotal = 0;
			int crystiteTotal = 0;

			for (PlanetTile tile : player.getOwnedTiles()) {
				Factory factory = tile.getFactory();
				if (factory != null) {
					int production = 0;
					if (expected) {
						production = factory.getExpectedProduction();
					} else {
						production = factory.getProduction();
					}
					switch (factory.getResource()) {
					case Food:
						foodTotal += production;
						break;
					case Energy:
						energyTotal += production;
						break;
					case Smithore:
						smithoreTotal += production;
						break;
					case Crystite:
						crystiteTotal += production;
						break;
					}
				}
			}
			String expect = null;
			if (expected) {
				expect = "expects";
			} else {
				expect = "produced";
			}
			logger.info(player.toString() + " " + expect + " " + foodTotal + " food, " + energyTotal + " energy, "
					+ smithoreTotal + " smithore, " + crystiteTotal + " crystite");
		}
	}
}
