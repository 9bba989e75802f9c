package com.ralriren.mule;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * Job 4, the command-line start, as a user runs it: "Main server false Alice" hosts a training
 * game at once, and "Main 127.0.0.1 false Bob" in a second program joins it as a player. Each
 * program runs in a folder of its own (it writes its settings and logs there). Needs a display.
 */
public class MainTest {

	private Process alice;
	private Process bob;

	@After
	public void stop() {
		for (Process process : new Process[] { alice, bob })
			if (process != null)
				process.destroyForcibly();
	}

	@Test
	public void hostsATrainingGameAndASecondProgramJoinsIt() throws Exception {
		File aliceLog = new File("main-alice/log.txt");
		File bobLog = new File("main-bob/log.txt");
		alice = start("main-alice", "server", "false", "Alice");
		waitFor(aliceLog, "GAME_LOBBY #0");
		bob = start("main-bob", "127.0.0.1", "false", "Bob");
		waitFor(bobLog, "GAME_LOBBY #0");
		waitFor(aliceLog, "(P11) Bob is a remote Player");
	}

	private Process start(String folder, String... args) throws IOException {
		File dir = new File(folder);
		dir.mkdirs();
		new File(dir, "log.txt").delete();
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = Main.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
	}

	private void waitFor(File log, String line) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(line))
				return;
			assertTrue(log + " ended", alice.isAlive() && (bob == null || bob.isAlive()));
			Thread.sleep(100);
		}
		assertTrue(log + " has no \"" + line + "\"", false);
	}
}
