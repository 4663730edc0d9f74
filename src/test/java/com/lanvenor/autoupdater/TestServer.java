/*
 * Serves canned version-check replies and file downloads over HTTPS for the tests, every answer
 * set through public fields that tests change between requests. /config records the request body
 * and answers with configStatus and configBody. Every other path serves the bytes registered in
 * files, honours a Range start with 206, and records each Range header. Handlers run on a cached
 * thread pool, which is why the shared fields are volatile or concurrent.
 */
package com.lanvenor.autoupdater;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * The answers of the version server and its downloads for the tests, over HTTPS on
 * 127.0.0.1:30001, which stubs/hosts names update.example, with the key store that surefire gives
 * the JVM (stubs/update.p12, also its trust store).
 */
public class TestServer {
  public static final String BASE = "https://update.example:30001";

  private final HttpsServer server;
  /**
   * Defaults to 404, so a fresh server answers not found until a test sets a status.
   */
  public volatile int configStatus = 404;
  public volatile String configBody;
  public volatile String configRequest;
  /**
   * Keyed by request path, such as /app.apk; a path with no entry gets 404.
   */
  public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
  /** The Range header of each download request, "null" where it had none. */
  public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
  /** Where set, a download without Range stops after holdAt bytes until hold is counted down. */
  public volatile CountDownLatch hold;
  public volatile int holdAt;

  public TestServer() throws IOException, GeneralSecurityException {
    // Backlog 0 leaves the system default. Binding fails if an earlier server on this port was not
    // stopped.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 30001), 0);
    // The JVM's default SSL context supplies the certificate from the key store configured for the
    // test run.
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/config", ex -> {
      configRequest = new String(readAll(ex.getRequestBody()), "UTF-8");
      byte[] body = configBody == null ? null : configBody.getBytes("UTF-8");
      // Length -1 sends no body at all; it is used when configBody is null, as for a 204.
      ex.sendResponseHeaders(configStatus, body == null ? -1 : body.length);
      if (body != null) {
        ex.getResponseBody().write(body);
      }
      ex.close();
    });
    server.createContext("/", ex -> {
      byte[] data = files.get(ex.getRequestURI().getPath());
      String range = ex.getRequestHeaders().getFirst("Range");
      // Recorded before the 404 check, so requests for unknown paths are listed too.
      ranges.add(String.valueOf(range));
      if (data == null) {
        ex.sendResponseHeaders(404, -1);
        ex.close();
        return;
      }
      // All non-digits are stripped from the header to get the start offset; for example,
      // "bytes=1000-" gives 1000.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      // The declared length is the remaining bytes; for example, a 4000-byte file served from 1000
      // declares 3000.
      ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
      OutputStream out = ex.getResponseBody();
      // Read once into a local, so the check and the await use the same latch even if a test
      // replaces the field meanwhile.
      CountDownLatch latch = hold;
      // Only full downloads are held, so the resumed request that follows an interrupted one is
      // served straight through.
      if (range == null && latch != null) {
        out.write(data, 0, holdAt);
        // The flush makes sure the client receives the first holdAt bytes while the handler waits.
        out.flush();
        try {
          // Waits at most ten seconds, and a timeout carries on as if the latch had been released.
          latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        // Sending resumes from where the hold stopped, so the body still totals the declared
        // length.
        from = holdAt;
      }
      out.write(data, from, data.length - from);
      ex.close();
    });
    server.start();
  }

  public void stop() {
    // Delay 0 closes at once, which lets a test simulate an unreachable server.
    server.stop(0);
  }

  /** A version profile as the server publishes it. */
  public static String profile(int versionCode, boolean notification, boolean marketRelay,
      String... markets) {
    StringBuilder array = new StringBuilder();
    for (String market : markets) {
      // Joins the market names as a quoted, comma-separated JSON array; the names are not escaped.
      array.append(array.length() == 0 ? "" : ",").append('"').append(market).append('"');
    }
    // VersionName is "1." plus the code, so version 2 gives "1.2", and DownloadUrl points at this
    // server's /app.apk.
    return "{\"VersionCode\":" + versionCode + ",\"VersionName\":\"1." + versionCode + "\","
        + "\"PackageSize\":4000,\"ReleaseNotes\":\"Faster.\",\"DownloadUrl\":\"" + BASE
        + "/app.apk\",\"MarketRelay\":" + marketRelay + ",\"MarketArray\":[" + array + "],"
        + "\"Notification\":" + notification + ",\"BreakPointSupport\":true}";
  }

  /** Runs the main looper, as the device does, until the condition holds. */
  public static void runUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10 * 1000;
    // Polls every 5 ms and idles the main looper each time, so runnables posted from background
    // threads run on the test thread.
    while (!condition.getAsBoolean()) {
      // Throws AssertionError after ten seconds, so a missing callback fails the test instead of
      // hanging it.
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
