/*
 * Checks that Settings writes its fields to settings.txt and reads them back, and that a key line
 * with the wrong count of values leaves the defaults in place while the other lines still load.
 */
package com.ralriren.mule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * settings.txt is written and read in the working directory, as the game does.
 */
public class SettingsTest {

	@BeforeClass
	public static void createProperties() {
		Properties.create();
	}

	@After
	public void deleteFile() {
		// Removed after each test so that a file written by one test is never read by the next.
		new File("settings.txt").delete();
	}

	@Test
	public void savedSettingsReadBack() {
		// The second create reads the file that saveToFile wrote, so read holds only what went
		// through settings.txt.
		Settings.create();
		final Settings saved = Settings.get();
		saved.username = "Alice Smith";
		saved.masterServer = "http://127.0.0.1:8080";
		saved.soundOn = false;
		saved.vsync = Settings.VSYNC_AUTO;
		saved.primaryKeys[6] = KeyEvent.VK_J;
		saved.saveToFile();

		Settings.create();
		final Settings read = Settings.get();
		assertEquals("Alice Smith", read.username);
		assertEquals("http://127.0.0.1:8080", read.masterServer);
		assertFalse(read.soundOn);
		assertEquals(Settings.VSYNC_AUTO, read.vsync);
		assertArrayEquals(saved.primaryKeys, read.primaryKeys);
	}

	@Test
	public void lineWithWrongNumberOfValuesIsRefused() throws IOException {
		// The defaults are taken before settings.txt exists, and the clone keeps them apart from
		// the later instance.
		final int[] defaults = new Settings().primaryKeys.clone();
		try (FileWriter writer = new FileWriter("settings.txt")) {
			// Three primary keys and fourteen secondary keys; the test expects neither array to
			// change, since secondaryKeys[0] stays VK_W rather than 1.
			writer.write("VERSION 1.3.1\nprimaryKeys 1 2 3\nsecondaryKeys 1 2 3 4 5 6 7 8 9 10 11 12 13 14\nvsync 0\n");
		}
		final Settings read = new Settings();
		assertArrayEquals(defaults, read.primaryKeys);
		assertEquals(KeyEvent.VK_W, read.secondaryKeys[0]);
		assertEquals(Settings.VSYNC_OFF, read.vsync);
	}
}
