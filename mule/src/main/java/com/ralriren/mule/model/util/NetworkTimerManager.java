package com.ralriren.mule.model.util;

import com.ralriren.mule.Properties;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Keeps track of all timers with some id.
 */
public final class NetworkTimerManager implements Serializable {

    private static final long serialVersionUID = 1L;

    // Log
    private static final Logger logger = Logger.getLogger("mule");

    // Timer manager identifier, so that different parts of the game may have
    // their own timer management.
    int id;

    // Timers by id.
    private TreeMap<Integer,NetworkTimer> timers;

    // Actively running timers.
    private ArrayList<NetworkTimer> activeTimers;

    // The next timer id.
    private int nextTimerId;

    // Current frame
    transient long frame;

    // Local user numbers.
    transient ArrayList<Integer> localUserNumbers;

    // Current round trip (ms), used to determine sending delays
    transient int roundTripTime;


    /** Speed of adjusting "syncTime" */
    private static final float SYNC_SPEED = .01f;


    /**
     * Constructor to create new timer manager.
     */
    public NetworkTimerManager(int id) {
        this.id = id;
        timers = new TreeMap<Integer, NetworkTimer>();
        activeTimers = new ArrayList<NetworkTimer>();
        localUserNumbers = new ArrayList<Integer>();
    }


    /**
     * Transient fields come back empty: local user numbers must be added again, and frame and
     * round trip restart at 0.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        // Read the non-transient fields.
        ois.defaultReadObject();

        // Init the transient fields here.
        frame = 0;
        localUserNumbers = new ArrayList<Integer>();
        roundTripTime = 0;
    }


    public void addLocalUserNumber(int num) {
        localUserNumbers.add(num);
    }


    public void removeLocalUserNumber(int num) {
        localUserNumbers.remove(Integer.valueOf(num));
    }


    /**
     * Creates and adds a new timer.
     */
    public NetworkTimer createTimer(String name, int ownerUserNumber, boolean synced) {
        // Ids are never reused, even after destroyTimer, because the counter is serialized with
        // the manager.
        int id = nextTimerId++;
        NetworkTimer timer = new NetworkTimer(this, name, id, ownerUserNumber, synced);
        timers.put(id, timer);
        return timer;
    }


    /**
     * Destroys a timer in the timer manager.
     */
    public void destroyTimer(NetworkTimer timer) {
        // Timers are looked up by id; a timer not registered here leaves both collections
        // unchanged.
        NetworkTimer removed = timers.remove(timer.id);
        if (removed != null) activeTimers.remove(removed);
    }


    public void setFrame(long frame) {
        this.frame = frame;
    }


    public void update(Client client) {

        // Cached for apply(SynchronizeTimerMessage), which averages it with the sender's round
        // trip.
        roundTripTime = client.getRoundtripTime();

        for (Iterator<NetworkTimer> it = activeTimers.iterator(); it.hasNext();) {

            NetworkTimer timer = it.next();

            if (!timer.paused) {
                // Apply part of the pending sync correction, then count down
                float timeDelta = SYNC_SPEED * timer.syncTime;
                // Applies 1% of the pending correction per update, so it converges geometrically.
                // Of a 1.0 offset, about 1 - 0.99^100 = 0.63 has been applied after 100 updates.
                timer.syncTime -= timeDelta;
                timer.time += timeDelta;
                // Counts down by speed times the frame delta; a speed of 0 holds the time without
                // pausing.
                timer.time -= timer.speed * Properties.mule.delta;

                // If the timer reached zero, finish it immediately, but only if we are the owner.
                if (timer.time <= 0 && localUserNumbers.contains(timer.ownerUserNumber)) {
                    // Only the owner's node finishes a timer from its own countdown; the other
                    // nodes wait for the TimerFinishedMessage.
                    timer.stop();

                    // Send our finish message to other users.
                    if (localUserNumbers.contains(timer.ownerUserNumber)) {
                        // Carries the current frame so every node records the same finishFrame.
                        TCPMessage.TimerFinishedMessage msg = new TCPMessage.TimerFinishedMessage(id, timer.id, frame);
                        client.sendTCP(timer.ownerUserNumber, msg);
                    }

                    // Remove finished timer.
                    it.remove();
                }
            }

            // If the last sync is old, synchronize again (only the owner actually sends a message).
            if (System.currentTimeMillis() - timer.lastSyncTime > Properties.mule.syncTimersInterval) {
                // Also runs for paused timers, so the owner keeps sending its time while paused.
                timer.synchronize(client);
            }
        }
    }


    /**
     * Returns null for another manager's message or an unknown id. Otherwise it returns the timer
     * even when the owner check fails, so a non-null result does not mean the timer was activated.
     */
    public NetworkTimer apply(TCPMessage.TimerStartedMessage msg) {

        // Make sure the message is intended for us
        if (msg.manager != id) return null;

        // Mark the timer as started and make it active on our side.
        NetworkTimer t = timers.get(msg.id);
        if (t == null)
            logger.severe("Unknown timer " + msg.id + " started");
        else if (t.ownerUserNumber != msg.getUserNumber())
            logger.severe("Timer " + msg.id + " started by user " + msg.getUserNumber() + " but owned by user " +
                    t.ownerUserNumber);
        else {
            t.startFrame = msg.frame;
            activeTimers.add(t);
        }
        return t;
    }


    public NetworkTimer apply(TCPMessage.TimerFinishedMessage msg) {

        // Make sure the message is intended for us
        if (msg.manager != id) return null;

        // Mark the timer as finished
        NetworkTimer t = timers.get(msg.id);
        if (t == null)
            logger.severe("Unknown timer " + msg.id + " finished");
        else if (t.ownerUserNumber != msg.getUserNumber())
            logger.severe("Timer " + msg.id + " finished by user " + msg.getUserNumber() + " but owned by user " +
                    t.ownerUserNumber);
        else {
            t.finishFrame = msg.frame;
            logger.info("Finished " + t + " at " + t.time + " (owner " + t.ownerUserNumber + ")");
            // Drops any leftover local countdown, which on non-owners may already be negative.
            t.time = 0;
            // Removes one occurrence; nothing happens if the timer was not active.
            activeTimers.remove(t);
        }
        return t;
    }


    public void apply(UDPMessage.SynchronizeTimerMessage msg) {

        // Check that belongs to us
        if (msg.manager != id) return;

        // Make sure a timer exists
        NetworkTimer t = timers.get(msg.id);
        if (t != null) {
            if (t.ownerUserNumber != msg.getUserNumber())
                logger.severe("Timer " + msg.id + " synchronized by user " + msg.getUserNumber() +
                        " but owned by user " + t.ownerUserNumber);
            else if (t.syncCount < msg.syncCount) {
                // Only a strictly newer syncCount gets here, so repeated or reordered UDP packets
                // are ignored. Messages from an earlier start are dropped as well.
                if (t.startCount > msg.startCount)
                    logger.warning("Old synchronize message (started "
                            + msg.startCount + ") for timer " + msg.id + " (started " + t.startCount + ")");
                else {
                    // Save the difference between real time and received synced time (actual sync is done in update())
                    float rtt = (float) (msg.roundTripTime + roundTripTime) / 2000;
                    // Half the sum of both round trips, converted from ms to seconds: (80 + 120) /
                    // 2000 = 0.1 s of one-way latency. At speed 1, the owner's time has dropped by
                    // 0.1 * gameSecond since sending.
                    float timeDecreaseInLatency = t.speed * rtt * Properties.mule.gameSecond;
                    // Stores the whole offset; update() applies it gradually instead of jumping.
                    t.syncTime = msg.time - timeDecreaseInLatency - t.time;
                    t.syncCount = msg.syncCount;
                }
            }
        }
    }
}
