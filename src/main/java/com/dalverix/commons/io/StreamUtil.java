/*
 * Stream helpers that flush after each write and close streams without reporting errors.
 */
package com.dalverix.commons.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Read once, when the class loads, from the JVM property.
	 */
	public static final String LINE_ENDING = System.getProperty("line.separator");

	/**
	 * Closes the stream, ignoring null and any error.
	 */
	public static void close(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	public static void write(byte[] data, OutputStream output) throws IOException {
		output.write(data);
		// Flushing here pushes buffered bytes out before the caller closes the stream.
		output.flush();
	}

	public static void write(String text, Writer output) throws IOException {
		output.write(text);
		output.flush();
	}
}
