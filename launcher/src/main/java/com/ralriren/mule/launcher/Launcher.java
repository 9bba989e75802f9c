/*
 * Entry point that logs the environment, optionally updates the game, fixes up native libraries
 * and then starts the game as a separate process. main calls initLogging, run and launch in that
 * order and exits with status 0 on that path. run blocks until any update thread finishes, and an
 * update failure shows an error dialog and exits with -1. Swing work is pushed onto the event
 * thread through invokeAndWait. The windows created there live in static fields so that killFrame
 * can close them from another thread.
 */
package com.ralriren.mule.launcher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Launcher
{
    private static Logger logger = Logger.getLogger(Launcher.class.getCanonicalName());
    
    /**
     * Constant switch; while it is false, run always consults the server for a newer build.
     */
    private static final boolean skipUpdate = false;
    private static SplashScreen splashScreen = null;
    
    /**
     * Set on the event thread in run and read by killFrame; it stays null when no update is
     * offered.
     */
    private static UpdaterFrame updaterFrame = null;
    
    private static Preferences settings;
    
    /**
     * Constructing an instance is what initializes the static settings node.
     */
    public Launcher()
    {
      settings = Preferences.userRoot().node("Planet Mule Updater");
    }
    
    /**
     * cmd[0] holds ';'-separated alternatives for the executable, and the remaining elements are
     * its arguments. For {"java;/usr/bin/java", "-jar", "game.jar"}, it first starts java -jar
     * game.jar, and only if that start throws does it try /usr/bin/java -jar game.jar. The first
     * process that starts ends the method without waiting for it. When none start, the collected
     * exception texts are shown in an error dialog. cmd[0] is overwritten in place.
     */
    public static void launch(String[] cmd)
    {
        String returnCode = "";

        try // collects any failure into returnCode so it can be shown to the user
        {
            String[] localCmd = null;
            // An empty cmd array throws here, and the outer catch adds it to the dialog text.
            String[] commands = cmd[0].split(";");
            for (String command : commands)
            {
                try
                {
                    // try each alternative executable in turn; remaining arguments are passed through unchanged
                    localCmd = cmd;
                    localCmd[0] = command;
                    ProcessBuilder pb = new ProcessBuilder(localCmd);
                    
                    Process process = pb.start();
                    return; // success
                }
                catch (Exception ex)
                {
                    logger.info(ex.toString());
                    returnCode += ex.toString();
                }
            } 
            
        } 
        catch (Throwable t)
        {
            logThrowable(t);
            returnCode += t.toString(); 
        }

        // anything that isn't success is an exit code                
        String title = MuleProperties.gameName;
        String message = "Failed to start game.\n" + returnCode;
        message += "\nWorking directory: " + System.getProperty("user.dir");

        // notify the user of anything that isn't success
        showDialog(null, title, message);                
    }
         
    private static DynamicUpdater initUpdater()
    {
        return new DynamicUpdater(MuleProperties.masterHost, MuleProperties.updatePath);
    }
    
    /**
     * launch runs even when run throws, so the game is still attempted after other failures in
     * run.
     */
    public static void main(String[] args)
    {
        try 
        {
            initLogging();            
            run(args);
        } catch (Throwable t) 
        {            
            logThrowable(t);
        }
        launch(args);
        System.exit(0);
    }
    
    public static void run(String[] args)
    {
        StringBuffer buf = new StringBuffer("Arguments: ");
        for (String arg : args)
        {
            buf.append(arg);
            buf.append(" ");
        }            

        logger.info(buf.toString());
        logger.info("Classpath: " + System.getProperties().get("java.class.path"));
        logger.info("Java VM: " + System.getProperties().get("java.vm.version"));
        logger.info("Java Runtime: " + System.getProperties().get("java.runtime.version"));
        logger.info("OS: " + System.getProperties().get("os.name")+" "+System.getProperties().get("os.version")+" "+System.getProperties().get("os.arch"));
        logger.info("Sun Arch: " + System.getProperties().get("sun.arch.data.model"));
        
        // On macOS this property sets the application name shown in the menu bar.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os x"))        
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", MuleProperties.gameName);
                
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Throwable t)
        {
            logger.warning("Couldn't set native look and feel. " + t.toString());
        }
         
        Launcher l = new Launcher();
        final DynamicUpdater updater = initUpdater();
                
        // isNewBuildNumber also records the local build number, which the updater frame shows
        // beside the server's.
        if (!skipUpdate && updater.isNewBuildNumber())
        {
            // show user input frame
            try
            {
                // invokeAndWait builds the frame on the event thread and blocks until it returns,
                // so updaterFrame is set before it is read below.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updaterFrame = new UpdaterFrame(updater.getCurrentBuildNumber(), updater.getNewBuildNumber());                                
                    }
                });
            }
            catch (Throwable t)
            {
                logThrowable(t);

                // notify the user of anything that isn't success
                showDialog(null, MuleProperties.gameName, "Failed to create updater window.\nPlease download and install a new copy of the game.");
                System.exit(0);
            }

            final UpdaterFrame frame = updaterFrame; // to put inside runnable
            // A frame that is not visible once built is taken as the user declining the update.
            if (!frame.isVisible())
            {
                logger.info("User doesn't want to update");
            }
            else
            {
                // when user has agreed to update then start update
                try
                {
                    Runnable r = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {                 
                                updater.update(frame);                                
                            }
                            catch (Throwable t3)
                            {
                                logger.log(Level.SEVERE, "Update failed due to " + t3.toString(), t3);
                                showDialog(frame, MuleProperties.gameName, "Update failed, please download and install a newer copy of the game.\n" + t3.toString());                                
                                killFrame();
                                System.exit(-1);
                            }
                        }
                    };
                    // join blocks run until the update ends. Any throwable inside the thread is
                    // handled there with a dialog and exit -1, so ex2 only covers starting or
                    // joining the thread.
                    Thread updateThread = new Thread(r);
                    updateThread.start();
                    updateThread.join();
                }
                catch (Exception ex2)
                {
                    logThrowable(ex2);
                    showDialog(frame, MuleProperties.gameName, "Update failed, please download and install a newer copy of the game.");
                    killFrame();
                    System.exit(-1);
                }
            }
        }

        // Runs whether or not an update happened, so the 64-bit library renames also apply to
        // freshly downloaded files.
        NativeFileSelector fileSelector = new NativeFileSelector();
        fileSelector.run();
                
        logger.info("Launching game");
        killFrame();        
    }
    
    /**
     * Hides and disposes, on the event thread, whichever windows exist; the null checks let it run
     * when no update was offered.
     */
    private static void killFrame()
    {
        try
        {
            SwingUtilities.invokeAndWait(new Runnable() 
            {
                @Override
                public void run()
                {                                            
                    if (updaterFrame != null)
                    {
                        updaterFrame.setVisible(false);
                        updaterFrame.dispose();
                    }
                    
                    if (splashScreen != null)
                    {
                        splashScreen.setVisible(false);
                        splashScreen.dispose();                        
                    }
                }
            });
        } 
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, ex.toString(), ex);
        }                               
    }
    
    private static void initLogging()
    {
        try
        {
            // The default root handlers are removed first, so each record is written once to
            // updater_log.txt in the working directory and once to the console.
            Handler[] rootHandlers = Logger.getLogger("").getHandlers();
            for (Handler handler : rootHandlers)
                Logger.getLogger("").removeHandler(handler);

            File logFile = new File("updater_log.txt");
            FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath());
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(Level.FINEST);

            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.FINEST);

            Logger.getLogger("").addHandler(fileHandler);
            Logger.getLogger("").addHandler(consoleHandler);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Blocks until the user dismisses the dialog. Calling it from the event thread makes
     * invokeAndWait throw, and that error is only logged.
     */
    public static void showDialog(final JFrame parent, final String title, final String message)
    {
        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run ()
                {
                    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);                    
                }
            });
        }
        catch (Throwable t)
        {
            logger.log(Level.SEVERE, t.toString(), t);
        } 
    }
    
    /**
     * Emits two lowercase hex digits per byte, high nibble first. For byte 0xA3 (-93), >>> 4 on
     * the sign-extended int followed by & 0x0F gives 10, which becomes 'a'; the low nibble 3 then
     * gives '3', producing "a3".
     */
    private static String convertToHex(byte[] data) 
    { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) 
        { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // two_halfs makes the loop body run exactly twice, once per nibble.
            do 
            { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
    
    /**
     * Returns the 40-character hex SHA-1 of text encoded as ISO-8859-1. That encoding uses one
     * byte per character, so text.length() equals the byte count passed to update.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  
    { 
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash = new byte[40];
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    } 
        
    /**
     * invokeAndWait wraps exceptions thrown by the runnable in InvocationTargetException. The
     * wrapped cause is logged first, then the wrapper, and the cause's message is returned.
     */
    private static String logThrowable(Throwable t)
    {            
        if (t instanceof InvocationTargetException)
        {
            InvocationTargetException ite = (InvocationTargetException)t;
            Throwable cause = ite.getTargetException();
            logger.log(Level.SEVERE, cause.toString(), cause);        
            logger.log(Level.SEVERE, ite.toString(), ite);
            return cause.getMessage();
        }
        else
        {
            logger.log(Level.SEVERE, t.toString(), t);
            return t.getMessage();
        }
    }
}
