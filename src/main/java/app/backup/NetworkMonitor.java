package app.backup;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connectivity state. A network counts as online when it has
 * {@code hasCap(NET_CAPABILITY_INTERNET)}; the server's reachability is kept apart, with backoff.
 */
public abstract class NetworkMonitor {

    private static final long  BACKOFF_MAX_MS = 8_000L;

    public static final CopyOnWriteArrayList<NetworkStateDispatcher> listeners =
            new CopyOnWriteArrayList<>();

    public static Handler mainHandler;

    // --- State ---
    public static volatile boolean online = true;        // a route to the internet exists
    public static volatile boolean serverReachable = true;

    // --- Network snapshot ---
    public static volatile Network activeNetwork;
    public static volatile boolean activeNetworkFlag;
    public static ConnectivityManager connectivityManager;
    // Reset when the active network changes.
    public static volatile String cachedRouteKey = "";

    // --- Server backoff ---
    public static volatile int failCount;
    public static volatile long retryAtElapsed;

    public static void updateNetwork(Network net, boolean hasInternet, boolean validated,
                                       String reason) {
        // Serializes network updates with each other. markServerUp and markServerDown do not take
        // this lock.
        synchronized (NetworkMonitor.class) {
            // changed: another network came or the flag changed
            boolean changed = (net != null && !net.equals(activeNetwork)) || validated != activeNetworkFlag;
            // A null network never replaces the snapshot, so a null callback can only change the
            // flag and the online state.
            if (net != null && !net.equals(activeNetwork)) {
                activeNetwork = net;
                // A new network invalidates the route key built for the old one.
                cachedRouteKey = "";
            }
            activeNetworkFlag = validated;
            // Even when the online state is unchanged, a new network or flag runs the announcement
            // below again.
            if (hasInternet != online || changed) {
                online = hasInternet;
                DiagLog.writeLine("net " + reason + " online=" + hasInternet
                        + " via " + describeTransport()
                        + (changed ? " NEW ROAD" : ""));
                // Going offline leaves the server backoff untouched and schedules no probe.
                if (!hasInternet) {
                    notifyListeners(false);
                    return;
                }
                // On a new or restored route the backoff is cleared, so the probe task runs at
                // once instead of waiting for retryAtElapsed.
                failCount = 0;
                retryAtElapsed = 0L;
                NetClients.backgroundExecutor.execute(new Task(reason, true));
                notifyListeners(true);
            }
        }
    }

    // ----------------------------------------------------------------------  Network descriptors

    public static boolean hasInternet(Network net) {
        if (net == null || connectivityManager == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isVpn(Network net) {
        if (net == null || connectivityManager == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static String describeLink(LinkProperties lp) {
        if (lp == null) return "";
        return lp.getInterfaceName() + "|" + lp.getLinkAddresses() + "|" + lp.getDnsServers();
    }

    // Recomputes online right now, without waiting for the callback.
    public static boolean recheckOnline() {
        ConnectivityManager cm = connectivityManager;
        if (cm != null) {
            try {
                // A null active network counts as offline. A change is announced here as the
                // callback would announce it, since the callback for the same network and flag
                // then finds nothing changed.
                Network net = cm.getActiveNetwork();
                boolean fresh = hasInternet(net);
                if (fresh != online) updateNetwork(net, fresh, isVpn(net), "recheck");
            } catch (RuntimeException ex) {
                // the online state stays as it was
            }
        }
        return online;
    }

    public static void markServerUp() {
        failCount = 0;
        retryAtElapsed = 0L;
        if (!serverReachable) {
            serverReachable = true;
            DiagLog.writeLine("server UP via " + describeTransport());
            // netChanged is false because only the server state moved.
            notifyListeners(false);
        }
    }

    // Exponential backoff: 1.5 s, 3 s, 6 s, then at most 8 s.
    public static void markServerDown() {
        // Capping at 6 keeps the shift small. From the fourth failure on, 1_500 << 3 = 12_000 is
        // clipped to 8_000.
        failCount = Math.min(failCount + 1, 6);
        long delay = Math.min(BACKOFF_MAX_MS, 1_500L << Math.max(0, failCount - 1));
        // This is based on elapsedRealtime, so wall-clock changes neither shorten nor stretch the
        // wait.
        retryAtElapsed = SystemClock.elapsedRealtime() + delay;
        if (serverReachable) {
            serverReachable = false;
            DiagLog.writeLine("server DOWN via " + describeTransport());
            notifyListeners(false);
        }
    }

    /**
     * Iteration runs over a snapshot, so listeners may register or unregister during dispatch. A
     * throwing listener is logged and does not stop the rest.
     */
    public static void notifyListeners(boolean netChanged) {
        for (NetworkStateDispatcher l : listeners) {
            try { l.dispatchState(online, netChanged, serverReachable); }
            catch (RuntimeException e) { DiagLog.writeLine("net listener " + e); }
        }
    }

    public static String describeTransport() {
        Network net = activeNetwork;
        ConnectivityManager cm = connectivityManager;
        if (cm == null || net == null) return "none";
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        if (caps == null) return "?";
        StringBuilder sb = new StringBuilder();
        // A VPN's transports still include the one beneath it, so both are named.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) sb.append("vpn+");
        // Wi-Fi is checked before cellular, so a network carrying both is reported as wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) sb.append("wifi");
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) sb.append("cell");
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) sb.append("eth");
        else sb.append("other");
        return sb.toString();
    }
}
