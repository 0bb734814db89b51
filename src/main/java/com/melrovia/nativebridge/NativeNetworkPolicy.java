/*
 * Debug network helpers that both read NativeStorageBridge.debugLanHost, so
 * NativeStorageBridge.attach must run first for the debuggable flag to count. install replaces the
 * process-wide default ProxySelector once with a LocalProxySelector built from the previous
 * default and that host. probe fetches the given URL and a fixed health path on the host in turn
 * on a background thread. It logs each status and byte count, or the exception class name.
 */
package com.melrovia.nativebridge;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;

public final class NativeNetworkPolicy {
  private static boolean installed;

  public static synchronized void install() {
    // The lock plus this flag stop a second call from wrapping the already installed selector
    // again.
    if (installed) return;
    ProxySelector.setDefault(new LocalProxySelector(
      ProxySelector.getDefault(), NativeStorageBridge.debugLanHost()));
    installed = true;
  }

  public static void probe(String originalUrl) {
    // An empty host, which is always the case in non-debuggable builds, skips both requests.
    if (NativeStorageBridge.debugLanHost().isEmpty()) return;
    new Thread(() -> {
      String[] urls = {originalUrl, "http://" + NativeStorageBridge.debugLanHost() + ":19441/healthz"};
      for (String url : urls) {
        try {
          // NO_PROXY sends each request directly, bypassing whatever selector install set.
          HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
          c.setConnectTimeout(3000); c.setReadTimeout(3000);
          int status = c.getResponseCode(); int bytes = 0;
          // Reading stops once the running total passes 65536, so the logged count can exceed that
          // by up to one 4096-byte buffer (at most 69632).
          try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1 && (bytes += n) <= 65536);
          }
          c.disconnect();
          Log.i("MelroviaProbe", (url.equals(originalUrl) ? "ASSETS" : "WIFI")
            + " status=" + status + " bytes=" + bytes);
        } catch (Exception error) {
          Log.e("MelroviaProbe", (url.equals(originalUrl) ? "ASSETS" : "WIFI")
            + " " + error.getClass().getSimpleName());
        }
      }
    }, "melrovia-debug-probe").start();
  }
}
