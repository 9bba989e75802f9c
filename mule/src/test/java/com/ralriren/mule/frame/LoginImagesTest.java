package com.ralriren.mule.frame;

import static org.junit.Assert.assertTrue;

import javax.swing.ImageIcon;

import org.junit.Test;
import org.newdawn.slick.util.ResourceLoader;

/**
 * The login window's and main window's images load from the class path as the windows load them.
 */
public class LoginImagesTest {

	@Test
	public void loginAndWindowImagesLoad() throws Exception {
		new LoginAnimation();
		new LoginTitle();
		// Login and MetaFrame set this as the window icon.
		assertTrue(new ImageIcon(ResourceLoader.getResource("frame/mule-icon.gif")).getIconWidth() > 0);
	}
}
