package com.dalverix.commons.lang;

/**
 * Character helpers.
 */
public class CharUtil {

	/**
	 * Turns each \\uXXXX escape back into its character; every other character, an escaped
	 * backslash included, stays as it is.
	 */
	public static String unicodeToStr(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(i + 1);
				if (next == 'u' && i + 6 <= text.length() && isHex(text.substring(i + 2, i + 6))) {
					sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
					i += 6;
				} else {
					sb.append(c).append(next);
					i += 2;
				}
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			if (Character.digit(digits.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
