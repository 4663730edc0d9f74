/*
 * Final receiver of update-check results. ASyncCheck produces the error codes 257 to 261: offline
 * before any request, JSON failure, IO failure, HTTP 500 as SERVER_ERROR, and any other unexpected
 * status as NETWORK_ERROR.
 */
package com.lanvenor.autoupdater.checker;

import com.lanvenor.autoupdater.version.VersionProfile;

public interface UpdateResultCallback {

    // Error codes
    public static final int JSON_EXCEPTION = 257;

    public static final int IO_EXCEPTION = 258;

    public static final int NETWORK_OFFLINE = 259;

    public static final int SERVER_ERROR = 260;

    public static final int NETWORK_ERROR = 261;

    /**
     * @Description:找到更新后进行回调
     *
     */
    // 找到更新，并弹出更新提示
    public void foundUpdateAndShowIt(VersionProfile versionProfile);

    // 找到更新，不弹出更新提示
    public void foundUpdateAndDontShowIt(VersionProfile versionProfile);

    // 已经是最新版本
    public void returnUpToDate();

    // 已经是最新版本，但服务器应用并未上架
    public void returnUnpublished();

    // 出错
    public void returnError(int errorCode);

}
