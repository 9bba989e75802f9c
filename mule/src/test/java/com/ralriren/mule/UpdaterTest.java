package com.ralriren.mule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The launcher jars are swapped in the working directory, as at game start. ../mule.sh does not
 * exist there, so the chmod step is skipped.
 */
public class UpdaterTest {

	@After
	public void deleteFiles() {
		new File("launcher.jar").delete();
		new File("launcher-update.jar").delete();
	}

	@Test
	public void updateReplacesLauncher() throws IOException {
		Files.writeString(new File("launcher.jar").toPath(), "old");
		Files.writeString(new File("launcher-update.jar").toPath(), "new");

		Updater.updateLauncher();

		assertFalse(new File("launcher-update.jar").exists());
		assertEquals("new", Files.readString(new File("launcher.jar").toPath()));
	}
}
