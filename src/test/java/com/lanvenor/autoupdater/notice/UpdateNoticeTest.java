/*
 * Checks the update notice the library shows for a version profile: UpdateDialogActivity with its
 * OK, cancel and ignore buttons and its OK countdown, and the notification posted instead of it.
 * Tests build a profile with TestServer.profile and either pass it as the VERSION_PROFILE extra or
 * hand it to AutoUpdater.versionReady. They then inspect the shadow's started services and
 * activities, the notification's PendingIntent, SharedPreferences and EventsCache. Both OK paths
 * end in the same download intent, checked by assertDownloadIntent, unless the relay flag is set.
 * In that case the first listed market that is installed is opened instead.
 */
package com.lanvenor.autoupdater.notice;

import static com.lanvenor.autoupdater.TestServer.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenor.autoupdater.AutoUpdater;
import com.lanvenor.autoupdater.Constants;
import com.lanvenor.autoupdater.TestServer;
import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * A null profile leaves the extra out, which intentWithoutProfileLeavesTheScreenEmpty relies on.
   * setup() takes the activity through create, start and resume.
   */
  private UpdateDialogActivity dialog(String profile) {
    Intent intent = new Intent(app, UpdateDialogActivity.class);
    if (profile != null) {
      intent.putExtra(Constants.VERSION_PROFILE, profile);
    }
    return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
  }

  /**
   * Resolves the view id from its resource name in the activity's own package, then looks the view
   * up.
   */
  private <T extends View> T view(Activity activity, String name) {
    return activity.findViewById(activity.getResources().getIdentifier(name, "id",
        activity.getPackageName()));
  }

  /** Installs a market app whose activity opens links of the given scheme. */
  private ComponentName installMarket(String packageName, String scheme) {
    // Registers the activity and a VIEW filter for the scheme, so an intent with a link of that
    // scheme resolves to this component.
    ComponentName market = new ComponentName(packageName, packageName + ".Details");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme(scheme);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);
    return market;
  }

  private void assertDownloadIntent(Intent intent) {
    // The intent must target DownloadManagerService explicitly, ask to add a task for the served
    // app.apk and allow breakpoint resume. These are the same fields DownloadManagerServiceTest
    // sends to the service.
    assertEquals(DownloadManagerService.class.getName(), intent.getComponent().getClassName());
    assertEquals(DownloadManagerService.ACTION_ADD_TASK, intent.getAction());
    assertEquals(TestServer.BASE + "/app.apk", intent.getStringExtra("DownloadUrl"));
    assertTrue(intent.getBooleanExtra("BreakPointSupport", false));
  }

  @Test
  public void dialogShowsTheVersionAndOkStartsTheDownload() {
    UpdateDialogActivity dialog = dialog(profile(2, false, false));
    assertEquals("Application: AutoUpdater\nVersion: 1.2\nSize: 3.9KB\nWhat's new:\nFaster.",
        ((TextView) view(dialog, "update_content")).getText().toString());
    ((Button) view(dialog, "update_id_ok")).performClick();
    // OK sends the download intent to the service, closes the dialog and stores a Download target
    // event.
    assertDownloadIntent(shadowOf(app).getNextStartedService());
    assertTrue(dialog.isFinishing());
    assertTrue(EventsCache.restoreEvents(app).toString().contains("{\"Target\":\"Download\"}"));
  }

  @Test
  public void countdownPressesOkAfterSixSeconds() {
    UpdateDialogActivity dialog = dialog(profile(2, false, false));
    // Time moves on the paused main looper only through idleFor. At 4.5 s the label shows one
    // second left and no service has started. Two seconds more, 6.5 s in all, passes the point
    // where the countdown presses OK.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
    assertEquals("Update now 1s", ((Button) view(dialog, "update_id_ok")).getText().toString());
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertDownloadIntent(shadowOf(app).getNextStartedService());
    assertTrue(dialog.isFinishing());
  }

  @Test
  public void destroyedDialogStopsItsCountdown() {
    Intent intent = new Intent(app, UpdateDialogActivity.class)
        .putExtra(Constants.VERSION_PROFILE, profile(2, false, false));
    // Destroying the activity right after setup must cancel the pending countdown: 7 s of looper
    // time later, no service has been started.
    Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void okOpensTheFirstInstalledMarketWhenRelayed() {
    ComponentName market = installMarket("com.oppo.market", "oppomarket");
    UpdateDialogActivity dialog =
        dialog(profile(2, false, true, "com.android.vending", "com.oppo.market"));
    ((Button) view(dialog, "update_id_ok")).performClick();
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(market, intent.getComponent());
    assertEquals("oppomarket://details?packagename=com.lanvenor.autoupdater",
        intent.getDataString());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void ignoreAndCancelCloseTheDialogWithoutDownloading() {
    UpdateDialogActivity dialog = dialog(profile(2, false, false));
    ((Button) view(dialog, "update_id_cancel")).performClick();
    assertTrue(dialog.isFinishing());
    // Cancel on profile 2 stores nothing. Ignore on profile 3 stores true under
    // DONT_SHOW_AGAIN_PREF_KEY followed by 3. Because the key carries the profile number, ignoring
    // 3 leaves 2 untouched.
    dialog = dialog(profile(3, false, false));
    ((Button) view(dialog, "update_id_ignore")).performClick();
    assertTrue(dialog.isFinishing());
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(app.getSharedPreferences(Constants.PREFS_FILENAME, Context.MODE_PRIVATE)
        .getBoolean(Constants.DONT_SHOW_AGAIN_PREF_KEY + 3, false));
    assertFalse(app.getSharedPreferences(Constants.PREFS_FILENAME, Context.MODE_PRIVATE)
        .contains(Constants.DONT_SHOW_AGAIN_PREF_KEY + 2));
    String events = EventsCache.restoreEvents(app).toString();
    assertTrue(events.contains("ButtonCancel") && events.contains("ButtonIgnore"));
  }

  @Test
  public void intentWithoutProfileLeavesTheScreenEmpty() {
    // Without the extra the dialog has no content and its countdown never presses OK: after 7 s it
    // is still open and no service has started.
    UpdateDialogActivity dialog = dialog(null);
    assertEquals("", ((TextView) view(dialog, "update_content")).getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertFalse(dialog.isFinishing());
    assertNull(shadowOf(app).getNextStartedService());
  }

  private Notification notice(boolean marketRelay) throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AutoUpdater updater = AutoUpdater.getInstance(activity, null);
    updater.setUpdateMode(AutoUpdater.UPDATE_MODE_ALL_NETWORK);
    // With these profile arguments, versionReady posts notification 0 instead of starting the
    // dialog. The next test confirms this by finding no started activity.
    updater.versionReady(activity,
        new VersionProfile(profile(2, true, marketRelay, "com.android.vending")),
        updater);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(0);
  }

  @Test
  public void notificationShowsTheVersionAndItsTapDownloads() throws Exception {
    Notification notification = notice(false);
    assertEquals("A new version is available",
        notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Version: 1.2\nSize: 3.9KB\n",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The tap is a service PendingIntent, so tapping starts the download at once without opening
    // any screen.
    assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
    assertDownloadIntent(shadowOf(notification.contentIntent).getSavedIntent());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void notificationTapOpensTheMarketWhenRelayed() throws Exception {
    ComponentName market = installMarket("com.android.vending", "market");
    Notification notification = notice(true);
    assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(market, intent.getComponent());
    assertEquals("market://details?id=com.lanvenor.autoupdater", intent.getDataString());
  }
}
