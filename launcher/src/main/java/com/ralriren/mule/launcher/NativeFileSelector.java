/*
 * On a 64-bit JVM, replaces the default native solver libraries with their _64 variants by
 * renaming them, both in the working directory and in its lib subfolder. Code that loads the plain
 * names then gets the 64-bit build. Launcher runs this after any update, and errors are logged as
 * warnings without stopping the launch.
 */
package com.ralriren.mule.launcher;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeFileSelector 
{
    private static Logger logger = Logger.getLogger(NativeFileSelector.class.getCanonicalName());        

    public void run()
    {
        try
        {                        
            // prefer the JVM data model over os.arch when deciding on 64 bit
            String arch = System.getProperty("os.arch");
            String dataModel = System.getProperty("sun.arch.data.model");
            boolean is64bit = false;
            if (dataModel != null)
                is64bit = dataModel.contains("64");
            else
                if (arch != null)
                    is64bit  = arch.contains("64");

            if (is64bit)
            {
                logger.info("Renaming native 64 bit files");
                String libBase = MuleProperties.linuxLpLib;
                // With libBase "liblpsolve55", this moves liblpsolve55_64.so onto liblpsolve55.so.
                renameFile(libBase + "_64.so", libBase + ".so");
                renameFile("lib/" + libBase + "j_64.so", "lib/" + libBase + "j.so");
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, ex.toString(), ex);
        }
    }
    
    /**
     * Relative names resolve against the working directory. A missing source leaves everything
     * unchanged; an existing target is deleted first so the rename does not collide with it.
     */
    private void renameFile(String fromFilename, String toFilename)
    {        
        File fromFile = new File(fromFilename);
        if (fromFile.exists())
        {
            File toFile = new File(toFilename);
            if (toFile.exists())
                toFile.delete();
            fromFile.renameTo(toFile);
        }        
    }
}
