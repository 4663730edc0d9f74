/*
 * Keeps one lifecycle listener per application context and replays the cached analytics events
 * whenever any activity resumes or pauses. getInstance looks up or creates the listener in a
 * shared static map. The resume and pause hooks both hand the stored context and callback to
 * EventsCache.captureEvents. The other lifecycle hooks do nothing.
 */
package com.lanvenor.autoupdater.cache;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import com.lanvenor.autoupdater.AutoUpdater;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the cached events to the analytics callback whenever an activity is resumed or paused.
 */
@TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Keyed by application context, so every activity of one app maps to the same entry.
     */
    private static final Map<Context, ActivityLifecycle> sInstances             = new HashMap<>();

    private Context                                      mContext;

    private AutoUpdater.AnalyticsCallback                mAnalyticsCallback;

    ActivityLifecycle(Context context,
                      AutoUpdater.AnalyticsCallback analyticsCallback) {
        mContext = context;
        mAnalyticsCallback = analyticsCallback;
    }

    /**
     * Returns null for a null context. Once an entry exists for the application context, later
     * calls return that entry unchanged and ignore the analyticsCallback they pass.
     */
    public static synchronized ActivityLifecycle getInstance(Context context,
                                                             AutoUpdater.AnalyticsCallback analyticsCallback) {
        if (context == null) {
            return null;
        }

        synchronized (ActivityLifecycle.sInstances) {
            // Only the application context is stored in the map, never the activity or other
            // context passed in.
            final Context appContext = context.getApplicationContext();
            ActivityLifecycle instance = ActivityLifecycle.sInstances.get(appContext);
            if (null == instance) {
                instance = new ActivityLifecycle(appContext, analyticsCallback);
                ActivityLifecycle.sInstances.put(appContext, instance);
            }
            return instance;
        }
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // captureEvents clears the cache after replaying, so a pause that follows a resume only
        // forwards events appended in between.
        EventsCache.captureEvents(mContext, mAnalyticsCallback);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        EventsCache.captureEvents(mContext, mAnalyticsCallback);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
