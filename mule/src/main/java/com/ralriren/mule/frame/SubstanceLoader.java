/*
 * Chooses and installs the Swing look and feel at startup. A skin name other than the native
 * marker is turned into a Substance look-and-feel class name and checked with Class.forName. If
 * that class loads, decorated frames and dialogs are switched on and the skin is installed;
 * otherwise the platform's system look and feel is used. Failures are logged, not thrown.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.Properties;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class SubstanceLoader {
	
	private static final Logger logger = Logger.getLogger("mule");
	
	public static void initLookAndFeel(String windowSkin) {
		
		logger.info("Window Skin: " + windowSkin);
		
		String substanceClassName = null;
		
		if (!windowSkin.equals(Properties.mule.nativeWindowSkin)) {
			
			String className = "org.jvnet.substance.skin.Substance" 
								+ windowSkin
								+ "LookAndFeel";
			try {
			
				// Loading the class here only checks that it exists, so an unknown skin name falls
				// back to the native branch instead of failing inside setLookAndFeel.
				Class.forName(className);
				substanceClassName = className;
				
			} catch (Throwable t) { 
				logger.warning("Couldn't load skin " 
								+ windowSkin
								+ ". " 
								+ t.toString());
			}
		}
			
		if (substanceClassName != null) {
			
			try {
				// Decoration is switched on before the look and feel is set, so frames and dialogs
				// built afterwards get skinned title bars.
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);
				UIManager.setLookAndFeel(substanceClassName);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, t.toString(), t);
			}
			
	    } else {
	    	try {
		        String platformLAFName = UIManager.getSystemLookAndFeelClassName();
		        UIManager.setLookAndFeel(platformLAFName);
	    	} catch (Throwable t) {
	    		logger.warning("Couldn't set native look and feel. " + t.toString());
	    	}
	    }
	}
}
