/*
 * Runs one startup or maintenance step, picked by mode. Mode 0 starts Python, loads the
 * "ayar_phone" module and the engine, opens the signed-in user's book and logs the boot time. It
 * always releases PythonEngine.readyLatch. Mode 1 compares the hash of the cached page.html with a
 * freshly fetched page and sends "shell-stale" when they differ. Mode 2 requests a "retry" sync,
 * and any other mode requests a "write" sync.
 */
package app.backup;

import android.os.SystemClock;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

public final class StartupJob implements Runnable {
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                long started = SystemClock.elapsedRealtime();
                try {
                    // Python is started only once per process; later runs reuse it.
                    if (!Python.isStarted()) {
                        Python.start(new AndroidPlatform(PythonEngine.appContext));
                    }
                    PythonEngine.pyModule = Python.getInstance().getModule("ayar_phone");
                    PythonEngine.loadEngine();
                    int uid = SessionManager.currentUserId();
                    if (uid > 0) {
                        PythonEngine.openBook(uid);
                    }
                    // The engine name is cut to its first 12 characters for the log line.
                    DiagLog.writeLine("ledger up in " + (SystemClock.elapsedRealtime() - started) + "ms engine=" + (PythonEngine.engineName.length() > 12 ? PythonEngine.engineName.substring(0, 12) : PythonEngine.engineName) + " uid=" + uid);
                } catch (Throwable th) {
                    try {
                        DiagLog.writeLine("ledger boot failed: " + th.getClass().getSimpleName() + " " + th.getMessage());
                    } catch (Throwable th2) {
                        // If logging itself throws, the latch is released before rethrowing, so
                        // waiters are never left blocked.
                        PythonEngine.readyLatch.countDown();
                        throw th2;
                    }
                }
                PythonEngine.readyLatch.countDown();
                return;
            case 1:
                try {
                    File quickPage = new File(PageServer.appDir, "page.html");
                    // With no cached page the old hash is empty, so any fetched page counts as
                    // changed.
                    String oldPageHash = quickPage.exists() ? PageServer.sha256Hex(PythonEngine.readAll(new FileInputStream(quickPage))) : "";
                    String livePage = PageServer.fetchPage(30000);
                    // A null result or a "login:"-prefixed reply skips the comparison entirely.
                    if (livePage != null && !livePage.startsWith("login:")) {
                        if (!oldPageHash.equals(PageServer.sha256Hex(livePage.getBytes(StandardCharsets.UTF_8)))) {
                            DiagLog.writeLine("page changed on the server");
                            ActivityHolder holder = PageServer.sharedState;
                            // With no registered activity holder, the stale notice is dropped.
                            if (holder != null) {
                                holder.activity.sendEvent("shell-stale", "{}");
                            }
                        }
                    }
                } catch (Exception e) {
                    DiagLog.writeLine("page refresh failed " + e.getClass().getSimpleName());
                } finally {
                    // The refreshing flag is cleared on every outcome, so a later refresh can
                    // start.
                    PageServer.refreshing = false;
                }
                return;
            case 2:
                SyncManager.requestSync("retry", false, null);
                return;
            default:
                SyncManager.requestSync("write", false, null);
                return;
        }
    }

    public StartupJob(int mode) {
        this.mode = mode;
    }
}
