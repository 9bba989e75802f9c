package com.ralriren.mule.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Runs NetworkTester in its own JVM, as a developer does, so its server (which main never closes)
 * gives port 6260 back when it ends.
 */
public class NetworkTesterTest {

	@Test
	public void clientGetsItsChatsBackAndPrintsThem() throws Exception {
		Process process = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), NetworkTester.class.getName())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		List<String> lines = new BufferedReader(new InputStreamReader(process.getInputStream()))
				.lines().collect(Collectors.toList());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());

		// One chat is sent in each of the 20 rounds; the server echoes it to the pending client.
		assertTrue(lines.toString(), lines.size() > 0 && lines.size() <= 20);
		for (String line : lines)
			assertEquals("Chat broadcast=TO_ALL", line);
	}
}
