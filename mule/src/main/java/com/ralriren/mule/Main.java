/*
 * Starts the game and runs its main-thread loop. It logs to log_init.txt while properties,
 * settings, look and feel and the native display are prepared. Next it either shows a login window
 * or, when arguments are given, builds a user from them. It then creates the MetaFrame and the
 * game container and moves logging to log.txt. The loop either runs one whole game through the
 * container or polls the lobby and master client, until the MetaFrame reports done. Each fatal
 * failure is logged, shown in a dialog that the main thread waits on, and ends the process with
 * exit code -1.
 */
package com.ralriren.mule;

import com.ralriren.mule.frame.Login;
import com.ralriren.mule.frame.MetaFrame;
import com.ralriren.mule.frame.MuleSecurityManager;
import com.ralriren.mule.frame.SubstanceLoader;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameMode;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.sound.SoundPlayer;
import com.ralriren.mule.view.MuleGameContainer;
import com.ralriren.mule.view.SlickLogSystem;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lpsolve.LpSolve;
import lpsolve.VersionInfo;

import org.lwjgl.Sys;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.util.Log;

public class Main {

	private static Login login = null;
	private static MetaFrame metaFrame = null; 
	/**
	 * Set on the Swing event thread by the error dialog and polled by the main thread, so it must
	 * be volatile for the write to be seen.
	 */
	private static volatile boolean errorDone = false;
	
	public static void main(String[] args) {

		// set log file, Properties, Settings and check for Updater
		try { 
			// log file
			LogHandler.setLogFile("log_init.txt", null);
			
			// properties
			Properties.create();
			
			// loading settings
			Settings.create();

			// updating the launcher if necessary
			Updater.updateLauncher();
			
			// applying language and look and feel
			init();
		
			// initialize display
			initLWJGL();
			
		} catch (Throwable ex) {
			// At this stage records can only reach log_init.txt, or nowhere if the first step
			// failed, so the dialog is the user's only report.
			showErrorAndWait(null, logError(ex, Logger.getLogger("mule")));
			System.exit(-1);
		}

		
		// now logger should work
		final Logger logger = Logger.getLogger("mule");

		Log.setLogSystem(new SlickLogSystem());
		
        try
        {
        	// Any failure here, including a missing native library, only turns off the
        	// lpsolve-based AI instead of stopping the program.
        	VersionInfo version = LpSolve.lpSolveVersion();
        	logger.info("lpSolve: " + version.getMajorversion()
					+ "." + version.getMinorversion()
					+ " Release " + version.getRelease()
					+ " Build " + version.getBuild());
        	LpSolve.makeLp(0, 0);
        }
        catch (Throwable ex)
        {
        	logError(ex, logger);
        	logger.warning("Disabling Adam's AI");
    		Properties.mule.useAdamAI = false;
        } 

		
		// run login frame if no arguments are given
    	final MasterClient masterClient = new MasterClient();
    	UserInfo userInf = null;
        // With arguments, at least three are required: args[0] is an IP or "server", args[1] a
        // boolean flag and args[2] the player name.
        if (args.length == 0) {
    	
        	try {
        		// invokeAndWait makes sure the Login is built and assigned before this thread
        		// continues. A failure is rethrown so that invokeAndWait raises an
        		// InvocationTargetException, which logError unwraps.
        		SwingUtilities.invokeAndWait(new Runnable() {
    				@Override
    				public void run() {
    					try {
    						login = new Login(masterClient);
    					} catch (Throwable ex) {
    						logError(ex, logger);
    						throw new RuntimeException(ex);
        				}
					}
	        	});
				
				try {
					SoundPlayer.initialize(Settings.get().soundOn);
					if (Settings.get().playLoginMusic) {
						SoundPlayer.get().playIntoTheme();
					}
				} catch (SlickException ex) {
					showErrorAndWait(null, logError(ex, logger));
					System.exit(-1);
				}
				
		        login.run();
		        
		        if (Settings.get().playLoginMusic) {
		        	SoundPlayer.get().stopIntroTheme();
		        }
		        
		        // A closed login means the user quit, so the program cleans up and returns without
		        // ever creating the MetaFrame.
		        if (login.isClosed()) {
		        	logger.info("Login was closed. Exiting program.");
					SoundPlayer.get().shutdown();
		        	masterClient.close();
		        	Updater.updateLauncher();
		        	login.dispose();
		        	return;
		        }
				userInf = login.getUserInfo();
				
	        } catch (Throwable ex) {
	        	showErrorAndWait(null, logError(ex, logger));
	        	System.exit(-1);
	        }
        }
        else {
    		try {
    			SoundPlayer.initialize(Settings.get().soundOn);
			} catch (SlickException ex) {
				showErrorAndWait(null, logError(ex, logger));
				System.exit(-1);
			}
        	// The command-line path skips the login and uses args[2] for both of the first two
        	// UserInfo fields.
        	masterClient.close();
        	userInf = new UserInfo(args[2], args[2], 
        			"", 0L, Properties.mule.debugRace);
        }
        
		// create MetaFrame
		try {
			// A final copy is needed because the anonymous Runnable can only capture locals that
			// are not reassigned, and userInf is.
			final UserInfo userInfo = userInf;
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Assigned to the static field on the event thread; invokeAndWait's completion
					// makes it visible to the main thread afterwards.
					metaFrame = new MetaFrame(masterClient, userInfo);
				}
			});
		} catch (Throwable ex) {
			String msg = logError(ex, logger);
			SoundPlayer.get().shutdown();
			showErrorAndWait(null, msg);
			System.exit(-1);
		}
		
		
		// dispose login, no longer needed
		if (login != null)
			login.dispose();

		// updating the launcher
		Updater.updateLauncher();

		// run garbage collector
		System.gc();
		
		// create the MuleGameContainer
		MuleGameContainer container = null;
		try {
			logger.info("Creating game container");
			container = new MuleGameContainer("Planet M.U.L.E.", metaFrame);
		} catch (Throwable ex) {
			String msg = logError(ex, logger);
			showErrorAndWait(metaFrame.getFrame(), msg);
			System.exit(-1);
		}
		metaFrame.setMuleContainer(container);
		
		// entering game loop
		logger.info("Entering game loop");

		// setting logger output
		LogHandler.setLogFile("log.txt", "log_init.txt");

		
		// start game with given program arguments
		if (args.length > 0) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// For "server false Bob" the host is localhost, auto-join stays on because
					// parseBoolean("false") is false, and the map skin comes from settings; a
					// plain IP joins as client with a null skin.
					String ip = args[0];
					boolean isServer = ip.equals("server");
					if (isServer) {
						ip = "localhost";
					}
					// disable auto join if command line argument gives "true"
					Properties.mule.debugAutoJoin = !Boolean.parseBoolean(args[1]);
					boolean debugNoStart = true;
					String mapSkin = null;
					if (isServer) {
						mapSkin = Settings.get().mapSkin;
					}
					
					GameInfo gameInfo = new GameInfo(ip, "Auto-0001", "AutoGame", GameMode.TRAINING,
							Properties.mule.debugSingleDevelopment, Properties.mule.debugRiver, Properties.mule.debugDeserts, Properties.mule.debugLastRound,
							debugNoStart, mapSkin);
					metaFrame.debugStartGame(isServer, gameInfo);
				}
			});
		}
		
		// Each pass either runs one complete game, blocking until it ends, or does one short idle
		// step.
		while (!metaFrame.isDone()) {
			
			// if a game was started
			if (metaFrame.isStartGame()) {
				// The order matters: init, run, release, then finishGame tells the MetaFrame the
				// game is over so isStartGame can drop back to lobby mode.
				try {
					// initiate game container
					container.init(masterClient);
					// run
					container.run();
					// release container
					container.release();
					metaFrame.finishGame();
			
				} catch (Throwable ex) {
					String msg = logError(ex, logger);
					// The log is sent before cleanup so the server gets the failure even if a
					// later step hangs or throws. Each cleanup step has its own try so one failure
					// does not skip the rest.
					masterClient.sendLog(0L, "error", "log.txt");
					 // for redundancy
					ex.printStackTrace();
					try {
						// Stopping and releasing happen only when the container has not already
						// stopped, which avoids releasing it twice.
						if (!container.hasStopped()) {
							metaFrame.stopGame();
							container.release();
						}
					} catch (Throwable exS) {
						logError(exS, logger);
					}
					try {
						metaFrame.finishGame();
					} catch (Throwable exF) {
						logError(exF, logger);
					}
					try {
						container.destroy();
					} catch (Throwable exD) {
						logError(exD, logger);
					}
					showErrorAndWait(metaFrame.getFrame(), msg);
					masterClient.close();
					logger.info("Exiting program after error");
					System.exit(-1);
			
				} finally {
					// Reached after a normal game end; on the error path System.exit ends the
					// thread before this block runs. The warning is queued without waiting.
					String str = container.getCloseString();
					if (str != null) {
						showWarningLater(metaFrame.getFrame(), str, "Game Closed");
					}
				}
			}
			
			// if no game started
			else {
				// clean container
				try {
					// The 15 ms sleep limits how often the lobby and master client are polled; an
					// interrupt is only logged and the loop goes on.
					container.standBy();

					metaFrame.refreshLobby();
					masterClient.receiveResponses();
					
					Thread.sleep(15);
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, e.toString(), e);
				}
			}
		}
		logger.info("Leaving game loop");
		
		// Logout goes out while the connection is still open, and settings are saved last, just
		// before a normal exit code 0.
		masterClient.sendLogout();

		// shutdown sound
		SoundPlayer.get().shutdown();
		
		container.destroy();

		masterClient.close();
		
		metaFrame.dispose();

		Settings.get().saveToFile();
		logger.info("Main thread finished");
		System.exit(0);
	}
	
	private static void init() throws MuleException {
		try {
			Locale.setDefault(Locale.UK);
			MuleSecurityManager.use();
			// Substance must be set on the event dispatch thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					SubstanceLoader.initLookAndFeel(Settings.get().windowSkin);
				}
			});
		} catch (Exception ex) {
			throw new MuleException(ex);
		}
	}
	
	private static void initLWJGL() throws MuleException {
		try {
			// Catch clauses do not catch each other, so the MuleException built for a missing
			// native library goes straight to the caller instead of being rewrapped below.
			Sys.initialize();
		} catch (UnsatisfiedLinkError ex) {
			String name = "mule";
			String msg = ex.getMessage() + "\n";
			if (Properties.mule.os == Properties.OS_MAC) {
				msg += "Please start the game's application bundle " + name + ".app\n";
			}
			else if (Properties.mule.os == Properties.OS_LINUX) {
				msg += "Please run " + name + ".sh to start the game.\n";
			} else {
				msg += "Please use " + name + ".exe to start the game.\n";
			}
			msg += "If the problem persists, please reinstall the program.";
			throw new MuleException(msg);    			
		} catch (Throwable ex) {
			throw new MuleException("Failed to initialize the display.\n"
					+ "Please reinstall the program.\n" + ex.toString());
		}
	}
	
	/**
	 * Must be called off the event thread: the dialog runs there through invokeLater, and this
	 * loop checks every 10 ms until the dialog is dismissed. errorDone is reset first so an
	 * earlier dialog cannot end the wait early.
	 */
	private static void showErrorAndWait(JFrame frame, String msg) {
		try {
			errorDone = false;
			SwingUtilities.invokeLater(errorRunnable(frame, msg));
			while (!errorDone) {
				Thread.sleep(10);
			}
		} catch (Throwable ex) {
			Logger.getLogger("mule").log(Level.SEVERE, ex.toString(), ex);
		}
	}
	
	private static Runnable errorRunnable(final JFrame frame, final String msg) {
		
		return new Runnable() {
	        public void run()
	        {
	        	if (frame != null)
	        		frame.validate();
	        	// showMessageDialog blocks until the user closes it, so errorDone only turns true
	        	// afterward.
	        	JOptionPane.showMessageDialog(frame,
						msg,
						"Planet M.U.L.E. Error",
						JOptionPane.ERROR_MESSAGE);
	        	errorDone = true;
	        }
		};
	}
	
	
	/**
	 * Unlike showErrorAndWait, this returns at once and does not wait for the dialog.
	 */
	private static void showWarningLater(final JFrame frame, final String msg, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
	        	if (frame != null)
	        		frame.validate();
	        	JOptionPane.showMessageDialog(frame,
						msg,
						title,
						JOptionPane.WARNING_MESSAGE);
			}
		});
	}
	
	/**
	 * Unwraps InvocationTargetException from invokeAndWait so the dialog names the real cause.
	 * Both the cause and the wrapper are logged. For a RuntimeException wrapping an NPE the result
	 * is "RuntimeException\njava.lang.NullPointerException".
	 */
	private static String logError(Throwable ex, Logger logger) { 
		if (ex instanceof InvocationTargetException) {
			InvocationTargetException exInvoc = (InvocationTargetException)ex;
			Throwable targetEx = exInvoc.getTargetException();
			logger.log(Level.SEVERE, targetEx.toString(), targetEx);
			logger.log(Level.SEVERE, exInvoc.toString(), exInvoc);
			return targetEx.getClass().getSimpleName() + "\n" + targetEx.getMessage();
		} else {
			logger.log(Level.SEVERE, ex.toString(), ex);
			return ex.getClass().getSimpleName() + "\n" + ex.getMessage();
		}
	}
}
