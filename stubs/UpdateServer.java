/*
 * A stand-in for AutoUpdater's version server, for trying the library on this machine; it is not
 * part of the library. Start it with `java stubs/UpdateServer.java <folder> [<keystore>]` (JDK 17);
 * it listens for HTTPS on 127.0.0.1:30001, which stubs/hosts names update.example, with the key and
 * self-signed certificate for update.example in stubs/update.p12 (password "autoupdater").
 *
 * POST /config takes the JSON that ASyncCheck sends and looks up <folder>/<packageName>/<channelName>.json,
 * the version profile published for that package and channel: none -> 404; its VersionCode not
 * above the caller's -> 204; above -> 200 with the profile; a profile without a readable
 * VersionCode -> 500. GET of any other path serves that file from the folder, honouring
 * "Range: bytes=N-" with 206, so that a download with breakpoint support resumes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class UpdateServer {
  private final Path folder;

  UpdateServer(Path folder) {
    this.folder = folder;
  }

  public static void main(String[] args) throws Exception {
    Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/site").toAbsolutePath();
    UpdateServer stub = new UpdateServer(folder);
    System.setProperty("javax.net.ssl.keyStore", args.length > 1 ? args[1] : "stubs/update.p12");
    System.setProperty("javax.net.ssl.keyStorePassword", "autoupdater");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 30001), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/config", stub::config);
    server.createContext("/", stub::file);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("UpdateServer: serving " + folder + " on https://127.0.0.1:30001");
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
    return m.find() ? m.group(1).trim() : null;
  }

  private void config(HttpExchange ex) throws IOException {
    String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println("UpdateServer: " + ex.getRequestMethod() + " /config " + request);
    String packageName = field(request, "packageName");
    String channelName = field(request, "channelName");
    Path profile = packageName == null || channelName == null ? null
        : folder.resolve(packageName).resolve(channelName + ".json");
    if (profile == null || !Files.isRegularFile(profile)) {
      reply(ex, 404, null);
      return;
    }
    byte[] body = Files.readAllBytes(profile);
    int published;
    int caller;
    try {
      published = Integer.parseInt(field(new String(body, StandardCharsets.UTF_8), "VersionCode"));
      caller = Integer.parseInt(String.valueOf(field(request, "versionCode")));
    } catch (NumberFormatException e) {
      reply(ex, 500, null);
      return;
    }
    if (published <= caller) {
      reply(ex, 204, null);
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    reply(ex, 200, body);
  }

  private void file(HttpExchange ex) throws IOException {
    String range = ex.getRequestHeaders().getFirst("Range");
    System.out.println("UpdateServer: " + ex.getRequestMethod() + " " + ex.getRequestURI()
        + (range == null ? "" : " " + range));
    Path file = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
    if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
      reply(ex, 404, null);
      return;
    }
    long length = Files.size(file);
    long from = 0;
    Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
    if (m.matches()) {
      from = Long.parseLong(m.group(1));
      if (from >= length) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
        reply(ex, 416, null);
        return;
      }
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
    }
    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
    try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
      in.skip(from);
      in.transferTo(out);
    }
  }

  private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body == null ? -1 : body.length);
    if (body != null) {
      ex.getResponseBody().write(body);
    }
    ex.close();
  }
}
