/*
 * Returns the download subfolder of the app's private cache directory, creating it when it is
 * absent.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
	private static final String DOWNLOAD_DIR = "download";

	public static File getDownloadCacheDirectory(Context context) {
		// Because it sits under the cache directory, the system may clear it when storage runs
		// low.
		File dir = new File(context.getCacheDir(), DOWNLOAD_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
