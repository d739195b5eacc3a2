/*
 * Runs one job against the Python module on whichever thread calls it, picked by kind. Kind 0
 * exports a backup, kinds 1 and 2 call apply_sync with their string payload, and any other kind
 * reads the pending count and posts a MainThreadTask to the activity's main handler.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;
import com.chaquo.python.PyObject;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/** Background jobs run against the Python module, chosen by {@code kind}. */
public final class SyncTask implements Callable {
    public final int kind;
    public final Object payload;

    public SyncTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                String backupId = (String) payload;
                String result;
                if (PythonEngine.pyModule == null) {
                    // Without a loaded module, export answers with this JSON error instead of
                    // calling Python.
                    result = "{\"ok\":false,\"error\":\"not-ready\"}";
                } else {
                    PythonEngine.refreshUid();
                    PyObject value = PythonEngine.pyModule.callAttr("backup_export", backupId,
                            NetUtils.trustedCurrentTimeMillis() / 1000.0);
                    result = value.toString();
                }
                return result;
            }
            case 1: {
                String reason = (String) payload;
                PyObject module = PythonEngine.pyModule;
                PyObject value = module.callAttr("apply_sync", reason, NetUtils.trustedCurrentTimeMillis() / 1000.0);
                return value.toString();
            }
            case 2: {
                String all = (String) payload;
                PyObject module = PythonEngine.pyModule;
                PyObject value = module.callAttr("apply_sync", all, NetUtils.trustedCurrentTimeMillis() / 1000.0);
                return value.toString();
            }
        }

        // Any other kind expects the MainActivity as payload.
        MainActivity activity = (MainActivity) payload;
        int pending = 0;
        try {
            pending = new JSONObject(PythonEngine.status()).optInt("pending");
        } catch (Exception e) {
        }
        MainThreadTask task = new MainThreadTask(activity, pending, 1);
        activity.mainHandler.post(task);
        // This kind's result reaches the activity through the posted task, not the return value.
        return null;
    }
}
