/*
 * Holds compile-time boolean switches for statistics reporting, the choice of server URLs, and
 * debug logging.
 */
package com.lanvenor.autoupdater.utils;

public class FeatureConfig {

	public static final boolean STAT_REPORT_ENABLED = true;

	// Option of store URL types of stat and version profile.
	public static final boolean ONLINE_SERVER = false;

	// Option of LogHelper debugging info.
	public static final boolean DEBUG_LOG = true;
}
