/*
 * Holds shared names and codes for the updater: a preferences file and key prefixes that get a
 * version code appended, check result codes, error step codes handled by AutoUpdater.error, and
 * endpoint and intent-extra strings.
 */
package com.lanvenor.autoupdater;

public class Constants {
  public static final String LOG_TAG = "AutoUpdater";

  public static final String PREFS_FILENAME = "AutoUpdater";

  public static final String DONT_SHOW_AGAIN_PREF_KEY = "DontShow";
  public static final String CHECK_MADE_PREF_KEY = "CheckMade";

  /**
   * Result codes sit in 0x01 to 0x03 and error steps start at 0x101, so the two ranges never
   * overlap.
   */
  public static final int VERSION_READY     = 0x01;
  public static final int VERSION_LATEST    = 0x02;
  public static final int VERSION_UNPUBLISH = 0x03;

  public static final int JSON_EXCEPTION = 0x101;
  public static final int IO_EXCEPTION   = 0x102;
  public static final int NETWORK_OFFLINE = 0x103;
  public static final int SERVER_ERROR   = 0x104;
  public static final int NETWORK_ERROR  = 0x105;

  public static final String VERSION_CHECKING_URL = "https://update.example:30001/config";

  public static final String MARKET_SCHEMA = "market://details?id=";
  public static final String OPPO_MARKET_SCHEMA = "oppomarket://details?packagename=";

  public static final String VERSION_PROFILE = "VERSION_PROFILE";

  public static final int MAX_RETRY_TIMES = 1;

}
