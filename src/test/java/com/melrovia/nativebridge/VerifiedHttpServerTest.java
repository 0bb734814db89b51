/*
 * Starts VerifiedHttpServer over a temporary directory and speaks raw HTTP/1.1 to it on loopback.
 * It checks that only allow-listed files are served, that a single range and HEAD are answered
 * correctly, and that close() stops the server answering.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;

public class VerifiedHttpServerTest {
  private static String request(int port, String method, String path, String headers) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      // The headers end with a blank line; readAllBytes returns only once the server closes the
      // connection.
      socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\n" + headers + "\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      InputStream in = socket.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test public void servesOnlyListedFilesWithRangesAndStopsOnClose() throws Exception {
    File root = Files.createTempDirectory("release").toFile();
    Files.write(new File(root, "index.js").toPath(), "console.log(1)".getBytes(StandardCharsets.UTF_8));
    // On disk but not in the allow list, so it must get a 404.
    Files.write(new File(root, "secret.js").toPath(), "x".getBytes(StandardCharsets.UTF_8));
    VerifiedHttpServer server = new VerifiedHttpServer(root, Set.of("index.js"));
    int port = URI.create(server.entry()).getPort();

    String ok = request(port, "GET", "/index.js", "");
    assertTrue(ok, ok.startsWith("HTTP/1.1 200 OK\r\n") && ok.contains("Content-Type: application/javascript\r\n"));
    assertTrue(ok.endsWith("\r\n\r\nconsole.log(1)"));
    assertTrue(request(port, "GET", "/secret.js", "").startsWith("HTTP/1.1 404 "));
    // Bytes 2 to 5 inclusive of the 14-byte file "console.log(1)" are n, s, o, l.
    String part = request(port, "GET", "/index.js", "Range: bytes=2-5\r\n");
    assertTrue(part, part.startsWith("HTTP/1.1 206 ") && part.contains("Content-Range: bytes 2-5/14\r\n"));
    assertTrue(part.endsWith("\r\n\r\nnsol"));
    String head = request(port, "HEAD", "/index.js", "");
    assertTrue(head.contains("Content-Length: 14\r\n") && head.endsWith("\r\n\r\n"));

    server.close();
    String after;
    // After close, a refused connection and an empty reply both count: either way after ends up
    // empty.
    try { after = request(port, "GET", "/index.js", ""); } catch (IOException refused) { after = ""; }
    assertEquals("", after);
  }
}
