/*
 * Receives progress as a total and current count, plus a ViewMode flag.
 */
package com.lanvenor.autoupdater.AfinalHttp;

public interface EntityCallBack {

	/**
	 * @param total the total file size
	 * @param current the size loaded so far
	 */
    public void callBack(long total, long current,boolean ViewMode);

}
