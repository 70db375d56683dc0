/*
 * Array constants shared across the library.
 */
package com.dalverix.commons.collection;

import org.apache.commons.lang.ArrayUtils;

/**
 * Array constants.
 */
public class ArrayUtil {

	public static final String[] EMPTY_STRING_ARRAY = ArrayUtils.EMPTY_STRING_ARRAY;
}
