/*
 * Exposes the methods that the page in the WebView calls through JavascriptInterface. Every entry
 * point except retry first checks that activity.currentUrl is on SessionManager's origin, and many
 * also require LicenseManager.isLicensedNow; isReady combines both checks. These calls arrive off
 * the main thread, so UI work goes through runOnUiThread, engine work through PythonEngine.submit,
 * and file or license work through named threads. Asynchronous results reach the page through
 * activity.sendReply with the page's request id, while getters such as info and net return JSON
 * strings directly.
 */
package app.backup;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import app.files.FileChooserState;

import com.norrotra.ayar.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** A trusted page and a current license. */
    public final boolean isReady() {
        // The page check runs first, so the license is only checked for pages on the app's origin.
        return isTrustedPage() && LicenseManager.isLicensedNow();
    }

    @JavascriptInterface
    public void api(String reqId, String method, String path, String body, String token, String tenantId) {
        if (!isTrustedPage()) return;
        // A page on another origin gets no reply at all. An unlicensed page still gets a 403
        // "app-locked" reply for its request id.
        if (!LicenseManager.isLicensedNow()) {
            activity.sendReply(reqId, "{\"status\":403,\"body\":{\"ok\":false,\"error\":\"app-locked\"}}");
            return;
        }
        // The connectivity verdict is captured here and passed to the engine;
        // the sixth argument is not used.
        Boolean online = NetworkMonitor.recheckOnline() && NetworkMonitor.serverReachable;
        PythonEngine.submit(new ApiCall(this, method, path, body, token, online, reqId));
    }

    @JavascriptInterface
    public void autoBackup(boolean enabled) {
        if (!isReady()) return;
        activity.runOnUiThread(new Task(this, enabled, 2));
    }

    /** Whether the current page is on the app's own origin. */
    public final boolean isTrustedPage() {
        return SessionManager.isSameOrigin(activity.currentUrl);
    }

    @JavascriptInterface
    public void backup(String json) {
        if (!isReady()) return;
        activity.runOnUiThread(new BridgeActionRunnable(this, json, 2));
    }

    @JavascriptInterface
    public void cannotOpen() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 3));
    }

    @JavascriptInterface
    public void checkLicense(String method) {
        if (!isTrustedPage()) return;
        // Clear any retry cooldown before a fresh check.
        NetworkMonitor.failCount = 0;
        NetworkMonitor.retryAtElapsed = 0L;
        // Any value other than "signin", including null, is treated as "gate".
        String arg = "signin".equals(method) ? "signin" : "gate";
        new Thread(new BridgeActionRunnable(this, arg, 0), "license").start();
    }

    @JavascriptInterface
    public void dismissRejected(String reqId, String ledgerId) {
        if (!isTrustedPage()) return;
        if (!LicenseManager.isLicensedNow()) {
            activity.sendReply(reqId, "{\"status\":403,\"body\":{\"ok\":false,\"error\":\"app-locked\"}}");
            return;
        }
        PythonEngine.submit(new DismissRejectedCallable(this, reqId, ledgerId));
    }

    @JavascriptInterface
    public void haptic(int kind) {
        if (!isTrustedPage()) return;
        // 2 and 3 select distinct feedback in MainThreadTask; any other kind gets the default.
        activity.runOnUiThread(new MainThreadTask(this, kind, 0));
    }

    @JavascriptInterface
    public String info() {
        if (!isTrustedPage()) return "{}";
        try {
            JSONObject o = new JSONObject();
            o.put("app", true);
            o.put("version", "1.5.0");
            o.put("code", 3);
            o.put("flavor", "direct");
            o.put("prefix", "");
            // The user id decides "book", which is whether PythonEngine has a base database for
            // that user.
            int uid = SessionManager.currentUserId();
            o.put("uid", uid);
            o.put("book", PythonEngine.hasBaseDb(uid));
            // "online" comes from a fresh check while "serverUp" is the stored reachability flag,
            // so the two can differ.
            o.put("online", NetworkMonitor.recheckOnline());
            o.put("serverUp", NetworkMonitor.serverReachable);
            o.put("engine", PythonEngine.engineReady);
            // safeAreaJson has to return valid JSON. Otherwise the JSONException turns the whole
            // reply into "{}".
            o.put("insets", new JSONObject(activity.safeAreaJson()));
            o.put("selfUpdate", true);
            o.put("appUrl", SessionManager.ORIGIN + "/?app=1");
            o.put("site", SessionManager.ORIGIN + "/");
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void installUpdate() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new UpdateAndRestoreRunnable(0, this));
    }

    @JavascriptInterface
    public void keepServerState(String json) {
        if (!isReady()) return;
        int uid = SessionManager.currentUserId();
        // The state is written on the engine queue for the user who is current at call time.
        PythonEngine.submit(new BackupTask(uid, json));
    }

    /** The state.json kept for the current user, or "" when there is none. */
    @JavascriptInterface
    public String keptState() {
        if (!isReady()) return "";
        int uid = SessionManager.currentUserId();
        String state = null;
        // A user id of 0 or less reads nothing. A file that fails to read also gives "".
        if (uid > 0) {
            File f = new File(PythonEngine.bookDir(uid), "state.json");
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    state = new String(PythonEngine.readAll(in), StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
            }
        }
        return state == null ? "" : state;
    }

    @JavascriptInterface
    public String licenseInfo() {
        if (!isTrustedPage()) return "{}";
        // The link fields are added to the object licenseStatus returns. If a put fails, the
        // fields already added stay in place.
        JSONObject o = LicenseManager.licenseStatus();
        try {
            o.put("appUrl", SessionManager.ORIGIN + "/?app=1");
            o.put("site", SessionManager.ORIGIN + "/");
            o.put("version", "1.5.0");
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    @JavascriptInterface
    public void login() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 4));
    }

    @JavascriptInterface
    public String net() {
        if (!isTrustedPage()) return "{}";
        boolean online = NetworkMonitor.recheckOnline();
        // Reachable needs three things: the fresh check, NetworkMonitor.online, and the retry
        // cooldown having passed. For example, if retryAtElapsed is 5000 ms ahead of
        // elapsedRealtime, reachable stays false even while online.
        boolean reachable = online && NetworkMonitor.online
                && SystemClock.elapsedRealtime() >= NetworkMonitor.retryAtElapsed;
        return "{\"online\":" + online + ",\"reachable\":" + reachable + "}";
    }

    @JavascriptInterface
    public void open(String callbackId, String name, String path, String mime) {
        if (!isTrustedPage()) return;
        final FileChooserState fcs = activity.fileChooserState;
        // open and share use the same ShareFileTask. They differ only in its boolean, which is
        // true here and false in share.
        new Thread(new ShareFileTask(fcs, path, name, mime, true, callbackId), "file-out").start();
    }

    @JavascriptInterface
    public void openUrl(String url) {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new BridgeActionRunnable(this, url, 1));
    }

    @JavascriptInterface
    public void pending(String reqId) {
        if (!isTrustedPage()) return;
        if (!LicenseManager.isLicensedNow()) {
            activity.sendReply(reqId, "{\"status\":403,\"body\":{\"ok\":false,\"error\":\"app-locked\"}}");
            return;
        }
        PythonEngine.submit(new BridgeCallTask(this, reqId, 1));
    }

    @JavascriptInterface
    public void pullArm(boolean isSync) {
        if (!isTrustedPage()) return;
        WebViewController pr = activity.pullRefresh;
        // These fields are written directly from the bridge thread, with lastFrameTime stamped by
        // uptimeMillis.
        pr.ready = isSync;
        pr.lastFrameTime = SystemClock.uptimeMillis();
    }

    @JavascriptInterface
    public void pullDone(String op) {
        if (!isTrustedPage()) return;
        WebViewController pr = activity.pullRefresh;
        // Unlike pullArm, this step is posted through mainHandler, so it runs on the main thread.
        pr.activity.mainHandler.post(new ActionRunnable(pr, op, 2));
    }

    @JavascriptInterface
    public void rejected(String reqId) {
        if (!isTrustedPage()) return;
        if (!LicenseManager.isLicensedNow()) {
            activity.sendReply(reqId, "{\"status\":403,\"body\":{\"ok\":false,\"error\":\"app-locked\"}}");
            return;
        }
        PythonEngine.submit(new BridgeCallTask(this, reqId, 0));
    }

    @JavascriptInterface
    public void reloadWhenFree() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 2));
    }

    /** Applies the staged restore when the page confirms it with the matching ticket. */
    @JavascriptInterface
    public void restoreApply(String ticket) {
        if (!isReady()) return;
        final MainActivity activity = this.activity;
        final File workDir = BackupManager.workDir;
        final int uid = SessionManager.currentUserId();
        // restoreTicket is cleared before the thread starts, so repeating the same non-empty ticket
        // cannot start a second restore.
        if (workDir == null || ticket == null || !ticket.equals(BackupManager.restoreTicket)) return;
        BackupManager.restoreTicket = "";
        // workDir and uid were read into locals before this point, so the restore uses the values
        // from the moment of the call.
        new Thread(new RestoreTask(workDir, uid, activity, 1), "restore-apply").start();
    }

    @JavascriptInterface
    public void restorePick() {
        if (!isReady()) return;
        activity.runOnUiThread(new UpdateAndRestoreRunnable(1, this));
    }

    @JavascriptInterface
    public void retry() {
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 2));
    }

    @JavascriptInterface
    public void share(String callbackId, String name, String path, String mime) {
        if (!isTrustedPage()) return;
        final FileChooserState fcs = activity.fileChooserState;
        new Thread(new ShareFileTask(fcs, path, name, mime, false, callbackId), "file-out").start();
    }

    @JavascriptInterface
    public void signOut() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 1));
    }

    @JavascriptInterface
    public void signedOut() {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new MainActivityActionRunnable(activity, 0));
    }

    @JavascriptInterface
    public void status(String reqId) {
        if (!isTrustedPage()) return;
        // Unlike pending and rejected, status has no license gate.
        PythonEngine.submit(new BridgeCallTask(this, reqId, 2));
    }

    @JavascriptInterface
    public void sync(boolean fromWorker) {
        if (!isTrustedPage()) return;
        // As in checkLicense, a page-requested sync resets the failure count and the retry
        // cooldown before it is requested.
        NetworkMonitor.failCount = 0;
        NetworkMonitor.retryAtElapsed = 0L;
        SyncManager.requestSync("page", fromWorker, null);
    }

    @JavascriptInterface
    public void theme(String color, boolean isDark) {
        if (!isTrustedPage()) return;
        activity.runOnUiThread(new StatusBarStyleRunnable(this, color, isDark));
    }

    @JavascriptInterface
    public String updateInfo() {
        if (!isTrustedPage()) return "{}";
        return UpdateState.asJson().toString();
    }
}
