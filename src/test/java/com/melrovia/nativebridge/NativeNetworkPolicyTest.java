/*
 * Checks that NativeNetworkPolicy.install wraps whatever ProxySelector is the JVM default at that
 * moment, answering loopback URIs direct without asking it and passing every other URI to it.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NativeNetworkPolicyTest {
  @Test public void install_sendsLoopbackDirectAndTheRestToThePreviousSelector() {
    List<URI> asked = new ArrayList<>();
    ProxySelector previous = ProxySelector.getDefault();
    // The recording selector becomes the previous default, so any URI it sees was delegated by the
    // installed one.
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) { asked.add(uri); return Collections.singletonList(Proxy.NO_PROXY); }
      @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
    });
    try {
      NativeNetworkPolicy.install();
      ProxySelector installed = ProxySelector.getDefault();
      for (String local : new String[]{"http://127.0.0.1:8080/index.js", "http://localhost/", "http://[::1]/"})
        assertEquals(List.of(Proxy.NO_PROXY), installed.select(URI.create(local)));
      // None of the three loopback forms, the bracketed IPv6 host among them, reached the previous
      // selector.
      assertEquals(List.of(), asked);
      installed.select(URI.create("https://game-assets.example/mobile/runtime-release.json"));
      assertEquals(List.of(URI.create("https://game-assets.example/mobile/runtime-release.json")), asked);
    } finally {
      // Restores the JVM-wide default so the wrapper does not leak into other tests.
      ProxySelector.setDefault(previous);
    }
  }
}
