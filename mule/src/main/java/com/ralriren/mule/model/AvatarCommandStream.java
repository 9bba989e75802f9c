/*
 * Feeds a remote player's key input into the game one update at a time from network messages. The
 * add methods queue actions and raise endUpdate, the latest update the stream has heard of, and
 * update(currentUpdate) applies the actions tagged with that update to the shared
 * PlayerControllerState. Playback waits until BUFFER_FRAMES updates are in hand, goes back to
 * waiting when it runs past endUpdate, and stops waiting for good once a finish message arrives.
 * The pressed-edge getters always report false; only held state and the action flag come from the
 * stream.
 */
package com.ralriren.mule.model;

import com.ralriren.mule.controller.PlayerController;
import com.ralriren.mule.controller.PlayerControllerState;
import com.ralriren.mule.network.TCPMessage;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.logging.Logger;

public class AvatarCommandStream extends PlayerController implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger("mule");
	
	private static final int BUFFER_FRAMES = 10;
	
	/**
	 * Latest update number received; -1 before any message.
	 */
	private long endUpdate;
	private boolean buffering;
	private boolean finished = false;
	
	
	private LinkedList<TCPMessage.AvatarActionMessage> actions;
	private PlayerControllerState state;

	
	public AvatarCommandStream(PlayerControllerState state)
	{
		actions = new LinkedList<TCPMessage.AvatarActionMessage>();
		this.state = state;
		
		endUpdate = -1;
		buffering = true;
		this.state.clear();
	}
	
	
	public void add(TCPMessage.AvatarActionMessage message)
	{
		// Late messages are logged and dropped, but one with the same update as the last is kept,
		// so several actions can share an update.
		if(message.update < endUpdate)
		{
			logger.severe("New update older than last update");
		}
		else
		{
			actions.add(message);
			endUpdate = message.update;
		}
	}
	
	
	/**
	 * Passive messages carry no input; they only show the stream has reached that update, which
	 * lets playback go on.
	 */
	public void add(TCPMessage.AvatarPassiveMessage message)
	{
		if(message.update < endUpdate)
		{
			logger.severe("New update older than last update");
		}
		else
		{
			endUpdate = message.update;
		}
	}
	
	
	/**
	 * Unlike the other adds, an older finish still sets endUpdate, and it ends buffering for good.
	 */
	public void add(TCPMessage.AvatarFinishMessage message)
	{
		if(message.update < endUpdate)
		{
			logger.severe("Finish update older than last update");
		}
		
		endUpdate = message.update;
		buffering = false;
		finished = true;
	}
	
	
	public boolean update(long currentUpdate)
	{
		if(buffering)
		{
			if(finished)
			{
				logger.info("Finished and not allowed to buffer more frames. Update: " + currentUpdate + ". End Update: " + endUpdate + ". We should never get here.");
				buffering = false;
			}
			else
			{
				// Example: endUpdate 105 at update 100 leaves 5 updates in hand, under 10, so
				// nothing is applied yet; with endUpdate 110 playback starts.
				if(endUpdate - currentUpdate < BUFFER_FRAMES)
				{
					return false;
				}
				else
				{
					buffering = false;
				}
			}
		}
		
		// Running past the newest known update means input is missing; without a finish the stream
		// pauses and rebuilds its lead.
		if(currentUpdate > endUpdate)
		{
			logger.info("Needs to buffer more frames. Update: " + currentUpdate + ". End Update: " + endUpdate);
			
			if(!finished)
			{			
				buffering = true;
				return false;
			}
			else
			{
				logger.info("Finished but passed end update. We should never get here.");
			}
		}
		
		// The action button is cleared every update so a press lasts one update, while the
		// direction flags keep their values until a message for a later update changes them.
		state.setActionButtonPressed(false);
		while(!actions.isEmpty() && actions.getFirst().update <= currentUpdate)
		{
			TCPMessage.AvatarActionMessage message = actions.removeFirst();
			// Messages behind the current update are dropped; those matching it are applied in order.
			if(message.update == currentUpdate)
			{
				state.setUp(message.up);
				state.setDown(message.down);
				state.setLeft(message.left);
				state.setRight(message.right);
				state.setActionButtonPressed(message.action);
			}
		}
		
		return true;
	}
	
	
	public boolean isBuffering()
	{
		return buffering;
	}
	
	
	public void stopBuffering()
	{
		buffering = false;
	}
	
	
	public long getEndUpdate()
	{
		return endUpdate;
	}


	public boolean isActionButtonPressed()
	{
		return state.isActionButtonPressed();
	}


	public boolean isActionButtonDown()
	{
		return false;
	}


	public boolean isDown()
	{
		return state.isDown();
	}


	public boolean isDownPressed()
	{
		return false;
	}


	public boolean isLeft()
	{
		return state.isLeft();
	}


	public boolean isLeftPressed()
	{
		return false;
	}


	public boolean isRight()
	{
		return state.isRight();
	}


	public boolean isRightPressed()
	{
		return false;
	}


	public boolean isUp()
	{
		return state.isUp();
	}


	public boolean isUpPressed()
	{
		return false;
	}
	
	
	public boolean isRemote()
	{
		return true;
	}


	
	/**
	 * Ends buffering and sets the end update but leaves finished false, so running past endUpdate
	 * later still starts buffering again.
	 */
	public void finish(long endUpdate) 
	{
		this.endUpdate = endUpdate;	
		this.buffering = false;
	}
	
	
}
