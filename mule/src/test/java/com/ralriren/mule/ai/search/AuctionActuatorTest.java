/*
 * Captures what AuctionActuator.main prints and checks its first line against a fixed buyer ratio
 * report.
 */
package com.ralriren.mule.ai.search;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AuctionActuatorTest {

	@Test
	public void printsBuyerRatio() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			AuctionActuator.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main does not leave later output in the buffer.
			System.setOut(stdout);
		}

		// A buyer one short, sellers 10 spare, no other buyers: (4 - 3 + 6.5) / 7.5 = 1.
		assertEquals("Me: -1 Sellers: 10 Buyers: 0 Shop: 0 Ratio: 1.0", out.toString().split("\\R")[0]);
	}
}
