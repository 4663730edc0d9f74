/*
 * Resolves a resource name to its generated ID at run time with getIdentifier against the app's
 * own package, so resources can be found by name without referencing R.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;

/** Looks resources up by name in the app's own package. */
public class LayoutResIDUtils {
	public static int getLayoutResIDByName(Context context, String name) {
		return getResID(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResID(context, name, "id");
	}

	public static int getStringResIDByName(Context context, String name) {
		return getResID(context, name, "string");
	}

	public static String getStringByStringResIDByName(Context context, String name) {
		// getIdentifier returns 0 when no resource has that name and type, and getString(0) then
		// throws Resources.NotFoundException.
		return context.getString(getStringResIDByName(context, name));
	}

	private static int getResID(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
