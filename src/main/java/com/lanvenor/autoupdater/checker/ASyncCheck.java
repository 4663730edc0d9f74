package com.lanvenor.autoupdater.checker;

import android.content.Context;
import android.os.AsyncTask;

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
     * @return 1 when an update is ready, 2 when up to date, 3 when unpublished, otherwise an error code
     */
    @Override
    protected Integer doInBackground(String... notused) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return UpdateResultCallback.NETWORK_OFFLINE;
        }
        final String language = Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        final String packageName = PackageUtils.getPackageName(mContext);
        final String channelName = PackageUtils.getChannelName(mContext);
        final int versionCode = PackageUtils.getVersionCode(mContext);
        try {
            EventsCache.appendEvent(mContext.getApplicationContext(), "VersionUpdateCheck", null);
            String response = HttpUtils.commonPost(mContext, "https://update.example:30001/config", new JSONObject() {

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
            LogHelper.d("AutoUpdater", "Check version response: " + response);
            mVersionProfile = new VersionProfile(response);
        } catch (HttpClient.HttpStatusException e) {
            if (e.getStatusCode() == 204) {
                return 2;
            }
            if (e.getStatusCode() == 404) {
                return 3;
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
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result.intValue() == 1) {
            mResultInterface.versionReady(mContext, mVersionProfile, mResultCallback);
        } else if (result.intValue() == 2) {
            mResultInterface.versionUpToDate(mContext, mResultCallback);
        } else if (result.intValue() == 3) {
            mResultInterface.unpublished(mContext, mResultCallback);
        } else {
            mResultInterface.error(mContext, result, mResultCallback);
        }
    }
}
