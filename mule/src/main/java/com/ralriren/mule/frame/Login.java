/*
 * Login window shown before play. The constructor builds the form and registers the listener that
 * run() later removes. run() then polls the MasterClient on the calling thread until the user logs
 * in, picks local play or closes the window. Button and key handlers send the login request.
 * MasterListener handles the reply on the event thread: it either re-enables the form with a
 * message, or stores the name, id and race and calls finishLogin. That call, or the window-closing
 * handler, clears the volatile active flag that ends run().
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.MasterClientListener;
import com.ralriren.mule.network.MasterResponse;
import com.ralriren.mule.sound.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.lwjgl.Sys;
import org.newdawn.slick.util.ResourceLoader;

public class Login {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("mule");
	/**
	 * Longest username that typing can produce; keyTyped drops keys once the field reaches this
	 * length.
	 */
	private static int MAX_NAME_LENGTH = 25;

	private JFrame frame;

	private JPanel loginPanel;
	/**
	 * Display name the server returns on success; null until then, and getUserInfo uses the typed
	 * username instead.
	 */
	private String realName;
	private JTextField username;
	private JPasswordField password;
	private JButton login;
	private JButton register;
	private JButton skipLogin;

	private JPanel settingsPanel;
	private JTextField masterServer;

	/**
	 * closed is set only when the window closes, active is cleared to stop run(), and skippedLogin
	 * marks local play. All are volatile because the Swing thread writes them while run() reads
	 * them on another thread.
	 */
	private volatile boolean closed;
	private volatile boolean active;
	private volatile boolean skippedLogin;
	/**
	 * userId and race stay 0 and empty unless the server accepts a login.
	 */
	private long userId = 0;
	private String race = "";

	private LoginAnimation animation;
	private MasterClient masterClient;
	private MasterListener masterClientListener;

	/**
	 * Blocks the calling thread, checking for server responses and updating sound about every 20
	 * ms, until active turns false. Afterwards the listener is removed so later responses no
	 * longer reach this window, and the connection is closed only for local play. An interrupt
	 * during the sleep is rethrown wrapped in MuleException.
	 */
	public void run() throws MuleException {
		animation.start();

		while (active) {
			masterClient.receiveResponses();
			SoundPlayer.get().update();

			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new MuleException(e);
			}
		}
		
		masterClient.removeObserver(masterClientListener);
		
		if (skippedLogin) {
			masterClient.close();
		}
	}

	public UserInfo getUserInfo() {
		String name = username.getText();
		if (realName != null) {
			name = realName;
		}
		String pass = new String(password.getPassword());
		
		// The typed username is passed apart from the display name, which may come from the
		// server.
		return new UserInfo(name, username.getText(), pass, userId, race,
				false, false);
	}

	public Login(MasterClient masterClient) throws MuleException {
		this.masterClient = masterClient;

		frame = new JFrame("Planet M.U.L.E. v.1.3.1");
		// Hiding instead of exiting lets windowClosing mark the login as closed and end run().
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		ImageIcon icon = new ImageIcon(ResourceLoader.getResource("frame/mule-icon.gif"));
		frame.setIconImage(icon.getImage());
		
		masterClientListener = new MasterListener();
		masterClient.addObserver(masterClientListener);

		closed = false;
		active = true;
		skippedLogin = false;

		username = new JTextField(Settings.get().username, 18);
		password = new JPasswordField(18);
		login = new JButton("Login");
		register = new JButton("Register");
		skipLogin = new JButton("Play Local");
		// Stays disabled until checkCanLogin sees a username, a password and a server address.
		login.setEnabled(false);
		
		animation = new LoginAnimation();

		final Dimension fieldSize = new Dimension(100, 20);

		loginPanel = new JPanel();
		loginPanel.setBorder(BorderFactory.createTitledBorder("Login"));
		JPanel loginFields = new JPanel(new SpringLayout());
		final JLabel usernameLabel = new JLabel("Username", JLabel.TRAILING);
		final JLabel passwordLabel = new JLabel("Password", JLabel.TRAILING);
		username.setPreferredSize(fieldSize);
		password.setPreferredSize(fieldSize);
		loginFields.add(usernameLabel);
		loginFields.add(username);
		loginFields.add(passwordLabel);
		loginFields.add(password);

		JPanel loginButtonPane = new JPanel();
		loginButtonPane.setLayout(new BoxLayout(loginButtonPane, BoxLayout.X_AXIS));
		loginButtonPane.add(login);
		loginButtonPane.add(Box.createHorizontalStrut(10));
		loginButtonPane.add(register);
		loginButtonPane.add(Box.createHorizontalStrut(10));
		loginButtonPane.add(skipLogin);

		loginFields.add(Box.createHorizontalStrut(0));
		loginFields.add(loginButtonPane);

		// Three rows of two cells; the empty strut fills the label column beside the buttons.
		SpringUtilities.makeCompactGrid(loginFields, 3, 2, 0, 0, 6, 6);
		loginPanel.add(loginFields);

		settingsPanel = new JPanel();
		settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
		JPanel settingsFields = new JPanel(new SpringLayout());
		String masterServerAddress = Settings.get().masterServer;
		// A saved address that does not start with "http" is replaced by the default master server
		// URL.
		if (!masterServerAddress.startsWith("http")) {
			masterServerAddress = Properties.mule.masterServerUrl;
		}
		masterServer = new JTextField(masterServerAddress, 30);
		masterServer.setPreferredSize(fieldSize);
		JButton defaultServer = new JButton("Default");
		settingsFields.add(new JLabel("Master Server"));
		settingsFields.add(masterServer);

		JPanel defaultButtonPane = new JPanel();
		defaultButtonPane.setLayout(new BoxLayout(defaultButtonPane, BoxLayout.X_AXIS));
		defaultButtonPane.add(defaultServer);
		defaultButtonPane.add(Box.createHorizontalStrut(50));

		settingsFields.add(Box.createHorizontalStrut(0));
		settingsFields.add(defaultButtonPane);
		SpringUtilities.makeCompactGrid(settingsFields, 2, 2, 0, 0, 6, 6);
		settingsPanel.add(settingsFields);

		final JPanel allPanels = new JPanel();
		allPanels.setLayout(new BorderLayout());
		allPanels.add(loginPanel, BorderLayout.NORTH);
		allPanels.add(settingsPanel, BorderLayout.CENTER);

		JPanel headerPanel = new JPanel();
		headerPanel.add(animation);

		frame.setLayout(new BorderLayout());
		frame.add(headerPanel, BorderLayout.NORTH);
		frame.add(allPanels, BorderLayout.CENTER);
		frame.setResizable(false);

		login.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The server address is read from the field at click time, so any edits apply to
				// this attempt.
				masterClient.setServerAddress(masterServer.getText());
				String pass = new String(password.getPassword());
				masterClient.sendLogin(username.getText(), pass, false);
				// The form stays disabled until MasterListener handles the reply; its failure
				// branches re-enable it.
				setEnableLogin(false);
			}
		});

		register.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int c = JOptionPane.showConfirmDialog(frame,
						"Do you want to open your web browser\n"
								+ "and create a new account?\n", "Register",
						JOptionPane.YES_NO_OPTION);

				if (c == JOptionPane.YES_OPTION) {
					// The registration page is built from the address currently typed in the
					// settings field.
					String url = masterServer.getText() + "/forum";
					if (!Sys.openURL(url + "?action=register")) {
						String msg = "Failed to open web browser.\n"
								+ "Please browse to " + url;
						JOptionPane.showMessageDialog(frame, msg,
								"Browser Failed", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});

		skipLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int c = JOptionPane.showConfirmDialog(frame,
						"If you don't login your game results will not be saved.\n"
								+ "Do you want to skip login?", "Play Local",
						JOptionPane.YES_NO_OPTION);

				if (c == JOptionPane.YES_OPTION) {
					// Local play needs some name, so an empty field becomes "Unnamed".
					if (username.getText().length() == 0) {
						username.setText("Unnamed");
					}

					skippedLogin = true;
					finishLogin();
				}
			}
		});

		username.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				// Consuming the event drops the typed character once the field holds
				// MAX_NAME_LENGTH characters.
				if (username.getText().length() >= MAX_NAME_LENGTH) {
					e.consume();
				}
			}

			public void keyReleased(KeyEvent e) {
				// Checked again after each key in any of the three fields so that the Login button
				// follows the input.
				checkCanLogin();
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					password.requestFocus();
				}
			}
		});

		password.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				super.keyReleased(e);
				checkCanLogin();
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter in the password field presses Login through doClick.
					login.doClick();
				}
			}
		});

		masterServer.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				checkCanLogin();
			}
		});

		defaultServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				masterServer.setText(Properties.mule.masterServerUrl);
			}
		});

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				logger.info("Login window closing");
				animation.stop();
				// closed tells callers the user quit, and clearing active ends the polling loop in
				// run().
				closed = true;
				active = false;
			}

			public void windowClosed(WindowEvent e) {
				logger.info("Login window closed");
			}
		});

		frame.pack();
		
		if (username.getText().length() > 0) {
			password.requestFocusInWindow();
		} else {
			username.requestFocusInWindow();
		}
		
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private boolean checkCanLogin() {
		int passwordLength = password.getPassword().length;
		if (username.getText().length() > 0 && 
				passwordLength > 0 &&
				masterServer.getText().length() > 0) {
			login.setEnabled(true);
			return true;
		}

		login.setEnabled(false);
		return false;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getPassword() {
		return new String(password.getPassword());
	}

	public void setUsername(String username) {
		this.username.setText(username);
	}

	public String getMasterServerAddress() {
		return masterServer.getText();
	}

	public long getUserId() {
		return userId;
	}

	/**
	 * Toggles the three input fields and the Login button together; the Register and Play Local
	 * buttons are left usable.
	 */
	private void setEnableLogin(boolean enable) {
		username.setEnabled(enable);
		password.setEnabled(enable);
		masterServer.setEnabled(enable);
		login.setEnabled(enable);
	}

	/**
	 * Saves the username and server address to Settings and clears the window. It removes the
	 * window listeners so a later close no longer flags the login as closed, then clears active to
	 * end run(). Runs on the event thread, from the Play Local handler or a successful login
	 * reply.
	 */
	private void finishLogin() {
		Settings.get().username = this.username.getText();
		Settings.get().masterServer = masterServer.getText();
		frame.getContentPane().removeAll();

		WindowListener[] listeners = frame.getListeners(WindowListener.class);
		for (WindowListener l : listeners) {
			frame.removeWindowListener(l);
		}

		active = false;
	}

	/**
	 * invokeAndWait blocks until the frame is hidden and disposed. It throws when called on the
	 * event thread itself, so this must be called from another thread, such as the one that ran
	 * run().
	 */
	public void dispose() {
		logger.info("Disposing login");
		
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.setVisible(false);
					frame.dispose();	
				}
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
		}
	}

	private class MasterListener extends MasterClientListener {
		/**
		 * Called with the server's login reply; the body runs later on the Swing event thread
		 * because it touches the frame and fields. Branches are checked in order, so an error
		 * outranks maintenance, version, species, password and username results. The login is
		 * accepted only when none of them apply.
		 */
		public void apply(final MasterResponse.Login login) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (login.isError()) {
						String msg = "Error while contacting the Master Server.\n"
								+ "Please try again later.\n\n"
								+ login.getError();
						JOptionPane.showMessageDialog(frame, msg,
								"Login Failed", JOptionPane.ERROR_MESSAGE);
						// Re-enables the form so the user can retry after the error.
						setEnableLogin(true);

					} else if (login.isMaintenance()) {
						String msg = login.getMaintenance();
						logger.info(msg);
						JOptionPane.showMessageDialog(frame, msg,
								"Server Maintenance",
								JOptionPane.WARNING_MESSAGE);
						setEnableLogin(true);

					} else if (login.isWrongVersion()) {
						logger.info("New game version available. Current: "
								+ "1.3.1" + ". New: "
								+ login.getVersion() + ".");
						String msg = "A new game version is available.\n"
								+ "Your current version is "
								+ "1.3.1" + ".\n"
								+ "The new version is " + login.getVersion()
								+ ".\n"
								+ "You must restart the game to download the update.";
						JOptionPane.showConfirmDialog(frame, msg,
								"New Game Version", JOptionPane.DEFAULT_OPTION);

						setEnableLogin(true);

					} else if (login.isRaceUnknown()) {
						String msgPrefix = "You must select your species to login.";
						logger.info("You must select your species to login");
						int c = JOptionPane.showConfirmDialog(frame, msgPrefix
								+ "\nDo you want to open your web browser\n"
								+ "and select your species now?",
								"Unknown Species", JOptionPane.YES_NO_OPTION);

						if (c == JOptionPane.YES_OPTION) {
							String url = masterServer.getText() + "/profile";
							if (!Sys.openURL(url)) {
								String msg = "Failed to open web browser.\n"
										+ "Please browse to " + url;
								JOptionPane.showMessageDialog(frame, msg,
										"Browser Failed",
										JOptionPane.WARNING_MESSAGE);
							}
						}

						// Nothing is retried automatically; the form is re-enabled for a new
						// attempt after the species is chosen.
						setEnableLogin(true);

					} else if (login.isWrongPassword()) {
						setEnableLogin(true);
						logger.info("Wrong password");
						String msg = "Wrong password.\n"
								+ "Please type a new password or username.";
						JOptionPane.showMessageDialog(frame, msg,
								"Login Failed", JOptionPane.WARNING_MESSAGE);
						password.requestFocus();
						// Moves the caret to the start of the password field after focusing it.
						password.getCaret().moveDot(0);

					} else if (login.isNoUsername()) {
						logger.info("Unknown username");
						String msg = "That username doesn't exist.\n"
								+ "Do you want to open your web browser\n"
								+ "and create a new account?";
						int c = JOptionPane.showConfirmDialog(frame, msg,
								"Unknown User", JOptionPane.YES_NO_OPTION);

						if (c == JOptionPane.YES_OPTION) {
							String url = masterServer.getText() + "/wordpress/forum";
							if (!Sys.openURL(url + "?action=register")) {
								String m = "Failed to open web browser.\n"
										+ "Please browse to " + url;
								JOptionPane.showMessageDialog(frame, m,
										"Browser Failed",
										JOptionPane.WARNING_MESSAGE);
							}
						}

						setEnableLogin(true);
						Login.this.username.requestFocus();

					} else {
						// Stored before finishLogin so that getUserInfo and getUserId report the
						// server's values once run() returns.
						realName = login.getName();
						userId = login.getUserId();
						race = login.getRace();
						logger.info("Logged in as \"" + username.getText()
								+ "\" (id " + userId + ")");

						finishLogin();
					}
				}
			});
		}
	}
}
