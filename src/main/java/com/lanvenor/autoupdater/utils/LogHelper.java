/*
 * Forwards debug, warning and error messages to android.util.Log only while
 * FeatureConfig.DEBUG_LOG is set, so all three are silent otherwise.
 */
package com.lanvenor.autoupdater.utils;

import android.util.Log;

public class LogHelper {
	public static void d(String tag, String msg) {
		if (FeatureConfig.DEBUG_LOG) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (FeatureConfig.DEBUG_LOG) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (FeatureConfig.DEBUG_LOG) {
			Log.e(tag, msg);
		}
	}
}
