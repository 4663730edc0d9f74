/*
 * Notified of download lifecycle events, each with a Context and the SQLDownLoadInfo record of
 * that download. Progress, stop and error also carry a breakpointSupport flag, which start and
 * success do not.
 */
package com.lanvenor.autoupdater.downloader;

import android.content.Context;

import com.lanvenor.autoupdater.datakeeper.bean.SQLDownLoadInfo;

public interface DownLoadListener {

    public void onStart(Context context,
                        SQLDownLoadInfo downLoadInfo);

    public void onProgress(Context context,
                           SQLDownLoadInfo downLoadInfo,
                           boolean breakpointSupport);

    public void onStop(Context context,
                       SQLDownLoadInfo downLoadInfo,
                       boolean breakpointSupport);

    public void onError(Context context,
                        SQLDownLoadInfo downLoadInfo,
                        boolean breakpointSupport);

    public void onSuccess(Context context,
                          SQLDownLoadInfo downLoadInfo);

}
