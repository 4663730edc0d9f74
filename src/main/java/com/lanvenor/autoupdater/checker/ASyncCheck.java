/*
 * Runs one version check off the main thread and reports the outcome on it. doInBackground posts
 * the app's locale, package, channel and version code as JSON to the checking URL. It parses a
 * successful reply into a VersionProfile and reduces every outcome to one integer code.
 * onPostExecute dispatches that code to the matching ASyncCheckResult method, passing the
 * UpdateResultCallback through unchanged.
 */
package com.lanvenor.autoupdater.checker;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenor.autoupdater.Constants;
import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.utils.HttpClient;
import com.lanvenor.autoupdater.utils.HttpUtils;
import com.lanvenor.autoupdater.utils.LogHelper;
import com.lanvenor.autoupdater.utils.NetworkUtils;
import com.lanvenor.autoupdater.utils.PackageUtils;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ASyncCheck extends AsyncTask<String, Integer, Integer> {

    private final Context      mContext;

    private final ASyncCheckResult mResultInterface;

    /**
     * Set only when the response parsed, which is the only case in which onPostExecute reads it.
     */
    private VersionProfile     mVersionProfile;

    private final UpdateResultCallback mResultCallback;

    public ASyncCheck(Context activity,
                      ASyncCheckResult listener,
                      UpdateResultCallback resultCallback) {
        mContext = activity;
        mResultInterface = listener;
        mResultCallback = resultCallback;
    }

    /**
     * @return VERSION_READY, VERSION_LATEST or VERSION_UNPUBLISH, otherwise an error code
     */
    @Override
    protected Integer doInBackground(String... notused) {
        // Checked first, so no event is cached and no request is made while offline.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return UpdateResultCallback.NETWORK_OFFLINE;
        }
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String packageName = PackageUtils.getPackageName(mContext);
        final String channelName = PackageUtils.getChannelName(mContext);
        final int versionCode = PackageUtils.getVersionCode(mContext);
        try {
            // The check is recorded in the event cache before the request, so it is counted even
            // when the request then fails.
            EventsCache.appendEvent(mContext.getApplicationContext(), "VersionUpdateCheck", null);
            // JSON errors raised while building this body and while parsing the reply both reach
            // the JSONException handler below.
            String response = HttpUtils.commonPost(mContext, Constants.VERSION_CHECKING_URL, new JSONObject() {

                {
                    put("language", language);
                    put("country", country);
                    put("packageName", packageName);
                    put("channelName", channelName);
                    put("versionCode", versionCode);
                }
            }.toString(), new HashMap<String, String>() {

                {
                    put("Content-Type", "application/json; charset=utf-8");
                }
            });
            LogHelper.d(Constants.LOG_TAG, "Check version response: " + response);
            mVersionProfile = new VersionProfile(response);
        } catch (HttpClient.HttpStatusException e) {
            // Status codes map as follows: 204 to up to date, 404 to unpublished, 500 to
            // SERVER_ERROR, and any other status, say 403, to NETWORK_ERROR.
            if (e.getStatusCode() == 204) {
                return Constants.VERSION_LATEST;
            }
            if (e.getStatusCode() == 404) {
                return Constants.VERSION_UNPUBLISH;
            }
            if (e.getStatusCode() == 500) {
                return UpdateResultCallback.SERVER_ERROR;
            }
            return UpdateResultCallback.NETWORK_ERROR;
        } catch (JSONException e) {
            return UpdateResultCallback.JSON_EXCEPTION;
        } catch (IOException e) {
            return UpdateResultCallback.IO_EXCEPTION;
        }
        return Constants.VERSION_READY;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Every code not matched by the three checks here goes to error unchanged.
        if (result == Constants.VERSION_READY) {
            mResultInterface.versionReady(mContext, mVersionProfile, mResultCallback);
        } else if (result == Constants.VERSION_LATEST) {
            mResultInterface.versionUpToDate(mContext, mResultCallback);
        } else if (result == Constants.VERSION_UNPUBLISH) {
            mResultInterface.unpublished(mContext, mResultCallback);
        } else {
            mResultInterface.error(mContext, result, mResultCallback);
        }
    }
}
