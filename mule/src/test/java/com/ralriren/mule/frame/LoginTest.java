/*
 * Drives the login window the way a user would, from the test thread. Each test builds a Login on
 * the event thread and then starts run() on its own thread. It waits for components to show with
 * await(), then clicks, types or closes the window through the event queue. Last, it joins the run
 * thread and checks what Login and Settings ended with. The static helpers await, find and answer
 * are also used by MetaFrameTest.
 */
package com.ralriren.mule.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.sound.SoundPlayer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login window as Main runs it with no arguments: built on the event thread, then run() on the
 * calling thread until the user plays local or closes the window. The master client is never
 * given an address, so nothing is sent.
 */
public class LoginTest {

	private MasterClient masterClient;
	private Login login;

	@BeforeClass
	public static void startSound() throws Exception {
		Properties.create();
		// run() polls the sound player.
		SoundPlayer.initialize(false);
	}

	@AfterClass
	public static void stopSound() {
		SoundPlayer.get().shutdown();
	}

	@Before
	public void openLogin() throws Exception {
		Settings.create();
		// Starting with an empty name lets the Play Local test see that the name was set to
		// "Unnamed".
		Settings.get().username = "";
		masterClient = new MasterClient();
		// The window is built on the event thread and this thread waits for it. A checked
		// exception from the constructor is rethrown unchecked, so it fails the set-up.
		SwingUtilities.invokeAndWait(() -> {
			try {
				login = new Login(masterClient);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	@Test
	public void loginWindowAnimatesUntilClosed() throws Exception {
		final Thread run = run(login);
		final LoginAnimation animation = await(LoginAnimation.class, null);
		// Takes a first frame, then paints again every 100 ms, for up to 50 tries (about 5 s),
		// until a frame differs from the first one.
		final int[] first = paint(animation);
		for (int i = 0; i < 50 && Arrays.equals(first, paint(animation)); i++)
			Thread.sleep(100);
		assertFalse("the animation doesn't move", Arrays.equals(first, paint(animation)));

		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(animation);
		// Closing is dispatched on the event thread, just as a click on the window's close box
		// would be.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		run.join(5000);
		assertFalse(run.isAlive());
		assertTrue(login.isClosed());
		masterClient.close();
		login.dispose();
	}

	@Test
	public void playLocalGivesUnnamedUserAndClosesMasterClient() throws Exception {
		final Thread run = run(login);
		final JButton playLocal = await(JButton.class, "Play Local");
		// invokeLater lets this thread go on to answer the question the click brings up, instead
		// of waiting for the click to return.
		SwingUtilities.invokeLater(playLocal::doClick);
		answer(JOptionPane.YES_OPTION);
		run.join(5000);
		assertFalse(run.isAlive());
		assertFalse(login.isClosed());
		assertTrue(masterClient.isClosed());
		final UserInfo user = login.getUserInfo();
		assertEquals("Unnamed", user.getName());
		assertEquals(0, user.getUserId());
		assertEquals("Unnamed", Settings.get().username);
		login.dispose();
	}

	@Test
	public void typingAOneLetterPasswordEnablesLogin() throws Exception {
		final Thread run = run(login);
		final JPasswordField password = await(JPasswordField.class, null);
		final JButton loginButton = await(JButton.class, "Login");
		// JPasswordField is a JTextField, so find returns the first text field in the password's
		// container. This is the name field only if it comes before the password field.
		type(find(password.getParent(), JTextField.class, null), 'A');
		type(password, 'p');
		assertTrue(loginButton.isEnabled());
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(password);
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		run.join(5000);
		masterClient.close();
		login.dispose();
	}

	/** Presses, types and releases the key of a letter in the field, as a keyboard does. */
	private static void type(final Component field, final char letter) throws Exception {
		// KEY_TYPED has to carry VK_UNDEFINED, or the KeyEvent constructor throws, so only the
		// pressed and released events carry the real key code.
		final int key = KeyEvent.getExtendedKeyCodeForChar(letter);
		SwingUtilities.invokeAndWait(() -> {
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, key, letter));
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, letter));
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, key, letter));
		});
	}

	private static Thread run(final Login login) {
		// A checked exception from run() is rethrown, which ends only this thread. The tests
		// notice a failure through join and isAlive.
		final Thread thread = new Thread(() -> {
			try {
				login.run();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		thread.start();
		return thread;
	}

	private static int[] paint(Component component) {
		// Uses the component's current size, which must not be zero, because BufferedImage refuses
		// a zero width or height.
		final BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		component.paint(image.getGraphics());
		// Returns every pixel in row order, so two frames are equal with Arrays.equals only if
		// every pixel matches.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Answers the question dialog that is shown, as a click on one of its buttons does. */
	static void answer(final int option) throws InterruptedException {
		final JOptionPane pane = await(JOptionPane.class, null);
		// Setting the pane's value is what its buttons do, and the dialog closes when the value
		// changes.
		SwingUtilities.invokeLater(() -> pane.setValue(option));
	}

	/** Waits up to 5 s for a showing component of the type, with the text for buttons and labels. */
	static <T extends Component> T await(Class<T> type, String text) throws InterruptedException {
		// Makes 500 passes 10 ms apart, which is about 5 s. Windows that are not showing are
		// skipped, because closed windows can still be listed by getWindows.
		for (int i = 0; i < 500; i++) {
			for (Window window : Window.getWindows()) {
				final T found = window.isShowing() ? find(window, type, text) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(10);
		}
		throw new AssertionError(type.getSimpleName() + " " + text + " is not shown");
	}

	static <T extends Component> T find(Component component, Class<T> type, String text) {
		// Only buttons and labels have a text here. When a text is given, no other kind of
		// component can match.
		final String componentText = component instanceof AbstractButton ? ((AbstractButton) component).getText()
				: component instanceof JLabel ? ((JLabel) component).getText() : null;
		// Searches depth first and checks a component before its children, so the first match in
		// component order wins.
		if (type.isInstance(component) && (text == null || text.equals(componentText)))
			return type.cast(component);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				final T found = find(child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
