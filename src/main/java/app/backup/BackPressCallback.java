package app.backup;

import android.webkit.ValueCallback;

import com.norrotra.ayar.MainActivity;

/** Back press: the page handled it when it answers "1"; otherwise go back
 *  in the WebView, or move the task to the back. */
public final class BackPressCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackPressCallback(final MainActivity activity) { this.activity = activity; }

    @Override public void onReceiveValue(final String handled) {
        // The callback gets the script result as JSON text, so only a number 1 counts as handled.
        if ("1".equals(handled)) return;
        if (activity.webView.canGoBack()) activity.webView.goBack();
        else activity.moveTaskToBack(true);
    }
}
