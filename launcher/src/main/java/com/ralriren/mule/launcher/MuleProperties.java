/*
 * Constants shared by the launcher classes: the game name for dialogs, the update host and path,
 * names of the build, jar-list and launcher files, the native library base name, files to make
 * executable, and helpers for naming per-OS natives jars.
 */
package com.ralriren.mule.launcher;

public class MuleProperties
{
    public static final String gameName          = "Planet M.U.L.E.";
    public static final String masterHost        = "www.game-updates.example";
    public static final String updatePath        = "/updater";
    public static final String buildFile         = "build.txt";
    public static final String jarList           = "jarlist.txt";
    public static final String launcherJar       = "launcher.jar";
    public static final String launcherTempJar   = "launcher-update.jar";
    public static final String linuxLpLib        = "liblpsolve55";
    public static final String linuxExecutableFiles[] = {"mule.sh"};
    public static final long   downloadTimeout   = 3000;
    
    /**
     * For an osName of "linux" this yields "linux-natives.jar", which isNativesJar accepts by its
     * suffix.
     */
    public static String getNativesJar(String osName)
    {
        return osName + "-natives.jar";
    }
    
    public static boolean isNativesJar(String jarName)
    {
        return jarName.endsWith("-natives.jar");
    }
}
