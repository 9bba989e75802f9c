package com.ralriren.mule.model;

import java.io.Serializable;

/**
 * Stores data for users about to connect.
 */
public class UserInfo implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String name;
    private String username;
    private String password;
    private long userId;
    private String race;
    private boolean isServer;
    private boolean reconnect;
    private String reconnectFile;
    
    public UserInfo(String name, String username, String password, long userId, String race) {
        // Defaults to a non-hosting, non-reconnecting user.
        this(name, username, password, userId, race, false, false);
    }

    public UserInfo(String name, String username, String password, long userId, String race
            , boolean isServer, boolean reconnect) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.userId = userId;
        this.race = race;
        this.isServer = isServer;
        this.reconnect = reconnect;
        
        // name of the file storing reconnect info
        reconnectFile = "reconnect_" + name.toLowerCase() + "_" + userId + ".txt";
    }
    
    public String getName() {
        return name;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getPassword() {
        return password;
    }
    
    @Override
    public String toString() {
        // Id 0 equals User.NO_ID and is shown as a skipped login.
        if (userId == 0)
            return name + " (#" + userId + " <skipped login>)";
        else
            return name + " (#" + userId + ")";
    }
    
    public long getUserId() {
        return userId;
    }
    
    public String getRace() {
        return race;
    }
    
    public boolean isReconnect() {
        return reconnect;
    }
    
    public String getReconnectFile() {
        return reconnectFile;
    }
    
    /**
     * @return <code>true</code> if the user hosts the game
     */
    public boolean isServer() {
        return isServer;
    }

    /**
     * Compares the user info to a regular user to see if its data is the same as the user info provides.
     * 
     * @param user   user to verify with
     * @return       <code>true</code> if matches
     */
    public boolean isMyUser(User user) {
        // The id must match exactly, while the name is compared ignoring case; a null user throws.
        if (user.getUserId() != userId) {
            return false;
        } else if (!user.getName().equalsIgnoreCase(name)) {
            return false;
        } else return true;
    }
}
