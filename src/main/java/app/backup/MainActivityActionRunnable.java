/*
 * Runs one activity action chosen by kind, and is posted to the activity's main handler
 * (AppWebViewClient posts kind 7). Kinds 0 to 6 cover logout, sign-out sync, the start page,
 * offline checks and redirects; kind 7 and any other value show the offline page.
 */
package app.backup;

import com.norrotra.ayar.MainActivity;

public final class MainActivityActionRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityActionRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.logout();
                return;
            case 1:
                int signUid = SessionManager.currentUserId();
                // Sign-out work runs as SyncTask kind 3 on the Python executor; the uid is read
                // before submitting, so the log shows the user at the time of the request.
                PythonEngine.submit(new SyncTask(3, activity));
                DiagLog.writeLine("sign out asked uid=" + signUid);
                return;
            case 2:
                activity.loadStartPage();
                return;
            case 3:
                // The offline page is shown only on the root page, and only when the current user
                // has no local book data.
                if (MainActivity.isRootUrl(activity.currentUrl)
                        && !PythonEngine.hasBookData(SessionManager.currentUserId())) {
                    activity.showOffline();
                }
                return;
            case 4:
                // The login page is opened only if a fresh connectivity check passes; otherwise
                // the page gets a toast event marked bad.
                if (NetworkMonitor.recheckOnline()) {
                    activity.navigate(SessionManager.ORIGIN + "/login");
                } else {
                    activity.sendEvent("toast", "{\"text\":\"اتصال اینترنت نیاز است.\",\"bad\":true}");
                }
                return;
            case 5:
                // Does nothing once the activity is stopped.
                if (activity.stopped) return;
                String url = activity.currentUrl;
                // Leaves the bundled offline page for the start page once the connection is back;
                // on any other page nothing happens.
                if (url != null && SessionManager.isSameOrigin(url) && url.contains("/__ayar_app/offline.html")
                        && NetworkMonitor.recheckOnline()) {
                    activity.loadStartPage();
                }
                return;
            case 6:
                // Skipped when PageServer's gate is shown. offlineMode is set before navigating,
                // and AppWebViewClient clears it and the history when that load finishes.
                if (MainActivity.isRootUrl(activity.currentUrl) && !PageServer.gateShown) {
                    activity.offlineMode = true;
                    activity.navigate(SessionManager.ORIGIN + "/?app=1");
                }
                return;
            default:
                activity.showOffline();
                return;
        }
    }
}
