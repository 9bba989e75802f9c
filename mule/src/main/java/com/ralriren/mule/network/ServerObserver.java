/*
 * Callback notified with the user number of a user who disconnected.
 */
package com.ralriren.mule.network;

public interface ServerObserver {
	public void userDisconnected(int userNumber);
}
