package com.ralriren.mule.model;

import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.TCPMessage;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.view.ViewProperties;

import java.io.Serializable;

import org.newdawn.slick.Color;

/**
 * The User is an account and doesn't contain game data, except the name and user number
 * which is constant during the game.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Zero marks a missing login id or user number.
     */
    public static final long NO_ID = 0;
    public static final int NO_USER_NUMBER = 0;
    
    // naming
    private String name;
    /** Short name displayed in the hud */
    private String hudName;   
    /** User id provided by the login system, no account has the same id */
    private long userId;
    /** Number used to address the user in network messages */
    private int userNumber;
    
    // status
    /** If a user has handshaked and is accepted to the game or not */
    private boolean accepted;
    /** When this value is set to true, the server allows the user to continue the game */
    private boolean pressedContinue;
    private boolean ready;
    /** used to keep user's favorite race */
    private String defaultRace;
    
    private UserStatistics statistics;
    
    private String ipAddress;
    
    /**
     * Creates a new user.
     * 
     * @param name       the name of the user
     * @param userId     user id from the login system
     * @param userNumber number of the user in the game
     * @param race       default user race
     */
    public User(String name, long userId, int userNumber, String race) {
        // Replaced before hudName is derived, so the length and substring calls never see null.
        if (name == null) {
            name = "Unknown";
        }        
        
        this.name = name;
        // for HUD display
        if (name.length() > 10) {
            // HUD name is the first 10 characters, e.g. a 14-character name loses its last 4.
            hudName = name.substring(0, 10);
        } else {
            hudName = new String(name);
        } 
        this.userId = userId;
        this.userNumber = userNumber;
        accepted = false;
        pressedContinue = false;
        ready = false;
        this.defaultRace = race;
    }
    
    /**
     * Copies all data of another user.
     */
    public User(User parent) {
        // Field copy; statistics refers to the same object as the parent's.
        name = parent.name;
        hudName = parent.hudName;
        userId = parent.userId;
        userNumber = parent.userNumber;
        accepted = parent.accepted;
        pressedContinue = parent.pressedContinue;
        ready = parent.ready;
        defaultRace = parent.defaultRace;
        statistics = parent.statistics;
        ipAddress = parent.ipAddress;
    }
    
    public int getUserNumber() {
        return userNumber;
    }
    
    public final boolean isAccepted() {
        return accepted;
    }
    
    public final void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
    
    public boolean isContinue() {
        return pressedContinue;
    }
    
    /**
     * When set to true it tells a client it can continue beyond the handshake.
     */
    public void setContinue(boolean pressedContinue) {
        this.pressedContinue = pressedContinue;
    }
    
    /**
     * @return <code>true</code> if the user is ready to start the game
     */
    public final boolean isReady() {
        return ready;
    }
    
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDefaultRace() {
        return defaultRace;
    }
    
    public String getHudName() {
        return hudName;
    }
    
    public long getUserId() {
        return userId;
    }
    
    /**
     * Subclasses supply the color index; the base class returns -1.
     */
    public final Color getColor() {
        return ViewProperties.get().getAvatarMainColor(getColorIndex());
    }
    
    /**
     * Set the end game statistics.
     */
    public void setStatistics(UserStatistics statistics) {
        this.statistics = statistics;
    }
    
    /**
     * @return statistics at end of game
     */
    public UserStatistics getStatistics() {
        return statistics;
    }
    
    /**
     * Every send passes this user's number to the client; the user holds no connection of its own.
     */
    public void send(Client client, TCPMessage message) {
        client.sendTCP(userNumber, message);
    }

    public void sendUnordered(Client client, TCPMessage message) {
        client.sendTcpUnordered(userNumber, message);
    }
    
    public void sendToOthers(Client client, TCPMessage message) {
        client.sendTcpToOthers(userNumber, message);
    }

    public void sendToServer(Client client, TCPMessage message) {
        client.sendTcpToServer(userNumber, message);
    }
    
    public void send(Client client, UDPMessage message) {
        client.sendUDP(userNumber, message);
    }

    public void sendToOthers(Client client, UDPMessage message) {
        client.sendUDPToOthers(userNumber, message);
    }
    
    public void sendToServer(Client client, UDPMessage message) {
        client.sendUDPToServer(userNumber, message);
    }

    public boolean isSpectator() {
        return false;
    }
    
    public boolean isAiPlayer() {
        return false;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Plain users have no avatar color of their own; subclasses override this.
     */
    public int getColorIndex() {
        return -1;
    }
}
