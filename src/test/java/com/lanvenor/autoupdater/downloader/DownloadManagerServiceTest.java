/*
 * Runs DownloadManagerService under Robolectric against a local TestServer that serves a 64 KiB
 * body, and checks each download path from start to end: a fresh download handed to the installer,
 * a file already in the cache, a stopped task that a new service recovers from DataKeeper and
 * resumes with a Range header, a failure whose notification retries, and direct task control. Each
 * test starts a task by intent or by a service method. It then polls with runUntil for the
 * installer intent or a listener event. Finally it checks the bytes on disk, the Range headers the
 * server recorded and the rows left in DataKeeper.
 */
package com.lanvenor.autoupdater.downloader;

import static com.lanvenor.autoupdater.TestServer.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvenor.autoupdater.TestServer;
import com.lanvenor.autoupdater.cache.EventsCache;
import com.lanvenor.autoupdater.datakeeper.DataKeeper;
import com.lanvenor.autoupdater.datakeeper.bean.SQLDownLoadInfo;
import com.lanvenor.autoupdater.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServiceTest {
  private static final String URL = TestServer.BASE + "/app.apk";
  /**
   * The tests expect the service to give this id to a task added by intent for app.apk. It is a
   * name-based UUID of the file name's bytes, so it is the same in every run, and the cached
   * download carries the same name (see setUp and the recovery test).
   */
  private static final String TASK = UUID.nameUUIDFromBytes("app.apk".getBytes()).toString();

  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] data = new byte[64 * 1024];
  /**
   * Holds callback names in order of arrival. It is synchronized because runUntil reads it while
   * the service's callbacks add to it.
   */
  private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
  private TestServer server;
  private File file;

  /**
   * Records each callback's name in heard, so that tests wait on "stop" or "success" rather than
   * on timing.
   */
  private final DownLoadListener listener = new DownLoadListener() {
    @Override
    public void onStart(Context context, SQLDownLoadInfo info) {
      heard.add("start");
    }

    @Override
    public void onProgress(Context context, SQLDownLoadInfo info, boolean breakpoint) {
      heard.add("progress");
    }

    @Override
    public void onStop(Context context, SQLDownLoadInfo info, boolean breakpoint) {
      heard.add("stop");
    }

    @Override
    public void onError(Context context, SQLDownLoadInfo info, boolean breakpoint) {
      heard.add("error");
    }

    @Override
    public void onSuccess(Context context, SQLDownLoadInfo info) {
      heard.add("success");
    }
  };

  @Before
  public void setUp() throws Exception {
    // The body is i mod 251. Because 251 divides no power of two, bytes written at a wrong offset
    // after a resume differ from the expected ones and assertArrayEquals fails. For example, byte
    // 32768 holds 32768 % 251 = 138.
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i % 251);
    }
    server = new TestServer();
    server.files.put("/app.apk", data);
    // An intent-added download of app.apk is expected to land here, in the service's cache
    // directory under the task id.
    file = new File(StorageUtils.getDownloadCacheDirectory(app), TASK);
  }

  @After
  public void tearDown() {
    // hold is cleared before stopping, as tasksAreControlledThroughTheService does before a
    // download it wants to finish, so that no response stays paused while the server shuts down.
    server.hold = null;
    server.stop();
  }

  /**
   * Builds the ACTION_ADD_TASK intent that the update dialog and the failure notification also
   * carry. With breakpointSupport true, a stopped task keeps its row in DataKeeper and later
   * resumes with a Range header, as the recovery test shows.
   */
  private static Intent addTask(boolean breakpointSupport) {
    Intent intent = new Intent(DownloadManagerService.ACTION_ADD_TASK);
    intent.putExtra("DownloadUrl", URL);
    intent.putExtra("BreakPointSupport", breakpointSupport);
    return intent;
  }

  private Intent installer() {
    // getNextStartedActivity removes the intent from the shadow's queue, so each call sees a newer
    // one. A started activity that is not ACTION_VIEW is dropped and reported as null.
    Intent intent = shadowOf(app).getNextStartedActivity();
    return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : null;
  }

  private Intent waitForInstaller() throws Exception {
    // The one-element array lets the lambda hand back the intent it popped, because a lambda can
    // only capture effectively final locals.
    final Intent[] started = new Intent[1];
    runUntil(() -> (started[0] = installer()) != null);
    return started[0];
  }

  private void assertInstalled(Intent installer) throws Exception {
    // The installer must get a file Uri of the cached file and the APK MIME type, and the file
    // must hold exactly the served bytes.
    assertEquals(Uri.fromFile(file), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
  }

  /** Starts the download and stops it once half the file has come. */
  private void stopHalfWay(DownloadManagerService service, String taskId) throws Exception {
    // With server.hold set, the response pauses at holdAt, so the downloaded size rests between
    // half and the whole file while the task is stopped. For 64 KiB the threshold is 32768 bytes.
    runUntil(() -> service.getTaskInfo(taskId).getDownFileSize() >= data.length / 2);
    service.stopTask(taskId);
    assertFalse(service.isTaskdownloading(taskId));
    // Releasing the latch lets the paused response go on, so the download loop reaches the stop
    // and calls onStop, which the test then waits for.
    server.hold.countDown();
    runUntil(() -> heard.contains("stop"));
  }

  @Test
  public void addTaskDownloadsAndHandsTheFileToTheInstaller() throws Exception {
    DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
    service.onStartCommand(addTask(false), 0, 1);
    assertInstalled(waitForInstaller());
    // There was a single request with no Range header, which is recorded as the string "null".
    // After success the task is gone from both the service and DataKeeper.
    assertEquals(Arrays.asList("null"), server.ranges);
    assertTrue(service.getAllTaskId().isEmpty());
    assertTrue(new DataKeeper(app).getAllDownLoadInfo().isEmpty());
    String events = EventsCache.restoreEvents(app).toString();
    assertTrue(events.contains("DownloadStart") && events.contains("DownloadSuccessful"));
  }

  @Test
  public void fileAlreadyDownloadedIsInstalledAtOnce() throws Exception {
    FileOutputStream out = new FileOutputStream(file);
    out.write(data);
    out.close();
    // With the complete file already cached under the task id, onStartCommand starts the installer
    // before it returns. So installer() is read without waiting, and no request reaches the
    // server.
    Robolectric.buildService(DownloadManagerService.class).create().get()
        .onStartCommand(addTask(false), 0, 1);
    assertInstalled(installer());
    assertTrue(server.ranges.isEmpty());
  }

  @Test
  public void stoppedTaskIsRecoveredByANewServiceAndResumedWithRange() throws Exception {
    server.hold = new CountDownLatch(1);
    server.holdAt = data.length / 2;
    ServiceController<DownloadManagerService> first =
        Robolectric.buildService(DownloadManagerService.class).create();
    first.get().onStartCommand(addTask(true), 0, 1);
    first.get().setSingleTaskListener(TASK, listener);
    stopHalfWay(first.get(), TASK);
    first.destroy();

    List<SQLDownLoadInfo> kept = new DataKeeper(app).getUserDownLoadInfo(app.getPackageName());
    assertEquals(1, kept.size());
    long resumeAt = kept.get(0).getDownloadSize();
    assertTrue(resumeAt >= data.length / 2 && resumeAt < data.length);

    // A newly created service reloads the task from DataKeeper with its stored size before any
    // intent arrives. The re-sent intent then asks only for the rest: resumeAt 32768 gives
    // "bytes=32768-".
    DownloadManagerService second = Robolectric.buildService(DownloadManagerService.class).create().get();
    assertEquals(Arrays.asList(TASK), second.getAllTaskId());
    assertEquals(resumeAt, second.getTaskInfo(TASK).getDownFileSize());
    second.onStartCommand(addTask(true), 0, 1);
    assertInstalled(waitForInstaller());
    assertEquals(Arrays.asList("null", "bytes=" + resumeAt + "-"), server.ranges);
    assertTrue(new DataKeeper(app).getAllDownLoadInfo().isEmpty());
  }

  @Test
  public void failureNotifiesAndItsTapAddsTheTaskAgain() throws Exception {
    // With no files, the server has nothing at /app.apk, so the download fails, an error event is
    // stored and notification 0 shows the retry text.
    server.files.clear();
    DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
    service.onStartCommand(addTask(true), 0, 1);
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    runUntil(() -> EventsCache.restoreEvents(app).toString().contains("DownloadError"));
    Notification failed = shadowOf(nm).getNotification(0);
    assertEquals("Download failed, tap to try again",
        failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertFalse(service.isTaskdownloading(TASK));

    server.files.put("/app.apk", data);
    // The notification's PendingIntent holds an add-task intent with BreakPointSupport true.
    // Delivering it to onStartCommand with start id 2 plays the tap, and this time the download
    // succeeds.
    Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
    assertTrue(retry.getBooleanExtra("BreakPointSupport", false));
    service.onStartCommand(retry, 0, 2);
    assertInstalled(waitForInstaller());
  }

  @Test
  public void tasksAreControlledThroughTheService() throws Exception {
    server.hold = new CountDownLatch(1);
    server.holdAt = data.length / 2;
    DownloadManagerService service = Robolectric.buildService(DownloadManagerService.class).create().get();
    // addTask with an id, URL and file name starts at once. The listener is attached only
    // afterwards, so the test relies on "stop" and "success" rather than on "start".
    assertEquals(DownloadManagerService.STATE_BEING_DOWNLOAD, service.addTask("t1", URL, "t1.apk"));
    service.setAllTaskListener(listener);
    assertEquals(Arrays.asList("t1"), service.getAllTaskId());
    stopHalfWay(service, "t1");
    TaskInfo info = service.getAllTask().get(0);
    assertEquals("t1.apk", info.getFileName());
    assertFalse(info.isOnDownloading());
    // The total size is known from the response even though only part of it arrived. A task
    // without breakpoint support leaves no row in DataKeeper.
    assertEquals(data.length, info.getFileSize());
    assertTrue(new DataKeeper(app).getAllDownLoadInfo().isEmpty());

    // without breakpoint support a task starts again from 0
    server.hold = null;
    // startAllTask restarts every stopped task. With hold cleared the download runs through, and
    // the second "null" range confirms the whole file was fetched again.
    service.startAllTask();
    assertTrue(service.isTaskdownloading("t1"));
    runUntil(() -> heard.contains("success"));
    assertEquals(Arrays.asList("null", "null"), server.ranges);
    File t1 = new File(StorageUtils.getDownloadCacheDirectory(app), "t1.apk");
    assertArrayEquals(data, Files.readAllBytes(t1.toPath()));
    assertEquals(data.length, service.getTaskInfo("t1").getDownFileSize());

    // deleteTask removes the downloaded file as well as the task, after which getTaskInfo returns
    // null.
    service.deleteTask("t1");
    assertFalse(t1.exists());
    assertNull(service.getTaskInfo("t1"));
    assertTrue(service.getAllTaskId().isEmpty());
  }
}
