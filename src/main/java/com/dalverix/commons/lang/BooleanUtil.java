package com.dalverix.commons.lang;

/**
 * Boolean helpers for option values.
 */
public class BooleanUtil {

	/**
	 * "true" gives true; null or any other text gives false.
	 */
	public static boolean booleanValue(String value) {
		// Case-sensitive: "TRUE" or " true" give false.
		return "true".equals(value);
	}
}
