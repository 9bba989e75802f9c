package com.ralriren.mule.sound;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.newdawn.slick.openal.SoundStore;

/**
 * Loads every sound and music file of the game through SoundPlayer. Where OpenAL can't be opened,
 * Slick hands out silent stand-ins without reading any file, so OpenAL must work here
 * (libopenal-dev, and ALSOFT_DRIVERS=null without a sound card).
 */
public class SoundPlayerTest {

	@Test
	public void loadsEverySoundAndPlaysTheMusic() throws Exception {
		SoundStore.get().init();
		assertTrue("OpenAL is not available", SoundStore.get().soundWorks());
		// A missing sound throws here.
		SoundPlayer.initialize(true);
		// Music is streamed: its file is opened when it starts, and a failure is only logged.
		final ArrayList<LogRecord> errors = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.SEVERE)
					errors.add(record);
			}
			public void flush() {}
			public void close() {}
		};
		Logger.getLogger("mule").addHandler(handler);
		try {
			SoundPlayer.get().playIntoTheme();
			SoundPlayer.get().playTheme();
		} finally {
			Logger.getLogger("mule").removeHandler(handler);
			SoundPlayer.get().shutdown();
		}
		assertTrue(errors.isEmpty() ? "" : errors.get(0).getMessage(), errors.isEmpty());
	}
}
