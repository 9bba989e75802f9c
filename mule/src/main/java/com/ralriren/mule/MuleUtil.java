package com.ralriren.mule;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuleUtil {

	/**
	 * Splits text into lines of at most a given number of characters, breaking at whitespace.
	 */
	public static class LineBreaker {

		private final Pattern pattern;

		public LineBreaker(int maxCharactersPerLine) {
			// A line starts at a non-space, holds up to the maximum of non-whitespace characters
			// or spaces, and must end before whitespace or the end of text. Tabs and newlines
			// never fall inside a line.
			pattern = Pattern.compile("(\\S[\\S ]{0," + (maxCharactersPerLine-1) + "})(?:\\s|\\z)");
		}

		public void breakLines(String text, Collection<String> coll) {
			final Matcher m = pattern.matcher(text);
			while (m.find()) {
				// group(1) drops the trailing whitespace character, as the String version below
				// does.
				coll.add(m.group(1));
			}
		}

		public String breakLines(String text) {
			StringBuilder out = new StringBuilder();
			final Matcher m = pattern.matcher(text);
			while (m.find()) {
				out.append(m.group(1)).append("\n");
			}
			return out.toString();
		}
	}

	public static String ordinalString(int num) {
		String suff = "th";
		// 10 through 20 all take "th", giving 11th, 12th and 13th, while 22 gives 22nd.
		if (!(num >= 10 && num <= 20)) {
			final int mod10 = num % 10;
			if (mod10 == 1) {
				suff = "st";
			} else if (mod10 == 2) {
				suff = "nd";
			} else if (mod10 == 3) {
				suff = "rd";
			}
		}
		return num + suff;
	}

}
