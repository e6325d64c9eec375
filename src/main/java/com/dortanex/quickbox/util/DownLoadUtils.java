/*
 * Derives a file name from a URL by plain text search.
 */
package com.dortanex.quickbox.util;

public class DownLoadUtils {

	/**
	 * The last path segment of the URL: "http://host/QuickBox.apk" gives "QuickBox.apk".
	 */
	public static String getFileName(String url) {
		// With no "/" the whole string comes back; a trailing "/" gives "".
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
