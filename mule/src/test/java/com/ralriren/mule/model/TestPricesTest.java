/*
 * Runs TestPrices.main with standard output captured, then parses each of the twelve printed
 * lines. It checks that the supply ratio follows the expected formula, that the buy price is a
 * multiple of 5 and at least 20, and that the sell price is always 35 above the buy price.
 */
package com.ralriren.mule.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TestPricesTest {

	@Test
	public void printsTwelvePricesFollowingTheSupplyRatio() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			TestPrices.main(new String[0]);
		} finally {
			// Restored in finally, so a main that throws still leaves System.out working for the
			// other tests.
			System.setOut(stdout);
		}

		// \R splits on any line break, so the count is the same on every platform.
		String[] lines = out.toString().split("\\R");
		assertEquals(12, lines.length);
		Pattern pattern = Pattern.compile("Ratio: (\\S+) Buy: (\\d+) Sell: (\\d+) Random: -?\\d+");
		for (int i = 0; i < 12; i++) {
			Matcher m = pattern.matcher(lines[i]);
			assertTrue(lines[i], m.matches());
			// 4 resources over the demand plus 2: 4/12 rising to 4/2, inside the 0.25..3 clamp.
			assertEquals(4f / (Math.max(10 - i, 0) + 2), Float.parseFloat(m.group(1)), 0f);
			int buy = Integer.parseInt(m.group(2));
			assertTrue(lines[i], buy >= 20 && buy % 5 == 0);
			assertEquals(buy + 35, Integer.parseInt(m.group(3)));
		}
	}
}
