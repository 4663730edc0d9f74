/*
 * Reads, writes and deletes one string, the serialized event array, under a fixed key in a private
 * SharedPreferences file. Writes and removals go through SharedPreferencesCompat.apply.
 */
package com.lanvenor.autoupdater.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores and retrieves cached events in the shared preferences of the device.
 */
public class ProfileCache {

    private static final String ICON_BUILD_EVENTS = "icon_build_events";

    private static final String ICON_EVENTS_KEY = "ICON_EVENTS_KEY";

    public static void putIconEvents(Context c, String events) {
        SharedPreferences sp = c.getSharedPreferences(ICON_BUILD_EVENTS, Context.MODE_PRIVATE);
        SharedPreferencesCompat.apply(sp.edit().putString(ICON_EVENTS_KEY, events));
    }

    public static String getIconEvents(Context c) {
        SharedPreferences sp = c.getSharedPreferences(ICON_BUILD_EVENTS, Context.MODE_PRIVATE);
        // Returns null when nothing has been stored, which EventsCache.restoreEvents turns into an
        // empty array.
        return sp.getString(ICON_EVENTS_KEY, null);
    }

    public static void removeIconEvents(Context c) {
        SharedPreferences sp = c.getSharedPreferences(ICON_BUILD_EVENTS, Context.MODE_PRIVATE);
        SharedPreferencesCompat.apply(sp.edit().remove(ICON_EVENTS_KEY));
    }

}
