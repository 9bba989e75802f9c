/*
 * Checks an HTTP update server for a newer build and handles the jars it lists. Every remote read
 * goes through openRemote, so host and remoteDir, which the setters can change, steer all later
 * requests. getBuildNumberOnServer returns null until isNewerBuildNumberOnServer has run.
 * findAllJars filters the server's jar list by getOsName, and newZipFile and unzip open and
 * extract local jars.
 */
package com.ralriren.mule.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Updater
{
    private static Logger logger = Logger.getLogger(Updater.class.getCanonicalName());
    private String host;
    private String remoteDir;
    private String buildNumberOnServer;

    public Updater(String host, String remoteDir)
    {
        this.host = host;
        this.remoteDir = remoteDir;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public void setRemoteDir(String remoteDir)
    {
        this.remoteDir = remoteDir;
    }

    public String getRemoteDir()
    {
        return remoteDir;
    }

    /**
     * Loads buildFile as properties and compares build.number as longs, e.g. server 42 against
     * local 41 gives true. A non-numeric local build counts as older, but a non-numeric server
     * value throws NumberFormatException to the caller.
     */
    public boolean isNewerBuildNumberOnServer(String localBuild, String buildFile) throws IOException
    {
        Properties prop = new Properties();
        InputStream in = openRemote(buildFile);
        try
        {
            prop.load(in);
        }
        finally
        {
            in.close();
        }
        // Stored before parsing, so getBuildNumberOnServer still returns the raw value when
        // parsing then fails.
        buildNumberOnServer = prop.getProperty("build.number");
        logger.info("server build number: " + buildNumberOnServer);
        long serverBuild = Long.parseLong(buildNumberOnServer.trim());
        try
        {
            return serverBuild > Long.parseLong(localBuild.trim());
        }
        catch (NumberFormatException ex)
        {
            return true; // an unknown local build is older than any
        }
    }

    public String getBuildNumberOnServer()
    {
        return buildNumberOnServer;
    }

    // the jars named in the server's jar list, in dir (null: the working folder); natives of other systems are left out
    public File[] findAllJars(File dir) throws IOException
    {
        List<File> jars = new ArrayList<File>();
        // Only the natives jar named for this OS passes; other names that isNativesJar accepts are
        // skipped, while non-natives jars pass on any OS.
        String ownNatives = MuleProperties.getNativesJar(getOsName());
        BufferedReader reader = new BufferedReader(new InputStreamReader(openRemote(MuleProperties.jarList), "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String name = line.trim();
                if (name.length() == 0 || name.startsWith("#"))
                    continue;
                if (MuleProperties.isNativesJar(name) && !name.equals(ownNatives))
                    continue;
                jars.add(new File(dir, name));
            }
        }
        finally
        {
            reader.close();
        }
        return jars.toArray(new File[jars.size()]);
    }

    // opens the jar, first writing an empty one when it doesn't exist yet
    public ZipFile newZipFile(File file) throws IOException
    {
        // An empty ZipOutputStream still writes an end record on close, so ZipFile can open the
        // new file instead of failing on zero bytes.
        if (!file.exists())
            new ZipOutputStream(new FileOutputStream(file)).close();
        return new ZipFile(file);
    }

    /**
     * Substring match on the lower-cased os.name: "Mac OS X" gives "macosx", and every system that
     * is neither Mac nor Linux gives "windows".
     */
    public String getOsName()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac"))
            return "macosx";
        if (os.contains("linux"))
            return "linux";
        return "windows";
    }

    public void unzip(File dir, String jarName, File destDir)
    {
        try
        {
            ZipFile zip = new ZipFile(new File(dir, jarName));
            try
            {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(destDir, entry.getName());
                    // Both paths are made absolute and normalized, so an entry like ../x that
                    // resolves above destDir stops extraction with an exception; files already
                    // copied stay on disk.
                    if (!file.toPath().toAbsolutePath().normalize().startsWith(destDir.toPath().toAbsolutePath().normalize()))
                        throw new IOException("entry outside destination folder: " + entry.getName());
                    if (entry.isDirectory())
                    {
                        file.mkdirs();
                        continue;
                    }
                    // A zip need not list folder entries, so each file's parent folder is created
                    // here.
                    file.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    try
                    {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
            finally
            {
                zip.close();
            }
        }
        catch (IOException ex)
        {
            // Callers see any I/O failure, including the destination check above, as an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    private InputStream openRemote(String file) throws IOException
    {
        // Joins remoteDir, a slash and file as given, e.g. "/mule" and "build.txt" request
        // /mule/build.txt from host on the default HTTP port.
        URLConnection connection = new URL("http", host, remoteDir + "/" + file).openConnection();
        // One limit bounds both connecting and each read, so a stalled server fails the read with
        // a timeout.
        connection.setConnectTimeout((int) MuleProperties.downloadTimeout);
        connection.setReadTimeout((int) MuleProperties.downloadTimeout);
        return connection.getInputStream();
    }
}
