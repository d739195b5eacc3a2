package app.backup;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Автомат связности. Сеть считается онлайн, если у неё есть
 * {@code hasCap(NET_CAPABILITY_INTERNET)}; отдельно ведётся доступность сервера с бэкоффом.
 */
public abstract class NetworkMonitor {

    private static final long  BACKOFF_MAX_MS = 8_000L;

    public static final CopyOnWriteArrayList<NetworkStateDispatcher> listeners =
            new CopyOnWriteArrayList<>();

    public static Handler mainHandler;

    // --- Состояния ---
    public static volatile boolean online = true;        // маршрут до инета есть
    public static volatile boolean serverReachable = true;

    // --- Snapshot сети ---
    public static volatile Network activeNetwork;
    public static volatile boolean activeNetworkFlag;
    public static ConnectivityManager connectivityManager;
    // Сбрасывается при смене активной сети.
    public static volatile String cachedRouteKey = "";

    // --- Бэкофф на сервер ---
    public static volatile int failCount;
    public static volatile long retryAtElapsed;

    public static void updateNetwork(Network net, boolean hasInternet, boolean validated,
                                       String reason) {
        // Serializes network updates with each other. markServerUp and markServerDown do not take
        // this lock.
        synchronized (NetworkMonitor.class) {
            // changed: пришла другая сеть или сменился флаг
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

    // ----------------------------------------------------------------------  Сетевой дескриптор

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

    // Пересчитать online прямо сейчас (без ожидания колбэка).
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
                // состояние online остаётся прежним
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

    // Экспоненциальный бэкофф: 1.5с, 3с, 6с, далее не больше 8с.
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
        // У VPN в списке TRANSPORT'ов ещё живёт лежащий под ним транспорт — даём оба пмка.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) sb.append("vpn+");
        // Wi-Fi is checked before cellular, so a network carrying both is reported as wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) sb.append("wifi");
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) sb.append("cell");
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) sb.append("eth");
        else sb.append("other");
        return sb.toString();
    }
}
