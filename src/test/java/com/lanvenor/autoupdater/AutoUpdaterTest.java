/*
 * Robolectric tests drive the updater against TestServer and record each outcome as a short
 * string, such as "show 2", "hold 2", "upToDate" or "error" plus a code. check() runs a full
 * server check and pumps the main looper until a result arrives. ready() feeds a version profile
 * straight in and expects the answer at once. Each test gets a fresh server and activity, and the
 * server is stopped afterwards because it binds a fixed port.
 */
package com.lanvenor.autoupdater;

import static com.lanvenor.autoupdater.TestServer.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Outcomes in the order the callback received them; each helper clears this list first and
   * returns its first entry.
   */
  private final List<String> results = new ArrayList<String>();
  /**
   * Analytics events handed to the host, either as a bare name or as the name followed by the
   * property map's toString.
   */
  private final List<String> events = new ArrayList<String>();
  private Activity activity;
  private AutoUpdater updater;
  private TestServer server;

  private final UpdateResultCallback callback = new UpdateResultCallback() {
    @Override
    public void foundUpdateAndShowIt(VersionProfile versionProfile) {
      results.add("show " + versionProfile.versionCode());
    }

    @Override
    public void foundUpdateAndDontShowIt(VersionProfile versionProfile) {
      results.add("hold " + versionProfile.versionCode());
    }

    @Override
    public void returnUpToDate() {
      results.add("upToDate");
    }

    @Override
    public void returnUnpublished() {
      results.add("unpublished");
    }

    @Override
    public void returnError(int errorCode) {
      results.add("error " + errorCode);
    }
  };

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // setup() takes the activity through create, start and resume before the updater is obtained
    // with it.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    updater = AutoUpdater.getInstance(activity, new AutoUpdater.AnalyticsCallback() {
      @Override
      public void capture(Context context, String event) {
        events.add(event);
      }

      @Override
      public void capture(Context context, String event, Map<String, String> properties) {
        events.add(event + " " + properties);
      }
    });
  }

  @After
  public void tearDown() {
    // Frees the fixed port so the next test's server can bind it.
    server.stop();
  }

  private String check() throws Exception {
    results.clear();
    updater.update(activity, callback);
    // runUntil idles the main looper so posted results get delivered, and fails if no result
    // arrives within ten seconds.
    TestServer.runUntil(() -> !results.isEmpty());
    return results.get(0);
  }

  private String ready(int versionCode) throws Exception {
    results.clear();
    // There is no looper pumping here, so the result must be reported before versionReady returns,
    // or results.get(0) throws.
    updater.versionReady(activity, new VersionProfile(profile(versionCode, false, false)), callback);
    return results.get(0);
  }

  private ShadowConnectivityManager network() {
    // Robolectric's shadow lets the tests swap the active network to simulate offline and Wi-Fi
    // states.
    return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
  }

  @Test
  public void checkMapsEachAnswerOfTheServer() throws Exception {
    // All-network mode, so a found update is shown on the default emulated network rather than
    // held.
    updater.setUpdateMode(AutoUpdater.UPDATE_MODE_ALL_NETWORK);
    server.configStatus = 200;
    server.configBody = profile(2, false, false);
    assertEquals("show 2", check());
    // The request body is JSON naming this app: its package name, its channel from the manifest
    // meta-data, and the installed version code 1.
    JSONObject sent = new JSONObject(server.configRequest);
    assertEquals("com.lanvenor.autoupdater", sent.getString("packageName"));
    assertEquals("official", sent.getString("channelName"));
    assertEquals(1, sent.getInt("versionCode"));
    // Showing an update starts the dialog activity with the profile passed as a JSON string extra.
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
    assertEquals(2, new VersionProfile(dialog.getStringExtra(Constants.VERSION_PROFILE)).versionCode());

    server.configBody = profile(1, false, false);
    assertEquals("upToDate", check());
    // A 204 with no body counts as up to date, just like a profile that is not newer.
    server.configStatus = 204;
    server.configBody = null;
    assertEquals("upToDate", check());
    // Each status maps to its own outcome: 404 is unpublished, 500 a server error, and 403 a
    // network error.
    server.configStatus = 404;
    assertEquals("unpublished", check());
    server.configStatus = 500;
    assertEquals("error " + Constants.SERVER_ERROR, check());
    server.configStatus = 403;
    assertEquals("error " + Constants.NETWORK_ERROR, check());
    server.configStatus = 200;
    // A 200 reply whose body is not JSON gives the JSON error.
    server.configBody = "<html>";
    assertEquals("error " + Constants.JSON_EXCEPTION, check());
    // With the server stopped the connection itself fails, which gives the I/O error.
    server.stop();
    assertEquals("error " + Constants.IO_EXCEPTION, check());
    // A null active network gives the offline error.
    network().setActiveNetworkInfo(null);
    assertEquals("error " + Constants.NETWORK_OFFLINE, check());
    // update() hands the events of the earlier checks to the host
    assertTrue(events.containsAll(Arrays.asList("VersionUpdateCheck",
        "NewVersionFoundedEx {versionName=1.2, versionCode=2}", "NoVersionFounded",
        "NoVersionPublished", "UpdateCheckErrorEx {ErrorCause=JSON_EXCEPTION}")));
  }

  @Test
  public void noticeShowsByUpdateModeCountAndIgnore() throws Exception {
    // Wi-Fi preferred, on a mobile network: shown at every second check of a version
    assertEquals("hold 2", ready(2));
    assertEquals("hold 2", ready(2));
    // The third ready() for version 2 is the first one that shows.
    assertEquals("show 2", ready(2));
    assertEquals("hold 2", ready(2));
    updater.setShowCountRequired(3); // checks 4 and 5 are held back, the 6th shown
    assertEquals("hold 2", ready(2));
    assertEquals("hold 2", ready(2));
    // After the required count is raised to 3, two more holds come before the next show.
    assertEquals("show 2", ready(2));

    updater.setUpdateMode(AutoUpdater.UPDATE_MODE_WIFI_ONLY);
    for (int i = 0; i < 4; i++) {
      // Wi-Fi-only mode holds version 3 on every check while the network is not Wi-Fi, however
      // many checks pass.
      assertEquals("hold 3", ready(3));
    }
    // Making a connected Wi-Fi network active lets the same version show on the next check.
    network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals("show 3", ready(3));

    // Ignore in the dialog holds this version back, whatever the mode
    app.getSharedPreferences(Constants.PREFS_FILENAME, Context.MODE_PRIVATE).edit()
        .putBoolean(Constants.DONT_SHOW_AGAIN_PREF_KEY + 3, true).commit();
    updater.setUpdateMode(AutoUpdater.UPDATE_MODE_ALL_NETWORK);
    // The ignore flag is stored per version code, so it holds back version 3 but not version 4.
    assertEquals("hold 3", ready(3));
    assertEquals("show 4", ready(4));
    // A profile no newer than the installed version 1 gives upToDate.
    assertEquals("upToDate", ready(1));

    // Modes outside the accepted range, here 0 and 4, are rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> updater.setUpdateMode(0));
    assertThrows(IllegalArgumentException.class, () -> updater.setUpdateMode(4));
  }

  @Test
  public void cachedEventsGoToTheHostOnResumeAndPause() {
    // Events cached before a host activity exists reach the analytics callback, in append order,
    // once a host starts.
    EventsCache.appendEvent(app, "ButtonShow", null);
    EventsCache.appendEvent(app, "ButtonOKEx", new HashMap<String, String>() {{
      put("Target", "Download");
    }});
    ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    assertEquals(Arrays.asList("ButtonShow", "ButtonOKEx {Target=Download}"), events);

    events.clear();
    // Pausing with nothing cached sends nothing, so events already delivered are not sent twice.
    host.pause();
    assertTrue(events.isEmpty());
    EventsCache.appendEvent(app, "ButtonCancel", null);
    // An event cached while paused reaches the host exactly once over the next resume and pause.
    host.resume().pause();
    assertEquals(Arrays.asList("ButtonCancel"), events);
  }
}
