/*
 * Reacts to a network change in one of two ways fixed at construction. Kind 0 forwards the three
 * flags plus a computed reachability to the page as a "net" event. Any other kind asks SyncManager
 * for a sync when something came back.
 */
package app.backup;

import android.os.SystemClock;

import com.norrotra.ayar.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles a network state change: 0 sends an event to the page,
 *  any other kind starts a sync. */
public final class NetworkStateDispatcher {
    public final int kind;

    public NetworkStateDispatcher(int kind) {
        this.kind = kind;
    }

    public final void dispatchState(boolean online, boolean road, boolean serverUp) {
        switch (kind) {
            case 0:
                MainActivity activity = MainActivity.instance;
                if (activity != null) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("online", online);
                        event.put("road", road);
                        event.put("serverUp", serverUp);
                        // reachable needs the monitor's online flag and a passed retry deadline;
                        // e.g. with retryAtElapsed 5000 and elapsedRealtime 4000 it is false even
                        // while online.
                        event.put("reachable", NetworkMonitor.online
                                && SystemClock.elapsedRealtime() >= NetworkMonitor.retryAtElapsed);
                        activity.sendEvent("net", event.toString());
                    } catch (JSONException ignored) {}

                    if (online) {
                        // Only an online change posts this follow-up action; going offline sends
                        // just the event.
                        activity.mainHandler.post(new MainActivityActionRunnable(activity, 5));
                    }
                }
                return;
            default:
                // A sync starts only when online and road or serverUp is set; road wins the
                // reason, so both true gives "road".
                if (!online || (!road && !serverUp)) return;
                SyncManager.requestSync(road ? "road" : "server-up", road, null);
                return;
        }
    }
}
