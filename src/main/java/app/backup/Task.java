/*
 * Runs one of three background jobs chosen by kind, with target and flag read differently for
 * each. Kind 0 evicts idle connections from both shared HTTP clients and, when flag is set,
 * cancels calls tagged "sync". Kind 1 runs the sync loop, coordinated through SyncManager.lock and
 * its pendingCallbacks, queued, queuedForced and running fields. Any other kind turns automatic
 * backup off or opens a folder picker. Outcomes go to the diagnostic log, the activity's events or
 * posted main-thread tasks.
 */
package app.backup;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.norrotra.ayar.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Task implements Runnable {

    /**
     * 0 selects the reset job, 1 the sync job, and any other value the backup toggle.
     */
    public final int kind;
    /**
     * Holds a String reason for kinds 0 and 1, and a WebAppBridge for the toggle.
     */
    public final Object target;
    /**
     * Means cancel-sync for kind 0, a full sync for kind 1, and enable for the toggle.
     */
    public final boolean flag;

    public Task(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Counts the cancelled sync calls; only kind 0 uses it.
        int cut = 0;
        switch (kind) {
            case 0:
                {
                    // drop pooled connections; optionally cancel calls tagged "sync"
                    boolean cancelSync = flag;
                    String reason = (String) target;
                    try {
                        okhttp3.OkHttpClient client = NetClients.pollClient;
                        okhttp3.ConnectionPool pool = client.connectionPool();
                        okhttp3.Dispatcher dispatcher = client.dispatcher();
                        pool.evictAll();
                        NetClients.quickClient.connectionPool().evictAll();
                        if (cancelSync) {
                            // Running and queued calls are gathered into one list so that a single
                            // loop checks both.
                            ArrayList<Object> calls = new ArrayList<>(dispatcher.runningCalls());
                            calls.addAll(dispatcher.queuedCalls());
                            int size = calls.size();
                            int index = 0;
                            while (index < size) {
                                Object item = calls.get(index);
                                index++;
                                okhttp3.Call call = (okhttp3.Call) item;
                                // The tag is looked up by String type; untagged calls yield null
                                // and are left alone.
                                if ("sync".equals(String.class.cast(call.request().tag(String.class)))) {
                                    call.cancel();
                                    cut++;
                                }
                            }
                        }
                        DiagLog.writeLine("reset " + reason + (cancelSync ? " cut=" + cut : ""));
                    } catch (RuntimeException e) {
                        DiagLog.writeLine("reset failed " + e);
                    }
                    return;
                }
            case 1:
                {
                    // run the sync, answer the listener and all waiters,
                    // and repeat while another run was requested meanwhile
                    String reason = (String) target;
                    boolean full = flag;
                    while (true) {
                        ArrayList waiters;
                        // The waiters are taken and the queue emptied under the lock before the
                        // sync runs. Callbacks added during the run therefore stay queued for a
                        // later pass.
                        synchronized (SyncManager.lock) {
                            ArrayList queued = SyncManager.pendingCallbacks;
                            waiters = new ArrayList<>(queued);
                            queued.clear();
                        }
                        JSONObject result;
                        try {
                            // Any Throwable, Errors included, becomes the result
                            // {"ok":false,"reason":"error"}, so the listener and the waiters are
                            // still answered.
                            result = SyncManager.runSync(reason, full);
                        } catch (Throwable e) {
                            DiagLog.writeLine("sync crashed ".concat(e.getClass().getSimpleName()));
                            result = new JSONObject();
                            try {
                                result.put("ok", Boolean.FALSE);
                            } catch (JSONException ignored) {
                            }
                            try {
                                result.put("reason", "error");
                            } catch (JSONException ignored) {
                            }
                        }
                        // The listener is optional; with no holder, only the waiters receive the
                        // result.
                        ActivityHolder listener = SyncManager.holder;
                        if (listener != null) {
                            try {
                                listener.activity.sendEvent("sync", result.toString());
                            } catch (RuntimeException e) {
                                DiagLog.writeLine("sync listener " + e);
                            }
                        }
                        int size = waiters.size();
                        int index = 0;
                        while (index < size) {
                            Object item = waiters.get(index);
                            index++;
                            SyncWaiter waiter = (SyncWaiter) item;
                            try {
                                // Each waiter's reply is posted to its activity's main thread as a
                                // RestoreTask of kind 2, all sharing the same result object.
                                waiter.controller.activity.mainHandler.post(
                                        new RestoreTask(waiter.controller, waiter.requestId, result, 2));
                            } catch (RuntimeException e) {
                                DiagLog.writeLine("sync waiter " + e);
                            }
                        }
                        // Checking queued and clearing running happen inside one locked section.
                        // If another request was queued, the loop repeats with that request's
                        // forced flag and the reason "again"; otherwise the job ends.
                        synchronized (SyncManager.lock) {
                            if (!SyncManager.queued) {
                                SyncManager.running = false;
                                return;
                            }
                            SyncManager.queued = false;
                            full = SyncManager.queuedForced;
                            SyncManager.queuedForced = false;
                            reason = "again";
                        }
                    }
                }
            default:
                {
                    // In the toggle branch, target is the bridge whose activity receives the state
                    // reports and launches the picker.
                    WebAppBridge toggle = (WebAppBridge) target;
                    boolean enable = flag;
                    MainActivity activity = toggle.activity;
                    if (!enable) {
                        // An empty stored value means no folder was chosen, so there is no grant
                        // to release.
                        String tree = BackupManager.prefs.getString("tree", "");
                        if (!tree.isEmpty()) {
                            try {
                                // read and write grants
                                BackupManager.appContext.getContentResolver().releasePersistableUriPermission(Uri.parse(tree), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (RuntimeException e) {
                            }
                        }
                        // Runs even when releasing the grant failed, removing tree, tree_name and
                        // auto_last.
                        BackupManager.prefs.edit().remove("tree").remove("tree_name").remove("auto_last").apply();
                        BackupManager.reportState(activity, "backup", "auto-off",
                                "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u062e\u0648\u062f\u06a9\u0627\u0631 \u062e\u0627\u0645\u0648\u0634 \u0634\u062f.");
                    } else {
                        byte[] header = BackupManager.magic;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // read, write and persistable grants
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        try {
                            // Request code 53 identifies this picker's result when it returns to
                            // the activity.
                            activity.startActivityForResult(intent, 53);
                        } catch (ActivityNotFoundException e) {
                            // A device without a document-tree picker gets an error state reported
                            // instead of an uncaught exception.
                            BackupManager.reportState(activity, "backup", "error",
                                    "\u0627\u0646\u062a\u062e\u0627\u0628 \u067e\u0648\u0634\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.");
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Builds a kind 0 reset job.
     */
    public Task(String reason, boolean cancelSync) {
        kind = 0;
        flag = cancelSync;
        target = reason;
    }
}
