/*
 * Shows one random colony event and then hands over to the next phase. The constructor flag
 * chooses between two slots: with the flag set, the next phase is production; without it, the next
 * phase is smithore collection and the phase ends with a play-area transition. begin() asks the
 * generator for the event type, and it creates an event only when the type's category matches this
 * slot's flag. When there is no event, or the event does not apply, the phase marks the users
 * ready and moves on at once. Otherwise update() applies the event once when the view reports that
 * it can be applied, and it advances once the view reports that the event has finished.
 */
package com.ralriren.mule.controller.phase;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.ColonyEvent;
import com.ralriren.mule.model.Phase;
import com.ralriren.mule.model.User;
import com.ralriren.mule.model.util.NetworkTimer;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.view.BlobbyTransition;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.Transition;

import java.util.logging.Logger;

public class ColonyEventPhase extends PhaseController {

	private static final Logger logger = Logger.getLogger("mule");

	private boolean categoryA;
	private boolean eventApplied;
	private boolean goingToNextPhase;
	private ColonyEvent event;

	public ColonyEventPhase(boolean categoryA) {
		this.categoryA = categoryA;
	}

	public void begin() {
		ColonyEvent.Type type = model.getColonyEventGenerator().getEventType(model);

		event = null;

		// An event is created only in the slot whose category matches. The other slot sees the
		// same type and skips the phase.
		if (type.categoryA == categoryA) {
			event = model.getColonyEventGenerator().createEvent(model);
		}

		if (event != null) {
			logger.info("ColonyEvent: " + type);
			if (event.isApplicable()) {
				eventApplied = false;
				goingToNextPhase = false;
				view.beginColonyEvent(event, model);
				view.setTitle(event.getEventDescription());
			} else {
				logger.info("Colony event is not applicable.");
				event = null;
			}
		} else {
			logger.info("No colony event. Skipping phase.");
		}

		// With nothing to show, users are forced ready so the phase can advance without waiting
		// for them.
		if (event == null) {
			model.forceUsersReady();
			goToNextPhase();
		} else {
			controller.checkClientSynchronization();
		}
	}

	public Transition end() {
		view.fadeTerminalMessage();
		view.fadeTitle();
		return !categoryA ? BlobbyTransition.createPlayAreaTransition() : null;
	}

	public void timerFinished(NetworkTimer timer) {
		// This phase does not have a timer finished event.
	}

	public void draw() {
		// Drawing reads the generator's current event rather than the field. For slots without the
		// flag, the map is also drawn with the production overlay.
		ColonyEvent event = model.getColonyEventGenerator().getCurrentEvent();
		view.getMapPainter().draw(model.getMap(), model.getPlayers(), model.getMyPlayer(), null,
				!categoryA);

		if (!categoryA) {
			view.getMapPainter().drawProduction(model.getPlayers());
		}

		view.drawColonyEvent(event, model.getRound());
		view.drawBigMessage();
	}

	public void update(GameInput input) {

		if (event == null) {
			logger.severe("Invalid state. Colony event is null.");
		}

		view.updateColonyEvent(event, Properties.mule.delta);

		// The eventApplied flag keeps the event from being applied more than once, even though the
		// view check is repeated every frame.
		if (!eventApplied) {
			if (view.isColonyEventAppliable(event)) {
				event.applyEvent(model);
				eventApplied = true;
			}
		}

		// goingToNextPhase keeps the ready messages from being sent again on later frames, after
		// the view has reported that the event is finished.
		if (view.isColonyEventFinished(event) && !goingToNextPhase) {
			goToNextPhase();
			for (User user : model.getLocalUsers()) {
				user.send(controller.getClient(), new TCPMessage.ReadyMessage(controller.getFrame()));
			}
		}
	}

	public void goToNextPhase() {
		goingToNextPhase = true;
		if (categoryA) {
			model.setNextPhase(Phase.PRODUCTION);
		} else {
			model.setNextPhase(Phase.COLLECTION_SMITHORE);
		}
	}
}
