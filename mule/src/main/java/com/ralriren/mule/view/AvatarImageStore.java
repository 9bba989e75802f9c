/*
 * Keeps decoded avatar images keyed by a numeric id and returns a shared default image for any id
 * without an entry, so callers always get something to draw. putImage decodes a stream and stores
 * it, logging and skipping null streams or decoding failures. removeImage drops an entry and
 * releases its image through destroyImage.
 */
package com.ralriren.mule.view;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Logger;

import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.util.ResourceLoader;

public class AvatarImageStore {

	private Logger logger = Logger.getLogger("mule");
	private HashMap<Long, AvatarImage> avatars = new HashMap<Long, AvatarImage>();
	private AvatarImage defaultAvatar;
	
	public AvatarImageStore() throws SlickException {
		
		defaultAvatar = new AvatarImage("Default Avatar", ResourceLoader.getResourceAsStream("images/lobby/default_avatar.png"));
	}
	
	public void putImage(long id, InputStream in) {
		
		if (in == null) {
			logger.severe("Avatar image input stream is null.");
			return;
		}
		
		try {
			AvatarImage image = new AvatarImage("Avatar image "+id, in);
			// A second put for the same id replaces the stored entry; only removeImage passes an
			// image to destroyImage.
			avatars.put(id, image);
		} 
		catch (SlickException e) {
			logger.severe("Failed to load avatar image. " + e.toString());
		}
	}
	
	public AvatarImage getImage(long id) {
		AvatarImage image = avatars.get(id);
		if (image == null) return defaultAvatar;
		return image;
	}

	public void removeImage(long id) {
		destroyImage(avatars.remove(id));
	}
	
	private void destroyImage(AvatarImage old) {
		// Null arrives when removeImage is given an id with no entry, making that call a no-op.
		if (old == null) return;
		try {
			old.getImage().destroy();
		}
		catch (SlickException e) {
			logger.severe("Failed to destroy avatar image. " + e.toString());
		}
	}
	
	
	public static class AvatarImage {
		
		private Image image;
		
		public AvatarImage(String name, InputStream in) throws SlickException {
			image = new Image(in, name, false, 2);
		}
		
		public Image getImage() {
			return image;
		}
	}
}
