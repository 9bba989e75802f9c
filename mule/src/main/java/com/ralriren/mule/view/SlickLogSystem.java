/*
 * Routes Slick's logging calls to the java.util.logging logger named "mule". Debug and info
 * messages go out at INFO, warnings at WARNING and errors at SEVERE. The variants that take a
 * throwable use its toString as the message, add the Slick text in parentheses, and attach the
 * throwable so its stack trace is logged.
 */
package com.ralriren.mule.view;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.newdawn.slick.util.LogSystem;

public class SlickLogSystem implements LogSystem {

	private Logger logger = Logger.getLogger("mule");
	
	@Override
	public void debug(String msg) {
		// Debug is logged at INFO rather than FINE, so these messages still show under the default
		// logging level.
		logger.info(msg);
	}

	@Override
	public void error(Throwable t) {
		logger.log(Level.SEVERE, t.toString(), t);
	}

	@Override
	public void error(String msg) {
		logger.severe(msg);
	}

	@Override
	public void error(String msg, Throwable t) {
		logger.log(Level.SEVERE, t.toString() + " ("+msg+")", t);
	}

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void warn(String msg) {
		logger.warning(msg);
	}

	@Override
	public void warn(String msg, Throwable t) {
		logger.log(Level.WARNING, t.toString() + " ("+msg+")", t);
	}

}
