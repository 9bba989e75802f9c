package com.ralriren.mule;

/**
 * Escapes plain text for the HTML chat panes.
 */
public class HTMLEncode {

	/**
	 * Every character other than a letter, a digit or a space becomes a numeric character
	 * reference, so markup characters show as text and '%' comes out as "&#37;".
	 * @param text The plain text.
	 * @return The text as HTML.
	 */
	public static String encode(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			int c = text.codePointAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
				b.append((char) c);
			} else {
				b.append("&#").append(c).append(';');
			}
		}
		return b.toString();
	}
}
