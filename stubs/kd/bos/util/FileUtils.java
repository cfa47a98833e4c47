package kd.bos.util;

import java.io.File;

/**
 * Stand-in for the platform's FileUtils: a file url is accepted when it names an existing file.
 */
public class FileUtils {

	public static String checkFileUrl(String url) {
		File file = new File(url);
		if (!file.isFile()) {
			throw new IllegalArgumentException("file not found: " + url);
		}
		return file.getAbsolutePath();
	}
}
