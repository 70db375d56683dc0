package com.dalverix.commons.lang;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Character helpers.
 */
public class CharUtil {

	private static final String HEX_DIGITS = "0123456789abcdefABCDEF";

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
				if (next == 'u' && i + 6 <= text.length()
						&& StringUtils.containsOnly(text.substring(i + 2, i + 6), HEX_DIGITS)) {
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

	/**
	 * Turns each character, or surrogate pair, that the encoding can't write back into its
	 * \\uXXXX escape.
	 */
	public static String escapeUnencodable(String text, String encoding) {
		CharsetEncoder encoder = Charset.forName(encoding).newEncoder();
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0, end; i < text.length(); i = end) {
			// Steps by code point, so a surrogate pair is tested and escaped as one unit, never as
			// two halves.
			end = i + Character.charCount(text.codePointAt(i));
			String unit = text.substring(i, end);
			sb.append(encoder.canEncode(unit) ? unit : StringEscapeUtils.escapeJava(unit));
		}
		return sb.toString();
	}
}
