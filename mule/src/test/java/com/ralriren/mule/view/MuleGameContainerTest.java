package com.ralriren.mule.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.frame.MetaFrame;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.lwjgl.opengl.Display;

/**
 * F5's full screen toggle on the display that Main parents into the main window's canvas. Needs
 * an X display (Xvfb) and the LWJGL natives.
 */
public class MuleGameContainerTest {

	private MetaFrame metaFrame;

	@Test
	public void fullscreenDetachesTheDisplayAndWindowedModeReturnsItToTheCanvas() throws Exception {
		Properties.create();
		Settings.create();
		final MasterClient masterClient = new MasterClient();
		masterClient.close();
		SwingUtilities.invokeAndWait(() -> metaFrame = new MetaFrame(masterClient, new UserInfo("Alice", "Alice", "", 0L, "")));
		final MuleGameContainer container = new MuleGameContainer(Properties.gameName, metaFrame);
		try {
			container.setFullscreen(true);
			assertTrue(Display.isFullscreen());
			assertNull(Display.getParent());

			container.setFullscreen(false);
			assertFalse(Display.isFullscreen());
			assertSame(metaFrame.getGameCanvas(), Display.getParent());
		} finally {
			// Taken out of the canvas first, or the next display made in a new canvas fails.
			Display.setParent(null);
			container.destroy();
			metaFrame.dispose();
		}
	}
}
