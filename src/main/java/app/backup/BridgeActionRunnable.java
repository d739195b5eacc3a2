/*
 * Runs a bridge action chosen by kind. Kind 0 checks a license key and sends a "license" event,
 * kind 1 opens the payload URL externally, and any other kind starts an offline backup unless one
 * is already running. The payload is the key, the URL, or "share" to ask the backup to share its
 * result.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;

import org.json.JSONObject;

public final class BridgeActionRunnable implements Runnable {
    public final int kind;
    public final WebAppBridge bridge;
    public final String payload;

    public BridgeActionRunnable(WebAppBridge bridge, String payload, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                WebAppBridge self = bridge;
                String key = payload;
                // Whatever checkLicense returns is always sent below, because any exception while
                // adding the extra fields is swallowed.
                JSONObject info = LicenseManager.checkLicense(key);
                try {
                    info.put("info", LicenseManager.licenseStatus());
                    if ("ok".equals(info.optString("state"))) {
                        SyncManager.requestSync("licensed", true, null);
                    }
                    if (SessionManager.currentUserId() > 0) {
                        // Reads the engine status through SessionCallable(0), waiting at most
                        // 10000 ms; a timeout or parse failure leaves "pending" out of the event.
                        info.put("pending", new JSONObject((String)
                                PythonEngine.callWithTimeout(new SessionCallable(0), 10000L)).optInt("pending"));
                    }
                } catch (Exception e) {
                    // ignore
                }
                self.activity.sendEvent("license", info.toString());
                return;
            case 1:
                bridge.activity.openExternal(payload);
                return;
            default:
                MainActivity owner = bridge.activity;
                boolean share = "share".equals(payload);
                // While a backup is marked busy, a new request does nothing and reports nothing.
                if (!BackupManager.busy) {
                    int uid = SessionManager.currentUserId();
                    if (LicenseManager.isLicensedFor(uid) && !LicenseManager.getBackupKey(uid).isEmpty()) {
                        // Busy is set on this thread before the worker starts, so a second request
                        // that arrives before the backup thread runs is still refused.
                        BackupManager.busy = true;
                        BackupManager.reportState(owner, "backup", "working", "");
                        new Thread(new BackupRunnable(uid, owner, share), "backup").start();
                    } else {
                        // A uid without a license or with an empty backup key gets an error state
                        // with a fixed message instead.
                        BackupManager.reportState(owner, "backup", "error",
                                "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u062d\u0633\u0627\u0628 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.");
                    }
                }
                return;
        }
    }
}
