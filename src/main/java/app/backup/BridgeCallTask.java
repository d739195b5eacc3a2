/*
 * Carries out one bridge call, chosen by kind. Kinds 0 and 1 reply with the Python module's
 * rejected or pending list, and kind 2 builds a health report. The second constructor sets kind 3,
 * which validates, writes and loads a new engine script. Replies go through sendReply as
 * {"status":200,"body":...} keyed by the request id in text. The fields change meaning with kind:
 * payload is the bridge for kinds 0 to 2 but the engine name for kind 3, and text is the request
 * id or the script code.
 */
package app.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeCallTask implements Callable {
    public final int kind;
    public final Object payload;
    public final String text;

    public BridgeCallTask(WebAppBridge bridge, String requestId, int kind) {
        this.kind = kind;
        this.payload = bridge;
        this.text = requestId;
    }

    /**
     * Engine-install constructor; kind 3 is served by the default branch.
     */
    public BridgeCallTask(String code, String engineName) {
        this.kind = 3;
        this.text = code;
        this.payload = engineName;
    }

    @Override
    public Object call() throws IOException {
        switch (kind) {
            // With no module loaded the body is an empty array, so the reply is still valid JSON.
            case 0:
                ((WebAppBridge) payload).activity.sendReply(text,
                        "{\"status\":200,\"body\":"
                                + (PythonEngine.pyModule == null ? "[]"
                                : PythonEngine.pyModule.callAttr("rejected").toString()) + "}");
                return null;
            case 1:
                ((WebAppBridge) payload).activity.sendReply(text,
                        "{\"status\":200,\"body\":"
                                + (PythonEngine.pyModule == null ? "[]"
                                : PythonEngine.pyModule.callAttr("pending").toString()) + "}");
                return null;
            case 2: {
                WebAppBridge self = (WebAppBridge) payload;
                JSONObject health;
                // Catching Throwable means any failure in status() or its parsing still yields a
                // report built from an empty object.
                try {
                    health = new JSONObject(PythonEngine.status());
                } catch (Throwable e) {
                    health = new JSONObject();
                }
                try {
                    health.put("online", NetworkMonitor.recheckOnline());
                    health.put("serverUp", NetworkMonitor.serverReachable);
                    boolean syncing;
                    // The running flag is read under SyncManager.lock, the lock guarding it.
                    synchronized (SyncManager.lock) {
                        syncing = SyncManager.running;
                    }
                    health.put("syncing", syncing);
                    health.put("lastOk", SyncManager.lastSyncTime);
                    health.put("lastError", SyncManager.status);
                    health.put("onlineMode", SyncManager.onlineOnly);
                    health.put("engineOk", PythonEngine.engineReady);
                    boolean anchored;
                    // Anchored is true once a trusted time base above zero has been set.
                    synchronized (NetUtils.class) {
                        anchored = NetUtils.baseMillis > 0L;
                    }
                    health.put("anchored", anchored);
                    // Device clock minus trusted clock, e.g. a device running 1000 ms fast gives
                    // 1000; now reads the trusted clock again, so the two values can differ
                    // slightly.
                    health.put("skew", System.currentTimeMillis() - NetUtils.trustedCurrentTimeMillis());
                    health.put("now", NetUtils.trustedCurrentTimeMillis());
                    health.put("hasToken", SessionManager.hasSession());
                    health.put("update", UpdateState.statusJson());
                    JSONObject license = new JSONObject();
                    int uid = SessionManager.currentUserId();
                    license.put("valid", LicenseManager.isLicensedFor(uid));
                    JSONObject claims = LicenseManager.licenseClaims;
                    // Remaining licence time is clamped at zero, e.g. exp 5000 with trusted now
                    // 2000 gives 3000; a missing exp or missing claims give 0.
                    license.put("leftMs", claims != null
                            ? Math.max(0L, claims.optLong("exp") - NetUtils.trustedCurrentTimeMillis()) : 0L);
                    JSONObject adminClaims = LicenseManager.licenseClaims;
                    license.put("admin", adminClaims != null && adminClaims.optBoolean("admin"));
                    // offline backup is offered to licensed non-admin accounts that have a backup key
                    boolean backup = false;
                    if (LicenseManager.isLicensedFor(uid)) {
                        JSONObject backupClaims = LicenseManager.licenseClaims;
                        if (!(backupClaims != null && backupClaims.optBoolean("admin"))
                                && !LicenseManager.getBackupKey(uid).isEmpty()) {
                            backup = true;
                        }
                    }
                    license.put("backup", backup);
                    health.put("license", license);
                    health.put("backupInfo", BackupManager.getStatus());
                } catch (JSONException e) {
                    // ignore
                }
                // A JSONException above only stops filling fields; the report built so far is
                // still sent.
                self.activity.sendReply(text, "{\"status\":200,\"body\":" + health + "}");
                return null;
            }
            default:
                String code = text;
                String engineName = (String) payload;
                // An empty string accepts the script; anything else is a refusal reason, logged
                // with the name cut to 12 characters, and the call returns false.
                String refusal = PythonEngine.pyModule.callAttr("check_engine", code, engineName).toString();
                if (!refusal.isEmpty()) {
                    DiagLog.writeLine("engine " + (engineName.length() > 12 ? engineName.substring(0, 12) : engineName)
                            + " refused: " + refusal);
                    return false;
                }
                // The code is written to a .tmp file and then renamed onto the .py file, so a
                // failed write leaves the existing script in place; an IOException from the write
                // propagates to the caller.
                File target = new File(PythonEngine.engineDir(), engineName.concat(".py"));
                File staging = new File(PythonEngine.engineDir(), engineName.concat(".tmp"));
                try (OutputStream out = new FileOutputStream(staging)) {
                    out.write(code.getBytes(StandardCharsets.UTF_8));
                }
                // If the rename fails, nothing is saved or loaded.
                if (!staging.renameTo(target)) {
                    return false;
                }
                // The preference is saved before loading, so it already names the new file if
                // load_engine later throws.
                PythonEngine.prefs.edit().putString("engine", engineName).apply();
                // The name returned by load_engine replaces the requested one for the in-memory
                // engine name and the log; the preference keeps the file name.
                engineName = PythonEngine.pyModule.callAttr("load_engine", target.getAbsolutePath()).toString();
                PythonEngine.engineName = engineName;
                PythonEngine.engineReady = true;
                // A positive openUid means a book is open, and the module is asked to reopen it
                // after the switch.
                if (PythonEngine.openUid > 0) {
                    PythonEngine.pyModule.callAttr("reopen");
                }
                DiagLog.writeLine("engine now "
                        + (engineName.length() > 12 ? engineName.substring(0, 12) : engineName));
                return true;
        }
    }
}
