/*
 * Wraps a version-info JSON string, parsed once in the constructor, and exposes its fields through
 * typed accessors. Each accessor reads the inner parsed object, not the inherited JSONObject, and
 * returns a default (0, empty string or false) when the key is absent. The market list is the only
 * value copied out eagerly; toString returns the inner object's JSON.
 */
package com.lanvenor.autoupdater.version;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionProfile extends JSONObject {

    public static final String VERSION_CODE = "VersionCode";
    public static final String VERSION_NAME = "VersionName";
    public static final String PACKAGE_SIZE = "PackageSize";
    public static final String RELEASE_NOTES = "ReleaseNotes";
    public static final String DOWNLOAD_URL = "DownloadUrl";
    public static final String MARKET_RELAY = "MarketRelay";
    public static final String MARKET_ARRAY = "MarketArray";
    public static final String NOTIFICATION = "Notification";
    public static final String BREAKPOINT_SUPPORT = "BreakPointSupport";

    /**
     * Parsed form of the constructor argument; every accessor and toString read from here.
     */
    private final JSONObject mVersionInfo;
    private final ArrayList<String> mMarketArray = new ArrayList<>();

    /**
     * A malformed string or a non-array MarketArray value makes the constructor throw
     * JSONException.
     */
    public VersionProfile(String jsonVersionInfo) throws JSONException {
        mVersionInfo = new JSONObject(jsonVersionInfo);
        // Without the key the list stays empty rather than null.
        if (mVersionInfo.has(MARKET_ARRAY)) {
            JSONArray array = mVersionInfo.getJSONArray(MARKET_ARRAY);
            for (int i = 0; i < array.length(); i++) {
                mMarketArray.add(i, array.getString(i));
            }
        }
    }

    public int versionCode() {
        int vCode = 0;
        try {
            if (mVersionInfo.has(VERSION_CODE)) {
                // Going through String.valueOf accepts both a JSON number and a numeric string, so
                // 42 and "42" both give 42. A non-numeric value such as "v2" throws
                // NumberFormatException, which this catch does not handle.
                vCode = Integer.valueOf(String.valueOf(mVersionInfo.get(VERSION_CODE)));
            }
        } catch (JSONException e) {
        }
        return vCode;
    }

    public String versionName() {
        String version = "";
        try {
            if (mVersionInfo.has(VERSION_NAME)) {
                version = String.valueOf(mVersionInfo.get(VERSION_NAME));
            }
        } catch (JSONException e) {
        }
        return version;
    }

    public long packageSize() {
        long fileSize = 0;
        try {
            if (mVersionInfo.has(PACKAGE_SIZE)) {
                // Same conversion as versionCode but to long, so sizes above Integer.MAX_VALUE
                // fit.
                fileSize = Long.valueOf(String.valueOf(mVersionInfo.get(PACKAGE_SIZE)));
            }
        } catch (JSONException e) {
        }
        return fileSize;
    }

    public String releaseNotes() {
        String relNotes = "";
        try {
            if (mVersionInfo.has(RELEASE_NOTES)) {
                relNotes = String.valueOf(mVersionInfo.get(RELEASE_NOTES));
            }
        } catch (JSONException e) {
        }
        return relNotes;
    }

    public String downloadUrl() {
        String url = "";
        try {
            if (mVersionInfo.has(DOWNLOAD_URL)) {
                url = String.valueOf(mVersionInfo.get(DOWNLOAD_URL));
            }
        } catch (JSONException e) {
        }
        return url;
    }

    public boolean marketRelay() {
        boolean relay = false;
        try {
            if (mVersionInfo.has(MARKET_RELAY)) {
                // The cast unboxes a Boolean, so only a JSON true/false works; a string "true"
                // raises ClassCastException, which is not caught.
                relay = (boolean) mVersionInfo.get(MARKET_RELAY);
            }
        } catch (JSONException e) {
        }
        return relay;
    }

    /**
     * Returns the internal list itself, so callers' changes show up in later calls.
     */
    public ArrayList<String> marketArray() {
        return mMarketArray;
    }

    public boolean notification() {
        boolean notification = false;
        try {
            if (mVersionInfo.has(NOTIFICATION)) {
                notification = (boolean) mVersionInfo.get(NOTIFICATION);
            }
        } catch (JSONException e) {
        }
        return notification;
    }

    public boolean breakpointSupport() {
        boolean breakpointSupport = false;
        try {
            if (mVersionInfo.has(BREAKPOINT_SUPPORT)) {
                breakpointSupport = (boolean) mVersionInfo.get(BREAKPOINT_SUPPORT);
            }
        } catch (JSONException e) {
            }
        return breakpointSupport;
    }

    @Override
    public String toString() {
        return mVersionInfo.toString();
    }

}
