package app.backup;

import com.norrotra.ayar.MainActivity;

/**
 * UI actions run on the main thread, chosen by kind. Any kind above 6 shows the offline page, and
 * AppWebViewClient posts 7 for that.
 */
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
                MainActivity self = activity;
                int signUid = SessionManager.currentUserId();
                PythonEngine.submit(new SyncTask(3, self));
                DiagLog.writeLine("sign out asked uid=" + signUid);
                return;
            case 2:
                activity.loadStartPage();
                return;
            case 3:
                MainActivity self2 = activity;
                // The offline page is shown only on the root page when the current user has no
                // local book data.
                if (MainActivity.isRootUrl(self2.currentUrl)
                        && !PythonEngine.hasBookData(SessionManager.currentUserId())) {
                    self2.showOffline();
                }
                return;
            case 4:
                MainActivity self3 = activity;
                if (NetworkMonitor.recheckOnline()) {
                    self3.navigate(SessionManager.ORIGIN + "/login");
                } else {
                    self3.sendEvent("toast", "{\"text\":\"اتصال اینترنت نیاز است.\",\"bad\":true}");
                }
                return;
            case 5:
                MainActivity self4 = activity;
                // Nothing happens once the activity has stopped.
                if (self4.stopped) return;
                String url = self4.currentUrl;
                // The bundled offline page is left for the start page only when the connection is
                // back.
                if (url != null && SessionManager.isSameOrigin(url) && url.contains("/__ayar_app/offline.html")
                        && NetworkMonitor.recheckOnline()) {
                    self4.loadStartPage();
                }
                return;
            case 6:
                MainActivity self5 = activity;
                // offlineMode makes onPageFinished clear the back history once this navigation
                // finishes.
                if (MainActivity.isRootUrl(self5.currentUrl) && !PageServer.gateShown) {
                    self5.offlineMode = true;
                    self5.navigate(SessionManager.ORIGIN + "/?app=1");
                }
                return;
            default:
                MainActivity fallback = activity;
                fallback.showOffline();
                return;
        }
    }
}
