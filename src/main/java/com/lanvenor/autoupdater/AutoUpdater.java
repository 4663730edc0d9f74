/*
 * Runs app update checks and reacts to their results. getInstance hands out one AutoUpdater per
 * application context, and update starts an ASyncCheck that reports back through this object's
 * ASyncCheckResult methods. Those methods log, record analytics events through EventsCache, use
 * per-version counters in SharedPreferences to decide whether to show a dialog or a notification,
 * and then pass the outcome to an UpdateResultCallback. Errors go through error and then
 * failedRetry, which may schedule another check on a Handler. The update mode and show-count
 * threshold are plain fields read at decision time, so the setters affect only later checks.
 */
package com.lanvenor.autoupdater;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.lanvenor.autoupdater.cache.ActivityLifecycle;
import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.checker.ASyncCheck;
import com.lanvenor.autoupdater.checker.ASyncCheckResult;
import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.notice.UpdateNotification;
import com.lanvenor.autoupdater.utils.LogHelper;
import com.lanvenor.autoupdater.utils.NetworkUtils;
import com.lanvenor.autoupdater.utils.PackageUtils;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AutoUpdater implements ASyncCheckResult, UpdateResultCallback {

  /**
   * Holds one of the three UPDATE_MODE_* values; setUpdateMode rejects anything outside 1 to 3,
   * and hasToShowNotice reads it on every decision.
   */
  private int mUpdateMode;
  /**
   * Keyed by application context, so all Activities of one app share a single instance;
   * getInstance guards it with its own lock.
   */
  private static final Map<Context, AutoUpdater> sInstances = new HashMap<Context, AutoUpdater>();
  private final static int DEFAULT_COUNT_REQUIRED = 2;
  public final static int UPDATE_MODE_WIFI_PREFERED = 1;
  public final static int UPDATE_MODE_WIFI_ONLY = 2;
  public final static int UPDATE_MODE_ALL_NETWORK = 3;
  /**
   * Number of checks without Wi-Fi that must pass before WIFI_PREFERED mode shows a notice;
   * hasToShowNotice uses it as a modulus.
   */
  private int mShowCountRequired;
  /**
   * Counts retries since the last update call; both update methods reset it, and the scheduled
   * retry raises it.
   */
  private int mRetryCnt = 0;
  private static final int RETRY_MAX = 0;
  /**
   * The retry delay is RETRY_SINCE plus a random value below RETRY_UNTIL, so 180000 + [0, 600000)
   * gives 180000 to 779999 ms.
   */
  private static final int RETRY_SINCE = 180 * 1000;
  private static final int RETRY_UNTIL = 600 * 1000;
  /**
   * Always this instance; ASyncCheck reports raw results here before they reach the caller's
   * UpdateResultCallback.
   */
  private ASyncCheckResult mCheckResultCallback;


  private AnalyticsCallback mAnalyticsCallback;

  /**
   * Registers the lifecycle tracker only on API 14 and later, where Application lifecycle
   * callbacks exist. The cast requires the context to be the Application, and since getInstance
   * builds at most one object per application context, registration happens once per context.
   */
  private AutoUpdater(Context context, AnalyticsCallback callback) {
    this.mAnalyticsCallback = callback;
    this.mShowCountRequired = DEFAULT_COUNT_REQUIRED;
    this.mUpdateMode = UPDATE_MODE_WIFI_PREFERED;
    this.mCheckResultCallback = this;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ((Application) context).registerActivityLifecycleCallbacks(
          ActivityLifecycle.getInstance(context, mAnalyticsCallback));
    }
  }

  /**
   * Returns null for a null context. Only the first call for a given application creates the
   * instance, so the callback passed on later calls is ignored.
   */
  public static synchronized AutoUpdater getInstance(Context context, AnalyticsCallback callback) {
    if (null == context) {
      return null;
    }
    synchronized (sInstances) {
      AutoUpdater autoUpdater;
      Context appContext = context.getApplicationContext();
      autoUpdater = sInstances.get(appContext);
      if (null == autoUpdater) {
        autoUpdater = new AutoUpdater(appContext, callback);
        sInstances.put(appContext, autoUpdater);
      }
      return autoUpdater;
    }
  }

  /**
   * Uses this object as the UpdateResultCallback, and its overrides are empty, so outcomes are
   * handled only by the built-in dialog, notification and analytics steps.
   */
  public void update(final Activity activity) {
    EventsCache.captureEvents(activity, mAnalyticsCallback);

    mRetryCnt = 0;
    new ASyncCheck(activity, mCheckResultCallback, /* ASyncCheckResult */
        this /* UpdateResultCallback */).execute();
  }

  /**
   * Same as update(Activity), except that the caller's callback receives the final outcome.
   */
  public void update(final Activity activity, UpdateResultCallback resultCallback) {
    EventsCache.captureEvents(activity, mAnalyticsCallback);

    mRetryCnt = 0;
    new ASyncCheck(activity, mCheckResultCallback, /* ASyncCheckResult */
        resultCallback).execute();
  }

  public void setUpdateMode(int mode) {
    if (mode < UPDATE_MODE_WIFI_PREFERED || mode > UPDATE_MODE_ALL_NETWORK) {
      throw new IllegalArgumentException("Invalid mode!");
    }
    mUpdateMode = mode;
  }

  public void setShowCountRequired(int count) {
    mShowCountRequired = count;
  }

  /**
   * Seeds a new Random from the clock on every call and returns a value from 0 to max - 1.
   */
  private int genRandom(int max) {
    Random random = new Random(System.currentTimeMillis());
    return random.nextInt(max);
  }

  /**
   * Once mRetryCnt reaches RETRY_MAX, the error step goes to resultCallback. Below that limit,
   * offline and malformed-JSON steps end with no callback at all, and other steps schedule a new
   * ASyncCheck after the random delay.
   */
  private void failedRetry(final Context context, int step, final UpdateResultCallback resultCallback) {
    if (mRetryCnt >= RETRY_MAX) {
      LogHelper.w(Constants.LOG_TAG, "Retry count reach max, do it next startup.");
      resultCallback.returnError(step);
      return;
    }

    if (step == Constants.NETWORK_OFFLINE || step == Constants.JSON_EXCEPTION) {
      // no more retry
      return;
    }

    int delayed = RETRY_SINCE + genRandom(RETRY_UNTIL);
    LogHelper.w(Constants.LOG_TAG, "Pull version info failed, try again in " + delayed + "ms");
    // The no-argument Handler binds to the calling thread's Looper, so the retry runs back on that
    // thread.
    Handler handler = new Handler();
    Runnable run = new Runnable() {
      @Override
      public void run() {
        new ASyncCheck(context, mCheckResultCallback, resultCallback).execute();
        mRetryCnt++;
      }
    };
    handler.postDelayed(run, delayed);
  }

  @Override
  public void versionReady(final Context context, final VersionProfile versionProfile,
                           final UpdateResultCallback resultCallback) {
    final int currentVersionCode = PackageUtils.getVersionCode(context);
    // Only a strictly higher remote versionCode counts as an update; an equal or lower one is
    // reported as up to date.
    if (versionProfile.versionCode() - currentVersionCode > 0) {
      // hasToShowNotice always runs first and bumps the check counter for this version, even when
      // the don't-show-again flag later suppresses the notice.
      if (hasToShowNotice(context, versionProfile.versionCode()) &&
          !hasUserTappedToNotShowNoticeAgain(context, versionProfile.versionCode())) {
        // The profile's notification flag chooses a system notification over the dialog activity.
        if (versionProfile.notification()) {
          showNotification(context, versionProfile);
        } else {
          showDialog(context, versionProfile);
        }
        LogHelper.w(Constants.LOG_TAG, "Found new version.");
        EventsCache.appendEvent(context.getApplicationContext(), "NewVersionFounded", null);
        // Double-brace initialisation builds an anonymous HashMap subclass that holds the version
        // code and name as event properties.
        EventsCache.appendEvent(context.getApplicationContext(), "NewVersionFoundedEx",
            new HashMap<String, String>() {{
              put("versionCode", String.valueOf(versionProfile.versionCode()));
              put("versionName", versionProfile.versionName());
            }});
        resultCallback.foundUpdateAndShowIt(versionProfile);
      } else {
        resultCallback.foundUpdateAndDontShowIt(versionProfile);
      }
    } else {
      LogHelper.w(Constants.LOG_TAG, "Current version is up to date.");
      EventsCache.appendEvent(context.getApplicationContext(), "NoVersionFounded", null);
      resultCallback.returnUpToDate();
    }
  }

  @Override
  public void versionUpToDate(final Context context, final UpdateResultCallback resultCallback) {
    LogHelper.w(Constants.LOG_TAG, "Current version is up to date.");
    EventsCache.appendEvent(context.getApplicationContext(), "NoVersionFounded", null);
    resultCallback.returnUpToDate();
  }

  @Override
  public void unpublished(final Context context, final UpdateResultCallback resultCallback) {
    LogHelper.w(Constants.LOG_TAG,
        "No version published for current channel: " + PackageUtils.getChannelName(context));
    EventsCache.appendEvent(context.getApplicationContext(), "NoVersionPublished", null);
    resultCallback.returnUnpublished();
  }

  @Override
  public void error(final Context context, int step, final UpdateResultCallback resultCallback) {

    // Every step except NETWORK_OFFLINE records a generic UpdateCheckError plus an
    // UpdateCheckErrorEx carrying the cause name; unknown steps are logged as warnings.
    switch (step) {
      case Constants.JSON_EXCEPTION:
        LogHelper.e(Constants.LOG_TAG, "The format of version info is invalid.");
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckError", null);
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckErrorEx",
            new HashMap<String, String>() {{
              put("ErrorCause", "JSON_EXCEPTION");
            }});
        break;
      case Constants.IO_EXCEPTION:
        LogHelper.e(Constants.LOG_TAG, "IO error on pulling version info.");
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckError", null);
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckErrorEx",
            new HashMap<String, String>() {{
              put("ErrorCause", "IO_EXCEPTION");
            }});
        break;
      case Constants.NETWORK_OFFLINE:
        LogHelper.e(Constants.LOG_TAG, "Network is offline.");
        break;
      case Constants.SERVER_ERROR:
        LogHelper.e(Constants.LOG_TAG, "Server error on pulling version info.");
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckError", null);
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckErrorEx",
            new HashMap<String, String>() {{
              put("ErrorCause", "SERVER_ERROR");
            }});
        break;
      case Constants.NETWORK_ERROR:
        LogHelper.e(Constants.LOG_TAG, "Network error on pulling version info.");
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckError", null);
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckErrorEx",
            new HashMap<String, String>() {{
              put("ErrorCause", "NETWORK_ERROR");
            }});
        break;
      default:
        LogHelper.w(Constants.LOG_TAG, "Unknown error(" + step + ") on pulling version info.");
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckError", null);
        EventsCache.appendEvent(context.getApplicationContext(), "UpdateCheckErrorEx",
            new HashMap<String, String>() {{
              put("ErrorCause", "UNKNOWN_ERROR");
            }});
        break;
    }

    // Runs for every step after logging, so the caller's returnError comes from failedRetry rather
    // than from here.
    failedRetry(context, step, resultCallback);
  }

  /**
   * These empty UpdateResultCallback methods act as the default sink when update(Activity) is
   * used.
   */
  @Override
  public void foundUpdateAndShowIt(VersionProfile versionProfile) {
  }

  @Override
  public void foundUpdateAndDontShowIt(VersionProfile versionProfile) {
  }

  @Override
  public void returnUpToDate() {
  }

  @Override
  public void returnUnpublished() {
  }

  @Override
  public void returnError(int step) {
  }

  /**
   * Reads a per-version flag stored under DONT_SHOW_AGAIN_PREF_KEY followed by the version code;
   * an absent flag counts as false.
   */
  private boolean hasUserTappedToNotShowNoticeAgain(Context context, int versionDownloadable) {
    SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_FILENAME,
        Context.MODE_PRIVATE);
    String prefKey = Constants.DONT_SHOW_AGAIN_PREF_KEY + versionDownloadable;
    return prefs.getBoolean(prefKey, false);
  }

  /**
   * Counts checks per offered version and decides whether to show a notice. ALL_NETWORK mode or an
   * available Wi-Fi connection always shows it. Without Wi-Fi, WIFI_ONLY never shows, and
   * WIFI_PREFERED shows when the stored count is a nonzero multiple of mShowCountRequired. With
   * the default of 2, counts 0 and 1 skip, 2 shows, 3 skips and 4 shows. Every path stores count +
   * 1.
   */
  private boolean hasToShowNotice(Context context, int versionDownloadable) {
    SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_FILENAME,
        Context.MODE_PRIVATE);
    String prefKey = Constants.CHECK_MADE_PREF_KEY + versionDownloadable;
    int checksMade = prefs.getInt(prefKey, 0);

    if (mUpdateMode == UPDATE_MODE_ALL_NETWORK) {
      saveNumberOfChecksForUpdatedVersion(context, versionDownloadable, checksMade + 1);
      return true;
    }

    if (NetworkUtils.isWifiNetworkAvailable(context)) {
      saveNumberOfChecksForUpdatedVersion(context, versionDownloadable, checksMade + 1);
      return true;
    }

    if (mUpdateMode == UPDATE_MODE_WIFI_PREFERED &&
        checksMade != 0 && (checksMade % mShowCountRequired == 0)) {
      saveNumberOfChecksForUpdatedVersion(context, versionDownloadable, checksMade + 1);
      return true;
    }

    // skip this one
    saveNumberOfChecksForUpdatedVersion(context, versionDownloadable, checksMade + 1);
    return false;
  }

  private void saveNumberOfChecksForUpdatedVersion(Context context, int versionDownloadable,
                                                   int newCount) {
    SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_FILENAME,
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // The key is CHECK_MADE_PREF_KEY followed by the version code, so each new version starts
    // counting from zero.
    editor.putInt(Constants.CHECK_MADE_PREF_KEY + versionDownloadable, newCount);
    // commit writes synchronously, so the next hasToShowNotice call reads the new count.
    editor.commit();
  }

  /**
   * Shows the update dialog.
   */
  private void showDialog(Context context, VersionProfile versionProfile) {
    Intent intent = new Intent(context, UpdateDialogActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    // The profile reaches the dialog activity as its string form under the VERSION_PROFILE extra.
    intent.putExtra(Constants.VERSION_PROFILE, versionProfile.toString());
    context.startActivity(intent);
  }

  /**
   * Shows the update notification.
   */
  private void showNotification(Context context, VersionProfile versionProfile) {
    UpdateNotification.show(context, versionProfile);
  }

  /**
   * Receives analytics events handed to EventsCache and the lifecycle tracker; the second form
   * carries string properties such as versionCode or ErrorCause.
   */
  public interface AnalyticsCallback {

    /**
     * Send capture event
     *
     * @param event event of capture
     */
    void capture(Context context, final String event);

    /**
     * Send capture event with properties
     *
     * @param event      event name
     * @param properties properties
     */
    void capture(Context context, final String event, Map<String, String> properties);
  }
}
