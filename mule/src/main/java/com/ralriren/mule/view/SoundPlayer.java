/*
 * Loads every game sound effect once at construction and gives each game event a method that picks
 * a pitch and volume for it. Each sound sits in a small nested wrapper that remembers whether it
 * started playback, so replaying restarts the clip and looping is ignored while it is marked
 * playing. update must be called repeatedly: it plays a speeding tick while a tracked timer runs
 * low and one beep per whole second for a tracked countdown, both set up through the track
 * methods. close stops the sources held by the shared SoundStore.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.model.util.NetworkTimer;

import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.newdawn.slick.SlickException;
import org.newdawn.slick.openal.SoundStore;

/**
 * Simple renderer of sounds using Slicks Sound class.
 */
public class SoundPlayer {
	private static Logger logger = Logger.getLogger("mule");

	/**
	 * Driven by update while a tracked timer runs low, and stopped there once that no longer
	 * holds.
	 */
	private Sound tick;
	
	/**
	 * Three wrappers of the same clip, used round-robin by playTransaction, so up to three
	 * transaction sounds overlap before the oldest is restarted.
	 */
	private Sound[] transactions;
	private int currentTransaction;
	
	private Sound auctionStarted;
	private Sound auctionSkipped;
	private Sound transactionEnded;
	
	private Sound spoilage;
	private Sound claimLand;
	private Sound build;
	private Sound unbuild;
	private Sound countdownTick;
	private Sound countdownGo;

	private Sound buy;
	private Sound sell;
	private Sound buyAssay;
	private Sound buyMule;
	private Sound muleWhinny;
	private Sound outfitMule;
	private Sound stepsMap;
	private Sound stepsShop;
	private Sound pub;
	private Sound assay;
	private Sound assayFinding;
	private Sound assayDigUp;
	private Sound catchWampus;
	
	/**
	 * productionIndex always points at the next list entry to play and wraps with the list size.
	 */
	private ArrayList<Sound> production;
	private int productionIndex;
	private Sound beginPhase;
	private Sound collectUp;
	private Sound collectDown;
	private Sound showCritical;
	private Sound auctionEnded;
	private Sound playerMessageGood;
	private Sound playerMessageBad;
	
	private Sound powerUp;
	private Sound powerDown;
	private Sound[] buttonPress;
	private Sound buttonPressFailed;
	private Sound joinGame;

	private Sound shipLanding;
	private Sound shipTakeoff;
	private Sound storm;
	private Sound pest;
	private Sound radiation;
	private Sound fire;
	private Sound meteorTail;
	private Sound meteorImpact;
	private Sound earthquake;
	private Sound pirates;
	private Sound solarWind;
	private Sound moveLandGrant;
	
	/**
	 * Set by trackTimer and cleared by stopTicking; while null, update does no ticking.
	 */
	private NetworkTimer timer;
	private long lastTickTime = 0;
	/**
	 * Flips on every tick, so consecutive ticks alternate between pitch 1.0 and 0.95.
	 */
	private boolean pitchTick;

	/**
	 * Set by trackCountdown; countdownCount is the highest whole second still to beep and
	 * countdownStop the lowest.
	 */
	private NetworkTimer countdown;
	private int countdownCount;
	private int countdownStop;
	
	/**
	 * The threshold below which update ticks, also the scale for how fast ticks get; 10 until
	 * trackTimer replaces it.
	 */
	private float startTickTime = 10.0f;
	private Random random;

	public SoundPlayer(boolean soundsOn, Random random) throws SlickException {
		SoundStore.get().init();
		SoundStore.get().setSoundsOn(soundsOn);
		
		this.random = random;
		
		tick = new Sound("sounds/klick3.wav");
		
		transactions = new Sound[3];
		for (int i = 0; i < transactions.length; i++) {
	    	transactions[i] = new Sound("sounds/found_crystal3.ogg");
		}
		currentTransaction = 0;
		
		auctionStarted = new Sound("sounds/auction_hammer.ogg");
		auctionSkipped = new Sound("sounds/error_sound1.ogg");
		transactionEnded = new Sound("sounds/transaction_ended.ogg");
		
		spoilage = new Sound("sounds/spoilage_sfx.wav");
		claimLand = new Sound("sounds/claim_land.ogg");
		build = new Sound("sounds/build.ogg");
		unbuild = new Sound("sounds/unbuild.ogg");
		countdownTick = new Sound("sounds/count.wav");
		countdownGo = new Sound("sounds/count_go.wav");

    	buy = new Sound("sounds/buy_registrer.ogg");
    	// Selling shares the buy wrapper, so a sell sound restarts a buy sound still playing and
    	// vice versa.
    	sell = buy;
		buyAssay = new Sound("sounds/buy_assay.ogg");
    	buyMule = new Sound("sounds/robo_mule1.ogg");
    	muleWhinny = new Sound("sounds/robo_mule2.ogg");
    	outfitMule = new Sound("sounds/outfitting_mule_sound_layer_warning.ogg");
    	
    	stepsMap = new Sound("sounds/steps_outside_loop.ogg");
    	stepsShop = new Sound("sounds/steps_inside_loop.ogg");
    	
		production = new ArrayList<Sound>();
		// With one pass the list holds a single sound, so playProduction keeps restarting that one
		// wrapper.
		for (int i = 0; i < 1; i++) {
	    	production.add(new Sound("sounds/production_alt2.wav"));			
		}
    	beginPhase = new Sound("sounds/error_sound2.ogg");
    	collectUp = new Sound("sounds/bars_up.ogg");
    	collectDown = new Sound("sounds/bars_down.ogg");
    	showCritical = new Sound("sounds/timer_ticking_alt_3.wav");
    	auctionEnded = new Sound("sounds/auction_bell_ended.wav");
    	playerMessageGood = new Sound("sounds/winning_tune_1.ogg");
    	playerMessageBad = new Sound("sounds/loosing_tune_2.ogg");
    	
    	powerUp = new Sound("sounds/buy_energy.ogg");
    	powerDown = new Sound("sounds/power_down.ogg");
    	// One wrapper per button, indexed like playButtonPress's num, so a press only restarts the
    	// sound of the same button.
    	buttonPress = new Sound[4];
    	for (int i = 0; i < buttonPress.length; i++) {
    		buttonPress[i] = new Sound("sounds/press_button.wav");
    	}
    	buttonPressFailed = new Sound("sounds/blip_blop_error_sfx.ogg");
    	joinGame = new Sound("sounds/found_crystal3.ogg");
    	pub = new Sound("sounds/pub_gambling_alt.ogg");
    	assay = new Sound("sounds/spinning_flying_bot.ogg");
    	assayFinding= new Sound("sounds/finding_sfx.ogg");
    	assayDigUp= new Sound("sounds/found_crystal1.ogg");
    	catchWampus = new Sound("sounds/catch_wumpus_2.ogg");

    	shipLanding = new Sound("sounds/ship_landing.ogg");
    	shipTakeoff = new Sound("sounds/ship_takeoff.ogg");
    	storm = new Sound("sounds/storm_upgraded.ogg");

		pest = new Sound("sounds/vermin_alarm1.ogg");
    	radiation = new Sound("sounds/radioactivity_mule_go_crazy.ogg");
    	fire = new Sound("sounds/fire_upgraded.ogg");
    	meteorTail = new Sound("sounds/meteor_tail.ogg");
    	meteorImpact = new Sound("sounds/meteor_impact.ogg");
    	earthquake = new Sound("sounds/earthquake.ogg");
    	pirates = new Sound("sounds/pirates_ufo.ogg");
    	solarWind = new Sound("sounds/solar_wind.ogg");
    	moveLandGrant = new Sound("sounds/timer_ticking_alt_4.wav");
    	
		productionIndex = 0;
	} // SoundPlayer

	public void close() {
		SoundStore store = SoundStore.get();
		// Walks source indices upward from 0 until getSource returns a negative index or throws;
		// the swallowed exception leaves source at -1 and ends the walk.
		for (int i = 0;; i++) {
			int source = -1;
			try {
				source =  store.getSource(i);
			}catch(Exception ex) {
			}
			if (source < 0) {
				break;
			}
			// A failure to stop one source is logged and the walk goes on to the next index.
			try {
				store.stopSoundEffect(source);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, t.toString(), t);
			} // try
		} // for
	} // close
	
	/**
	 * Updates sound player.
	 * If timer is tracked by sound player, it speeds up the tick sound to emphasize
	 * urgency of time running out.
	 */
	public void update() {
		if (timer != null) {
			if (timer.isStarted() && !timer.isFinished() && !timer.isPaused()
					&& timer.getTime() < startTickTime) {
				// Shrinks linearly from 250 ms at the threshold to 75 ms at zero; with
				// startTickTime 10 and getTime 5 it is 250 - 0.5 * 175 = 162.5, cast to 162 ms.
				long tickInterval = (long)(250 - (startTickTime - timer.getTime()) / startTickTime * 175);
				// So update may run more often than ticks sound; a tick plays only once the
				// interval has passed since the last one.
				if (System.currentTimeMillis() - lastTickTime > tickInterval) {
					if (pitchTick) {
						tick.play(0.95f, 0.75f);
					} else {
						tick.play(1.0f, 0.75f);
					} // if
					pitchTick = !pitchTick;
					lastTickTime = System.currentTimeMillis();
				} // if
			} else {
				// Reached while the timer is not started, is finished or paused, or is not yet
				// below the threshold; it stays tracked, so ticking starts again if it later runs
				// low.
				tick.stop();
			} // if
		} // if
		
		if (countdown != null && countdown.isStarted()) {
			int seconds = countdown.getTimeAsInteger();
			// Lowering countdownCount to seconds - 1 keeps later updates in the same second
			// silent. With from 3 and to 0 it beeps at 3, 2, 1 and 0, then countdownCount is -1
			// and nothing more plays; a skipped second is not made up.
			if (seconds >= countdownStop && seconds <= countdownCount) {
				countdownTick.play();
				countdownCount = seconds - 1;
			} // if
		} // if 
	} // update
	
	public void setSoundsOn(boolean on) {
		SoundStore.get().setSoundsOn(on);
	} // setSoundsOn
	
	public void playPlayerMessageGood() {
		playerMessageGood.play();
	} // playPlayerMessageGood
	
	public void playPlayerMessageBad() {
		playerMessageBad.play();
	} // playPlayerMessageBad
	
	public void playCollectUp() {
		// Played with low volume
		collectUp.play(1,0.05f);
	} // playCollectUp
	
	public void stopCollectUp() {
		collectUp.stop();
	} // stopCollectUp

	public void playCollectDown() {
		// Played with low volume
		collectDown.play(1,0.05f);
	} // playCollectDown
	
	public void stopCollectDown() {
		collectDown.stop();
	} // stopCollectDown	
	
	public void stopTicking() {
		tick.stop();
		// Also turns off the ticking branch of update until trackTimer is called again.
		timer = null;
	} // stopTicking
	
	public void playAuctionEnded() {
		auctionEnded.play();
	} // playAuctionEnded	
	
	public void playButtonPress(int num) {
			// Play button in different pitch
			float[] buttonPitch = { 0.90f, 1.10f, 1.30f, 1.50f };
			// num must be 0 to 3 for both arrays; other values throw
			// ArrayIndexOutOfBoundsException.
			buttonPress[num].play(buttonPitch[num], 1.0f);
	}

	public void playPowerUp() {
		powerUp.play();
	}

	public void playPowerDown() {
		powerDown.play();
	}

	public void playButtonPressFailed() {
		buttonPressFailed.play();
	}
	
	public void playOutfitMule() {
		outfitMule.play(1f, 5f);
	} // playOutfitMule
	
	public void stopOutfitMule() {
		outfitMule.stop();
	} // stopOutfitMule

	public void playProduction() {
		production.get(productionIndex).play(1.0f, 0.65f);
		// With n entries the calls cycle 0, 1, ..., n-1, 0.
		productionIndex = (productionIndex + 1) % production.size();
	} // playProduction
	
	public void playBeginPhase() {
		beginPhase.play();
	} // playBeginPhase

	public void playPub() {
		pub.play();
	} // playPub
	
	public void playBuy() {
		buy.play();
	}
	
	public void playSell() {
		sell.play();
	}
	
	/**
	 * The amount is used directly as pitch at volume 1.3, so 1.2 plays at pitch 1.2.
	 */
	public void playTransaction(float amount) {
		transactions[currentTransaction].play(0.0f + amount,
				1.3f);
		currentTransaction = (currentTransaction + 1) % transactions.length;
	}
	
	public void playTransactionEnded() {
		transactionEnded.play();
	}
	
	public void loopStepsShop() {
		stepsShop.loop(1.0f, 0.75f);
	}
	
	public void loopStepsMap() {
		stepsMap.loop(1.0f, 0.75f);
	}
	
	public void stopStepsShop() {
		stepsShop.stop();
	}
	
	public void stopStepsMap() {
		stepsMap.stop();
	}
	
	public void loopStepsAuction() {
		// Reuses the shop wrapper at lower volume; since loop is ignored while that wrapper is
		// marked playing, calling this during shop steps keeps volume 0.75, and stopStepsAuction
		// also stops shop steps.
		stepsShop.loop(1.0f, 0.5f);
	}
	
	public void stopStepsAuction() {
		stepsShop.stop();
	}
	
	/**
	 * NetworkTimer has to be already started.
	 * @param timer timer to track
	 * @param tickTime time below which the ticking sound is played
	 */
	public void trackTimer(NetworkTimer timer, float tickTime) {
		// Ticking will appear when the timer falls under tickTime
		this.timer = timer;
		startTickTime = tickTime;
		// Reset so each newly tracked timer starts with a pitch 1.0 tick.
		pitchTick = false;
	}
	
	public void trackCountdown(NetworkTimer timer) {
		// An unstarted timer is only logged; tracking still goes ahead from its current
		// whole-second value.
		if (!timer.isStarted()) {
			logger.severe("Can't track countdown which isn't started.");
		}
		trackCountdown(timer, timer.getTimeAsInteger());
	}
	
	public void trackCountdown(NetworkTimer timer, int from) {
		trackCountdown(timer, from, 0);
	}

	/**
	 * @param timer timer to track
	 * @param from count to int's starting from
	 * @param to count to int's to... reversed order
	 */
	public void trackCountdown(NetworkTimer timer, int from, int to) {
		// Replaces any earlier countdown.
		this.countdown = timer;
		countdownCount = from;
		countdownStop = to;
	}
	
	public boolean isSoundOn() {
		return SoundStore.get().soundsOn();
	}
	
	public void playStartAuction() {
		auctionStarted.play();
	}
	
	public void playSkipAuction() {
		auctionSkipped.play();
	}
	
	public void playCountdownGo() {
		countdownGo.play();
	}
	
	public void playBuyAssay() {
		buyAssay.play();
	}
	
	public void playCatchWampus() {
		catchWampus.play();
	}

	public void playClaimLand() {
		claimLand.play();
	}

	public void playBuild() {
		build.play();
	}

	public void playUnbuild() {
		unbuild.play();
	}

	public void playMuleWhinny() {
		// nextFloat is below 0.6 about 60% of the time, which plays the whinny; otherwise the
		// buy-mule clip plays at the same softer volume.
		if (random.nextFloat() < 0.6) {
			muleWhinny.play(1f, 0.75f);
		} else {
			buyMule.play(1f, 0.75f);
		} // if
	}
	
	public void playBuyMule() {
		buyMule.play(1f, 1.5f);
	}

	public void playFreeMule() {
		muleWhinny.play(1.1f, 1.5f);
	}

	public void playShipLanding() {
		shipLanding.play();
	}
	
	public void playShipTakeoff() {
		shipTakeoff.play();
	}

	public void playPest() {
		pest.play();
	}
	
	public void playStorm() {
		storm.play();
	}

	public void playRadiation() {
		radiation.play(1f, 0.75f);
	}

	public void playFire() {
		fire.play();
	}
	
	public void playMeteorTail() {
		meteorTail.play();
	}

	public void playMeteorImpact() {
		// The tail is stopped so the impact replaces it.
		meteorTail.stop();
		meteorImpact.play();
	}
	
	public void playPirates() {
		pirates.play(1f, 0.75f);
	}

	public void playEarthquake() {
		earthquake.play();
	}
	
	public void playSolarWind() {
		solarWind.play();
	}
	

	public void playAssay() {
		assay.play();
	}
	
	public void playAssayFinding() {
		assayFinding.play();
	}
	
	public void playAssayDigUp() {
		assayDigUp.play();
	}
	
	public void playSpoilage() {
		spoilage.play();
	}

	public void playSpoilageComplete() {
		spoilage.play(0.9f, 1f);
	}
	
	public void playJoinGame() {
		joinGame.play(1f, 0.8f);
	}
	
	public void playChooseDirection() {
		// Same sound as joining game
		joinGame.play();
	}
	
	public void playLandBought() {
		// Reuses the countdown tick wrapper at pitch 1.5, so it restarts a countdown beep still
		// sounding; playLandSale does the same with the go sound.
		countdownTick.play(1.5f, 1f);
	}
	
	public void playLandSale() {
		countdownGo.play(0.9f, 1f);
	}
	
	public void playShowCritical() {
		showCritical.play();
	}
	
	public void playMoveLandGrant() {
		moveLandGrant.play();
	}
	
	// --------------------------------------------------------------------------------------------
	
	private static class Sound {
		private org.newdawn.slick.Sound sound;
		/**
		 * Set by play and loop and cleared only by stop; it is not reset when a clip ends on its
		 * own.
		 */
		private boolean isPlaying;
		
		public Sound(String ref) throws SlickException {
			sound = new org.newdawn.slick.Sound(ref);
		}
		
		public void play(float pitch, float volume) {
			// Stopping first keeps one wrapper from overlapping itself: a new play restarts the
			// clip.
			stop();
			sound.play(pitch, volume);
			isPlaying = true;
		}
		
		public void play() {
			stop();
			sound.play();
			isPlaying = true;
		}
		
		public void stop() {
			if (isPlaying) {
				sound.stop();
				isPlaying = false;
			}
		}

		public void loop(float pitch, float volume) {
			// Ignored while marked playing, so after a one-shot play the wrapper must be stopped
			// before it can loop, and a repeated loop call never changes pitch or volume.
			if (!isPlaying) {
				sound.loop(pitch, volume);
				isPlaying = true;
			} // if
		} // loop

		public void loop() {
			loop(1f, 1f);
		} // loop
	}
} // SoundPlayer
