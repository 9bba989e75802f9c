package com.ralriren.mule.model.util;

import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * A countdown timer managed by a NetworkTimerManager and kept in sync
 * between the network nodes by its owner.
 */
public final class NetworkTimer extends AbstractTimer implements Serializable {

    private static final long serialVersionUID = 1L;

    // Log
    private static final Logger logger = Logger.getLogger("mule");


    // Should not be changed after creation. The id is unique within the timer
    // manager (the ownerUserNumber might change during the life time of the timer).
    final int id;

    // Timer manager (cannot be changed).
    final NetworkTimerManager manager;

    // The timer name.
    final String name;

    // The user number who owns the timer.
    int ownerUserNumber;

    // The remaining time.
    float time;

    // The total time the timer was started with (set in start(...))
    private float totalTime;

    // Status variable, see isStarted().
    boolean started;

    // Status variable, see isPaused().
    boolean paused;

    // The time step multiplier.
    float speed;

    /** The frame when this timer was started */
    long startFrame;
    /** The frame when this timer was finished */
    long finishFrame;

    /** Indicates that the timer has not started or finished */
    public static long NO_FRAME = -1;


    /** Whether the owner sends synchronization messages for this timer */
    boolean synced;

    /** Pending time correction received from the owner, applied gradually in the manager's update */
    float syncTime;

    /**
     * The last time (ms) when timer synchronization was done.
     */
    long lastSyncTime;

    /**
     * The count of the latest sync sent or received, this prevents old syncs from
     * disturbing us.
     */
    int syncCount;

    // restart count
    int startCount;

    NetworkTimer(NetworkTimerManager manager, String name, int id, int ownerUserNumber, boolean synced) {
        this.name = name;
        this.id = id;
        this.manager = manager;
        this.ownerUserNumber = ownerUserNumber;
        this.synced = synced;
        syncTime = 0;
        lastSyncTime = 0;
        syncCount = 0;
        startCount = 0;
        // reset leaves id, owner, syncCount and startCount untouched, so sync counting carries
        // over between runs.
        reset();
    }


    public strictfp void reset() {
        started = false;
        paused = false;
        speed = 1;
        time = 0;
        totalTime = 0;
        startFrame = NO_FRAME;
        finishFrame = NO_FRAME;
    }


    /**
     * start does not put the timer on the manager's active list. That happens in
     * NetworkTimerManager.apply when the TimerStartedMessage is handled. Only the owner's node
     * sends that message.
     */
    public strictfp void start(float t, Client client) {
        logger.info("Started \"" + name + "\" at " + t + " (owner " + ownerUserNumber + ")");
        time = t;
        totalTime = t;
        started = true;
        // Receivers compare this count to drop sync messages sent during an earlier start.
        ++startCount;
        // With lastSyncTime at 0, the next manager update exceeds the 400 ms gap and synchronizes
        // at once.
        lastSyncTime = 0;
        syncTime = 0;

        // Send our start message to other users.
        if (manager.localUserNumbers.contains(ownerUserNumber))
            client.sendTCP(ownerUserNumber, new TCPMessage.TimerStartedMessage(manager.id, id, manager.frame));
    }


    /**
     * Only zeroes the remaining time; started and the frame fields keep their values.
     */
    public strictfp void stop() {
        time = 0;
    }


    @Override
    public strictfp float getTime() {
        // The last countdown step can push time below zero. Non-owners keep counting down until
        // the finish message arrives, so callers are given 0 instead.
        if (time < 0) return 0;
        return time;
    }


    public strictfp float getTotalTime() {
        return totalTime;
    }


    @Override
    public strictfp boolean isStarted() {
        return started;
    }


    @Override
    public strictfp boolean isPaused() {
        return paused;
    }


    @Override
    public strictfp boolean isFinished() {
        // Finished depends only on finishFrame, which is set from a TimerFinishedMessage. Time
        // reaching zero does not by itself finish the timer.
        return finishFrame != NO_FRAME;
    }


    public strictfp void pause(boolean pau) {
        paused = pau;
    }


    public strictfp String getName() {
        return name;
    }


    public strictfp void setSpeed(float s) {
        speed = s;
    }


    public strictfp float getSpeed() {
        return speed;
    }


    public strictfp long getStartFrame() {
        return startFrame;
    }


    public strictfp long getFinishFrame() {
        return finishFrame;
    }


    /**
     * The owner of the timer regularly sends synchronization information to
     * other clients so that they can determine where they are in the timing.
     */
    public strictfp void synchronize(Client client) {
        // Stamped even when nothing is sent, so non-owners reach this again only after another 400
        // ms.
        lastSyncTime = System.currentTimeMillis();
        if (synced && manager.localUserNumbers.contains(ownerUserNumber)) {
            ++syncCount;
            client.sendUDPToOthers(ownerUserNumber, new UDPMessage.SynchronizeTimerMessage(manager.id, id, time, client
                    .getRoundtripTime(), syncCount, startCount));
        }
    }


    /**
     * The remaining time rounded up to whole seconds, so that a timer going
     * from 0.5 seconds to 0 counts as 1 second. Never less than 1.
     */
    public strictfp int getTimeAsInteger() {
        return getTimeAsInteger(time);
    }


    /**
     * Rounds up to whole seconds. Examples: 2.0 gives 1 + (int)1.9999 = 2, 2.3 gives 3, 0.5 gives
     * 1, 0 gives 1 + (int)(-0.0001) = 1. The 0.0001 keeps exact whole seconds from rounding up.
     */
    public static strictfp int getTimeAsInteger(float time) {
        if (time < 0) return 1;
        return 1 + (int) (time - 0.0001F);
    }


    @Override
    public strictfp String toString() {
        return "Timer " + id + " \"" + name + "\"";
    }


    /**
     * After this, the countdown finish and sync sending happen only on the node holding the new
     * owner number.
     */
    public strictfp void setOwner(int ownerUserNumber) {
        this.ownerUserNumber = ownerUserNumber;
    }


    public strictfp int getId() {
        return id;
    }
}
