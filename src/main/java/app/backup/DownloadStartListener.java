/*
 * Handles WebView downloads. A URL from another origin is opened externally; a same-origin URL is
 * fetched by AsyncJob on a new "download" thread, passing along the reported MIME type.
 */
package app.backup;

import android.webkit.DownloadListener;

import com.norrotra.ayar.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        if (!SessionManager.isSameOrigin(url)) {
            activity.openExternal(url);
            return;
        }
        new Thread(new AsyncJob(activity, url, mimeType), "download").start();
    }
}
