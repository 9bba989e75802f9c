/*
 * Loads an Ogg clip from a resource path and plays it once or on a loop. play and loop do nothing
 * until a load succeeds; a failed load is only logged.
 */
package com.ralriren.mule.frame;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.newdawn.easyogg.OggClip;
import org.newdawn.slick.util.ResourceLoader;

/**
 * Plays a track of music.
 */
public class Music {
	private static Logger logger = Logger.getLogger("mule");
	
	/**
	 * Null before a successful load and again after close, which is what play, loop and close
	 * check.
	 */
	private OggClip oggClip;

	public void load(String path) {
		try {
			InputStream in =  ResourceLoader.getResourceAsStream(path);
			oggClip = new OggClip(in);
		} catch (IOException e) {
			logger.severe("Failed to play music: " + e.getMessage());
		} // catch
	} // load

	public void play() {
		if (oggClip != null) oggClip.play();
	} // play
	
	public void loop() {
		if (oggClip != null) oggClip.loop();
	} // loop

	public void close() {
		if (oggClip != null) {
			oggClip.stop();
			oggClip.close();
			if (oggClip.outputLine != null) oggClip.outputLine.close();
			// Clearing the clip makes any later play, loop or close do nothing until load is
			// called again.
			oggClip = null;
		} // if
	} // close
} // Music
