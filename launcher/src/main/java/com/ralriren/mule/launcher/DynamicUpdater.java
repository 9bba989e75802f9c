/*
 * Checks whether the update server has a newer build than the one bundled with the launcher and,
 * if so, refreshes every local jar from the server, then unpacks the platform natives jar.
 * isNewBuildNumber must run before getCurrentBuildNumber, because it is what stores the local
 * build number in fromBuild. update downloads through UpdateEngine and reports to an optional
 * ProgressListener. It then extracts the natives one directory above the working directory and
 * marks the listed scripts executable. Server lookups, jar discovery and unzipping come from the
 * Updater base class.
 */
package com.ralriren.mule.launcher;

import de.vxart.zipupdate.ProgressListener;
import de.vxart.zipupdate.UpdateEngine;
import de.vxart.zipupdate.UpdateLocation;
import de.vxart.zipupdate.ui.MultiProgressDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

public class DynamicUpdater extends Updater
{
    private static Logger logger = Logger.getLogger(DynamicUpdater.class.getCanonicalName());        
    /**
     * Build number read from the bundled build file; null until isNewBuildNumber runs, and
     * "unknown" when the file or its build.number key is absent.
     */
    private String fromBuild;

    public DynamicUpdater(String masterHost, String updatePath)
    {
        super(masterHost, updatePath);
    }
            
    /**
     * Reads build.number from the build file on the class path and asks the server whether its
     * build is newer. Any exception, such as a failed read or download, is logged and yields
     * false, so the launcher carries on without updating.
     */
    public boolean isNewBuildNumber()
    {
        try
        {
            String buildNumber = "unknown";
            // Loaded through the class loader, so the build file is found inside the launcher jar
            // or anywhere else on the class path.
            URL url = Updater.class.getClassLoader().getResource(MuleProperties.buildFile);
            if (url == null)
                logger.info("Missing file " + MuleProperties.buildFile);
            else 
            {
                Properties prop = new Properties();
                try (InputStream in = url.openStream())
                {
                    prop.load(in);
                }
                buildNumber = prop.getProperty("build.number", "unknown");                
            }
            logger.info("this build number: " + buildNumber);
            fromBuild = buildNumber;
            
            if (buildNumber == null)
                return false;
            if (isNewerBuildNumberOnServer(buildNumber, MuleProperties.buildFile))
                return true;
            logger.info("Build number not newer on server");
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Could not compare build numbers due to: " + ex.toString(), ex);
        }
        return false;        
    }

    /**
     * Builds three parallel arrays with one entry per local jar: the zip to patch, its server
     * location under remoteDir plus /data/, and a progress caption. For game.jar and a remoteDir
     * of /updater, the source path on the host is /updater/data/game.jar.
     */
    public void update(ProgressListener progressListener) throws IOException
    {
        setHost("www.game-updates.example");
        setRemoteDir("/updater");

        File[] localFiles = findAllJars(null);
        if (localFiles != null && localFiles.length > 0)
        {
            ZipFile[] zipFiles = new ZipFile[localFiles.length];
            UpdateLocation[] updateLocations = new UpdateLocation[localFiles.length];
            String[] updateHints = new String[localFiles.length];

            for (int i = 0; i < localFiles.length; i++)
            {
                String serverFile = localFiles[i].getName();
                URL updateLocationURL = new URL("http", getHost(), getRemoteDir() + "/data/" + serverFile);
                // The launcher jar's update is written to launcherTempJar instead of over
                // launcher.jar, while its download location keeps the launcher.jar name.
                if (serverFile.equals(MuleProperties.launcherJar))
                {
                    localFiles[i] = new File(MuleProperties.launcherTempJar);
                    logger.info("Storing launcher in " + localFiles[i].getName());
                }
                zipFiles[i] = newZipFile(localFiles[i]);
                updateLocations[i] = new UpdateLocation(updateLocationURL);
                updateHints[i] = "Updating " + localFiles[i].getName() + "...";
            }
            UpdateEngine updateEngine = new UpdateEngine();
            if (progressListener != null)
                updateEngine.addProgressListener(progressListener);
            
            try
            {
                updateEngine.update(zipFiles, updateLocations, updateHints);
            } 
            catch (IOException ex)
            {
                // On failure the listener is detached and finished, including the overall bar of a
                // MultiProgressDialog, so the progress display ends before the exception reaches
                // the caller.
                if (progressListener != null)
                {
                    updateEngine.removeProgressListener(progressListener);
                    if (progressListener instanceof MultiProgressDialog)
                        ((MultiProgressDialog) progressListener).getOverallProgressListener().finish();
                    progressListener.finish();                    
                }
                throw ex;
            }
            
            String nativesJar = MuleProperties.getNativesJar(getOsName());
            try 
            {
                // The natives jar is looked up in the working directory and extracted into its
                // parent; when the jar is absent, extraction is skipped and only logged.
                File targetDir = new File(System.getProperty("user.dir"));
                File destDir = targetDir.getParentFile();
                File jar = new File(targetDir, nativesJar);
                if (jar.exists())
                {
                    logger.info("Extracting " + nativesJar + " from " + targetDir + " to " + destDir);
                    progressListener.init("Extracting natives", 0, 100);
                    progressListener.update(0);
                    unzip(targetDir, nativesJar, destDir);
                    setPermissions(destDir);
                    progressListener.finish();   
                }
                else
                   logger.info("No natives available. " + nativesJar + " doesn't exist."); 
            } catch (RuntimeException ex)
            {
                // A RuntimeException during extraction is logged and does not fail the jar update
                // that has already completed.
                logger.severe("Failed to unzip " + nativesJar + " due to " + ex);
            }            
        } 
        else
            logger.info("No jars found in jarlist");
    } 
    
    /**
     * Runs chmod 555 (read and execute for everyone, no write) on each listed file present in
     * destDir. exec does not wait for chmod to finish, and each failure is logged separately so
     * the remaining files are still tried.
     */
    private void setPermissions(File destDir)
    {
        for (String filePath : MuleProperties.linuxExecutableFiles)
        {        
            try
            {
                File file = new File(destDir, filePath);
                if (file.exists())
                {
                    String command = "chmod 555 " + file.getAbsolutePath();
                    logger.info("Setting permissions: " + command);
                    
                    try
                    {
                        Runtime.getRuntime().exec(new String[] {"chmod", "555", file.getAbsolutePath()});
                    } 
                    catch (Exception ex)
                    {
                        logger.severe("Failed to set executable permission on file " + file.toString() + ". " + ex.toString());
                    }
                }

            }
            catch (Exception ex)
            {
                logger.severe("Failed to open file " + filePath);
            }
        }        
    }

    public String getCurrentBuildNumber()
    {
        return fromBuild;
    }
    
    public String getNewBuildNumber()
    {
        return getBuildNumberOnServer();
    }    
}
