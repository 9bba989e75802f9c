/*
 * Tests the main window's toolbar buttons and its dialogs, set up as after Play Local. Set-up
 * builds a MetaFrame on the event thread, then builds the game container and attaches it, and
 * creates a skins/green folder for the map skin choice. Buttons whose dialog stays open are
 * clicked with invokeLater, so this thread can await that dialog and answer it. Tear-down detaches
 * the display before destroying the container, then removes the folders it created. Component
 * lookup uses LoginTest's helpers.
 */
package com.ralriren.mule.frame;

import static com.ralriren.mule.frame.LoginTest.answer;
import static com.ralriren.mule.frame.LoginTest.await;
import static com.ralriren.mule.frame.LoginTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.MuleGameContainer;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.openal.SoundStore;

/**
 * The main window's toolbar as after Play Local: MetaFrame with a closed master client and the
 * game container's display in its canvas, as Main builds them.
 */
public class MetaFrameTest {

	private MetaFrame metaFrame;
	private MuleGameContainer container;
	// A map skin is a folder in ./skins.
	private final File skin = new File("skins/green");

	@BeforeClass
	public static void startSound() throws Exception {
		Properties.create();
		SoundPlayer.initialize(true);
	}

	@AfterClass
	public static void stopSound() {
		SoundPlayer.get().shutdown();
	}

	@Before
	public void openMainWindow() throws Exception {
		Settings.create();
		Settings.get().soundOn = true;
		// Created before the window and the dialog, so that "green" can be picked as a map skin.
		skin.mkdirs();
		final MasterClient masterClient = new MasterClient();
		// Closed from the start, as it is after Play Local, so the toolbar works without a master
		// server.
		masterClient.close();
		final UserInfo user = new UserInfo("Alice", "Alice", "", 0L, "");
		SwingUtilities.invokeAndWait(() -> metaFrame = new MetaFrame(masterClient, user));
		// The container needs the finished frame, so it is made after invokeAndWait has returned.
		container = new MuleGameContainer(Properties.gameName, metaFrame);
		metaFrame.setMuleContainer(container);
	}

	@After
	public void closeMainWindow() throws Exception {
		// Taken out of the canvas first, or the next display made in a new canvas fails.
		Display.setParent(null);
		container.destroy();
		metaFrame.dispose();
		skin.delete();
		// File.delete fails on a folder that is not empty, so a skins folder that already held
		// other skins stays in place.
		skin.getParentFile().delete();
	}

	@Test
	public void settingsDialogAppliesKeyAiOptionAndSkins() throws Exception {
		click("Settings");
		final SettingsDialog dialog = await(SettingsDialog.class, null);
		// The second component after the "Fullscreen" label, which is the secondary key field.
		final JTextField fullscreenSecondary = (JTextField) next(dialog, "Fullscreen", 2);
		SwingUtilities.invokeAndWait(() -> {
			// A single key press on the field is enough for it to take F6 as its key.
			fullscreenSecondary.dispatchEvent(new KeyEvent(fullscreenSecondary, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, KeyEvent.VK_F6, KeyEvent.CHAR_UNDEFINED));
			find(dialog, JCheckBox.class, null).doClick();
			((JComboBox<?>) next(dialog, "Window Skin", 1)).setSelectedItem("Business");
			((JComboBox<?>) next(dialog, "Map Skin", 1)).setSelectedItem("green");
		});
		// Clicked later, because the OK click shows a notice that this thread answers next.
		SwingUtilities.invokeLater(find(dialog, JButton.class, "OK")::doClick);
		// The new window skin is only noted for the next start.
		answer(JOptionPane.OK_OPTION);
		// Waits up to about 5 s (500 × 10 ms) for the dialog to close after the notice.
		for (int i = 0; i < 500 && dialog.isShowing(); i++)
			Thread.sleep(10);

		assertFalse(dialog.isShowing());
		assertEquals("F6", fullscreenSecondary.getText());
		assertEquals(KeyEvent.VK_F6, Settings.get().secondaryKeys[5]);
		assertFalse(Settings.get().fastAiDevelopment);
		assertEquals("Business", Settings.get().windowSkin);
		assertEquals("green", Settings.get().mapSkin);
	}

	@Test
	public void soundButtonTurnsSoundOff() throws Exception {
		click("Sound On");
		// The game loop hands the change on to the sound player.
		container.standBy();
		assertTrue(find(metaFrame.getFrame(), JButton.class, "Sound Off") != null);
		assertFalse(Settings.get().soundOn);
		assertFalse(SoundStore.get().soundsOn());
	}

	@Test
	public void aboutDialogClosesWithItsButton() throws Exception {
		// invokeLater, because the About dialog may block the click until the dialog is closed.
		SwingUtilities.invokeLater(find(metaFrame.getFrame(), JButton.class, "About")::doClick);
		final AboutDialog about = await(AboutDialog.class, null);
		// invokeAndWait has finished the Close click, so the dialog is checked only after it has
		// been handled.
		SwingUtilities.invokeAndWait(find(about, JButton.class, "Close")::doClick);
		assertFalse(about.isShowing());
	}

	@Test
	public void closingTheWindowQuitsAfterConfirming() throws Exception {
		final JFrame frame = metaFrame.getFrame();
		// Posted later, because the close asks a question that this thread has to answer.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		answer(JOptionPane.YES_OPTION);
		for (int i = 0; i < 500 && !metaFrame.isDone(); i++)
			Thread.sleep(10);
		assertTrue(metaFrame.isDone());
	}

	private void click(String button) throws Exception {
		// Waits for the click to finish, so this is used only for buttons that leave no dialog
		// open.
		SwingUtilities.invokeAndWait(find(metaFrame.getFrame(), JButton.class, button)::doClick);
	}

	/** The component that follows the label by the offset in the label's grid. */
	private static Object next(Container dialog, String label, int offset) {
		final JLabel found = find(dialog, JLabel.class, label);
		final Container grid = found.getParent();
		// Requires the label and the components that follow it to share one parent. For example, a
		// label at index 6 with offset 2 gives component 8. A label that is missing causes a
		// NullPointerException, and an offset past the end throws.
		return grid.getComponent(Arrays.asList(grid.getComponents()).indexOf(found) + offset);
	}
}
