/*
 * Plays the game's music and sound effects through Slick's OpenAL sound store, using one shared
 * instance that `initialize` creates and `get` returns. The constructor loads every clip at once.
 * Game code then calls the `play`, `loop` and `stop` methods by event. `update` must be called
 * regularly: it polls streamed music and drives the accelerating tick and whole-number countdown
 * sounds from the timers given to `trackTimer` and `trackCountdown`. The private `Sound` and
 * `Music` wrappers each keep their own `isPlaying` flag and log playback errors instead of
 * throwing them, and `shutdown` releases OpenAL at the end.
 */
package com.ralriren.mule.sound;

import com.ralriren.mule.MuleMath;
import com.ralriren.mule.Properties;
import com.ralriren.mule.model.util.AbstractTimer;
import com.ralriren.mule.model.util.NetworkTimer;

import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.openal.AL;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.openal.SoundStore;

public class SoundPlayer {

    /**
     * Static so the nested static `Sound` and `Music` classes can log playback failures through
     * it.
     */
    private static Logger logger = Logger.getLogger("mule");

    /**
     * Stays null until `initialize` runs, so `get` returns null before then.
     */
    private static SoundPlayer instance;

    /**
     * Calling this again builds a new instance and reloads every clip, replacing the previous
     * instance.
     */
    public static void initialize(boolean soundOn) throws SlickException {
        logger.info("Initializing Sound System");

        instance = new SoundPlayer(soundOn, new Random());
    }

    public static SoundPlayer get() {
        return instance;
    }

    /**
     * The steps run in order: one last music poll, then stop every source, clear the store, and
     * finally destroy the OpenAL context. The context goes last because the earlier steps act on
     * its sources.
     */
    public void shutdown() {
        logger.info("Shutting down Sound System");

        org.newdawn.slick.Music.poll(1);

        stopAllSounds();
        SoundStore.get().clear();
        AL.destroy();
    }

    /**
     * The flag is set after every `play` or `loop` call, even one that failed, and nothing clears
     * it when a one-shot clip ends by itself. So `stop` may stop a clip that has already finished,
     * and `loop` stays blocked until `stop` is called.
     */
    private static class Sound {

        private org.newdawn.slick.Sound sound;
        private boolean isPlaying;

        public Sound(String path) throws SlickException {
            super();

            sound = new org.newdawn.slick.Sound(path);
        }

        public void play() {
            play(1, 1);
        }

        /**
         * Stops this clip first, so calling it again restarts the same clip rather than layering a
         * second copy of this object's sound.
         */
        public void play(float pitch, float volume) {
            stop();
            try {
                sound.play(pitch, volume);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
            isPlaying = true;
        }

        public void stop() {
            if (isPlaying) {
                try {
                    sound.stop();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, e.toString(), e);
                }
                isPlaying = false;
            }
        }

        public void loop() {
            loop(1, 1);
        }

        /**
         * Does nothing while the flag is set, so callers can request a loop on every frame without
         * restarting it. The volume of the first call is kept until `stop` is called.
         */
        public void loop(float pitch, float volume) {
            if (!isPlaying) {
                try {
                    sound.loop(pitch, volume);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, e.toString(), e);
                }
                isPlaying = true;
            }
        }

    }

    // mostly UI sounds
    private Sound tick;
    /**
     * Three objects load the same clip and are used in turn, so quick transactions overlap. Each
     * object's `play` only cuts off its own earlier playback.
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
    private Sound assay, assayFinding, assayDigUp;
    private Sound catchWampus;
    /**
     * Holds a single clip, so the wrapping index in `playProduction` is always 0. Playing again
     * therefore restarts that one clip.
     */
    private ArrayList<Sound> production;
    private int productionIndex;

    /**
     * `buttonPress` has five objects: indices 0 to 3 serve `playButtonPress` and index 4 serves
     * `playButtonPressSpectator`.
     */
    private Sound beginPhase, collectUp, collectDown, showCritical, auctionEnded, playerMessageGood, playerMessageBad, powerUp,
        powerDown, buttonPress[], buttonPressFailed,  joinGame;
    // game events
    private Sound shipLanding, shipTakeoff, storm, pest, radiation,
        fire, meteorTail, meteorImpact, earthquake, pirates, solarWind;

    private Sound moveLandGrant;
    private Sound wampusAppears;

    private Sound newGame;
    
    // ticking
    private AbstractTimer timer;
    /**
     * Millisecond timestamp of the last tick played. `pitchTick` flips on each tick so the pitch
     * alternates between 0.95 and 1.
     */
    private long lastTickTime = 0;
    private boolean pitchTick;

    /**
     * `countdownCount` is the highest whole value still due to sound, and `countdownStop` is the
     * lowest value that will sound.
     */
    private NetworkTimer countdown;

    private int countdownCount, countdownStop;

    /**
     * Threshold in the tracked timer's `getTime` units; ticking runs only while the time is below
     * it.
     */
    private float startTickTime = 10;

    private Music introTheme;
    private Music theme;

    /**
     * Local copy of the flag used by the theme methods. `isSoundOn` reads the store's flag
     * instead.
     */
    private boolean soundOn;

    private long lastUpdateTime = 0;

    private Random random;

    /**
     * Deferred loading is turned off so every clip below loads now, and a missing file throws
     * `SlickException` out of `initialize`.
     */
    private SoundPlayer(boolean soundOn, Random random) throws SlickException {
        super();

        SoundStore.get().init();
        SoundStore.get().setDeferredLoading(false);

        // Runs before `theme` exists, so only the store's sound and music flags are set here.
        setSoundsOn(soundOn);
        
        this.random = random;

        introTheme = new Music("music/mule_theme.ogg");

        theme = new Music("music/mule_theme_short.ogg");

        tick = new Sound("sounds/klick3.wav");
        
        transactions = new Sound[3];
        for (int i = 0;i < transactions.length;i++) {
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
        // `sell` is the same object as `buy`, so selling restarts a buy sound that is still
        // playing.
        sell = buy;
        buyAssay = new Sound("sounds/buy_assay.ogg");

        buyMule = new Sound("sounds/robo_mule1.ogg");
        muleWhinny = new Sound("sounds/robo_mule2.ogg");
        outfitMule = new Sound("sounds/outfitting_mule_sound_layer_warning.ogg");

        stepsMap = new Sound("sounds/steps_outside_loop.ogg");

        stepsShop = new Sound("sounds/steps_inside_loop.ogg");

        production = new ArrayList<Sound>();
        for (int i = 0;i < 1;i++) {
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

        buttonPress = new Sound[5];
        for (int i = 0;i < buttonPress.length;i++) {
            buttonPress[i] = new Sound("sounds/press_button.wav");
        }

        buttonPressFailed = new Sound("sounds/blip_blop_error_sfx.ogg");

        joinGame = new Sound("sounds/found_crystal3.ogg");

        pub = new Sound("sounds/pub_gambling_alt.wav");

        assay = new Sound("sounds/spinning_flying_bot.ogg");

        assayFinding = new Sound("sounds/finding_sfx.ogg");

        assayDigUp = new Sound("sounds/found_crystal1.ogg");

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

        newGame = new Sound("sounds/new_game.ogg");

        // Same object as `showCritical`, so either method cuts off the other.
        wampusAppears = showCritical;

        productionIndex = 0;
    }

    /**
     * Walks source indices from 0 upward and stops at the first index where `getSource` throws or
     * returns a negative value. A failure while stopping one source is logged, and the walk goes
     * on.
     */
    public void stopAllSounds() {
        SoundStore store = SoundStore.get();

        int i = 0;
        while (true) {
            int s = -1;
            try {
                s = store.getSource(i);
            } catch (Exception e) {}
            if (s < 0)
                break;
            try {
                store.stopSoundEffect(s);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
            i++;
        }
    }

    public void setSoundsOn(boolean soundOn) {
        this.soundOn = soundOn;
        SoundStore.get().setSoundsOn(soundOn);
        SoundStore.get().setMusicOn(soundOn);
        // sometimes soundOn is called before music is created
        // TODO should probably implement playIntroTheme() and initialize the
        // theme music here too
        if (theme != null) {
            // When sound is turned on, the playing theme's own volume is set back to 1, because
            // `playTheme` starts it at volume 0 while sound is off. When sound is turned off, only
            // the store's music volume is lowered and the theme keeps playing.
            try {
                if (soundOn) {
                    SoundStore.get().setMusicVolume(1f);
                    if (theme.isPlaying) {
                        theme.music.setVolume(1);
                    }
                }
                else {
                    SoundStore.get().setMusicVolume(0);
                }
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    public void update() {
        long time = System.currentTimeMillis();
        int delta = (int) (time - lastUpdateTime);
        lastUpdateTime = time;
        delta = MuleMath.clamp(delta, 1, Properties.mule.maxMusicPollMillis);
        // music is polled with a fixed interval rather than the clamped delta
        org.newdawn.slick.Music.poll(20);

        // Ticks only while the tracked timer is started, not finished, not paused, and below
        // `startTickTime`. Otherwise the tick is stopped, which costs nothing when it isn't
        // playing.
        if (timer != null) {
            // tick timer events
            if (timer.isStarted() && !timer.isFinished() && !timer.isPaused()
                && timer.getTime() < startTickTime) {
                // The gap between ticks shrinks as the timer runs down. With `startTickTime` 10, a
                // time of 10 gives 250 ms, 5 gives 250 - 175 × 0.5 = 162 ms, and 0 gives 75 ms.
                long interval = 
                    (long) (250 - 175f * ((startTickTime - timer.getTime()) / startTickTime));
                if (System.currentTimeMillis() - lastTickTime > interval) {
                    if (pitchTick) {
                        tick.play(0.95f, 0.75f);
                    } else {
                        tick.play(1, 0.75f);
                    }
                    pitchTick = !pitchTick;
                    lastTickTime = System.currentTimeMillis();
                }
            } else {
                tick.stop();
            }
        }
        // When the timer's whole value falls between `countdownStop` and `countdownCount`, one
        // tick plays and `countdownCount` drops below that value, so each value sounds once.
        // Example: with a count of 3 and a stop of 0, the tick plays at 3, 2, 1 and 0. If the
        // timer jumps from 3 to 1, value 2 plays nothing and the tick plays at 1. The tracked
        // countdown stays set until the next `trackCountdown` call.
        if (countdown != null && countdown.isStarted()) {
            int time2 = countdown.getTimeAsInteger();
            if (time2 >= countdownStop && time2 <= countdownCount) {
                countdownTick.play();
                countdownCount = time2 - 1;
            }
        }
    }

    /**
     * The `true` argument asks Slick to stream the music, which is why `update` and `shutdown`
     * call `Music.poll`.
     */
    private static class Music {

        private org.newdawn.slick.Music music;
        private boolean isPlaying = false;

        Music(String path) throws SlickException {
            music = new org.newdawn.slick.Music(path, true);
        }

        /**
         * Sets the volume to 0 before stopping.
         */
        void stop() {
            if (isPlaying) {
                try {
                    music.setVolume(0);
                    music.stop();
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, e.toString(), e);
                }
                isPlaying = false;
            }
        }

        void play() {
            play(1, 1);
        }

        void play(float pitch, float volume) {
            stop();
            try {
                music.play(pitch, volume);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
            isPlaying = true;
        }

        /**
         * Unlike `Sound.loop`, this always stops and restarts, so each call starts the track from
         * its beginning.
         */
        void loop(float pitch, float volume) {
            stop();
            try {
                music.loop(pitch, volume);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
            isPlaying = true;
        }

        /**
         * Clears the flag whether or not a fade started, so a later `stop` leaves the music alone.
         * Stopping after the fade is left to `stopAfter`.
         */
        void fade(int fadeTime, float targetVolume, boolean stopAfter) {
            if (isPlaying)
            try {
                music.fade(fadeTime, targetVolume, stopAfter);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
            isPlaying = false;
        }

    }

    /**
     * Loops the intro track at full volume whether or not sound is on.
     */
    public void playIntoTheme() {
        introTheme.loop(1, 1);
    }

    public void stopIntroTheme() {
        introTheme.stop();
    }
    
    /**
     * With sound off, the theme still loops, but at volume 0 and with the store's music volume at
     * 0. `setSoundsOn(true)` can then raise it without restarting the track.
     */
    public void playTheme() {
        theme.loop(1, soundOn?1:0);
        if (!soundOn) {
            try {
                SoundStore.get().setMusicVolume(0);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    /**
     * With sound off, there is nothing to hear fade, so the theme stops at once.
     */
    public void fadeTheme(int fadeTime) {
        if (!soundOn) {
            theme.stop();
        } else {
            theme.fade(fadeTime, 0, true);
        }
    }

    public void stopTheme() {
        theme.stop();
    }

    public void playPlayerMessageGood() {
        playerMessageGood.play();
    }

    public void playPlayerMessageBad() {
        playerMessageBad.play();
    }

    public void playCollectUp() {
        collectUp.play(1, 0.05f);
    }

    public void stopCollectUp() {
        collectUp.stop();
    }

    public void playCollectDown() {
        collectDown.play(1, 0.05f);
    }

    public void stopCollectDown() {
        collectDown.stop();
    }

    /**
     * Clearing `timer` stops `update` from ticking until `trackTimer` is called again.
     */
    public void stopTicking() {
        tick.stop();
        timer = null;
    }

    public void playAuctionEnded() {
        auctionEnded.play();
    }

    public void playButtonPressSpectator() {
        buttonPress[4].play(0.8f, 1);
    }

    /**
     * `buttonIndex` must be 0 to 3 to match the four pitches. Each index has its own object, so
     * presses on different buttons overlap instead of cutting each other off.
     */
    public void playButtonPress(int buttonIndex) {
        float[] pitch = { 0.9f, 1.1f, 1.3f, 1.5f };
        buttonPress[buttonIndex].play(pitch[buttonIndex], 1);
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

    // mule building
    public void playOutfitMule() {
        outfitMule.play(1, 5f);
    }

    public void stopOutfitMule() {
        outfitMule.stop();
    }

    /**
     * Plays the current clip, then moves to the next one, wrapping by the list size.
     */
    public void playProduction() {
        production.get(productionIndex).play(1, 0.65f);
        productionIndex = (productionIndex + 1) % production.size();
    }

    public void playBeginPhase() {
        beginPhase.play();
    }

    public void playPub() {
        pub.play();
    }

    public void playBuy() {
        buy.play();
    }

    public void playSell() { 
        sell.play();
    }

    /**
     * The caller chooses the pitch, and consecutive calls cycle through indices 0, 1, 2, 0 and so
     * on.
     */
    public void playTransaction(float pitch) {
        transactions[currentTransaction].play(pitch, 1.3f);
        currentTransaction = (currentTransaction + 1) % transactions.length;
    }

    public void playTransactionEnded() {
        transactionEnded.play();
    }

    public void loopStepsShop() {
        stepsShop.loop(1, 0.75f);
    }

    public void loopStepsMap() {
        stepsMap.loop(1, 0.75f);
    }

    public void stopStepsShop() {
        stepsShop.stop();
    }

    public void stopStepsMap() {
        stepsMap.stop();
    }

    /**
     * Reuses the shop steps clip. Because `Sound.loop` ignores calls while the clip is playing,
     * shop steps already looping at 0.75 keep that volume.
     */
    public void loopStepsAuction() {
        stepsShop.loop(1, 0.5f);
    }

    public void stopStepsAuction() {
        stepsShop.stop();
    }

    /**
     * Replaces any timer already tracked and restarts the pitch alternation at the unlowered
     * pitch.
     */
    public void trackTimer(AbstractTimer timer, float startTickTime) {
        this.timer = timer;
        this.startTickTime = startTickTime;
        pitchTick = false;
    }

    /**
     * A timer that isn't started is logged as an error but still tracked, counting from its
     * current whole value.
     */
    public void trackCountdown(NetworkTimer timer) {
        if (!timer.isStarted()) {
            logger.severe("Can't track countdown which isn't started.");
        }
        trackCountdown(timer, timer.getTimeAsInteger());
    }
    
    /**
     * Counts down to and including 0.
     */
    public void trackCountdown(NetworkTimer timer, int countdownCount) {
        trackCountdown(timer, countdownCount, 0);
    }
    
    public void trackCountdown(NetworkTimer timer, int countdownCount, int countdownStop) {
        this.countdown = timer;
        this.countdownCount = countdownCount;
        this.countdownStop = countdownStop;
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

    /**
     * `nextFloat` is below 0.6 about 60% of the time, which plays the whinny. Otherwise the
     * buy-mule clip plays, both at volume 0.75.
     */
    public void playMuleWhinny() {
        if (random.nextFloat() < 0.6) {
            muleWhinny.play(1f, 0.75f);
        } else {
            buyMule.play(1f, 0.75f);	
        }
    }

    public void playBuyMule() {
        buyMule.play(1,1.5f);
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
        radiation.play(1,0.75f);
    }

    public void playFire() {
        fire.play();
    }

    public void playMeteorTail() {
        meteorTail.play();
    }

    /**
     * The meteor's tail sound is cut off before the impact sound plays.
     */
    public void playMeteorImpact() {
        meteorTail.stop();
        meteorImpact.play();    
    }

    public void playPirates() {
        pirates.play(1, 0.75f);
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
        spoilage.play(0.9f, 1);
    }

    public void playJoinGame() {
        joinGame.play(1,0.8f);
    }

    public void playChooseDirection() {
        joinGame.play();
    }

    /**
     * Reuses the countdown tick at a higher pitch, so it cuts off a countdown tick that is still
     * playing.
     */
    public void playLandBought() {
        countdownTick.play(1.5f, 1);
    }

    /**
     * Reuses the countdown "go" clip at a lower pitch.
     */
    public void playLandSale() {
        countdownGo.play(0.9f, 1);
    }

    public void playShowCritical() {
        showCritical.play();
    }

    public void playMoveLandGrant() {
        moveLandGrant.play();
    }

    /**
     * The pitch falls linearly with distance: 0 gives 1.3, 320 gives 1.0, and 640 gives 0.7.
     */
    public void playWampusAppeared(float distance) {
        wampusAppears.play(1.3f - 0.3f * distance / 320f, 0.8f);
    }

    public void playNewGame() {
        newGame.play();
    }

}
