/*
 * Tests LayaFileDownloader against a local JDK HttpServer. The Engine shadow takes the place of
 * the downloader's three native callbacks and queues each one as a text line, and finish() drains
 * that queue up to the first response or failure. serve() records each request's method, Range,
 * If-Range and X-Game headers, and it answers with an ETag plus, for ranged requests, a status
 * chosen by rangeStatus. Tests can then check both what was sent and what ended up in the file.
 * Robolectric has to instrument the package for the shadow to take effect.
 */
package eldetia.game.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrovia.nativebridge.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Does the engine's part: drives the downloader as its native side does and records its callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eldetia.game.browser", shadows = LayaFileDownloaderTest.Engine.class)
public class LayaFileDownloaderTest {
  @Implements(LayaFileDownloader.class)
  public static class Engine {
    /**
     * Static and shared across tests, so setUp clears it; the ptr argument is ignored.
     */
    static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    @Implementation protected static void onResponse(long ptr, int status, String headers) { calls.add("response " + status + "\n" + headers); }
    @Implementation protected static void onFailure(long ptr, int status) { calls.add("failure " + status); }
    @Implementation protected static void onProgress(long ptr, int total, int received, float speed) { calls.add("progress " + total + " " + received); }
  }

  private static final String BODY = "hello world";
  private HttpServer server;
  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the server's handler thread reads these while the test thread sets them.
   */
  private volatile String etag = "\"v1\"";
  private volatile int rangeStatus = 206;
  /**
   * Holds /slow requests open until tearDown, so cancel() lands while the request is still in
   * flight.
   */
  private final CountDownLatch answer = new CountDownLatch(1);
  private File file;

  @Before public void setUp() throws Exception {
    // The launcher runs first, so the app is set up as it is at startup before any downloader
    // exists.
    Robolectric.buildActivity(MainActivity.class).setup();
    Engine.calls.clear();
    file = File.createTempFile("laya", ".bin");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.start();
  }

  @After public void tearDown() {
    // Releasing the latch first frees any handler still blocked on /slow before the server stops.
    answer.countDown();
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws java.io.IOException {
    String range = exchange.getRequestHeaders().getFirst("Range");
    requests.add(exchange.getRequestMethod() + " Range=" + range + " If-Range=" + exchange.getRequestHeaders().getFirst("If-Range")
        + " X-Game=" + exchange.getRequestHeaders().getFirst("X-Game"));
    if (exchange.getRequestURI().getPath().equals("/slow")) try { answer.await(); } catch (InterruptedException ignored) {}
    exchange.getResponseHeaders().add("ETag", etag);
    byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
    int status = 200;
    if (range != null && rangeStatus == 206) {
      // Keeps only the header's digits, so bytes=6- gives 6; only open-ended ranges are handled.
      // For the 11-byte body that yields Content-Range bytes 6-10/11 and the body world.
      int from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
      exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
      body = BODY.substring(from).getBytes(StandardCharsets.UTF_8);
      status = 206;
    } else if (range != null) status = rangeStatus;
    if (status == 416) body = new byte[0];
    // HEAD answers 200 with the ETag and no body.
    if (exchange.getRequestMethod().equals("HEAD")) { exchange.sendResponseHeaders(200, -1); exchange.close(); return; }
    // For the JDK server a length of 0 means chunked and -1 means no body, so an empty body is
    // sent as -1.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private LayaFileDownloader create(String path) {
    return LayaFileDownloader.create(7, "http://127.0.0.1:" + server.getAddress().getPort() + path, file.getPath());
  }

  /** The callbacks up to the first response or failure; the last line is that one. */
  private String finish() throws Exception {
    StringBuilder seen = new StringBuilder();
    while (true) {
      String call = Engine.calls.poll(20, TimeUnit.SECONDS);
      if (call == null) throw new AssertionError("no callback after " + seen);
      // Progress lines are collected; the first other line ends the call, and 20 seconds with no
      // callback fail it.
      if (!call.startsWith("progress")) return seen + call;
      seen.append(call).append('\n');
    }
  }

  private LayaFileDownloader resume(String knownETag) throws Exception {
    // Six bytes already on disk plus a known ETag make the downloader resume: it sends HEAD, then
    // a ranged GET carrying If-Range.
    Files.write(file.toPath(), "hello ".getBytes(StandardCharsets.UTF_8));
    LayaFileDownloader downloader = create("/file");
    LayaFileDownloader.setResumeInfo(downloader, 6, knownETag, null, true);
    LayaFileDownloader.start(downloader);
    return downloader;
  }

  private String content() throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test public void download_writesTheFileAndReportsProgressAndHeaders() throws Exception {
    LayaFileDownloader downloader = create("/file");
    LayaFileDownloader.addHeader(downloader, "X-Game", "melrovia");
    LayaFileDownloader.start(downloader);
    String calls = finish();
    assertTrue(calls, calls.contains("progress 11 11\nresponse 200\n"));
    // The JDK server's Headers store the name as Etag, and the callback lists the headers as
    // name:value lines.
    assertTrue(calls, calls.contains("\nEtag:\"v1\"\n"));
    assertEquals(BODY, content());
    assertEquals(List.of("GET Range=null If-Range=null X-Game=melrovia"), requests);
  }

  @Test public void resume_appendsWhenTheRemoteIsUnchanged() throws Exception {
    resume("\"v1\"");
    String calls = finish();
    assertTrue(calls, calls.contains("progress 11 11\nresponse 206\n"));
    // With a matching ETag the 5 bytes from offset 6 are appended to hello to make hello world,
    // and progress reports all 11.
    assertEquals(List.of("HEAD Range=null If-Range=null X-Game=null", "GET Range=bytes=6- If-Range=\"v1\" X-Game=null"), requests);
    assertEquals(BODY, content());
  }

  @Test public void resume_startsOverWhenTheRemoteChanged() throws Exception {
    resume("\"v0\"");
    assertTrue(finish().contains("response 200\n"));
    // When the ETag changed from v0 to v1, the second request has no Range or If-Range and the
    // file is rewritten from the start.
    assertEquals("GET Range=null If-Range=null X-Game=null", requests.get(1));
    assertEquals(BODY, content());
  }

  @Test public void resume_handles416And200Answers() throws Exception {
    rangeStatus = 416;
    resume("\"v1\"");
    // A 416 is reported as response 200 and leaves the partial file as it was; a 200 to a ranged
    // request replaces the file with the full body.
    assertTrue(finish().startsWith("response 200\n"));
    assertEquals("hello ", content());
    rangeStatus = 200;
    Engine.calls.clear();
    resume("\"v1\"");
    finish();
    assertEquals(BODY, content());
  }

  @Test public void failures_reportCancelAndRefusedConnection() throws Exception {
    LayaFileDownloader slow = create("/slow");
    LayaFileDownloader.start(slow);
    LayaFileDownloader.cancel(slow);
    // Cancelling while /slow is blocked reports -999.
    assertEquals("failure -999", finish());
    int closed;
    // Binding and then closing a socket yields a port nothing listens on, so the connection is
    // refused and reported as status 0.
    try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
    LayaFileDownloader.start(LayaFileDownloader.create(8, "http://127.0.0.1:" + closed + "/file", file.getPath()));
    assertEquals("failure 0", finish());
  }
}
