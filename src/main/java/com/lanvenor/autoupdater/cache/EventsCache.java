/*
 * Keeps analytics events in a JSON array persisted through ProfileCache and later replays them to
 * an AnalyticsCallback. appendEvent reads the stored array, adds one single-key object mapping the
 * event name to its extra data, and writes the whole array back. captureEvents reads the array,
 * converts each object with toHashMapSO, forwards every key to the callback and then deletes the
 * stored array. restoreEvents is the shared read path and always yields a usable array.
 */
package com.lanvenor.autoupdater.cache;

import android.content.Context;

import com.lanvenor.autoupdater.AutoUpdater;
import com.lanvenor.autoupdater.utils.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsCache {

    /**
     * The log tag of this class.
     */
    private static final String LOG_TAG = "EventsCache";

    /**
     * Flattens one JSON object into a string map; a nested object or array becomes its JSON text
     * through String.valueOf. The LinkedHashMap keeps the order in which keys() returned them, and
     * a key whose lookup fails is printed and skipped.
     */
    public static HashMap<String, String> toHashMapSS(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        HashMap<String, String> entry = new LinkedHashMap<>();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            try {
                entry.put(key, String.valueOf(jsonObject.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * Object-valued keys become string maps; any other value, for example a plain string, maps to
     * null so that captureEvents reports that event without extra data.
     */
    public static HashMap<String, HashMap<String, String>> toHashMapSO(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        HashMap<String, HashMap<String, String>> entry = new LinkedHashMap<>();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = String.valueOf(it.next());
            try {
                if (jsonObject.get(key) instanceof JSONObject) {
                    entry.put(key, EventsCache.toHashMapSS(jsonObject.getJSONObject(key)));
                } else {
                    entry.put(key, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    /**
     * capture events restored from cache
     *
     * @param analyticsCallback
     */
    public static void captureEvents(Context context,
                                     AutoUpdater.AnalyticsCallback analyticsCallback) {
        // With no callback the cache is left untouched, so the events stay stored for a later
        // call.
        if (analyticsCallback == null) {
            LogHelper.w(LOG_TAG, "analyticsCallback is not registered, ignored!");
            return;
        }
        JSONArray events = EventsCache.restoreEvents(context);
        LogHelper.d(LOG_TAG, "restored events(" + events.length() + "): " + events.toString());
        for (int i = 0; i < events.length(); i++) {
            try {
                // An entry that is not a JSON object throws here and is skipped, but it is still
                // deleted along with the rest after the loop.
                HashMap<String, HashMap<String, String>> event = EventsCache.toHashMapSO(events.getJSONObject(i));
                for (String eventKey : event.keySet()) {
                    HashMap<String, String> eventEntry = event.get(eventKey);
                    if (eventEntry == null) {
                        analyticsCallback.capture(context, eventKey);
                    } else {
                        analyticsCallback.capture(context, eventKey, eventEntry);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Every stored event is dropped here, so the next call starts from an empty cache.
        ProfileCache.removeIconEvents(context);
    }

    /**
     * Restores events saved from earlier inactive sessions.
     *
     * @return list of events that could not be posted in earlier inactive sessions.
     */
    public static JSONArray restoreEvents(Context context) {
        final String rawEvents = ProfileCache.getIconEvents(context);
        try {
            // A missing value and unparsable text both give an empty array, so callers never
            // receive null.
            return (rawEvents == null) ? new JSONArray() : new JSONArray(rawEvents);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Appends events to be send later on to the cached list of {@code pending events}.
     */
    public static void appendEvent(Context context,
                                   final String event,
                                   final HashMap<String, String> extraData) {
        JSONArray events = EventsCache.restoreEvents(context);
        // Each entry is an object with exactly one key, the event name, whose value holds the
        // extra data; toHashMapSO later reverses this layout.
        events.put(new JSONObject(new HashMap<String, HashMap<String, String>>() {

            {
                put(event, extraData);
            }
        }));
        ProfileCache.putIconEvents(context, events.toString());
    }
}
