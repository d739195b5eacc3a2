/*
 * Feeds ConnectivityManager network callbacks into NetworkMonitor's shared static state.
 * Availability and capability changes go to updateNetwork with an internet flag, a VPN flag and a
 * reason tag. A route change on the active network resets the retry backoff, queues a "routes"
 * task and notifies listeners. Losing the active network re-evaluates whichever network the system
 * now reports as active.
 */
package app.backup;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        // Internet is assumed as soon as the network arrives. onCapabilitiesChanged corrects this
        // once capabilities are reported.
        NetworkMonitor.updateNetwork(network, true, NetworkMonitor.isVpn(network), "available");
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        NetworkMonitor.updateNetwork(network, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN), "caps");
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        String desc = NetworkMonitor.describeLink(lp);
        // Only a changed describeLink key on the active network acts here, so repeated callbacks
        // with the same link properties do nothing.
        if (network.equals(NetworkMonitor.activeNetwork) && !desc.equals(NetworkMonitor.cachedRouteKey)) {
            NetworkMonitor.cachedRouteKey = desc;
            NetworkMonitor.failCount = 0;
            NetworkMonitor.retryAtElapsed = 0L;
            NetClients.backgroundExecutor.execute(new Task("routes", true));
            NetworkMonitor.notifyListeners(true);
        }
    }

    @Override
    public final void onLost(Network network) {
        if (network.equals(NetworkMonitor.activeNetwork)) {
            // getActiveNetwork returns null when no network is active, and that value is passed on
            // to NetworkMonitor unchanged.
            Network conn = NetworkMonitor.connectivityManager.getActiveNetwork();
            NetworkMonitor.updateNetwork(conn, NetworkMonitor.hasInternet(conn), NetworkMonitor.isVpn(conn), "lost");
        }
    }
}
