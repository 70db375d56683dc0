package com.dalverix.commons.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationUtils;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * The text after the last dot of the file name; "" when there is none.
	 */
	public static String getExtension(String fileName) {
		String name = new File(fileName).getName();
		int index = name.lastIndexOf('.');
		// Only the name is searched, so a dot in a folder name is ignored. "conf.d/app" gives ""
		// and "a.b.xml" gives "xml".
		return index < 0 ? "" : name.substring(index + 1);
	}

	/**
	 * The URL of an existing file, of a class-path resource or of a URL string; null when
	 * nothing is found.
	 */
	public static URL toUrl(String location) {
		return ConfigurationUtils.locate(location);
	}

	public static File toFile(URL url) {
		return ConfigurationUtils.fileFromURL(url);
	}

	public static void write(File file, byte[] data) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			StreamUtil.write(data, fos);
		} finally {
			StreamUtil.close(fos);
		}
	}

	/**
	 * Creates an empty file where there was none.
	 */
	public static void touch(File file) throws IOException {
		// The false that createNewFile returns for an existing file is ignored, and that file's
		// content is left as it is.
		file.createNewFile();
	}
}
