/*
 * Runs the whole update flow once on a simulated device and prints each step instead of asserting.
 * A host activity asks AutoUpdater for an update, and the test pumps the main looper until a
 * result callback fires. It then opens the update dialog the library started and lets its
 * countdown press OK. Finally it feeds the resulting service intent to DownloadManagerService and
 * pumps again until an activity, taken as the installer, is started. runDevice is the shared pump
 * and also prints each new notification text. Every wait is bounded by TIMEOUT_MS, and a missing
 * dialog or service intent skips the later steps.
 */
package com.lanvenor.autoupdater.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.lanvenor.autoupdater.AutoUpdater;
import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: a host app that calls AutoUpdater, and the device that runs it, under Robolectric.
 * Start the version server stand-in first (java stubs/UpdateServer.java stubs/site), then
 * mvn test -Dtest=UpdateExample. It prints each step of the update, from the check to the
 * installer's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {
  /**
   * Upper bound of 30 000 ms on each polling loop, so a server that never answers ends the run
   * instead of hanging it.
   */
  private static final long TIMEOUT_MS = 30 * 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by whichever UpdateResultCallback method runs; the first loop stops once it is non-null.
   */
  private String result;
  /**
   * The last notification line printed, so a notification re-posted with the same title and text
   * is not printed again.
   */
  private String lastNotice = "";

  @Test
  public void update() throws Exception {
    // The device is on Wi-Fi.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

    // The host app: its activity asks for a newer version.
    ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    // The analytics callback only prints. Both capture overloads are implemented, so events with
    // and without properties appear in the output.
    AutoUpdater updater = AutoUpdater.getInstance(host.get(), new AutoUpdater.AnalyticsCallback() {
      @Override
      public void capture(Context context, String event) {
        System.out.println("analytics: " + event);
      }

      @Override
      public void capture(Context context, String event, Map<String, String> properties) {
        System.out.println("analytics: " + event + " " + properties);
      }
    });
    updater.update(host.get(), new UpdateResultCallback() {
      @Override
      public void foundUpdateAndShowIt(VersionProfile versionProfile) {
        result = "foundUpdateAndShowIt " + versionProfile;
      }

      @Override
      public void foundUpdateAndDontShowIt(VersionProfile versionProfile) {
        result = "foundUpdateAndDontShowIt " + versionProfile;
      }

      @Override
      public void returnUpToDate() {
        result = "returnUpToDate";
      }

      @Override
      public void returnUnpublished() {
        result = "returnUnpublished";
      }

      @Override
      public void returnError(int errorCode) {
        result = "returnError " + errorCode + " (is java stubs/UpdateServer.java stubs/site running?)";
      }
    });
    // Polls runDevice until a callback sets result or 30 s pass. On timeout, result stays null and
    // prints as "check: null".
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (result == null && System.currentTimeMillis() < deadline) {
      runDevice();
    }
    System.out.println("check: " + result);

    // The device opens what the library starts: the update dialog, whose countdown presses OK.
    Intent dialogIntent = shadowOf(app).getNextStartedActivity();
    if (dialogIntent != null) {
      UpdateDialogActivity dialog =
          Robolectric.buildActivity(UpdateDialogActivity.class, dialogIntent).setup().get();
      TextView content = dialog.findViewById(
          dialog.getResources().getIdentifier("update_content", "id", dialog.getPackageName()));
      System.out.println("dialog:\n" + content.getText());
      // Seven seconds of main-looper time passes the six-second countdown that UpdateNoticeTest
      // checks, so the dialog presses OK itself and starts the download service.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    }

    // Then the download service, with the dialog's intent, until the installer is called.
    Intent serviceIntent = shadowOf(app).getNextStartedService();
    Intent installer = null;
    if (serviceIntent != null) {
      System.out.println("service: " + serviceIntent + " " + serviceIntent.getExtras());
      Robolectric.buildService(DownloadManagerService.class).create().get()
          .onStartCommand(serviceIntent, 0, 1);
      deadline = System.currentTimeMillis() + TIMEOUT_MS;
      // The first activity started after this is taken as the installer. runDevice lets the
      // download's posted work run between checks.
      while (installer == null && System.currentTimeMillis() < deadline) {
        runDevice();
        installer = shadowOf(app).getNextStartedActivity();
      }
    }
    if (installer != null) {
      // The installer's data is a file Uri, so its path names the downloaded APK in the cache
      // directory.
      File apk = new File(installer.getData().getPath());
      System.out.println("downloaded: " + apk + " (" + apk.length() + " bytes)");
      System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " "
          + installer.getType() + " flags 0x" + Integer.toHexString(installer.getFlags()));
    }

    // The host activity pauses: the analytics events are handed over.
    host.pause();
  }

  /**
   * Sleeps 10 ms to give background work time to progress. It then runs main-looper tasks one at a
   * time until the looper is idle. Notifications are read after each task, so intermediate
   * progress texts are printed, not only the last one.
   */
  private void runDevice() throws InterruptedException {
    Thread.sleep(10);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      for (Notification n : shadowOf(nm).getAllNotifications()) {
        String notice = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!notice.equals(lastNotice)) {
          System.out.println("notification: " + notice);
          lastNotice = notice;
        }
      }
    }
  }
}
