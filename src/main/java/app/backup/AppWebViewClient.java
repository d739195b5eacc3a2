/*
 * Feeds WebView page events into shared MainActivity state. It records the current URL on start
 * and finish, reapplies the safe area, and keeps the last finished URL so that arriving at the
 * root page can clear history and request a sync. A failed main-frame load away from root, or a
 * TLS failure on the same-origin login page, posts action 7 to the activity's main handler;
 * MainActivityActionRunnable treats 7 as showOffline. A lost renderer posts a runnable that
 * rebuilds the WebView, and every request is first offered to PageServer. Links stay in the
 * WebView only for the root page, login paths and /__ayar_app/ paths; other links are redirected,
 * downloaded or opened externally.
 */
package app.backup;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norrotra.ayar.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recording the URL as the load starts lets shouldOverrideUrlLoading judge the next link
        // against the page now loading, not the previous one.
        activity.currentUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.currentUrl = url;
        // Runs after every finished load, so insets are reapplied even when the page only reloads.
        activity.applySafeArea();
        WebViewController refresh = activity.pullRefresh;
        WebView shown = activity.webView;
        // Shows the "reloaded" state only if the pull-refresh panel is open and locked and belongs
        // to this same WebView instance; after the WebView is recreated, currentView no longer
        // matches and nothing is shown.
        if (refresh.panelOpen && shown == refresh.currentView && refresh.locked) {
            refresh.scheduleShow("reloaded", true);
        }
        boolean home = MainActivity.isRootUrl(url);
        if (home) {
            // Runs on every finished root load, reloads included, unlike the history clear below.
            SessionManager.restoreSessionFromCookies();
        }
        // Action 6 sets offlineMode just before it navigates to root, so the first load to finish
        // after that clears history once and resets the flag.
        if (activity.offlineMode) {
            activity.offlineMode = false;
            activity.webView.clearHistory();
        }
        // lastFinishedUrl holds the previous finished URL. Arriving at root from another page clears
        // history and requests a sync, while a root reload does not.
        if (home && !MainActivity.isRootUrl(activity.lastFinishedUrl)) {
            activity.webView.clearHistory();
            SyncManager.requestSync("page", true, null);
        }
        // Must come after the root check above; updating it earlier would compare the URL with
        // itself, so the history clear and sync would never run.
        activity.lastFinishedUrl = url;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // Errors on subresources, and errors on the root page itself, are ignored here.
        if (request.isForMainFrame() && !MainActivity.isRootUrl(request.getUrl().toString())) {
            DiagLog.writeLine("page failed " + error.getErrorCode());
            activity.mainHandler.post(new MainActivityActionRunnable(activity, 7));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The TLS load is always refused; the code below only decides whether the offline page is
        // also shown.
        handler.cancel();
        DiagLog.writeLine("tls refused " + error.getPrimaryError());
        String failed = error.getUrl();
        String path = failed == null ? null : Uri.parse(failed).getPath();
        // Example: a failed "/login/" on the app origin falls through to show offline, while
        // "/account" or any other host returns here with nothing shown.
        if (path == null || !SessionManager.isSameOrigin(failed)
                || !(path.equals("/login") || path.equals("/login/"))) {
            return;
        }
        activity.mainHandler.post(new MainActivityActionRunnable(activity, 7));
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        DiagLog.writeLine("renderer gone crashed=" + detail.didCrash());
        // Kind 2 reaches UpdateAndRestoreRunnable's default branch, which recreates the WebView
        // and loads the start page; returning true reports the crash as handled.
        activity.mainHandler.post(new UpdateAndRestoreRunnable(2, this));
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // A null result lets the WebView load the request normally, so a RuntimeException in
            // PageServer is logged by class name and falls back to the network.
            return PageServer.interceptRequest(request);
        } catch (RuntimeException e) {
            DiagLog.writeLine("intercept failed " + e.getClass().getSimpleName());
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning true cancels the navigation outright.
        if (url == null) {
            return true;
        }
        // Every link to another origin leaves the app, whatever its path.
        if (!SessionManager.isSameOrigin(url)) {
            activity.openExternal(url);
            return true;
        }
        Uri parsed = Uri.parse(url);
        String path = parsed.getPath() == null ? "/" : parsed.getPath();
        String cameFrom = activity.currentUrl;
        // Stays null when there is no current URL or the current page is on another origin, and
        // onLoginPage is then false.
        String cameFromPath = cameFrom != null && SessionManager.isSameOrigin(cameFrom)
                ? Uri.parse(cameFrom).getPath() : null;
        boolean onLoginPage = cameFromPath != null
                && (cameFromPath.equals("/login") || cameFromPath.equals("/login/"));
        if (!MainActivity.isRootUrl(url)) {
            if (path.equals("/login") || path.equals("/login/")) {
                return false;
            }
            // Example: following "/landing/" from "/login" sets signInRequested, then loads ORIGIN
            // + "/?app=1" in place of the link.
            if (path.equals("/") || path.equals("/landing") || path.equals("/landing/")) {
                if (onLoginPage) {
                    LicenseManager.signInRequested = true;
                }
                activity.navigate(SessionManager.ORIGIN + "/?app=1");
                return true;
            }
            // Gold API links other than the auth paths are fetched by AsyncJob on a "download"
            // thread with no MIME type.
            if (path.startsWith("/api/gold/") && !path.startsWith("/api/gold/auth/")) {
                if (!SessionManager.isSameOrigin(url)) {
                    activity.openExternal(url);
                    return true;
                }
                new Thread(new AsyncJob(activity, url, null), "download").start();
                return true;
            }
            // App-internal pages load inside the WebView.
            if (path.startsWith("/__ayar_app/")) {
                return false;
            }
            activity.openExternal(url);
            return true;
        }
        // Root links always stay in the WebView; coming from the login page also flags that a
        // sign-in was requested.
        if (onLoginPage) {
            LicenseManager.signInRequested = true;
            return false;
        }
        return false;
    }
}
