/*
 * A ProxySelector that sends every connection direct: select answers a non-null URI with a
 * one-element list holding Proxy.NO_PROXY, and connect failures are ignored.
 */
package app.net;

import java.util.Collections;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector
  extends ProxySelector
{
  public static final NoProxySelector INSTANCE = new NoProxySelector();
  
  @Override
  public final void connectFailed(URI uri, SocketAddress address, IOException failure) {}
  
  @Override
  public final List select(URI uri)
  {
    if (uri != null) {
      return Collections.singletonList(Proxy.NO_PROXY);
    }
    // A null URI is refused with IllegalArgumentException rather than given a direct route.
    throw new IllegalArgumentException("uri must not be null");
  }
}
