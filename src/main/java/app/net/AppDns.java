/*
 * Hands every host lookup to OkHttp's system resolver and returns its addresses, or its
 * UnknownHostException, unchanged.
 */
package app.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/** Name lookups for both clients: the system resolver. */
public final class AppDns implements Dns {
  @Override
  public final List<InetAddress> lookup(String hostname) throws UnknownHostException {
    return Dns.SYSTEM.lookup(hostname);
  }
}
