/*
 * Swaps in a downloaded launcher jar and then gives a list of executables read and execute
 * permission, using paths relative to the process's working directory. The single static method
 * checks for launcher-update.jar, deletes launcher.jar, renames the update into its place, and
 * then runs chmod on each entry of Properties.executableFiles, resolved against the parent
 * directory. A failed step is logged and the later steps still run. The whole sequence, including
 * the permission pass, is skipped when no update jar is present.
 */
package com.ralriren.mule;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updates resources from downloaded updates
 */
public class Updater {

    /**
     * Replaces launcher.jar with launcher-update.jar if an update is present, then marks the executable files as
     * executable.
     */
    public static void updateLauncher() {
        Logger logger = Logger.getLogger("mule");
        try {
            final File launcherUpdateFile = new File("launcher-update.jar");
            if (launcherUpdateFile.exists()) {

                // attempt to delete launcher.jar
                final File launcherFile = new File("launcher.jar");
                logger.info("Updating " + launcherFile + " with " + launcherUpdateFile);
                // A missing launcher.jar is only logged, and the rename below is still attempted,
                // so the update can be moved into place when there is no old jar.
                if (!launcherFile.exists()) {
                    logger.warning("Launcher file " + launcherFile + " doesn't exist");
                }
                else {
                    if (!launcherFile.delete()) {
                        logger.warning("Failed to delete " + launcherFile);
                    }
                }

                // attempt to rename new launcher to launcher.jar
                if (!launcherUpdateFile.renameTo(new File("launcher.jar"))) {
                    logger.warning("Failed to rename " + launcherUpdateFile + " to " + launcherFile);
                }

                // set executable permissions
                for (final String executablePath : Properties.executableFiles) {
                    // Each file has its own try block, so one bad entry does not stop the loop
                    // over the remaining entries.
                    try {
                        // Entries are resolved against the parent of the working directory: an
                        // entry bin/start becomes ../bin/start.
                        final File executableFile = new File(
                                ".." + System.getProperty("file.separator") + executablePath);
                        logger.info(executableFile.getAbsolutePath());
                        if (executableFile.exists()) {
                            // This string is built only for the log. The exec call below passes
                            // the arguments as an array, so a path containing spaces stays a
                            // single argument.
                            String command = "chmod 555 " + executableFile.getAbsolutePath();
                            logger.info("Setting permissions: " + command);
                            try {
                                // Mode 555 gives owner, group and others read and execute but no
                                // write. exec returns once chmod is started, and its exit code is
                                // not checked.
                                Runtime.getRuntime().exec(
                                        new String[] { "chmod", "555", executableFile.getAbsolutePath() });
                            } catch (Exception e) {
                                logger.severe("Failed to set executable permission on file "
                                        + executableFile.toString() + ". " + e.toString());
                            }
                        }
                    } catch (Exception e) {
                        logger.severe("Failed to open file " + executablePath);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Couldn't update launcher: " + e.toString(), e);
        }
    }
}
