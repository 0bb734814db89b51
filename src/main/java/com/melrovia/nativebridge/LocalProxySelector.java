package com.melrovia.nativebridge;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Sends loopback hosts and the debug LAN host direct, so the loopback asset server is never reached
 * through a system proxy. Every other URI goes to the wrapped selector.
 */
final class LocalProxySelector extends ProxySelector {
  private final ProxySelector wrapped;
  private final String lanHost;

  LocalProxySelector(ProxySelector wrapped, String lanHost) {
    this.wrapped = wrapped;
    this.lanHost = lanHost;
  }

  @Override public List<Proxy> select(URI uri) {
    String host = uri.getHost();
    // URI.getHost gives an IPv6 literal in brackets.
    boolean direct = host != null && (host.equalsIgnoreCase("localhost") || host.equals("[::1]")
        || host.matches("127\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")
        || !lanHost.isEmpty() && host.equalsIgnoreCase(lanHost));
    if (direct || wrapped == null) return Collections.singletonList(Proxy.NO_PROXY);
    return wrapped.select(uri);
  }

  @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {
    if (wrapped != null) wrapped.connectFailed(uri, address, error);
  }
}
