package com.ralriren.mule.controller;

import com.ralriren.mule.model.Avatar;
import com.ralriren.mule.model.CollisionDetector;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.map.PlanetMap;
import com.ralriren.mule.model.map.PlanetTile;
import com.ralriren.mule.model.util.Vec2;
import com.ralriren.mule.network.Client;
import com.ralriren.mule.network.UDPMessage;
import com.ralriren.mule.sound.SoundPlayer;

/**
 * The AvatarController controls avatar positions in the LandRush phase.
 * They can move according to two rules :
 * 1. users decide the velocity of their own Avatar with keyboard input
 * 2. users receive UDP messages from other users telling them the position of their other Avatars
 */

public class AvatarController {
	
	/**
	 * Update a player's avatar according to user input (local or remote)
	 */
	public void update(
			Avatar avatar,
			PlayerController playerController,
			PlanetMap map,
			SoundPlayer audio )
	{
		// Get collision set for the tile this avatar is on
		CollisionDetector.CollisionSet collisionSet = null;
		// In the shop no tile is looked up and the collision set stays null, so the avatar is
		// updated without map collisions.
		if (avatar.isInShop() == false) {
			Vec2 pos = avatar.getPosition();
			PlanetTile tile = map.getTileAtPosition(pos.x, pos.y);
			collisionSet = tile.getCollisionSet();
		}
		
		// Update this avatar's direction, position and stepping flag
		if (playerController == null) {
			// Nobody is controlling this Avatar locally
			avatar.updateLocal(false, false, false, false, null);
		} else if (playerController.isRemote()) {
			// Somebody else is controlling this avatar over a UDP connection
			avatar.updateRemote(collisionSet);
		} else {
			// This avatar is controlled by local input
			avatar.updateLocal(
					playerController.isUp(),
					playerController.isDown(),
					playerController.isRight(),
					playerController.isLeft(),
					collisionSet);
		}
		
		// Update audio
		if (audio != null) {
			// Only one step loop plays at a time: starting one loop stops the other, and standing
			// still stops both.
			if (avatar.isWalking()) {
				// Play walking audio depending on shop status
				if (avatar.isInShop()) {
					audio.loopStepsShop();
					audio.stopStepsMap();
				} else {
					audio.loopStepsMap();
					audio.stopStepsShop();
				}
			} else {
				audio.stopStepsShop();
				audio.stopStepsMap();
			}
		}
	}
	
	/**
	 * Send avatar's position every third frame
	 */ 
	public void sendPosition( Player user, Client client, long frameNumber ) {
		Avatar avatar = user.getAvatar();
		// The stored frame is when the next send is due. Sending at frame 30 sets it to 33, so at
		// most one position goes out every three frames.
		if (avatar.getSendPositionFrame() <= frameNumber) {
			client.sendUDPToOthers(user.getUserNumber(), new UDPMessage.PositionMessage(
					frameNumber,
					avatar.getPosition().x,
					avatar.getPosition().y,
					avatar.getDirection(),
					avatar.isInShop() ));
			avatar.setSendPositionFrame( frameNumber + 3L );
		}
	}
	
	/**
	 * Receive avatar's position
	 */
	public boolean receivePosition( UDPMessage.PositionMessage message, GameModel model ) {
		Player user = model.getPlayer( message.getUserNumber() );
		// Positions for an unknown user number, or for a player whose timer has finished, are
		// dropped and false is returned.
		if (user == null || user.getTimer().isFinished()) {
			return false;
		} else {
			return user.getAvatar().addPosition( new Avatar.Position(
					message.frame,
					message.posX,
					message.posY,
					message.dir,
					message.inShop ));
		}
	}
	
	/**
	 * Handle the stopping of the avatar's sound effects
	 */
	public void stop( SoundPlayer audio ) {
		// Unlike update, this has no null check, so audio must be non-null.
		audio.stopStepsMap();
		audio.stopStepsShop();
	}
}
