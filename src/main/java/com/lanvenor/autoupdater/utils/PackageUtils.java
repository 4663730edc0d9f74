/*
 * Reads facts about this app from PackageManager: its version code, the channel in its manifest
 * meta-data, and its label. It also checks whether another package is installed and hands a
 * downloaded archive to the system installer. Failed lookups return defaults (0, null or false)
 * instead of throwing.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class PackageUtils {
	/** The app's manifest meta-data that names its channel to the version server. */
	public static final String CHANNEL_META_DATA = "UPDATE_CHANNEL";

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup can only fail here if this app's own package is not found, and then the
			// version code reads as 0.
			return 0;
		}
	}

	public static String getChannelName(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Null when the app declares no meta-data or has no entry under this key.
			return metaData == null ? null : metaData.getString(CHANNEL_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getApplicationName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flag 0 asks for no extra details; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void installApp(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type is what routes this view intent to the system package
		// installer.
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an activity, such as an application or a service,
		// start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
