/*
 * Receives the outcome of an ASyncCheck in onPostExecute, with one method per outcome. Each method
 * gets the check's context and the UpdateResultCallback the check was built with.
 */
package com.lanvenor.autoupdater.checker;

import android.content.Context;

import com.lanvenor.autoupdater.version.VersionProfile;

public interface ASyncCheckResult {

    void versionReady(Context context,
                      VersionProfile versionProfile,
                      UpdateResultCallback resultCallback);

    void versionUpToDate(Context context,
                         UpdateResultCallback resultCallback);

    void unpublished(Context context,
                     UpdateResultCallback resultCallback);

    void error(Context context,
               int errorCode,
               UpdateResultCallback resultCallback);

}
